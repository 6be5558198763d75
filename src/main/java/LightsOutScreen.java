/*
 * Runs a lights-out puzzle on a grid of up to 10 by 10 cells: pressing a cell flips it and its
 * four neighbours, and a board is won when every cell is on. setState enters each phase (0 intro
 * dialog, 1 scramble and reveal, 2 play, 3 win, 4 submit score), handleInput advances the current
 * phase on each call, and paint draws the grid for that phase. Each win adds score and time, and
 * every third win enlarges the grid and lengthens the scramble. The owning canvas supplies the
 * timer, key state and soft keys, and requestStart is the signal that leaves the intro and final
 * phases.
 */
import javax.microedition.lcdui.Graphics;

public final class LightsOutScreen {
    GameCanvas2 game;
    int state;
    public int score;
    boolean hasPending;
    /**
     * Row-major with a stride of cols, where 1 is on and 0 is off. Only the first cols × rows
     * entries are used, and each new board refills them.
     */
    int[] cells;
    int cursorX;
    int cursorY;
    SpriteAnimation[] sprites;
    SpriteAnimation player;
    SpriteAnimation marker;
    int cols;
    int rows;
    /**
     * growthTick and levelTick count wins from 0 to 2 and act on the third.
     */
    private int growthTick;
    private int level;
    private int levelTick;
    /**
     * The last pressed cell, whose neighbourhood paint animates.
     */
    int lastX;
    int lastY;

    public LightsOutScreen(GameCanvas2 game) {
        this.cells = new int[100];
        this.game = game;
    }

