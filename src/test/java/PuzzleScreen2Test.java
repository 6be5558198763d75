import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The card games as GameMap runs them, the sums (game 0, screen 65) and the pictures (game 1,
 * screen 67): the card that answers scores 5, another costs 2000 ms, and when time is up the
 * score reaches the board.
 */
public class PuzzleScreen2Test {
    private static GameCanvas2 host;

    @Test
    public void theResultOfTheSumScoresAndAnotherCardCostsTime() throws Exception {
        play(65);
    }

    @Test
    public void thePictureOfThePairScoresAndAnotherCardCostsTime() throws Exception {
        play(67);
    }

    private static void play(int screen) throws Exception {
        host = host == null ? Emulator.openGame(screen) : Emulator.enterGame(host, screen);
        PuzzleScreen2 game = (PuzzleScreen2) Emulator.get(host, "game");
        Emulator.closeIntro(host);
        assertEquals(1, Emulator.get(game, "state"));

        answer(game, (Integer) Emulator.get(game, "answerSlot"));
        assertEquals(5, game.score);
        MenuList cards = (MenuList) Emulator.get(game, "board");
        select(cards, ((Integer) Emulator.get(game, "answerSlot") + 1) % 3);
        int left = (Integer) Emulator.get(host, "timeLeft");
        answer(game, cards.selectedIndex);
        assertEquals(5, game.score);
        assertEquals(left - 2000, (Integer) Emulator.get(host, "timeLeft"), 200);

        assertEquals(0, Emulator.run(host, 35000));
        assertEquals(5, Emulator.get(game, "state"));
        assertEquals(2, Emulator.key(host, '5'));
        assertEquals(5000, Emulator.boardScore());
    }

    /** Moves the selection right to the card. */
    private static void select(MenuList cards, int card) {
        while (cards.selectedIndex != card) {
            Emulator.key(host, '6');
        }
    }

    /** Selects the card, fires, and waits for the next question. */
    private static void answer(PuzzleScreen2 game, int card) {
        select((MenuList) Emulator.get(game, "board"), card);
        Emulator.key(host, '5');
        for (int t = 0; t < 100 && (Integer) Emulator.get(game, "state") != 1; t++) {
            Emulator.run(host, 40);
        }
    }
}
