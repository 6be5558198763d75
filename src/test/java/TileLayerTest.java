import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The screen script's actions and history (TileLayer.applyCommand) on the packed script, with
 * DCLobe's part of a screen change done as DCLobe does it (the pending screen becomes the current
 * one; menus other than the start-up ones are recorded in the history): an action goes to its
 * screen and runs GameMap's command, remembering the menu's selection; going to the screen on top
 * of the history, or back (-3), returns to it; -2 takes a screen's first target; -1 does nothing.
 */
public class TileLayerTest {
    private GameMap map;
    private TileLayer script;

    @Before
    public void loadTheScript() throws Exception {
        map = new GameMap(Emulator.unstarted(), null, null, null);
        script = new TileLayer(0x10006, map);
    }

    @Test
    public void actionsGoForwardAndBackThroughTheHistory() {
        arrive(0);
        script.state.selectedIndex = 4;
        script.applyCommand(goTo(4));
        assertEquals(4, script.currentTile);
        assertTrue(script.active);
        assertEquals(4, script.resultCodes[0]);
        arrive(4);
        script.applyCommand(goTo(12));
        arrive(12);
        assertEquals(2, script.historySize);
        // "reset progress" (action 38) leads to the settings, which are on top of the history: back
        script.applyCommand(38);
        assertEquals(4, script.currentTile);
        assertFalse(script.active);
        assertEquals(1, script.historySize);
        arrive(4);
        script.applyCommand(-3);
        assertEquals(0, script.currentTile);
        assertEquals(0, script.historySize);
        arrive(0);
        script.applyCommand(-1);
        assertEquals(-1, script.currentTile);
    }

    @Test
    public void actionsWithoutAScreenStillRunTheirCommand() {
        arrive(10);
        // "leave the game" (72) stays on the pause screen and tells GameMap
        script.applyCommand(72);
        assertEquals(-1, script.currentTile);
        assertTrue((Boolean) Emulator.get(map, "softKeyPressed"));
    }

    @Test
    public void theStartUpScreensTakeTheirFirstTargetAndAreNotRecorded() {
        arrive(50);
        script.applyCommand(-2);
        assertEquals(51, script.currentTile);
        arrive(51);
        script.applyCommand(-2);
        assertEquals(92, script.currentTile);
        assertEquals(0, script.historySize);
    }

    /** The action the script gives "go screen" (the tool numbers them from 73). */
    private int goTo(int screen) {
        for (int action = 73; action < script.tileMap.length; action++) {
            if (script.tileMap[action] == screen) {
                return action;
            }
        }
        throw new AssertionError("no action goes to " + screen);
    }

    /** DCLobe's part of a screen change. */
    private void arrive(int screen) {
        script.cursor = screen;
        script.currentTile = -1;
        for (int j = script.historySize; --j >= 0;) {
            if (script.history[j] == script.cursor) {
                script.historySize = j;
                break;
            }
        }
        script.state = script.isBase(screen) ? new MenuList() : null;
        script.jumpTargets = screen >= script.blockStart && screen < script.blockEnd
                ? script.rowPatterns[screen - script.blockStart] : null;
        script.recording = GameMap.isNavigationKey(screen);
    }
}
