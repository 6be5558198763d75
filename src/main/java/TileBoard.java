import javax.microedition.lcdui.Graphics;

/**
 * Handles game state, board logic, and board drawing.
 */

public final class TileBoard {
    /** Canvas hosting the game view. */
    private GameCanvas2 canvas;
    /** Current state index. */
    private int state;
    /** Score: groups cleared in the current game. */
    public int round;
    /** Set to advance the state on the next update. */
    boolean needsRestart;

    /** Number of tiles across the board. */
    static final int COLUMNS = 6;
    /** Tile type per cell, -1 when empty. */
    int[] cells = new int[36];
    /** Marks reachable cells during selection. */
    boolean[] visited = new boolean[36];
    /** Per-cell sprite selection flag. */
    boolean[] useSecondarySet = new boolean[36];
    /** Cursor X position. */
    int cursorX;
    /** Cursor Y position. */
    int cursorY;
    /** Index of selected tile. */
    int selectedIndex;
    /** Selection mode flag. */
    boolean selecting;
    /** Matches made; picks the spawn count from the difficulty table. */
    private int matchCount;
    /** Temporary mask used for grouping detection. */
    boolean[] matchMask = new boolean[36];
    /** Flag indicating pending clear animation. */
    boolean clearPending;
    /** Animation timer for clearing. */
    private int clearTimer;
    /** Cells scheduled for clearing. */
    boolean[] cellsToClear = new boolean[36];

    /** Sprite whose first part gives the cell size. */
    SpriteAnimation templateSprite;
    /** Tile sprites for cells flagged in useSecondarySet. */
    SpriteAnimation[] primarySprites;
    /** Tile sprites for unflagged cells. */
    SpriteAnimation[] secondarySprites;
    /** Animation played while matched cells are cleared. */
    SpriteAnimation progressBar;
    /** Sprites drawn by drawCell. */
    SpriteAnimation[] displaySprites;


    /** Creates board associated with {@code aCanvas}. */
    public TileBoard(GameCanvas2 aCanvas) {
        canvas = aCanvas;
    }

    /** Loads the board sprites. */
    public final void load() {
        // templateSprite frame 0 is a plain cell, frame 1 the cursor cell and frame 2 a cell the
        // held tile can reach. The tile arrays hold one sprite per tile type.
        templateSprite = new SpriteAnimation(ImageCache.createSprite(65613, false), false);
        primarySprites = new SpriteAnimation[6];
        primarySprites[0] = new SpriteAnimation(ImageCache.createSprite(65721, true), true);
        primarySprites[1] = new SpriteAnimation(ImageCache.createSprite(65766, true), true);
        primarySprites[2] = new SpriteAnimation(ImageCache.createSprite(65709, true), true);
        primarySprites[3] = new SpriteAnimation(ImageCache.createSprite(65773, true), true);
        primarySprites[4] = new SpriteAnimation(ImageCache.createSprite(65765, true), true);
        primarySprites[5] = new SpriteAnimation(ImageCache.createSprite(65580, true), true);
        secondarySprites = new SpriteAnimation[6];
        secondarySprites[0] = new SpriteAnimation(ImageCache.createSprite(65754, true), true);
        secondarySprites[1] = new SpriteAnimation(ImageCache.createSprite(65720, true), true);
        secondarySprites[2] = new SpriteAnimation(ImageCache.createSprite(65628, true), true);
        secondarySprites[3] = new SpriteAnimation(ImageCache.createSprite(65669, true), true);
        secondarySprites[4] = new SpriteAnimation(ImageCache.createSprite(65667, true), true);
        secondarySprites[5] = new SpriteAnimation(ImageCache.createSprite(65762, true), true);
        displaySprites = new SpriteAnimation[6];
        displaySprites[0] = new SpriteAnimation(ImageCache.createSprite(65778, false), false);
        displaySprites[1] = new SpriteAnimation(ImageCache.createSprite(65684, false), false);
        displaySprites[2] = new SpriteAnimation(ImageCache.createSprite(65759, false), false);
        displaySprites[3] = new SpriteAnimation(ImageCache.createSprite(65654, false), false);
        displaySprites[4] = new SpriteAnimation(ImageCache.createSprite(65704, false), false);
        displaySprites[5] = new SpriteAnimation(ImageCache.createSprite(65783, false), false);
        progressBar = new SpriteAnimation(ImageCache.createSprite(65772, true), true);
    }

