import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The unlock key sequence 4-3-6-4-8-7-2-4 on the main menu when property 16 is set (here as a JAD
 * sets it, DCHOC-16; the shipped properties leave it out): a popup says every game is open for
 * 3 s, a game that was locked can be played, and '#' in a game asks it to solve the round.
 */
public class CheatTest {

    @Test
    public void theSequenceOpensEveryGameAndHashSolvesRounds() throws Exception {
        Emulator.startWith("DCHOC-16: 1");
        Emulator.toMainMenu();
        Animator board = Emulator.board();
        assertTrue(!board.unlocked[5][0]);
        for (int key : new int[] {'4', '3', '6', '4', '8', '7', '2', '4'}) {
            Emulator.press(key);
        }
        Thread.sleep(200);
        assertNotNull(Emulator.get(Emulator.map(), "hintMenu"));
        for (boolean[] row : board.unlocked) {
            for (boolean open : row) {
                assertTrue(open);
            }
        }
        Emulator.waitFor("the popup to go", () -> Emulator.get(Emulator.map(), "hintMenu") == null, 5000);

        // Play, the sixth set, its first game, locked before
        while (Emulator.layer().state.selectedIndex != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.shown(20);
        while (Emulator.layer().state.selectedIndex != 5) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.shown(16);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(63);
        GameCanvas2 host = Emulator.host();
        assertTrue(!host.cheatRequested);
        Emulator.press('#');
        // the game's intro box is open, so the request waits for the game
        Emulator.waitFor("the game to be asked", () -> host.cheatRequested, 2000);
    }
}
