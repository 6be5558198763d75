import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The reel game (game 15, screen 83) as GameMap runs it: the missing symbol scores and adds time,
 * another costs 4000 ms and keeps the reel, and when time is up the score reaches the board.
 */
public class SlotScreenTest {
    @Test
    public void theMissingSymbolScoresAWrongOneCostsTimeAndTheScoreReachesTheBoard() throws Exception {
        GameCanvas2 host = Emulator.openGame(83);
        SlotScreen game = (SlotScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, Emulator.get(game, "state"));

        select(host, game, (Integer) Emulator.get(game, "target"));
        Emulator.key(host, '5');
        assertEquals(5, game.score);
        Emulator.run(host, 1500);
        int reel = (Integer) Emulator.get(game, "reelIndex");
        int target = (Integer) Emulator.get(game, "target");
        select(host, game, (target + 1) % 4);
        int left = (Integer) Emulator.get(host, "timeLeft");
        Emulator.key(host, '5');
        assertEquals(5, game.score);
        assertEquals(left - 4000, (Integer) Emulator.get(host, "timeLeft"), 200);
        Emulator.run(host, 1500);
        assertEquals(reel, Emulator.get(game, "reelIndex"));
        assertEquals(1, Emulator.get(game, "state"));

        assertEquals(0, Emulator.run(host, 25000));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(5000, Emulator.boardScore());
    }

    /** Moves the buttons' selection right to the symbol's button. */
    private static void select(GameCanvas2 host, SlotScreen game, int symbol) {
        MenuList buttons = (MenuList) Emulator.get(game, "board");
        while (buttons.selectedIndex != symbol) {
            Emulator.key(host, '6');
        }
    }
}
