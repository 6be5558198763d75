import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 18 (screen 81): each turn shows a new item and lists choices; the right one is the item
 * shown the turn before.
 */
public class SelectScreenTest {
    @Test
    public void theItemOfTheTurnBeforeScoresAndEveryThirdRightAnswerAddsAChoice() throws Exception {
        GameCanvas2 host = Emulator.openGame(81);
        SelectScreen game = (SelectScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        Emulator.run(host, 2100);
        assertEquals(2, game.state);
        for (int i = 0; i < 3; i++) {
            assertEquals(3, Emulator.get(game, "count"));
            pick(host, game, game.chosen);
        }
        assertEquals(15, game.score);
        assertEquals(4, Emulator.get(game, "count"));
        int left = (Integer) Emulator.get(host, "timeLeft");
        pick(host, game, (game.chosen + 1) % 4);
        assertEquals(15, game.score);
        assertTrue(left - (Integer) Emulator.get(host, "timeLeft") >= 3000);
        Emulator.run(host, 20000);
        assertEquals(4, game.state);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(15000, Emulator.boardScore());
    }

    /** Moves the list to the index with right and takes it with fire. */
    private static void pick(GameCanvas2 host, SelectScreen game, int index) {
        for (int i = 0; i < 8 && game.painter.selectedIndex != index; i++) {
            Emulator.key(host, '6');
        }
        assertEquals(index, game.painter.selectedIndex);
        Emulator.key(host, '5');
    }
}
