import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 20 (screen 63): a tile moves to a free cell it can reach through free cells; three or more
 * alike in a group clear and score, a move without a group brings new tiles, and a full board
 * ends the game.
 */
public class TileBoardTest {
    @Test
    public void aGroupOfThreeClearsAndAFullBoardEndsTheGame() throws Exception {
        GameCanvas2 host = Emulator.openGame(63);
        TileBoard game = (TileBoard) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        // play until a move makes a group of three: it clears and scores 1
        while (game.round == 0) {
            assertEquals(1, state(game));
            int[] move = findMove(game.cells, true);
            if (move == null) {
                move = findMove(game.cells, false);
                int tiles = count(game.cells);
                play(host, game, move, false);
                // a move without a group brings new tiles
                assertTrue(count(game.cells) > tiles);
            } else {
                int tiles = count(game.cells);
                play(host, game, move, false);
                assertTrue(game.clearPending);
                Emulator.run(host, 1000);
                assertTrue(count(game.cells) <= tiles - 3);
            }
        }
        assertEquals(1, game.round);
        // tiles picked and put down with taps; moves without groups until the board is full,
        // which takes all the time left and ends the game
        while (state(game) == 1) {
            int[] move = findMove(game.cells, false);
            play(host, game, move != null ? move : findMove(game.cells, true), true);
        }
        assertEquals(4, state(game));
        assertEquals(0, Emulator.get(host, "timeLeft"));
        assertTrue(host.getState() < 2);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(game.round * 1000, Emulator.boardScore());
    }

    private static int state(TileBoard game) {
        return (Integer) Emulator.get(game, "state");
    }

    private static int count(int[] cells) {
        int n = 0;
        for (int c : cells) {
            n += c >= 0 ? 1 : 0;
        }
        return n;
    }

    /** A move {from, to} that makes a group of three (or, with group false, that makes none). */
    private static int[] findMove(int[] cells, boolean group) {
        for (int from = 0; from < 36; from++) {
            if (cells[from] < 0) {
                continue;
            }
            boolean[] reach = new boolean[36];
            flood(cells, from, reach);
            for (int to = 0; to < 36; to++) {
                if (reach[to] && to != from) {
                    int[] after = (int[]) cells.clone();
                    after[to] = after[from];
                    after[from] = -1;
                    boolean[] same = new boolean[36];
                    if ((groupSize(after, to, after[to], same) >= 3) == group) {
                        return new int[] {from, to};
                    }
                }
            }
        }
        return null;
    }

    private static void flood(int[] cells, int at, boolean[] reach) {
        int[][] steps = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int[] s : steps) {
            int x = at % 6 + s[0];
            int y = at / 6 + s[1];
            if (x >= 0 && x < 6 && y >= 0 && y < 6 && cells[y * 6 + x] < 0 && !reach[y * 6 + x]) {
                reach[y * 6 + x] = true;
                flood(cells, y * 6 + x, reach);
            }
        }
    }

    private static int groupSize(int[] cells, int at, int type, boolean[] seen) {
        if (seen[at] || cells[at] != type) {
            return 0;
        }
        seen[at] = true;
        int n = 1;
        int x = at % 6;
        int y = at / 6;
        n += y > 0 ? groupSize(cells, at - 6, type, seen) : 0;
        n += y < 5 ? groupSize(cells, at + 6, type, seen) : 0;
        n += x > 0 ? groupSize(cells, at - 1, type, seen) : 0;
        n += x < 5 ? groupSize(cells, at + 1, type, seen) : 0;
        return n;
    }

    /** Picks the tile and puts it down, with the keys or with taps on the cells. */
    private static void play(GameCanvas2 host, TileBoard game, int[] move, boolean taps) {
        for (int k = 0; k < 2; k++) {
            int cell = move[k];
            if (taps) {
                int w = game.getTileSize(0);
                int h = game.getTileSize(1);
                host.onPointer((AppCanvas.getScreenWidth() >> 1) - w * 3 + cell % 6 * w + w / 2,
                        (AppCanvas.getSoftKeyTop() >> 1) - h * 4 + cell / 6 * h + h / 2, 0);
                Emulator.run(host, 40);
                host.releasePointer();
                Emulator.run(host, 40);
            } else {
                while (game.cursorX != cell % 6) {
                    Emulator.key(host, game.cursorX < cell % 6 ? '6' : '4');
                }
                while (game.cursorY != cell / 6) {
                    Emulator.key(host, game.cursorY < cell / 6 ? '8' : '2');
                }
                Emulator.key(host, '5');
            }
            assertEquals(cell, game.cursorX + game.cursorY * 6);
            assertEquals(k == 0, game.selecting);
        }
    }
}
