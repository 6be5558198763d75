import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's own pages as a player opens them, each from the main menu and back to it:
 * statistics show the scores as they are now, resetting the progress clears them, and the help
 * and about pages show their texts. Without property 16 the unlock key sequence does nothing.
 */
public class MenuJobsTest {

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    @Test
    public void statisticsShowTheScoresAsTheyAreNow() throws Exception {
        toStatistics();
        int before = Emulator.board().getOverallAverage() / 1000;
        String[][][] rows = (String[][][]) Emulator.get(Emulator.layer().state, "gridWrapped");
        assertEquals(": " + before + "/200", rows[0][1][0]);
        back(20);
        // the first game's own shortcut on its set's menu: '*' twice adds 80000 to its score
        choose(0);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(14);
        Emulator.press('*');
        Emulator.press('*');
        back(20);
        choose(6);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(21);
        // the set's average of 20000 or more is the set's first level
        int after = Emulator.board().getOverallAverage() / 1000;
        assertTrue(after > before);
        rows = (String[][][]) Emulator.get(Emulator.layer().state, "gridWrapped");
        assertEquals(": " + after + "/200", rows[0][1][0]);
        assertEquals(": 1/4", rows[1][1][0]);
        back(20);
        back(0);
    }

    @Test
    public void resettingTheProgressClearsTheScores() throws Exception {
        toSets();
        choose(0);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(14);
        Emulator.press('*');
        back(20);
        back(0);
        // Settings, Reset progress, Yes
        choose(4);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(4);
        choose(4);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(12);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(4);
        Animator board = Emulator.board();
        assertEquals(0, board.getOverallAverage());
        for (int[] row : (int[][]) Emulator.get(board, "scores")) {
            for (int score : row) {
                assertEquals(0, score);
            }
        }
        assertTrue(!((GameCanvas2) Emulator.host()).keyDownFlags[7]);
        assertNull(AppCanvas.readRecordStore("gamedata"));
        back(0);
        toStatistics();
        assertEquals(": 0/200", ((String[][][]) Emulator.get(Emulator.layer().state, "gridWrapped"))[0][1][0]);
        back(20);
        back(0);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        choose(7);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(2);
        // How to play, the first help page
        Emulator.press(Emulator.FIRE);
        Emulator.shown(1);
        assertTrue(firstLineIsFrom(77));
        back(2);
        back(0);
        choose(9);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(6);
        assertTrue(firstLineIsFrom(82));
        back(0);
    }

    @Test
    public void theUnlockSequenceDoesNothingWithoutProperty16() throws Exception {
        for (int key : new int[] {'4', '3', '6', '4', '8', '7', '2', '4'}) {
            Emulator.press(key);
        }
        Thread.sleep(300);
        assertNull(Emulator.get(Emulator.map(), "hintMenu"));
        assertTrue(!Emulator.board().unlocked[5][3]);
    }

    /** From the main menu: Play, then the set list's last item, the average. */
    private static void toStatistics() throws Exception {
        toSets();
        choose(6);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(21);
    }

    /** From the main menu: Play, the set list. */
    private static void toSets() throws Exception {
        choose(2);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(20);
    }

    private static boolean firstLineIsFrom(final int textId) throws Exception {
        final String[] text = new String[1];
        Emulator.onLoop(() -> text[0] = AppCanvas.readString(textId));
        String first = ((String[][]) Emulator.get(Emulator.layer().state, "itemLines"))[0][0];
        return first.length() > 0 && text[0].startsWith(first.trim());
    }

    /** Moves the selection of the menu showing down to the item. */
    private static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && Emulator.layer().state.selectedIndex != item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(item, Emulator.layer().state.selectedIndex);
    }

    /** The right soft key, back, to the screen. */
    private static void back(int screenId) throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(screenId);
    }
}
