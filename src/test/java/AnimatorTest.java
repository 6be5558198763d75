import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The board's rules the after-game screens rest on: a game's score only replaces a lower best of
 * its own cell and fills in over 2000 ms; a set's level follows the average of its four cells,
 * each counted up to 200000; games open as the overall average passes their stage scores; the
 * level flash blinks the old score for 2000 ms and ends at 3000.
 */
public class AnimatorTest {

    @Test
    public void aScoreReplacesOnlyALowerBestAndFillsInOverTwoSeconds() {
        Animator board = new Animator();
        // screen 83 is row 3, column 3
        board.updateScore(83, 30);
        assertEquals(3, board.getRow());
        assertEquals(3, board.getCol());
        assertTrue(board.isTransitioning());
        assertFalse(board.advanceFill(1000));
        assertEquals(15000, scores(board)[3][3]);
        assertTrue(board.advanceFill(1000));
        assertEquals(30000, scores(board)[3][3]);
        // the same or a lower score changes nothing and fills nothing
        board.updateScore(83, 30);
        assertFalse(board.isTransitioning());
        assertEquals(0, board.getDelta());
        board.updateScore(83, 12);
        assertFalse(board.isTransitioning());
        assertEquals(30000, scores(board)[3][3]);
    }

    @Test
    public void aSetsLevelFollowsItsAverageOfCappedScores() {
        Animator board = new Animator();
        // row 1 (screens 62, 70, 72, 65): levels at 15000, 35000, 65000, 100000
        board.updateScore(62, 100);
        assertEquals(1, board.getDelta());
        // the level changes as the fill ends, not before
        assertEquals(0, board.getLevels()[1]);
        board.completeFill();
        board.advanceFill(0);
        assertEquals(1, board.getLevels()[1]);
        // 250000 counts as 200000: (100000 + 200000) / 4 = 75000, level 3
        board.updateScore(65, 250);
        assertEquals(2, board.getDelta());
        board.completeFill();
        board.advanceFill(0);
        assertEquals(3, board.getLevels()[1]);
        assertEquals(75000 / 6, board.getOverallAverage());
        // row 0's first level needs only 1000
        board.updateScore(77, 5);
        assertEquals(1, board.getDelta());
    }

    @Test
    public void gamesOpenAsTheOverallAveragePassesTheirStageScores() {
        Animator board = new Animator();
        assertTrue(board.unlocked[0][0]);
        assertFalse(board.unlocked[1][0]);
        // 24000 in one cell: row average 6000, overall average 1000, the first game of each set
        board.updateScore(77, 24);
        board.completeFill();
        assertTrue(board.advanceFill(0));
        assertTrue(board.isNewUnlock());
        for (int row = 1; row < 6; row++) {
            assertTrue(board.unlocked[row][0]);
            assertTrue(board.getNewlyUnlocked()[row][0]);
        }
        assertFalse(board.unlocked[0][1]);
        // a fill that opens nothing new reports nothing new
        board.updateScore(67, 1);
        board.completeFill();
        board.advanceFill(0);
        assertFalse(board.isNewUnlock());
        assertFalse(board.getNewlyUnlocked()[1][0]);
        assertTrue(board.unlocked[1][0]);
        // a reset locks them again, unless everything was opened by the key sequence
        board.reset();
        assertFalse(board.unlocked[1][0]);
        assertTrue(board.unlocked[0][0]);
        board.unlockAll();
        board.reset();
        assertTrue(board.unlocked[5][3]);
    }

    @Test
    public void theFlashBlinksTheOldScoreThenHoldsTheNewOne() {
        Animator board = new Animator();
        board.updateScore(77, 10);
        board.completeFill();
        board.advanceFill(0);
        // the first 200 ms of each 400 show the old score
        assertFalse(board.advanceFlash(100));
        assertEquals(0, scores(board)[0][0]);
        assertFalse(board.advanceFlash(200));
        assertEquals(10000, scores(board)[0][0]);
        assertFalse(board.advanceFlash(100));
        assertEquals(0, scores(board)[0][0]);
        // after 2000 ms it holds the new score, and ends at 3000
        assertFalse(board.advanceFlash(1700));
        assertEquals(10000, scores(board)[0][0]);
        assertFalse(board.advanceFlash(899));
        assertTrue(board.advanceFlash(1));
        board.completeFlash();
        assertTrue(board.advanceFlash(0));
    }

    private static int[][] scores(Animator board) {
        return (int[][]) Emulator.get(board, "scores");
    }
}
