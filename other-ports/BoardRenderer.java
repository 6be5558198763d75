/*
 * Drives a short picture-recall round. A setup mode sets counts and timers. A show mode picks
 * distinct sprite frames and scatters them around the screen centre without overlap. A question
 * mode offers a menu of frames in which exactly one slot holds a shown frame, and an answer mode
 * scores the pick. setMode stores the mode in cursor, runs that mode's step, commits through Game
 * and redraws via refresh. Mode 2 reads the pieceIds and tick left by mode 1, and mode 3 reads the
 * count set by mode 2.
 */
import java.util.Vector;

public final class BoardRenderer {
    Object[] data;
    /**
     * cursor is the current mode, tick the number of shown pieces, delay the number of menu
     * choices, count the menu slot holding the right answer, index the shown piece being asked
     * about, and timer the round time copied into timeLeft.
     */
    int cursor, count, index, lives, tick, timer, timeLeft, delay, level2;
    public int level;
    Sprite sprite, cursor2, losePanel, hintPanel;
    /**
     * Frame of each shown piece; positions keeps that piece's screen x,y at the same index, so
     * tick may not exceed 16.
     */
    int[] pieceIds = new int[16];
    /**
     * Menu frames; with five slots, delay may not exceed 5.
     */
    private int[] choices = new int[5];
    int[][] positions = new int[16][2];
    Menu menu;
    private static int atanRange = 2896, boardHeight = 25736;
    int bottomMargin;
    private static short[] sqrtTable;
    private static int[] atanTable;
    private static int[] startShape = {5, 5, 0, -1, -2, -1, 0, -1, 1, 1, 1, -1, -2, 1, 14, 1, -2, -1, 1, 1, 1, -1, 0, -1, -2, -1, 0};
    private static int[][] tileShapes = {{3, 3, -1, -2, -1, -2, 1, -2, -1, -2, -1}, {3, 4, -1, -2, -1, 0, 1, 0, 0, 1, 0, -1, -2, -1},
            {4, 3, -1, 0, 0, -1, -2, 1, 1, -2, -1, 0, 0, -1},
            {4, 4, -1, 0, 0, 0, -2, 1, 1, 0, -1, 0, 1, 0, -1, -1, -2, -1},
            {4, 4, -1, -1, -2, -1, -1, 0, 1, 0, -2, 1, 1, 0, -1, 0, 0, 0},
            {4, 4, -1, -2, -1, -1, 0, 1, 0, -1, 0, 1, 1, -2, 0, 0, 0, -1},
            {4, 4, 0, 0, 0, -1, 0, 1, 1, -2, 0, 1, 0, -1, -1, -2, -1, -1}};
    private static int[] stepSizes = {1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 25, 30};
    private static int[] stepShifts = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    private static int counter;
    boolean active;

    public BoardRenderer(Object[] data) {
        this.data = data;
    }    // step the board through its phases

    /**
     * Modes are 0 setup, 1 show, 2 question, 3 answer and 4 final score; any other value only
     * commits and redraws.
     */
    public final void setMode(int mode) {
        cursor = mode;
        switch (cursor) {
            case 2: {
                layoutPieces();
                index = Game.random(tick);
                for (int i = 0; i < delay; i++) {
                    int value = 0;
                    for (boolean conflict = true; conflict; ) {
                        conflict = false;
                        // Redraws until the frame is neither a shown piece nor an earlier choice,
                        // so it ends only if the sprite has at least tick plus delay frames.
                        value = Game.random(sprite.frameCount());
                        for (int j = 0; j < tick; j++) {
                            if (pieceIds[j] == value) {
                                conflict = true;
                                break;
                            }
                        }
                        if (!conflict) {
                            for (int j = 0; j < i; j++) {
                                if (choices[j] == value) {
                                    conflict = true;
                                    break;
                                }
                            }
                        }
                    }
                    choices[i] = value;
                }
                // The right frame overwrites one random slot; with delay 3 and count 1 the menu
                // reads decoy, shown piece, decoy.
                count = Game.random(delay);
                choices[count] = pieceIds[index];
                // All five items are cleared so a smaller delay leaves no stale entries from a
                // larger one.
                for (int i = 0; i < 5; i++)
                    menu.clearItem(i);
                for (int i = 0; i < delay; i++) {
                    // Each item gets its own copy, so setting its frame leaves the shared sprite
                    // and the other items alone.
                    Sprite entry=sprite.copy();
                    entry.setFrame(choices[i]);
                    menu.setItem(i, 0, null, entry, -1);
                }
                menu.setBounds(0, 0, Game.screenWidth(), Game.screenHeight());
                menu.select(0);
                break;
            }
            case 1: {
                for (int i = 0; i < tick; i++) {
                    int value = 0;
                    for (boolean conflict = true; conflict; ) {
                        conflict = false;
                        // Keeps the shown frames distinct, which needs at least tick frames in the
                        // sprite.
                        value = Game.random(sprite.frameCount());
                        for (int j = 0; j < i; j++) {
                            if (pieceIds[j] == value) {
                                conflict = true;
                                break;
                            }
                        }
                    }
                    pieceIds[i] = value;
                }
                // Layout may lower tick, and then later modes ignore pieceIds past the new count.
                layoutPieces();
                timeLeft = timer;
                break;
            }
            case 4: {
                Game.showScore(data, level);
                break;
            }
            case 0: {
                Game.setup(data, 7, Game.resource(108), Game.resource(65547));
                Game.startTimer(data, 60000);
                // A new game starts with three pieces, three choices, a round time of 8000 and a
                // score of zero.
                tick = 3;
                delay = 3;
                lives = 0;
                timer = 8000;
                level2 = 0;
                level = 0;
                break;
            }
            case 3: {
                // count is the slot set in mode 2, so only that pick scores.
                if (menu.selected == count) {
                    level += 5;
                    Game.showSuccess(data, 5000);
                    hintPanel.setFrame(0);
                } else {
                    Game.showFailure(data, 5000);
                    losePanel.setFrame(0);
                }
                break;
            }
        }
        // Runs after every mode, including unknown values.
        Game.commit(data);
        refresh();
    }

