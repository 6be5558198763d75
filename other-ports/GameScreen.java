/*
 * Runs a set of small timed puzzle rounds: one round kept in the fields of a GameScreen instance,
 * and several more written as static methods that keep all their data in a caller-supplied
 * Object[] and reach input, timers and scoring through a second Object[] of dependencies passed to
 * GameUtil. Each round is driven by a phase method (setMode or a run…Phase/updateGrid method) that
 * stores the new phase number, does that phase's setup or scoring, then requests a repaint and
 * rebuilds the command list through a matching end…Phase or refresh method. The per-frame update
 * methods take the elapsed milliseconds, first consume a pending flag raised by a small request
 * method, then read GameUtil.tick and the input array to move between phases. In every round the
 * highest phase number reports the score through GameUtil.endGame. The static rounds cast fixed
 * slots of their state array, so the init, load, phase, update, draw and release methods of one
 * round must agree on the slot layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Pattern-rows round: ten rows of three distinct values scroll up the screen, the player picks
 * from a four-item menu the value a row lacks, and setMode drives mode 0 setup, 1 play, 2 answer
 * feedback and 3 end while update and paint run each frame.
 */
public final class GameScreen {
    /**
     * Round score, raised by 5 for each correct pick in setMode(2) and handed to GameUtil.endGame
     * in mode 3.
     */
    public int score;
    /**
     * Set by requestReset and consumed at the start of the next update: in mode 0 it starts play,
     * in mode 3 it makes update return 2, in other modes it is simply dropped.
     */
    private boolean resetPending;
    /**
     * Four-item choice menu built in init; its selected index is compared with expectedIndex when
     * an answer is scored.
     */
    private GameCanvas menu;
    /**
     * Menu index counted as correct for the current row; setMode(1) derives it from the row's sum,
     * and update overwrites it with the current selection when shared flag 6 is raised.
     */
    private int expectedIndex;
    /**
     * Ring of ten rows of three values; column 0 picks the header animation, column 2 picks one of
     * the four icon sprites and column 1 that icon's animation, so the values must stay within
     * 0..3 to index icons.
     */
    private int[][] pattern;
    /**
     * Index of the row currently at the bottom of the screen; paint draws upward from here,
     * wrapping modulo the ring length.
     */
    private int patternIndex;
    private Sprite header;
    private Sprite[] icons;
    private Sprite cursorSprite;
    private Sprite correctSprite;
    private Sprite wrongSprite;
    /**
     * Height of header frame 1, used as the base vertical spacing between drawn rows.
     */
    private int rowHeight;
    /**
     * Milliseconds since the correct animation finished; paint scales the downward slide of all
     * rows by elapsed / 500, and update returns to play once it passes 500.
     */
    private int elapsed;
    /**
     * True at the start and after a correct pick, false after a wrong one; setMode(1) replaces and
     * advances the bottom row only when it is true, so after a miss the same row stays on screen.
     */
    private boolean showingFeedback;

    /**
     * Direction table for the pipe round: entries 2d and 2d+1 are the x and y step for heading d.
     */
    private static int[] DIRECTION_OFFSETS;

    static {
        // Pairs read as heading 0 up (0,-1), 1 down (0,1), 2 left (-1,0), 3 right (1,0), the same
        // heading codes advanceCursor uses.
        DIRECTION_OFFSETS = new int[]{0, -1, 0, 1, -1, 0, 1, 0};
        int[] colorValues = new int[]{16393766, 5041228, 37119, 0xFFFF00};
    }

    /**
     * Picture problems for the scene round: each row gives the frames for the two operand sprites
     * and the answer frame of the choice sprite; runScenePhase draws a random row and offers
     * column 2 as the correct choice among distractor frames.
     */
    private static int[][] SPRITE_TABLE = {
            {0, 1, 5},
            {1, 2, 6},
            {0, 2, 7},
            {0, 4, 8},
            {1, 4, 9},
            {2, 4, 10},
            {5, 4, 11},
            {6, 4, 12},
            {7, 4, 13},
            {0, 3, 14},
            {1, 3, 15},
            {2, 3, 16},
            {5, 3, 17},
            {6, 3, 18},
            {7, 3, 19}};
    /**
     * Dependency array passed to every GameUtil call; update reads its slot 21 as the input ints
     * and slot 23 as the shared boolean flags.
     */
    private Object[] state;
    /**
     * Current mode: 0 setup, 1 play, 2 answer feedback, 3 ended; changed only through setMode.
     */
    private int mode;

    /**
     * Only keeps the dependency array; init must run before setMode, update or paint because they
     * use the sprites and menu it creates.
     */
    public GameScreen(Object[] dependencies) {
        this.state = dependencies;
    }

