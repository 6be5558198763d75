import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The three games of PuzzleGame2 as GameMap runs them: the key (game 16, screen 71), the spider
 * (game 3, screen 64) and the jewels (game 8, screen 68). Reaching the target scores 5, missing it
 * costs 5000 ms, and when time is up the score reaches the board.
 */
public class PuzzleGame2Test {
    private static GameCanvas2 host;

    /** The picked move tiles replay on the key; it must end on the target. */
    @Test
    public void theKeyScoresWhenThePickedMovesEndOnTheTarget() throws Exception {
        PuzzleGame2 game = open(71);
        waitFor(game, 2);
        for (int m = 0; m < game.pickedCount; m++) {
            int item = 1;
            while (game.bitstream[item - 1] != game.offset[m]) {
                item++;
            }
            select(game, item);
            Emulator.key(host, '5');
        }
        assertEquals(3, game.state);
        waitFor(game, 4);
        assertEquals(game.ghostCell[1], game.cursor[1]);
        assertEquals(game.ghostCell[2], game.cursor[2]);
        assertEquals(5, game.score);

        // the first item starts the replay of no moves: the key stays off the target
        waitFor(game, 2);
        select(game, 0);
        int left = (Integer) Emulator.get(host, "timeLeft");
        Emulator.key(host, '5');
        waitFor(game, 4);
        assertEquals(5, game.score);
        assertEquals(left - 5000, (Integer) Emulator.get(host, "timeLeft"), 200);
        finish(game, 5);
    }

    /** The guess is moved to where the shown moves lead and taken with fire. */
    @Test
    public void theSpiderScoresWhenTheGuessIsWhereTheMovesLead() throws Exception {
        PuzzleGame2 game = open(64);
        waitFor(game, 8);
        while (game.guess[1] != game.ghostCell[1]) {
            Emulator.key(host, game.guess[1] < game.ghostCell[1] ? '6' : '4');
        }
        while (game.guess[2] != game.ghostCell[2]) {
            Emulator.key(host, game.guess[2] < game.ghostCell[2] ? '8' : '2');
        }
        Emulator.key(host, '5');
        assertEquals(5, game.score);
        assertEquals(9, game.state);

        // the guess starts on the spider, which the moves always take somewhere else
        waitFor(game, 8);
        int left = (Integer) Emulator.get(host, "timeLeft");
        Emulator.key(host, '5');
        assertEquals(5, game.score);
        assertEquals(left - 5000, (Integer) Emulator.get(host, "timeLeft"), 200);
        finish(game, 11);
    }

    /** After the field shows, the walk to the bottom row may only cross the jewels below the base value. */
    @Test
    public void theJewelWalkScoresAtTheBottomRowAndEndsOnAnotherJewel() throws Exception {
        PuzzleGame2 game = open(68);
        waitFor(game, 13);
        Emulator.key(host, '5');
        assertEquals(14, game.state);
        walk(game, false);
        assertEquals(15, game.state);
        assertEquals(5, game.score);

        waitFor(game, 13);
        Emulator.key(host, '5');
        int left = (Integer) Emulator.get(host, "timeLeft");
        walk(game, true);
        assertEquals(15, game.state);
        assertEquals(5, game.score);
        assertTrue(game.hitPrev[2] < game.rows - 1);
        assertEquals(left - 5000, (Integer) Emulator.get(host, "timeLeft"), 400);
        finish(game, 16);
    }

    private static PuzzleGame2 open(int screen) throws Exception {
        host = host == null ? Emulator.openGame(screen) : Emulator.enterGame(host, screen);
        PuzzleGame2 game = (PuzzleGame2) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        return game;
    }

    private static void waitFor(PuzzleGame2 game, int state) {
        for (int t = 0; t < 10000 && game.state != state; t += 40) {
            Emulator.run(host, 40);
        }
        assertEquals(state, game.state);
    }

    private static void select(PuzzleGame2 game, int item) {
        while (game.scene.selectedIndex != item) {
            Emulator.key(host, game.scene.selectedIndex < item ? '6' : '4');
        }
    }

    /** Time runs out in the game's end state; fire closes the result box and the board gets the score. */
    private static void finish(PuzzleGame2 game, int endState) {
        while (game.state != endState) {
            assertEquals(0, Emulator.run(host, 1000));
        }
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(game.score * 1000, Emulator.boardScore());
    }

    /**
     * Walks from the start over safe cells (below the base value) to the bottom row, or, when
     * wrong, to a safe cell next to a jewel of the base value or above and then onto it.
     */
    private static void walk(PuzzleGame2 game, boolean wrong) {
        int columns = game.columns;
        int rows = game.rows;
        int start = game.hitPrev[2] * columns + game.hitPrev[1];
        int[] prev = new int[columns * rows];
        java.util.Arrays.fill(prev, -2);
        prev[start] = -1;
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        queue.add(start);
        int end = -1;
        while (end < 0) {
            int cell = queue.removeFirst();
            for (int d = 0; d < 4 && end < 0; d++) {
                int x = cell % columns + (d == 1 ? 1 : d == 3 ? -1 : 0);
                int y = cell / columns + (d == 2 ? 1 : d == 0 ? -1 : 0);
                if (x < 0 || x >= columns || y < 0 || y >= rows || prev[y * columns + x] != -2) {
                    continue;
                }
                int next = y * columns + x;
                boolean bad = game.cellMap[next] >= game.baseTileValue;
                if (wrong ? bad : y == rows - 1) {
                    prev[next] = cell;
                    end = next;
                } else if (!bad && y < rows - 1) {
                    prev[next] = cell;
                    queue.add(next);
                }
            }
        }
        java.util.LinkedList<Integer> path = new java.util.LinkedList<Integer>();
        for (int cell = end; cell != start; cell = prev[cell]) {
            path.addFirst(cell);
        }
        for (int cell : path) {
            int x = cell % columns;
            int y = cell / columns;
            Emulator.key(host, x > game.hitPrev[1] ? '6' : x < game.hitPrev[1] ? '4' : y > game.hitPrev[2] ? '8' : '2');
        }
    }
}
