import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The shape games as GameMap runs them, the game (game 4, screen 62) and its practice (game 10,
 * screen 78): left and right turn the carousel, fire takes the shape; the one equal to the target
 * scores 3 and adds 2000 ms, another costs 2000 ms, and when time is up the score reaches the
 * board.
 */
public class PuzzleGameTest {
    private static GameCanvas2 host;

    @Test
    public void theMatchingShapeScoresAndAnotherCostsTime() throws Exception {
        play(62);
    }

    @Test
    public void thePracticeScoresAlike() throws Exception {
        play(78);
    }

    private static void play(int screen) throws Exception {
        host = host == null ? Emulator.openGame(screen) : Emulator.enterGame(host, screen);
        PuzzleGame game = (PuzzleGame) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, Emulator.get(game, "state"));

        Emulator.run(host, 5000);
        turnTo(game, (Integer) Emulator.get(game, "slot"));
        int left = (Integer) Emulator.get(host, "timeLeft");
        take(game);
        assertEquals(3, game.score);
        assertEquals(left + 2000, (Integer) Emulator.get(host, "timeLeft"), 100);
        turnTo(game, ((Integer) Emulator.get(game, "slot") + 1) % 5);
        left = (Integer) Emulator.get(host, "timeLeft");
        take(game);
        assertEquals(3, game.score);
        assertEquals(left - 2000, (Integer) Emulator.get(host, "timeLeft"), 100);

        assertEquals(0, Emulator.run(host, 25000));
        assertEquals(3, Emulator.get(game, "state"));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(3000, Emulator.boardScore());
    }

    /** Turns the carousel right to the shape. */
    private static void turnTo(PuzzleGame game, int shape) {
        while ((Integer) Emulator.get(game, "cursor") != shape) {
            Emulator.key(host, '6');
        }
    }

    /** Takes the shape in front with fire and waits for the next round. */
    private static void take(PuzzleGame game) {
        Emulator.key(host, '5');
        for (int t = 0; t < 100 && (Integer) Emulator.get(game, "state") != 1; t++) {
            Emulator.run(host, 40);
        }
    }
}
