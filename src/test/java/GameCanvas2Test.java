import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's rules the minigames rest on: time added is capped at the limit, time removed stops
 * at 0, updateTimer reports 0 running, 1 under a quarter left, 2 for the 2200 ms time-out
 * animation and 3 once time is over; a game's intro box shows once.
 */
public class GameCanvas2Test {
    private static GameCanvas2 host;

    @BeforeClass
    public static void enterAGame() throws Exception {
        host = Emulator.openGame(83);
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
    public void theIntroBoxShowsOncePerGame() {
        // the box of the game entered first is open, and its game id is noted with the progress
        assertTrue(host.isBusy());
        assertTrue(host.keyDownFlags[15]);
        // the same game again, as GameMap enters it from its row menu: it starts at once
        int steps = host.selectState(83);
        for (int i = 0; i < steps; i++) {
            host.loadStep(i);
        }
        host.reset();
        Emulator.run(host, 100);
        assertFalse(host.isBusy());
        assertEquals(1, Emulator.get(Emulator.get(host, "game"), "state"));
    }
}