    /**
     * Loads every sprite and builds the menu and the pattern ring. rowHeight is read from header
     * frame 1 after choosing animation 0, so row spacing follows that frame's height. Each of the
     * four menu items gets its own copy of the choice sprite set to animation j, so item j stands
     * for value j, which is what expectedIndex is compared with.
     */
    public final void init() {
        this.icons = new Sprite[4];
        this.icons[0] = new Sprite(Sprite.load(786467, false), false);
        this.icons[1] = new Sprite(Sprite.load(786448, false), false);
        this.icons[2] = new Sprite(Sprite.load(917542, false), false);
        this.icons[3] = new Sprite(Sprite.load(917528, false), false);
        this.header = new Sprite(Sprite.load(851984, false), false);
        this.header.setAnimation(0);
        int[] headerSize = this.header.getFrameRect(1);
        this.rowHeight = headerSize[3];
        this.cursorSprite = new Sprite(Sprite.load(589837, false), true);
        this.correctSprite = new Sprite(Sprite.load(655399, false), false);
        this.wrongSprite = new Sprite(Sprite.load(851969, false), false);
        Sprite icon = new Sprite(Sprite.load(917550, false), false);
        this.menu = new GameCanvas();
        this.menu.setup(101, 4, 3);
        this.menu.setStyle(2);
        this.menu.softKeys[0] = 0;
        this.menu.softKeys[1] = 9;
        this.menu.enabled = true;

        Sprite cursor;
        for (int j = 0; j < 4; ++j) {
            cursor = icon.copy();
            cursor.setAnimation(j);
            this.menu.setItem(j, 0, null, cursor, -1);
        }

        this.menu.setBounds(0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
        // Ten rows of three; their values are filled by shufflePattern when setMode(0) runs.
        this.pattern = new int[10][3];
    }

    /**
     * Switches mode, runs that mode's entry work, then always requests a repaint and rebuilds the
     * commands through refresh. Mode 1 may be entered many times; it advances the ring only after
     * a correct pick or at the start.
     */
    public final void setMode(int value) {
        this.mode = value;
        switch (this.mode) {
            case 0:
                GameUtil.setupGame(this.state, 15, GameUtil.getText(65538), GameUtil.getText(65547));
                // Mode 0 gives a 20000 ms limit, fills every row, starts at row 0 and marks
                // feedback as correct, so the first entry into mode 1 re-rolls row 0 and moves the
                // bottom to row 1.
                GameUtil.setTimeLimit(this.state, 20000);
                for (int j = 0; j < this.pattern.length; ++j) {
                    this.shufflePattern(j);
                }
                this.patternIndex = 0;
                this.showingFeedback = true;
                this.menu.select(0);
                this.score = 0;
                break;
            case 1:
                // Only after a correct pick or the start: the row just answered is re-rolled so it
                // comes back fresh when the ring wraps, and the bottom moves one row up.
                if (this.showingFeedback) {
                    this.shufflePattern(this.patternIndex);
                    // The pre-increment runs before the modulo, so index 9 becomes 10 % 10 = 0.
                    this.patternIndex = ++this.patternIndex % this.pattern.length;
                    int i = 0;
                    // Sums the three values of the new bottom row.
                    for (int j = 0; j < this.pattern[this.patternIndex].length; ++j) {
                        i += this.pattern[this.patternIndex][j];
                    }
                    // Three distinct values taken from 0..3 leave exactly one out and sum to 6
                    // minus the missing one, so the missing value becomes the correct menu index;
                    // e.g. a row {2, 0, 1} sums to 3 and expects 3, while {3, 1, 2} sums to 6 and
                    // expects 0.
                    switch (i) {
                        case 3:
                            this.expectedIndex = 3;
                            break;
                        case 4:
                            this.expectedIndex = 2;
                            break;
                        case 5:
                            this.expectedIndex = 1;
                            break;
                        case 6:
                            this.expectedIndex = 0;
                            break;
                        default:
                            System.out.println("ERROR **********************");
                    }
                }
                break;
            case 2:
                // Scores the pick: a match adds 5 points and 1500 ms through reward and restarts
                // the correct animation with elapsed cleared, so the slide starts after it ends; a
                // miss costs 4000 ms and restarts the wrong animation.
                if (this.menu.selected == this.expectedIndex) {
                    score += 5;
                    GameUtil.reward(this.state, 1500);
                    this.correctSprite.setAnimation(0);
                    this.elapsed = 0;
                    this.showingFeedback = true;
                } else {
                    GameUtil.penalize(this.state, 4000);
                    this.wrongSprite.setAnimation(0);
                    this.showingFeedback = false;
                }
                break;
            case 3:
                // Reports the final score; update returns 2 on the next reset request after this.
                GameUtil.endGame(this.state, score);
        }
        GameUtil.requestRepaint(this.state);
        this.refresh();
    }

    /**
     * Fills one row with three different values: each draw of GameUtil.random(4) is repeated while
     * it equals a value already placed earlier in the row. If the draws cover 0..3, at most two
     * are taken when a value is drawn, so a free one always remains.
     */
    private void shufflePattern(int row) {
        for (int col = 0; col < this.pattern[row].length; ++col) {
            boolean unique = false;
            int value = 0;
            while (!unique) {
                value = GameUtil.random(4);
                unique = true;
                for (int prev = 0; prev < col; ++prev) {
                    if (value == this.pattern[row][prev]) {
                        unique = false;
                        break;
                    }
                }
            }
            this.pattern[row][col] = value;
        }
    }

    /**
     * Per-frame step with dt in milliseconds; returns 2 only when a reset request arrives in mode
     * 3, otherwise 0. Menu and cursor animate in every mode, mode 1 reads the timer and input, and
     * mode 2 waits on the feedback animations before going back to mode 1.
     */
    public final int update(int dt) {
        // A pending reset is consumed exactly once: mode 0 starts play, mode 3 reports that the
        // round is over.
        if (this.resetPending) {
            this.resetPending = false;
            if (this.mode == 0) {
                this.setMode(1);
            } else if (this.mode == 3) {
                return 2;
            }
        }
        this.menu.update(dt);
        this.cursorSprite.update(dt);
        if (this.mode == 1) {
            int result;
            // A tick result of 3 ends the round; results 0 and 1 handle input; other results only
            // leave the animations running.
            if ((result = GameUtil.tick(this.state, dt)) == 3) {
                this.setMode(3);
            } else if (result == 0 || result == 1) {
                // When shared flag 6 is raised it is cleared and the current selection becomes the
                // expected index, so the scoring that follows counts as correct.
                if (((boolean[]) this.state[23])[6]) {
                    ((boolean[]) this.state[23])[6] = false;
                    this.expectedIndex = this.menu.selected;
                    this.setMode(2);
                }
                // Input slot 2 nonzero with bit 16 clear is a move: bits 1 and 2 go to the menu as
                // key codes 52 and 54 (MIDP's KEY_NUM4 and KEY_NUM6). In any other case, bit 16
                // set or slot 2 zero, the current selection is submitted.
                if (((int[]) this.state[21])[2] != 0 && (((int[]) this.state[21])[1] & 16) == 0) {
                    if ((((int[]) this.state[21])[1] & 1) != 0) {
                        this.menu.keyPressed(52, 0);
                    } else if ((((int[]) this.state[21])[1] & 2) != 0) {
                        this.menu.keyPressed(54, 0);
                    }
                } else {
                    this.setMode(2);
                }
                GameUtil.requestRepaint(state);
            }
        } else if (this.mode == 2) {
            // Feedback: a correct pick waits for its animation to end, then lets elapsed pass 500
            // ms while paint slides the rows down; a wrong pick returns to play as soon as its
            // animation ends, leaving the row in place.
            if (this.menu.selected == this.expectedIndex) {
                // isFinished is tested before this frame's update, and time only counts once it is
                // finished; e.g. with dt 50 the slide takes eleven frames before elapsed exceeds
                // 500.
                if (this.correctSprite.isFinished()) {
                    this.elapsed += dt;
                    if (this.elapsed > 500) {
                        this.setMode(1);
                    }
                }
                this.correctSprite.update(dt);
            } else {
                if (this.wrongSprite.isFinished()) {
                    this.setMode(1);
                }
                this.wrongSprite.update(dt);
            }
        }
        return 0;
    }

    /**
     * Fills the background, then in modes 1 and 2 draws the rows from the bottom of the play area
     * upward starting at patternIndex, the marker sprite on the bottom row, and the menu on top.
     */
    public final void paint(Graphics g) {
        int width = GameUtil.getScreenWidth();
        int height = GameUtil.getScreenHeight();

        g.setColor(0x72B7C8);
        g.fillRect(0, 0, width, height);

        this.header.setAnimation(0);
        // Frame 0 of header animation 0 gives the offset at which each row's icon sits relative to
        // its header.
        int[] headerBox = this.header.getFrameRect(0);
        int headerX = headerBox[0];
        int headerY = this.header.getFrameRect(0)[1];
        // Rows that fit between the play top and bottom after a 36 px margin and one header; e.g.
        // a 200 px play area, a 40 px header and a 30 px rowHeight give 1 + 124 / 30 = 5 rows.
        int visibleRows = 1 + (GameUtil.getPlayBottom(this.state) - GameUtil.getPlayTop(this.state) - 36 - this.header.getHeight()) / this.rowHeight;
        if (this.mode == 1 || this.mode == 2) {
            // The bottom row sits 24 px plus one header height above the play bottom.
            int drawY = GameUtil.getPlayBottom(this.state) - 24 - this.header.getHeight();
            int patternIdx = this.patternIndex;
            // Runs visibleRows + 1 times; the extra row is drawn only during the success slide,
            // moving in from above the screen.
            for (int row = 0; row < visibleRows + 1; ++row) {
                int offset = 0;
                // During the success slide each row moves down by exactly the gap to the row below
                // it, scaled by elapsed / 500, so at 500 ms the picture equals the next layout and
                // setMode(1) can advance patternIndex without a jump: row 1 by 1.5 rowHeight, the
                // extra row by playTop + 2 rowHeight, the others by rowHeight, while row 0 drops
                // half the screen height.
                if (this.mode == 2 && this.showingFeedback) {
                    if (row == 0) {
                        offset = (height >> 1) * this.elapsed / 500;
                    } else if (visibleRows > 1 && row == 1) {
                        offset = this.rowHeight * 3 / 2 * this.elapsed / 500;
                    } else if (row == visibleRows) {
                        offset = (GameUtil.getPlayTop(this.state) + (this.rowHeight << 1)) * this.elapsed / 500;
                    } else {
                        offset = this.rowHeight * this.elapsed / 500;
                    }
                } else if (row == visibleRows) {
                    // Outside the slide the extra row above the screen is not drawn.
                    continue;
                }
                // Column 0 chooses the header animation; column 2 chooses the icon sprite and
                // column 1 its animation, drawn at the header-relative offset.
                this.header.setAnimation(this.pattern[patternIdx][0]);
                this.header.draw(g, width >> 1, drawY + offset);
                this.icons[this.pattern[patternIdx][2]].setAnimation(this.pattern[patternIdx][1]);
                this.icons[this.pattern[patternIdx][2]].draw(g, (width >> 1) + headerX, drawY + headerY + offset);
                // The marker follows the bottom row but ignores the slide offset: the cursor in
                // play, the correct or wrong sprite in feedback.
                if (row == 0) {
                    if (this.mode == 1) {
                        this.cursorSprite.draw(g, width >> 1, drawY);
                    } else if (this.showingFeedback) {
                        this.correctSprite.draw(g, width >> 1, drawY);
                    } else {
                        this.wrongSprite.draw(g, width >> 1, drawY);
                    }
                }
                // Gaps going upward: 1.5 rowHeight above the bottom row when more than one row
                // fits, playTop + 2 rowHeight above the last visible row so the extra row starts
                // off screen, rowHeight everywhere else.
                if (visibleRows > 1 && row == 0) {
                    drawY -= this.rowHeight * 3 / 2;
                } else if (row == visibleRows - 1) {
                    drawY -= GameUtil.getPlayTop(this.state) + (this.rowHeight << 1);
                } else {
                    drawY -= this.rowHeight;
                }
                // Next row up in the ring, wrapping at ten.
                ++patternIdx;
                patternIdx %= this.pattern.length;
            }
            this.menu.paint(g);
        }
    }

    /**
     * Rebuilds the commands for the current mode: play activates the menu, feedback offers command
     * 9, other modes leave the list empty.
     */
    public final void refresh() {
        GameUtil.clearCommands();
        switch (this.mode) {
            case 1: {
                this.menu.setActive(true);
                return;
            }
            case 2: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Only raises a flag; the next update acts on it, so several calls between frames count once.
     */
    public final void requestReset() {
        this.resetPending = true;
    }

    /**
     * Reports 5 while the round is in play or feedback, 0 otherwise.
     */
    public final int getStatus() {
        if (this.mode == 1 || this.mode == 2) {
            return 5;
        }
        return 0;
    }

    /**
     * Releases every sprite and the menu created by init; paint and update cannot be used
     * afterwards.
     */
    public final void release() {
        this.header.release();
        for (int i = 0; i < this.icons.length; ++i) {
            this.icons[i].release();
        }
        this.cursorSprite.release();
        this.correctSprite.release();
        this.wrongSprite.release();
        this.menu.release();
    }

    /**
     * Sets up the pipe round: slot 5 holds 18 variables (0 width, 1 height, 2 phase, 3 score, 4/5
     * cursor column/row, 6 entry row, 7/8 exit column/row, 9 win counter, 10 slide timer, 11/12
     * slide direction, 13/14 trace cell, 15/16 previous trace cell, 17 trace heading), slot 7 the
     * pending and flow-running flags, slots 0–2 the tile types, generation headings and per-cell
     * flow sprites on a 10 by 10 grid, slot 6 the dependencies.
     */
    public static void initLevelState(Object[] state, Object[] deps) {
        state[5] = new int[18];
        state[7] = new boolean[2];
        state[0] = new int[10][10];
        state[1] = new int[10][10];
        state[2] = new Sprite[10][10];
        state[6] = deps;
    }

    /**
     * Loads the tile sprite table into slot 3. Set 0 holds the static images for tile types 0 to 5
     * plus the entry and exit markers at indices 6 and 7; sets 1 and 2 hold the flow animations
     * that updateLevel copies per cell, and set 1 also the entry and exit flow animations. Set 2
     * fills only indices 0 to 5, leaving its last two slots null.
     */
    public static final void loadTileSprites(Object[] state) {
        state[3] = new Sprite[3][8];
        ((Sprite[][]) state[3])[0][0] = new Sprite(Sprite.load(1048610, false), false);
        ((Sprite[][]) state[3])[0][1] = new Sprite(Sprite.load(1048607, false), false);
        ((Sprite[][]) state[3])[0][2] = new Sprite(Sprite.load(1114126, false), false);
        ((Sprite[][]) state[3])[0][3] = new Sprite(Sprite.load(1048590, false), false);
        ((Sprite[][]) state[3])[0][4] = new Sprite(Sprite.load(1048601, false), false);
        ((Sprite[][]) state[3])[0][5] = new Sprite(Sprite.load(1048588, false), false);
        ((Sprite[][]) state[3])[0][6] = new Sprite(Sprite.load(1114116, false), false);
        ((Sprite[][]) state[3])[0][7] = new Sprite(Sprite.load(1048593, false), false);
        ((Sprite[][]) state[3])[1][0] = new Sprite(Sprite.load(1048583, false), false);
        ((Sprite[][]) state[3])[1][1] = new Sprite(Sprite.load(1048604, false), false);
        ((Sprite[][]) state[3])[1][2] = new Sprite(Sprite.load(1048597, false), false);
        ((Sprite[][]) state[3])[1][3] = new Sprite(Sprite.load(1048586, false), false);
        ((Sprite[][]) state[3])[1][4] = new Sprite(Sprite.load(1114121, false), false);
        ((Sprite[][]) state[3])[1][5] = new Sprite(Sprite.load(1048591, false), false);
        ((Sprite[][]) state[3])[1][6] = new Sprite(Sprite.load(1114119, false), false);
        ((Sprite[][]) state[3])[1][7] = new Sprite(Sprite.load(1048608, false), false);
        ((Sprite[][]) state[3])[2][0] = new Sprite(Sprite.load(1048594, false), false);
        ((Sprite[][]) state[3])[2][1] = new Sprite(Sprite.load(1048606, false), false);
        ((Sprite[][]) state[3])[2][2] = new Sprite(Sprite.load(1114127, false), false);
        ((Sprite[][]) state[3])[2][3] = new Sprite(Sprite.load(1048585, false), false);
        ((Sprite[][]) state[3])[2][4] = new Sprite(Sprite.load(1114114, false), false);
        ((Sprite[][]) state[3])[2][5] = new Sprite(Sprite.load(1048603, false), false);
        // Played where the flow stops when the path is broken.
        state[4] = new Sprite(Sprite.load(1114122, false), false);
    }

    /**
     * Stores the new phase in slot 5[2] and runs its entry work, then requests a repaint and
     * rebuilds commands through endLevelPhase. Phase 0 starts a 3 by 3 board with a 60000 ms
     * limit, 1 builds a board, 2 starts the flow run, 3 scores it, 4 ends the game.
     */
    public static final void runLevelPhase(Object[] state, int phase) {
        ((int[]) state[5])[2] = phase;
        switch (((int[]) state[5])[2]) {
            case 0:
                GameUtil.setupGame((Object[]) state[6], 12, GameUtil.getText(65543), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[6], 60000);
                ((int[]) state[5])[0] = 3;
                ((int[]) state[5])[1] = 3;
                ((int[]) state[5])[3] = 0;
                break;
            // Builds a board: an entry row on the left edge, an exit row in the last column,
            // random tile types everywhere, one random path carved between entry and exit, then
            // orientations re-rolled until the board is not already solved.
            case 1: {
                ((int[]) state[5])[6] = GameUtil.random(((int[]) state[5])[1]);
                ((int[]) state[5])[7] = ((int[]) state[5])[0] - 1;
                ((int[]) state[5])[8] = GameUtil.random(((int[]) state[5])[1]);
                // Every cell gets a random type and is marked unvisited (-1) in the heading grid.
                for (int row = 0; row < ((int[]) state[5])[1]; ++row) {
                    for (int col = 0; col < ((int[]) state[5])[0]; ++col) {
                        ((int[][]) state[0])[row][col] = GameUtil.random(6);
                        ((int[][]) state[1])[row][col] = -1;
                    }
                }
                // carve a random path from the entry in the first column to the exit in the last one
                int y = ((int[]) state[5])[6];
                // The walk starts in column 0, marked as entered heading right (3), the way the
                // flow arrives from the entry.
                int x = 0;
                ((int[][]) state[1])[y][0] = 3;
                int dir = GameUtil.random(4);
                while (x != ((int[]) state[5])[7] || y != ((int[]) state[5])[8]) {
                    // Tries up to four headings, starting at dir and turning one step each time;
                    // the fifth pass means every neighbour is off the board or already visited.
                    for (int attempt = 0; attempt <= 4; ++attempt) {
                        // The heading grid stores how each cell was entered, so subtracting that
                        // step returns to the cell the walk came from; visited marks stay set, so
                        // the walk never re-enters a dead end.
                        if (attempt == 4) {
                            // every direction is blocked: step back along the path
                            int back = ((int[][]) state[1])[y][x];
                            x -= DIRECTION_OFFSETS[back << 1];
                            y -= DIRECTION_OFFSETS[(back << 1) + 1];
                        } else {
                            int dx = DIRECTION_OFFSETS[dir << 1];
                            int dy = DIRECTION_OFFSETS[(dir << 1) + 1];
                            // A step is allowed only onto an unvisited cell inside the current
                            // width and height, so the path never crosses itself.
                            if (x + dx >= 0 && x + dx < ((int[]) state[5])[0] && y + dy >= 0
                                    && y + dy < ((int[]) state[5])[1] && ((int[][]) state[1])[y + dy][x + dx] == -1) {
                                // Leaving in the heading the cell was entered with needs a
                                // straight tile (types 0–1), a turn needs a corner (types 2–5);
                                // only the kind matters, since rotation in updateLevel cycles 0↔1
                                // and 2→3→4→5→2, so the exact type is left random for the player
                                // to fix.
                                if (dir == ((int[][]) state[1])[y][x]) {
                                    ((int[][]) state[0])[y][x] = 0 + GameUtil.random(2);
                                } else {
                                    ((int[][]) state[0])[y][x] = 2 + GameUtil.random(4);
                                }
                                x += dx;
                                y += dy;
                                ((int[][]) state[1])[y][x] = dir;
                                // The exit cell must pass the flow out to the right: straight when
                                // entered heading right, a corner otherwise.
                                if (x == ((int[]) state[5])[7] && y == ((int[]) state[5])[8]) {
                                    if (dir == 3) {
                                        ((int[][]) state[0])[y][x] = 0 + GameUtil.random(2);
                                    } else {
                                        ((int[][]) state[0])[y][x] = 2 + GameUtil.random(4);
                                    }
                                }
                                // After each successful step the next search starts from a fresh
                                // random heading.
                                dir = GameUtil.random(4);
                                break;
                            }
                            // Next heading in code order, wrapping 3 to 0.
                            dir++;
                            dir %= 4;
                        }
                    }
                }
                // scramble the tiles until the board is no longer solved
                while (searchPath(state)) {
                    // Re-rolls every tile within its kind, straight stays straight and corner
                    // stays corner, so the carved path can still be restored by rotation; repeats
                    // while searchPath still finds the board solved.
                    for (int row = 0; row < ((int[]) state[5])[1]; ++row) {
                        for (int col = 0; col < ((int[]) state[5])[0]; ++col) {
                            if (((int[][]) state[0])[row][col] != 0 && ((int[][]) state[0])[row][col] != 1) {
                                ((int[][]) state[0])[row][col] = 2 + GameUtil.random(4);
                            } else {
                                ((int[][]) state[0])[row][col] = 0 + GameUtil.random(2);
                            }
                        }
                    }
                }
                ((int[]) state[5])[4] = 0;
                ((int[]) state[5])[5] = 0;
                break;
            }
            // Starts the flow run: the flow flag is set, the trace starts at column 0 of the entry
            // row heading right, a previous column of -1 marks that no step was taken yet, and all
            // per-cell flow sprites are cleared.
            case 2: {
                ((boolean[]) state[7])[1] = true;
                ((int[]) state[5])[13] = 0;
                ((int[]) state[5])[14] = ((int[]) state[5])[6];
                ((int[]) state[5])[15] = -1;
                ((int[]) state[5])[17] = 3;
                for (int row = 0; row < ((int[]) state[5])[1]; ++row) {
                    for (int col = 0; col < ((int[]) state[5])[0]; ++col) {
                        ((Sprite[][]) state[2])[row][col] = null;
                    }
                }
                ((Sprite[][]) state[3])[1][6].setAnimation(0);
                ((Sprite[][]) state[3])[1][7].setAnimation(0);
                ((Sprite) state[4]).setAnimation(0);
                break;
            }
            // Scores a finished run only when the flow flag is still set. The win counter
            // threshold is 1, so every success grows the board: rows grow while fewer than columns
            // and below 10, otherwise columns grow up to 10; e.g. 3×3 → 4 columns × 3 rows → 4×4 →
            // 5 columns × 4 rows.
            case 3: {
                if (((boolean[]) state[7])[1]) {
                    int value = ((int[]) state[5])[3] + 5;
                    ((int[]) state[5])[3] = value;
                    GameUtil.reward((Object[]) state[6], 10000);
                    value = ((int[]) state[5])[9] + 1;
                    ((int[]) state[5])[9] = value;
                    if (((int[]) state[5])[9] >= 1) {
                        ((int[]) state[5])[9] = 0;
                        if (((int[]) state[5])[1] < ((int[]) state[5])[0] && ((int[]) state[5])[1] < 10) {
                            value = ((int[]) state[5])[1] + 1;
                            ((int[]) state[5])[1] = value;
                            break;
                        }
                        if (((int[]) state[5])[0] < 10) {
                            value = ((int[]) state[5])[0] + 1;
                            ((int[]) state[5])[0] = value;
                        }
                    }
                }
                break;
            }
            case 4: {
                // Hands the round score to GameUtil.endGame.
                GameUtil.endGame((Object[]) state[6], ((int[]) state[5])[3]);
                break;
            }
        }
        // Runs for every phase, including those without a case.
        GameUtil.requestRepaint((Object[]) state[6]);
        endLevelPhase(state);
    }

    /**
     * Per-frame step. Consumes the pending flag (phase 0 builds the first board, phase 4 returns
     * 2), counts the cursor slide timer down by dt, then handles play in phase 1, the flow
     * animation in phase 2, and the choice between the next board and the end in phase 3.
     */
    public static final int updateLevel(Object[] state, int dt) {
        if (((boolean[]) state[7])[0]) {
            ((boolean[]) state[7])[0] = false;
            if (((int[]) state[5])[2] == 0) {
                runLevelPhase(state, 1);
            } else if (((int[]) state[5])[2] == 4) {
                return 2;
            }
        }
        ((int[]) state[5])[10] -= dt;
        if (((int[]) state[5])[2] == 1) {
            int result;
            // Running out of time in play starts the flow run instead of ending the game, so the
            // board is scored as it stands; phase 3 then asks tick again and ends the game on a 3.
            if ((result = GameUtil.tick((Object[]) state[6], dt)) == 3) {
                runLevelPhase(state, 2);
            } else if (result == 0 || result == 1) {
                // Shared flag 6 is cleared and counts as a solved board: the flow flag is set and
                // the run is scored at once.
                if (((boolean[]) ((Object[]) state[6])[23])[6]) {
                    ((boolean[]) ((Object[]) state[6])[23])[6] = false;
                    ((boolean[]) state[7])[1] = true;
                    runLevelPhase(state, 3);
                }
                // A move (slot 2 nonzero, bit 16 clear) shifts the cursor one cell inside the
                // board: bit 4 up, 8 down, 1 left, 2 right. Each move arms the 200 ms slide timer
                // with a direction pointing back to the old cell, which drawLevel uses to ease the
                // view; e.g. moving up stores a y direction of 1.
                if (((int[]) ((Object[]) state[6])[21])[2] != 0 && (((int[]) ((Object[]) state[6])[21])[1] & 16) == 0) {
                    if ((((int[]) ((Object[]) state[6])[21])[1] & 4) != 0) {
                        if (((int[]) state[5])[5] > 0) {
                            ((int[]) state[5])[5] = ((int[]) state[5])[5] - 1;
                            ((int[]) state[5])[10] = 200;
                            ((int[]) state[5])[11] = 0;
                            ((int[]) state[5])[12] = 1;
                        }
                    } else if ((((int[]) ((Object[]) state[6])[21])[1] & 8) != 0) {
                        if (((int[]) state[5])[5] < ((int[]) state[5])[1] - 1) {
                            ((int[]) state[5])[5] = ((int[]) state[5])[5] + 1;
                            ((int[]) state[5])[10] = 200;
                            ((int[]) state[5])[11] = 0;
                            ((int[]) state[5])[12] = -1;
                        }
                    } else if ((((int[]) ((Object[]) state[6])[21])[1] & 1) != 0) {
                        if (((int[]) state[5])[4] > 0) {
                            ((int[]) state[5])[4] = ((int[]) state[5])[4] - 1;
                            ((int[]) state[5])[10] = 200;
                            ((int[]) state[5])[11] = 1;
                            ((int[]) state[5])[12] = 0;
                        }
                    } else if ((((int[]) ((Object[]) state[6])[21])[1] & 2) != 0
                            && ((int[]) state[5])[4] < ((int[]) state[5])[0] - 1) {
                        ((int[]) state[5])[4] = ((int[]) state[5])[4] + 1;
                        ((int[]) state[5])[10] = 200;
                        ((int[]) state[5])[11] = -1;
                        ((int[]) state[5])[12] = 0;
                    }
                } else {
                    // rotate the tile under the cursor
                    if (((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] > 1) {
                        ((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]]++;
                        // Corners cycle 2→3→4→5→2 and straights swap between 0 and 1, so rotating
                        // never changes a tile's kind.
                        if (((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] > 5) {
                            ((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] = 2;
                        }
                    } else if (((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] == 1) {
                        ((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] = 0;
                    } else {
                        ((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]] = 1;
                    }
                    // Every rotation re-traces the board; a solved board starts the flow run at
                    // once.
                    if (searchPath(state)) {
                        runLevelPhase(state, 2);
                    }
                }
                GameUtil.requestRepaint((Object[]) state[6]);
            }
        } else if (((int[]) state[5])[2] == 2) {
            // Flow run: the entry animation plays first, then the trace advances one cell at a
            // time, each cell playing its own flow animation before the next step.
            if (((boolean[]) state[7])[1]) {
                ((Sprite[][]) state[3])[1][6].update(dt);
                if (((Sprite[][]) state[3])[1][6].isFinished()) {
                    // First step after the entry animation: the start cell is recorded and the
                    // trace advances; a start tile that blocks it clears the flow flag, which
                    // leads to the leak.
                    if (((int[]) state[5])[15] < 0) {
                        ((int[]) state[5])[15] = ((int[]) state[5])[13];
                        ((int[]) state[5])[16] = ((int[]) state[5])[14];
                        if (advanceCursor(state)) {
                            ((boolean[]) state[7])[1] = false;
                        }
                    }
                    if (((boolean[]) state[7])[1]) {
                        // The cell being filled is the previous trace cell; it gets a private copy
                        // of a flow animation when first reached, so drawLevel shows it filled
                        // from then on.
                        if (((Sprite[][]) state[2])[((int[]) state[5])[16]][((int[]) state[5])[15]] == null) {
                            int kind = 1;
                            // Picks flow set 2 over set 1 from the tile type and the heading the
                            // flow leaves with: type 5 with heading 0, type 3 with heading 1, or
                            // any other type with heading 2 or 0; e.g. a type 4 corner left
                            // heading 2 uses set 2, left heading 1 uses set 1.
                            if (((int[][]) state[0])[((int[]) state[5])[16]][((int[]) state[5])[15]] == 5
                                    ? ((int[]) state[5])[17] == 0
                                    : ((int[][]) state[0])[((int[]) state[5])[16]][((int[]) state[5])[15]] == 3
                                    ? ((int[]) state[5])[17] == 1 : ((int[]) state[5])[17] == 2 || ((int[]) state[5])[17] == 0) {
                                kind = 2;
                            }
                            ((Sprite[][]) state[2])[((int[]) state[5])[16]][((int[]) state[5])[15]] = ((Sprite[][]) state[3])[kind][((int[][]) state[0])[((int[]) state[5])[16]][((int[]) state[5])[15]]].copy();
                        }
                        ((Sprite[][]) state[2])[((int[]) state[5])[16]][((int[]) state[5])[15]].update(dt);
                        // When the cell's animation ends, either the trace has reached the cell
                        // just right of the exit, which plays the exit animation and then scores
                        // the run, or it steps on; a blocked step clears the flow flag.
                        if (((Sprite[][]) state[2])[((int[]) state[5])[16]][((int[]) state[5])[15]].isFinished()) {
                            if (((int[]) state[5])[13] == ((int[]) state[5])[7] + 1 && ((int[]) state[5])[14] == ((int[]) state[5])[8]) {
                                ((Sprite[][]) state[3])[1][7].update(dt);
                                if (((Sprite[][]) state[3])[1][7].isFinished()) {
                                    runLevelPhase(state, 3);
                                }
                            } else {
                                ((int[]) state[5])[15] = ((int[]) state[5])[13];
                                ((int[]) state[5])[16] = ((int[]) state[5])[14];
                                if (advanceCursor(state)) {
                                    ((boolean[]) state[7])[1] = false;
                                }
                            }
                        }
                    }
                }
            } else {
                ((Sprite) state[4]).update(dt);
                // With the flow flag cleared the leak animation plays, and phase 3 then awards
                // nothing because the flag is false.
                if (((Sprite) state[4]).isFinished()) {
                    runLevelPhase(state, 3);
                }
            }
        } else if (((int[]) state[5])[2] == 3) {
            // Ticks the timer by 1 ms only to ask whether time is up: 3 ends the game, anything
            // else builds the next board.
            if (GameUtil.tick((Object[]) state[6], 1) == 3) {
                runLevelPhase(state, 4);
            } else {
                runLevelPhase(state, 1);
            }
        }
        return 0;
    }

    /**
     * Traces from the entry heading right, reusing trace slots 13–17 that the flow run also uses,
     * and returns true only when the trace leaves the exit cell heading right. Every tile joins
     * exactly two sides, so the trace follows one chain and stops when a tile has no opening for
     * the heading or the trace leaves the board.
     */
    private static boolean searchPath(Object[] state) {
        ((int[]) state[5])[13] = 0;
        ((int[]) state[5])[14] = ((int[]) state[5])[6];
        ((int[]) state[5])[17] = 3;
        ((int[]) state[5])[15] = ((int[]) state[5])[13];
        ((int[]) state[5])[16] = ((int[]) state[5])[14];
        // A start tile with no opening for a rightward flow means unsolved.
        if (advanceCursor(state)) {
            return false;
        }
        do {
            // The previous cell is the one just passed through: leaving the exit cell heading
            // right is solved, leaving it any other way is not.
            if (((int[]) state[5])[15] == ((int[]) state[5])[7] && ((int[]) state[5])[16] == ((int[]) state[5])[8]) {
                if (((int[]) state[5])[17] == 3) {
                    return true;
                }
                return false;
            }
            ((int[]) state[5])[15] = ((int[]) state[5])[13];
            ((int[]) state[5])[16] = ((int[]) state[5])[14];
        } while (!advanceCursor(state));
        return false;
    }

    /**
     * Paints the board in phases 1 and 2. Tile size comes from frame 0 of tile sprite 0; the board
     * is centred, and when it is wider or taller than the odd number of cells that fit, it scrolls
     * so the focus cell stays central, clamped at the board's ends.
     */
    public static final void drawLevel(Object[] state, Graphics g) {
        int width = GameUtil.getScreenWidth();
        GameCanvas.fillRect(g, 0, 0, width, GameUtil.getScreenHeight(), 12314591);
        if (((int[]) state[5])[2] != 0 && ((int[]) state[5])[2] != 3) {
            ((Sprite[][]) state[3])[0][0].setAnimation(0);
            int[] tileBox = ((Sprite[][]) state[3])[0][0].getFrameRect(0);
            int tileWidth = tileBox[2];
            int tileHeight = ((Sprite[][]) state[3])[0][0].getFrameRect(0)[3];
            int focusX;
            int focusY;
            // In play the focus is the cursor, eased from the old cell while the slide timer runs:
            // offset = tile × direction × timer / 200, e.g. 24 px tiles with 100 ms left give 12
            // px; during the flow run the focus is the trace head.
            if (((int[]) state[5])[2] != 2) {
                focusX = ((int[]) state[5])[4] * tileWidth;
                focusY = ((int[]) state[5])[5] * tileHeight;
                if (((int[]) state[5])[10] > 0) {
                    focusX += tileWidth * ((int[]) state[5])[11] * ((int[]) state[5])[10] / 200;
                    focusY += tileHeight * ((int[]) state[5])[12] * ((int[]) state[5])[10] / 200;
                }
            } else {
                focusX = ((int[]) state[5])[13] * tileWidth;
                focusY = ((int[]) state[5])[14] * tileHeight;
            }
            // Two cells are kept free for the entry and exit markers, and the count is made odd so
            // the focus cell has the same number of cells on each side.
            int visibleCols = width / tileWidth - 2;
            if (visibleCols % 2 == 0) {
                --visibleCols;
            }
            int visibleRows = (GameUtil.getPlayBottom((Object[]) state[6]) - GameUtil.getPlayTop((Object[]) state[6])) / tileHeight;
            if (visibleRows % 2 == 0) {
                --visibleRows;
            }
            // Shift binds looser than minus, so this is (width − board width) / 2.
            int left = width - ((int[]) state[5])[0] * tileWidth >> 1;
            int top = GameUtil.getPlayTop((Object[]) state[6])
                    + (GameUtil.getPlayBottom((Object[]) state[6]) - GameUtil.getPlayTop((Object[]) state[6]) - (((int[]) state[5])[1] - 1) * tileHeight >> 1);
            // scroll boards larger than the screen so the focus stays visible
            if (((int[]) state[5])[0] > visibleCols) {
                // Scroll: the focus x is clamped between half the visible width and the last
                // position that still fills the screen, then placed at the screen centre; e.g. 240
                // px width and 24 px tiles give 7 visible columns, and on a 9-column board with
                // the focus at column 0 the clamp yields 72, so left = 108 − 72 = 36 and column 3
                // lands in the centre.
                left = (width - tileWidth >> 1) - Math.min(Math.max((visibleCols >> 1) * tileWidth, focusX), (((int[]) state[5])[0] - (visibleCols >> 1) - 1) * tileWidth);
            }
            if (((int[]) state[5])[1] > visibleRows) {
                // Same clamp for rows, centred on the middle of the play area.
                int scroll = Math.min(Math.max((visibleRows >> 1) * tileHeight, focusY), (((int[]) state[5])[1] - (visibleRows >> 1) - 1) * tileHeight);
                top = GameUtil.getPlayTop((Object[]) state[6]) + (GameUtil.getPlayBottom((Object[]) state[6]) - GameUtil.getPlayTop((Object[]) state[6]) >> 1) - scroll;
            }
            if (((int[]) state[5])[2] != 2) {
                for (int row = 0; row < ((int[]) state[5])[1]; ++row) {
                    for (int col = 0; col < ((int[]) state[5])[0]; ++col) {
                        // The cursor cell is skipped here and drawn last with animation 1, so it
                        // sits on top of its neighbours.
                        if (col != ((int[]) state[5])[4] || row != ((int[]) state[5])[5]) {
                            ((Sprite[][]) state[3])[0][((int[][]) state[0])[row][col]].setAnimation(0);
                            ((Sprite[][]) state[3])[0][((int[][]) state[0])[row][col]].draw(g, left + col * tileWidth, top + row * tileHeight);
                        }
                    }
                }
                ((Sprite[][]) state[3])[0][6].draw(g, left - tileWidth, top + ((int[]) state[5])[6] * tileHeight);
                ((Sprite[][]) state[3])[0][7].draw(g, left + ((int[]) state[5])[0] * tileWidth, top + ((int[]) state[5])[8] * tileHeight);
                ((Sprite[][]) state[3])[0][((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]]].setAnimation(1);
                ((Sprite[][]) state[3])[0][((int[][]) state[0])[((int[]) state[5])[5]][((int[]) state[5])[4]]]
                        .draw(g, left + ((int[]) state[5])[4] * tileWidth, top + ((int[]) state[5])[5] * tileHeight);
                // In play the entry and exit markers come from set 0; the flow run below uses the
                // set 1 markers.
                return;
            }
            ((Sprite[][]) state[3])[1][6].draw(g, left - tileWidth, top + ((int[]) state[5])[6] * tileHeight);
            ((Sprite[][]) state[3])[1][7].draw(g, left + ((int[]) state[5])[0] * tileWidth, top + ((int[]) state[5])[8] * tileHeight);
            // Cells the flow has reached draw their own animation copy; the rest draw the static
            // tile at frame 0.
            for (int row = 0; row < ((int[]) state[5])[1]; ++row) {
                for (int col = 0; col < ((int[]) state[5])[0]; ++col) {
                    if (((Sprite[][]) state[2])[row][col] != null) {
                        ((Sprite[][]) state[2])[row][col].draw(g, left + col * tileWidth, top + row * tileHeight);
                    } else {
                        ((Sprite[][]) state[3])[0][((int[][]) state[0])[row][col]].setAnimation(0);
                        ((Sprite[][]) state[3])[0][((int[][]) state[0])[row][col]].draw(g, left + col * tileWidth, top + row * tileHeight);
                    }
                }
            }
            // After a leak the leak sprite sits half a tile back from the blocked trace head, on
            // the edge the flow was entering through: heading up moves it down, down moves it up,
            // left moves it right, right moves it left.
            if (!((boolean[]) state[7])[1]) {
                int leakX = left + ((int[]) state[5])[13] * tileWidth;
                int leakY = top + ((int[]) state[5])[14] * tileHeight;
                switch (((int[]) state[5])[17]) {
                    case 0: {
                        leakY += tileHeight >> 1;
                        break;
                    }
                    case 1: {
                        leakY -= tileHeight >> 1;
                        break;
                    }
                    case 2: {
                        leakX += tileWidth >> 1;
                        break;
                    }
                    case 3: {
                        leakX -= tileWidth >> 1;
                        break;
                    }
                }
                ((Sprite) state[4]).draw(g, leakX, leakY);
            }
        }
    }

    /**
     * Rebuilds commands: phase 1 falls through and gets commands 0 and 9, phases 2 and 3 get 9
     * only.
     */
    public static final void endLevelPhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[5])[2]) {
            case 1: {
                GameUtil.addCommand(0, 0);
            }
            case 2:
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Raises the pending flag that updateLevel consumes on its next call.
     */
    public static final void enableInput(Object[] state) {
        ((boolean[]) state[7])[0] = true;
    }

    /**
     * Moves the trace one cell through the tile it stands on and returns true when it cannot: the
     * trace is off the board or the tile has no opening for the heading. Tile 0 passes up and
     * down, 1 left and right; corners turn: 2 turns down→right and left→up, 3 up→right and
     * left→down, 4 up→left and right→down, 5 down→left and right→up.
     */
    private static boolean advanceCursor(Object[] state) {
        // Bounds are tested before the tile is read, so a trace that stepped off the board is
        // reported as blocked on the following call.
        if (((int[]) state[5])[13] >= 0 && ((int[]) state[5])[13] < ((int[]) state[5])[0] && ((int[]) state[5])[14] >= 0 && ((int[]) state[5])[14] < ((int[]) state[5])[1]) {
            int next;
            switch (((int[]) state[5])[17]) {
                case 0: {
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 0) {
                        next = ((int[]) state[5])[14] - 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 0;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 4) {
                        next = ((int[]) state[5])[13] - 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 2;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 3) {
                        next = ((int[]) state[5])[13] + 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 3;
                        break;
                    }
                    return true;
                }
                case 1: {
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 0) {
                        next = ((int[]) state[5])[14] + 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 1;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 5) {
                        next = ((int[]) state[5])[13] - 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 2;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 2) {
                        next = ((int[]) state[5])[13] + 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 3;
                        break;
                    }
                    return true;
                }
                case 2: {
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 1) {
                        next = ((int[]) state[5])[13] - 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 2;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 2) {
                        next = ((int[]) state[5])[14] - 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 0;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 3) {
                        next = ((int[]) state[5])[14] + 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 1;
                        break;
                    }
                    return true;
                }
                case 3: {
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 1) {
                        next = ((int[]) state[5])[13] + 1;
                        ((int[]) state[5])[13] = next;
                        ((int[]) state[5])[17] = 3;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 5) {
                        next = ((int[]) state[5])[14] - 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 0;
                        break;
                    }
                    if (((int[][]) state[0])[((int[]) state[5])[14]][((int[]) state[5])[13]] == 4) {
                        next = ((int[]) state[5])[14] + 1;
                        ((int[]) state[5])[14] = next;
                        ((int[]) state[5])[17] = 1;
                        break;
                    }
                    return true;
                }
            }
            // A step was taken; the new cell may lie outside the board, which the next call
            // detects.
            return false;
        }
        return true;
    }

    /**
     * Releases every loaded tile sprite and the leak sprite; the null test skips the two empty
     * slots of set 2.
     */
    public static final void releaseTiles(Object[] state) {
        int n = 0;
        while (n < ((Sprite[][]) state[3]).length) {
            int n2 = 0;
            while (n2 < ((Sprite[][]) state[3])[n].length) {
                if (((Sprite[][]) state[3])[n][n2] != null) {
                    ((Sprite[][]) state[3])[n][n2].release();
                }
                ++n2;
            }
            ++n;
        }
        ((Sprite) state[4]).release();
    }

    /**
     * Sets up the scene round: slot 19 holds ten variables (0 phase, 1 score, 2 last tick result,
     * 3 animation timer, 4 correct choice index, 5 choice count, 6 correct streak, 7 largest
     * number, 8 time per question, 9 picture row), slot 22 the picture-mode, pending and
     * answer-correct flags, slot 17 the operation and its three numbers, slot 18 the choice
     * values, slot 20 the dependencies. added selects SPRITE_TABLE problems instead of arithmetic.
     */
    public static void initScene(Object[] state, Object[] deps, boolean added) {
        state[19] = new int[10];
        state[22] = new boolean[3];
        state[17] = new int[4];
        state[18] = new int[5];
        state[20] = deps;
        ((boolean[]) state[22])[0] = added;
    }

    /**
     * Loads the scene sprites into slots 0–13 and builds the choice menu in slot 21. Slot 15
     * receives the x,y offsets of the eight frames of sprite 0 and slot 16 those of the two frames
     * of sprite 3, read after setAnimation(0); drawScene places every element relative to these
     * offsets.
     */
    public static final void loadSprites(Object[] state) {
        state[0] = new Sprite(Sprite.load(786470, false), true);
        state[1] = new Sprite(Sprite.load(524334, false), true);
        state[2] = new Sprite(Sprite.load(720896, false), false);
        state[3] = new Sprite(Sprite.load(917512, false), true);
        state[4] = new Sprite(Sprite.load(589825, false), true);
        state[5] = new Sprite(Sprite.load(786468, false), false);
        state[6] = new Sprite(Sprite.load(851979, false), false);
        state[7] = new Sprite(Sprite.load(917533, false), true);
        state[8] = new Sprite(Sprite.load(786438, false), true);
        state[9] = new Sprite(Sprite.load(983049, false), false);

        // anchor points of the scene sprite's frames
        state[15] = new int[16];
        ((Sprite) state[0]).setAnimation(0);
        for (int n = 0; n < 8; ++n) {
            ((int[]) state[15])[n << 1] = ((Sprite) state[0]).getFrameRect(n)[0];
            ((int[]) state[15])[(n << 1) + 1] = ((Sprite) state[0]).getFrameRect(n)[1];
        }
        state[16] = new int[4];
        ((Sprite) state[3]).setAnimation(0);
        for (int n = 0; n < 2; ++n) {
            ((int[]) state[16])[n << 1] = ((Sprite) state[3]).getFrameRect(n)[0];
            ((int[]) state[16])[(n << 1) + 1] = ((Sprite) state[3]).getFrameRect(n)[1];
        }

        state[10] = new Sprite(Sprite.load(851970, false), false);
        state[12] = new Sprite(Sprite.load(983051, false), false);
        state[13] = new Sprite(Sprite.load(983050, false), false);
        state[11] = new Sprite(Sprite.load(589850, false), false);
        // Three operand sprites for picture mode share one image and are later set to separate
        // animations.
        state[14] = new Sprite[3];
        ((Sprite[]) state[14])[0] = new Sprite(Sprite.load(917506, false), false);
        ((Sprite[]) state[14])[1] = ((Sprite[]) state[14])[0].copy();
        ((Sprite[]) state[14])[2] = ((Sprite[]) state[14])[0].copy();
        // Choice menu with room for up to five items.
        state[21] = new GameCanvas();
        ((GameCanvas) state[21]).setup(101, 5, 3);
        ((GameCanvas) state[21]).setStyle(2);
        ((GameCanvas) state[21]).softKeys[0] = 0;
        ((GameCanvas) state[21]).softKeys[1] = 9;
        ((GameCanvas) state[21]).enabled = true;
    }

    /**
     * Stores the phase in slot 19[0], runs its entry work, requests a repaint and rebuilds
     * commands. Phase 0 sets up, 1 builds a question, 2 records the pick, 3 starts the answer
     * reveal, 4 scores and adjusts difficulty, 5 ends.
     */
    public static final void runScenePhase(Object[] state, int phase) {
        ((int[]) state[19])[0] = phase;
        switch (((int[]) state[19])[0]) {
            // Starting difficulty: three choices, numbers up to 20, 5000 ms per question, 30000 ms
            // for the round.
            case 0: {
                if (((boolean[]) state[22])[0]) {
                    GameUtil.setupGame((Object[]) state[20], 1, GameUtil.getText(102), GameUtil.getText(65547));
                } else {
                    GameUtil.setupGame((Object[]) state[20], 0, GameUtil.getText(101), GameUtil.getText(65547));
                }

                GameUtil.setTimeLimit((Object[]) state[20], 30000);
                ((int[]) state[19])[5] = 3;
                ((int[]) state[19])[6] = 0;
                ((int[]) state[19])[7] = 20;
                ((int[]) state[19])[8] = 5000;
                ((Sprite) state[2]).setAnimation(0);
                ((int[]) state[19])[1] = 0;
                break;
            }
            case 1:
                // Picture mode: a random SPRITE_TABLE row supplies the operand frames and the
                // answer frame, which is placed in a random choice slot.
                if (((boolean[]) state[22])[0]) {
                    ((int[]) state[19])[9] = GameUtil.random(SPRITE_TABLE.length);
                    ((int[]) state[19])[4] = GameUtil.random(((int[]) state[19])[5]);

                    ((int[]) state[18])[((int[]) state[19])[4]] = SPRITE_TABLE[((int[]) state[19])[9]][2];
                    // Every other slot gets a choice frame that differs from the answer and from
                    // all earlier slots.
                    for (int choice = 0; choice < ((int[]) state[19])[5]; ++choice) {
                        if (choice == ((int[]) state[19])[4]) continue;

                        int candidate = 0;
                        int unique = 0;
                        while (unique == 0) {
                            candidate = GameUtil.random(((Sprite) state[11]).getFrameCount());
                            if (candidate == SPRITE_TABLE[((int[]) state[19])[9]][2]) {
                                unique = 0;
                            } else {
                                unique = 1;
                                for (int prev = 0; prev < choice; ++prev) {
                                    if (candidate == ((int[]) state[18])[prev]) {
                                        unique = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        ((int[]) state[18])[choice] = candidate;
                    }
                    // All five menu slots are cleared first, so no item from the previous question
                    // is left behind.
                    for (int choice = 0; choice < 5; ++choice) {
                        ((GameCanvas) state[21]).removeItem(choice);
                    }
                    // Each item is a private copy of the choice sprite set to that choice's frame.
                    for (int choice = 0; choice < ((int[]) state[19])[5]; ++choice) {
                        Sprite sprite = ((Sprite) state[11]).copy();
                        sprite.setAnimation(((int[]) state[18])[choice]);
                        ((GameCanvas) state[21]).setItem(choice, 0, null, sprite, -1);
                    }
                    ((Sprite[]) state[14])[0].setAnimation(SPRITE_TABLE[((int[]) state[19])[9]][0]);
                    ((Sprite[]) state[14])[1].setAnimation(SPRITE_TABLE[((int[]) state[19])[9]][1]);
                    ((Sprite[]) state[14])[2].setAnimation(SPRITE_TABLE[((int[]) state[19])[9]][2]);
                } else {
                    // pick an operation and its operands: [1] op [2] = [3]
                    ((int[]) state[17])[0] = GameUtil.random(4);
                    // Operation 0 adds, 1 subtracts, 2 multiplies, 3 divides; each case draws its
                    // numbers so the result is a whole number no larger than slot 19[7].
                    switch (((int[]) state[17])[0]) {
                        // Addition: the sum is drawn first, then a first term below it; e.g. a sum
                        // of 12 and a first term of 5 give 5 + 7 = 12.
                        case 0:
                            ((int[]) state[17])[3] = 2 + GameUtil.random(((int[]) state[19])[7] - 1);
                            ((int[]) state[17])[1] = 1 + GameUtil.random(((int[]) state[17])[3] - 1);
                            ((int[]) state[17])[2] = ((int[]) state[17])[3] - ((int[]) state[17])[1];
                            break;
                        // Subtraction: the minuend is drawn first and the subtrahend below it, so
                        // the difference is at least 1.
                        case 1:
                            ((int[]) state[17])[1] = 2 + GameUtil.random(((int[]) state[19])[7] - 1);
                            ((int[]) state[17])[2] = 1 + GameUtil.random(((int[]) state[17])[1] - 1);
                            ((int[]) state[17])[3] = ((int[]) state[17])[1] - ((int[]) state[17])[2];
                            break;
                        // Multiplication: a target is drawn, a factor up to half of it, the other
                        // factor by integer division, and the product recomputed; e.g. target 17
                        // with factor 4 gives 4 × 4 = 16.
                        case 2:
                            ((int[]) state[17])[3] = 2 + GameUtil.random(((int[]) state[19])[7] - 1);
                            ((int[]) state[17])[2] = 1 + GameUtil.random(((int[]) state[17])[3] / 2);
                            ((int[]) state[17])[1] = ((int[]) state[17])[3] / ((int[]) state[17])[2];
                            ((int[]) state[17])[3] = ((int[]) state[17])[1] * ((int[]) state[17])[2];
                            break;
                        // Division: a dividend and a smaller divisor are drawn, the quotient
                        // truncated and the dividend rebuilt as divisor × quotient, so the
                        // division is exact; e.g. 17 and 5 give 15 / 5 = 3.
                        case 3:
                            ((int[]) state[17])[1] = 2 + GameUtil.random(((int[]) state[19])[7] - 1);
                            ((int[]) state[17])[2] = 1 + GameUtil.random(((int[]) state[17])[1] - 1);
                            ((int[]) state[17])[3] = ((int[]) state[17])[1] / ((int[]) state[17])[2];
                            ((int[]) state[17])[1] = ((int[]) state[17])[2] * ((int[]) state[17])[3];
                            break;
                    }

                    ((int[]) state[19])[4] = GameUtil.random(((int[]) state[19])[5]);

                    ((int[]) state[18])[((int[]) state[19])[4]] = ((int[]) state[17])[3];
                    for (int choice = 0; choice < ((int[]) state[19])[5]; ++choice) {
                        if (choice == ((int[]) state[19])[4]) continue;

                        int candidate = 0;
                        int unique = 0;
                        while (unique == 0) {
                            // Arithmetic distractors are numbers from 1 upward bounded by slot
                            // 19[7], different from the result and from every earlier slot.
                            candidate = 1 + GameUtil.random(((int[]) state[19])[7]);
                            if (candidate == ((int[]) state[17])[3]) {
                                unique = 0;
                            } else {
                                unique = 1;
                                for (int prev = 0; prev < choice; ++prev) {
                                    if (candidate != ((int[]) state[18])[prev]) continue;

                                    unique = 0;
                                    break;
                                }
                            }
                        }
                        ((int[]) state[18])[choice] = candidate;
                    }
                    for (int choice = 0; choice < 5; ++choice) {
                        ((GameCanvas) state[21]).removeItem(choice);
                    }
                    for (int choice = 0; choice < ((int[]) state[19])[5]; ++choice) {
                        Sprite sprite = ((Sprite) state[10]).copy();
                        sprite.setAnimation(((int[]) state[18])[choice]);
                        ((GameCanvas) state[21]).setItem(choice, 0, null, sprite, -1);
                    }
                }
                ((GameCanvas) state[21]).setBounds(0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
                ((GameCanvas) state[21]).select(0);
                ((boolean[]) state[22])[2] = false;
                ((int[]) state[19])[3] = 0;
                ((Sprite) state[5]).setAnimation(0);
                ((Sprite) state[6]).setAnimation(0);
                break;
            // Records whether the highlighted item is the correct one; updateScene starts the
            // reveal once the operand animation ends.
            case 2:
                ((boolean[]) state[22])[2] = ((GameCanvas) state[21]).selected == ((int[]) state[19])[4];
                break;
            // The reveal timer starts at -600 and updateScene moves to phase 4 once it passes 500;
            // drawScene slides the answer by timer / 500, so negative values place it beyond its
            // start point, away from its end, for the first 600 ms.
            case 3:
                ((int[]) state[19])[3] = -600;
                ((Sprite) state[7]).setAnimation(0);
                ((Sprite) state[8]).setAnimation(0);
                break;
            // Scores the pick. A correct answer adds 5 points and 2000 ms; every fourth one adds a
            // choice up to five, and each raises the largest number by 5 up to 99 and cuts the
            // time per question by 200 ms down to 500; e.g. 95 → 99 and 600 → 500.
            case 4:
                ((Sprite) state[5]).setAnimation(0);
                ((Sprite) state[6]).setAnimation(0);
                if (((boolean[]) state[22])[2]) {
                    int value = ((int[]) state[19])[1] + 5;
                    ((int[]) state[19])[1] = value;
                    GameUtil.reward((Object[]) state[20], 2000);
                    value = ((int[]) state[19])[6] + 1;
                    ((int[]) state[19])[6] = value;
                    if (((int[]) state[19])[6] >= 4 && ((int[]) state[19])[5] < 5) {
                        ((int[]) state[19])[6] = 0;
                        int choices = ((int[]) state[19])[5];
                        ((int[]) state[19])[5] = choices + 1;
                    }
                    if (((int[]) state[19])[7] < 99) {
                        ((int[]) state[19])[7] = value = ((int[]) state[19])[7] + 5;
                        if (((int[]) state[19])[7] > 99) {
                            ((int[]) state[19])[7] = 99;
                        }
                    }
                    if (((int[]) state[19])[8] > 500) {
                        ((int[]) state[19])[8] = value = ((int[]) state[19])[8] - 200;
                        if (((int[]) state[19])[8] < 500) {
                            ((int[]) state[19])[8] = 500;
                        }
                    }
                    break;
                }
                // A wrong answer costs 2000 ms and leaves the difficulty as it is.
                GameUtil.penalize((Object[]) state[20], 2000);
                break;
            // Reports the score; the next pending flag makes updateScene return 2.
            case 5:
                GameUtil.endGame((Object[]) state[20], ((int[]) state[19])[1]);
                break;
        }
        GameUtil.requestRepaint((Object[]) state[20]);
        endScenePhase(state);
    }

    /**
     * Per-frame step. The pending flag starts the first question from phase 0 and makes the method
     * return 2 in phase 5. Phase 1 runs the timer, input and question clock; phase 2 runs the
     * question clock ten times faster; phase 3 runs the reveal; phase 4 waits for the result
     * sprites before the next question.
     */
    public static final int updateScene(Object[] state, int dt) {
        if (((boolean[]) state[22])[1]) {
            ((boolean[]) state[22])[1] = false;
            if (((int[]) state[19])[0] == 0) {
                runScenePhase(state, 1);
            } else if (((int[]) state[19])[0] == 5) {
                return 2;
            }
        }
        ((GameCanvas) state[21]).update(dt);
        if (((int[]) state[19])[0] == 1) {
            ((int[]) state[19])[2] = GameUtil.tick((Object[]) state[20], dt);
            // The tick result is kept in slot 19[2] because drawScene chooses the main sprite from
            // it; 3 ends the game, 2 only animates sprite 2, 0 and 1 handle input.
            if (((int[]) state[19])[2] == 3) {
                runScenePhase(state, 5);
            } else if (((int[]) state[19])[2] == 2) {
                ((Sprite) state[2]).update(dt);
            } else if (((int[]) state[19])[2] == 0 || ((int[]) state[19])[2] == 1) {
                // Shared flag 6 is cleared and treated as a correct answer, jumping straight to
                // scoring.
                if (((boolean[]) ((Object[]) state[20])[23])[6]) {
                    ((boolean[]) ((Object[]) state[20])[23])[6] = false;
                    ((boolean[]) state[22])[2] = true;
                    runScenePhase(state, 4);
                }
                // Bit 16 set or input slot 2 zero submits the highlighted choice; bits 1 and 2
                // move the menu with key codes 52 and 54.
                if ((((int[]) ((Object[]) state[20])[21])[1] & 16) != 0 || ((int[]) ((Object[]) state[20])[21])[2] == 0) {
                    runScenePhase(state, 2);
                } else if ((((int[]) ((Object[]) state[20])[21])[1] & 1) != 0) {
                    ((GameCanvas) state[21]).keyPressed(52, 0);
                } else if ((((int[]) ((Object[]) state[20])[21])[1] & 2) != 0) {
                    ((GameCanvas) state[21]).keyPressed(54, 0);
                }
                ((Sprite) state[0]).update(dt);
                ((Sprite) state[1]).update(dt);
                ((Sprite) state[3]).update(dt);
                ((int[]) state[19])[3] = ((int[]) state[19])[3] + dt;
                // When the question clock passes the time per question, sprite 5 plays and its end
                // forces the reveal even without an answer; the answer-correct flag is then still
                // false from runScenePhase(1), so the pick is scored as wrong.
                if (((int[]) state[19])[3] > ((int[]) state[19])[8]) {
                    ((Sprite) state[5]).update(dt);
                    if (((Sprite) state[5]).isFinished()) {
                        runScenePhase(state, 3);
                    }
                }
            }
            GameUtil.requestRepaint((Object[]) state[20]);
        } else if (((int[]) state[19])[0] == 2) {
            ((Sprite) state[0]).update(dt);
            ((Sprite) state[1]).update(dt);
            ((Sprite) state[3]).update(dt);
            ((int[]) state[19])[3] = ((int[]) state[19])[3] + dt * 10;
            // Ten-fold clock: with 5000 ms per question and dt 50 the clock gains 500 per frame,
            // so the operands finish their slide in about ten frames.
            if (((int[]) state[19])[3] > ((int[]) state[19])[8]) {
                ((Sprite) state[5]).update(dt);
                if (((Sprite) state[5]).isFinished()) {
                    runScenePhase(state, 3);
                }
            }
        } else if (((int[]) state[19])[0] == 3) {
            ((Sprite) state[0]).update(dt);
            ((Sprite) state[1]).update(dt);
            ((Sprite) state[6]).update(dt);
            ((Sprite) state[4]).update(dt);
            ((Sprite) state[7]).update(dt);
            ((Sprite) state[8]).update(dt);
            ((int[]) state[19])[3] = ((int[]) state[19])[3] + dt;
            // The reveal ends once the timer climbs from -600 past 500; it is clamped to 500 so
            // drawScene shows the answer exactly at its end point.
            if (((int[]) state[19])[3] > 500) {
                ((int[]) state[19])[3] = 500;
                runScenePhase(state, 4);
            }
        } else if (((int[]) state[19])[0] == 4) {
            ((Sprite) state[0]).update(dt);
            ((Sprite) state[1]).update(dt);
            ((Sprite) state[5]).update(dt);
            ((Sprite) state[6]).update(dt);
            ((Sprite) state[7]).update(dt);
            ((Sprite) state[8]).update(dt);
            // Both result sprites restarted in phase 4 must finish before the next question is
            // built.
            if (((Sprite) state[5]).isFinished() && ((Sprite) state[6]).isFinished()) {
                runScenePhase(state, 1);
            }
        }
        return 0;
    }

    /**
     * Paints the scene around a centre point: the main sprite, sprite 13 twice (once with the
     * operation's animation, 0 in picture mode, once with animation 4), sprites 3 and 4, the
     * operands sliding during phases 1–2, the answer sliding back during phases 3–4, the overlay
     * sprites and finally the menu.
     */
    public static final void drawScene(Object[] scene, Graphics g) {
        int screenWidth = GameUtil.getScreenWidth();
        int screenHeight = GameUtil.getScreenHeight();
        GameCanvas.fillRect(g, 0, 0, screenWidth, screenHeight, 12314591);
        int centerX = screenWidth >> 1;
        // Centre y is the smaller of 8/18 of the screen height and the point that puts sprite 0's
        // lower edge a twentieth of its height below the play bottom.
        int centerY = Math.min((screenHeight << 3) / 18, GameUtil.getPlayBottom((Object[]) scene[20]) - (((Sprite) scene[0]).getHeight() - ((Sprite) scene[0]).getAnchorY()) + ((Sprite) scene[0]).getHeight() / 20);
        // The main sprite follows the last tick result: 0 shows sprite 0, 2 shows sprite 2, any
        // other value sprite 1.
        if (((int[]) scene[19])[2] == 0) {
            ((Sprite) scene[0]).draw(g, centerX, centerY);
        } else if (((int[]) scene[19])[2] == 2) {
            ((Sprite) scene[2]).draw(g, centerX, centerY);
        } else {
            ((Sprite) scene[1]).draw(g, centerX, centerY);
        }

        if (((boolean[]) scene[22])[0]) {
            ((Sprite) scene[13]).setAnimation(0);
        } else {
            ((Sprite) scene[13]).setAnimation(((int[]) scene[17])[0]);
        }
        ((Sprite) scene[13]).draw(g, centerX + ((int[]) scene[15])[12], centerY + ((int[]) scene[15])[13]);
        ((Sprite) scene[13]).setAnimation(4);
        ((Sprite) scene[13]).draw(g, centerX + ((int[]) scene[15])[14], centerY + ((int[]) scene[15])[15]);
        ((Sprite) scene[3]).draw(g, centerX + ((int[]) scene[15])[6], centerY + ((int[]) scene[15])[7]);
        ((Sprite) scene[3]).draw(g, centerX + ((int[]) scene[15])[8], centerY + ((int[]) scene[15])[9]);
        ((Sprite) scene[4]).draw(g, centerX + ((int[]) scene[15])[10], centerY + ((int[]) scene[15])[11]);
        if (((int[]) scene[19])[0] == 1 || ((int[]) scene[19])[0] == 2) {
            // Operands move linearly with the question clock from sprite 3's frame 0 offset to its
            // frame 1 offset; e.g. offsets 0 and 40 at half of a 5000 ms clock give 20. The clock
            // keeps running until sprite 5 finishes, so they can pass the end point.
            int spray1X = ((int[]) scene[16])[0] + (((int[]) scene[16])[2] - ((int[]) scene[16])[0]) * ((int[]) scene[19])[3] / ((int[]) scene[19])[8];
            int spray1Y = ((int[]) scene[16])[1] + (((int[]) scene[16])[3] - ((int[]) scene[16])[1]) * ((int[]) scene[19])[3] / ((int[]) scene[19])[8];
            if (((boolean[]) scene[22])[0]) {
                // Each operand is clipped to a box starting at anchor 0's y, half a screen tall,
                // reaching from the left edge to that operand's own anchor x.
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[6], screenHeight >> 1);
                ((Sprite[]) scene[14])[0].draw(g, centerX + ((int[]) scene[15])[6] + spray1X, centerY + ((int[]) scene[15])[7] + spray1Y);
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[8], screenHeight >> 1);
                ((Sprite[]) scene[14])[1].draw(g, centerX + ((int[]) scene[15])[8] + spray1X, centerY + ((int[]) scene[15])[9] + spray1Y);
            } else {
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[6], screenHeight >> 1);
                ((Sprite) scene[9]).draw(g, centerX + ((int[]) scene[15])[6] + spray1X, centerY + ((int[]) scene[15])[7] + spray1Y);
                // In arithmetic mode the number is drawn through GameUtil.drawNumber on top of
                // sprite 9 at the same point.
                GameUtil.drawNumber((Object[]) scene[20], g, (Sprite) scene[12], ((int[]) scene[17])[1], centerX + ((int[]) scene[15])[6] + spray1X, centerY + ((int[]) scene[15])[7] + spray1Y, 1);
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[8], screenHeight >> 1);
                ((Sprite) scene[9]).draw(g, centerX + ((int[]) scene[15])[8] + spray1X, centerY + ((int[]) scene[15])[9] + spray1Y);
                GameUtil.drawNumber((Object[]) scene[20], g, (Sprite) scene[12], ((int[]) scene[17])[2], centerX + ((int[]) scene[15])[8] + spray1X, centerY + ((int[]) scene[15])[9] + spray1Y, 1);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Sprites 5 and 6 swap places in phase 4, both here and at anchor 2 below, matching their
        // restart in runScenePhase(4).
        if (((int[]) scene[19])[0] == 4) {
            ((Sprite) scene[6]).draw(g, centerX + ((int[]) scene[15])[0], centerY + ((int[]) scene[15])[1]);
            ((Sprite) scene[6]).draw(g, centerX + ((int[]) scene[15])[2], centerY + ((int[]) scene[15])[3]);
        } else {
            ((Sprite) scene[5]).draw(g, centerX + ((int[]) scene[15])[0], centerY + ((int[]) scene[15])[1]);
            ((Sprite) scene[5]).draw(g, centerX + ((int[]) scene[15])[2], centerY + ((int[]) scene[15])[3]);
        }
        // The reveal shows sprite 7 after a correct pick, 8 otherwise, and slides the answer from
        // frame 1's offset back to frame 0's by timer / 500.
        if (((int[]) scene[19])[0] == 3 || ((int[]) scene[19])[0] == 4) {
            if (((boolean[]) scene[22])[2]) {
                ((Sprite) scene[7]).draw(g, centerX, centerY);
            } else {
                ((Sprite) scene[8]).draw(g, centerX, centerY);
            }
            int spray2X = ((int[]) scene[16])[2] + (((int[]) scene[16])[0] - ((int[]) scene[16])[2]) * ((int[]) scene[19])[3] / 500;
            int spray2Y = ((int[]) scene[16])[3] + (((int[]) scene[16])[1] - ((int[]) scene[16])[3]) * ((int[]) scene[19])[3] / 500;
            if (((boolean[]) scene[22])[0]) {
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[10], screenHeight >> 1);
                ((Sprite[]) scene[14])[2].draw(g, centerX + ((int[]) scene[15])[10] + spray2X, centerY + ((int[]) scene[15])[11] + spray2Y);
            } else {
                g.setClip(0, centerY + ((int[]) scene[15])[1], centerX + ((int[]) scene[15])[10], screenHeight >> 1);
                ((Sprite) scene[9]).draw(g, centerX + ((int[]) scene[15])[10] + spray2X, centerY + ((int[]) scene[15])[11] + spray2Y);
                GameUtil.drawNumber((Object[]) scene[20], g, (Sprite) scene[12], ((int[]) scene[17])[3], centerX + ((int[]) scene[15])[10] + spray2X, centerY + ((int[]) scene[15])[11] + spray2Y, 1);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (((int[]) scene[19])[0] == 4) {
            ((Sprite) scene[5]).draw(g, centerX + ((int[]) scene[15])[4], centerY + ((int[]) scene[15])[5]);
        } else {
            ((Sprite) scene[6]).draw(g, centerX + ((int[]) scene[15])[4], centerY + ((int[]) scene[15])[5]);
        }
        ((GameCanvas) scene[21]).paint(g);
    }

    /**
     * Phase 1 activates the menu; phases 2–4 offer command 9; other phases leave no commands.
     */
    public static final void endScenePhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[19])[0]) {
            case 1: {
                ((GameCanvas) state[21]).setActive(true);
                return;
            }
            case 2:
            case 3:
            case 4: {
                GameUtil.addCommand(9, 0);
            }
        }
    }

    /**
     * Raises the pending flag consumed by updateScene.
     */
    public static final void requestAdvance(Object[] state) {
        ((boolean[]) state[22])[1] = true;
    }

    /**
     * 0 before play starts, 5 in every later phase.
     */
    public static final int getSceneCode(Object[] state) {
        if (((int[]) state[19])[0] == 0) {
            return 0;
        }
        return 5;
    }

    /**
     * Releases sprites 0–13, the three operand copies and the menu.
     */
    public static final void releaseSprites(Object[] state) {
        ((Sprite) state[0]).release();
        ((Sprite) state[1]).release();
        ((Sprite) state[2]).release();
        ((Sprite) state[3]).release();
        ((Sprite) state[4]).release();
        ((Sprite) state[5]).release();
        ((Sprite) state[6]).release();
        ((Sprite) state[7]).release();
        ((Sprite) state[8]).release();
        ((Sprite) state[9]).release();
        ((Sprite) state[10]).release();
        ((Sprite) state[12]).release();
        ((Sprite) state[13]).release();
        ((Sprite) state[11]).release();
        int n = 0;
        while (n < ((Sprite[]) state[14]).length) {
            ((Sprite[]) state[14])[n].release();
            ++n;
        }
        ((GameCanvas) state[21]).release();
    }

    /**
     * Sets up the colour puzzle on a 6 by 6 board: slot 9 holds each cell's colour or -1 when
     * empty, slots 5–8 per-cell marks (reachable, sprite set choice, region visit, cells to
     * clear), slot 10 the variables (0 phase, 1 score, 2/3 cursor column/row, 4 held cell, 5
     * clears made, 6 clear timer), slot 12 the pending, holding and clearing flags, slot 11 the
     * dependencies.
     */
    public static void initPuzzleState(Object[] state, Object[] deps) {
        state[10] = new int[7];
        state[12] = new boolean[3];
        state[9] = new int[36];
        state[5] = new boolean[36];
        state[6] = new boolean[36];
        state[7] = new boolean[36];
        state[8] = new boolean[36];
        state[11] = deps;
    }

    /**
     * Stores the phase and runs its entry work, then repaints and rebuilds commands. Phase 0
     * empties the board and starts a 60000 ms round; phase 1 resets cursor, hold, clearing and the
     * clear count, empties the board and drops the first pieces; phase 4 ends the game.
     */
    public static final void runPuzzlePhase(Object[] state, int phase) {
        ((int[]) state[10])[0] = phase;
        switch (((int[]) state[10])[0]) {
            case 0: {
                clearPuzzleGrid(state);
                GameUtil.setupGame((Object[]) state[11], 20, GameUtil.getText(65541), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[11], 60000);
                ((int[]) state[10])[1] = 0;
                break;
            }
            case 1: {
                ((int[]) state[10])[5] = 0;
                ((int[]) state[10])[3] = 0;
                ((int[]) state[10])[2] = 0;
                ((boolean[]) state[12])[2] = false;
                ((int[]) state[10])[6] = 0;
                ((boolean[]) state[12])[1] = false;
                ((int[]) state[10])[4] = 0;
                clearPuzzleGrid(state);
                placePieces(state);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[11], ((int[]) state[10])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[11]);
        endPuzzlePhase(state);
    }

    /**
     * Marks every cell empty.
     */
    private static void clearPuzzleGrid(Object[] state) {
        int n = 0;
        while (n < ((int[]) state[9]).length) {
            ((int[]) state[9])[n] = -1;
            ++n;
        }
    }

    // drops new pieces on free cells; returns true when the board has no room left
    private static boolean placePieces(Object[] state) {
        // The number of pieces comes from the last spawnLevels row whose threshold in column 1 the
        // clear count has reached, taking its column 0; e.g. rows {2, 0} and {3, 5} give 2 pieces
        // up to 4 clears and 3 from 5 on. With no row reached it stays 0.
        int pieceCount = 0;
        for (int level = 0; level < GameUtil.spawnLevels.length; ++level) {
            if (((int[]) state[10])[5] >= GameUtil.spawnLevels[level][1]) {
                pieceCount = GameUtil.spawnLevels[level][0];
            }
        }
        int freeCells = 0;
        for (int n = 0; n < ((int[]) state[9]).length; ++n) {
            if (((int[]) state[9])[n] == -1) {
                ++freeCells;
            }
        }
        boolean full = false;
        // When the pieces would use every free cell the board counts as full and every free cell
        // is tried; otherwise only pieceCount pieces drop.
        if (freeCells <= pieceCount) {
            full = true;
        } else {
            freeCells = pieceCount;
        }
        int[] placed = new int[freeCells];
        for (int n = 0; n < freeCells; ++n) {
            placed[n] = -1;
        }
        for (int n = 0; n < freeCells; ++n) {
            boolean unique = false;
            int color = 0;
            // While at most six pieces drop, each kept piece takes a colour not used by the
            // earlier kept pieces of this batch; with more pieces colours may repeat.
            while (!unique) {
                unique = true;
                color = GameUtil.random(6);
                for (int k = 0; k < freeCells; ++k) {
                    if (placed[k] == color && pieceCount <= 6) {
                        unique = false;
                    }
                }
            }
            // A random start cell is probed forward, wrapping to 0, until an empty one is found;
            // each drop fills at most one cell and there are at least as many free cells as drops,
            // so one always exists.
            int cell = GameUtil.random(((int[]) state[9]).length);
            while (((int[]) state[9])[cell] != -1) {
                ++cell;
                if (cell >= ((int[]) state[9]).length) {
                    cell = 0;
                }
            }
            ((int[]) state[9])[cell] = color;
            // A drop that would complete a group of three or more is taken back, so spawning never
            // makes a match; only kept pieces record their colour.
            if (countRegion(state, cell, false) < 3) {
                for (int k = 0; k < freeCells; ++k) {
                    if (placed[k] == -1) {
                        placed[k] = color;
                        break;
                    }
                }
            } else {
                ((int[]) state[9])[cell] = -1;
            }
        }
        return full;
    }

    // marks the empty cells reachable from the given cell
    private static void floodMark(Object[] state, int cell) {
        // Steps as (dx, dy) pairs: up, right, down, left, on a row width of 6.
        int[] offsets = new int[]{0, -1, 1, 0, 0, 1, -1, 0};
        // The start cell holds the lifted piece, so it fails the empty test and is not marked, but
        // its neighbours are still explored.
        if (cell >= 0 && cell < ((int[]) state[9]).length && ((int[]) state[9])[cell] == -1 && !((boolean[]) state[5])[cell]) {
            ((boolean[]) state[5])[cell] = true;
        }
        for (int k = 0; k < offsets.length; k += 2) {
            int next = cell + offsets[k] + offsets[k + 1] * 6;
            if (next >= 0 && next < ((int[]) state[9]).length && ((int[]) state[9])[next] == -1
                    && !((boolean[]) state[5])[next]) {
                int row = cell / 6;
                int col = cell - row * 6;
                int nextRow = next / 6;
                // Rejects steps that wrap between rows: a horizontal step must keep the row and a
                // vertical one the column; e.g. from cell 5 (row 0, column 5) a step right gives
                // 6, which is row 1, column 0, and is refused.
                if (col == next - nextRow * 6 || row == nextRow) {
                    floodMark(state, next);
                }
            }
        }
    }

    /**
     * Counts the cells joined to cell by edges that share its colour, using the visit marks in
     * slot 7. With bl set and three or more cells, the marks are copied into slot 8 as the cells
     * to clear.
     */
    public static final int countRegion(Object[] state, int cell, boolean bl) {
        int n = 0;
        while (n < ((boolean[]) state[7]).length) {
            ((boolean[]) state[7])[n] = false;
            ++n;
        }
        // The colour is read from the cell itself, so on an empty cell this would count the
        // connected empty area.
        floodCount(state, cell, ((int[]) state[9])[cell]);
        int count = 0;
        n = 0;
        while (n < ((boolean[]) state[7]).length) {
            if (((boolean[]) state[7])[n]) {
                ++count;
            }
            ++n;
        }
        if (bl && count > 2) {
            n = 0;
            while (n < ((boolean[]) state[7]).length) {
                ((boolean[]) state[8])[n] = ((boolean[]) state[7])[n];
                ++n;
            }
        }
        return count;
    }

    // marks the connected cells holding the given color
    private static void floodCount(Object[] state, int cell, int color) {
        // Same traversal as floodMark, matching a colour and marking slot 7; recursion depth is
        // bounded by the 36 cells.
        int[] offsets = new int[]{0, -1, 1, 0, 0, 1, -1, 0};
        if (cell >= 0 && cell < ((int[]) state[9]).length && ((int[]) state[9])[cell] == color && !((boolean[]) state[7])[cell]) {
            ((boolean[]) state[7])[cell] = true;
        }
        for (int k = 0; k < offsets.length; k += 2) {
            int next = cell + offsets[k] + offsets[k + 1] * 6;
            if (next >= 0 && next < ((int[]) state[9]).length && ((int[]) state[9])[next] == color
                    && !((boolean[]) state[7])[next]) {
                int row = cell / 6;
                int col = cell - row * 6;
                int nextRow = next / 6;
                if (col == next - nextRow * 6 || row == nextRow) {
                    floodCount(state, next, color);
                }
            }
        }
    }

    /**
     * Per-frame step. The pending flag starts play from phase 0 and returns 2 from phase 4. In
     * phase 1 it animates the piece under the cursor or the held piece, completes a running clear,
     * and handles moves, pick-up, drop and cancel; phase 3 goes straight back to phase 1.
     */
    public static final int updatePuzzle(Object[] state, int dt) {
        if (((boolean[]) state[12])[0]) {
            ((boolean[]) state[12])[0] = false;
            if (((int[]) state[10])[0] == 0) {
                runPuzzlePhase(state, 1);
            } else if (((int[]) state[10])[0] == 4) {
                return 2;
            }
        }
        if (((int[]) state[10])[0] == 1) {
            // Slot 6 chooses sprite array 2 or 3 for a cell's colour animation.
            if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1 && !((boolean[]) state[12])[1]) {
                if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                    ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].update(dt);
                } else {
                    ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].update(dt);
                }
            } else if (((boolean[]) state[12])[1]) {
                if (((boolean[]) state[6])[((int[]) state[10])[4]]) {
                    ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[4]]].update(dt);
                } else {
                    ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[4]]].update(dt);
                }
            }
            if (((boolean[]) state[12])[2]) {
                ((Sprite) state[1]).update(dt);
                int n = ((int[]) state[10])[6] + dt;
                ((int[]) state[10])[6] = n;
                // Once the clear animation has run its full duration the marked cells empty, and
                // the clear earns 1 point and 5000 ms.
                if (((int[]) state[10])[6] > ((Sprite) state[1]).getDuration()) {
                    n = 0;
                    while (n < ((int[]) state[9]).length) {
                        if (((boolean[]) state[8])[n]) {
                            ((int[]) state[9])[n] = -1;
                        }
                        ++n;
                    }
                    ((boolean[]) state[12])[2] = false;
                    ((int[]) state[10])[6] = 0;
                    ((Sprite) state[1]).setAnimation(0);
                    n = ((int[]) state[10])[1] + 1;
                    ((int[]) state[10])[1] = n;
                    GameUtil.reward((Object[]) state[11], 5000);
                }
            }
            // Result 3 ends the game; 0 and 1 handle input.
            int n = GameUtil.tick((Object[]) state[11], dt);
            if (n == 3) {
                runPuzzlePhase(state, 4);
            } else if (n == 0 || n == 1) {
                // A move is slot 2 nonzero with bit 16 clear; while a clear runs every input is
                // handled here, so pick-up and drop wait until it ends. Moves wrap around the 6 by
                // 6 board and restart the animation of the piece under the new cursor cell.
                if ((((int[]) ((Object[]) state[11])[21])[1] & 16) == 0 && ((int[]) ((Object[]) state[11])[21])[2] != 0 || ((boolean[]) state[12])[2]) {
                    if ((((int[]) ((Object[]) state[11])[21])[1] & 4) != 0) {
                        n = ((int[]) state[10])[3] - 1;
                        ((int[]) state[10])[3] = n;
                        if (((int[]) state[10])[3] < 0) {
                            ((int[]) state[10])[3] = 5;
                        }
                        if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                            if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                                ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            } else {
                                ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            }
                        }
                    } else if ((((int[]) ((Object[]) state[11])[21])[1] & 8) != 0) {
                        n = ((int[]) state[10])[3] + 1;
                        ((int[]) state[10])[3] = n;
                        if (((int[]) state[10])[3] >= 6) {
                            ((int[]) state[10])[3] = 0;
                        }
                        if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                            if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                                ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            } else {
                                ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            }
                        }
                    } else if ((((int[]) ((Object[]) state[11])[21])[1] & 1) != 0) {
                        n = ((int[]) state[10])[2] - 1;
                        ((int[]) state[10])[2] = n;
                        if (((int[]) state[10])[2] < 0) {
                            ((int[]) state[10])[2] = 5;
                        }
                        if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                            if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                                ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            } else {
                                ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            }
                        }
                    } else if ((((int[]) ((Object[]) state[11])[21])[1] & 2) != 0) {
                        n = ((int[]) state[10])[2] + 1;
                        ((int[]) state[10])[2] = n;
                        if (((int[]) state[10])[2] >= 6) {
                            ((int[]) state[10])[2] = 0;
                        }
                        if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                            if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                                ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            } else {
                                ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                            }
                        }
                    }
                } else if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1
                        && !((boolean[]) state[12])[1]) {
                    // pick up the piece and mark where it can move
                    ((int[]) state[10])[4] = ((int[]) state[10])[2] + ((int[]) state[10])[3] * 6;
                    ((boolean[]) state[12])[1] = true;
                    n = 0;
                    while (n < ((int[]) state[9]).length) {
                        ((boolean[]) state[5])[n] = false;
                        ++n;
                    }
                    // Reachability is recomputed from scratch on every pick-up.
                    floodMark(state, ((int[]) state[10])[4]);
                } else if (((boolean[]) state[5])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] && ((boolean[]) state[12])[1]) {
                    // drop the held piece on a reachable cell
                    ((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] = ((int[]) state[9])[((int[]) state[10])[4]];
                    ((int[]) state[9])[((int[]) state[10])[4]] = -1;
                    ((boolean[]) state[12])[1] = false;
                    // After a drop, a group of three or more starts the clear and adds to the
                    // clear count used by spawnLevels; otherwise new pieces drop, and a full board
                    // costs 60000 ms and ends the game.
                    if (countRegion(state, ((int[]) state[10])[2] + ((int[]) state[10])[3] * 6, true) > 2) {
                        ((boolean[]) state[12])[2] = true;
                        n = ((int[]) state[10])[5] + 1;
                        ((int[]) state[10])[5] = n;
                    } else if (placePieces(state)) {
                        GameUtil.penalize((Object[]) state[11], 60000);
                        runPuzzlePhase(state, 4);
                    }
                    // The piece now under the cursor restarts its animation.
                    if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                        if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                            ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                        } else {
                            ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                        }
                    }
                } else if (((int[]) state[10])[2] + ((int[]) state[10])[3] * 6 == ((int[]) state[10])[4]) {
                    ((boolean[]) state[12])[1] = false;
                    // Confirming on the held piece's own cell only cancels the hold; confirming on
                    // an unreachable cell does nothing.
                    if (((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6] != -1) {
                        if (((boolean[]) state[6])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]) {
                            ((Sprite[]) state[2])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                        } else {
                            ((Sprite[]) state[3])[((int[]) state[9])[((int[]) state[10])[2] + ((int[]) state[10])[3] * 6]].setAnimation(0);
                        }
                    }
                }
                GameUtil.requestRepaint((Object[]) state[11]);
            }
        } else if (((int[]) state[10])[0] == 3) {
            runPuzzlePhase(state, 1);
        }
        return 0;
    }

    /**
     * Tile width for axis 0, height otherwise, from frame 0 of sprite 0; drawPiece uses it for the
     * board layout.
     */
    public static final int getTileSize(Object[] state, int axis) {
        ((Sprite) state[0]).setAnimation(0);
        if (axis == 0) {
            return ((Sprite) state[0]).getFrameRect(0)[2];
        }
        return ((Sprite) state[0]).getFrameRect(0)[3];
    }

    /**
     * Draws one piece: the board is six tiles wide, centred horizontally, and starts four tiles
     * above the screen middle; e.g. cell 14 is column 2, row 2, drawn at (w/2 − 3 tiles + 2 tiles,
     * h/2 − 4 tiles + 2 tiles).
     */
    public static final void drawPiece(Object[] state, Graphics g, int cell, int color, int frame) {
        int col = cell % 6;
        int row = cell / 6;
        int width = GameUtil.getScreenWidth();
        int height = GameUtil.getScreenHeight();
        int tileWidth = getTileSize(state, 0);
        int tileHeight = getTileSize(state, 1);
        ((Sprite[]) state[4])[color].setAnimation(frame);
        ((Sprite[]) state[4])[color].draw(g, (width >> 1) - tileWidth * 3 + col * tileWidth, (height >> 1) - (tileHeight << 2) + row * tileHeight);
    }

    /**
     * Phase 1 falls through to get commands 0 and 9; phase 3 gets 9 only.
     */
    public static final void endPuzzlePhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[10])[0]) {
            case 1: {
                GameUtil.addCommand(0, 0);
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Sets up the moving-objects round: slot 0 holds up to 15 objects of six ints (0 first
     * category, 1 second category, 2 value, 3/4 position, 5 heading in degrees), slot 7 up to ten
     * choice values, slot 8 the variables (0 phase, 1 score, 2 question type, 3/4 asked
     * categories, 5 choice count, 6 and 9 progress counters, 7 correct index, 8 object count, 10
     * feedback timer), slot 11 the pending and last-correct flags, slot 9 the dependencies.
     */
    public static void initMazeState(Object[] state, Object[] deps) {
        state[8] = new int[11];
        state[11] = new boolean[2];
        state[7] = new int[10];
        state[0] = new int[15][6];
        state[9] = deps;
    }

    /**
     * Stores the phase and runs its entry work, then repaints and rebuilds commands. Phase 1 shows
     * a question, 2 places the objects and builds the answer menu, 3 scores the pick, 4 ends;
     * updateMaze moves from 1 to 2 on the pending flag.
     */
    public static final void runMazePhase(Object[] state, int phase) {
        ((int[]) state[8])[0] = phase;
        switch (((int[]) state[8])[0]) {
            // Starts with three choices, five objects and a 20000 ms limit.
            case 0: {
                GameUtil.setupGame((Object[]) state[9], 11, GameUtil.getText(65537), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[9], 20000);
                ((int[]) state[8])[6] = 0;
                ((int[]) state[8])[5] = 3;
                ((int[]) state[8])[9] = 0;
                ((int[]) state[8])[8] = 5;
                ((boolean[]) state[11])[1] = false;
                ((int[]) state[8])[1] = 0;
                break;
            }
            case 1: {
                // After a correct answer, every fourth one adds a choice up to 10 and every second
                // one an object up to 15; wrong answers leave these counters where they are.
                if (((boolean[]) state[11])[1]) {
                    int n = ((int[]) state[8])[6] + 1;
                    ((int[]) state[8])[6] = n;
                    if (((int[]) state[8])[6] >= 4 && ((int[]) state[8])[5] < 10) {
                        ((int[]) state[8])[6] = 0;
                        int choices = ((int[]) state[8])[5];
                        ((int[]) state[8])[5] = choices + 1;
                    }
                    n = ((int[]) state[8])[9] + 1;
                    ((int[]) state[8])[9] = n;
                    if (((int[]) state[8])[9] >= 2 && ((int[]) state[8])[8] < 15) {
                        ((int[]) state[8])[9] = 0;
                        int objects = ((int[]) state[8])[8];
                        ((int[]) state[8])[8] = objects + 1;
                    }
                }
                ((int[]) state[8])[2] = GameUtil.random(3);
                ((int[]) state[8])[3] = GameUtil.random(3);
                ((int[]) state[8])[4] = GameUtil.random(4);
                // Question type 0 asks about the first category, 1 about the second, 2 about both;
                // the template is filled with the matching names from slots 2 and 3 and shown
                // through setupGame.
                String string = ((String[]) state[1])[((int[]) state[8])[2]];
                switch (((int[]) state[8])[2]) {
                    case 0: {
                        string = GameUtil.format(string, new String[]{((String[]) state[2])[((int[]) state[8])[3]]});
                        break;
                    }
                    case 1: {
                        string = GameUtil.format(string, new String[]{((String[]) state[3])[((int[]) state[8])[4]]});
                        break;
                    }
                    case 2: {
                        string = GameUtil.format(string, new String[]{((String[]) state[3])[((int[]) state[8])[4]], ((String[]) state[2])[((int[]) state[8])[3]]});
                        break;
                    }
                }
                GameUtil.setupGame((Object[]) state[9], -1, string, null);
                break;
            }
            // Every object is parked at -1000000 first, so objects not yet placed never count as
            // overlapping the ones being placed.
            case 2: {
                for (int n = 0; n < ((int[]) state[8])[8]; ++n) {
                    ((int[][]) state[0])[n][3] = -1000000;
                    ((int[][]) state[0])[n][4] = -1000000;
                }
                // Values stay below both the object sprite's frame count and the number sprite's
                // frame count divided by the object count, so the sum of all values stays below
                // the number sprite's frame count and can be shown as a choice; e.g. 100 number
                // frames and 5 objects allow values below 20.
                int maxValue = Math.min(((Sprite) state[4]).getFrameCount(), ((Sprite) state[5]).getFrameCount() / ((int[]) state[8])[8]);
                // Half an object height keeps objects clear of the edges. Positions are stored in
                // thousandths of the object width, so a distance of 1000 equals one width.
                int margin = ((Sprite[]) state[6])[0].getHeight() >> 1;
                ((int[][]) state[0])[0][0] = ((int[]) state[8])[3];
                ((int[][]) state[0])[0][1] = ((int[]) state[8])[4];
                ((int[][]) state[0])[0][2] = GameUtil.random(maxValue);
                // Object 0 always carries both asked categories, so at least one object matches
                // the question.
                do {
                    ((int[][]) state[0])[0][3] = (margin + GameUtil.random(GameUtil.getScreenWidth() - (margin << 1))) * 1000 / ((Sprite[]) state[6])[0].getWidth();
                    ((int[][]) state[0])[0][4] = (GameUtil.getPlayTop((Object[]) state[9]) + margin
                            + GameUtil.random(GameUtil.getPlayBottom((Object[]) state[9]) - GameUtil.getPlayTop((Object[]) state[9]) - (margin << 1))) * 1000
                            / ((Sprite[]) state[6])[0].getWidth();
                } while (isOverlapping(state, 0));
                ((int[][]) state[0])[0][5] = GameUtil.random(360);
                boolean placed = false;
                // Places objects 1 onward at random free spots; after 1000 failed tries for one
                // object the object count drops by one and placement of all of them starts over.
                while (!placed) {
                    placed = true;
                    for (int n = 1; n < ((int[]) state[8])[8]; ++n) {
                        ((int[][]) state[0])[n][0] = GameUtil.random(3);
                        ((int[][]) state[0])[n][1] = GameUtil.random(4);
                        ((int[][]) state[0])[n][2] = GameUtil.random(maxValue);
                        int tries = 0;
                        do {
                            ((int[][]) state[0])[n][3] = (margin + GameUtil.random(GameUtil.getScreenWidth() - (margin << 1))) * 1000
                                    / ((Sprite[]) state[6])[0].getWidth();
                            ((int[][]) state[0])[n][4] = (GameUtil.getPlayTop((Object[]) state[9]) + margin
                                    + GameUtil.random(GameUtil.getPlayBottom((Object[]) state[9]) - GameUtil.getPlayTop((Object[]) state[9]) - (margin << 1))) * 1000
                                    / ((Sprite[]) state[6])[0].getWidth();
                            // no free spot found: drop one object and start over
                            if (++tries > 1000) {
                                --((int[]) state[8])[8];
                                placed = false;
                                break;
                            }
                        } while (isOverlapping(state, n));
                        ((int[][]) state[0])[n][5] = GameUtil.random(360);
                    }
                }
                // The correct answer is the sum of the values of the matching objects.
                int total = 0;
                for (int n = 0; n < ((int[]) state[8])[8]; ++n) {
                    switch (((int[]) state[8])[2]) {
                        case 0:
                            if (((int[][]) state[0])[n][0] == ((int[]) state[8])[3]) {
                                total += ((int[][]) state[0])[n][2];
                            }
                            break;
                        case 1:
                            if (((int[][]) state[0])[n][1] == ((int[]) state[8])[4]) {
                                total += ((int[][]) state[0])[n][2];
                            }
                            break;
                        case 2:
                            if (((int[][]) state[0])[n][0] == ((int[]) state[8])[3]
                                    && ((int[][]) state[0])[n][1] == ((int[]) state[8])[4]) {
                                total += ((int[][]) state[0])[n][2];
                            }
                            break;
                    }
                }
                ((int[]) state[8])[7] = GameUtil.random(((int[]) state[8])[5]);
                ((int[]) state[7])[((int[]) state[8])[7]] = total;
                // Distractors are drawn below twice the larger of the choice count and the answer,
                // capped at the number sprite's frame count, and differ from the answer and from
                // earlier slots; e.g. 3 choices and an answer of 7 give a range of 14.
                int range = Math.min(Math.max(((int[]) state[8])[5] << 1, total << 1), ((Sprite) state[5]).getFrameCount());
                for (int n = 0; n < ((int[]) state[8])[5]; ++n) {
                    if (n != ((int[]) state[8])[7]) {
                        int candidate = 0;
                        boolean unique = false;
                        while (!unique) {
                            candidate = GameUtil.random(range);
                            unique = candidate != total;
                            if (unique) {
                                for (int prev = 0; prev < n; ++prev) {
                                    if (candidate == ((int[]) state[7])[prev]) {
                                        unique = false;
                                        break;
                                    }
                                }
                            }
                        }
                        ((int[]) state[7])[n] = candidate;
                    }
                }

                // All ten menu slots are cleared before the new items are set.
                for (int n = 0; n < 10; ++n) {
                    ((GameCanvas) state[10]).removeItem(n);
                }
                for (int n = 0; n < ((int[]) state[8])[5]; ++n) {
                    Sprite sprite = ((Sprite) state[5]).copy();
                    sprite.setAnimation(((int[]) state[7])[n]);
                    ((GameCanvas) state[10]).setItem(n, 0, null, sprite, -1);
                }
                ((GameCanvas) state[10]).setBounds(0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
                ((GameCanvas) state[10]).select(0);
                break;
            }
            // Scores the pick: correct adds 3 points and 2000 ms, wrong costs 5000 ms; the flag
            // decides whether phase 1 advances the difficulty counters.
            case 3: {
                ((int[]) state[8])[10] = 0;
                if (((GameCanvas) state[10]).selected == ((int[]) state[8])[7]) {
                    int n = ((int[]) state[8])[1] + 3;
                    ((int[]) state[8])[1] = n;
                    GameUtil.reward((Object[]) state[9], 2000);
                    ((boolean[]) state[11])[1] = true;
                    break;
                }
                GameUtil.penalize((Object[]) state[9], 5000);
                ((boolean[]) state[11])[1] = false;
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[9], ((int[]) state[8])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[9]);
        endMazePhase(state);
    }

    /**
     * Returns true when the object lies outside the play area, inset by half an object, or within
     * one object width (1000 units) of any other counted object.
     */
    private static boolean isOverlapping(Object[] state, int index) {
        int width = ((Sprite[]) state[6])[0].getWidth();
        int height = ((Sprite[]) state[6])[0].getHeight();
        // The bounds are converted to the same units; y bounds are also scaled by the width,
        // matching how positions are stored.
        if (((int[][]) state[0])[index][3] >= (width >> 1) * 1000 / width
                && ((int[][]) state[0])[index][3] <= (GameUtil.getScreenWidth() - (width >> 1)) * 1000 / width
                && ((int[][]) state[0])[index][4] >= (GameUtil.getPlayTop((Object[]) state[9]) + (height >> 1)) * 1000 / width
                && ((int[][]) state[0])[index][4] <= (GameUtil.getPlayBottom((Object[]) state[9]) - (height >> 1)) * 1000 / width) {
            for (int other = 0; other < ((int[]) state[8])[8]; ++other) {
                if (other != index) {
                    // Differences are taken as long because a parked object at -1000000 squares
                    // past the int range.
                    long dx = ((int[][]) state[0])[other][3] - ((int[][]) state[0])[index][3];
                    long dy = ((int[][]) state[0])[other][4] - ((int[][]) state[0])[index][4];
                    if (dx * dx + dy * dy < 1000000) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Per-frame step. The pending flag moves phase 0 to 1 and phase 1 to 2, and makes phase 4
     * return 2. In phase 2 the answer input and object motion run; phase 3 waits 1000 ms before
     * the next question.
     */
    public static final int updateMaze(Object[] state, int dt) {
        if (((boolean[]) state[11])[0]) {
            ((boolean[]) state[11])[0] = false;
            if (((int[]) state[8])[0] == 0) {
                runMazePhase(state, 1);
            } else if (((int[]) state[8])[0] == 1) {
                runMazePhase(state, 2);
            } else if (((int[]) state[8])[0] == 4) {
                return 2;
            }
        }
        ((GameCanvas) state[10]).update(dt);
        if (((int[]) state[8])[0] == 2) {
            int n;
            if ((n = GameUtil.tick((Object[]) state[9], dt)) == 3) {
                runMazePhase(state, 4);
            } else if (n == 0 || n == 1) {
                // Shared flag 6 is cleared and makes the highlighted item the correct index, then
                // scores it.
                if (((boolean[]) ((Object[]) state[9])[23])[6]) {
                    ((boolean[]) ((Object[]) state[9])[23])[6] = false;
                    int selected = ((GameCanvas) state[10]).selected;
                    ((int[]) state[8])[7] = selected;
                    runMazePhase(state, 3);
                }
                // Moves go to the menu as key codes 52 and 54; bit 16 set or slot 2 zero submits
                // the pick.
                if (((int[]) ((Object[]) state[9])[21])[2] != 0 && (((int[]) ((Object[]) state[9])[21])[1] & 16) == 0) {
                    if ((((int[]) ((Object[]) state[9])[21])[1] & 1) != 0) {
                        ((GameCanvas) state[10]).keyPressed(52, 0);
                    } else if ((((int[]) ((Object[]) state[9])[21])[1] & 2) != 0) {
                        ((GameCanvas) state[10]).keyPressed(54, 0);
                    }
                } else {
                    runMazePhase(state, 3);
                }
                GameUtil.requestRepaint((Object[]) state[9]);
                // move every object along its heading, bouncing off edges and other objects
                for (int i = 0; i < ((int[]) state[8])[8]; ++i) {
                    // Each object steps along its heading by dt times Sprite.cos and Sprite.sin
                    // shifted down 12 bits; a move into an edge or another object is undone and
                    // the object turns to a new random heading.
                    int oldX = ((int[][]) state[0])[i][3];
                    int oldY = ((int[][]) state[0])[i][4];
                    ((int[][]) state[0])[i][3] += dt * Sprite.cos(((int[][]) state[0])[i][5]) >> 12;
                    ((int[][]) state[0])[i][4] += dt * Sprite.sin(((int[][]) state[0])[i][5]) >> 12;
                    if (isOverlapping(state, i)) {
                        ((int[][]) state[0])[i][3] = oldX;
                        ((int[][]) state[0])[i][4] = oldY;
                        ((int[][]) state[0])[i][5] = GameUtil.random(360);
                    }
                }
            }
        } else if (((int[]) state[8])[0] == 3) {
            // After 1000 ms of feedback the next question is shown.
            int n = ((int[]) state[8])[10] + dt;
            ((int[]) state[8])[10] = n;
            if (((int[]) state[8])[10] > 1000) {
                runMazePhase(state, 1);
            }
        }
        return 0;
    }

    /**
     * Phase 2 activates the menu; phase 3 offers command 9.
     */
    public static final void endMazePhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[8])[0]) {
            case 2: {
                ((GameCanvas) state[10]).setActive(true);
                return;
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Sets up the path round: slot 3 holds the variables (0 phase, 1 score, 2 level, 3/4 end cell,
     * 5/6 current cell), slot 5 the flags, slot 4 the dependencies; runQuizPhase puts the grid in
     * slot 0.
     */
    public static void initSlotState(Object[] state, Object[] deps) {
        state[3] = new int[11];
        state[5] = new boolean[8];
        ((boolean[]) state[5])[1] = false;
        ((boolean[]) state[5])[6] = false;
        ((boolean[]) state[5])[7] = false;
        state[4] = deps;
    }

    /**
     * Stores the phase, runs its entry work, repaints and rebuilds commands. Phase 0 resets score
     * and level with a 50000 ms limit and six zeroed counters in slot 2, 1 builds a new path for
     * the current level, 3 scores it, 4 ends the game.
     */
    public static final void runQuizPhase(Object[] state, int phase) {
        ((int[]) state[3])[0] = phase;
        switch (((int[]) state[3])[0]) {
            case 0: {
                GameUtil.setupGame((Object[]) state[4], 5, GameUtil.getText(65539), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[4], 50000);
                ((int[]) state[3])[2] = 0;
                ((int[]) state[3])[1] = 0;
                state[2] = new int[6];
                ((int[]) state[3])[9] = 0;
                ((int[]) state[3])[10] = 0;
                int n = 0;
                while (n < 6) {
                    ((int[]) state[2])[n] = 0;
                    ++n;
                }
                break;
            }
            case 1: {
                ((int[]) state[3])[7] = 0;
                ((boolean[]) state[5])[5] = false;
                ((Sprite[]) state[1])[6].setAnimation(0);
                ((Sprite[]) state[1])[4].setAnimation(3);
                ((Sprite[]) state[1])[7].setAnimation(0);
                ((Sprite[]) state[1])[8].setAnimation(0);
                ((Sprite[]) state[1])[5].setAnimation(3);
                ((Sprite[]) state[1])[3].setAnimation(0);
                ((boolean[]) state[5])[2] = false;
                ((boolean[]) state[5])[3] = false;
                ((boolean[]) state[5])[4] = false;
                ((boolean[]) state[5])[7] = false;
                // The grid is indexed [x][y], sized by pathLevels[level] columns 0 and 1; column 2
                // is the required path length.
                state[0] = new int[GameUtil.pathLevels[((int[]) state[3])[2]][0]][GameUtil.pathLevels[((int[]) state[3])[2]][1]];
                // random walk until a path of the level's length is laid out
                int length = 0;
                // Each attempt clears the grid, marks a random start 2 and walks randomly over
                // empty cells, marking them 1 and the last one 3; length counts the start, so a
                // length of 5 is the start plus four steps. A dead end or the guard resets length
                // to 0 and the outer loop tries again.
                while (length < GameUtil.pathLevels[((int[]) state[3])[2]][2]) {
                    for (int col = 0; col < GameUtil.pathLevels[((int[]) state[3])[2]][0]; ++col) {
                        for (int row = 0; row < GameUtil.pathLevels[((int[]) state[3])[2]][1]; ++row) {
                            ((int[][]) state[0])[col][row] = 0;
                        }
                    }
                    int x = GameUtil.random(GameUtil.pathLevels[((int[]) state[3])[2]][0]);
                    int y = GameUtil.random(GameUtil.pathLevels[((int[]) state[3])[2]][1]);
                    ((int[][]) state[0])[x][y] = 2;
                    ((int[]) state[3])[5] = x;
                    ((int[]) state[3])[6] = y;
                    ++length;
                    boolean done = false;
                    int straight = 0;
                    int lastDir = 0;
                    int guard = 0;
                    while (!done) {
                        int dir = GameUtil.random(4);
                        // After one repeated heading, a further step in that heading onto a free
                        // cell is swapped for a different random heading, which keeps straight
                        // runs short.
                        if (straight >= 1 && dir == lastDir && getNeighbor(state, dir, x, y) == 0) {
                            while (lastDir == dir) {
                                dir = GameUtil.random(4);
                            }
                            straight = 0;
                        }
                        // Headings here are 0 up (y−1), 1 right, 2 down, 3 left, the order
                        // getNeighbor uses.
                        if (getNeighbor(state, dir, x, y) == 0) {
                            if (lastDir == dir) {
                                ++straight;
                            }
                            if (dir == 0) {
                                --y;
                            } else if (dir == 1) {
                                ++x;
                            } else if (dir == 2) {
                                ++y;
                            } else if (dir == 3) {
                                --x;
                            }
                            ++length;
                            if (length == GameUtil.pathLevels[((int[]) state[3])[2]][2]) {
                                ((int[][]) state[0])[x][y] = 3;
                                ((int[]) state[3])[3] = x;
                                ((int[]) state[3])[4] = y;
                                done = true;
                            } else {
                                ((int[][]) state[0])[x][y] = 1;
                            }
                            lastDir = dir;
                        } else if (getNeighbor(state, 0, x, y) != 0 && getNeighbor(state, 1, x, y) != 0
                                && getNeighbor(state, 2, x, y) != 0 && getNeighbor(state, 3, x, y) != 0) {
                            // All four neighbours are taken or off the grid, so the walk is stuck.
                            done = true;
                            length = 0;
                        }
                        // Caps one walk at 100 tries per required cell.
                        if (guard > GameUtil.pathLevels[((int[]) state[3])[2]][2] * 100) {
                            System.out.println("Loop limiter forced");
                            done = true;
                            length = 0;
                        }
                        ++guard;
                    }
                }
                ((boolean[]) state[5])[1] = true;
                break;
            }
            // Flag 6 of slot 5 marks success: 7 points, 8000 ms and the next level up to 19;
            // otherwise 6000 ms is lost.
            case 3: {
                if (((boolean[]) state[5])[6]) {
                    int value = ((int[]) state[3])[1] + 7;
                    ((int[]) state[3])[1] = value;
                    GameUtil.reward((Object[]) state[4], 8000);
                    if (((int[]) state[3])[2] < 19) {
                        ((int[]) state[3])[2] = value = ((int[]) state[3])[2] + 1;
                    }
                    break;
                }
                GameUtil.penalize((Object[]) state[4], 6000);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[4], ((int[]) state[3])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[4]);
        endQuizPhase(state);
    }

    /**
     * Solved when no cell still holds 1 and the current cell equals the end cell.
     */
    public static final boolean isQuizSolved(Object[] state) {
        int n = 0;
        while (n < GameUtil.pathLevels[((int[]) state[3])[2]][0]) {
            int n2 = 0;
            while (n2 < GameUtil.pathLevels[((int[]) state[3])[2]][1]) {
                if (((int[][]) state[0])[n][n2] == 1) {
                    return false;
                }
                ++n2;
            }
            ++n;
        }
        if (((int[]) state[3])[5] == ((int[]) state[3])[3] && ((int[]) state[3])[6] == ((int[]) state[3])[4]) {
            return true;
        }
        return false;
    }

    // value of the neighbouring cell in the given direction, or -1 outside the grid
    public static final int getNeighbor(Object[] state, int dir, int x, int y) {
        // Directions are 0 up, 1 right, 2 down, 3 left; the bounds come from the current level's
        // size, so they must match the grid in slot 0.
        if (dir == 0) {
            if (y > 0) {
                return ((int[][]) state[0])[x][y - 1];
            }
            return -1;
        }
        if (dir == 1) {
            if (x < GameUtil.pathLevels[((int[]) state[3])[2]][0] - 1) {
                return ((int[][]) state[0])[x + 1][y];
            }
            return -1;
        }
        if (dir == 2) {
            if (y < GameUtil.pathLevels[((int[]) state[3])[2]][1] - 1) {
                return ((int[][]) state[0])[x][y + 1];
            }
            return -1;
        }
        if (dir == 3) {
            if (x > 0) {
                return ((int[][]) state[0])[x - 1][y];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Phases 1 and 3 each offer command 9.
     */
    public static final void endQuizPhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[3])[0]) {
            case 1: {
                GameUtil.addCommand(9, 0);
                return;
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Builds the next pair of column sets. The balanced side has rows whose two counts sum to 4;
     * the other side draws two counts per row, keeps the first and stores 4 minus the second, so
     * each row sums to 4 plus their difference, and the sum of the absolute differences must lie
     * between 1 and maxDifference. e.g. drawing 3 and 1 gives counts 3 and 3, a row sum of 6 and a
     * difference of 2.
     */
    private static void generateQuiz(Object[] state, int difficulty) {
        int rows = difficulty == 2 ? 7 : (difficulty == 1 ? 6 : 5);
        int[] left = new int[rows];
        int[] leftRest = new int[rows];
        for (int i = 0; i < rows; ++i) {
            left[i] = GameUtil.random(5);
            leftRest[i] = 5 - left[i] - 1;
        }
        boolean done = false;
        int[] right = new int[rows];
        int[] rightRest = new int[rows];
        // Harder levels allow a smaller total difference: 4 at level 0, 2 at level 1, 1 at level
        // 2.
        int maxDifference = difficulty == 2 ? 1 : (difficulty == 1 ? 2 : 4);
        while (!done) {
            int difference = 0;
            for (int i = 0; i < rows; ++i) {
                right[i] = GameUtil.random(5);
                rightRest[i] = GameUtil.random(5);
                if (right[i] > rightRest[i]) {
                    difference += right[i] - rightRest[i];
                } else {
                    difference += rightRest[i] - right[i];
                }
                rightRest[i] = 5 - rightRest[i] - 1;
            }
            // A draw with no difference at all is rejected, so at least one row of the drawn side
            // differs from 4.
            if (difference > 0 && difference <= maxDifference) {
                done = true;
            }
        }
        // A coin flip picks the side: true puts the balanced pair in slots 9 and 11, which
        // drawSlotColumns draws on the left half; false puts it in 10 and 12 on the right half.
        // Flag 4 and the row count in 13[5] travel with the set.
        boolean swapped = GameUtil.random(2) != 1;
        ((boolean[]) state[15])[4] = swapped;
        ((int[]) state[13])[5] = rows;

        if (((boolean[]) state[15])[4]) {
            state[9] = leftRest;
            state[11] = left;
            state[10] = rightRest;
            state[12] = right;
            return;
        }
        state[9] = rightRest;
        state[11] = right;
        state[10] = leftRest;
        state[12] = left;
    }

    /**
     * Shifts the three sets down one step, current (slots 5–8) to previous (1–4) and next (9–12)
     * to current, together with their swap flags and row counts, then generates a new next set and
     * counts it in 13[2].
     */
    public static final void nextQuiz(Object[] state, int difficulty) {
        state[2] = (int[]) state[6];
        state[1] = (int[]) state[5];
        state[4] = (int[]) state[8];
        state[3] = (int[]) state[7];
        boolean bl = ((boolean[]) state[15])[3];
        ((boolean[]) state[15])[2] = bl;
        int value = ((int[]) state[13])[4];
        ((int[]) state[13])[3] = value;

        state[6] = (int[]) state[10];
        state[5] = (int[]) state[9];
        state[8] = (int[]) state[12];
        state[7] = (int[]) state[11];
        bl = ((boolean[]) state[15])[4];
        ((boolean[]) state[15])[3] = bl;
        value = ((int[]) state[13])[5];
        ((int[]) state[13])[4] = value;

        generateQuiz(state, difficulty);
        value = ((int[]) state[13])[2] + 1;
        ((int[]) state[13])[2] = value;
    }

    /**
     * Sets up the column-comparison round: slot 13 holds the variables (0 phase, 1 score, 2 sets
     * generated, 3–5 row counts of the three sets, 7 cell width), slot 15 the flags (1 answer
     * correct, 2–4 swap flags of the three sets), slot 14 the dependencies.
     */
    public static void initGridState(Object[] state, Object[] deps) {
        state[13] = new int[9];
        state[15] = new boolean[7];
        state[14] = deps;
    }

    public static final void runGridPhase(Object[] state, int phase) {
        ((int[]) state[13])[0] = phase;
        switch (((int[]) state[13])[0]) {
            case 0: {
                GameUtil.setupGame((Object[]) state[14], 23, GameUtil.getText(65544), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[14], 60000);
                ((int[]) state[13])[2] = 0;

                // Two sets are generated by hand into the current and next slots, and nextQuiz
                // then shifts them and generates a third, so all three slot groups hold data
                // before anything is drawn.
                generateQuiz(state, 0);
                state[6] = (int[]) state[10];
                state[5] = (int[]) state[9];
                state[8] = (int[]) state[12];
                state[7] = (int[]) state[11];
                boolean swapped = ((boolean[]) state[15])[4];
                ((boolean[]) state[15])[3] = swapped;
                int rows = ((int[]) state[13])[5];
                ((int[]) state[13])[4] = rows;
                generateQuiz(state, 0);

                nextQuiz(state, 0);

                ((boolean[]) state[15])[1] = false;
                ((boolean[]) state[15])[5] = false;
                ((boolean[]) state[15])[6] = false;
                ((Sprite[]) state[0])[0].setAnimation(0);
                // Cell width is taken from frame 0 of column sprite 0.
                int cellWidth = ((Sprite[]) state[0])[0].getFrameRect(0)[2];
                ((int[]) state[13])[7] = cellWidth;
                ((int[]) state[13])[1] = 0;
                break;
            }
            // Scores: 2 points and 2000 ms when flag 1 is set, otherwise 5000 ms is lost.
            case 3: {
                if (((boolean[]) state[15])[1]) {
                    int value = ((int[]) state[13])[1] + 2;
                    ((int[]) state[13])[1] = value;
                    GameUtil.reward((Object[]) state[14], 2000);
                    break;
                }
                GameUtil.penalize((Object[]) state[14], 5000);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[14], ((int[]) state[13])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[14]);
        endGridPhase(state);
    }

    /**
     * Draws one set (0 previous, 1 current, 2 next) as rows of cells around x: an anchor cell at x
     * − 10 cells with up to four left-count cells right of it, up to four middle-left cells going
     * left from x, a centre cell at x, up to four middle-right cells going right, and up to four
     * right-count cells going left from an anchor at x + 10 cells; shift moves only the middle
     * cells.
     */
    public static final void drawSlotColumns(Object[] state, Graphics g, int set, int x, int y, int shift, int spriteIndices, int frame) {
        // three sprite indices are packed into one value, four bits each
        int leftIndex = (spriteIndices & 0xf00) >> 8;
        // e.g. 0x123 selects left sprite 1, middle sprite 2 and right sprite 3.
        int middleIndex = (spriteIndices & 0xf0) >> 4;
        int rightIndex = spriteIndices & 0xf;
        ((Sprite[]) state[0])[leftIndex].setAnimation(frame);
        ((Sprite[]) state[0])[middleIndex].setAnimation(frame);
        ((Sprite[]) state[0])[rightIndex].setAnimation(frame);
        int[] leftCounts;
        int[] rightCounts;
        int[] middleLeftCounts;
        int[] middleRightCounts;
        int rows;

        if (set == 0) {
            leftCounts = (int[]) state[1];
            rightCounts = (int[]) state[2];
            middleLeftCounts = (int[]) state[3];
            middleRightCounts = (int[]) state[4];
            rows = ((int[]) state[13])[3];
        } else if (set == 1) {
            leftCounts = (int[]) state[5];
            rightCounts = (int[]) state[6];
            middleLeftCounts = (int[]) state[7];
            middleRightCounts = (int[]) state[8];
            rows = ((int[]) state[13])[4];
        } else {
            leftCounts = (int[]) state[9];
            rightCounts = (int[]) state[10];
            middleLeftCounts = (int[]) state[11];
            middleRightCounts = (int[]) state[12];
            rows = ((int[]) state[13])[5];
        }

        ((Sprite[]) state[0])[middleIndex].setAnimation(0);
        // Cells are square, sized by the middle sprite's frame 0 width, and its frame offset is
        // added to every position.
        int[] cellBox = ((Sprite[]) state[0])[middleIndex].getFrameRect(0);
        int cellWidth;
        int cellHeight = cellWidth = cellBox[2];
        int offsetX = ((Sprite[]) state[0])[middleIndex].getFrameRect(0)[0];
        int offsetY = ((Sprite[]) state[0])[middleIndex].getFrameRect(0)[1];
        ((Sprite[]) state[0])[middleIndex].setAnimation(frame);
        // left lies ten cells left of x and top centres five rows on y, so sets with more rows
        // extend lower; e.g. 10 px cells at x 120 put the left anchor at 20 and the right anchor
        // at 220.
        int left = x - ((cellWidth << 3) + (cellWidth << 1));
        int top = y - (cellHeight >> 1) * 5;

        for (int row = 0; row < rows; ++row) {
            ((Sprite[]) state[0])[leftIndex].draw(g, offsetX + left, offsetY + top + row * cellHeight);
            for (int k = 0; k < 4; ++k) {
                if (leftCounts[row] > k) {
                    ((Sprite[]) state[0])[leftIndex].draw(g, offsetX + left + cellWidth + cellWidth * k, offsetY + top + row * cellHeight);
                }
                if (middleLeftCounts[row] > k) {
                    ((Sprite[]) state[0])[middleIndex].draw(g, offsetX + x - (cellWidth + cellWidth * k) + shift, offsetY + top + row * cellHeight);
                }
                ((Sprite[]) state[0])[middleIndex].draw(g, offsetX + x + shift, offsetY + top + row * cellHeight);
                if (middleRightCounts[row] > k) {
                    ((Sprite[]) state[0])[middleIndex].draw(g, offsetX + x + (cellWidth + cellWidth * k) + shift, offsetY + top + row * cellHeight);
                }
                if (rightCounts[row] > k) {
                    ((Sprite[]) state[0])[rightIndex].draw(g, offsetX + x + cellWidth * 10 - (cellWidth + cellWidth * k), offsetY + top + row * cellHeight);
                }
            }
            ((Sprite[]) state[0])[rightIndex].draw(g, offsetX + x + cellWidth * 10, offsetY + top + row * cellHeight);
        }
    }

    /**
     * Phases 1 and 3 each offer command 9.
     */
    public static final void endGridPhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[13])[0]) {
            case 1: {
                GameUtil.addCommand(9, 0);
                return;
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Sets up the chain-reaction round on up to 9 by 9 cells: slot 10 holds each cell's level (0
     * empty), slot 11 the variables (0 phase, 1 score, 2/3 cursor column/row, 4/5 width/height, 6
     * win counter, 7 difficulty percent), slot 13 up to five effect-pool indices per cell and slot
     * 0 one explosion-pool index per cell (-1 for none), slots 4–6 the particle, effect and
     * explosion pools, slot 14 the pending flag, slot 12 the dependencies.
     */
    public static void initCounterState(Object[] state, Object[] deps) {
        state[11] = new int[8];
        state[14] = new boolean[1];
        state[10] = new int[81];
        state[4] = new Vector();
        state[5] = new Vector();
        state[13] = new int[9][9][5];
        state[6] = new Vector();
        state[0] = new int[9][9];
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                for (int slot = 0; slot < 5; ++slot) {
                    ((int[][][]) state[13])[row][col][slot] = -1;
                }
                ((int[][]) state[0])[row][col] = -1;
            }
        }
        state[12] = deps;
    }

    /**
     * Phase switch for the chain-reaction round. Phase 0 starts a 5 by 5 board at difficulty 0
     * with a 30000 ms limit; 1 rolls a new board unless it follows phase 2; 3 scores a cleared
     * board and raises the difficulty; 4 ends the game.
     */
    public static final void updateGrid(Object[] state, int phase) {
        int previous = ((int[]) state[11])[0];
        ((int[]) state[11])[0] = phase;
        switch (((int[]) state[11])[0]) {
            case 0: {
                GameUtil.setupGame((Object[]) state[12], 21, GameUtil.getText(106), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[12], 30000);
                ((int[]) state[11])[1] = 0;
                ((int[]) state[11])[4] = 5;
                ((int[]) state[11])[5] = 5;
                ((int[]) state[11])[6] = 0;
                ((int[]) state[11])[7] = 0;
                break;
            }
            case 1: {
                // Coming back from the chain reaction (phase 2) keeps the board; any other entry
                // rolls a new one and resets the cursor, effects and explosions.
                if (previous != 2) {
                    // fill the cells with weighted random values, shifting towards the hard weights with difficulty
                    for (int cell = 0; cell < ((int[]) state[10]).length; ++cell) {
                        int roll = GameUtil.random(100);
                        for (int value = 0; value < GameUtil.cellWeightsEasy.length; ++value) {
                            // Weighted roll: each value's weight moves from the easy to the hard
                            // table by the difficulty percent, e.g. easy 40 and hard 10 at 50%
                            // give 40 + (10 − 40) × 50 / 100 = 25; subtracting the weights in turn
                            // picks the first value that takes the roll below 0.
                            if ((roll -= GameUtil.cellWeightsEasy[value] + (GameUtil.cellWeightsHard[value] - GameUtil.cellWeightsEasy[value]) * ((int[]) state[11])[7] / 100) < 0) {
                                ((int[]) state[10])[cell] = value;
                                break;
                            }
                        }
                    }
                    ((int[]) state[11])[2] = ((int[]) state[11])[4] >> 1;
                    ((int[]) state[11])[3] = ((int[]) state[11])[5] >> 1;
                    for (int n = 0; n < ((int[][][]) state[13]).length; ++n) {
                        for (int i = 0; i < ((int[][][]) state[13])[n].length; ++i) {
                            for (int k = 0; k < ((int[][][]) state[13])[n][i].length; ++k) {
                                ((int[][][]) state[13])[n][i][k] = -1;
                            }
                        }
                    }
                    for (int n = 0; n < ((int[][]) state[0]).length; ++n) {
                        for (int i = 0; i < ((int[][]) state[0])[n].length; ++i) {
                            ((int[][]) state[0])[n][i] = -1;
                        }
                    }
                }
                break;
            }
            // A cleared board earns 15 points and 10000 ms. Every second win grows the board,
            // height first while below width and 9, otherwise width up to 9, and each win adds 5
            // to the difficulty, capped at 100.
            case 3: {
                int value = ((int[]) state[11])[1] + 15;
                ((int[]) state[11])[1] = value;
                GameUtil.reward((Object[]) state[12], 10000);
                value = ((int[]) state[11])[6] + 1;
                ((int[]) state[11])[6] = value;
                if (((int[]) state[11])[6] >= 2) {
                    ((int[]) state[11])[6] = 0;
                    if (((int[]) state[11])[5] < ((int[]) state[11])[4] && ((int[]) state[11])[5] < 9) {
                        ((int[]) state[11])[5] = ((int[]) state[11])[5] + 1;
                    } else if (((int[]) state[11])[4] < 9) {
                        ((int[]) state[11])[4] = ((int[]) state[11])[4] + 1;
                    }
                }
                ((int[]) state[11])[7] = ((int[]) state[11])[7] + 5;
                ((int[]) state[11])[7] = Math.min(100, ((int[]) state[11])[7]);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[12], ((int[]) state[11])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[12]);
        endCounterPhase(state);
    }

    /**
     * Per-frame step. Consumes the pending flag, advances all effect and explosion animations and
     * frees their cell slots when they finish, then in phase 1 handles cursor moves and presses,
     * in phase 2 runs the chain reaction, and in phase 3 rolls the next board.
     */
    public static final int updateToggle(Object[] state, int dt) {
        if (((boolean[]) state[14])[0]) {
            ((boolean[]) state[14])[0] = false;
            if (((int[]) state[11])[0] == 0) {
                updateGrid(state, 1);
            } else if (((int[]) state[11])[0] == 4) {
                return 2;
            }
        }
        for (int i = 0; i < ((Sprite[]) state[7]).length; ++i) {
            ((Sprite[]) state[7])[i].update(dt);
        }
        for (int i = 0; i < ((Sprite[]) state[8]).length; ++i) {
            ((Sprite[]) state[8])[i].update(dt);
        }
        // A finished effect only frees the cell's slot; its sprite stays in the pool for reuse.
        for (int row = 0; row < ((int[][][]) state[13]).length; ++row) {
            for (int col = 0; col < ((int[][][]) state[13])[row].length; ++col) {
                for (int slot = 0; slot < ((int[][][]) state[13])[row][col].length; ++slot) {
                    if (((int[][][]) state[13])[row][col][slot] >= 0) {
                        Sprite effect = (Sprite) ((Vector) state[5]).elementAt(((int[][][]) state[13])[row][col][slot]);
                        effect.update(dt);
                        if (effect.isFinished()) {
                            ((int[][][]) state[13])[row][col][slot] = -1;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < ((int[][]) state[0]).length; ++row) {
            for (int col = 0; col < ((int[][]) state[0])[row].length; ++col) {
                if (((int[][]) state[0])[row][col] >= 0) {
                    Sprite explosion = (Sprite) ((Vector) state[6]).elementAt(((int[][]) state[0])[row][col]);
                    explosion.update(dt);
                    if (explosion.isFinished()) {
                        ((int[][]) state[0])[row][col] = -1;
                    }
                }
            }
        }
        if (((int[]) state[11])[0] == 1) {
            int result;
            if ((result = GameUtil.tick((Object[]) state[12], dt)) == 3) {
                updateGrid(state, 4);
            } else if (result == 0 || result == 1) {
                // Shared flag 6 is cleared and pushes every non-empty cell to 6, past the burst
                // limit of 5, so the whole board bursts.
                if (((boolean[]) ((Object[]) state[12])[23])[6]) {
                    ((boolean[]) ((Object[]) state[12])[23])[6] = false;
                    for (int row = 0; row < ((int[]) state[11])[5]; ++row) {
                        for (int col = 0; col < ((int[]) state[11])[4]; ++col) {
                            if (((int[]) state[10])[row * ((int[]) state[11])[4] + col] > 0) {
                                ((int[]) state[10])[row * ((int[]) state[11])[4] + col] = 6;
                            }
                        }
                    }
                    updateGrid(state, 2);
                }
                // Moves (slot 2 nonzero, bit 16 clear) stop at the board edges; a press on an
                // empty cell also goes down this branch, so it does nothing.
                if (((int[]) ((Object[]) state[12])[21])[2] != 0 && (((int[]) ((Object[]) state[12])[21])[1] & 16) == 0
                        || ((int[]) state[10])[((int[]) state[11])[3] * ((int[]) state[11])[4] + ((int[]) state[11])[2]] <= 0) {
                    if ((((int[]) ((Object[]) state[12])[21])[1] & 4) != 0 && ((int[]) state[11])[3] > 0) {
                        ((int[]) state[11])[3] = ((int[]) state[11])[3] - 1;
                    } else if ((((int[]) ((Object[]) state[12])[21])[1] & 8) != 0
                            && ((int[]) state[11])[3] < ((int[]) state[11])[5] - 1) {
                        ((int[]) state[11])[3] = ((int[]) state[11])[3] + 1;
                    } else if ((((int[]) ((Object[]) state[12])[21])[1] & 1) != 0 && ((int[]) state[11])[2] > 0) {
                        ((int[]) state[11])[2] = ((int[]) state[11])[2] - 1;
                    } else if ((((int[]) ((Object[]) state[12])[21])[1] & 2) != 0
                            && ((int[]) state[11])[2] < ((int[]) state[11])[4] - 1) {
                        ((int[]) state[11])[2] = ((int[]) state[11])[2] + 1;
                    }
                } else {
                    ((int[]) state[10])[((int[]) state[11])[3] * ((int[]) state[11])[4] + ((int[]) state[11])[2]]++;
                    // A press raises the cursor cell by one at a cost of 1000 ms; passing 5 starts
                    // the chain reaction.
                    addCellEffect(state, ((int[]) state[11])[2], ((int[]) state[11])[3]);
                    GameUtil.penalize((Object[]) state[12], 1000);
                    if (((int[]) state[10])[((int[]) state[11])[3] * ((int[]) state[11])[4] + ((int[]) state[11])[2]] > 5) {
                        updateGrid(state, 2);
                    }
                }
                GameUtil.requestRepaint((Object[]) state[12]);
                ((Sprite) state[1]).update(dt);
            }
        } else if (((int[]) state[11])[0] == 2) {
            // burst overfilled cells into four particles
            for (int row = 0; row < ((int[]) state[11])[5]; ++row) {
                // Each cell above 5 empties and sends four particles up, down, left and right from
                // its centre; columns are 1000 units and rows 765 units apart.
                for (int col = 0; col < ((int[]) state[11])[4]; ++col) {
                    if (((int[]) state[10])[row * ((int[]) state[11])[4] + col] > 5) {
                        ((int[]) state[10])[row * ((int[]) state[11])[4] + col] = 0;
                        ((Vector) state[4]).addElement(new int[]{0, col * 1000, row * 765});
                        ((Vector) state[4]).addElement(new int[]{2, col * 1000, row * 765});
                        ((Vector) state[4]).addElement(new int[]{3, col * 1000, row * 765});
                        ((Vector) state[4]).addElement(new int[]{1, col * 1000, row * 765});
                        // Reuses the first finished explosion sprite in the pool, else appends a
                        // new copy of sprite 3.
                        boolean reused = false;
                        for (int k = 0; k < ((Vector) state[6]).size(); ++k) {
                            Sprite explosion = (Sprite) ((Vector) state[6]).elementAt(k);
                            if (explosion.isFinished()) {
                                explosion.setAnimation(0);
                                ((int[][]) state[0])[row][col] = k;
                                reused = true;
                                break;
                            }
                        }
                        if (!reused) {
                            ((int[][]) state[0])[row][col] = ((Vector) state[6]).size();
                            ((Vector) state[6]).addElement(((Sprite) state[3]).copy());
                        }
                    }
                }
            }
            for (int i = 0; i < ((Vector) state[4]).size(); ++i) {
                int[] particle = (int[]) ((Vector) state[4]).elementAt(i);
                // Particles move 5 units per ms: direction 0 up, 1 right, 2 down, 3 left.
                switch (particle[0]) {
                    case 0:
                        particle[2] -= dt * 5;
                        break;
                    case 1:
                        particle[1] += dt * 5;
                        break;
                    case 2:
                        particle[2] += dt * 5;
                        break;
                    case 3:
                        particle[1] -= dt * 5;
                        break;
                }
                // Adding half a step (500 and 382) before dividing gives the nearest column and
                // row.
                int col = (particle[1] + 500) / 1000;
                int row = (particle[2] + 382) / 765;
                // A particle entering a non-empty cell raises it by one, starts an effect and is
                // removed; empty cells let it pass.
                if (col >= 0 && col < ((int[]) state[11])[4] && row >= 0 && row < ((int[]) state[11])[5]
                        && ((int[]) state[10])[row * ((int[]) state[11])[4] + col] > 0) {
                    ((int[]) state[10])[row * ((int[]) state[11])[4] + col]++;
                    ((Vector) state[4]).removeElementAt(i);
                    i--;
                    addCellEffect(state, col, row);
                }
                // Particles more than one cell beyond the board are dropped.
                if (col < -1 || col > ((int[]) state[11])[4] + 1 || row < -1 || row > ((int[]) state[11])[5] + 1) {
                    ((Vector) state[4]).removeElementAt(i);
                    i--;
                }
            }
            // Once no particles remain: a cell above 5 means more bursts come next frame; with
            // none, an empty board wins (phase 3) and otherwise play resumes on the same board.
            if (((Vector) state[4]).size() == 0) {
                boolean stable = true;
                boolean cleared = true;
                for (int row = 0; row < ((int[]) state[11])[5]; ++row) {
                    for (int col = 0; col < ((int[]) state[11])[4]; ++col) {
                        if (((int[]) state[10])[row * ((int[]) state[11])[4] + col] > 0) {
                            cleared = false;
                            if (((int[]) state[10])[row * ((int[]) state[11])[4] + col] > 5) {
                                stable = false;
                                break;
                            }
                        }
                    }
                }
                if (stable) {
                    if (cleared) {
                        updateGrid(state, 3);
                    } else {
                        updateGrid(state, 1);
                    }
                }
            }
        } else if (((int[]) state[11])[0] == 3) {
            updateGrid(state, 1);
        }
        return 0;
    }

    // starts a hit effect on the cell, reusing a finished effect sprite when possible
    private static void addCellEffect(Object[] state, int col, int row) {
        // Starts one effect on the cell in its first free slot, reusing a finished pool sprite or
        // appending a copy of sprite 2; with all five slots busy nothing happens.
        for (int slot = 0; slot < ((int[][][]) state[13])[row][col].length; ++slot) {
            if (((int[][][]) state[13])[row][col][slot] < 0) {
                boolean reused = false;
                for (int k = 0; k < ((Vector) state[5]).size(); ++k) {
                    Sprite effect = (Sprite) ((Vector) state[5]).elementAt(k);
                    if (effect.isFinished()) {
                        effect.setAnimation(0);
                        ((int[][][]) state[13])[row][col][slot] = k;
                        reused = true;
                        break;
                    }
                }
                if (!reused) {
                    ((int[][][]) state[13])[row][col][slot] = ((Vector) state[5]).size();
                    ((Vector) state[5]).addElement(((Sprite) state[2]).copy());
                    return;
                }
                return;
            }
        }
    }

    /**
     * Phase 1 falls through to commands 0 and 9; phase 2 gets 9 only.
     */
    public static final void endCounterPhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[11])[0]) {
            case 1: {
                GameUtil.addCommand(0, 0);
            }
            case 2: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Sets up the counter round: slot 8 holds the variables (0 phase, 1 score, 2 last button, 3
     * button timer, 4 count, 8 run length in ms, 9 elapsed), slot 7 two digits, slot 10 the flags
     * (1 marker past the right edge, 2 alternate look), slot 9 the dependencies; the run length
     * starts at 8000 so the draw methods never divide by zero.
     */
    public static void initToggleState(Object[] state, Object[] deps) {
        state[8] = new int[10];
        state[10] = new boolean[3];
        state[7] = new int[2];
        ((int[]) state[8])[8] = 8000;
        state[9] = deps;
    }

    /**
     * Phase 0 starts a 60000 ms round with score 0, 1 resets the counter, 4 ends the game; other
     * phases only repaint and rebuild commands.
     */
    public static final void runCounterPhase(Object[] state, int phase) {
        ((int[]) state[8])[0] = phase;
        switch (((int[]) state[8])[0]) {
            case 0: {
                GameUtil.setupGame((Object[]) state[9], 17, GameUtil.getText(65542), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[9], 60000);
                ((int[]) state[8])[1] = 0;
                break;
            }
            case 1: {
                resetCounter(state);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[9], ((int[]) state[8])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[9]);
        endTogglePhase(state);
    }

    /**
     * Draws the first digit and, on a coin flip, copies it; otherwise redraws the second until it
     * differs, so the coin flip alone decides whether the two match.
     */
    private static void rollCounterDigits(Object[] state) {
        ((int[]) state[7])[0] = GameUtil.random(5);
        if (GameUtil.random(2) == 0) {
            ((int[]) state[7])[1] = ((int[]) state[7])[0];
            return;
        }
        do {
            ((int[]) state[7])[1] = GameUtil.random(5);
        } while (((int[]) state[7])[0] == ((int[]) state[7])[1]);
    }

    /**
     * Button 1 costs 2000 ms; every press records the button, starts a 200 ms timer, restarts that
     * button's sprite and rolls new digits. Button 0 raises the count by one; button 1 lowers it
     * but never below 0.
     */
    public static final void pressCounter(Object[] state, int button) {
        if (button == 1) {
            GameUtil.penalize((Object[]) state[9], 2000);
        }
        ((int[]) state[8])[2] = button;
        ((int[]) state[8])[3] = 200;
        ((Sprite[]) state[6])[button].setAnimation(0);
        rollCounterDigits(state);
        int streak = ((int[]) state[8])[4];
        int change = 0;
        if (button == 0) {
            change = 1;
        } else if (((int[]) state[8])[4] > 0) {
            change = -1;
        }
        ((int[]) state[8])[4] = streak + change;
    }

    /**
     * Starts a new run: flags, extra variable 7 and count cleared, elapsed 0, and a run length of
     * 8000 ms plus a draw from random(4000).
     */
    public static final void resetCounter(Object[] state) {
        ((boolean[]) state[10])[2] = false;
        ((int[]) state[8])[7] = 0;
        ((boolean[]) state[10])[1] = false;
        ((int[]) state[8])[8] = GameUtil.random(4000) + 8000;
        ((int[]) state[8])[9] = 0;
        ((int[]) state[8])[4] = 0;
        rollCounterDigits(state);
    }

    /**
     * Draws the moving marker: its centre travels across three quarters of the screen width as
     * elapsed goes from 0 to the run length, e.g. 240 px wide at half the run gives 90. Drawing
     * also sets flag 1 once the marker's left edge reaches the screen width, so that flag is only
     * set when this method runs.
     */
    public static final void drawCounter(Object[] state, Graphics g) {
        int width = GameUtil.getScreenWidth();
        int height = GameUtil.getScreenHeight();
        int progress = ((width >> 2) + (width >> 1)) * ((int[]) state[8])[9] / ((int[]) state[8])[8];
        int x = progress - ((Sprite[]) state[4])[0].getWidth() / 2;
        if (!((boolean[]) state[10])[2]) {
            ((Sprite[]) state[4])[1].draw(g, x, height >> 1);
            ((Sprite[]) state[4])[0].draw(g, x, height >> 1);
        } else {
            ((Sprite[]) state[4])[2].draw(g, x, height >> 1);
        }
        if (x >= width) {
            ((boolean[]) state[10])[1] = true;
        }
    }

    public static final void drawCounterNeedle(Object[] state, Graphics g) {
        int width = GameUtil.getScreenWidth();
        int height = GameUtil.getScreenHeight();
        // The needle moves from 7/8 of the width toward 3/4 as elapsed grows; e.g. 240 px wide
        // starts at 210 and reaches 180 at the end of the run.
        int x = (width >> 2) + (width >> 1) + (width >> 3) - (width >> 3) * ((int[]) state[8])[9] / ((int[]) state[8])[8];
        g.setColor(12058601);
        g.drawLine(x + 4, 0, x + 4, height >> 1);
        if (((boolean[]) state[10])[2]) {
            ((Sprite[]) state[5])[1].draw(g, x, height >> 1);
            return;
        }
        ((Sprite[]) state[5])[0].draw(g, x, height >> 1);
    }

    /**
     * Phase 1 falls through to commands 0 and 9; phase 3 gets 9 only.
     */
    public static final void endTogglePhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[8])[0]) {
            case 1: {
                GameUtil.addCommand(0, 0);
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }

    /**
     * Sets up the switch-grid round: slot 3 holds up to 100 cells of 0 or 1 (10 by 10), slot 4 the
     * variables (0 phase, 1 score, 2/3 cursor, 4/5 width/height, 6 and 8 win counters, 7 scramble
     * presses, 9/10 last pressed cell), slot 6 the pending flag, slot 5 the dependencies.
     */
    public static void initQuizState(Object[] state, Object[] deps) {
        state[4] = new int[11];
        state[6] = new boolean[1];
        state[3] = new int[100];
        state[5] = deps;
    }

    /**
     * Phase 0 starts a 4 by 4 board with 2 scramble presses and a 60000 ms limit; 1 builds a
     * scrambled board; 3 awards 5 points and 10000 ms; 4 ends the game.
     */
    public static final void runTogglePhase(Object[] state, int phase) {
        ((int[]) state[4])[0] = phase;
        switch (((int[]) state[4])[0]) {
            case 0: {
                GameUtil.setupGame((Object[]) state[5], 14, GameUtil.getText(110), GameUtil.getText(65547));
                GameUtil.setTimeLimit((Object[]) state[5], 60000);
                ((int[]) state[4])[4] = 4;
                ((int[]) state[4])[5] = 4;
                ((int[]) state[4])[7] = 2;
                ((int[]) state[4])[1] = 0;
                break;
            }
            case 1: {
                ((int[]) state[4])[2] = ((int[]) state[4])[4] >> 1;
                ((int[]) state[4])[3] = ((int[]) state[4])[5] >> 1;
                // Every cell starts at 1, the solved state that updateSlot checks for.
                int n = 0;
                while (n < ((int[]) state[4])[4] * ((int[]) state[4])[5]) {
                    ((int[]) state[3])[n] = 1;
                    ++n;
                }
                // scramble with random presses until enough moves were made and the board is unsolved
                boolean unsolved = false;
                int moves = 0;
                // Presses random cells until at least the required number was made and some cell
                // is 0. Each press flips the same cells whenever it is made, so repeating the
                // scramble presses restores all ones and the board is always solvable.
                while (moves < ((int[]) state[4])[7] || !unsolved) {
                    toggleCell(state, GameUtil.random(((int[]) state[4])[4]), GameUtil.random(((int[]) state[4])[5]));
                    ++moves;
                    unsolved = false;
                    n = 0;
                    while (n < ((int[]) state[4])[4] * ((int[]) state[4])[5]) {
                        if (((int[]) state[3])[n] == 0) {
                            unsolved = true;
                            break;
                        }
                        ++n;
                    }
                }

                ((Sprite[]) state[2])[2].setAnimation(0);
                ((Sprite) state[1]).setAnimation(0);
                break;
            }
            case 3: {
                ((Sprite[]) state[2])[3].setAnimation(0);
                int value = ((int[]) state[4])[1] + 5;
                ((int[]) state[4])[1] = value;
                GameUtil.reward((Object[]) state[5], 10000);
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[5], ((int[]) state[4])[1]);
                break;
            }
        }
        GameUtil.requestRepaint((Object[]) state[5]);
        endSlotPhase(state);
    }

    // flips the cell and its four neighbours
    private static void toggleCell(Object[] state, int x, int y) {
        ((int[]) state[3])[y * ((int[]) state[4])[4] + x] = ++((int[]) state[3])[y * ((int[]) state[4])[4] + x] % 2;
        // Each ++v % 2 increments first and then takes the remainder, so 1 becomes 0 and 0 becomes
        // 1; neighbour flips are skipped at the board edges.
        if (y - 1 >= 0) {
            ((int[]) state[3])[(y - 1) * ((int[]) state[4])[4] + x] = ++((int[]) state[3])[(y - 1) * ((int[]) state[4])[4] + x] % 2;
        }
        if (y + 1 < ((int[]) state[4])[5]) {
            ((int[]) state[3])[(y + 1) * ((int[]) state[4])[4] + x] = ++((int[]) state[3])[(y + 1) * ((int[]) state[4])[4] + x] % 2;
        }
        if (x - 1 >= 0) {
            ((int[]) state[3])[y * ((int[]) state[4])[4] + x - 1] = ++((int[]) state[3])[y * ((int[]) state[4])[4] + x - 1] % 2;
        }
        if (x + 1 < ((int[]) state[4])[4]) {
            ((int[]) state[3])[y * ((int[]) state[4])[4] + x + 1] = ++((int[]) state[3])[y * ((int[]) state[4])[4] + x + 1] % 2;
        }
    }

    /**
     * Per-frame step. Phase 1 waits for the two press sprites to finish before play, phase 2
     * handles presses, moves and the solved check, phase 3 waits for the win sprite, grows the
     * board and builds the next one.
     */
    public static final int updateSlot(Object[] state, int dt) {
        if (((boolean[]) state[6])[0]) {
            ((boolean[]) state[6])[0] = false;
            if (((int[]) state[4])[0] == 0) {
                runTogglePhase(state, 1);
            } else if (((int[]) state[4])[0] == 4) {
                return 2;
            }
        }
        if (((int[]) state[4])[0] == 1) {
            ((Sprite[]) state[2])[2].update(dt);
            ((Sprite[]) state[2])[3].update(dt);
            if (((Sprite[]) state[2])[2].isFinished() && ((Sprite[]) state[2])[3].isFinished()) {
                runTogglePhase(state, 2);
            }
        } else if (((int[]) state[4])[0] == 2) {
            int result;
            if ((result = GameUtil.tick((Object[]) state[5], dt)) == 3) {
                runTogglePhase(state, 4);
            } else if (result == 0 || result == 1) {
                if (((boolean[]) ((Object[]) state[5])[23])[6]) {
                    ((boolean[]) ((Object[]) state[5])[23])[6] = false;
                    runTogglePhase(state, 3);
                }
                // The solved check waits until the press animations finish, so the last press is
                // seen before the win.
                if (((Sprite[]) state[2])[2].isFinished() && ((Sprite[]) state[2])[3].isFinished()) {
                    boolean solved = true;
                    for (int n = 0; n < ((int[]) state[4])[4] * ((int[]) state[4])[5]; ++n) {
                        if (((int[]) state[3])[n] == 0) {
                            solved = false;
                            break;
                        }
                    }
                    if (solved) {
                        runTogglePhase(state, 3);
                    }
                }
                int x = ((int[]) state[4])[2];
                int y = ((int[]) state[4])[3];
                // Bit 16 or an input slot 2 of 38 presses the cursor cell, recording it and
                // restarting both press animations; otherwise the cursor moves one cell, kept only
                // if it stays on the board.
                if ((((int[]) ((Object[]) state[5])[21])[1] & 16) != 0 || ((int[]) ((Object[]) state[5])[21])[2] == 38) {
                    toggleCell(state, ((int[]) state[4])[2], ((int[]) state[4])[3]);
                    ((int[]) state[4])[9] = ((int[]) state[4])[2];
                    ((int[]) state[4])[10] = ((int[]) state[4])[3];
                    ((Sprite[]) state[2])[2].setAnimation(0);
                    ((Sprite[]) state[2])[3].setAnimation(0);
                } else if ((((int[]) ((Object[]) state[5])[21])[1] & 4) != 0) {
                    --y;
                } else if ((((int[]) ((Object[]) state[5])[21])[1] & 8) != 0) {
                    ++y;
                } else if ((((int[]) ((Object[]) state[5])[21])[1] & 1) != 0) {
                    --x;
                } else if ((((int[]) ((Object[]) state[5])[21])[1] & 2) != 0) {
                    ++x;
                }
                // Sprite 1 plays through once, after which sprite 0 animates.
                if (!((Sprite) state[1]).isFinished()) {
                    ((Sprite) state[1]).update(dt);
                } else {
                    ((Sprite) state[0]).update(dt);
                }
                if (!((Sprite[]) state[2])[2].isFinished()) {
                    ((Sprite[]) state[2])[2].update(dt);
                }
                if (!((Sprite[]) state[2])[3].isFinished()) {
                    ((Sprite[]) state[2])[3].update(dt);
                }
                if (x >= 0 && x < ((int[]) state[4])[4] && y >= 0 && y < ((int[]) state[4])[5]) {
                    ((int[]) state[4])[2] = x;
                    ((int[]) state[4])[3] = y;
                }
                GameUtil.requestRepaint((Object[]) state[5]);
            }
        } else if (((int[]) state[4])[0] == 3) {
            ((Sprite[]) state[2])[3].update(dt);
            if (((Sprite[]) state[2])[3].isFinished()) {
                int n;
                ((int[]) state[4])[6] = n = ((int[]) state[4])[6] + 1;
                // Every third win grows the board, height first while below width and 10,
                // otherwise width up to 10; a separate counter adds one scramble press every third
                // win.
                if (((int[]) state[4])[6] >= 3) {
                    ((int[]) state[4])[6] = 0;
                    if (((int[]) state[4])[5] < ((int[]) state[4])[4] && ((int[]) state[4])[5] < 10) {
                        ((int[]) state[4])[5] = n = ((int[]) state[4])[5] + 1;
                    } else if (((int[]) state[4])[4] < 10) {
                        ((int[]) state[4])[4] = n = ((int[]) state[4])[4] + 1;
                    }
                }

                ((int[]) state[4])[8] = n = ((int[]) state[4])[8] + 1;
                if (((int[]) state[4])[8] >= 3) {
                    ((int[]) state[4])[8] = 0;
                    ((int[]) state[4])[7] = n = ((int[]) state[4])[7] + 1;
                }
                runTogglePhase(state, 1);
            }
        }
        return 0;
    }

    /**
     * Phase 2 falls through to commands 38 and 9; phase 3 gets 9 only.
     */
    public static final void endSlotPhase(Object[] state) {
        GameUtil.clearCommands();
        switch (((int[]) state[4])[0]) {
            case 2: {
                GameUtil.addCommand(38, 0);
            }
            case 3: {
                GameUtil.addCommand(9, 0);
                break;
            }
        }
    }
}
