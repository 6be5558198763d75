import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The progress record "gamedata" as GameMap writes it when a score has filled in (screen 84) and
 * reads it at the next start (a new GameMap): the 24 scores, the two popup flags and the 24
 * intro-seen flags. Resetting the progress deletes it. Once the trial overlay has been asked at
 * the start (a trial build), progress is no longer written, while records such as "pc" are.
 */
public class RecordsTest {

    @Test
    public void progressRoundTripsThroughGamedataAndTheTrialStopsItsSaving() throws Exception {
        DCLobe lobe = Emulator.unstarted();
        GameMap first = new GameMap(lobe, null, null, null);
        Animator board = (Animator) Emulator.get(first, "board");
        ((GameCanvas2) Emulator.get(first, "renderer")).keyDownFlags[7] = true;
        board.updateScore(77, 24);
        // screen 84 ends its fill and saves
        assertEquals(-2, first.handleKeyAction(84, 2000));
        byte[] record = AppCanvas.readRecordStore("gamedata");
        assertEquals(24 * 4 + 2 + 24, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(24000, in.readInt());
        assertEquals(1, record[24 * 4 + 2 + 7]);

        GameMap next = new GameMap(lobe, null, null, null);
        Animator loaded = (Animator) Emulator.get(next, "board");
        assertEquals(24000, scores(next)[0][0]);
        // levels and open games are worked out again from the scores
        assertEquals(1, loaded.getLevels()[0]);
        assertTrue(loaded.unlocked[3][0]);
        assertTrue(((GameCanvas2) Emulator.get(next, "renderer")).keyDownFlags[7]);

        // reset progress (command 38): the record goes
        next.executeCommand(38);
        assertNull(AppCanvas.readRecordStore("gamedata"));
        assertEquals(0, scores(new GameMap(lobe, null, null, null))[0][0]);

        // a trial asks its overlay at every start (condition 94): from then on progress stays unsaved
        assertTrue(AppCanvas.getOverlay().onCommand(2));
        GameMap trial = new GameMap(lobe, null, null, null);
        ((Animator) Emulator.get(trial, "board")).updateScore(77, 24);
        assertEquals(-2, trial.handleKeyAction(84, 2000));
        assertEquals(24000, scores(trial)[0][0]);
        assertNull(AppCanvas.readRecordStore("gamedata"));
        // while the launch count still is
        byte launches = AppCanvas.readRecordStore("pc")[0];
        new Countdown();
        assertArrayEquals(new byte[] {(byte) (launches + 1)}, AppCanvas.readRecordStore("pc"));
    }

    private static int[][] scores(GameMap map) {
        return (int[][]) Emulator.get(Emulator.get(map, "board"), "scores");
    }
}
