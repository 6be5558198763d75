import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 17 (screen 75): left (or fire) says the two symbols are the same, right that they differ;
 * the run of right answers counts when the meters meet.
 */
public class GaugeScreenTest {
    @Test
    public void rightAnswersScoreWhenTheMetersMeetAndAWrongOneCostsTime() throws Exception {
        GameCanvas2 host = Emulator.openGame(75);
        GaugeScreen game = (GaugeScreen) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        for (int i = 0; i < 3; i++) {
            answer(host, game, game.choices[0] == game.choices[1]);
        }
        assertEquals(3, game.balance);
        int left = (Integer) Emulator.get(host, "timeLeft");
        answer(host, game, game.choices[0] != game.choices[1]);
        assertEquals(2, game.balance);
        // the wrong answer took 2000 ms off the clock, beside the 400 ms the two keys ran
        assertTrue(left - (Integer) Emulator.get(host, "timeLeft") >= 2000);
        assertEquals(0, game.result);
        while (game.offset < game.span) {
            Emulator.run(host, 40);
        }
        assertEquals(2, game.result);
        // no answers are taken once the meters met; a new round starts with the balance at 0
        answer(host, game, game.choices[0] == game.choices[1]);
        assertEquals(2, game.result);
        while (game.paused) {
            Emulator.run(host, 40);
        }
        assertEquals(1, game.state);
        assertEquals(0, game.balance);
        Emulator.run(host, 70000);
        assertEquals(4, game.state);
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(2000, Emulator.boardScore());
    }

    /** Left for "the same", right for "different"; waits out the 200 ms mark of the last answer. */
    private static void answer(GameCanvas2 host, GaugeScreen game, boolean same) {
        Emulator.run(host, 200);
        Emulator.key(host, same ? '4' : '6');
    }
}
