import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The program as a player starts it: DCLobe loads, shows its splash screens, the first-run
 * language and sound menus and the trial's welcome, then the main menu, whose list moves with the
 * keys and a tap; quit ends the program.
 */
public class StartTest {
    @Test
    public void startsIntoTheMainMenuWhoseListMovesAndQuitEnds() throws Exception {
        Emulator.start();
        assertEquals(50, Emulator.screen());
        Emulator.toMainMenu();
        MenuList menu = Emulator.layer().state;
        int first = menu.selectedIndex;
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the selection to move", () -> menu.selectedIndex != first, 2000);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("the selection to move back", () -> menu.selectedIndex == first, 2000);
        // a tap on an item selects it (Play, the third line on the headless 176x220 screen)
        Emulator.tap(88, 60);
        Emulator.waitFor("the tapped item to be selected", () -> menu.selectedIndex == 2, 2000);
        // four down from Play reach the last item, Exit, which asks first; the trial's note comes
        // before the end
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(59, 3000);
        GameMidlet lobe = Emulator.lobe();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the program to end", () -> lobe.destroyed, 5000);
        assertTrue(lobe.quitRequested);
    }
}
