import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 23 (screen 91): the middle piece is pushed left or right; it fits on the side where every
 * row's tiles add up to four.
 */
public class PuzzleScreenTest {
    @Test
    public void theSideWhereEveryRowAddsUpToFourScores() throws Exception {
        GameCanvas2 host = Emulator.openGame(91);
        PuzzleScreen game = (PuzzleScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        boolean leftFits = game.prevReversed;
        Emulator.key(host, leftFits ? '4' : '6');
        // the piece slides five cells to the wall it meets in every row
        assertEquals(leftFits ? -5 : 5, game.counter);
        Emulator.run(host, 600);
        assertEquals(3, game.state);
        assertEquals(2, game.score);
        Emulator.run(host, 700);
        assertEquals(1, game.state);
        int left = (Integer) Emulator.get(host, "timeLeft");
        Emulator.key(host, game.prevReversed ? '6' : '4');
        Emulator.run(host, 600);
        assertEquals(3, game.state);
        assertEquals(2, game.score);
        assertTrue(left - (Integer) Emulator.get(host, "timeLeft") >= 5000);
        Emulator.run(host, 70000);
        assertEquals(4, game.state);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(2000, Emulator.boardScore());
    }
}
