/*
 * Runs three grid mini-games as one state machine: puzzle key (states 0 to 5), spider (7 to 11)
 * and jewels (12 to 16). load must run first to create the sprites and the tile menu. After that,
 * setState does each state's one-time set-up and refreshes the soft keys, update advances timers
 * and reads the parent canvas's input every frame, and paint draws the grid for the current state.
 * The games share cursor, ghostCell, lastHit, hitPrev, gridCache and pendingQueue, so each state
 * resets what it reads. parseSequence2, trySlide, slideCursor and isBlocked build and replay the
 * random move sequences of the first two games, with the grid edge blocking like a barricade.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Calls on the parent canvas for dialogs, the round timer (setTimeLimit, updateTimer, addTime,
 * removeTime) and score submission, and polls its lastKey, keyState and cheatRequested fields for
 * input.
 */
public final class PuzzleGame2
{
    GameCanvas2 parent;
    /**
     * Only setState writes this, so every change of state also runs that state's set-up, clears
     * the parent's input and refreshes the soft keys.
     */
    int state;
    int subState;

    /**
     * Reset to 0 when a game starts, raised by 5 for each right answer in every game, and handed
     * to parent.submitScore in the end states 5, 11 and 16.
     */
    public int score;

    /**
     * Set by requestStart and cleared by the next update, which then moves an intro state (0, 7,
     * 12) to its first play state or returns 2 from an end state (5, 11, 16).
     */
    boolean isFirstRun;

    /**
     * Grid size of the running game: puzzle key grows from 4 by 4 to 5 by 5, spider stays 5 by 5,
     * and jewels grows from 3 columns by 5 rows to 6 by 6.
     */
    int columns, rows;

    /**
     * Tile kinds shown as menu items 1 to level, so item i holds bitstream[i - 1]; six entries
     * cover the largest level.
     */
    int[] bitstream = new int[6];
    /**
     * The generated move kinds (0 to 11) of the current round, pickedCount of them in order,
     * leading from cursor to ghostCell.
     */
    int[] offset = new int[6];

    /**
     * Number of tiles offered in the puzzle-key menu, 5 rising to 6; it stays at least
     * pickedCount, so every generated move gets its own menu slot.
     */
    private int level;
    /**
     * Moves per round: 3 to 5 in puzzle key and 2 to 5 in spider, raised after every second right
     * answer.
     */
    int pickedCount;

    int[] cursor = new int[3]; // ( cursor direction, current column, current row )
    int[] ghostCell = new int[3]; // target position after the generated moves
    int[] lastHit = new int[3]; // cache replay position

    /**
     * Holds Integer move kinds. In puzzle key these are the tiles picked so far, replayed by index
     * and not removed; in spider they are the single-cell steps of the generated moves, taken from
     * the front as they are walked.
     */
    Vector pendingQueue = new Vector();

    /**
     * hintLeft marks the target cell in puzzle key; hintRight is never drawn and only times the
     * state 1 intro; hintSide marks where the replay started.
     */
    SpriteAnimation hintLeft;
    SpriteAnimation hintRight;
    SpriteAnimation hintSide;

    /**
     * Four walker sprites indexed by the direction code in element 0 of a position array: 0 up, 1
     * right, 2 down, 3 left.
     */
    SpriteAnimation[] sprites;

    /**
     * Drawn on the cursor in states 1 and 8, and rewound whenever parseSequence2 drops the cursor
     * on a random cell.
     */
    SpriteAnimation moveSound;

    /**
     * Result markers. topBar's animation also times the result states 4, 10 and 15, each of which
     * leaves for the next round once it finishes.
     */
    SpriteAnimation topBar;
    SpriteAnimation bottomBar;
    SpriteAnimation leftPanel;
    SpriteAnimation rightPanel;

    /**
     * Drawn on every barricade in puzzle key and on the reached bottom cell in jewels. State 0
     * sets it to its last frame, and adding a barricade restarts it from frame 0.
     */
    SpriteAnimation timer;

    /**
     * Drawn behind every grid cell; the bounds of its part 0 give the cell width and height used
     * for all layout in paint.
     */
    SpriteAnimation scoreBar;

    SpriteAnimation[] tileTypes;

    /**
     * lifeIcon marks the bottom-row goal cells in jewels; bonusIcon marks the cells the spider has
     * walked over.
     */
    SpriteAnimation lifeIcon;
    SpriteAnimation bonusIcon;

    /**
     * Horizontal icon menu of puzzle key: item 0 ends picking, and items 1 to level hold
     * bitstream's tiles.
     */
    MenuList scene;

    /**
     * 1-based index of the next picked move to replay in state 3; the replay ends once it passes
     * pendingQueue's size.
     */
    int step;

    int[] touched = new int[10]; // barricade coordinates as (x, y) pairs

    /**
     * Number of live (x, y) pairs in touched. It is capped at 5, so the ten-entry array never
     * overflows.
     */
    int barricadeCount;

    /**
     * Counts right puzzle-key rounds toward the next rise of level. It resets only when level
     * actually rises, so once level is 6 it keeps counting.
     */
    private int levelCounter;
    int pickedCountCounter;
    /**
     * Counts successes toward the next grid growth (every 2 in puzzle key, every 3 in jewels). It
     * resets at each such step even when the grid is already full size.
     */
    private int gridSizeCounter;

    /**
     * Right puzzle-key rounds since the last barricade was added; two of them add one.
     */
    private int correctCount;

    /**
     * Row-major scratch grid (index row * columns + column), sized for the largest 5 by 5 grid of
     * puzzle key and spider. It holds the flood fill of state 4 and the walked-cell marks of
     * states 9 and 10.
     */
    int[] gridCache = new int[5 * 5];

