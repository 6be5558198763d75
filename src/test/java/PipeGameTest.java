import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pipe game (game 12, screen 66) as GameMap runs it: fire turns the tile under the cursor;
 * once the pipe runs from the entry to the exit the flow runs through, scores 5 and the next
 * board is a column wider; a board left unsolved when time is up leaks, and the score reaches
 * the board.
 */
public class PipeGameTest {
    @Test
    public void aJoinedPipeScoresAndAnUnsolvedOneEndsTheGame() throws Exception {
        GameCanvas2 host = Emulator.openGame(66);
        PipeGame game = (PipeGame) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, Emulator.get(game, "state"));

        // a straight turns between its two ways, a corner through its four
        int[][] cells = (int[][]) Emulator.get(game, "cells");
        int first = cells[0][0];
        Emulator.key(host, '5');
        assertEquals(first < 2 ? 1 - first : first == 5 ? 2 : first + 1, cells[0][0]);

        // the flow starts with the turn that joins the pipe
        join(host, game);
        assertEquals(2, Emulator.get(game, "state"));
        Emulator.run(host, 3000);
        assertEquals(5, game.score);
        assertEquals(1, Emulator.get(game, "state"));
        assertEquals(4, Emulator.get(game, "cols"));

        // nothing more is turned: time runs out, the flow leaks and the game ends
        assertEquals(0, Emulator.run(host, 75000));
        assertEquals(4, Emulator.get(game, "state"));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(5000, Emulator.boardScore());
    }

    /** Turns the tiles with the keys until the pipe is joined and the flow starts. */
    static void join(GameCanvas2 host, PipeGame game) {
        int[][] turns = turns(game);
        for (int row = 0; row < turns.length; row++) {
            for (int col = 0; col < turns[row].length; col++) {
                if ((Integer) Emulator.get(game, "state") != 1) {
                    return;
                }
                moveTo(host, game, row, col);
                for (int n = 0; n < turns[row][col]; n++) {
                    Emulator.key(host, '5');
                }
            }
        }
    }

    /** Moves the cursor with '2', '8', '4' and '6' to the cell. */
    static void moveTo(GameCanvas2 host, PipeGame game, int row, int col) {
        while ((Integer) Emulator.get(game, "cursorRow") != row) {
            Emulator.key(host, (Integer) Emulator.get(game, "cursorRow") < row ? '8' : '2');
        }
        while ((Integer) Emulator.get(game, "cursorCol") != col) {
            Emulator.key(host, (Integer) Emulator.get(game, "cursorCol") < col ? '6' : '4');
        }
    }

    /**
     * How often fire must turn each tile so that a pipe runs from the entry (left of the start
     * row) to the exit (right of the end row); tiles keep their kind, straight or corner.
     */
    static int[][] turns(PipeGame game) {
        int rows = (Integer) Emulator.get(game, "rows");
        int cols = (Integer) Emulator.get(game, "cols");
        int[][] cells = (int[][]) Emulator.get(game, "cells");
        int[][] pieces = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                pieces[row][col] = -1;
            }
        }
        if (!lay(cells, pieces, (Integer) Emulator.get(game, "startRow"), 0, 3, (Integer) Emulator.get(game, "endRow"))) {
            throw new AssertionError("no pipe");
        }
        int[][] turns = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int piece = pieces[row][col];
                turns[row][col] = piece < 0 || piece == cells[row][col] ? 0 : piece < 2 ? 1 : (piece - cells[row][col] + 4) % 4;
            }
        }
        return turns;
    }

    /** Directions 0 up, 1 down, 2 left, 3 right; the piece that leads from one to the other. */
    private static final int[][] PIECE = {{0, -1, 4, 3}, {-1, 0, 5, 2}, {2, 3, 1, -1}, {5, 4, -1, 1}};

    /** Lays pieces from the cell entered going dir on to the exit, backing out of dead ends. */
    private static boolean lay(int[][] cells, int[][] pieces, int row, int col, int dir, int endRow) {
        if (col == pieces[0].length) {
            return row == endRow && dir == 3;
        }
        if (row < 0 || row >= pieces.length || col < 0 || pieces[row][col] >= 0) {
            return false;
        }
        for (int out = 0; out < 4; out++) {
            int piece = PIECE[dir][out];
            if (piece >= 0 && (piece < 2) == (cells[row][col] < 2)) {
                pieces[row][col] = piece;
                if (lay(cells, pieces, row + (out == 0 ? -1 : out == 1 ? 1 : 0), col + (out == 2 ? -1 : out == 3 ? 1 : 0), out, endRow)) {
                    return true;
                }
            }
        }
        pieces[row][col] = -1;
        return false;
    }
}
