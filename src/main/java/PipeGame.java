/*
 * Runs a timed pipe-rotation puzzle on a grid of up to 10 by 10 cells, driven by the GameCanvas2
 * host through setState, update and paint. setState(1) carves a random route from an entry left of
 * column 0 to an exit right of the last column, then re-rolls tile orientations while the board
 * already connects. update rotates the tile under the cursor and enters state 2 once the route
 * connects or updateTimer returns 3. In state 2 the flow is animated cell by cell through
 * advancePath; state 3 scores a completed route and enlarges the grid, and state 4 submits the
 * score. The walk and step fields are shared by the solve check, the flow animation and paint, so
 * setState(2) resets them before the flow starts.
 */
import javax.microedition.lcdui.Graphics;

public final class PipeGame {

    // Column and row steps for the directions up, down, left and right.
    private static final int[] directions;

    static {
        // Entries come in pairs indexed by direction << 1, column step first and row step second,
        // so direction 2 reads (-1, 0) from indices 4 and 5.
        int[] values = new int[8];
        values[0] = 0;
        values[1] = -1;
        values[2] = 0;
        values[3] = 1;
        values[4] = -1;
        values[5] = 0;
        values[6] = 1;
        values[7] = 0;
        directions = values;
    }

    /**
     * Supplies the timer, dialogs, score submission and the key state read in update.
     */
    private GameCanvas2 host;

    /**
     * 0 intro dialog, 1 solving the board, 2 animating the flow, 3 scoring, 4 game over; it is
     * assigned only in setState.
     */
    private int state;

    /**
     * Set by requestReset and consumed by the next update, which moves state 0 on to 1 or makes
     * state 4 return 2.
     */
    private boolean resetPending;

    /**
     * Raised by 5 for each connected route and passed to the host on entering state 4.
     */
    public int score;

    /**
     * Active grid width: 3 at game start, growing to at most 10 to match the fixed 10 by 10
     * arrays.
     */
    private int cols;

    /**
     * Active grid height, same limits as cols.
     */
    private int rows;

    /**
     * Tile shape per cell as advancePath reads it: 0 vertical and 1 horizontal straight, corners 2
     * top-right, 3 bottom-right, 4 bottom-left, 5 top-left. Rotation keeps straights within 0..1
     * and corners within 2..5.
     */
    private int[][] cells = new int[10][10];

    /**
     * Used only while carving in setState(1): the direction in which the route entered a cell, or
     * -1 if unvisited. Cells stay marked after the carve backs out of them, so they are never
     * re-entered.
     */
    private int[][] path = new int[10][10];

    /**
     * One shared sprite per slot, indexed by row and then by shape, so paint sets the frame before
     * each draw.
     */
    private SpriteAnimation[][] tileSet;

    /**
     * Per-cell copies of fill animations made as the flow reaches each cell, so every cell keeps
     * its own progress; null means not yet filled.
     */
    private SpriteAnimation[][] placed = new SpriteAnimation[10][10];

    /**
     * Cursor cell, kept within the active grid by the move checks in update and reset to the
     * top-left on each new board.
     */
    private int cursorCol;

    private int cursorRow;

    /**
     * Row of the entry piece; the flow enters cell (0, startRow) moving right.
     */
    private int startRow;

    /**
     * Always cols - 1; the exit piece is drawn one column further right, on endRow.
     */
    private int endCol;

    private int endRow;

    /**
     * Animation drawn where a broken flow stops; when it finishes, state 2 moves to 3.
     */
    private SpriteAnimation marker;

    /**
     * Counts connected rounds toward the next growth; the threshold is 1, so every connected round
     * grows the grid.
     */
    private int tick;

    /**
     * Milliseconds left of the cursor slide. It is set to 200 on a move and reduced by dt on every
     * update, so it goes negative when idle and paint then ignores it.
     */
    private int moveTimer;

    /**
     * Direction in tiles from the new cursor cell back to the one it left; paint adds slide *
     * moveTimer / 200 tiles so the view eases from the old cell.
     */
    private int slideX;

    private int slideY;

    /**
     * Cell the flow or the solve walk points at next; after a step it may lie outside the grid.
     */
    private int walkCol;

    private int walkRow;

    /**
     * Cell being filled; a negative stepCol in state 2 means the first step has not been taken
     * yet.
     */
    private int stepCol;

    private int stepRow;

