/*
 * Drives the application as a loop that re-queues itself with Display.callSerially, doing one tick
 * per run and handing the work to abstract hooks that a subclass supplies. A tick measures elapsed
 * time, keeps an eight-frame average, advances the overlay countdown, processes keys, calls update
 * and repaints. startApp, pauseApp and destroyApp mostly set flags and queue the loop, while run
 * does the first-time loading, the resume and the non-forced shutdown. onLifecycle gets 0 on
 * pause, 1 on resume, 2 after loading, 3 on shutdown and 5 when the countdown runs out.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet
extends MIDlet
implements Runnable {
    private long lastTickTime;
    private int frameIndex;
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean forcedExit;
    private boolean paused;
    private boolean resumePending;
    private boolean repaintQueued;
    static GameMidlet instance;
    boolean quitRequested;
    static boolean animating;

    protected GameMidlet() {
        instance = this;
        AppCanvas.init(this);
    }

    public void run() {
        try {
            int dt;
            if (!this.initialized) {
                Image2D image = new Image2D(99, 256, 256);
                new Texture2D(image);
                byte[] dummy = new byte[250000];
                dummy[0] = 0;
                dummy = null;
                System.gc();
                // frameTimes must exist before resetTimer seeds it.
                this.frameTimes = new int[8];
                this.resetTimer();
                AppCanvas.loadData();
                this.onLifecycle(2);
                this.initialized = true;
            }
            if (this.resumePending) {
                this.onLifecycle(1);
                AppCanvas.flushKeys(1);
                this.paused = false;
                this.resumePending = false;
                AppCanvas.repaintNow();
            }
            if (!this.paused && !this.destroyed) {
                long now = System.currentTimeMillis();
                dt = (int)(now - this.lastTickTime);
                this.lastTickTime = now;
                // rolling sum of the last 8 frame times, each capped at 500 ms
                this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
                this.frameTimeSum += Math.min(dt, 500);
                this.frameTimes[this.frameIndex] = dt;
                this.frameIndex = this.frameIndex + 1 & 7;
                // From the seeded 320, one 600 ms frame replacing a 40 gives 320 - 40 + 500 = 780,
                // an average of 97 ms.
                int avgTime = this.frameTimeSum >> 3;
                if (!animating) {
                    // prev is the slot just written, so dt is this frame's uncapped time. The
                    // countdown skips a tick when animating was set since the last tick.
                    int prev = this.frameIndex - 1;
                    if (prev < 0) {
                        prev = 7;
                    }
                    dt = this.frameTimes[prev];
                    Countdown overlay = AppCanvas.getOverlay();
                    if (overlay.running && overlay.timeoutMillis != 0) {
                        overlay.delay += dt;
                        if (overlay.delay > overlay.timeoutMillis) {
                            overlay.menuIndex = 1;
                            overlay.running = false;
                            GameMidlet.instance.onLifecycle(5);
                        }
                    }
                }
                animating = false;
                AppCanvas.processKeys();
                this.update(avgTime);
                // A quit only marks the app destroyed; the loop then stops re-queuing, and the
                // shutdown below runs after this tick.
                if (this.quitRequested) {
                    this.destroyApp(false);
                }
                AppCanvas.flushKeys(2);
                AppCanvas.repaintNow();
            }
            Thread.sleep(10L);
        }
        catch (Exception e) {
        }
        finally {
            // An exception ends only the current tick. The loop goes on unless the app is
            // destroyed, or paused with no resume pending; when it stops, clearing repaintQueued
            // lets startApp queue it again.
            synchronized (this) {
                if (!this.destroyed && (!this.paused || this.resumePending)) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    this.repaintQueued = false;
                }
            }
        }
        // destroyApp(true) has already run onLifecycle(3), so only a non-forced destroy finishes
        // here.
        if (this.destroyed && !this.forcedExit) {
            AppCanvas.stopAllPlayers();
            AppCanvas.resetMusic();
            this.onLifecycle(3);
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        AppCanvas.stopAllPlayers();
        AppCanvas.resetMusic();
        this.forcedExit = unconditional;
        this.destroyed = true;
        if (unconditional) {
            this.onLifecycle(3);
            return;
        }
    }

    protected void pauseApp() {
        // A second pause does nothing; the loop sees paused at its next finally and stops.
        if (!this.paused) {
            AppCanvas.stopMusic();
            AppCanvas.stopAllPlayers();
            this.onLifecycle(0);
            AppCanvas.flushKeys(0);
            this.paused = true;
        }
    }

    protected void startApp() {
        if (this.started && this.paused) {
            // Resetting the tick time keeps the paused span out of the next dt, which the
            // countdown adds uncapped. If the last run is still queued, its finally sees
            // resumePending and continues, so no second run is queued.
            this.lastTickTime = System.currentTimeMillis();
            this.resumePending = true;
            synchronized (this) {
                if (this.paused && !this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if (!this.started) {
            AppCanvas.showCanvas(true);
            synchronized (this) {
                if (!this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    public abstract void paint(Graphics graphics);

    public abstract void update(int frameTime);

    public abstract void onKey(int keyCode, int type);

    public abstract void onPointer(int x, int y, int type);

    public abstract void onLifecycle(int event);

    protected final void resetTimer() {
        this.lastTickTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        // The sum must equal the total of the slots, 8 × 40 = 320, because each tick subtracts the
        // slot it replaces.
        this.frameTimeSum = 320;
    }

    public void paintOverlay(Graphics gfx) {
    }

    public static boolean openUrl(String url) {
        boolean ok = true;
        try {
            GameMidlet.instance.platformRequest(url);
            GameMidlet.instance.destroyApp(false);
        }
        catch (Exception ex) {
            // Returns false if the request or the shutdown throws; otherwise the app is marked
            // destroyed and the loop ends it.
            ok = false;
        }
        return ok;
    }
}
