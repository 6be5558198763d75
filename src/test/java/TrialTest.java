import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The trial overlay as a player meets it, with its play time set to 2 s the way a JAD sets it
 * (DCHOC-11): the welcome counts this launch in "pc" and tells the launches left, the main menu's
 * "Full version" offers the link and back returns, the play time runs only in games, and when it
 * is over the overlay's "Get it" opens the trial link through the device and the program ends.
 */
public class TrialTest {

    @Test
    public void welcomeLinkOfferAndTimeOutInAGame() throws Exception {
        final List<String> requests = new ArrayList<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (requests) {
                    requests.add(text);
                }
            }
        });
        final DCLobe lobe = Emulator.startWith("DCHOC-11: 2");
        Emulator.pressUntil(Emulator.FIRE, 55, 20000);
        Thread.sleep(300);
        assertArrayEquals(new byte[] {1}, AppCanvas.readRecordStore("pc"));
        final Countdown trial = AppCanvas.getOverlay();
        final String[] launchesLeft = new String[1];
        Emulator.onLoop(() -> launchesLeft[0] = AppCanvas.formatMessage(AppCanvas.readString(0x4000A),
                new String[] {AppCanvas.getProp(12)}));
        assertEquals(launchesLeft[0], lines(trial.currentMenu)[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(0);

        // the main menu's first item offers the link; back returns
        Emulator.press(Emulator.FIRE);
        Emulator.shown(57);
        assertEquals(24, trial.currentMenu.pressKeys[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(0);
        // the play time does not run in the menus
        Thread.sleep(2500);
        assertEquals(0, Emulator.screen());
        assertTrue(trial.running);

        Emulator.playFirstGame();
        // 2 s of play later the time is over
        Emulator.waitForScreen(56, 6000);
        Thread.sleep(300);
        final String[] over = new String[1];
        Emulator.onLoop(() -> over[0] = AppCanvas.readString(0x4000C));
        assertTrue(over[0].startsWith(lines(trial.currentMenu)[0].trim()));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the program to end", () -> lobe.destroyed, 5000);
        Emulator.waitFor("the device's request", () -> !requests.isEmpty(), 5000);
        assertTrue(requests.get(0), requests.get(0).endsWith(" " + AppCanvas.getProp(10)));
    }

    /** The lines of the overlay's text page. */
    private static String[] lines(MenuList page) {
        return ((String[][]) Emulator.get(page, "itemLines"))[1];
    }
}