    /** Changes state and prepares the board for it. */
    public final void setState(int newState) {
        // State 0 clears the board and resets the score, state 1 starts a round, and state 4
        // reports the score; every state then repaints and rebuilds the soft keys.
        state = newState;
        switch (state) {
            case 0:
                resetCells();
                canvas.showDialog(20, AppCanvas.readString(131078), AppCanvas.readString(196614));
                canvas.setTimeLimit(60000);
                round = 0;
                break;
            case 1:
                // Resetting matchCount sends spawnTiles back to the first difficulty row, so a new
                // round opens with the smallest spawn count.
                matchCount = 0;
                cursorY = 0;
                cursorX = 0;
                clearPending = false;
                clearTimer = 0;
                selecting = false;
                selectedIndex = 0;
                resetCells();
                spawnTiles();
                break;
            case 4:
                canvas.submitScore(round);
                break;
        }
        canvas.clearInput();
        refreshMenu();
    }

    /**
     * Empties the cells array.
     */
    private void resetCells() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = -1;
        }
    }

    /** Spawns new tiles; returns true when there were no more empty cells than tiles to spawn. */
    private boolean spawnTiles() {
        // Difficulty.speedTable rows are {spawnCount, minMatches}; the last row whose threshold
        // matchCount has reached wins, so rows must be in rising threshold order.
        int count = 0;
        for (int i = 0; i < Difficulty.speedTable.length; i++) {
            if (matchCount >= Difficulty.speedTable[i][1])
                count = Difficulty.speedTable[i][0];
        }
        boolean possible = false;
        int blanks = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == -1) blanks++;
        }
        // When the empty cells number no more than the spawn count, every blank gets filled and
        // true is returned, which the caller treats as game over.
        if (blanks <= count) {
            possible = true;
        } else {
            blanks = count;
        }
        // lastPicks records the tile types placed in this call, so types are not repeated while
        // count is 6 or less.
        int[] lastPicks = new int[blanks];
        for (int i = 0; i < blanks; i++) {
            lastPicks[i] = -1;
        }
        for (int i = 0; i < blanks; i++) {
            int tile = -1;
            boolean unique = false;
            // With count above 6 the uniqueness test never fails, since six types cannot cover
            // more picks without repeats.
            while (!unique) {
                unique = true;
                tile = GameCanvas2.randomInt(6);
                for (int m = 0; m < blanks; m++) {
                    if (lastPicks[m] == tile && count <= 6) unique = false;
                }
            }
            // Random start, then a linear probe with wraparound to the next empty cell; this
            // always ends because at least one blank remains at this point.
            int slot = GameCanvas2.randomInt(cells.length);
            while (cells[slot] != -1) {
                slot++;
                if (slot >= cells.length) slot = 0;
            }
            cells[slot] = tile;
            // A tile that would form a group of three or more is removed again, so spawning never
            // makes a ready match; that slot then stays empty.
            if (measureGroup(slot, false) < 3) {
                for (int m = 0; m < blanks; m++) {
                    if (lastPicks[m] == -1) {
                        lastPicks[m] = tile;
                        break;
                    }
                }
            } else {
                cells[slot] = -1;
            }
        }
        return possible;
    }

    /** Marks in visited the empty cells reachable from start. */
    private void markReachable(int start) {
        // Offsets are (dx, dy) pairs for up, right, down and left.
        int[] offsets = {0, -1, 1, 0, 0, 1, -1, 0};
        if (start >= 0 && start < cells.length && cells[start] == -1) {
            if (!visited[start]) {
                visited[start] = true;
            }
        }
        for (byte i = 0; i < offsets.length; i += 2) {
            // Index arithmetic alone wraps across row ends, for example start 5 plus dx 1 gives 6
            // on the next row; the row/column check below rejects such moves.
            int pos = start + offsets[i] + offsets[i + 1] * COLUMNS;
            if (pos >= 0 && pos < cells.length && cells[pos] == -1 && !visited[pos]) {
                // A legal neighbour shares either the row or the column with start; a wrapped step
                // changes both.
                int row = start / COLUMNS;
                int col = start - row * COLUMNS;
                int newRow = pos / COLUMNS;
                int newCol = pos - newRow * COLUMNS;
                if (col == newCol || row == newRow) {
                    markReachable(pos);
                }
            }
        }
    }

    /**
     * Counts tiles of the same type starting at the given index.
     *
     * @param index starting cell
     * @param apply when true, highlight matched cells to be cleared.
     * @return size of the connected group.
     */
    final int measureGroup(int index, boolean apply) {
        for (int idx = 0; idx < matchMask.length; idx++) {
            matchMask[idx] = false;
        }
        // matchMask must be cleared first, because floodSameTile relies on it to avoid revisiting
        // cells.
        floodSameTile(index, cells[index]);
        int count = 0;
        for (int idx = 0; idx < matchMask.length; idx++) {
            if (matchMask[idx]) count++;
        }
        if (apply) {
            // cellsToClear is only overwritten for groups of three or more; for smaller groups it
            // keeps its previous contents.
            if (count > 2) {
                for (int idx = 0; idx < matchMask.length; idx++) {
                    cellsToClear[idx] = matchMask[idx];
                }
            }
        }
        return count;
    }

    /** Marks in matchMask the connected cells holding the given tile. */
    private void floodSameTile(int start, int tile) {
        int[] offsets = {0, -1, 1, 0, 0, 1, -1, 0};
        // This is the same four-neighbour walk as markReachable, but it follows cells equal to
        // tile instead of empty ones.
        if (start >= 0 && start < cells.length && cells[start] == tile) {
            if (!matchMask[start]) {
                matchMask[start] = true;
            }
        }
        for (byte i = 0; i < offsets.length; i += 2) {
            int pos = start + offsets[i] + offsets[i + 1] * COLUMNS;
            if (pos >= 0 && pos < cells.length && cells[pos] == tile && !matchMask[pos]) {
                int row = start / COLUMNS;
                int col = start - row * COLUMNS;
                int newRow = pos / COLUMNS;
                int newCol = pos - newRow * COLUMNS;
                if (col == newCol || row == newRow) {
                    floodSameTile(pos, tile);
                }
            }
        }
    }


    /** Called every frame to animate board. */
    public final int update(int delta) {
        // needsRestart moves state 0 on to play; in state 4 it returns 2 to the caller instead of
        // changing state.
        if (needsRestart) {
            needsRestart = false;
            if (state == 0) {
                setState(1);
            } else if (state == 4) {
                return 2;
            }
        }

        if (state == 1) {
            // Only the tile under the cursor, or the picked-up tile while selecting, is animated
            // each frame.
            if (!(cells[cursorX + cursorY * 6] == -1) && !(selecting)) {
                if (useSecondarySet[cursorX + cursorY * 6])
                    primarySprites[cells[cursorX + cursorY * 6]].advance(delta);
                else
                    secondarySprites[cells[cursorX + cursorY * 6]].advance(delta);
            } else if (selecting) {
                if (useSecondarySet[selectedIndex])
                    primarySprites[cells[selectedIndex]].advance(delta);
                else
                    secondarySprites[cells[selectedIndex]].advance(delta);
            }
            if (clearPending) {
                progressBar.advance(delta);
                clearTimer += delta;
                // After the clear animation runs its full length, the marked cells are emptied and
                // the score and timer are updated.
                if (clearTimer > progressBar.getTotalDuration()) {
                    for (int idx = 0; idx < cells.length; idx++) {
                        if (cellsToClear[idx]) cells[idx] = -1;
                    }
                    clearPending = false;
                    clearTimer = 0;
                    progressBar.setFrameIndex(0);
                    round++;
                    canvas.addTime(5000);
                }
            }
            int softKey = canvas.updateTimer(delta);
            if (softKey == 3) {
                setState(4);
            } else if (softKey == 0 || softKey == 1) {
                // A pointer press moves the cursor to the tapped cell; the row test uses (gy - 1),
                // so hit rows are one tile above the drawing origin used for cursor movement.
                if ((canvas.pointerFlags & 1) != 0) {
                    int sw = AppCanvas.getScreenWidth();
                    int sh = AppCanvas.getSoftKeyTop();
                    int tileW = getTileSize(0);
                    int tileH = getTileSize(1);
                    for (int gy = 0; gy < 6; gy++) {
                        for (int gx = 0; gx < 6; gx++) {
                            if (canvas.pointerX >= (sw >> 1) - tileW * 3 + gx * tileW && canvas.pointerX < (sw >> 1) - tileW * 3 + (gx + 1) * tileW && canvas.pointerY >= (sh >> 1) - tileH * 3 + (gy - 1) * tileH && canvas.pointerY < (sh >> 1) - tileH * 3 + gy * tileH) {
                                cursorX = gx;
                                cursorY = gy;
                            }
                        }
                    }
                }
                // Cursor movement is handled when there is no select key, no soft key 0 and no
                // fresh pointer tap, and always while a clear is pending, so selection cannot
                // happen during the clear animation.
                if ((canvas.keyState & 0x10) == 0 && canvas.lastKey != 0 && (canvas.pointerFlags & 1) == 0 || clearPending) {
                    if ((canvas.keyState & 4) != 0) {
                        cursorY--;
                        if (cursorY < 0) {
                            cursorY = 5;
                        }
                        // A cell reached by a move restarts its animation from frame 0.
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    } else if ((canvas.keyState & 8) != 0) {
                        cursorY++;
                        if (cursorY >= 6) {
                            cursorY = 0;
                        }
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    } else if ((canvas.keyState & 1) != 0) {
                        cursorX--;
                        if (cursorX < 0) {
                            cursorX = 5;
                        }
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    } else if ((canvas.keyState & 2) != 0) {
                        cursorX++;
                        if (cursorX >= 6) {
                            cursorX = 0;
                        }
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    }
                } else {
                    // The first press picks a tile and floods the empty cells reachable from it;
                    // only those cells are valid targets.
                    if (cells[cursorX + cursorY * 6] != -1 && !selecting) {
                        selectedIndex = cursorX + cursorY * 6;
                        selecting = true;
                        for (int idx = 0; idx < cells.length; idx++) {
                            visited[idx] = false;
                        }
                        markReachable(selectedIndex);
                    } else if (visited[cursorX + cursorY * 6] && selecting) {
                        // The tile is moved to the target, and then the group at its new cell is
                        // measured.
                        cells[cursorX + cursorY * 6] = cells[selectedIndex];
                        cells[selectedIndex] = -1;
                        selecting = false;
                        if (measureGroup(cursorX + cursorY * 6, true) > 2) {
                            clearPending = true;
                            matchCount++;
                        } else {
                            // A move that makes no match spawns more tiles; if the board fills up,
                            // the game ends.
                            if (spawnTiles()) {
                                canvas.removeTime(60000);
                                setState(4);

                            }
                        }
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    } else if (cursorX + cursorY * 6 == selectedIndex) {
                        selecting = false;
                        if (!(cells[cursorX + cursorY * 6] == -1)) {
                            if (useSecondarySet[cursorX + cursorY * 6])
                                primarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                            else
                                secondarySprites[cells[cursorX + cursorY * 6]].setFrameIndex(0);
                        }
                    }
                }
                canvas.clearInput();
            }
        } else if (state == 3) {
            setState(1);
        }
        return 0;
    }