    /**
     * Randomly position the tiles on the canvas without overlapping.
     */
    private void layoutPieces() {
        int screenW = Game.screenWidth();
        int screenH = Game.screenHeight();
        boolean conflict = false;
        int attempts = 0;
        // Here conflict means every piece was placed in this attempt. It starts false so one
        // attempt always runs, and a failed piece sets it back to false to restart.
        while (!conflict) {
            conflict = true;
            // Parking all pieces 100 screen widths to the right keeps pieces not yet placed in
            // this attempt out of the overlap test below.
            for (int i = 0; i < positions.length; i++) {
                positions[i][0] = Game.screenWidth() * 100;
                positions[i][1] = 0;
            }
            Game.random(tick);
            for (int i = 0; i < tick; i++) {
                // Each piece spirals outward: a ring tries 36 angles 10 degrees apart from a
                // random start, and the radius grows by a sixth of the sprite width per ring.
                int radius = sprite.width() / 6;
                boolean placed = false;
                while (!placed) {
                    int angle = Game.random(360);
                    for (int k = 0; k < 360; k += 10) {
                        // Half the screen size is the centre; the shift by 12 divides the product
                        // by 4096.
                        positions[i][0] = (screenW >> 1) + (Sprite.cos(angle) * radius >> 12);
                        positions[i][1] = (screenH >> 1) + (Sprite.sin(angle) * radius >> 12);
                        sprite.setFrame(pieceIds[i]);
                        int[] bounds = sprite.bounds(0);
                        // Frames without bounds fall back to the whole sprite rectangle offset by
                        // its anchor, read as x, y, width, height in entries 0 to 3.
                        if (bounds == null) {
                            bounds = new int[5];
                            Rects.set(bounds, -sprite.anchorX(), -sprite.anchorY(), sprite.width(), sprite.height(), 0);
                        }
                        // A spot is rejected within 12 px of the left or right edge, or outside
                        // the band from areaTop to areaBottom less bottomMargin.
                        boolean overlap = positions[i][0] + bounds[0] - 12 < 0 || positions[i][0] + bounds[0] + bounds[2] + 12 > Game.screenWidth() || positions[i][1] + bounds[1] < Game.areaTop(data) || positions[i][1] + bounds[1] + bounds[3] > Game.areaBottom(data) - bottomMargin;
                        int j = 0;
                        while (!overlap && j < tick) {
                            if (j != i) {
                                sprite.setFrame(pieceIds[j]);
                                int[] bj = sprite.bounds(0);
                                if (bj == null) {
                                    bj = new int[5];
                                    Rects.set(bj, -sprite.anchorX(), -sprite.anchorY(), sprite.width(), sprite.height(), 0);
                                }
                                // Boxes are widened 12 on the near side and 24 on the far side, so
                                // the gap must reach 36 px. A piece ending at x 100 clashes with
                                // one starting at 130 (124 > 118) but not one at 136 (124 > 124
                                // fails).
                                if (positions[i][0] + bounds[0] + bounds[2] + 24 > positions[j][0] + bj[0] - 12 && positions[i][0] + bounds[0] - 12 < positions[j][0] + bj[0] + bj[2] + 24 && positions[i][1] + bounds[1] + bounds[3] + 24 > positions[j][1] + bj[1] - 12 && positions[i][1] + bounds[1] - 12 < positions[j][1] + bj[1] + bj[3] + 24) {
                                    overlap = true;
                                }
                            }
                            j++;
                        }
                        if (!overlap) {
                            placed = true;
                            break;
                        }
                        angle = (angle + 10) % 360;
                    }
                    radius += sprite.width() / 6;
                    // Past half the screen width the piece is given up.
                    if (radius > screenW >> 1)
                        break;
                }
                // A failed piece restarts the whole layout; after five failed restarts tick drops
                // by one and the count resets.
                if (!placed) {
                    conflict = false;
                    attempts++;
                    if (attempts >= 5) {
                        attempts = 0;
                        tick--;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draw the current screen state to the canvas.
     */
    public final void refresh() {
        Game.clearScreen();
        switch (cursor) {
            // No break here, so mode 1 draws layer 1 and then layer 9 like mode 3; modes 0 and 4
            // only clear the screen.
            case 1: {
                Game.drawLayer(1, 0);
            }
            case 3: {
                Game.drawLayer(9, 0);
                break;
            }
            case 2: {
                menu.draw(true);
                break;
            }
        }

    }

    /**
     * Puts fresh arrays in fixed slots of args, data in slot 28 and a new Vector in slot 13; other
     * slots keep their values, and args needs at least 31 entries.
     */
    public static void initState(Object[] args, Object[] data) {
        args[16] = new Sprite[9];
        args[18] = new int[6];
        args[19] = new int[6];
        args[20] = new int[3];
        args[21] = new int[3];
        args[22] = new int[3];
        args[23] = new int[10];
        args[24] = new int[25];
        args[25] = new int[3];
        args[26] = new int[48];
        args[27] = new int[23];
        args[28] = data;
        args[13] = new Vector();
        args[30] = new boolean[4];
    }
}