    public final void load() {
        // Slots 2 and 3 animate the same sprites as slots 0 and 1: 0 and 1 draw resting cells, 2
        // and 3 play a cell turning off or on.
        this.sprites = new SpriteAnimation[4];
        this.sprites[0] = new SpriteAnimation(ImageCache.createSprite(65610, false), false);
        this.sprites[1] = new SpriteAnimation(ImageCache.createSprite(65719, false), false);
        this.sprites[2] = new SpriteAnimation(ImageCache.createSprite(65610, false), false);
        this.sprites[3] = new SpriteAnimation(ImageCache.createSprite(65719, false), false);
        this.player = new SpriteAnimation(ImageCache.createSprite(65633, false), true);
        this.marker = new SpriteAnimation(ImageCache.createSprite(65685, false), false);
    }

    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                this.game.showDialog(14, AppCanvas.readString(0x1000B), AppCanvas.readString(0x30006));
                this.game.setTimeLimit(60000);
                this.cols = 4;
                this.rows = 4;
                this.level = 2;
                this.score = 0;
                break;
            }
            case 1: {
                this.cursorX = this.cols >> 1;
                this.cursorY = this.rows >> 1;
                for (int idx = 0; idx < this.cols * this.rows; ++idx) {
                    this.cells[idx] = 1;
                }
                boolean found = false;
                int moves = 0;
                // scramble until at least one cell is off
                while (moves < this.level || !found) {
                    // At least level presses are made, and more if they cancel out: at level 2,
                    // two presses on the same cell restore the all-on board, so pressing goes on.
                    this.toggleCell(GameCanvas2.randomInt(this.cols), GameCanvas2.randomInt(this.rows));
                    ++moves;
                    found = false;
                    int j = 0;
                    while (j < this.cols * this.rows) {
                        if (this.cells[j] == 0) {
                            found = true;
                            break;
                        }
                        ++j;
                    }
                }
                // Restarting sprites[2] plays the turning-off animation on the off cells as the
                // board appears; state 1 waits until both cell animations finish.
                this.sprites[2].setFrameIndex(0);
                this.marker.setFrameIndex(0);
                break;
            }
            case 3: {
                this.sprites[3].setFrameIndex(0);
                this.score += 5;
                this.game.addTime(10000);
                break;
            }
            case 4: {
                this.game.submitScore(this.score);
            }
        }
        this.game.clearInput();
        this.refresh();
    }

    private void toggleCell(int x, int y) {
        // Adding 1 and taking the remainder by 2 flips 0 and 1. Neighbours off the grid are
        // skipped, so a corner press flips three cells.
        this.cells[y * this.cols + x] = ++this.cells[y * this.cols + x] % 2;
        if (y - 1 >= 0) {
            this.cells[(y - 1) * this.cols + x] = ++this.cells[(y - 1) * this.cols + x] % 2;
        }
        if (y + 1 < this.rows) {
            this.cells[(y + 1) * this.cols + x] = ++this.cells[(y + 1) * this.cols + x] % 2;
        }
        if (x - 1 >= 0) {
            this.cells[y * this.cols + x - 1] = ++this.cells[y * this.cols + x - 1] % 2;
        }
        if (x + 1 < this.cols) {
            this.cells[y * this.cols + x + 1] = ++this.cells[y * this.cols + x + 1] % 2;
        }
    }

    public final int handleInput(int key) {
        // requestStart is consumed once: in the intro it starts the first board, and in the final
        // phase it makes this method return 2.
        if (this.hasPending) {
            this.hasPending = false;
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 4) {
                return 2;
            }
        }
        if (this.state == 1) {
            this.sprites[2].advance(key);
            this.sprites[3].advance(key);
            if (this.sprites[2].isFinished() && this.sprites[3].isFinished()) {
                this.setState(2);
            }
        } else if (this.state == 2) {
            int dir;
            // Result 3 ends the game; 0 or 1 runs the play tick, and any other result skips it.
            if ((dir = this.game.updateTimer(key)) == 3) {
                this.setState(4);
            } else if (dir == 0 || dir == 1) {
                int newX;
                int newY;
                // The cheat jumps straight to the win state, and the same input is still processed
                // afterwards.
                if (this.game.cheatRequested) {
                    this.game.cheatRequested = false;
                    this.setState(3);
                }
                // The win is checked only after both cell animations finish, so a winning press
                // shows its flips and is caught on a later call.
                if (this.sprites[2].isFinished() && this.sprites[3].isFinished()) {
                    boolean allOn = true;
                    int j = 0;
                    while (j < this.cols * this.rows) {
                        if (this.cells[j] == 0) {
                            allOn = false;
                            break;
                        }
                        ++j;
                    }
                    if (allOn) {
                        this.setState(3);
                    }
                }
                newX = this.cursorX;
                newY = this.cursorY;
                // Key 38 or key-state bit 16 presses the cell under the cursor. Otherwise bits 4,
                // 8, 1 and 2 move the cursor up, down, left or right, one step in one direction
                // per call.
                if (this.game.lastKey == 38 || (this.game.keyState & 16) != 0) {
                    this.toggleCell(this.cursorX, this.cursorY);
                    this.lastX = this.cursorX;
                    this.lastY = this.cursorY;
                    this.sprites[2].setFrameIndex(0);
                    this.sprites[3].setFrameIndex(0);
                } else if ((this.game.keyState & 4) != 0) {
                    --newY;
                } else if ((this.game.keyState & 8) != 0) {
                    ++newY;
                } else if ((this.game.keyState & 1) != 0) {
                    --newX;
                } else if ((this.game.keyState & 2) != 0) {
                    ++newX;
                }
                // The marker plays once at the start of a board, and then the player animation
                // takes its place.
                if (!this.marker.isFinished()) {
                    this.marker.advance(key);
                } else {
                    this.player.advance(key);
                }
                if (!this.sprites[2].isFinished()) {
                    this.sprites[2].advance(key);
                }
                if (!this.sprites[3].isFinished()) {
                    this.sprites[3].advance(key);
                }
                // A move off the grid is dropped.
                if (newX >= 0 && newX < this.cols && newY >= 0 && newY < this.rows) {
                    this.cursorX = newX;
                    this.cursorY = newY;
                }
                this.game.clearInput();
            }
        } else if (this.state == 3) {
            this.sprites[3].advance(key);
            if (this.sprites[3].isFinished()) {
                ++this.growthTick;
                if (this.growthTick >= 3) {
                    this.growthTick = 0;
                    // From 4 × 4, the third win adds a column, since rows equals cols, giving 4
                    // rows by 5 columns; the sixth win adds a row. Nothing grows past 10 by 10.
                    if (this.rows < this.cols && this.rows < 10) {
                        ++this.rows;
                    } else if (this.cols < 10) {
                        ++this.cols;
                    }
                }
                // Every third win also raises the minimum scramble count by one.
                ++this.levelTick;
                if (this.levelTick >= 3) {
                    this.levelTick = 0;
                    ++this.level;
                }
                this.setState(1);
            }
        }
        return 0;
    }

    public final void paint(Graphics g) {
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(g, 0, 0, width, height, 12314591, 15989992, 2);
        if (this.state == 0) {
            return;
        }
        int cellWidth = this.sprites[0].getBoundsWidth();
        int cellHeight = this.sprites[0].getBoundsHeight();
        // The grid is centred across the screen and within the play area: a width of 240 and 4
        // columns of 40 pixels give left = (240 - 160) / 2 = 40.
        int left = width - this.cols * cellWidth >> 1;
        int top = this.game.getPlayAreaTop() + (this.game.getPlayAreaBottom() - this.game.getPlayAreaTop() - this.rows * cellHeight >> 1);
        for (int y = 0; y < this.rows; ++y) {
            for (int x = 0; x < this.cols; ++x) {
                int value = this.cells[y * this.cols + x];
                // A new board plays every cell, a win plays every cell turning on, and a press
                // plays the pressed cell and its four neighbours.
                boolean playing = this.state == 1 || this.state == 3;
                if (this.state == 2) {
                    int dx = x - this.lastX;
                    int dy = y - this.lastY;
                    playing = dx * dx + dy * dy <= 1;
                }
                // value + 2 picks the matching animation, 2 for an off cell and 3 for an on cell;
                // once it finishes, the resting sprite is drawn.
                if (playing && !this.sprites[value + 2].isFinished()) {
                    this.sprites[value + 2].draw(g, left + x * cellWidth, top + y * cellHeight);
                } else {
                    this.sprites[value].draw(g, left + x * cellWidth, top + y * cellHeight);
                }
            }
        }
        if (this.state == 2) {
            if (!this.marker.isFinished()) {
                this.marker.draw(g, left + this.cursorX * cellWidth, top + this.cursorY * cellHeight);
            } else {
                this.player.draw(g, left + this.cursorX * cellWidth, top + this.cursorY * cellHeight);
            }
        }
    }

    public final void refresh() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            // State 2 falls through, so play shows soft keys 38 and 9, and the win phase shows 9
            // only.
            case 2: {
                AppCanvas.setSoftKey(38, 0);
            }
            case 3: {
                AppCanvas.setSoftKey(9, 0);
            }
        }
    }

    public final void requestStart() {
        this.hasPending = true;
    }

    public final int getInputFlags() {
        return this.state == 2 ? 3 : 0;
    }

    public final void release() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].release();
        }
        this.player.release();
        this.marker.release();
    }
}
