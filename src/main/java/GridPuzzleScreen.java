/*
 * Runs a timed copying puzzle on a 4 by 4 grid: a random board of kinds 1 to 3 is generated into
 * cells, and the player rebuilds it in savedCells by moving a cursor or tapping a cell and then
 * picking a kind from an icon menu. setState does each state's entry work, handleKey drives input
 * and countdowns each frame, and paint draws from the same fields. State 0 shows the intro. States
 * 1 (editing) and 2 (menu for one cell) alternate. State 3 shows the result for 1000 ms and then
 * returns to 1 with a new board, and state 4 ends the game when time runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class GridPuzzleScreen
{
    private GameCanvas2 canvas;

    /**
     * Current state, 0 to 4; change it through setState so the entry work, input clearing and soft
     * keys run with it.
     */
    int state;
    public int score;
    /**
     * Set by requestStart and consumed by the next handleKey call.
     */
    boolean pending;

    /**
     * The generated board, one byte per cell at row * 4 + column, holding 0 for empty or a kind
     * from 1 to 3.
     */
    byte[] cells = new byte[16];
    /**
     * The player's answer in the same layout and values; zeroed after each new board is generated
     * and compared with cells on submit.
     */
    byte[] savedCells = new byte[16];

    /**
     * Result of the last submit; state 3 reads it for scoring and to choose sprites[0] or
     * sprites[1].
     */
    boolean solved;
    /**
     * Cursor column and row used in state 1, each kept in 0 to 3 by wrapping.
     */
    int cursorX;
    int cursorY;
    /**
     * Cell the menu edits in state 2, as row * 4 + column, or -1 when none is chosen.
     */
    private int cursorIndex;

    SpriteAnimation[] sprites;
    SpriteAnimation hintSprite;
    SpriteAnimation cellSprite;
    SpriteAnimation tileSprite;
    SpriteAnimation boardSprite;

    MenuList menu;

    /**
     * Set on entering state 2 so that the following setState(1) keeps the current board instead of
     * generating a new one.
     */
    private boolean paused;

    /**
     * Time left to show the result in state 3, counted down by handleKey.
     */
    int timer;

    /**
     * Rounds solved since the last state 0; being static it is shared by every instance, and it
     * decides how many cells a new board fills.
     */
    private static int roundCount;

    public GridPuzzleScreen(final GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void load() {
        // sprites[0] and [1] are played over the result and carry no picture. cellSprite draws a
        // cell of the answer grid and tileSprite a cell of the board to copy. boardSprite draws the
        // kinds, frame i standing for menu row i.
        this.sprites = new SpriteAnimation[2];
        this.sprites[0] = new SpriteAnimation(ImageCache.createSprite(-1, false), false);
        this.sprites[1] = new SpriteAnimation(ImageCache.createSprite(-1, false), false);
        this.hintSprite = new SpriteAnimation(ImageCache.createSprite(65620, false), false);
        this.cellSprite = new SpriteAnimation(ImageCache.createSprite(65585, false), false);
        this.tileSprite = new SpriteAnimation(ImageCache.createSprite(65747, false), false);
        this.boardSprite = new SpriteAnimation(ImageCache.createSprite(65802, false), false);
        this.menu = new MenuList();
        this.menu.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 4, 3);
        this.menu.setStyle(MenuList.STYLE_FRAME);
        this.menu.pressKeys[0] = 0;
        this.menu.pressKeys[1] = 9;
        this.menu.disabled = true;
        // Menu rows 0 to 3 stand for kinds 3, 2, 1 and 0, as handleKey stores them.
        for (int i = 0; i < 4; ++i) {
            final SpriteAnimation item = this.boardSprite.copy();
            item.setFrameIndex(i);
            this.menu.setWidgetItem(i, 0, null, item, -1);
        }
        // The menu spans the whole width and the height above the soft keys.
        this.menu.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
    }

    /**
     * Stores the new state and runs its entry work, then clears input and refreshes the soft keys,
     * so keys pressed before any state change are dropped.
     */
    public final void setState(final int state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                // Entering state 0 starts a 60000 limit and resets the score and the round
                // counter.
                this.canvas.showDialog(19, AppCanvas.readString(131082), AppCanvas.readString(196614));
                this.canvas.setTimeLimit(60000);
                this.score = 0;
                GridPuzzleScreen.roundCount = 0;
                this.paused = false;
                break;
            }
            case 1: {
                // A new board is built only when not coming back from the cell menu.
                if (!this.paused) {
                    this.menu.scrollToItem(0);
                    int placed = 0;
                    int targetCount = 5;
                    // Each row of Difficulty.pairTable whose second value is at most roundCount
                    // sets targetCount to its first value, so the last such row wins; if no row
                    // matches, 5 stays.
                    for (int i = 0; i < Difficulty.pairTable.length; ++i) {
                        if (GridPuzzleScreen.roundCount >= Difficulty.pairTable[i][1]) {
                            targetCount = Difficulty.pairTable[i][0];
                        }
                    }
                    // Generate random boards until the required number of cells is filled
                    while (placed != targetCount) {
                        for (byte row = 0; row < 4; ++row) {
                            for (byte col = 0; col < 4; ++col) {
                                final int cell = (row << 2) + col;
                                // A draw of 3 always leaves the cell empty; draws 0, 1 and 2
                                // become kinds 3, 1 and 2 only if the neighbour rules below allow,
                                // else the cell is left empty.
                                final int kind = GameCanvas2.randomInt(4);
                                if (kind == 0) {
                                    // Kind 3 needs column 1 or 2, a left neighbour that isn't 3,
                                    // and zero in savedCells on both sides; column 0 keeps blocked
                                    // true, and column 3 fails the right-hand test.
                                    boolean blocked = true;
                                    if (col > 0 && this.cells[cell - 1] != 3) {
                                        blocked = cell % 4 - 1 < 0 || this.savedCells[cell - 1] != 0;
                                        if (!blocked) {
                                            blocked = cell % 4 + 1 >= 4 || this.savedCells[cell + 1] != 0;
                                        }
                                    }
                                    if (blocked) {
                                        this.cells[cell] = 0;
                                    }
                                    else {
                                        this.cells[cell] = 3;
                                    }
                                }
                                else if (kind == 1) {
                                    // Kind 1 is refused right after a 2, or two cells after a 1 or
                                    // a 2; for example, in a row starting 1, 0, x, the x cannot
                                    // become 1.
                                    if (col - 1 > -1 && this.cells[cell - 1] == 2) {
                                        this.cells[cell] = 0;
                                    }
                                    else if (col - 2 > -1 && (this.cells[cell - 2] == 1 || this.cells[cell - 2] == 2)) {
                                        this.cells[cell] = 0;
                                    }
                                    else {
                                        this.cells[cell] = 1;
                                    }
                                }
                                else if (kind == 2) {
                                    // Kind 2 mirrors the rule: it is refused right after a 1, or
                                    // two cells after a 1 or a 2.
                                    if (col - 1 > -1 && this.cells[cell - 1] == 1) {
                                        this.cells[cell] = 0;
                                    }
                                    else if (col - 2 > -1 && (this.cells[cell - 2] == 1 || this.cells[cell - 2] == 2)) {
                                        this.cells[cell] = 0;
                                    }
                                    else {
                                        this.cells[cell] = 2;
                                    }
                                }
                                else {
                                    this.cells[cell] = 0;
                                }
                            }
                        }
                        // Counts the filled cells; the whole board is redrawn until the count
                        // equals targetCount exactly, so a target of 5 needs exactly 5 non-zero
                        // cells.
                        placed = 0;
                        for (int j = 0; j < this.cells.length; ++j) {
                            if (this.cells[j] != 0) {
                                ++placed;
                            }
                        }
                    }
                    this.solved = false;
                    // The cursor starts on the top-left cell, with no cell being edited.
                    this.cursorX = (this.cursorY = 0);
                    this.cursorIndex = -1;
                    for (byte i = 0; i < this.cells.length; ++i) {
                        this.savedCells[i] = 0;
                    }
                    // Rewinds both result animations for the next state 3.
                    this.sprites[0].setFrameIndex(0);
                    this.sprites[1].setFrameIndex(0);
                }
                this.paused = false;
                break;
            }
            case 2: {
                this.paused = true;
                break;
            }
            case 3: {
                // The result stays on screen for 1000, counted down in handleKey.
                this.timer = 1000;
                if (this.solved) {
                    // A solved board scores 7, adds 10000 of time and counts a round; an unsolved
                    // one removes 5000.
                    this.score += 7;
                    this.canvas.addTime(10000);
                    ++GridPuzzleScreen.roundCount;
                    break;
                }
                this.canvas.removeTime(5000);
                break;
            }
            case 4: {
                // State 4 hands the final score to the canvas once, on entry.
                this.canvas.submitScore(this.score);
                break;
            }
        }
        this.canvas.clearInput();
        this.updateMenu();
    }

    /**
     * Runs one frame. Pending first starts play from state 0 or ends from state 4, then the
     * current state's input or countdown acts. It returns 2 only when pending is seen in state 4,
     * and 0 otherwise.
     */
    public final int handleKey(int elapsed) {
        if (this.pending) {
            this.pending = false;
            if (this.state == 0) {
                this.setState(1);
            }
            else if (this.state == 4) {
                return 2;
            }
        }
        if (this.state == 1) {
            // updateTimer returning 3 means time is up, which ends the game; only results 0 and 1
            // let input through, and any other result returns at once without clearing input.
            final int input = this.canvas.updateTimer(elapsed);
            if (input == 3) {
                this.setState(4);
                return 0;
            }
            if (input != 0 && input != 1) {
                return 0;
            }
            int column = this.cursorX;
            int row = this.cursorY;
            // Bit 0x1 of pointerFlags marks a tap, tested against the grid that paint draws: a
            // width of 240 with cells 30 wide gives left 120 - 60 = 60, and a height of 320 gives
            // top 160 + 20 = 180.
            if ((this.canvas.pointerFlags & 0x1) != 0x0) {
                final int width = AppCanvas.getScreenWidth();
                final int height = AppCanvas.getSoftKeyTop();
                final int boundsWidth = this.cellSprite.getBoundsWidth();
                final int boundsHeight = this.cellSprite.getBoundsHeight();
                for (int left = (width >> 1) - (boundsWidth << 2 >> 1), top = (height >> 1) + (height >> 4), l = 0; l < this.cells.length; ++l) {
                    final int cellX = l % 4;
                    final int cellY = l / 4;
                    if (this.canvas.pointerX >= left + boundsWidth * cellX && this.canvas.pointerX < left + boundsWidth * (cellX + 1) && this.canvas.pointerY >= top + boundsHeight * cellY && this.canvas.pointerY < top + boundsHeight * (cellY + 1)) {
                        column = cellX;
                        row = cellY;
                        this.cursorIndex = l;
                        // A tap on a cell selects it and opens the menu for it straight away.
                        this.setState(2);
                    }
                }
            }
            // The board is checked when soft key 0 submits it. It is solved only if every answer
            // matches the generated cell.
            if (this.canvas.lastKey == 0) {
                this.solved = true;
                for (int i = 0; i < this.cells.length; ++i) {
                    if (this.cells[i] != this.savedCells[i]) {
                        this.solved = false;
                        break;
                    }
                }
                this.setState(3);
            }
            else if ((this.canvas.keyState & 0x10) != 0x0) {
                this.cursorIndex = (this.cursorY << 2) + this.cursorX;
                this.setState(2);
            }
            else if ((this.canvas.keyState & 0x4) != 0x0) {
                if (--row < 0) {
                    row = 3;
                }
            }
            else if ((this.canvas.keyState & 0x8) != 0x0) {
                if (++row > 3) {
                    row = 0;
                }
            }
            else if ((this.canvas.keyState & 0x1) != 0x0) {
                if (--column < 0) {
                    column = 3;
                }
            }
            else if ((this.canvas.keyState & 0x2) != 0x0 && ++column > 3) {
                column = 0;
            }
            this.cursorX = column;
            this.cursorY = row;
        }
        else if (this.state == 2) {
            // The menu animates every frame while it is open.
            this.menu.update(elapsed);
            final int input = this.canvas.updateTimer(elapsed);
            if (input == 3) {
                this.setState(4);
                return 0;
            }
            if (input == 0 || input == 1) {
                // Unless soft key 0 or fire is pressed, left and right keys go to the menu
                // as keypad codes 52 and 54.
                if (this.canvas.lastKey != 0 && (this.canvas.keyState & 0x10) == 0x0) {
                    if ((this.canvas.keyState & 0x1) != 0x0) {
                        this.menu.handleKey(52, 0);
                    }
                    else if ((this.canvas.keyState & 0x2) != 0x0) {
                        this.menu.handleKey(54, 0);
                    }
                }
                else {
                    // Row 3 writes 0, which clears the cell.
                    if (this.menu.selectedIndex == 0) {
                        this.savedCells[this.cursorIndex] = 3;
                    }
                    else if (this.menu.selectedIndex == 1) {
                        this.savedCells[this.cursorIndex] = 2;
                    }
                    else if (this.menu.selectedIndex == 2) {
                        this.savedCells[this.cursorIndex] = 1;
                    }
                    else if (this.menu.selectedIndex == 3) {
                        this.savedCells[this.cursorIndex] = 0;
                    }
                    this.cursorIndex = -1;
                    // Returning to state 1 keeps the board, because entering state 2 set paused.
                    this.setState(1);
                }
                // Input is cleared here because this path returns before the shared clear at the
                // end of the method.
                this.canvas.clearInput();
                return 0;
            }
            return 0;
        }
        else {
            // Only state 3 has work here; states 0 and 4 wait for pending.
            if (this.state != 3) {
                return 0;
            }
            this.sprites[0].advance(elapsed);
            this.sprites[1].advance(elapsed);
            this.timer -= elapsed;
            // When the result time runs out, setState(1) builds the next board, because paused is
            // false after a result.
            if (this.timer <= 0) {
                this.setState(1);
            }
        }
        this.canvas.clearInput();
        return 0;
    }

    /**
     * Draws the background every frame; from state 1 on it draws both grids, then the cursor, the
     * menu or the result on top, depending on the state.
     */
    public final void paint(final Graphics g) {
        final int width = AppCanvas.getScreenWidth();
        final int height = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(g, 0, 0, width, height, 12314591, 15989992, 2);
        if (this.state == 0) {
            return;
        }
        // The answer grid sits where handleKey looks for taps; the board to copy sits the same
        // distance above the vertical centre. Both show a kind as the menu row that picks it.
        final int boundsWidth = this.cellSprite.getBoundsWidth();
        final int boundsHeight = this.cellSprite.getBoundsHeight();
        final int left = (width >> 1) - (boundsWidth << 2 >> 1);
        final int top = (height >> 1) + (height >> 4);
        final int tileWidth = this.tileSprite.getBoundsWidth();
        final int tileHeight = this.tileSprite.getBoundsHeight();
        // boardLeft centres four tiles, and boardTop puts the board's bottom edge at height / 2 -
        // height / 16, mirroring the answer grid's top at height / 2 + height / 16.
        final int boardLeft = (width >> 1) - (tileWidth << 1);
        final int boardTop = (height >> 1) - (height >> 4) - (tileHeight << 2);
        for (int i = 0; i < this.cells.length; ++i) {
            // Empty cells show only the background tile.
            this.tileSprite.draw(g, boardLeft + tileWidth * (i % 4), boardTop + tileHeight * (i / 4));
            if (this.cells[i] != 0) {
                this.boardSprite.setFrameIndex(3 - this.cells[i]);
                this.boardSprite.draw(g, boardLeft + tileWidth * (i % 4), boardTop + tileHeight * (i / 4));
            }
            this.cellSprite.draw(g, left + boundsWidth * (i % 4), top + boundsHeight * (i / 4));
            if (this.savedCells[i] != 0) {
                this.boardSprite.setFrameIndex(3 - this.savedCells[i]);
                this.boardSprite.draw(g, left + boundsWidth * (i % 4), top + boundsHeight * (i / 4));
            }
        }
        if (this.state == 1) {
            // In state 1 the hint marks the cursor; in state 2 it marks the cell being edited.
            this.hintSprite.draw(g, left + boundsWidth * this.cursorX, top + boundsHeight * this.cursorY);
        }
        else if (this.state == 2) {
            if (this.cursorIndex >= 0) {
                this.hintSprite.draw(g, left + boundsWidth * (this.cursorIndex % 4), top + boundsHeight * (this.cursorIndex / 4));
            }
            this.menu.paint(g);
        }
        else if (this.state == 3) {
            // The result sprite is centred horizontally, two cell heights below the answer grid's
            // top, which is the grid's middle line.
            this.sprites[this.solved ? 0 : 1].draw(g, width >> 1, top + (boundsHeight << 1));
        }
    }

    /**
     * Resets the soft keys, then sets keys 0 and 9 for states 1 and 3, or resets the menu for
     * state 2; other states are left with none.
     */
    public final void updateMenu() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            case 1: {
                AppCanvas.setSoftKey(0, 0);
                AppCanvas.setSoftKey(9, 0);
                return;
            }
            case 2: {
                this.menu.reset(true);
                return;
            }
            case 3: {
                AppCanvas.setSoftKey(0, 0);
                AppCanvas.setSoftKey(9, 0);
                break;
            }
        }
    }

    public final void requestStart() {
        this.pending = true;
    }

    public final int getInputFlags() {
        if (this.state == 1) {
            return 3;
        }
        return this.state == 2 ? 5 : 0;
    }

    /**
     * Frees every sprite and the menu made in load.
     */
    public final void release() {
        this.sprites[0].release();
        this.sprites[1].release();
        this.hintSprite.release();
        this.cellSprite.release();
        this.tileSprite.release();
        this.boardSprite.release();
        this.menu.release();
    }
}
