/**
 * Lights-out minigame. Pressing a cell toggles it and its four orthogonal neighbours, and a board
 * is won when every cell is 1.
 */
public final class LightsOutScreen {
    GameCanvas2 game;
    int state;
    public int score;
    boolean hasPending;
    int[] cells;
    int cursorX;
    int cursorY;
    SpriteAnimation[] sprites;
    SpriteAnimation player;
    SpriteAnimation marker;
    int cols;
    int rows;
    private int growthTick;
    private int level;
    private int levelTick;
    int lastX;
    int lastY;

    public LightsOutScreen(GameCanvas2 game) {
        // 100 cells is the largest board, since cols and rows grow to at most 10.
        this.cells = new int[100];
        this.game = game;
    }

    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                this.game.setupMinigame(14, AppCanvas.readString(0x1000B), AppCanvas.readString(0x30006));
                this.game.startTimer(60000);
                this.cols = 4;
                this.rows = 4;
                this.level = 2;
                this.score = 0;
                break;
            }
            case 1: {
                // The cursor starts at the centre. For a 4x4 board that is (2,2).
                this.cursorX = this.cols >> 1;
                this.cursorY = this.rows >> 1;
                // The board starts all on, then is scrambled with real toggles, so it is always
                // solvable.
                for (int idx = 0; idx < this.cols * this.rows; ++idx) {
                    this.cells[idx] = 1;
                }
                boolean found = false;
                int moves = 0;
                // scramble until at least one cell is off
                while (moves < this.level || !found) {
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
                this.sprites[2].setFrameIndex(0);
                this.marker.setFrameIndex(0);
                break;
            }
            case 3: {
                this.sprites[3].setFrameIndex(0);
                this.score += 5;
                this.game.onWin(10000);
                break;
            }
            case 4: {
                this.game.endMinigame(this.score);
            }
        }
        this.game.requestRepaint();
        this.refresh();
    }

    private void toggleCell(int x, int y) {
        // Values stay 0 or 1: incremented, then taken mod 2.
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
            if ((dir = this.game.updateInput(key)) == 3) {
                this.setState(4);
            } else if (dir == 0 || dir == 1) {
                int newX;
                int newY;
                // forceWin jumps straight to the win state, and the same input is still processed
                // afterwards.
                if (this.game.forceWin) {
                    this.game.forceWin = false;
                    this.setState(3);
                }
                // The win check waits until both feedback animations have finished, so the last
                // toggle is seen before the result.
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
                // A move that would leave the board is dropped and the cursor stays put.
                if (newX >= 0 && newX < this.cols && newY >= 0 && newY < this.rows) {
                    this.cursorX = newX;
                    this.cursorY = newY;
                }
                this.game.requestRepaint();
            }
        } else if (this.state == 3) {
            this.sprites[3].advance(key);
            if (this.sprites[3].isFinished()) {
                // Every third win grows the board: rows first while they are fewer than cols, then
                // cols, each capped at 10.
                ++this.growthTick;
                if (this.growthTick >= 3) {
                    this.growthTick = 0;
                    if (this.rows < this.cols && this.rows < 10) {
                        ++this.rows;
                    } else if (this.cols < 10) {
                        ++this.cols;
                    }
                }
                ++this.levelTick;
                // Every third win adds one scramble toggle.
                if (this.levelTick >= 3) {
                    this.levelTick = 0;
                    ++this.level;
                }
                this.setState(1);
            }
        }
        return 0;
    }

    public final void refresh() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            case 2: {
                // There is no break here, so state 2 also sets the key in case 3.
                AppCanvas.setSoftKey(38, 0);
            }
            case 3: {
                AppCanvas.setSoftKey(9, 0);
            }
        }
    }
}
