import java.util.Vector;

public final class PuzzleGame2
{
    GameCanvas2 parent;
    int state;
    int subState;

    public int score;

    boolean isFirstRun;

    int columns, rows;

    /**
     * One move kind per option slot, and level never exceeds 6.
     */
    int[] bitstream = new int[6];
    /**
     * Move kinds of the current answer, at most 5 of them.
     */
    int[] offset = new int[6];

    private int level;
    int pickedCount;

    int[] cursor = new int[3]; // ( cursor direction, current column, current row )
    int[] ghostCell = new int[3]; // target position after the generated moves
    int[] lastHit = new int[3]; // cache replay position

    Vector pendingQueue = new Vector();

    SpriteAnimation hintLeft;
    SpriteAnimation hintRight;
    SpriteAnimation hintSide;

    SpriteAnimation[] sprites;

    SpriteAnimation moveSound;

    SpriteAnimation topBar;
    SpriteAnimation bottomBar;
    SpriteAnimation leftPanel;
    SpriteAnimation rightPanel;

    SpriteAnimation timer;

    SpriteAnimation scoreBar;

    SpriteAnimation[] tileTypes;

    SpriteAnimation lifeIcon;
    SpriteAnimation bonusIcon;

    MenuList scene;

    int step;

    /**
     * Five pairs, matching the cap of 5 barricades.
     */
    int[] touched = new int[10]; // barricade coordinates as (x, y) pairs

    int barricadeCount;

    private int planes;
    int checkPass;
    private int focusOffset;

    private int correctCount;

    int[] gridCache = new int[5 * 5];

    int navigationInterval2;
    int navigationInterval1;

    int[] hitPrev = new int[3];

    int cursorLimit;
    int timeLimit;

    /**
     * Sized for at most 6 columns by 8 rows.
     */
    int[] cellMap = new int[48]; // gem field tile values

    /**
     * One entry per tile value below valueRange, which stops at 9.
     */
    SpriteAnimation[] gemImages = new SpriteAnimation[9]; // gemfield tile

    SpriteAnimation[] shapes;

    int baseTileValue;
    private int baseTileCounter;
    private int valueRange;
    private int valueRangeCounter;
    private int pickCount;
    private int pickCountCounter;

    /**
     * Indexed by shape and frame, set to 1 once a value has taken that pair.
     */
    int[][] usageGrid;

    boolean showingFeedback;
    boolean actViaSequence;
    boolean touchLockedOut;

    public PuzzleGame2(GameCanvas2 par)
    {
        parent = par;
    }

