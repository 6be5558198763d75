import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 21 (screen 74): fire raises a filled cell by one at a cost of a second; a cell above 5
 * bursts, empties and raises the nearest filled cell in each direction. An empty board scores.
 */
public class GridTest {
    @Test
    public void burstsRaiseTheNeighboursAndAClearedBoardScores() throws Exception {
        GameCanvas2 host = Emulator.openGame(74);
        Grid game = (Grid) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        int w = game.width;
        // raise the fullest cell until it bursts; it empties, and the nearest filled cells around it rise
        int cell = fullest(game);
        int x = cell % w;
        int y = cell / w;
        int[] before = (int[]) game.cellKinds.clone();
        int[] hit = {nearest(before, w, game.height, x, y, 0, -1), nearest(before, w, game.height, x, y, 0, 1),
            nearest(before, w, game.height, x, y, -1, 0), nearest(before, w, game.height, x, y, 1, 0)};
        moveTo(host, game, x, y);
        for (int v = before[cell]; v <= 5; v++) {
            tap(host, '5');
        }
        assertEquals(0, game.cellKinds[cell]);
        Emulator.run(host, 2000);
        // each is raised, or raised past 5 and burst in turn
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                assertTrue(game.cellKinds[hit[i]] != before[hit[i]]);
            }
        }
        // keep bursting the fullest cells until the board is empty: 15 points and a new board
        while (game.num == 0 && game.state != 4) {
            cell = fullest(game);
            if (cell < 0) {
                Emulator.run(host, 200);
                continue;
            }
            moveTo(host, game, cell % w, cell / w);
            tap(host, '5');
            Emulator.run(host, 40);
        }
        assertEquals(15, game.num);
        assertTrue(game.state == 1 || game.state == 2);
        // the clock running out ends the game with that score, which reaches the board
        Emulator.run(host, 33000);
        assertEquals(4, game.state);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(15000, Emulator.boardScore());
    }

    /** The filled cell with the highest value, the nearer to the cursor first; -1 for none. */
    private static int fullest(Grid game) {
        int best = -1;
        if (game.state != 1) {
            return best;
        }
        for (int i = 0; i < game.width * game.height; i++) {
            int v = game.cellKinds[i];
            if (v > 0 && (best < 0 || v > game.cellKinds[best]
                    || v == game.cellKinds[best] && distance(game, i) < distance(game, best))) {
                best = i;
            }
        }
        return best;
    }

    private static int distance(Grid game, int cell) {
        return Math.abs(cell % game.width - game.cursorX) + Math.abs(cell / game.width - game.cursorY);
    }

    /** The first filled cell from (x, y) in the direction, -1 for none. */
    private static int nearest(int[] cells, int w, int h, int x, int y, int dx, int dy) {
        for (x += dx, y += dy; x >= 0 && x < w && y >= 0 && y < h; x += dx, y += dy) {
            if (cells[y * w + x] > 0) {
                return y * w + x;
            }
        }
        return -1;
    }

    private static void moveTo(GameCanvas2 host, Grid game, int x, int y) {
        while (game.cursorX != x && game.state == 1) {
            tap(host, game.cursorX < x ? '6' : '4');
        }
        while (game.cursorY != y && game.state == 1) {
            tap(host, game.cursorY < y ? '8' : '2');
        }
    }

    /** A quick key press and release, one tick each. */
    private static void tap(GameCanvas2 host, int key) {
        host.onKey(key, 0);
        Emulator.run(host, 40);
        host.onKey(key, 1);
        Emulator.run(host, 40);
    }
}
