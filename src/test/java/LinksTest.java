import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The links pages as a player uses them: the main menu's "More games" opens page 53 and notes the
 * links as seen; 6 and 4 page through the pages; Open on a page without a link shows the note and
 * OK goes back; Open on a page with a link hands its address, with the query the game adds, to
 * the device (platformRequest) and the program ends.
 */
public class LinksTest {

    @Test
    public void pagesTurnAndOpenTheirLinkThroughTheDevice() throws Exception {
        final List<String> requests = new ArrayList<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (requests) {
                    requests.add(text);
                }
            }
        });
        final DCLobe lobe = Emulator.start();
        Emulator.toMainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(53);
        // the links are noted as seen in the settings record
        assertEquals(1, AppCanvas.readRecordStore("settings")[3]);
        assertEquals(0, MenuScreen.selectedIndex);
        Emulator.press('6');
        Emulator.waitFor("the second page", () -> MenuScreen.selectedIndex == 1, 2000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the no-link note", () -> MenuScreen.selectedIndex == -2, 2000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the second page again", () -> MenuScreen.selectedIndex == 1, 2000);
        Emulator.press('4');
        Emulator.waitFor("the first page", () -> MenuScreen.selectedIndex == 0, 2000);
        Thread.sleep(300);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the program to end", () -> lobe.destroyed, 5000);
        Emulator.waitFor("the device's request", () -> !requests.isEmpty(), 5000);
        assertTrue(requests.get(0), requests.get(0).endsWith(
                " http://localhost:8080/more-games?page=1&aid=APP_ID&clk=0&car=0&lng=en"));
    }
}
