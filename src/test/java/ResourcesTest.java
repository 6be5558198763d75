import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource files tools/PackResources.java writes into target/classes, read back through the
 * game's own readers: AppCanvas (archive records, strings, properties) and TileLayer (the screen
 * script). AppCanvas reads through its canvas, so the emulator's device is set up headless; no
 * game is started.
 */
public class ResourcesTest {

    @BeforeClass
    public static void loadData() throws Exception {
        Emulator.unstarted();
    }

    @Test
    public void archiveRecordsReadBackWhole() {
        // The link arrows go to Image.createImage as they are: PNG files.
        byte[] arrow = AppCanvas.readResource(0x70001);
        assertEquals((byte) 0x89, arrow[0]);
        assertEquals('P', arrow[1]);
        // The soft-key table: a count, then ten bytes a key.
        byte[] keys = AppCanvas.readResource(0x70025);
        assertEquals(1 + 10 * keys[0], keys.length);
    }

    @Test
    public void everyLanguageHasANameACodeAndStrings() {
        String[][] languages = AppCanvas.getLanguageTable();
        assertEquals(2, languages.length);
        for (int i = 0; i < languages.length; i++) {
            AppCanvas.setLanguage(i);
            assertTrue(languages[i][0].length() > 0);
            assertTrue(languages[i][1].length() > 0);
            // a string of another archive (file l<i>_3); an id without a line reads as ""
            assertTrue(AppCanvas.readString(0x30006).length() > 0);
            assertEquals("", AppCanvas.readString(2));
        }
        assertTrue(!languages[0][0].equals(languages[1][0]));
        AppCanvas.setLanguage(0);
    }

    @Test
    public void trialPropertiesKeepTheOverlayOn() {
        assertNotNull(AppCanvas.getProp(10));
        assertTrue(Integer.parseInt(AppCanvas.getProp(11)) > 0);
        assertTrue(Integer.parseInt(AppCanvas.getProp(12)) > 0);
    }

    @Test
    public void startLeadsThroughTheSplashScreensToTheStartMenus() {
        TileLayer script = new TileLayer(0x10006, null);
        assertEquals(50, script.currentTile);
        // Follow choices (first target) and links (both targets) from the start until menus.
        Set<Integer> menus = new HashSet<Integer>();
        List<Integer> path = new ArrayList<Integer>();
        List<Integer> todo = new ArrayList<Integer>();
        todo.add(script.currentTile);
        while (!todo.isEmpty()) {
            int node = todo.remove(0);
            if (script.isBase(node)) {
                menus.add(node);
                continue;
            }
            path.add(node);
            short[] actions = node < script.blockEnd ? new short[] { script.rowPatterns[node - script.blockStart][0] }
                    : script.pairs[node - script.blockEnd];
            for (short action : actions) {
                if (action >= 0) {
                    todo.add((int) script.tileMap[action]);
                }
            }
        }
        assertEquals("[50, 51, 92, 93]", path.toString());
        // 93 asks whether a language is chosen: the language list 8, else the sound question 7
        assertEquals(2, menus.size());
        assertTrue(menus.contains(8) && menus.contains(7));
        // a language chosen (action 67) leads to the sound question, whose answers (65, 66) lead
        // through the trial question 94 (the trial welcome 55, or not) to the main menu 0
        assertEquals(7, script.tileMap[67]);
        assertEquals(94, script.tileMap[65]);
        assertEquals(94, script.tileMap[66]);
        short[] trial = script.pairs[94 - script.blockEnd];
        assertEquals(55, script.tileMap[trial[0]]);
        assertEquals(0, script.tileMap[trial[1]]);
        assertEquals(0, script.tileMap[script.rowPatterns[55 - script.blockStart][0]]);
    }
}
