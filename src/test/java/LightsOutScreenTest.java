import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 14 (screen 79): fire flips the light under the cursor and its four neighbours. */
public class LightsOutScreenTest {
    @Test
    public void turningEveryLightOnWinsTheBoardAndTheClockEndsTheGame() throws Exception {
        GameCanvas2 host = Emulator.openGame(79);
        LightsOutScreen game = (LightsOutScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(2, game.state);
        // a press flips a plus shape: the centre of a 4x4 board and its four neighbours
        int[] before = (int[]) game.cells.clone();
        Emulator.key(host, '5');
        int flipped = 0;
        for (int i = 0; i < 16; i++) {
            flipped += before[i] != game.cells[i] ? 1 : 0;
        }
        assertEquals(5, flipped);
        assertEquals(1 - before[2 * 4 + 2], game.cells[2 * 4 + 2]);
        assertEquals(1 - before[1 * 4 + 2], game.cells[1 * 4 + 2]);
        // the presses that turn every light on win the board: 5 points and a new board
        boolean[] presses = solve(game.cells, game.cols, game.rows);
        for (int i = 0; i < presses.length; i++) {
            if (presses[i]) {
                moveTo(host, game, i % game.cols, i / game.cols);
                Emulator.key(host, '5');
            }
        }
        Emulator.run(host, 2000);
        assertEquals(5, game.score);
        assertEquals(2, game.state);
        // the clock running out ends the game with that score, which reaches the board
        Emulator.run(host, 63000);
        assertEquals(4, game.state);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(5000, Emulator.boardScore());
    }

    private static void moveTo(GameCanvas2 host, LightsOutScreen game, int x, int y) {
        while (game.cursorX != x) {
            Emulator.key(host, game.cursorX < x ? '6' : '4');
        }
        while (game.cursorY != y) {
            Emulator.key(host, game.cursorY < y ? '8' : '2');
        }
    }

    /** Tries every set of presses on the top row and chases the dark lights down row by row. */
    private static boolean[] solve(int[] cells, int cols, int rows) {
        for (int first = 0; first < 1 << cols; first++) {
            int[] board = (int[]) cells.clone();
            boolean[] presses = new boolean[cols * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    boolean press = y == 0 ? (first >> x & 1) != 0 : board[(y - 1) * cols + x] == 0;
                    if (press) {
                        presses[y * cols + x] = true;
                        flip(board, cols, rows, x, y);
                    }
                }
            }
            boolean lit = true;
            for (int i = 0; i < board.length && i < cols * rows; i++) {
                lit &= board[i] == 1;
            }
            if (lit) {
                return presses;
            }
        }
        throw new AssertionError("no solution");
    }

    private static void flip(int[] board, int cols, int rows, int x, int y) {
        int[][] plus = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int[] d : plus) {
            int nx = x + d[0];
            int ny = y + d[1];
            if (nx >= 0 && nx < cols && ny >= 0 && ny < rows) {
                board[ny * cols + nx] ^= 1;
            }
        }
    }
}
