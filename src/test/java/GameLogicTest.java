import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game 2 (screen 69): cards of two kinds (top and bottom halves; a whole card is both) in five
 * colours are dealt, then each question asks how many of a kind, of all or of one colour there
 * were; the right count scores and adds time, another costs time.
 */
public class GameLogicTest {
    @Test
    public void theRightCountScoresAndAnotherCostsTime() throws Exception {
        GameCanvas2 host = Emulator.openGame(69);
        GameLogic game = (GameLogic) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, game.state);
        // the deal takes no time off the clock
        int timeLeft = (Integer) Emulator.get(host, "timeLeft");
        waitForQuestion(host, game);
        assertEquals(timeLeft, Emulator.get(host, "timeLeft"));
        pick(host, game, count(game));
        assertEquals(7, game.score);
        // the first deal asks one question; the next deal's question answered wrong costs 5 s
        assertEquals(1, game.state);
        waitForQuestion(host, game);
        timeLeft = (Integer) Emulator.get(host, "timeLeft");
        int[] answers = (int[]) Emulator.get(game, "answers");
        pick(host, game, answers[0] == count(game) ? answers[1] : answers[0]);
        assertEquals(7, game.score);
        assertEquals(timeLeft - 5000, (Integer) Emulator.get(host, "timeLeft"), 200);
        // the clock running out ends the game with that score, which reaches the board
        while (game.state != 3) {
            Emulator.run(host, 1000);
        }
        Emulator.run(host, 600);
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(7000, Emulator.boardScore());
    }

    private static void waitForQuestion(GameCanvas2 host, GameLogic game) {
        for (int t = 0; t < 60000 && game.state != 2; t += 40) {
            Emulator.run(host, 40);
        }
        assertEquals(2, game.state);
    }

    /**
     * The count the question asks for: type 0 top halves, 1 bottom halves, 2 whole cards, 3 all
     * halves; 4 to 6 the same as 0, 1 and 3 in one colour. A whole card is a top and a bottom.
     */
    private static int count(GameLogic game) {
        int round = (Integer) Emulator.get(game, "round");
        int[] question = ((int[][]) Emulator.get(game, "groups"))[round];
        int n = 0;
        for (int i = 0; i < game.cardCount; i++) {
            int kind = game.cells[i][0];
            int top = kind == 1 ? 0 : 1;
            int bottom = kind == 0 ? 0 : 1;
            boolean colour = question[0] < 4 || game.cells[i][1] == question[1];
            int type = question[0] < 4 ? question[0] : question[0] == 6 ? 3 : question[0] - 4;
            if (colour) {
                n += type == 0 ? top : type == 1 ? bottom : type == 2 ? top & bottom : top + bottom;
            }
        }
        return n;
    }

    private static void pick(GameCanvas2 host, GameLogic game, int value) {
        int[] answers = (int[]) Emulator.get(game, "answers");
        for (int n = 0; n < 6 && answers[game.board.selectedIndex] != value; n++) {
            Emulator.key(host, '6');
        }
        assertEquals(value, answers[game.board.selectedIndex]);
        Emulator.key(host, '5');
    }
}
