import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * The host's clock, as the minigames use it: time added is capped at the limit, time removed
 * stops at 0, and updateTimer reports 0 running, 1 under a quarter left, 2 for the 2200 ms
 * time-out animation and 3 once time is over. The clock needs no display: the flashes and the
 * time-out animation get empty sprites, and the pause key the time-out sets gets a blank label.
 */
public class GameCanvas2Test {
    private GameCanvas2 host;

    @Before
    public void setUp() throws Exception {
        host = new GameCanvas2(null, null, null, null, null);
        set(host, "bonusFlash", emptySprite());
        set(host, "penaltyFlash", emptySprite());
        set(host, "timeoutSprite", emptySprite());
        set(null, AppCanvas.class, "strings", new Hashtable());
        AppCanvas.cacheEntry(9, -2, 0);
    }

    @Test
    public void statusRunsFromRunningToTimeOver() {
        host.setTimeLimit(20000);
        assertEquals(0, host.updateTimer(10000));
        // 5000 left is a quarter of 20000, still running; 4999 is under it
        assertEquals(0, host.updateTimer(5000));
        assertEquals(1, host.updateTimer(1));
        assertEquals(1, host.getState());
        // reaching 0 starts the time-out animation, which lasts 2200 ms
        assertEquals(2, host.updateTimer(4999));
        assertEquals(2, host.updateTimer(2200));
        assertEquals(3, host.updateTimer(1));
        assertEquals(3, host.updateTimer(1000));
        assertEquals(3, host.getState());
    }

    @Test
    public void addedTimeIsCappedAtTheLimit() {
        host.setTimeLimit(20000);
        host.removeTime(15001);
        assertEquals(1, host.updateTimer(0));
        // 4999 + 100000 is capped at 20000, so 14999 later 5001 are left and the clock runs
        host.addTime(100000);
        assertEquals(0, host.updateTimer(14999));
        assertEquals(1, host.updateTimer(2));
    }

    @Test
    public void addedTimeRevivesTheClockDuringTheTimeOut() {
        host.setTimeLimit(20000);
        assertEquals(2, host.updateTimer(20000));
        // a round won in the time-out, as PipeGame's flow can be, puts the clock back to running
        host.addTime(10000);
        assertEquals(0, host.getState());
        assertEquals(0, host.updateTimer(0));
    }

    @Test
    public void removedTimeStopsAtZero() {
        host.setTimeLimit(20000);
        host.removeTime(50000);
        // from 0, not from -30000: 4000 added leaves 4000, under a quarter but running
        host.addTime(4000);
        assertEquals(1, host.updateTimer(0));
        assertEquals(2, host.updateTimer(4000));
    }

    @Test
    public void removingAllTimeEndsTheRoundOnTheNextTick() {
        host.setTimeLimit(60000);
        host.removeTime(60000);
        assertEquals(2, host.updateTimer(1));
    }

    private static SpriteAnimation emptySprite() {
        return new SpriteAnimation(ImageCache.createSprite(-1, false), false);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