    /**
     * Milliseconds the player gets per round to answer (spider) or to study the field (jewels). It
     * starts at 5000, and jewels lowers it by 200 per success down to 1000.
     */
    int navigationInterval2;
    /**
     * Countdown copied from navigationInterval2 when state 8 or 13 begins; once it drops below 0,
     * the guess is taken or the walk begins.
     */
    int navigationInterval1;

    /**
     * In spider, the cell the spider left with its latest step. In jewels, the walker as
     * (direction, column, row).
     */
    int[] hitPrev = new int[3];

    int[] guess = new int[3]; // spider: the cell the player names as the end of the moves

    int cursorLimit;
    /**
     * Milliseconds left before the next replay step: 400 between puzzle-key moves and 300 between
     * spider steps.
     */
    int timeLimit;

    /**
     * Row-major like gridCache, but with 48 entries for jewels grids up to 6 by 6. While a field
     * is generated, 1 marks the path. Afterwards -1 fills the top and bottom rows, path cells take
     * walkable values below baseTileValue, and every other inner cell takes a higher value.
     */
    int[] cellMap = new int[48]; // gem field tile values

    /**
     * Indexed by tile value; state 13 fills the first valueRange entries, and nine cover the
     * largest range.
     */
    SpriteAnimation[] gemImages = new SpriteAnimation[9]; // gemfield tile

    SpriteAnimation[] shapes;

    /**
     * Tile values below this are the walkable jewels, and paint shows exactly these images in the
     * row above the grid.
     */
    int baseTileValue;
    private int baseTileCounter;
    /**
     * Number of tile values, and so of distinct images, per jewels field: 6 rising to 9.
     */
    private int valueRange;
    private int valueRangeCounter;
    /**
     * How many consecutive shapes the jewel images are cycled through: 5 falling to 1.
     */
    private int pickCount;
    private int pickCountCounter;

    /**
     * Marks each (shape, frame) pair already given to a tile value in the current field, so no two
     * values share an image.
     */
    int[][] usageGrid;

    boolean showingFeedback;
    boolean actViaSequence;
    boolean touchLockedOut;

    /**
     * Only stores the parent; load has to follow before any other method is used.
     */
    public PuzzleGame2(GameCanvas2 par)
    {
        parent = par;
    }

    /**
     * Creates every sprite and the tile menu that the other methods draw and animate; release
     * frees them again.
     */
    public final void load()
    {
        hintLeft = new SpriteAnimation(ImageCache.createSprite(917552, false), true);
        hintRight = new SpriteAnimation(ImageCache.createSprite(917553, false), false);
        hintSide = new SpriteAnimation(ImageCache.createSprite(917554, false), false);

        sprites = new SpriteAnimation[4];
        for (int i = 0; i < 4; i++)
        {
            sprites[i] = new SpriteAnimation(ImageCache.createSprite(917555 + i, false), true);
        }

        moveSound = new SpriteAnimation(ImageCache.createSprite(917559, false), false);

        topBar = new SpriteAnimation(ImageCache.createSprite(917560, false), false);
        bottomBar = new SpriteAnimation(ImageCache.createSprite(917561, false), false);
        leftPanel = new SpriteAnimation(ImageCache.createSprite(917562, false), false);
        rightPanel = new SpriteAnimation(ImageCache.createSprite(917563, false), true);

        timer = new SpriteAnimation(ImageCache.createSprite(917564, false), false);

        scoreBar = new SpriteAnimation(ImageCache.createSprite(917565, false), false);

        // one tile per move kind: kind / 3 is the direction (up, down, left, right), kind % 3 + 1
        // the distance
        tileTypes = new SpriteAnimation[12];
        for (int i = 0; i < 12; i++)
        {
            tileTypes[i] = new SpriteAnimation(ImageCache.createSprite(917566 + i, false), false);
        }

        lifeIcon = new SpriteAnimation(ImageCache.createSprite(917578, false), true);
        bonusIcon = new SpriteAnimation(ImageCache.createSprite(917579, false), true);

        // Item 0 starts the replay; parseSequence2 fills items 1 to level with the move tiles.
        scene = new MenuList();
        scene.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 7, 3);
        scene.setStyle(MenuList.STYLE_FRAME);
        scene.pressKeys[0] = 0;
        scene.pressKeys[1] = 9;
        scene.disabled = true;
        scene.setWidgetItem(0, 0, null, new SpriteAnimation(ImageCache.createSprite(917580, false), false), -1);

        shapes = new SpriteAnimation[5];
        for (int i = 0; i < 5; i++)
        {
            shapes[i] = new SpriteAnimation(ImageCache.createSprite(917581 + i, false), false);
        }

