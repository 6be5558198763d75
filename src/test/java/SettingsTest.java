import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The settings as a player changes them: sound off at the start question, the volume slider of
 * the settings menu (4) and the language list (9), each saved in the "settings" record
 * [language, volume, 0, links seen]; the new language relabels the menus and the soft keys, and
 * the next start (a new GameMap reading the record) applies the language and the volume again.
 */
public class SettingsTest {

    @Test
    public void volumeAndLanguageAreSavedRelabelEverythingAndComeBackAtTheNextStart() throws Exception {
        DCLobe lobe = Emulator.start();
        // first run: the first language, then sound off
        Emulator.pressUntil(Emulator.FIRE, 7, 20000);
        Thread.sleep(300);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.toMainMenu();
        assertEquals(0, AppCanvas.getVolume());
        final String settingsBefore = text(27);

        // Settings: the volume slider is the first item; 6 turns it up by one
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(4);
        Emulator.press('6');
        Emulator.waitFor("the volume saved", () -> AppCanvas.readRecordStore("settings")[1] == 1, 2000);
        assertEquals(1, AppCanvas.getVolume());
        assertArrayEquals(new byte[] {0, 1, 0, 0}, AppCanvas.readRecordStore("settings"));

        // Language: the second one
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(9);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(4);
        assertArrayEquals(new byte[] {1, 1, 0, 0}, AppCanvas.readRecordStore("settings"));
        assertEquals(1, AppCanvas.getLanguageIndex());
        assertFalse(settingsBefore.equals(text(27)));
        assertEquals(text(27), ((String[]) Emulator.get(Emulator.layer().state, "titleLines"))[0]);
        assertEquals(text(6), staticField("leftLabel"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(0);
        assertEquals(text(16), ((String[][]) Emulator.get(Emulator.layer().state, "itemLines"))[4][0]);
        assertEquals(text(9), staticField("rightLabel"));

        // the next start reads the record again
        lobe.pauseApp();
        AppCanvas.setVolume(0);
        AppCanvas.setLanguage(0);
        new GameMap(lobe, null, null, null);
        assertEquals(1, AppCanvas.getVolume());
        assertEquals(1, AppCanvas.getLanguageIndex());
    }

    /** A string of the current language, read on the game's loop, which shares the archive buffer. */
    private static String text(final int id) throws Exception {
        final String[] text = new String[1];
        Emulator.onLoop(() -> text[0] = AppCanvas.readString(id));
        return text[0];
    }

    private static Object staticField(String name) throws Exception {
        Field f = AppCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