    /**
     * Direction of travel into the walk cell, 0 to 3 as in directions.
     */
    private int walkDir;

    /**
     * In state 2 it stays true while each next tile fits, and false switches to the marker
     * animation. In state 3 it decides whether the round scores.
     */
    private boolean flowing;

    public PipeGame(GameCanvas2 host) {
        this.host = host;
    }

    /**
     * Row 0 holds idle sprites for shapes 0 to 5 plus the entry (6) and exit (7) pieces. Row 1
     * holds the fill animations for the six shapes plus the entry and exit animations. Row 2 holds
     * a second fill variant for shapes 0 to 5 only, leaving [2][6] and [2][7] null. setState(2),
     * update and paint dereference these sprites, so this runs first.
     */
    public final void initTiles() {
        this.tileSet = new SpriteAnimation[3][8];
        this.tileSet[0][0] = new SpriteAnimation(ImageCache.createSprite(852011, false), false);
        this.tileSet[0][1] = new SpriteAnimation(ImageCache.createSprite(852008, false), false);
        this.tileSet[0][2] = new SpriteAnimation(ImageCache.createSprite(852026, false), false);
        this.tileSet[0][3] = new SpriteAnimation(ImageCache.createSprite(851991, false), false);
        this.tileSet[0][4] = new SpriteAnimation(ImageCache.createSprite(852002, false), false);
        this.tileSet[0][5] = new SpriteAnimation(ImageCache.createSprite(851989, false), false);
        this.tileSet[0][6] = new SpriteAnimation(ImageCache.createSprite(852016, false), false);
        this.tileSet[0][7] = new SpriteAnimation(ImageCache.createSprite(851994, false), false);
        this.tileSet[1][0] = new SpriteAnimation(ImageCache.createSprite(851984, false), false);
        this.tileSet[1][1] = new SpriteAnimation(ImageCache.createSprite(852005, false), false);
        this.tileSet[1][2] = new SpriteAnimation(ImageCache.createSprite(851998, false), false);
        this.tileSet[1][3] = new SpriteAnimation(ImageCache.createSprite(851987, false), false);
        this.tileSet[1][4] = new SpriteAnimation(ImageCache.createSprite(852021, false), false);
        this.tileSet[1][5] = new SpriteAnimation(ImageCache.createSprite(851992, false), false);
        this.tileSet[1][6] = new SpriteAnimation(ImageCache.createSprite(852019, false), false);
        this.tileSet[1][7] = new SpriteAnimation(ImageCache.createSprite(852009, false), false);
        this.tileSet[2][0] = new SpriteAnimation(ImageCache.createSprite(851995, false), false);
        this.tileSet[2][1] = new SpriteAnimation(ImageCache.createSprite(852007, false), false);
        this.tileSet[2][2] = new SpriteAnimation(ImageCache.createSprite(852027, false), false);
        this.tileSet[2][3] = new SpriteAnimation(ImageCache.createSprite(851986, false), false);
        this.tileSet[2][4] = new SpriteAnimation(ImageCache.createSprite(852014, false), false);
        this.tileSet[2][5] = new SpriteAnimation(ImageCache.createSprite(852004, false), false);
        this.marker = new SpriteAnimation(ImageCache.createSprite(852022, false), false);
    }

    /**
     * Enters a state and runs its one-time setup, then, for every state, clears host input and
     * refreshes the soft keys.
     */
    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0:
                this.host.showDialog(12, AppCanvas.readString(131080), AppCanvas.readString(196614));
                // Game start: 60000 ms on the clock and a 3 by 3 grid.
                this.host.setTimeLimit(60000);
                this.cols = 3;
                this.rows = 3;
                this.score = 0;
                break;
            case 1:
                // endRow is drawn independently of startRow, so the exit can sit on any row of the
                // last column.
                this.startRow = GameCanvas2.randomInt(this.rows);
                this.endCol = this.cols - 1;
                this.endRow = GameCanvas2.randomInt(this.rows);
                int row = 0;
                int col = 0;
                int dir = 0;
                int newDir = 0;

                // Every active cell first gets a random shape; cells off the carved route keep it.
                while (row < this.rows) {
                    for (col = 0; col < this.cols; ++col) {
                        this.cells[row][col] = GameCanvas2.randomInt(6);
                        this.path[row][col] = -1;
                    }

                    ++row;
                }

