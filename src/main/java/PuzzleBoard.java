import javax.microedition.lcdui.Graphics;

/**
 * Holds one level's grid and runs the state machine that generates it, scores it and checks
 * whether it is solved.
 */
public final class PuzzleBoard {

    // cell values in the puzzle grid
    static final int OBJ_PLAYER      = 0;
    static final int OBJ_BLOCK       = 1;
    static final int OBJ_GOAL        = 2;
    static final int OBJ_TRAIL       = 3;

    // state constants
    static final int STATE_MENU     = 1;

    GameCanvas2 game;
    int state;
    public int score;
    boolean active;
    int[][] grid;            // grid cells
    int level;               // current level index
    boolean ready = false;
    int goalX;               // end cell X
    int goalY;               // end cell Y
    int playerX;             // player X (current position)
    int playerY;             // player Y (current position)
    boolean cursorMoved;
    boolean flagDone;
    boolean undoUsed;
    boolean hintUsed;
    int moveCount;
    int counter;
    boolean levelComplete = false;
    boolean hintAvailable = false;
    SpriteAnimation[] sprites;
    int[] stats;
    int runCount;
    int runScore;

    public PuzzleBoard(GameCanvas2 game) {
        this.game = game;
    }

    // sprites: 0 empty cell, 1 path cell, 2 walked cell, 3 goal, 4 and 5 the player and its
    // shadow (frame = last direction), 6 the player's marker, 7 level won, 8 level lost
    public final void load() {
        sprites = new SpriteAnimation[9];
        sprites[0] = new SpriteAnimation(ImageCache.createSprite(917840, false), false);
        sprites[1] = new SpriteAnimation(ImageCache.createSprite(917841, false), false);
        sprites[2] = new SpriteAnimation(ImageCache.createSprite(917842, false), false);
        sprites[3] = new SpriteAnimation(ImageCache.createSprite(917843, false), true);
        sprites[4] = new SpriteAnimation(ImageCache.createSprite(917844, false), false);
        sprites[5] = new SpriteAnimation(ImageCache.createSprite(917845, false), false);
        sprites[6] = new SpriteAnimation(ImageCache.createSprite(917846, false), true);
        sprites[7] = new SpriteAnimation(ImageCache.createSprite(917847, false), false);
        sprites[8] = new SpriteAnimation(ImageCache.createSprite(917848, false), false);
    }

