import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The memory game (game 7, screen 77): the items show until fire, then the one asked for is picked
 * with left, right and fire; the right one scores 5, another costs 5000 ms, and when time is up the
 * score reaches the board.
 */
public class LevelScreenTest {
    @Test
    public void theAskedItemScoresAnotherCostsTime() throws Exception {
        GameCanvas2 host = Emulator.openGame(77);
        LevelScreen game = (LevelScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);

        ask(host, game);
        pick(host, game, game.target);
        assertEquals(5, game.score);
        assertEquals(3, game.state);

        ask(host, game);
        pick(host, game, (game.target + 1) % (Integer) Emulator.get(game, "groupSize"));
        assertEquals(5, game.score);

        while (Emulator.run(host, 1000) == 0 && game.state != 4) {
        }
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(5000, Emulator.boardScore());
    }

    /** Waits for the next round and ends its showing with fire. */
    private static void ask(GameCanvas2 host, LevelScreen game) {
        while (game.state != 1) {
            Emulator.run(host, 40);
        }
        Emulator.key(host, '5');
        assertEquals(2, game.state);
    }

    /** Moves the choice to the item and takes it; returns after checking the time it cost. */
    private static void pick(GameCanvas2 host, LevelScreen game, int item) {
        while (game.menu.selectedIndex != item) {
            Emulator.key(host, game.menu.selectedIndex < item ? '6' : '4');
        }
        int left = (Integer) Emulator.get(host, "timeLeft");
        int limit = (Integer) Emulator.get(host, "timeLimit");
        Emulator.key(host, '5');
        int expected = item == game.target ? Math.min(left + 5000, limit) : left - 5000;
        assertEquals(expected, (Integer) Emulator.get(host, "timeLeft"), 200);
    }
}
