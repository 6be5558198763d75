import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 5 (screen 70): the player walks the path cell by cell; the level is won on the goal with
 * every path cell walked, and lost on reaching the goal early or getting stuck.
 */
public class PuzzleBoardTest {
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};
    private static final char[] KEYS = {'2', '6', '8', '4'};

    @Test
    public void walkingThePathWholeWinsTheLevelAndLeavingCellsBehindLosesIt() throws Exception {
        GameCanvas2 host = Emulator.openGame(70);
        PuzzleBoard game = (PuzzleBoard) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        // off the path nothing moves
        for (int d = 0; d < 4; d++) {
            int c = game.cellInDirection(d, game.playerX, game.playerY);
            if (c != 1 && c != 3) {
                Emulator.key(host, KEYS[d]);
            }
        }
        assertEquals(0, game.moveCount);
        int[] walk = find(game, true);
        assertNotNull(walk);
        walk(host, walk);
        assertEquals(3, game.state);
        assertTrue(game.levelComplete);
        assertEquals(7, game.score);
        assertEquals(1, game.level);
        int score = 7;
        // a path that touches itself lets the player cut across; find a level where one does
        int[] loss = null;
        while (loss == null) {
            waitForLevel(host, game);
            loss = find(game, false);
            if (loss == null) {
                walk(host, find(game, true));
                score += 7;
            }
        }
        int level = game.level;
        int left = (Integer) Emulator.get(host, "timeLeft");
        walk(host, loss);
        assertEquals(3, game.state);
        assertTrue(!game.levelComplete);
        assertEquals(score, game.score);
        assertEquals(level, game.level);
        assertTrue(left - (Integer) Emulator.get(host, "timeLeft") >= 6000);
        Emulator.run(host, 60000);
        assertEquals(4, game.state);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(score * 1000, Emulator.boardScore());
    }

    /** The result of level 4 is shown over its own grid, and level 5 comes two rows taller. */
    @Test
    public void theResultIsDrawnBeforeTheLargerNextLevel() throws Exception {
        GameCanvas2 host = Emulator.openGame(70);
        PuzzleBoard game = (PuzzleBoard) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        for (int won = 0; won < 4; won++) {
            waitForLevel(host, game);
            walk(host, find(game, true));
        }
        waitForLevel(host, game);
        assertEquals(4, game.level);
        assertEquals(8, game.grid[0].length);
    }

    private static void waitForLevel(GameCanvas2 host, PuzzleBoard game) {
        for (int t = 0; t < 5000 && game.state != 1; t += 40) {
            Emulator.run(host, 40);
        }
        assertEquals(1, game.state);
    }

    private static void walk(GameCanvas2 host, int[] dirs) {
        for (int i = 0; i < dirs.length; i++) {
            Emulator.key(host, KEYS[dirs[i]]);
        }
    }

    /**
     * Directions from the player over path cells: a walk over every path cell to the goal (win),
     * or one that ends on the goal early or with no path cell next to it (loss); null if none.
     */
    private static int[] find(PuzzleBoard game, boolean win) {
        int w = game.grid.length, h = game.grid[0].length;
        int cells = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (game.grid[x][y] == 1) {
                    cells++;
                }
            }
        }
        boolean[][] seen = new boolean[w][h];
        int[] dirs = new int[cells + 1];
        int n = search(game, win, game.playerX, game.playerY, seen, dirs, 0, cells);
        if (n < 0) {
            return null;
        }
        int[] walk = new int[n];
        System.arraycopy(dirs, 0, walk, 0, n);
        return walk;
    }

    private static int search(PuzzleBoard game, boolean win, int x, int y, boolean[][] seen, int[] dirs, int n, int cells) {
        boolean moved = false;
        for (int d = 0; d < 4; d++) {
            int nx = x + DX[d], ny = y + DY[d];
            if (nx < 0 || ny < 0 || nx >= game.grid.length || ny >= game.grid[0].length || seen[nx][ny]) {
                continue;
            }
            int c = game.grid[nx][ny];
            if (c != 1 && c != 3) {
                continue;
            }
            moved = true;
            dirs[n] = d;
            if (c == 3) {
                if (win == (n == cells)) {
                    return n + 1;
                }
                continue;
            }
            seen[nx][ny] = true;
            int r = search(game, win, nx, ny, seen, dirs, n + 1, cells);
            seen[nx][ny] = false;
            if (r >= 0) {
                return r;
            }
        }
        return !moved && !win && n > 0 ? n : -1;
    }
}
