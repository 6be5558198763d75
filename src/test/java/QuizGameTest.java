import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game 11 (screen 82): a question box names a kind, a colour or both; the answer is the sum of
 * the values of the drifting items that match it, picked among the options.
 */
public class QuizGameTest {
    @Test
    public void theSumOfTheMatchingItemsScoresAndAnotherOptionCostsTime() throws Exception {
        GameCanvas2 host = Emulator.openGame(82);
        QuizGame game = (QuizGame) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        Emulator.closeIntro(host);
        assertEquals(2, game.state);
        int[] values = (int[]) Emulator.get(game, "values");
        int right = indexOf(values, answer(game));
        pick(host, game, right);
        assertEquals(3, game.state);
        assertEquals(3, game.score);
        // a second later the next question; an option other than the sum costs 5 s and no points
        Emulator.run(host, 1100);
        assertEquals(1, game.state);
        Emulator.closeIntro(host);
        assertEquals(2, game.state);
        int timeLeft = (Integer) Emulator.get(host, "timeLeft");
        int wrong = indexOf(values, answer(game)) == 0 ? 1 : 0;
        pick(host, game, wrong);
        assertEquals(3, game.score);
        assertEquals(timeLeft - 5000, (Integer) Emulator.get(host, "timeLeft"), 600);
        // the clock running out ends the game with that score, which reaches the board
        while (game.state != 4) {
            Emulator.run(host, 1000);
            if (game.state == 1) {
                Emulator.closeIntro(host);
            }
        }
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(3000, Emulator.boardScore());
    }

    /** The sum of the values of the items of the asked kind (0), colour (1) or both (2). */
    private static int answer(QuizGame game) {
        int question = (Integer) Emulator.get(game, "selectedKind");
        int kind = (Integer) Emulator.get(game, "choiceIndex");
        int colour = (Integer) Emulator.get(game, "subIndex");
        int sum = 0;
        for (int i = 0; i < game.itemCount; i++) {
            boolean kindMatches = game.items[i][0] == kind;
            boolean colourMatches = game.items[i][1] == colour;
            if (question == 0 ? kindMatches : question == 1 ? colourMatches : kindMatches && colourMatches) {
                sum += game.items[i][2];
            }
        }
        return sum;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; ; i++) {
            if (values[i] == value) {
                return i;
            }
        }
    }

    private static void pick(GameCanvas2 host, QuizGame game, int option) {
        for (int n = 0; n < 10 && game.menu.selectedIndex != option; n++) {
            Emulator.key(host, '6');
        }
        assertEquals(option, game.menu.selectedIndex);
        Emulator.key(host, '5');
    }
}
