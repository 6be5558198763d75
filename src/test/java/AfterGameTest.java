import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After a game, as a player goes through it: a first score fills its set's gauge (84), the set's
 * new level flashes (85), the level-up popup (86), the first-level popup (89), the popup listing
 * the games just opened (87) and the first-new-games popup (88), then the list of sets shows the
 * average. The trial in force keeps no progress in "gamedata".
 */
public class AfterGameTest {

    @Test
    public void aFirstScoreFillsTheGaugeAndOpensGamesThroughThePopups() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.playFirstGame();
        final GameCanvas2 host = Emulator.host();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the intro box to close", () -> !host.isBusy(), 3000);
        // five right answers: each round the items show (fire ends the showing), then the one
        // asked for is picked from the menu
        Object game = Emulator.get(host, "game");
        for (int right = 0; right < 5;) {
            int state = (Integer) Emulator.get(game, "state");
            if (state == 1) {
                tap(host, '5');
            } else if (state == 2) {
                MenuList choices = (MenuList) Emulator.get(game, "menu");
                while (choices.selectedIndex != (Integer) Emulator.get(game, "target")) {
                    tap(host, '6');
                }
                tap(host, '5');
                right++;
                Emulator.waitFor("the answer", () -> (Integer) Emulator.get(game, "state") != 2, 3000);
            }
            Thread.sleep(50);
        }
        // the clock runs out: the game ends with its 25 points, the result box closes with fire
        Emulator.onLoop(() -> host.removeTime(1000000));
        Emulator.waitFor("the result box", () -> host.isBusy(), 5000);
        Thread.sleep(600);
        Emulator.press(Emulator.FIRE);

        // 25000 is the set's first score: its average 6250 passes the first level, 1000
        Emulator.shown(84);
        Animator board = Emulator.board();
        assertEquals(1, board.getDelta());
        Emulator.shown(85);
        assertEquals(25000, ((int[][]) Emulator.get(board, "scores"))[0][0]);
        Emulator.shown(86);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(89);
        Emulator.press(Emulator.FIRE);
        // the overall average 1041 opens the first game of the five other sets
        Emulator.shown(87);
        String[][] opened = (String[][]) Emulator.get(Emulator.get(Emulator.map(), "pageSelectMenu"), "itemLines");
        final String[] names = new String[6];
        Emulator.onLoop(() -> {
            for (int row = 1; row < 6; row++) {
                names[row] = AppCanvas.readString(48 + 4 * row);
            }
        });
        for (int row = 1; row < 6; row++) {
            assertTrue(board.unlocked[row][0]);
            assertEquals(names[row], opened[row][0]);
        }
        assertNull(opened[6]);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(88);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(20);
        // the list of sets shows the average, which the new score raised
        assertEquals(6, Emulator.layer().state.selectedIndex);
        assertTrue((Boolean) Emulator.get(Emulator.map(), "hasWon"));
        assertTrue((Boolean) Emulator.get(Emulator.map(), "hasFinished"));
        // a trial keeps the progress for this run only
        assertNull(AppCanvas.readRecordStore("gamedata"));
    }

    /** A key pressed and let go between two ticks of the game. */
    private static void tap(final GameCanvas2 host, final int key) throws Exception {
        Emulator.onLoop(() -> {
            host.onKey(key, 0);
            host.onKey(key, 1);
        });
        Thread.sleep(60);
    }
}
