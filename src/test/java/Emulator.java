import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game headless in MicroEmulator inside the test's JVM (one MIDlet per JVM;
 * surefire forks a JVM per test class) and drives it as a player does, with key presses on the
 * game's canvas, queued on the emulator's event thread.
 */
final class Emulator {
    /** MIDP key codes as the emulator's device sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    static DCLobe start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DCLobe"});
        waitFor("the first screen", () -> screen() >= 0, 20000);
        return lobe();
    }

    static DCLobe lobe() {
        return (DCLobe) GameMidlet.instance;
    }

    /**
     * From the start, presses fire through the splash screens, the first-run language and sound
     * menus and the trial's welcome until the main menu (screen 0) shows.
     */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (screen() != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("main menu not reached, screen " + screen());
            }
            if (screen() >= 0) {
                press(FIRE);
            }
            Thread.sleep(250);
        }
    }

    /** The TileLayer of the screen showing, null while loading. */
    static TileLayer layer() {
        return lobe() == null ? null : (TileLayer) get(lobe(), "current");
    }

    /** The id of the screen showing (GameMap's screen ids), -1 while loading or building. */
    static int screen() {
        TileLayer t = layer();
        return t == null || t.enabled ? -1 : t.cursor;
    }

    static GameMap map() {
        return layer().level;
    }

    static GameCanvas2 host() {
        return (GameCanvas2) get(map(), "renderer");
    }

    /**
     * Starts the program, stops its loop once the first screen shows, and enters a game screen as
     * GameMap and the screen build do: the host creates the game, loads its steps, the queued
     * images load, and reset starts the game. The test then runs the host's ticks itself.
     */
    static GameCanvas2 openGame(int screenId) throws Exception {
        start();
        toMainMenu();
        lobe().pauseApp();
        Thread.sleep(100);
        return enterGame(host(), screenId);
    }

    /** Enters another game screen on the same host, as GameMap does from a row menu. */
    static GameCanvas2 enterGame(GameCanvas2 host, int screenId) {
        int steps = host.selectState(screenId);
        for (int i = 0; i < steps; i++) {
            host.loadStep(i);
        }
        while (ImageCache.getRecordCount() > 0) {
            ImageCache.loadNextRecord();
        }
        host.reset();
        return host;
    }

    private static javax.microedition.lcdui.Graphics screen;

    /** Runs the host for the given time in 40 ms ticks, painting each one; returns the last status. */
    static int run(GameCanvas2 host, int millis) {
        if (screen == null) {
            screen = javax.microedition.lcdui.Image.createImage(AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight()).getGraphics();
        }
        int status = 0;
        for (int t = 0; t < millis && status == 0; t += 40) {
            status = host.advanceTicks(40);
            host.paint(screen);
        }
        return status;
    }

    /**
     * A keypad key ('5' fire, '4' left, '6' right, '2' up, '8' down) pressed and let go on the host;
     * returns the host's status (2 once the game has finished).
     */
    static int key(GameCanvas2 host, int keyCode) {
        host.onKey(keyCode, 0);
        int status = run(host, 80);
        host.onKey(keyCode, 1);
        return status != 0 ? status : run(host, 80);
    }

    /** A soft-key command, as AppCanvas hands the soft keys on; returns the host's status. */
    static int soft(GameCanvas2 host, int command) {
        host.onKey(command, 3);
        return run(host, 80);
    }

    /** Closes the intro box with fire and lets the game start. */
    static void closeIntro(GameCanvas2 host) {
        run(host, 600);
        key(host, '5');
        run(host, 400);
    }

    static void press(final int keyCode) throws Exception {
        final AppCanvas canvas = (AppCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
        Thread.sleep(60);
        if (lobe().destroyed) {
            return;
        }
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
        Thread.sleep(60);
    }

    /** Presses the key until the screen changes to the given one. */
    static void pressUntil(int keyCode, int screenId, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (screen() != screenId) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screenId + " not reached, showing " + screen());
            }
            press(keyCode);
            Thread.sleep(200);
        }
    }

    /** A tap on the canvas, pressed and lifted on the emulator's event thread. */
    static void tap(final int x, final int y) throws Exception {
        final AppCanvas canvas = (AppCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                canvas.pointerPressed(x, y);
            }
        });
        Thread.sleep(100);
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                canvas.pointerReleased(x, y);
            }
        });
        Thread.sleep(100);
    }

    /** Waits for the screen and for its first ticks, so that it takes keys. */
    static void shown(int screenId) throws Exception {
        waitForScreen(screenId, 8000);
        Thread.sleep(300);
    }

    /** From the main menu: Play, the first set, its first game (screen 77, row 0, column 0). */
    static void playFirstGame() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        shown(20);
        press(FIRE);
        shown(14);
        press(FIRE);
        shown(77);
    }

    /** The character's board (GameMap's Animator), which keeps the scores. */
    static Animator board() {
        return (Animator) get(map(), "board");
    }

    /** The score the board took last, as a game ended (its targetValue). */
    static Object boardScore() {
        return get(board(), "targetValue");
    }

    /** Waits for the screen, then lets its first ticks run so that it takes keys. */
    static void waitForScreen(final int screenId, long timeoutMillis) throws Exception {
        waitFor("screen " + screenId, () -> screen() == screenId, timeoutMillis);
        Thread.sleep(400);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not reached in " + timeoutMillis + " ms, screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    /** Reads a private field, for state the game keeps to itself. */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the game as start() does, with application attributes given as a JAD file gives them
     * (e.g. "DCHOC-16: 1"); AppCanvas.loadData reads DCHOC-<key> over the packed properties.
     */
    static DCLobe startWith(String... jadLines) throws Exception {
        java.io.File jad = java.io.File.createTempFile("dclobe", ".jad");
        jad.deleteOnExit();
        java.nio.file.Files.write(jad.toPath(), java.util.Arrays.asList(jadLines));
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath(),
                "--appclassloader", "system", "DCLobe"});
        waitFor("the first screen", () -> screen() >= 0, 20000);
        return lobe();
    }

    /** Runs the code on the event thread the game's loop runs on, between two ticks, and waits for it. */
    static void onLoop(final Runnable code) throws Exception {
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                code.run();
                done.set(true);
            }
        });
        waitFor("the code on the loop", () -> done.get(), 5000);
    }

    /**
     * Without starting the game: sets the emulator's device up headless (records in memory) and
     * makes a DCLobe whose constructor hands it to AppCanvas, then loads the properties and
     * strings, so GameMap, Countdown and TileLayer can be built in the test's own thread.
     */
    static DCLobe unstarted() throws Exception {
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        Field emulator = headless.getClass().getDeclaredField("emulator");
        emulator.setAccessible(true);
        java.util.List<String> params = new java.util.ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        ((org.microemu.app.Common) emulator.get(headless)).initParams(params,
                new org.microemu.app.util.DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        DCLobe lobe = new DCLobe();
        AppCanvas.loadData();
        return lobe;
    }
}