/** Gets width or height of a board cell. */
final int getTileSize(int orientation) {
    // The size is read from frame 0 of the template, part id 0; this resets the template's frame
    // position as a side effect.
    templateSprite.setFrameIndex(0);
    if (orientation == 0) {
        return templateSprite.findPartById(0).width;
    } else {
        return templateSprite.findPartById(0).height;
    }
}

/** Draws the sprite of the given type and frame at a board cell. */
    final void drawCell(Graphics aGraphics, int index, int spriteType, int frameIndex) {
        int x = index % 6;
        int y = index / 6;
    int sw = AppCanvas.getScreenWidth();
    int sh = AppCanvas.getSoftKeyTop();
    int tileW = getTileSize(0);
    int tileH = getTileSize(1);
        displaySprites[spriteType].setFrameIndex(frameIndex);
    // The vertical origin is four tiles above centre; the pointer hit test in update uses the same
    // offset.
    displaySprites[spriteType].draw(aGraphics, (sw >> 1) - tileW * 3 + x * tileW, (sh >> 1) - tileH * 4 + y * tileH);
    }


    /** Draws the board: cells, tiles, the tile under the cursor or held, and a running clear. */
    public final void paint(Graphics aGraphics) {
        int sw = AppCanvas.getScreenWidth();
        int sh = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(aGraphics, 0, 0, sw, sh, 12314591, 15989992, 2);
        if (state == 0) {
            return;
        }
        int tileW = getTileSize(0);
        int tileH = getTileSize(1);
        for (int idx = 0; idx < cells.length; idx++) {
            // Cells sit where drawCell puts them and where update looks for taps.
            int x = (sw >> 1) - tileW * 3 + (idx % 6) * tileW;
            int y = (sh >> 1) - tileH * 4 + (idx / 6) * tileH;
            if (idx == cursorX + cursorY * 6) {
                templateSprite.setFrameIndex(1);
            } else if (selecting && visited[idx]) {
                templateSprite.setFrameIndex(2);
            } else {
                templateSprite.setFrameIndex(0);
            }
            templateSprite.draw(aGraphics, x, y);
            if (cells[idx] != -1) {
                // Only the tile under the cursor, or the held tile, plays its animation, as in
                // update.
                if (selecting ? idx == selectedIndex : idx == cursorX + cursorY * 6) {
                    if (useSecondarySet[idx])
                        primarySprites[cells[idx]].draw(aGraphics, x, y);
                    else
                        secondarySprites[cells[idx]].draw(aGraphics, x, y);
                } else {
                    drawCell(aGraphics, idx, cells[idx], 0);
                }
                if (clearPending && cellsToClear[idx]) {
                    progressBar.draw(aGraphics, x, y);
                }
            }
        }
    }

    /** Updates soft key labels for current state. */
    public final void refreshMenu() {
        AppCanvas.resetSoftKeys();
        switch (state) {
            case 1:
                // State 1 falls through to case 3, so both states get soft key 9 and state 1 also
                // gets key 0.
                AppCanvas.setSoftKey(0, 0);
            case 3:
                AppCanvas.setSoftKey(9, 0);
                break;
        }
    }

    /** Sets the flag the next update acts on. */
    public final void requestStart() {
        needsRestart = true;
    }

    /** Action bar mode: the arrows and fire while the board is played. */
    public final int getInputFlags() {
        return state == 1 ? 3 : 0;
    }

    /** Releases the board sprites. */
    public final void release() {
        templateSprite.release();
        progressBar.release();
        for (int i = 0; i < 6; i++) {
            primarySprites[i].release();
            secondarySprites[i].release();
            displaySprites[i].release();
        }
    }
}
