import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Pausing a game: the Menu soft key opens the pause screen 10 and Continue goes back to the same
 * game; the platform hiding the canvas pauses the MIDlet, whose clock and game then stand, and
 * showing it again brings the pause screen; leaving goes back to the game's set.
 */
public class PauseTest {

    @Test
    public void aGamePausesFromItsMenuKeyAndFromThePlatformAndResumes() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.playFirstGame();
        GameCanvas2 host = Emulator.host();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the intro box to close", () -> !host.isBusy(), 3000);
        Object game = Emulator.get(host, "game");

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(10);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(77);
        // the game goes on where it was, not from its start
        assertSame(game, Emulator.get(host, "game"));
        assertTrue((Integer) Emulator.get(game, "state") > 0);

        final DCLobe lobe = Emulator.lobe();
        final AppCanvas canvas = (AppCanvas) Display.getDisplay(lobe).getCurrent();
        Emulator.onLoop(() -> canvas.hideNotify());
        assertTrue(paused(lobe));
        int timeLeft = (Integer) Emulator.get(host, "timeLeft");
        Thread.sleep(500);
        assertEquals(timeLeft, Emulator.get(host, "timeLeft"));
        Emulator.onLoop(() -> canvas.showNotify());
        Emulator.shown(10);
        // back (the right soft key) resumes as well
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(77);
        assertSame(game, Emulator.get(host, "game"));

        // leaving from the pause menu: Continue, Volume, Back to the game list
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.shown(10);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.shown(14);
    }

    private static boolean paused(GameMidlet midlet) throws Exception {
        Field f = GameMidlet.class.getDeclaredField("paused");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }
}