        // Sized from the first shape, so no shape may have more frames than it.
        usageGrid = new int[shapes.length][shapes[0].getFrameCount()];
    }

    /**
     * Switches state and runs that state's one-time set-up. Every case then falls through to
     * parent.clearInput() and refresh(), so even the calls made from inside update leave the input
     * cleared and the soft keys set for the new state.
     */
    public final void setState(int newState)
    {
        state = newState;

        switch (state)
        {
            case 0: // puzzle key
                // Puzzle key starts with setTimeLimit(60000), a 4 by 4 grid, five menu tiles and
                // three moves. A cursor of -1 lies off the grid, so parseSequence2 drops it on a
                // random free cell.
                parent.setTimeLimit(60000);
                parent.showDialog(16, AppCanvas.readString(65536), AppCanvas.readString(196614));

                score = 0;

                columns = 4;
                rows = 4;

                level = 5;
                pickedCount = 3;

                cursor[1] = -1;
                cursor[2] = -1;

                levelCounter = 0;
                pickedCountCounter = 0;
                gridSizeCounter = 0;
                barricadeCount = 0;
                correctCount = 0;
                timer.setFrameIndex(timer.getFrameCount() - 1);
                timer.advance(10000);
                break;

            case 1:
                hintLeft.setFrameIndex(0);
                hintRight.setFrameIndex(0);

                // Only a right previous round (the replay ended on the target) raises difficulty.
                // On the first round the cursor is still -1, so nothing rises.
                if ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2]))
                {
                    if (++levelCounter >= 2)
                    {
                        if (level < 6)
                        {
                            levelCounter = 0;
                            level++;
                        }
                    }

                    if (++pickedCountCounter >= 2)
                    {
                        if (pickedCount < 5)
                        {
                            pickedCountCounter = 0;
                            pickedCount++;
                        }
                    }

                    if (++gridSizeCounter >= 2)
                    {
                        gridSizeCounter = 0;

                        // The grid grows one side at a time: 4 by 4 becomes 5 columns by 4 rows,
                        // then 5 by 5, where both caps stop growth and the grid still fits
                        // gridCache.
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

                // Runs with state already 1, so parseSequence2 also builds the menu tiles.
                parseSequence2();
                break;

            case 3:
                // copy current coordinates
                for (int i = 0; i < lastHit.length; i++)
                {
                    // lastHit keeps the cell the replay starts from, which paint marks with
                    // hintSide in state 4.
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

                // The replay ended on the target, so the round scores 5 and calls addTime(5000).
                // The break inside this block skips the removeTime(5000) below, which therefore
                // applies only to a miss.
                if ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2]))
                {
                    score += 5;
                    parent.addTime(5000);

                    correctCount++;
                    // Every second right round adds a barricade until five exist; correctCount
                    // resets only when one is actually added.
                    if ((correctCount >= 2) && (barricadeCount < 5))
                    {
                        correctCount = 0;

                        // add a barricade that keeps every free cell reachable from the target
                        boolean retry = true;
                        int bx = 0;
                        int by = 0;

                        placeBarricade: while (retry)
                        {
                            retry = false;

                            // A candidate must differ from the cursor, the target and every
                            // existing barricade, and must leave every free cell connected to the
                            // target.
                            bx = GameCanvas2.randomInt(columns);
                            by = GameCanvas2.randomInt(rows);

                            if (((bx == cursor[1]) && (by == cursor[2])) || ((bx == ghostCell[1]) && (by == ghostCell[2])))
                            {
                                retry = true;
                            }

                            if (!retry)
                            {
                                // In gridCache, 1 is a free cell not yet reached, 0 is a barricade
                                // or an expanded cell, and 2 is a reached cell still to expand.
                                // Entries beyond rows * columns stay 1 but are never scanned.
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

                                    // The current columns serves as the row stride here and in the
                                    // scans below.
                                    gridCache[(touched[(k << 1) + 1] * columns) + touched[k << 1]] = 0;
                                }
                            }

                            if (!retry)
                            {
                                gridCache[(by * columns) + bx] = 0;
                                // The target seeds the fill, so the scan after it asks whether
                                // every free cell connects to the target.
                                gridCache[(ghostCell[2] * columns) + ghostCell[1]] = 2;

                                // flood fill from the target position
                                boolean spread = true;
                                // Each pass expands every frontier cell it meets in row-major
                                // order and repeats until a pass marks nothing new. Cells marked
                                // further ahead in the same pass are expanded in that same pass.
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
                                        // One unreached cell rejects the candidate, and the
                                        // labelled continue restarts with a fresh random cell.
                                        // Example on 4 by 4: with the target at (0, 0) and a
                                        // barricade at (1, 0), a candidate at (0, 1) walls the
                                        // target in, so every other cell stays 1 and the candidate
                                        // is rejected.
                                        if (gridCache[(iy * columns) + ix] == 1)
                                        {
                                            retry = true;
                                            continue placeBarricade;
                                        }
                                    }
                                }
                            }
                        }

                        // Stores the accepted cell as the next (x, y) pair in touched.
                        touched[barricadeCount << 1] = bx;
                        touched[(barricadeCount << 1) + 1] = by;
                        barricadeCount++;

                        // Restarts the barricade animation shared by all barricades; update
                        // advances it during state 4.
                        timer.setFrameIndex(0);
                    }
                    break;
                }

                parent.removeTime(5000);
                break;

            case 5:
                // Puzzle key is over and the score goes to the parent. The next update after
                // requestStart returns 2.
                parent.submitScore(score);
                break;

            case 7: // spider game
                // Spider starts with setTimeLimit(30000), a fixed 5 by 5 grid with no barricades,
                // two moves per round and 5000 ms to answer. A cursor of -1 again makes
                // parseSequence2 place the spider at random.
                parent.setTimeLimit(30000);
                parent.showDialog(3, AppCanvas.readString(65537), AppCanvas.readString(196614));

                score = 0;

                columns = 5;
                rows = 5;

                pickedCount = 2;

                pickedCountCounter = 0;
                cursor[1] = -1;
                cursor[2] = -1;
                barricadeCount = 0;

                navigationInterval2 = 5000;
                break;

            case 8:
                // The answer time restarts every round; in spider, navigationInterval2 stays at
                // 5000.
                navigationInterval1 = navigationInterval2;

                // With state 8, parseSequence2 takes the spider branch, queueing single steps
                // toward the new target.
                parseSequence2();

                // the guess starts on the spider
                for (int i = 0; i < cursor.length; i++)
                {
                    guess[i] = cursor[i];
                }
                break;

            case 9:
                // copy current coordinates
                for (int i = 0; i < cursor.length; i++)
                {
                    // lastHit becomes the walking spider, and hitPrev the cell it leaves.
                    lastHit[i] = cursor[i];
                    hitPrev[i] = cursor[i];
                }

                // process first entry
                trySlide(((Integer)pendingQueue.elementAt(0)).intValue(), lastHit, true);

                // The queue holds at least pickedCount steps, since each move adds one to three,
                // so there is always a first entry to take here.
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
                parent.submitScore(score);
                break;

            case 12: // jewels game
                // Jewels starts with setTimeLimit(30000), 3 columns by 5 rows and 5000 ms to study
                // each field.
                parent.setTimeLimit(30000);
                parent.showDialog(8, AppCanvas.readString(65541), AppCanvas.readString(196614));

                score = 0;

                columns = 3; // current board size
                rows = 5;

                navigationInterval2 = 5000;

                // generator variables...
                baseTileValue = 2; // number of values used on the path
                valueRange = 6; // number of different tiles (base value + n)
                pickCount = 5; // number of shapes cycled through

                gridSizeCounter = 0;
                baseTileCounter = 0;
                valueRangeCounter = 0;
                pickCountCounter = 0;
                break;

            case 13:
                if (hitPrev[2] == (rows - 1)) // reached the bottom row?
                {
                    // Every third success grows the grid: 3 by 5 (columns by rows) becomes 4 by 5,
                    // 5 by 5, 6 by 5 and then 6 by 6. There rows < columns fails and columns is
                    // already 6, so growth stops within cellMap's 48 entries.
                    if (++gridSizeCounter >= 3)
                    {
                        gridSizeCounter = 0;

                        if ((rows < columns) && (rows < 8))
                        {
                            rows++;
                        }
                        else if (columns < 6)
                        {
                            columns++;
                        }
                    }

                    if (navigationInterval2 > 1000) // limit to a good playable amount
                    {
                        // From 5000 it takes 20 successes to reach 1000, after which the test
                        // fails.
                        navigationInterval2 -= 200;
                    }

                    // scale up value range gradually
                    if (++baseTileCounter >= 3)
                    {
                        // baseTileValue (2 to 6) and valueRange (6 to 9) rise at the same pace, so
                        // valueRange - baseTileValue stays 4 and then 3, keeping the argument of
                        // the wrong-value randomInt above 0.
                        if (baseTileValue < 6)
                        {
                            baseTileCounter = 0;
                            baseTileValue++;
                        }
                    }

                    // scale up range of values gradually
                    if (++valueRangeCounter >= 3)
                    {
                        if (valueRange < 9)
                        {
                            valueRangeCounter = 0;
                            valueRange++;
                        }
                    }

                    // scale down number of shapes gradually
                    if (++pickCountCounter >= 4)
                    {
                        // Every fourth success drops pickCount, from 5 down to 1, so the images
                        // come from fewer shapes.
                        if (pickCount > 1)
                        {
                            pickCountCounter = 0;
                            pickCount--;
                        }
                    }
                }

                // Each new field gets the current study time.
                navigationInterval1 = navigationInterval2;

                // Keeps generating until a path reaches the bottom row; each try starts again from
                // a cleared cellMap.
                while (true)
                {
                    int cx, cy;
                    int attempts, tileCount;

                    // generate randomly-shaped path
                    cx = GameCanvas2.randomInt(columns);
                    cy = 0;

                    for (int i = 0; i < cellMap.length; i++)
                    {
                        cellMap[i] = 0;
                    }

                    attempts = 0;
                    tileCount = 0;

                    // The walk stops on reaching the last row, after 101 tries, or once more than
                    // half the cells are marked. On 3 by 5, (15 >> 1) = 7, so it stops at 8 marked
                    // cells.
                    while ((cy != (rows - 1)) && (attempts <= 100) && (tileCount <= ((columns * rows) >> 1)))
                    {
                        int dx, dy;
                        // Random walk from a random top-row cell: 0 goes up, 1 right, 2 down, 3
                        // left, and only in-bounds, unmarked cells are entered and marked 1.
                        int i = GameCanvas2.randomInt(4);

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
                                    // Path cells get randomInt(baseTileValue), and other inner
                                    // cells get baseTileValue plus randomInt(valueRange -
                                    // baseTileValue). The path links neighbouring cells from row 0
                                    // to the last row, and the walker can cross the all -1 top row
                                    // to its start, so a walkable route always exists.
                                    cellMap[i] = GameCanvas2.randomInt(baseTileValue);
                                }
                                else
                                {
                                    cellMap[i] = (baseTileValue + GameCanvas2.randomInt(valueRange - baseTileValue));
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
                    int shapeBase = GameCanvas2.randomInt(shapes.length);
                    int kind = 0;

                    for (int ik = 0; ik < valueRange; ik++)
                    {
                        boolean retry2; // note: not advancing round-robin pattern if previous entry wasn't placed

                        do
                        {
                            int sn, sd;

                            retry2 = false;

                            sn = ((shapeBase + kind) % shapes.length);

                            sd = GameCanvas2.randomInt(shapes[sn].getFrameCount());

                            // check for duplicates
                            if (usageGrid[sn][sd] == 1)
                            {
                                // A used pair redraws a frame of the same shape, so each shape in
                                // the cycle needs a free frame for every value it gets. With
                                // pickCount 1 and valueRange 9, for example, one shape must supply
                                // nine frames.
                                retry2 = true;
                                continue;
                            }

                            // Each value gets its own copy, so each can show a different frame.
                            gemImages[ik] = shapes[sn].copy();
                            gemImages[ik].setFrameIndex(sd);

                            usageGrid[sn][sd] = 1;

                            // ensure a different shape on the next pass around
                            kind++;
                            kind %= pickCount;
                        } while (retry2);
                    }

                    // Leaves the regeneration loop once the field and its images are ready.
                    break;
                }

                // The walker starts facing down (direction 2) in the middle column of the top row:
                // column 1 of 3, or column 2 of 5.
                hitPrev[0] = 2;
                hitPrev[1] = columns >> 1;
                hitPrev[2] = 0;
                break;

            case 14:
                subState = 0;
                break;

            case 15:
                // The result markers restart; paint then picks timer or leftPanel according to
                // whether the walker reached the bottom row.
                topBar.setFrameIndex(0);
                leftPanel.setFrameIndex(0);
                timer.setFrameIndex(0);
                break;

            case 16:
                parent.submitScore(score);
                break;

            default:
                break;
        }

        parent.clearInput();
        refresh();
    }

    /**
     * Builds a round. It places the cursor on a free cell if needed, then draws pickedCount
     * unblocked random moves from it into offset, leaving their end in ghostCell. The moves then
     * become menu tiles (state 1) or single queued steps (states 8 and 13). Example: cursor (2, 2)
     * with moves 10 then 0 on a free 5 by 5 grid gives ghostCell (4, 1).
     */
    private void parseSequence2()
    {
        // are any barricades in the way?
        while (isBlocked(cursor[1], cursor[2]))
        {
            // Direction 2 makes the placed walker face down. The loop repeats until isBlocked
            // reports the drawn cell as free.
            cursor[0] = 2;
            cursor[1] = GameCanvas2.randomInt(columns);
            cursor[2] = GameCanvas2.randomInt(rows);

            moveSound.setFrameIndex(0);
        }

        // Starts over from the cursor whenever the moves end where they began, e.g. kind 1 (up 2)
        // followed by kind 4 (down 2). Each retry redraws all the moves.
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
                // With moveIfBlocked false, a blocked kind leaves ghostCell unmoved, so another
                // kind is drawn in its place.
                while (retry)
                {
                    kind = GameCanvas2.randomInt(tileTypes.length);

                    retry = trySlide(kind, ghostCell, false);
                }

                offset[i] = kind;
            }
        } while ((cursor[1] == ghostCell[1]) && (cursor[2] == ghostCell[2])); // ensure player needs to move once

        pendingQueue.removeAllElements();

        // prepare option tiles
        if (state == 1) // puzzle key
        {
            // choose a random set of keys and populate bitstream indices, matching permutation sequence
            for (int i = 0; i < level; i++)
            {
                // -1 marks a free menu slot; only the first level entries are used.
                bitstream[i] = -1;
            }

            for (int i = 0; i < pickedCount; i++)
            {
                int kj;

                // Redraws until it hits a free slot, so each move gets its own slot. This relies
                // on pickedCount (at most 5) not exceeding level (at least 5).
                for (kj = GameCanvas2.randomInt(level); bitstream[kj] >= 0; kj = GameCanvas2.randomInt(level))
                {
                }

                bitstream[kj] = offset[i];
            }

            // Removes the tile items of the previous round; item 0 stays.
            for (int i = 1; i < 7; i++)
            {
                scene.removeItem(i);
            }

            // populate unused remaining tiles at random
            for (int i = 0; i < level; i++)
            {
                int j;

                j = bitstream[i];
                // Filler slots get any random kind, which may repeat one of the generated moves.
                if (j == -1)
                {
                    bitstream[i] = j = GameCanvas2.randomInt(tileTypes.length);
                }

                // Item i + 1 shows bitstream[i], matching the selectedIndex - 1 lookup in update.
                scene.setWidgetItem(i + 1, 0, null, tileTypes[j].copy(), -1);
            }

            scene.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());

            // The selection starts on the first tile, not on item 0.
            scene.scrollToItem(1);
        }
        else if ((state == 8) || (state == 13))
        {
            // Splits each move into count single-cell steps of its direction's one-step kind: 0
            // up, 3 down, 6 left, 9 right. Example: kind 7 (left by 2) queues 6 twice.
            for (int i = 0; i < pickedCount; i++)
            {
                int count;
                int dbit;

                count = 0;
                dbit = 0;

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
        // Takes the direction for tile[0] from kind / 3 (0 up, 2 down, 3 left, 1 right) and the
        // distance kind % 3 + 1, then leaves the move to slideCursor. The direction changes even
        // when the move is blocked, and a kind outside 0 to 11 changes nothing and returns false.
        boolean blocked = false;
        int n;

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

    /**
     * Tests each cell from one step out to n steps along tile[0]'s direction with isBlocked, which
     * also rejects cells off the grid. When nothing blocks, or moveIfBlocked is set, the position
     * moves the full n cells, even past a blocking cell. Example: moving right 3 from (1, 0) on a
     * 4-wide grid tests x = 2, 3 and 4; x = 4 is off the grid, so the move is blocked.
     */
    private boolean slideCursor(int n, int[] tile, boolean moveIfBlocked)
    {
        int direction, x, y;
        boolean blocked;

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

        // Generation and the puzzle-key replay pass false, so a blocked move leaves the position
        // alone; the spider walk passes true.
        if (!blocked || moveIfBlocked)
        {
            tile[1] = x;
            tile[2] = y;
        }

        return blocked;
    }

    /**
     * Any cell off the grid counts as blocked, so the edge acts like a barricade; inside the grid,
     * the barricadeCount pairs in touched are scanned. Example: (-1, -1), the unplaced cursor, is
     * blocked.
     */
    final boolean isBlocked(int x, int y)
    {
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
        // Soft key 1 is set in states 8 and 13, where update accepts lastKey == 1 to take the
        // guess or start the walk.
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

    /**
     * Puzzle key: state 1 plays the round intro, in state 2 the player picks move tiles from the
     * menu (left, right, fire or soft key 0; item 0 or the pickedCount-th tile starts the replay),
     * state 3 replays them on the cursor and state 4 shows whether it ended on the target.
     * Spider: in state 8 the player moves the guess to where the moves shown lead (soft key 1, fire
     * or the end of navigationInterval1 takes it), state 9 walks the moves and state 10 shows the
     * arrival. Jewels: state 13 shows the field until navigationInterval1 runs out, soft key 1 or
     * fire; in state 14 the player walks from the top row to the bottom row over the cells whose
     * jewels are shown in the top row, and state 15 shows the end of the walk.
     */
    public final int update(int delta)
    {
        // A pending requestStart moves an intro state (0, 7, 12) into play. In an end state (5,
        // 11, 16) it makes update return 2 without updating anything else.
        if (isFirstRun)
        {
            isFirstRun = false;

            if ((state == 0) || (state == 7) || (state == 12))
            {
                setState(state + 1);
            }
            else if ((state == 5) || (state == 11) || (state == 16))
            {
                return 2;
            }
        }

        // These animations run in every state; the result markers advance only in their own result
        // states, so setState can rewind them beforehand.
        scene.update(delta);
        hintLeft.advance(delta);
        moveSound.advance(delta);
        rightPanel.advance(delta);
        lifeIcon.advance(delta);
        bonusIcon.advance(delta);
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].advance(delta);
        }

        switch (state)
        {
            case 1:
                hintRight.advance(delta);
                if (hintRight.isFinished())
                {
                    setState(2);
                }
                break;

            case 2:
            case 8:
            case 13:
            case 14:
                // The round timer runs only in the player-input states. Result 3 sends the game to
                // its end state, results 0 and 1 let input be handled, and any other result skips
                // input for this frame.
                int result = parent.updateTimer(delta);
                if (result == 3)
                {
                    // State 2 ends in 5, state 8 in 11, and states 13 and 14 in 16.
                    setState((state == 2) ? 5 : ((state == 8) ? 11 : 16));
                }
                else if ((result == 0) || (result == 1))
                {
                    if (state == 2)
                    {
                        // the cheat picks the moves the target was built from
                        if (parent.cheatRequested)
                        {
                            parent.cheatRequested = false;

                            // Replaces any picks with the generated moves, which are known to
                            // reach the target.
                            pendingQueue.removeAllElements();
                            for (int i = 0; i < pickedCount; i++)
                            {
                                pendingQueue.addElement(new Integer(offset[i]));
                            }

                            timeLimit = 0;
                            setState(3);
                        }
                        else if ((parent.lastKey == 0) || ((parent.keyState & 16) != 0))
                        {
                            // Picking a tile appends its kind, and tiles may be picked again.
                            // Picking item 0 starts the replay with the picks made so far, and so
                            // does the pickedCount-th pick.
                            if (scene.selectedIndex > 0)
                            {
                                pendingQueue.addElement(new Integer(bitstream[scene.selectedIndex - 1]));
                            }

                            if ((scene.selectedIndex <= 0) || (pendingQueue.size() >= pickedCount))
                            {
                                // timeLimit 0 makes state 3 play the first move on the very next
                                // update.
                                timeLimit = 0;
                                setState(3);
                            }
                        }
                        else if ((parent.keyState & 1) != 0)
                        {
                            scene.handleKey(52, 0);
                        }
                        else if ((parent.keyState & 2) != 0)
                        {
                            scene.handleKey(54, 0);
                        }
                    }
                    else if (state == 8)
                    {
                        navigationInterval1 -= delta;

                        // Decided before the arrow keys, so an arrow in the same frame as fire
                        // still moves the guess before it is judged. Only one arrow counts per
                        // frame, and the guess is kept inside the grid.
                        boolean taken = (navigationInterval1 < 0) || (parent.lastKey == 1) || ((parent.keyState & 16) != 0);

                        // the cheat names the right cell
                        if (parent.cheatRequested)
                        {
                            parent.cheatRequested = false;

                            guess[1] = ghostCell[1];
                            guess[2] = ghostCell[2];
                            taken = true;
                        }
                        else if (((parent.keyState & 4) != 0) && (guess[2] > 0))
                        {
                            guess[2]--;
                        }
                        else if (((parent.keyState & 8) != 0) && (guess[2] < rows - 1))
                        {
                            guess[2]++;
                        }
                        else if (((parent.keyState & 1) != 0) && (guess[1] > 0))
                        {
                            guess[1]--;
                        }
                        else if (((parent.keyState & 2) != 0) && (guess[1] < columns - 1))
                        {
                            guess[1]++;
                        }

                        if (taken)
                        {
                            if ((guess[1] == ghostCell[1]) && (guess[2] == ghostCell[2]))
                            {
                                score += 5;
                                parent.addTime(5000);

                                // every second right guess adds a move, up to 5
                                if ((++pickedCountCounter >= 2) && (pickedCount < 5))
                                {
                                    pickedCountCounter = 0;
                                    pickedCount++;
                                }
                            }
                            else
                            {
                                parent.removeTime(5000);
                            }

                            // setState(9) takes the first step at once; timeLimit places the next
                            // one 300 ms later.
                            timeLimit = 300;
                            setState(9);
                        }
                    }
                    else if (state == 13)
                    {
                        navigationInterval1 -= delta;

                        if ((navigationInterval1 < 0) || (parent.lastKey == 1) || ((parent.keyState & 16) != 0))
                        {
                            setState(14);
                        }
                    }
                    else
                    {
                        // Jewels walk: x and y start at the walker's cell, and one arrow per frame
                        // gives the new cell and sets the facing direction.
                        int x = hitPrev[1];
                        int y = hitPrev[2];

                        // the cheat finishes the walk
                        if (parent.cheatRequested)
                        {
                            parent.cheatRequested = false;
                            // Drops straight to the bottom row in the same column, which the check
                            // below counts as success.
                            y = rows - 1;
                        }
                        else if ((parent.keyState & 4) != 0)
                        {
                            hitPrev[0] = 0;
                            y--;
                        }
                        else if ((parent.keyState & 8) != 0)
                        {
                            hitPrev[0] = 2;
                            y++;
                        }
                        else if ((parent.keyState & 1) != 0)
                        {
                            hitPrev[0] = 3;
                            x--;
                        }
                        else if ((parent.keyState & 2) != 0)
                        {
                            hitPrev[0] = 1;
                            x++;
                        }

                        // A move off the grid, or no move at all, is ignored. Stepping on a cell
                        // below baseTileValue, including the -1 top row, just moves the walker.
                        if (((x != hitPrev[1]) || (y != hitPrev[2])) && (x >= 0) && (x < columns) && (y >= 0) && (y < rows))
                        {
                            hitPrev[1] = x;
                            hitPrev[2] = y;

                            // The top and bottom rows hold -1, so only inner cells can be wrong.
                            if (y == rows - 1)
                            {
                                score += 5;
                                parent.addTime(5000);
                                setState(15);
                            }
                            else if (cellMap[(y * columns) + x] >= baseTileValue)
                            {
                                parent.removeTime(5000);
                                setState(15);
                            }
                        }
                    }

                    parent.clearInput();
                }
                break;

            case 3:
                // one picked move every 400 ms; a blocked move leaves the cursor where it is
                timeLimit -= delta;
                if (timeLimit <= 0)
                {
                    // Moves play at 0, 400 and 800 ms for three picks, and state 4 follows 400 ms
                    // after the last. An empty queue goes straight to state 4 as a miss, since the
                    // target never equals the start.
                    if (step > pendingQueue.size())
                    {
                        setState(4);
                    }
                    else
                    {
                        trySlide(((Integer)pendingQueue.elementAt(step - 1)).intValue(), cursor, false);
                        step++;
                        timeLimit = 400;
                    }
                }
                break;

            case 4:
                topBar.advance(delta);
                bottomBar.advance(delta);
                leftPanel.advance(delta);
                hintSide.advance(delta);
                timer.advance(delta);
                // When topBar finishes, the result display ends and state 1 starts the next round.
                if (topBar.isFinished())
                {
                    setState(1);
                }
                break;

            case 9:
                // one step every 300 ms, marking the cells walked over
                timeLimit -= delta;
                if (timeLimit <= 0)
                {
                    if (pendingQueue.size() == 0)
                    {
                        setState(10);
                    }
                    else
                    {
                        // Marks the cell being left, so the start cell gets marked and the final
                        // cell does not; state 10 then moves the cursor onto the target.
                        gridCache[(lastHit[2] * columns) + lastHit[1]] = 1;

                        for (int i = 0; i < lastHit.length; i++)
                        {
                            hitPrev[i] = lastHit[i];
                        }

                        // moveIfBlocked is true here, but the steps only retrace moves that were
                        // checked as free during generation.
                        trySlide(((Integer)pendingQueue.elementAt(0)).intValue(), lastHit, true);
                        pendingQueue.removeElementAt(0);
                        timeLimit = 300;
                    }
                }
                break;

            case 10:
                topBar.advance(delta);
                bottomBar.advance(delta);
                if (topBar.isFinished())
                {
                    // The next spider round starts from the target.
                    setState(8);
                }
                break;

            case 15:
                topBar.advance(delta);
                leftPanel.advance(delta);
                timer.advance(delta);
                if (topBar.isFinished())
                {
                    // Builds the next field; state 13 raises difficulty only if the walker reached
                    // the bottom row.
                    setState(13);
                }
                break;

            default:
                break;
        }

        // 0 means keep running; only a requestStart in an end state makes update return 2.
        return 0;
    }

    /**
     * The grid is centred in the play area under one row of tiles: the picked moves (puzzle key),
     * the moves to follow (spider) or the jewels that may be walked on (jewels).
     */
    public final void paint(Graphics g)
    {
        int width = AppCanvas.getScreenWidth();

        // The gradient covers the area above the soft keys in every state; intro and end states
        // draw nothing more.
        MenuList.fillGradient(g, 0, 0, width, AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);

        if ((state == 0) || (state == 5) || (state == 7) || (state == 11) || (state == 12) || (state == 16))
        {
            return;
        }

        scoreBar.setFrameIndex(0);
        Bounds cell = scoreBar.findPartById(0);
        int top = parent.getPlayAreaTop();
        // Worked layout: width 240 with 30-pixel cells and 4 columns gives baseX (240 - 120) >> 1
        // = 60. A play area from 20 to 300 with 4 rows gives baseY 20 + 30 + ((280 - 150) >> 1) =
        // 115, with the tile row at 85.
        int baseX = (width - (columns * cell.width)) >> 1;
        int baseY = top + cell.height + ((parent.getPlayAreaBottom() - top - ((rows + 1) * cell.height)) >> 1);
        int tileY = baseY - cell.height;

        for (int iy = 0; iy < rows; iy++)
        {
            for (int ix = 0; ix < columns; ix++)
            {
                int x = baseX + (ix * cell.width);
                int y = baseY + (iy * cell.height);

                scoreBar.draw(g, x, y);

                // Jewels states draw each cell's jewel by value. A -1 cell shows lifeIcon on the
                // bottom row and nothing on the top row. States 9 and 10 draw bonusIcon on the
                // cells the spider walked over.
                if (state >= 13)
                {
                    if (cellMap[(iy * columns) + ix] >= 0)
                    {
                        gemImages[cellMap[(iy * columns) + ix]].draw(g, x, y);
                    }
                    else if (iy == rows - 1)
                    {
                        lifeIcon.draw(g, x, y);
                    }
                }
                else if (((state == 9) || (state == 10)) && (gridCache[(iy * columns) + ix] != 0))
                {
                    bonusIcon.draw(g, x, y);
                }
            }
        }

        // States 1 to 4 always draw the barricades, the target and the cursor, and then the intro
        // marker, the picked tiles or the result markers.
        if (state <= 4) // puzzle key
        {
            for (int k = 0; k < barricadeCount; k++)
            {
                timer.draw(g, baseX + (touched[k << 1] * cell.width), baseY + (touched[(k << 1) + 1] * cell.height));
            }

            hintLeft.draw(g, baseX + (ghostCell[1] * cell.width), baseY + (ghostCell[2] * cell.height));
            sprites[cursor[0]].draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));

            if (state == 1)
            {
                moveSound.draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));
            }
            else if ((state == 2) || (state == 3))
            {
                for (int i = 0; i < pendingQueue.size(); i++)
                {
                    // The picked tiles form a centred row above the grid that widens as picks are
                    // added.
                    tileTypes[((Integer)pendingQueue.elementAt(i)).intValue()].draw(g, ((width - (pendingQueue.size() * cell.width)) >> 1) + (i * cell.width), tileY);
                }
            }
            else
            {
                // The result view marks the start cell, the target and the end cell, and puts
                // leftPanel over the end cell only on a miss.
                hintSide.draw(g, baseX + (lastHit[1] * cell.width), baseY + (lastHit[2] * cell.height));
                bottomBar.draw(g, baseX + (ghostCell[1] * cell.width), baseY + (ghostCell[2] * cell.height));
                topBar.draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));

                if ((cursor[1] != ghostCell[1]) || (cursor[2] != ghostCell[2]))
                {
                    leftPanel.draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));
                }
            }

            if (state == 2)
            {
                scene.paint(g);
            }
        }
        else if (state <= 10) // spider
        {
            // The guess is drawn in every spider state; the spider is drawn at lastHit during the
            // walk and at the cursor otherwise.
            rightPanel.draw(g, baseX + (guess[1] * cell.width), baseY + (guess[2] * cell.height));

            if (state == 9)
            {
                sprites[lastHit[0]].draw(g, baseX + (lastHit[1] * cell.width), baseY + (lastHit[2] * cell.height));
            }
            else
            {
                sprites[cursor[0]].draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));
            }

            if (state == 8)
            {
                moveSound.draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));

                // Shows the original moves of up to 3 cells each, not the single steps they were
                // split into.
                for (int i = 0; i < pickedCount; i++)
                {
                    tileTypes[offset[i]].draw(g, ((width - (pickedCount * cell.width)) >> 1) + (i * cell.width), tileY);
                }
            }
            else if (state == 10)
            {
                bottomBar.draw(g, baseX + (guess[1] * cell.width), baseY + (guess[2] * cell.height));
                topBar.draw(g, baseX + (cursor[1] * cell.width), baseY + (cursor[2] * cell.height));
            }
        }
        else // jewels
        {
            // The row above the grid shows the walkable jewels, values 0 to baseTileValue - 1.
            for (int i = 0; i < baseTileValue; i++)
            {
                gemImages[i].draw(g, ((width - (baseTileValue * cell.width)) >> 1) + (i * cell.width), tileY);
            }

            sprites[hitPrev[0]].draw(g, baseX + (hitPrev[1] * cell.width), baseY + (hitPrev[2] * cell.height));

            if (state == 15)
            {
                topBar.draw(g, baseX + (hitPrev[1] * cell.width), baseY + (hitPrev[2] * cell.height));

                // Reaching the bottom row shows timer; a wrong cell shows leftPanel.
                if (hitPrev[2] == rows - 1)
                {
                    timer.draw(g, baseX + (hitPrev[1] * cell.width), baseY + (hitPrev[2] * cell.height));
                }
                else
                {
                    leftPanel.draw(g, baseX + (hitPrev[1] * cell.width), baseY + (hitPrev[2] * cell.height));
                }
            }
        }
    }

    /**
     * Only raises the flag; the state change it asks for happens in the next update.
     */
    public final void requestStart()
    {
        isFirstRun = true;
    }

    /**
     * Returns 5 while puzzle-key tiles are picked, 3 while the spider guess or the jewels walker
     * is steered, and 0 in every other state.
     */
    public final int getInputFlags()
    {
        if (state == 2)
        {
            return 5;
        }

        if ((state == 8) || (state == 14))
        {
            return 3;
        }

        return 0;
    }

    /**
     * Frees every sprite that load created, plus the jewel copies. gemImages entries stay null
     * until a jewels field is built, hence the null check.
     */
    public final void release()
    {
        hintLeft.release();
        hintRight.release();
        hintSide.release();

        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].release();
        }

        moveSound.release();
        topBar.release();
        bottomBar.release();
        leftPanel.release();
        rightPanel.release();
        timer.release();
        scoreBar.release();

        for (int i = 0; i < tileTypes.length; i++)
        {
            tileTypes[i].release();
        }

        lifeIcon.release();
        bonusIcon.release();
        scene.release();

        for (int i = 0; i < gemImages.length; i++)
        {
            if (gemImages[i] != null)
            {
                gemImages[i].release();
            }
        }

        for (int i = 0; i < shapes.length; i++)
        {
            shapes[i].release();
        }
    }
}
