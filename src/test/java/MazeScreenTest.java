import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;

import org.junit.Test;

/**
 * The maze (game 13, screen 73) as GameMap runs it: it opens on the map, fire walks into the
 * maze; the map again costs 6000 ms; walking next to the flag scores 7, adds 30 s and builds a
 * larger maze; when time is up the score reaches the board.
 */
public class MazeScreenTest {
    @Test
    public void theMapCostsTimeAndReachingTheFlagScoresAndGrowsTheMaze() throws Exception {
        GameCanvas2 host = Emulator.openGame(73);
        MazeScreen game = (MazeScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(2, Emulator.get(game, "state"));
        Emulator.key(host, '5');
        assertEquals(1, Emulator.get(game, "state"));

        // a wrong move: back to the map
        int left = (Integer) Emulator.get(host, "timeLeft");
        Emulator.key(host, '5');
        assertEquals(2, Emulator.get(game, "state"));
        assertEquals(left - 6000, (Integer) Emulator.get(host, "timeLeft"), 200);
        Emulator.key(host, '5');

        for (char step : route(game)) {
            Emulator.key(host, step);
            Emulator.run(host, 300);
        }
        Emulator.run(host, 1500);
        assertEquals(7, game.progress);
        assertEquals(2, Emulator.get(game, "state"));
        assertEquals(32, Emulator.get(game, "cols"));

        assertEquals(0, Emulator.run(host, 85000));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(7000, Emulator.boardScore());
    }

    /**
     * The keys ('2' up, '8' down, '4' left, '6' right) of a shortest walk from the player over
     * open cells (1 to 14) to a cell next to the flag (14).
     */
    static char[] route(MazeScreen game) {
        int[] cells = (int[]) Emulator.get(game, "cells");
        int cols = (Integer) Emulator.get(game, "cols");
        int start = (Integer) Emulator.get(game, "playerY") * cols + (Integer) Emulator.get(game, "playerX");
        int[] from = new int[cells.length];
        java.util.Arrays.fill(from, -1);
        from[start] = start;
        int[] steps = {-cols, cols, -1, 1};
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            boolean flag = false;
            for (int s : steps) {
                flag |= cells[at + s] == 14;
            }
            if (flag) {
                StringBuilder keys = new StringBuilder();
                for (; at != start; at = from[at]) {
                    int s = at - from[at];
                    keys.insert(0, s == -cols ? '2' : s == cols ? '8' : s == -1 ? '4' : '6');
                }
                return keys.toString().toCharArray();
            }
            for (int s : steps) {
                if (cells[at + s] > 0 && cells[at + s] <= 14 && from[at + s] < 0) {
                    from[at + s] = at;
                    queue.add(at + s);
                }
            }
        }
        throw new AssertionError("no way to the flag");
    }
}