    // state: 0=new game, 1=level setup, 3=level end, 4=game over
    public final void setState(int newState) {
        state = newState;
        switch (state) {
            case 0: // start a new game
                game.showDialog(5, AppCanvas.readString(131076), AppCanvas.readString(196614));
                game.setTimeLimit(50000);
                level = 0;
                score = 0;
                stats = new int[6];
                runCount = 0;
                runScore = 0;
                for (int ii = 0; ii < 6; ii++) stats[ii] = 0;
                break;

            case 1: // set up a new level
                moveCount = 0;
                hintUsed = false;
                // Sprite frames are reset on every level setup, so sprites must be created before
                // state 1 is entered.
                sprites[6].setFrameIndex(OBJ_PLAYER);
                sprites[4].setFrameIndex(OBJ_TRAIL);
                sprites[7].setFrameIndex(OBJ_PLAYER);
                sprites[8].setFrameIndex(OBJ_PLAYER);
                sprites[5].setFrameIndex(OBJ_TRAIL);
                sprites[3].setFrameIndex(OBJ_PLAYER);
                cursorMoved = false;
                flagDone = false;
                undoUsed = false;
                hintAvailable = false;
                // Each level row gives width, height and target path length in that order; the
                // grid is indexed [x][y].
                grid = new int[Difficulty.levelLayouts[level][0]][Difficulty.levelLayouts[level][1]];

                // outer loop: retry the full path until it reaches the level's cell count
                int placedCells = 0;
                // A path that gets boxed in sets placedCells back to 0, so the grid is cleared and
                // a new start cell is drawn.
                while (placedCells < Difficulty.levelLayouts[level][2]) {
                    // zero the grid
                    for (int li = 0; li < Difficulty.levelLayouts[level][0]; li++) {
                        for (int mi = 0; mi < Difficulty.levelLayouts[level][1]; mi++) {
                            grid[li][mi] = OBJ_PLAYER;
                        }
                    }

                    // pick random starting cell
                    int curX = GameCanvas2.randomInt(Difficulty.levelLayouts[level][0]);
                    int curY = GameCanvas2.randomInt(Difficulty.levelLayouts[level][1]);
                    // The start cell is marked 2 and the end cell 3, while the cells between are
                    // marked 1; isSolved looks for leftover 1s.
                    grid[curX][curY] = OBJ_GOAL;  // mark as player start (obj_type 2)
                    playerX = curX;
                    playerY = curY;
                    placedCells++;

                    boolean dynamic_butt = false;  // inner: is this attempt finished?
                    int consecutiveSameDir = 0; // how many times in a row the same dir was taken
                    int lastDir = 0;    // direction we chose last step
                    int loopSafety = 0;

                    while (!dynamic_butt) {
                        int chosenDir = GameCanvas2.randomInt(4);  // random direction

                        // break long straight runs
                        if (consecutiveSameDir >= 1 && chosenDir == lastDir && cellInDirection(chosenDir, curX, curY) == OBJ_PLAYER) {
                            // reroll until we get a different direction
                            while (lastDir == chosenDir) { chosenDir = GameCanvas2.randomInt(4); }
                            consecutiveSameDir = 0;
                        }

                        // A step is taken only into an empty cell (0) on the grid; off-grid
                        // returns -1 and occupied cells return 1, 2 or 3.
                        if (cellInDirection(chosenDir, curX, curY) == OBJ_PLAYER) {
                            if (lastDir == chosenDir) consecutiveSameDir++;

                            // advance position in chosenDir
                            if (chosenDir == 0)      curY--;   // up
                            else if (chosenDir == 1) curX++;   // right
                            else if (chosenDir == 2) curY++;   // down
                            else if (chosenDir == 3) curX--;   // left

                            placedCells++;
                            // The path always ends exactly at the target length, and that last
                            // cell becomes the goal.
                            if (placedCells == Difficulty.levelLayouts[level][2]) {
                                // this was the last cell -- mark as goal
                                grid[curX][curY] = OBJ_TRAIL; // obj_type set to 3
                                goalX = curX;
                                goalY = curY;
                                dynamic_butt = true; // done
                            } else {
                                grid[curX][curY] = OBJ_BLOCK; // mark as path cell (obj_type 1)
                            }
                            lastDir = chosenDir;

                        } else {
                            // chosen direction is blocked -- start over if all four directions are blocked
                            if (cellInDirection(0, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(1, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(2, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(3, curX, curY) != OBJ_PLAYER) {
                                dynamic_butt = true;
                                placedCells = 0; // 0 != max -> outer loop retries
                            }
                        }

                        // A cap of 100 tries per target cell stops a walk that can no longer reach
                        // the length; for a length of 12, that allows 1200 passes.
                        if (loopSafety > Difficulty.levelLayouts[level][2] * 100) {
                            System.out.println("Loop limiter forced");
                            dynamic_butt = true;
                            placedCells = 0;
                        }
                        loopSafety++;
                    }
                }
                ready = true;
                break;

            case 3: // level finished
                if (levelComplete) {
                    // Each cleared level adds 7 points, and the level index stops at 19, so a
                    // level table needs at least 20 rows.
                    score += 7;
                    game.addTime(8000);
                    if (level < 19) level++;
                } else {
                    game.removeTime(6000);
                }
                break;

            case 4: // game over
                game.submitScore(score);
                break;
        }
        game.clearInput();
        updateDisplay();
    }

    /**
     * Solved means no cell marked 1 is left and the player is on the goal cell.
     */
    final boolean isSolved() {
        // the board isn't solved while any path cell (1) remains
        for (int li = 0; li < Difficulty.levelLayouts[level][0]; li++) {
            for (int mi = 0; mi < Difficulty.levelLayouts[level][1]; mi++) {
                if (grid[li][mi] == 1) return false;
            }
        }
        // player must be sitting on the end cell
        if (playerX == goalX && playerY == goalY) return true;
        return false;
    }

    /**
     * Directions are 0 up, 1 right, 2 down and 3 left; any other value, or a step off the grid,
     * returns -1.
     */
    final int cellInDirection(int dir, int fromX, int fromY) {
        // returns cell type at dir from (fromX, fromY), -1 if off-grid
        if (dir == 0) { // dir 0: up
            if (fromY > 0) return grid[fromX][fromY - 1];
            return -1;
        } else if (dir == 1) { // dir 1: right
            if (fromX < Difficulty.levelLayouts[level][0] - 1) return grid[fromX + 1][fromY];
            return -1;
        } else if (dir == 2) { // dir 2: down
            if (fromY < Difficulty.levelLayouts[level][1] - 1) return grid[fromX][fromY + 1];
            return -1;
        } else if (dir == 3) { // dir 3: left
            if (fromX > 0) return grid[fromX - 1][fromY];
            return -1;
        }
        return -1;
    }

    // resets the soft keys and sets the one used by the current state
    public final void updateDisplay() {
        AppCanvas.resetSoftKeys();
        switch (state) {
            // The same soft key is set for state 1 and state 3, and every other state keeps the
            // keys cleared.
            case STATE_MENU:
                AppCanvas.setSoftKey(9, 0);
                break;
            case 3:
                AppCanvas.setSoftKey(9, 0);
                break;
        }
    }

    // returns 2 once the result box of state 4 has been closed
    public final int update(int dt) {
        if (active) {
            active = false;
            if (state == 0) setState(1);
            else if (state == 4) return 2;
        }

        sprites[3].advance(dt);
        sprites[6].advance(dt);
        if (state == 1) {
            int k = game.updateTimer(dt);
            if (k == 3) {
                setState(4);
            } else if (k == 0 || k == 1) {
                if (game.cheatRequested) {
                    game.cheatRequested = false;
                    levelComplete = true;
                    setState(3);
                    return 0;
                }

                // one step per key: up, right, down, left as in cellInDirection
                int dir = -1;
                if ((game.keyState & 4) != 0) dir = 0;
                else if ((game.keyState & 2) != 0) dir = 1;
                else if ((game.keyState & 8) != 0) dir = 2;
                else if ((game.keyState & 1) != 0) dir = 3;

                if (dir >= 0) {
                    int target = cellInDirection(dir, playerX, playerY);
                    // Only path cells and the goal can be entered; empty, walked and off-grid
                    // cells block the step.
                    if (target == OBJ_BLOCK || target == OBJ_TRAIL) {
                        if (dir == 0) playerY--;
                        else if (dir == 1) playerX++;
                        else if (dir == 2) playerY++;
                        else playerX--;
                        moveCount++;
                        sprites[4].setFrameIndex(dir);
                        sprites[5].setFrameIndex(dir);
                        if (target == OBJ_TRAIL) {
                            // reaching the goal ends the level: won only if every path cell was walked
                            levelComplete = isSolved();
                            setState(3);
                        } else {
                            grid[playerX][playerY] = OBJ_GOAL; // walked cells take the start mark
                            // a player with no path cell or goal next to it is stuck
                            boolean stuck = true;
                            for (int d = 0; d < 4; d++) {
                                int next = cellInDirection(d, playerX, playerY);
                                if (next == OBJ_BLOCK || next == OBJ_TRAIL) stuck = false;
                            }
                            if (stuck) {
                                levelComplete = false;
                                setState(3);
                            }
                        }
                    }
                }
                game.clearInput();
            }
        } else if (state == 3) {
            SpriteAnimation result = levelComplete ? sprites[7] : sprites[8];
            result.advance(dt);
            if (result.isFinished()) {
                if (game.updateTimer(1) == 3) setState(4);
                else setState(1);
            }
        }
        return 0;
    }

    public final void paint(Graphics g) {
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(g, 0, 0, width, height, 12314591, 15989992, 2);
        if (!ready || (state != 1 && state != 3)) return;

        sprites[0].setFrameIndex(0);
        int cellW = sprites[0].findPartById(0).width;
        int cellH = sprites[0].findPartById(0).height;
        int cols = grid.length;
        int rows = grid[0].length;
        int baseX = width - cols * cellW >> 1;
        int baseY = game.getPlayAreaTop() + (game.getPlayAreaBottom() - game.getPlayAreaTop() - rows * cellH >> 1);

        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                // cells 0, 1 and 2 use the sprite of the same index; the goal stands on a path cell
                int cell = grid[x][y] == OBJ_TRAIL ? OBJ_BLOCK : grid[x][y];
                sprites[cell].draw(g, baseX + x * cellW, baseY + y * cellH);
            }
        }
        sprites[3].draw(g, baseX + goalX * cellW, baseY + goalY * cellH);

        int px = baseX + playerX * cellW;
        int py = baseY + playerY * cellH;
        sprites[5].draw(g, px, py);
        sprites[4].draw(g, px, py);
        if (state == 1) {
            sprites[6].draw(g, px, py);
        } else if (levelComplete) {
            sprites[7].draw(g, px, py);
        } else {
            sprites[8].draw(g, px, py);
        }
    }

    public final void requestStart() {
        active = true;
    }

    public final int getInputFlags() {
        return state == 1 ? 3 : 0;
    }

    public final void release() {
        for (int i = 0; i < sprites.length; i++) sprites[i].release();
    }
}