    public final void setState(int newState)
    {
        state = newState;

        switch (state)
        {
            case 0: // puzzle key
                parent.setMaxHealth(60000);
                parent.showDialog(16, AppCanvas.readString(65536), AppCanvas.readString(196614));

                score = 0;

                columns = 4;
                rows = 4;

                level = 5;
                pickedCount = 3;

                // -1 puts the cursor off the grid so that parseSequence2 picks a random start.
                cursor[1] = -1;
                cursor[2] = -1;

                planes = 0;
                checkPass = 0;
                barricadeCount = 0;
                correctCount = 0;
                timer.setFrameIndex(timer.getFrameCount() - 1);
                timer.advance(10000);
                break;

            case 1:
                hintLeft.setFrameIndex(0);
                hintRight.setFrameIndex(0);

                // Difficulty only rises after a round in which the cursor ended on the target.
                if ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2]))
                {
                    if (++planes >= 2)
                    {
                        // level stops at 6, the size of bitstream and of the option items 1 to 6
                        // rebuilt in parseSequence2.
                        if (level < 6)
                        {
                            planes = 0;
                            level++;
                        }
                    }

                    if (++checkPass >= 2)
                    {
                        // pickedCount stops at 5, which keeps it no larger than level and within
                        // offset.
                        if (pickedCount < 5)
                        {
                            checkPass = 0;
                            pickedCount++;
                        }
                    }

                    if (++focusOffset >= 2)
                    {
                        focusOffset = 0;

                        // Adds a row while the grid is wider than it is tall, otherwise a column,
                        // up to 5x5, the size gridCache is built for. For example, 4x4 becomes 5
                        // columns by 4 rows, then 5x5.
                        if ((rows < columns) && (rows < 5))
                        {
                            rows++;
                        }
                        else if (columns < 5)
                        {
                            columns++;
                        }
                    }
                }

                parseSequence2();
                break;

            case 3:
                // copy current coordinates
                for (int i = 0; i < lastHit.length; i++)
                {
                    lastHit[i] = cursor[i];
                }

                subState = 1;
                step = 1;
                showingFeedback = false;
                break;

            case 4:
                topBar.setFrameIndex(0);
                bottomBar.setFrameIndex(0);
                leftPanel.setFrameIndex(0);
                hintSide.setFrameIndex(0);

                if ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2]))
                {
                    score += 5;
                    parent.gainHealth(5000);

                    correctCount++;
                    // Every second correct answer adds a barricade, up to 5, which is all the
                    // pairs touched can hold.
                    if ((correctCount >= 2) && (barricadeCount < 5))
                    {
                        correctCount = 0;

                        // add a barricade that keeps every free cell reachable from the target
                        boolean retry = true;
                        int bx = 0;
                        int by = 0;

                        // Draws again until the new barricade is off the cursor, off the target
                        // and off every existing barricade, and leaves every free cell connected
                        // to the target. There is no attempt limit.
                        placeBarricade: while (retry)
                        {
                            retry = false;

                            bx = GameCanvas2.randomRange(columns);
                            by = GameCanvas2.randomRange(rows);

                            if (((bx == cursor[1]) && (by == cursor[2])) || ((bx == ghostCell[1]) && (by == ghostCell[2])))
                            {
                                retry = true;
                            }

                            if (!retry)
                            {
                                // Resets all 25 entries. Indexing is row * columns + column, which
                                // fits because columns and rows stay at most 5 in this game.
                                for (int k = 0; k < gridCache.length; k++)
                                {
                                    gridCache[k] = 1;
                                }

                                for (int k = 0; k < barricadeCount; k++)
                                {
                                    if ((bx == touched[k << 1]) && (by == touched[(k << 1) + 1]))
                                    {
                                        retry = true;
                                        break;
                                    }

                                    // A duplicate stops the marking part way, but it also forces a
                                    // retry, so the partial grid is never used.
                                    gridCache[(touched[(k << 1) + 1] * columns) + touched[k << 1]] = 0;
                                }
                            }

                            if (!retry)
                            {
                                // Cell codes are 1 for free and not yet reached, 0 for a barricade
                                // or an already expanded cell, and 2 for reached but not expanded.
                                // The candidate is marked 0 as if it were placed, and the target
                                // seeds the fill.
                                gridCache[(by * columns) + bx] = 0;
                                gridCache[(ghostCell[2] * columns) + ghostCell[1]] = 2;

                                // flood fill from the target position
                                boolean spread = true;
                                // Rescans until a pass adds no cell. A cell marked 2 further on in
                                // the same pass is expanded in that pass.
                                while (spread)
                                {
                                    spread = false;

                                    for (int iy = 0; iy < rows; iy++)
                                    {
                                        for (int ix = 0; ix < columns; ix++)
                                        {
                                            if (gridCache[(iy * columns) + ix] == 2)
                                            {
                                                gridCache[(iy * columns) + ix] = 0;

                                                if ((iy - 1 >= 0) && (gridCache[((iy - 1) * columns) + ix] == 1))
                                                {
                                                    gridCache[((iy - 1) * columns) + ix] = 2;
                                                    spread = true;
                                                }

                                                if ((iy + 1 < rows) && (gridCache[((iy + 1) * columns) + ix] == 1))
                                                {
                                                    gridCache[((iy + 1) * columns) + ix] = 2;
                                                    spread = true;
                                                }

                                                if ((ix - 1 >= 0) && (gridCache[(iy * columns) + (ix - 1)] == 1))
                                                {
                                                    gridCache[(iy * columns) + (ix - 1)] = 2;
                                                    spread = true;
                                                }

                                                if ((ix + 1 < columns) && (gridCache[(iy * columns) + (ix + 1)] == 1))
                                                {
                                                    gridCache[(iy * columns) + (ix + 1)] = 2;
                                                    spread = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // any cell left unreached?
                                for (int iy = 0; iy < rows; iy++)
                                {
                                    for (int ix = 0; ix < columns; ix++)
                                    {
                                        if (gridCache[(iy * columns) + ix] == 1)
                                        {
                                            retry = true;
                                            // Restarts the outer loop with retry set, so a new
                                            // candidate is drawn.
                                            continue placeBarricade;
                                        }
                                    }
                                }
                            }
                        }

                        touched[barricadeCount << 1] = bx;
                        touched[(barricadeCount << 1) + 1] = by;
                        barricadeCount++;

                        timer.setFrameIndex(0);
                    }
                    // A correct answer skips the health loss below.
                    break;
                }

                parent.loseHealth(5000);
                break;

            case 5:
                parent.endMiniGame(score);
                break;

            case 7: // spider game
                parent.setMaxHealth(30000);
                parent.showDialog(3, AppCanvas.readString(65537), AppCanvas.readString(196614));

                score = 0;

                columns = 5;
                rows = 5;

                pickedCount = 2;

                checkPass = 0;
                // -1 puts the cursor off the grid so that parseSequence2 picks a random start.
                cursor[1] = -1;
                cursor[2] = -1;
                barricadeCount = 0;

                navigationInterval2 = 5000;
                break;

            case 8:
                navigationInterval1 = navigationInterval2;

                parseSequence2();
                break;

            case 9:
                // copy current coordinates
                for (int i = 0; i < cursor.length; i++)
                {
                    lastHit[i] = cursor[i];
                    hitPrev[i] = cursor[i];
                }

                // process first entry
                trySlide(((Integer)pendingQueue.elementAt(0)).intValue(), lastHit, true);

                pendingQueue.removeElementAt(0);

                // clear walk-over feedback
                for (int i = 0; i < gridCache.length; i++)
                {
                    gridCache[i] = 0;
                }

                subState = 0;
                actViaSequence = false;
                break;

            case 10:
                topBar.setFrameIndex(0);
                bottomBar.setFrameIndex(0);

                // move player to the target position
                cursor[1] = ghostCell[1];
                cursor[2] = ghostCell[2];
                break;

            case 11:
                parent.endMiniGame(score);
                break;

            case 12: // jewels game
                parent.setMaxHealth(30000);
                parent.showDialog(8, AppCanvas.readString(65541), AppCanvas.readString(196614));

                score = 0;

                columns = 3; // current board size
                rows = 5;

                navigationInterval2 = 5000;

                // generator variables...
                baseTileValue = 2; // number of values used on the path
                valueRange = 6; // number of different tiles (base value + n)
                pickCount = 5; // number of shapes cycled through

                focusOffset = 0;
                baseTileCounter = 0;
                valueRangeCounter = 0;
                pickCountCounter = 0;
                break;

            case 13:
                if (hitPrev[2] == (rows - 1)) // reached the bottom row?
                {
                    if (++focusOffset >= 3)
                    {
                        focusOffset = 0;

                        // Same growth rule, capped at 8 rows and 6 columns, so rows * columns
                        // stays within the 48 cells of cellMap. For example, 3 columns by 5 rows
                        // grows to 4x5, 5x5, 6x5 and then 6x6.
                        if ((rows < columns) && (rows < 8))
                        {
                            rows++;
                        }
                        else if (columns < 6)
                        {
                            columns++;
                        }
                    }

                    // Steps down from 5000 by 200 to a floor of exactly 1000, which takes 20
                    // bottom-row rounds.
                    if (navigationInterval2 > 1000) // limit to a good playable amount
                    {
                        navigationInterval2 -= 200;
                    }

                    // scale up value range gradually
                    if (++baseTileCounter >= 3)
                    {
                        if (baseTileValue < 6)
                        {
                            baseTileCounter = 0;
                            baseTileValue++;
                        }
                    }

                    // scale up range of values gradually
                    if (++valueRangeCounter >= 3)
                    {
                        // valueRange stops at 9, the size of gemImages. Since baseTileValue stops
                        // at 6, the gap drawn from for non-path cells never drops below 3.
                        if (valueRange < 9)
                        {
                            valueRangeCounter = 0;
                            valueRange++;
                        }
                    }

                    // scale down number of shapes gradually
                    if (++pickCountCounter >= 4)
                    {
                        // pickCount stays at least 1 because it is the divisor for kind.
                        if (pickCount > 1)
                        {
                            pickCountCounter = 0;
                            pickCount--;
                        }
                    }
                }

                navigationInterval1 = navigationInterval2;

                while (true)
                {
                    int cx, cy;
                    int attempts, tileCount;

                    // generate randomly-shaped path
                    cx = GameCanvas2.randomRange(columns);
                    cy = 0;

                    for (int i = 0; i < cellMap.length; i++)
                    {
                        cellMap[i] = 0;
                    }

                    attempts = 0;
                    tileCount = 0;

                    // Random walk from a top-row cell. A step only lands on an unused cell inside
                    // the grid, so the path never crosses itself. The walk gives up after 101
                    // draws, or once more than half the board is used: on 3 by 5 that means after
                    // 8 tiles.
                    while ((cy != (rows - 1)) && (attempts <= 100) && (tileCount <= ((columns * rows) >> 1)))
                    {
                        int dx, dy;
                        int i = GameCanvas2.randomRange(4);

                        dx = cx;
                        dy = cy;

                        switch (i)
                        {
                            case 0:
                                dy--;
                                break;

                            case 1:
                                dx++;
                                break;

                            case 2:
                                dy++;
                                break;

                            case 3:
                                dx--;
                                break;
                        }

                        // block not out of bounds and not already written to?
                        if ((dx >= 0) && (dx < columns) && (dy >= 0) && (dy < rows) && (cellMap[(dy * columns) + dx] == 0))
                        {
                            cellMap[(dy * columns) + dx] = 1;

                            cx = dx;
                            cy = dy;

                            tileCount++;
                        }

                        attempts++;
                    }

                    // path did not reach the bottom row
                    if (cy != (rows - 1))
                    {
                        // Discards the field and walks again. The outer loop only ends through the
                        // break once a path reaches the bottom row.
                        continue;
                    }

                    // randomly allocate gemfield values
                    for (int iy = 0; iy < rows; iy++)
                    {
                        for (int ix = 0; ix < columns; ix++)
                        {
                            int i;

                            // inner rows: path cells get the low values
                            if (!((iy == 0) || (iy == (rows - 1))))
                            {
                                i = ((iy * columns) + ix);
                                if (cellMap[i] == 1)
                                {
                                    cellMap[i] = GameCanvas2.randomRange(baseTileValue);
                                }
                                else
                                {
                                    // Non-path cells are offset by baseTileValue, which keeps them
                                    // away from the path values drawn just above.
                                    cellMap[i] = (baseTileValue + GameCanvas2.randomRange(valueRange - baseTileValue));
                                }
                            }
                            else
                            {
                                // top and bottom rows are marked -1
                                cellMap[(iy * columns) + ix] = -1;
                            }
                        }
                    }

                    // clear previous permutation markers
                    for (int ix = 0; ix < usageGrid.length; ix++)
                    {
                        for (int iy = 0; iy < usageGrid[ix].length; iy++)
                        {
                            usageGrid[ix][iy] = 0;
                        }
                    }

                    // pick distinct shape frames for each tile value
                    int shapeBase = GameCanvas2.randomRange(shapes.length);
                    int kind = 0;

                    for (int ik = 0; ik < valueRange; ik++)
                    {
                        boolean retry2; // note: not advancing round-robin pattern if previous entry wasn't placed

                        // Each value gets a shape and frame pair that no earlier value took. A
                        // duplicate draws another frame of the same shape. With pickCount at 1,
                        // every value uses shape shapeBase, which then needs at least valueRange
                        // frames for this loop to end.
                        do
                        {
                            int sn, sd;

                            retry2 = false;

                            // For example, shapes.length 4, shapeBase 3 and kind 2 give shape 1.
                            sn = ((shapeBase + kind) % shapes.length);

                            sd = GameCanvas2.randomRange(shapes[sn].getFrameCount());

                            // check for duplicates
                            if (usageGrid[sn][sd] == 1)
                            {
                                retry2 = true;
                                continue;
                            }

                            gemImages[ik] = shapes[sn].copy();
                            gemImages[ik].setFrameIndex(sd);

                            usageGrid[sn][sd] = 1;

                            // ensure a different shape on the next pass around
                            kind++;
                            kind %= pickCount;
                        } while (retry2);
                    }

                    break;
                }

                // Starts facing down (code 2) in the top row's middle column: 3 columns give
                // column 1, and 6 give column 3.
                hitPrev[0] = 2;
                hitPrev[1] = columns >> 1;
                hitPrev[2] = 0;
                break;

            case 14:
                subState = 0;
                break;

            case 15:
                topBar.setFrameIndex(0);
                leftPanel.setFrameIndex(0);
                timer.setFrameIndex(0);
                break;

            case 16:
                parent.endMiniGame(score);
                break;

            default:
                break;
        }

        // Every state change drops pending input and rebuilds the soft keys.
        parent.clearInput();
        refresh();
    }

    private void parseSequence2()
    {
        // are any barricades in the way?
        while (isBlocked(cursor[1], cursor[2]))
        {
            cursor[0] = 2;
            cursor[1] = GameCanvas2.randomRange(columns);
            cursor[2] = GameCanvas2.randomRange(rows);

            moveSound.setFrameIndex(0);
        }

        // Builds the target by applying pickedCount random moves to a copy of the cursor. Any move
        // that would hit a barricade or leave the grid is drawn again, so the chain can always be
        // walked. The whole chain is drawn again when it ends back on the start cell.
        do
        {
            // copy current coordinates
            for (int i = 0; i < cursor.length; i++)
            {
                ghostCell[i] = cursor[i];
            }

            for (int i = 0; i < pickedCount; i++)
            {
                int kind;
                boolean retry;

                kind = 0;
                retry = true;
                while (retry)
                {
                    kind = GameCanvas2.randomRange(tileTypes.length);

                    retry = trySlide(kind, ghostCell, false);
                }

                offset[i] = kind;
            }
        } while ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2])); // ensure player needs to move once

        // Queued steps from the previous round are dropped.
        pendingQueue.removeAllElements();

        // prepare option tiles
        if (state == 1) // puzzle key
        {
            // choose a random set of keys and populate bitstream indices, matching permutation sequence
            for (int i = 0; i < level; i++)
            {
                bitstream[i] = -1;
            }

            for (int i = 0; i < pickedCount; i++)
            {
                int kj;

                // Puts each answer kind into a free slot. This only ends because pickedCount never
                // exceeds level: at most 5 against at least 5.
                for (kj = GameCanvas2.randomRange(level); bitstream[kj] >= 0; kj = GameCanvas2.randomRange(level))
                {
                }

                bitstream[kj] = offset[i];
            }

            // Clears all six option items before items 1 to level are added again.
            for (int i = 1; i < 7; i++)
            {
                scene.removeItem(i);
            }

            // populate unused remaining tiles at random
            for (int i = 0; i < level; i++)
            {
                int j;

                // Slots not holding an answer kind get any kind, which may repeat one from the
                // answer.
                j = bitstream[i];
                if (j == -1)
                {
                    bitstream[i] = j = GameCanvas2.randomRange(tileTypes.length);
                }

                // Items are numbered from 1, so slot i goes in item i + 1.
                scene.set(i + 1, 0, null, tileTypes[j].copy(), -1);
            }

            scene.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());

            scene.scrollToItem(1);
        }
        else if ((state == 8) || (state == 13))
        {
            for (int i = 0; i < pickedCount; i++)
            {
                int count;
                int dbit;

                count = 0;
                dbit = 0;

                // Expands each move into single steps. The queued kind is the one-step kind of the
                // same direction, which is the kind rounded down to a multiple of 3, and it is
                // repeated kind % 3 + 1 times. For example, kind 7 queues 6 twice and kind 2
                // queues 0 three times.
                switch (offset[i])
                {
                    case 0:
                        count =1;
                        dbit = 0;
                        break;
                    case 1:
                        count = 2;
                        dbit = 0;
                        break;
                    case 2:
                        count = 3;
                        dbit = 0;
                        break;
                    case 3:
                        count = 1;
                        dbit = 3;
                        break;
                    case 4:
                        count = 2;
                        dbit = 3;
                        break;
                    case 5:
                        count = 3;
                        dbit = 3;
                        break;
                    case 6:
                        count = 1;
                        dbit = 6;
                        break;
                    case 7:
                        count = 2;
                        dbit = 6;
                        break;
                    case 8:
                        count = 3;
                        dbit = 6;
                        break;
                    case 9:
                        count = 1;
                        dbit = 9;
                        break;
                    case 10:
                        count = 2;
                        dbit = 9;
                        break;
                    case 11:
                        count = 3;
                        dbit = 9;
                        break;
                }

                for (int k = 0; k < count; k++)
                {
                    pendingQueue.addElement(new Integer(dbit));

                }
            }
        }
    }

    // returns True if there is a barricade in the way
    final boolean trySlide(int kind, int[] tile, boolean moveIfBlocked)
    {
        boolean blocked = false;
        int n;

        // kind / 3 picks the direction group (up, down, left, right) and kind % 3 + 1 the
        // distance. A step off the grid also counts as blocked. tile[0] is overwritten even when
        // the move is refused.
        switch (kind)
        {
            case 0:
                tile[0] = 0;
                n = 1;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 1:
                tile[0] = 0;
                n = 2;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 2:
                tile[0] = 0;
                n = 3;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 3:
                tile[0] = 2;
                n = 1;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 4:
                tile[0] = 2;
                n = 2;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 5:
                tile[0] = 2;
                n = 3;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 6:
                tile[0] = 3;
                n = 1;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 7:
                tile[0] = 3;
                n = 2;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 8:
                tile[0] = 3;
                n = 3;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 9:
                tile[0] = 1;
                n = 1;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 10:
                tile[0] = 1;
                n = 2;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;

            case 11:
                tile[0] = 1;
                n = 3;

                blocked = slideCursor(n, tile, moveIfBlocked);
                break;
        }

        return blocked;
    }

    private boolean slideCursor(int n, int[] tile, boolean moveIfBlocked)
    {
        int direction, x, y;
        boolean blocked;

        // Checks every cell passed, not just the end cell. When blocked, tile keeps its position
        // unless moveIfBlocked is set, in which case it takes all n steps anyway.
        direction = tile[0];
        x = tile[1];
        y = tile[2];

        blocked = false;

        switch (direction)
        {
            case 0: // up
                for (int k = y - 1; k >= (y - n); k--)
                {
                    if (isBlocked(x, k))
                    {
                        blocked = true;
                        break;
                    }
                }
                y -= n;
                break;

            case 1: // right
                for (int k = x + 1; k <= (x + n); k++)
                {
                    if (isBlocked(k, y))
                    {
                        blocked = true;
                        break;
                    }
                }
                x += n;
                break;

            case 2: // down
                for (int k = y + 1; k <= (y + n); k++)
                {
                    if (isBlocked(x, k))
                    {
                        blocked = true;
                        break;
                    }
                }

                y += n;
                break;

            case 3: // left
                for (int k = x - 1; k >= (x - n); k--)
                {
                    if (isBlocked(k, y))
                    {
                        blocked = true;
                        break;
                    }
                }
                x -= n;
                break;
        }

        if (!blocked || moveIfBlocked)
        {
            tile[1] = x;
            tile[2] = y;
        }

        return blocked;
    }

    final boolean isBlocked(int x, int y)
    {
        // Anything outside the current grid counts as blocked. This keeps moves on the board and
        // catches unset -1 coordinates.
        if ((x >= 0) && (x < columns) && (y >= 0) && (y < rows))
        {
            for (int k = 0; k < barricadeCount; k++)
            {
                if ((x == touched[k << 1]) && (y == touched[(k << 1) + 1]))
                {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    // updates the soft keys for the current state
    public final void refresh()
    {
        AppCanvas.resetSoftKeys();

        switch (state)
        {
            case 0: // puzzle key
            case 7: // spider game
            default:
                break;

            case 2: // puzzle key
                scene.reset(true);
                break;

            case 1:
            case 3: // puzzle key
                AppCanvas.setSoftKey(9, 0);
                break;

            case 4:
                AppCanvas.setSoftKey(9, 0); // puzzle key
                break;

            case 8:
                AppCanvas.setSoftKey(1, 0); // spider
                AppCanvas.setSoftKey(9, 0);
                break;

            case 9:
                AppCanvas.setSoftKey(9, 0); // spider
                break;

            case 13:
                AppCanvas.setSoftKey(1, 0); // gemfield
                AppCanvas.setSoftKey(9, 0);
                break;

            case 14: // gemfield
                AppCanvas.setSoftKey(9, 0);
                break;
        }
    }
}
