import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 22 (screen 80): the shown values are repeated in order on the 3x3 keypad of lights. */
public class MemoryScreenTest {
    @Test
    public void repeatingTheWholeSequenceLengthensItAndAMistakeStartsANewOne() throws Exception {
        GameCanvas2 host = Emulator.openGame(80);
        MemoryScreen game = (MemoryScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        // round r shows the first r values; each right value scores 1
        for (int round = 1; round <= 5; round++) {
            waitForInput(host, game);
            assertEquals(round, game.round);
            for (int i = 0; i < round; i++) {
                pick(host, game, game.sequence[i]);
            }
            assertEquals(4, game.state);
            assertTrue(game.step >= game.round);
        }
        assertEquals(15, game.score);
        // the whole sequence of 5 was repeated: the next one has 6 values and starts at round 1
        waitForInput(host, game);
        assertEquals(6, game.length);
        assertEquals(1, game.round);
        pick(host, game, game.sequence[0]);
        waitForInput(host, game);
        // a wrong value scores nothing, ends the round, and a new sequence of the same length begins
        int[] before = (int[]) game.sequence.clone();
        pick(host, game, game.sequence[0] == 9 ? 1 : game.sequence[0] + 1);
        assertEquals(16, game.score);
        assertEquals(4, game.state);
        waitForInput(host, game);
        assertEquals(6, game.length);
        assertEquals(1, game.round);
        assertTrue(!java.util.Arrays.equals(before, game.sequence));
        // the clock runs while the player answers: 30 s and the time-out end the game
        Emulator.run(host, 33000);
        assertEquals(5, game.state);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(16000, Emulator.boardScore());
    }

    private static void waitForInput(GameCanvas2 host, MemoryScreen game) {
        for (int t = 0; t < 20000 && game.state != 3; t += 40) {
            Emulator.run(host, 40);
        }
        assertEquals(3, game.state);
    }

    /** Moves the cursor to the light of the value (keypad layout, 1 top left) and presses fire. */
    private static void pick(GameCanvas2 host, MemoryScreen game, int value) {
        int col = (value - 1) % 3;
        int row = (value - 1) / 3;
        while (game.stepsLeft != col) {
            Emulator.key(host, game.stepsLeft < col ? '6' : '4');
        }
        while (game.stepSpeed != row) {
            Emulator.key(host, game.stepSpeed < row ? '8' : '2');
        }
        Emulator.key(host, '5');
    }
}
