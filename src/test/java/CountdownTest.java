import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trial's launch limit (property 12): every start counts one launch in "pc"; up to the limit
 * the overlay welcomes with the launches left and its link offer can be left; past the limit it
 * opens on the notice that offers only the link or quitting, and so does its link offer.
 */
public class CountdownTest {

    @Test
    public void launchesCountInPcAndPastTheLimitOnlyTheLinkOrQuitRemain() throws Exception {
        DCLobe lobe = Emulator.start();
        lobe.pauseApp();
        Thread.sleep(100);
        // this start was launch 1; the overlay is made once per start
        int limit = Integer.parseInt(AppCanvas.getProp(12));
        Countdown last = null;
        for (int launch = 2; launch <= limit; launch++) {
            last = new Countdown();
            assertEquals(0, last.menuIndex);
        }
        assertEquals(limit, AppCanvas.readRecordStore("pc")[0]);
        // the last launch within the limit: one left, OK leaves the welcome, back leaves the offer
        last.update(0);
        assertEquals(AppCanvas.formatMessage(AppCanvas.readString(0x4000A), new String[] {"1"}), lines(last)[1]);
        assertEquals(1, last.currentMenu.pressKeys[0]);
        assertTrue(last.onCommand(4));
        last.update(0);
        assertEquals(24, last.currentMenu.pressKeys[0]);
        assertEquals(5, last.currentMenu.pressKeys[1]);

        Countdown over = new Countdown();
        assertEquals(limit + 1, AppCanvas.readRecordStore("pc")[0]);
        assertEquals(1, over.menuIndex);
        // asked at the start (condition 94), the overlay stays on the notice
        assertTrue(over.onCommand(2));
        assertEquals(1, over.menuIndex);
        over.update(0);
        assertEquals(24, over.currentMenu.pressKeys[0]);
        assertEquals(6, over.currentMenu.pressKeys[1]);
        over.onCommand(4);
        over.update(0);
        assertEquals(6, over.currentMenu.pressKeys[1]);
        // later starts stay on the notice: the count stops past the limit and its byte never wraps
        for (int launch = limit + 2; launch <= 130; launch++) {
            assertEquals(1, new Countdown().menuIndex);
        }
    }

    private static String[] lines(Countdown trial) {
        return ((String[][]) Emulator.get(trial.currentMenu, "itemLines"))[1];
    }
}
