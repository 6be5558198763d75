import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game 19 (screen 90): the answer grid is filled from a choice menu (fire or a tap on a cell opens
 * it) and checked with OK: a copy of the board scores and adds time, anything else costs time.
 */
public class GridPuzzleScreenTest {
    @Test
    public void aCopiedBoardScoresAndAWrongOneCostsTime() throws Exception {
        GameCanvas2 host = Emulator.openGame(90);
        GridPuzzleScreen game = (GridPuzzleScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        boolean tap = true;
        for (int i = 0; i < 16; i++) {
            if (game.cells[i] == 0) {
                continue;
            }
            if (tap) {
                // a tap on the answer cell opens the menu for it
                int w = game.cellSprite.getBoundsWidth();
                int h = game.cellSprite.getBoundsHeight();
                int left = (AppCanvas.getScreenWidth() >> 1) - (w << 1);
                int top = (AppCanvas.getSoftKeyTop() >> 1) + (AppCanvas.getSoftKeyTop() >> 4);
                host.onPointer(left + i % 4 * w + w / 2, top + i / 4 * h + h / 2, 0);
                Emulator.run(host, 80);
                host.releasePointer();
                tap = false;
            } else {
                while (game.cursorX != i % 4) {
                    Emulator.key(host, game.cursorX < i % 4 ? '6' : '4');
                }
                while (game.cursorY != i / 4) {
                    Emulator.key(host, game.cursorY < i / 4 ? '8' : '2');
                }
                Emulator.key(host, '5');
            }
            assertEquals(2, game.state);
            // menu rows 0 to 3 put kinds 3 to 0
            for (int n = 0; n < 4 && game.menu.selectedIndex != 3 - game.cells[i]; n++) {
                Emulator.key(host, '6');
            }
            Emulator.key(host, '5');
            assertEquals(1, game.state);
            assertEquals(game.cells[i], game.savedCells[i]);
        }
        assertArrayEquals(game.cells, game.savedCells);
        int timeLeft = (Integer) Emulator.get(host, "timeLeft");
        Emulator.soft(host, 0);
        assertEquals(3, game.state);
        assertEquals(7, game.score);
        assertEquals(Math.min(60000, timeLeft + 10000), (Integer) Emulator.get(host, "timeLeft") + 80, 80);
        // after a second a new board comes; checking the empty answer grid costs 5 s, no points
        Emulator.run(host, 1200);
        assertEquals(1, game.state);
        timeLeft = (Integer) Emulator.get(host, "timeLeft");
        Emulator.soft(host, 0);
        assertEquals(3, game.state);
        assertEquals(7, game.score);
        assertEquals(timeLeft - 5000, (Integer) Emulator.get(host, "timeLeft") + 80, 80);
        // the clock running out ends the game with that score, which reaches the board
        Emulator.run(host, 63000);
        assertEquals(4, game.state);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(7000, Emulator.boardScore());
    }
}
