import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The pouring game (game 6, screen 72) as GameMap runs it: fire pours the selected container into
 * the one below; the bottom one holding exactly the goal wins 7 coins and deals the next round;
 * pouring so much away that the goal cannot be met costs 5000 ms; the coins reach the board.
 */
public class LevelSceneTest {
    @Test
    public void exactlyTheGoalWinsAndPouringTooMuchAwayLoses() throws Exception {
        GameCanvas2 host = Emulator.openGame(72);
        LevelScene game = (LevelScene) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, Emulator.get(game, "state"));

        for (int container : pours(game, true)) {
            pour(host, game, container);
        }
        Emulator.run(host, 200);
        assertEquals(7, game.coins);
        assertEquals(1, Emulator.get(game, "progress"));

        List<Integer> losing = pours(game, false);
        for (int container : losing.subList(0, losing.size() - 1)) {
            pour(host, game, container);
        }
        int left = (Integer) Emulator.get(host, "timeLeft");
        pour(host, game, losing.get(losing.size() - 1));
        Emulator.run(host, 200);
        assertTrue((Integer) Emulator.get(host, "timeLeft") <= left - 5000);
        assertEquals(7, game.coins);
        assertEquals(1, Emulator.get(game, "progress"));

        assertEquals(0, Emulator.run(host, 70000));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(7000, Emulator.boardScore());
    }

    /**
     * Skipping while a container pours deals a round that is not drained, and time running out
     * in the frame after the winning pour ends the game instead of dealing again.
     */
    @Test
    public void theSkipKeyStopsThePourAndTheClockEndsTheGame() throws Exception {
        GameCanvas2 host = Emulator.openGame(72);
        LevelScene game = (LevelScene) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        int[][] stages = (int[][]) Emulator.get(game, "stages");
        // skips rounds until some container holds more than two frames of pouring
        int fullest;
        while (stages[fullest = fullest(stages)][0] <= 1200) {
            Emulator.soft(host, 0);
        }
        startPour(host, game, fullest);
        Emulator.soft(host, 0);
        assertEquals(1, Emulator.get(game, "state"));
        assertTrue(!(Boolean) Emulator.get(game, "holding"));

        List<Integer> winning = pours(game, true);
        for (int container : winning.subList(0, winning.size() - 1)) {
            pour(host, game, container);
        }
        startPour(host, game, winning.get(winning.size() - 1));
        while ((Boolean) Emulator.get(game, "holding")) {
            Emulator.run(host, 40);
        }
        set(host, "timerState", 2);
        set(host, "timeoutTicks", 0);
        Emulator.run(host, 40);
        assertEquals(4, Emulator.get(game, "state"));
        assertEquals(0, game.coins);
    }

    /** Selects the container with '4', presses '5' for one frame and lets go while it pours. */
    private static void startPour(GameCanvas2 host, LevelScene game, int container) {
        while ((Integer) Emulator.get(game, "selected") != container) {
            Emulator.key(host, '4');
        }
        host.onKey('5', 0);
        Emulator.run(host, 40);
        host.onKey('5', 1);
        assertTrue((Boolean) Emulator.get(game, "holding"));
    }

    private static int fullest(int[][] stages) {
        int fullest = 0;
        for (int c = 1; c < 6; c++) {
            if (stages[c][0] > stages[fullest][0]) {
                fullest = c;
            }
        }
        return fullest;
    }

    private static void set(Object owner, String name, int value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }

    /** Selects the container with '4' and pours it with '5' until it is empty. */
    static void pour(GameCanvas2 host, LevelScene game, int container) {
        while ((Integer) Emulator.get(game, "selected") != container) {
            Emulator.key(host, '4');
        }
        Emulator.key(host, '5');
        while ((Boolean) Emulator.get(game, "holding")) {
            Emulator.run(host, 40);
        }
    }

    /**
     * A shortest list of pours that wins (exactly the goal in the bottom container, the total
     * never under the goal) or loses (the total under the goal, never passing a win): containers
     * 0 and 1 pour into 4, 2 and 3 into 5, 4 and 5 into 6, and 6 pours away; what overflows a
     * receiver is lost.
     */
    static List<Integer> pours(LevelScene game, boolean win) {
        int[][] stages = (int[][]) Emulator.get(game, "stages");
        int goal = (Integer) Emulator.get(game, "goal");
        int[] below = {4, 4, 5, 5, 6, 6, -1};
        int[] start = new int[7];
        for (int i = 0; i < 7; i++) {
            start[i] = stages[i][0];
        }
        Map<String, Object[]> seen = new HashMap<String, Object[]>();
        seen.put(Arrays.toString(start), null);
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            int total = 0;
            for (int v : at) {
                total += v;
            }
            if (win ? at[6] == goal : total < goal) {
                List<Integer> list = new ArrayList<Integer>();
                for (Object[] step; (step = seen.get(Arrays.toString(at))) != null; at = (int[]) step[0]) {
                    list.add(0, (Integer) step[1]);
                }
                return list;
            }
            if (total < goal || at[6] == goal) {
                continue;
            }
            for (int c = 0; c < 7; c++) {
                if (stages[c][1] > 0 && at[c] > 0) {
                    int[] next = at.clone();
                    next[c] = 0;
                    if (below[c] >= 0) {
                        next[below[c]] = Math.min(stages[below[c]][1], next[below[c]] + at[c]);
                    }
                    if (!seen.containsKey(Arrays.toString(next))) {
                        seen.put(Arrays.toString(next), new Object[] {at, c});
                        queue.add(next);
                    }
                }
            }
        }
        throw new AssertionError("no pours " + (win ? "win" : "lose"));
    }
}