                row = this.startRow;
                col = 0;
                // The entry cell counts as entered moving right, so leaving it to the right needs
                // a straight.
                this.path[row][col] = 3;

                // Carve a random route from the entry to the exit, backing up at dead ends.
                for (dir = GameCanvas2.randomInt(4); col != this.endCol || row != this.endRow; dir = newDir) {
                    newDir = dir;

                    // Tries four directions, starting at newDir and turning by one each time as
                    // (newDir + 1) mod 4; i == 4 means all four failed.
                    for (int i = 0; i <= 4; ++i) {
                        if (i == 4) {
                            // Dead end: step back against the direction this cell was entered. The
                            // cell stays marked in path, so it is not tried again.
                            int back = this.path[row][col];
                            col -= directions[back << 1];
                            row -= directions[(back << 1) + 1];
                        } else {
                            int nx = directions[newDir << 1];
                            int ny = directions[(newDir << 1) + 1];
                            // The neighbour must lie inside the active grid and must not already
                            // be on the route.
                            if (col + nx >= 0 && col + nx < this.cols && row + ny >= 0 && row + ny < this.rows && this.path[row + ny][col + nx] == -1) {
                                // Leaving in the direction the cell was entered needs a straight
                                // (0 or 1), and any turn needs a corner (2 to 5), each in a random
                                // orientation. Example: entered moving right (3) and leaving down
                                // (1) gives a corner.
                                if (newDir == this.path[row][col]) {
                                    this.cells[row][col] = 0 + GameCanvas2.randomInt(2);
                                } else {
                                    this.cells[row][col] = 2 + GameCanvas2.randomInt(4);
                                }

                                col += nx;
                                row += ny;
                                this.path[row][col] = newDir;
                                // The exit cell must lead right into the exit piece, so it is a
                                // straight only if it was entered moving right.
                                if (col == this.endCol && row == this.endRow) {
                                    if (newDir == 3) {
                                        this.cells[row][col] = 0 + GameCanvas2.randomInt(2);
                                    } else {
                                        this.cells[row][col] = 2 + GameCanvas2.randomInt(4);
                                    }
                                }

                                // Picks a random heading for the next cell; the break ends the
                                // direction tries.
                                newDir = GameCanvas2.randomInt(4);
                                break;
                            }

                            ++newDir;
                            newDir %= 4;
                        }
                    }
                }

                // isPathBroken returns true when the board already connects, so orientations are
                // re-rolled until it does not. Each cell stays a straight or a corner, so rotating
                // the carved cells back can always connect the route.
                while (this.isPathBroken()) {
                    for (row = 0; row < this.rows; ++row) {
                        for (col = 0; col < this.cols; ++col) {
                            if (this.cells[row][col] == 0 || this.cells[row][col] == 1) {
                                this.cells[row][col] = 0 + GameCanvas2.randomInt(2);
                            } else {
                                this.cells[row][col] = 2 + GameCanvas2.randomInt(4);
                            }
                        }
                    }
                }

                this.cursorCol = 0;
                this.cursorRow = 0;
                break;
            case 2:
                // The flow starts at the entry cell moving right; stepCol = -1 defers the first
                // step until the entry animation ends.
                this.flowing = true;
                this.walkCol = 0;
                this.walkRow = this.startRow;
                this.stepCol = -1;
                this.walkDir = 3;

                for (row = 0; row < this.rows; ++row) {
                    for (col = 0; col < this.cols; ++col) {
                        // Drops last round's fill copies so unfilled cells draw their idle sprite.
                        this.placed[row][col] = null;
                    }
                }

