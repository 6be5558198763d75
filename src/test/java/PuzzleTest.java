import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The chain game (game 9, screen 76): up and down choose a slot, fire picks it and a second pick
 * swaps the two; the swap that joins the chain from start to end lights it, scores 5 and deals a
 * new chain, every second one a slot longer; when time is up the score reaches the board.
 */
public class PuzzleTest {
    @Test
    public void swapsThatJoinTheChainScoreAndDealALongerOne() throws Exception {
        GameCanvas2 host = Emulator.openGame(76);
        Puzzle game = (Puzzle) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        assertEquals(4, game.level);

        // picking the same slot twice swaps nothing
        int[][][] before = copy(game);
        Emulator.key(host, '5');
        Emulator.key(host, '5');
        assertEquals(java.util.Arrays.deepToString(before), java.util.Arrays.deepToString(copy(game)));

        for (int chain = 1; chain <= 2; chain++) {
            solve(host, game);
            assertEquals(2, game.state);
            while (game.state != 1) {
                assertEquals(0, Emulator.run(host, 40));
            }
            assertEquals(5 * chain, game.num);
        }
        assertEquals(5, game.level);

        while (game.state != 4) {
            assertEquals(0, Emulator.run(host, 1000));
        }
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(10000, Emulator.boardScore());
    }

    private static int[][][] copy(Puzzle game) {
        int[][][] slots = new int[game.level][2][];
        for (int i = 0; i < game.level; i++) {
            slots[i][0] = game.slots[i][0].clone();
            slots[i][1] = game.slots[i][1].clone();
        }
        return slots;
    }

    /** Finds the order that joins the chain and swaps the slots into it with the keys. */
    private static void solve(GameCanvas2 host, Puzzle game) {
        int[][][] slots = copy(game);
        int[] order = new int[game.level];
        assertEquals(true, chain(slots, order, new boolean[game.level], 0, -1));
        int[] at = new int[game.level];
        for (int i = 0; i < at.length; i++) {
            at[i] = i;
        }
        for (int k = 0; k < order.length && game.state == 1; k++) {
            int from = k;
            while (at[from] != order[k]) {
                from++;
            }
            if (from != k) {
                pick(host, game, k);
                pick(host, game, from);
                at[from] = at[k];
                at[k] = order[k];
            }
        }
    }

    private static void pick(GameCanvas2 host, Puzzle game, int slot) {
        while (game.cursor != slot) {
            Emulator.key(host, game.cursor < slot ? '8' : '2');
        }
        Emulator.key(host, '5');
    }

    /** The chain continues from pos in a lane that starts there, lane 0 first as the game checks. */
    private static boolean chain(int[][][] slots, int[] order, boolean[] used, int k, int pos) {
        if (k == order.length) {
            return true;
        }
        for (int j = 0; j < order.length; j++) {
            for (int lane = 0; lane < 2 && !used[j]; lane++) {
                int[] piece = slots[j][lane];
                boolean fits = k == 0 || piece[1] == pos && (lane == 0 || slots[j][0][1] != pos);
                if (piece[0] != -1 && fits) {
                    used[j] = true;
                    order[k] = j;
                    if (chain(slots, order, used, k + 1, piece[1] + Puzzle.directionOffset(piece[0]))) {
                        return true;
                    }
                    used[j] = false;
                }
            }
        }
        return false;
    }
}