                // The shared entry, exit and marker animations are advanced in place rather than
                // copied, so they are rewound here.
                this.tileSet[1][6].setFrameIndex(0);
                this.tileSet[1][7].setFrameIndex(0);
                this.marker.setFrameIndex(0);
                break;
            case 3:
                // flowing is true here only if the flow reached the exit, or if the cheat forced it.
                if (this.flowing) {
                    this.score += 5;
                    this.host.addTime(10000);
                    ++this.tick;
                    if (this.tick >= 1) {
                        this.tick = 0;
                        // Growth alternates: rows grow while fewer than cols, otherwise cols grow.
                        // 3 by 3 becomes 3 rows by 4 columns, then 4 by 4, then 4 by 5, and so on
                        // up to 10 by 10, where neither grows.
                        if (this.rows < this.cols && this.rows < 10) {
                            ++this.rows;
                        } else if (this.cols < 10) {
                            ++this.cols;
                        }
                    }
                }
                break;
            case 4:
                // Falls through to default, which does nothing.
                this.host.submitScore(this.score);
            default:
        }

        this.host.clearInput();
        this.updateHud();
    }

    /**
     * Advances one frame of dt milliseconds; returns 2 only when a reset request arrives in state
     * 4, otherwise 0.
     */
    public final int update(int dt) {
        if (this.resetPending) {
            this.resetPending = false;
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 4) {
                return 2;
            }
        }

        int code = 0;
        // Runs down in every state; paint reads it only outside state 2.
        this.moveTimer -= dt;
        if (this.state == 1) {
            // When updateTimer returns 3, the flow starts whether or not the board is solved.
            if ((code = this.host.updateTimer(dt)) == 3) {
                this.setState(2);
            } else if (code == 0 || code == 1) {
                // The cheat flag sets flowing, so state 3 awards the round and grows the grid.
                if (this.host.cheatRequested) {
                    this.host.cheatRequested = false;
                    this.flowing = true;
                    this.setState(3);
                }

                // Bits 4, 8, 1 and 2 move the cursor up, down, left and right. Without a move
                // (lastKey 0 or bit 16 set), the cursor tile rotates instead.
                if (this.host.lastKey != 0 && (this.host.keyState & 16) == 0) {
                    if ((this.host.keyState & 4) != 0) {
                        if (this.cursorRow > 0) {
                            --this.cursorRow;
                            // A 200 ms slide; slideY = 1 puts the view's focus one tile below the
                            // new cell, at the old one, at the start of the slide.
                            this.moveTimer = 200;
                            this.slideX = 0;
                            this.slideY = 1;
                        }
                    } else if ((this.host.keyState & 8) != 0) {
                        if (this.cursorRow < this.rows - 1) {
                            ++this.cursorRow;
                            this.moveTimer = 200;
                            this.slideX = 0;
                            this.slideY = -1;
                        }
                    } else if ((this.host.keyState & 1) != 0) {
                        if (this.cursorCol > 0) {
                            --this.cursorCol;
                            this.moveTimer = 200;
                            this.slideX = 1;
                            this.slideY = 0;
                        }
                    } else if ((this.host.keyState & 2) != 0) {
                        if (this.cursorCol < this.cols - 1) {
                            ++this.cursorCol;
                            this.moveTimer = 200;
                            this.slideX = -1;
                            this.slideY = 0;
                        }
                    }
                } else {
                    // Corners step clockwise 2 to 3 to 4 to 5 and back to 2; straights swap
                    // between 0 and 1.
                    if (this.cells[this.cursorRow][this.cursorCol] > 1) {
                        int tmpR = this.cursorRow;
                        int tmpC = this.cursorCol;
                        ++this.cells[tmpR][tmpC];
                        if (this.cells[this.cursorRow][this.cursorCol] > 5) {
                            this.cells[this.cursorRow][this.cursorCol] = 2;
                        }
                    } else if (this.cells[this.cursorRow][this.cursorCol] == 1) {
                        this.cells[this.cursorRow][this.cursorCol] = 0;
                    } else {
                        this.cells[this.cursorRow][this.cursorCol] = 1;
                    }

                    // A rotation that completes the route starts the flow at once.
                    if (this.isPathBroken()) {
                        this.setState(2);
                    }
                }

                this.host.clearInput();
            }
        } else if (this.state == 2) {
            if (this.flowing) {
                // The entry animation plays first; no cell fills until it finishes.
                this.tileSet[1][6].advance(dt);
                if (this.tileSet[1][6].isFinished()) {
                    // First step after the entry animation: the entry cell becomes the cell to
                    // fill, and advancePath finds where it leads.
                    if (this.stepCol < 0) {
                        this.stepCol = this.walkCol;
                        this.stepRow = this.walkRow;
                        if (this.advancePath()) {
                            this.flowing = false;
                        }
                    }

                    if (this.flowing) {
                        if (this.placed[this.stepRow][this.stepCol] == null) {
                            // Picks the fill row from the shape and from walkDir, which already
                            // holds the exit direction. Row 2 is used for shape 5 leaving up,
                            // shape 3 leaving down, and any other shape leaving left or up; row 1
                            // otherwise. Example: a vertical straight (0) with the flow leaving up
                            // uses row 2.
                            int idx = 1;
                            if (this.cells[this.stepRow][this.stepCol] == 5) {
                                if (this.walkDir == 0) {
                                    idx = 2;
                                }
                            } else if (this.cells[this.stepRow][this.stepCol] == 3) {
                                if (this.walkDir == 1) {
                                    idx = 2;
                                }
                            } else if (this.walkDir == 2 || this.walkDir == 0) {
                                idx = 2;
                            }

                            // copy gives this cell an animation state of its own, separate from
                            // the shared template.
                            this.placed[this.stepRow][this.stepCol] = this.tileSet[idx][this.cells[this.stepRow][this.stepCol]].copy();
                        }

                        this.placed[this.stepRow][this.stepCol].advance(dt);
                        // Once this cell has filled, the flow either has just left the exit cell
                        // or moves on to the next cell.
                        if (this.placed[this.stepRow][this.stepCol].isFinished()) {
                            // (endCol + 1, endRow) can be reached only by leaving the exit cell
                            // moving right, where the exit piece sits.
                            if (this.walkCol == this.endCol + 1 && this.walkRow == this.endRow) {
                                this.tileSet[1][7].advance(dt);
                                if (this.tileSet[1][7].isFinished()) {
                                    this.setState(3);
                                }
                            } else {
                                this.stepCol = this.walkCol;
                                this.stepRow = this.walkRow;
                                // A misfit or off-grid next cell stops the flow before any fill
                                // copy is made for it.
                                if (this.advancePath()) {
                                    this.flowing = false;
                                }
                            }
                        }
                    }
                }
            } else {
                // Broken route: the marker plays, then state 3 is entered with flowing false, so
                // nothing is scored.
                this.marker.advance(dt);
                if (this.marker.isFinished()) {
                    this.setState(3);
                }
            }
        } else if (this.state == 3) {
            // After scoring, a return of 3 from updateTimer(1) ends the game; otherwise a new board
            // is built.
            if (this.host.updateTimer(1) == 3) {
                this.setState(4);
            } else {
                this.setState(1);
            }
        }

        return 0;
    }

    /**
     * Walks the current tiles from the entry as the flow would. It returns true only when the walk
     * passes through the exit cell and leaves it moving right, that is when the route is complete.
     * It returns false as soon as advancePath reports a misfit or a step off the grid. It
     * overwrites the walk and step fields.
     */
    private boolean isPathBroken() {
        this.walkCol = 0;
        this.walkRow = this.startRow;
        this.walkDir = 3;
        this.stepCol = this.walkCol;
        this.stepRow = this.walkRow;
        if (this.advancePath()) {
            return false;
        } else {
            while (this.stepCol != this.endCol || this.stepRow != this.endRow) {
                this.stepCol = this.walkCol;
                this.stepRow = this.walkRow;
                if (this.advancePath()) {
                    return false;
                }
            }

            return this.walkDir == 3;
        }
    }

    /**
     * Draws the grid in states 1, 2 and 4 and keeps the focus cell centred when the grid is larger
     * than the view; states 0 and 3 show only the background.
     */
    public final void paint(Graphics g) {
        int screenWidth = AppCanvas.getScreenWidth();
        int screenHeight = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(g, 0, 0, screenWidth, screenHeight, 12314591, 15989992, 2);
        if (this.state != 0 && this.state != 3) {
            this.tileSet[0][0].setFrameIndex(0);
            // Tile size in pixels comes from part 0 of frame 0 of the first idle sprite and is
            // used as the cell pitch for every sprite.
            Bounds tmp = this.tileSet[0][0].findPartById(0);
            int upperLeftX = tmp.width;
            int upperLeftY = this.tileSet[0][0].findPartById(0).height;
            int baseX = 0;
            int baseY = 0;
            int offsetX;
            int offsetY;
            if (this.state != 2) {
                // Focus point in pixels from the grid origin: the cursor, shifted toward its
                // previous cell while moveTimer runs. Example: after moving right with 100 ms
                // left, x gains -w * 100 / 200, half a tile back to the left.
                offsetX = this.cursorCol * upperLeftX;
                offsetY = this.cursorRow * upperLeftY;
                if (this.moveTimer > 0) {
                    offsetX += upperLeftX * this.slideX * this.moveTimer / 200;
                    offsetY += upperLeftY * this.slideY * this.moveTimer / 200;
                }
            } else {
                // During the flow, the view follows the walk cell.
                offsetX = this.walkCol * upperLeftX;
                offsetY = this.walkRow * upperLeftY;
            }

            // Columns that fit after reserving two for the entry and exit pieces, forced odd so
            // the focus cell can sit in the middle. Example: a 176-pixel screen with 20-pixel
            // tiles gives 8 - 2 = 6, lowered to 5.
            int maxCols = screenWidth / upperLeftX - 2;
            if (maxCols % 2 == 0) {
                --maxCols;
            }

            // Rows use the full play-area height and are also forced odd.
            int maxRows = (this.host.getPlayAreaBottom() - this.host.getPlayAreaTop()) / upperLeftY;
            if (maxRows % 2 == 0) {
                --maxRows;
            }

            // A grid that fits is centred; >> binds after the subtraction, so this halves the
            // spare width.
            baseX = screenWidth - this.cols * upperLeftX >> 1;
            baseY = this.host.getPlayAreaTop() + (this.host.getPlayAreaBottom() - this.host.getPlayAreaTop() - (this.rows - 1) * upperLeftY >> 1);
            // A wider grid scrolls: the focus cell is drawn at the screen centre, with its offset
            // clamped between maxCols / 2 and cols - maxCols / 2 - 1 tiles so the view stops at
            // the grid edges. Example: maxCols 5, cols 7 and w 20 clamp offsetX to 40..80 pixels.
            if (this.cols > maxCols) {
                baseX = (screenWidth - upperLeftX >> 1) - Math.min(Math.max((maxCols >> 1) * upperLeftX, offsetX), (this.cols - (maxCols >> 1) - 1) * upperLeftX);
            }

            if (this.rows > maxRows) {
                // Same clamp vertically; the next line turns it into the grid's top so the focus
                // row lands at the middle of the play area.
                baseY = Math.min(Math.max((maxRows >> 1) * upperLeftY, offsetY), (this.rows - (maxRows >> 1) - 1) * upperLeftY);
                baseY = this.host.getPlayAreaTop() + (this.host.getPlayAreaBottom() - this.host.getPlayAreaTop() >> 1) - baseY;
            }

            int row;
            int col;
            if (this.state != 2) {
                for (row = 0; row < this.rows; ++row) {
                    for (col = 0; col < this.cols; ++col) {
                        // The cursor cell is skipped here and drawn last with frame 1 instead of
                        // frame 0, so it appears on top.
                        if (col != this.cursorCol || row != this.cursorRow) {
                            this.tileSet[0][this.cells[row][col]].setFrameIndex(0);
                            this.tileSet[0][this.cells[row][col]].draw(g, baseX + col * upperLeftX, baseY + row * upperLeftY);
                        }
                    }
                }

                // The entry piece goes one tile left of column 0 and the exit piece one tile right
                // of the last column.
                this.tileSet[0][6].draw(g, baseX - upperLeftX, baseY + this.startRow * upperLeftY);
                this.tileSet[0][7].draw(g, baseX + this.cols * upperLeftX, baseY + this.endRow * upperLeftY);
                this.tileSet[0][this.cells[this.cursorRow][this.cursorCol]].setFrameIndex(1);
                this.tileSet[0][this.cells[this.cursorRow][this.cursorCol]].draw(g, baseX + this.cursorCol * upperLeftX, baseY + this.cursorRow * upperLeftY);
            } else {
                // During the flow, the entry and exit use their animated row-1 sprites.
                this.tileSet[1][6].draw(g, baseX - upperLeftX, baseY + this.startRow * upperLeftY);
                this.tileSet[1][7].draw(g, baseX + this.cols * upperLeftX, baseY + this.endRow * upperLeftY);

                for (row = 0; row < this.rows; ++row) {
                    for (col = 0; col < this.cols; ++col) {
                        // Filled cells draw their own animation copy; the rest use the idle
                        // sprite.
                        if (this.placed[row][col] != null) {
                            this.placed[row][col].draw(g, baseX + col * upperLeftX, baseY + row * upperLeftY);
                        } else {
                            this.tileSet[0][this.cells[row][col]].setFrameIndex(0);
                            this.tileSet[0][this.cells[row][col]].draw(g, baseX + col * upperLeftX, baseY + row * upperLeftY);
                        }
                    }
                }

                if (!this.flowing) {
                    // row and col are reused here as pixel x and y. The marker sits half a tile
                    // back against walkDir, on the edge between the last filled cell and the cell
                    // the flow could not enter; for a walk moving up (0) it moves down half a
                    // tile.
                    row = baseX + this.walkCol * upperLeftX;
                    col = baseY + this.walkRow * upperLeftY;
                    switch (this.walkDir) {
                        case 0:
                            col += upperLeftY >> 1;
                            break;
                        case 1:
                            col -= upperLeftY >> 1;
                            break;
                        case 2:
                            row += upperLeftX >> 1;
                            break;
                        case 3:
                            row -= upperLeftX >> 1;
                    }

                    this.marker.draw(g, row, col);
                }
            }

        }
    }

    public final void updateHud() {
        AppCanvas.resetSoftKeys();
        // State 1 falls through and sets soft keys 0 and 9; states 2 and 3 set only 9; other
        // states get none after the reset.
        switch (this.state) {
            case 1:
                AppCanvas.setSoftKey(0, 0);
            case 2:
            case 3:
                AppCanvas.setSoftKey(9, 0);
            default:
        }
    }

    /**
     * Takes effect on the next update.
     */
    public final void requestReset() {
        this.resetPending = true;
    }

    // Moves one tile along the pipe; true when the flow leaves the grid or meets a pipe that does not fit.
    private boolean advancePath() {
        // A move returns false after stepping walk to the neighbour the current tile leads to,
        // with walkDir set to the new heading. Each entry direction accepts three shapes; for
        // example, moving right (3), shape 1 goes on, 5 turns up and 4 turns down. A walk already
        // off the grid is reported as blocked.
        if (this.walkCol >= 0 && this.walkCol < this.cols && this.walkRow >= 0 && this.walkRow < this.rows) {
            switch (this.walkDir) {
                case 0:
                    if (this.cells[this.walkRow][this.walkCol] == 0) {
                        --this.walkRow;
                        this.walkDir = 0;
                    } else if (this.cells[this.walkRow][this.walkCol] == 4) {
                        --this.walkCol;
                        this.walkDir = 2;
                    } else {
                        if (this.cells[this.walkRow][this.walkCol] != 3) {
                            return true;
                        }

                        ++this.walkCol;
                        this.walkDir = 3;
                    }
                    break;
                case 1:
                    if (this.cells[this.walkRow][this.walkCol] == 0) {
                        ++this.walkRow;
                        this.walkDir = 1;
                    } else if (this.cells[this.walkRow][this.walkCol] == 5) {
                        --this.walkCol;
                        this.walkDir = 2;
                    } else {
                        if (this.cells[this.walkRow][this.walkCol] != 2) {
                            return true;
                        }

                        ++this.walkCol;
                        this.walkDir = 3;
                    }
                    break;
                case 2:
                    if (this.cells[this.walkRow][this.walkCol] == 1) {
                        --this.walkCol;
                        this.walkDir = 2;
                    } else if (this.cells[this.walkRow][this.walkCol] == 2) {
                        --this.walkRow;
                        this.walkDir = 0;
                    } else {
                        if (this.cells[this.walkRow][this.walkCol] != 3) {
                            return true;
                        }

                        ++this.walkRow;
                        this.walkDir = 1;
                    }
                    break;
                case 3:
                    if (this.cells[this.walkRow][this.walkCol] == 1) {
                        ++this.walkCol;
                        this.walkDir = 3;
                    } else if (this.cells[this.walkRow][this.walkCol] == 5) {
                        --this.walkRow;
                        this.walkDir = 0;
                    } else {
                        if (this.cells[this.walkRow][this.walkCol] != 4) {
                            return true;
                        }

                        ++this.walkRow;
                        this.walkDir = 1;
                    }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns 3 only while the board is being solved (state 1), 0 otherwise.
     */
    public final int getResultCode() {
        return this.state == 1 ? 3 : 0;
    }

    /**
     * The null check covers row 2, which fills only six of its eight slots.
     */
    public final void releaseTiles() {
        for (int i = 0; i < this.tileSet.length; ++i) {
            for (int j = 0; j < this.tileSet[i].length; ++j) {
                if (this.tileSet[i][j] != null) {
                    this.tileSet[i][j].release();
                }
            }
        }

        this.marker.release();
    }
}
