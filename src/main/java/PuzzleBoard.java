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

    // state: 0=new game, 1=level setup, 3=level end, 4=game over
    public final void setState(int newState) {
        state = newState;
        switch (state) {
            case 0: // start a new game
                game.showMessage(5, GameUtils.readString(131076), GameUtils.readString(196614));
                game.startGame(50000);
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
                grid = new int[Difficulty.levels[level][0]][Difficulty.levels[level][1]];

                // outer loop: retry the full path until it reaches the level's cell count
                int placedCells = 0;
                // A path that gets boxed in sets placedCells back to 0, so the grid is cleared and
                // a new start cell is drawn.
                while (placedCells < Difficulty.levels[level][2]) {
                    // zero the grid
                    for (int li = 0; li < Difficulty.levels[level][0]; li++) {
                        for (int mi = 0; mi < Difficulty.levels[level][1]; mi++) {
                            grid[li][mi] = OBJ_PLAYER;
                        }
                    }

                    // pick random starting cell
                    int curX = GameCanvas2.randomInt(Difficulty.levels[level][0]);
                    int curY = GameCanvas2.randomInt(Difficulty.levels[level][1]);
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
                            if (placedCells == Difficulty.levels[level][2]) {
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
                            // chosen direction is blocked -- start over if direction 0 is blocked as well
                            if (cellInDirection(OBJ_PLAYER, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(OBJ_PLAYER, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(OBJ_PLAYER, curX, curY) != OBJ_PLAYER &&
                                cellInDirection(OBJ_PLAYER, curX, curY) != OBJ_PLAYER) {
                                dynamic_butt = true;
                                placedCells = 0; // 0 != max -> outer loop retries
                            }
                        }

                        // A cap of 100 tries per target cell stops a walk that can no longer reach
                        // the length; for a length of 12, that allows 1200 passes.
                        if (loopSafety > Difficulty.levels[level][2] * 100) {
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
                    game.showLevelComplete(8000);
                    if (level < 19) level++;
                } else {
                    game.showLevelFailed(6000);
                }
                break;

            case 4: // game over
                game.showGameOver(score);
                break;
        }
        game.refresh();
        updateDisplay();
    }

    /**
     * Solved means no cell marked 1 is left and the player is on the goal cell.
     */
    final boolean isSolved() {
        // the board isn't solved while any path cell (1) remains
        for (int li = 0; li < Difficulty.levels[level][0]; li++) {
            for (int mi = 0; mi < Difficulty.levels[level][1]; mi++) {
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
            if (fromX < Difficulty.levels[level][0] - 1) return grid[fromX + 1][fromY];
            return -1;
        } else if (dir == 2) { // dir 2: down
            if (fromY < Difficulty.levels[level][1] - 1) return grid[fromX][fromY + 1];
            return -1;
        } else if (dir == 3) { // dir 3: left
            if (fromX > 0) return grid[fromX - 1][fromY];
            return -1;
        }
        return -1;
    }

    // resets the soft keys and sets the one used by the current state
    public final void updateDisplay() {
        GameUtils.resetSoftKeys();
        switch (state) {
            // The same soft key is set for state 1 and state 3, and every other state keeps the
            // keys cleared.
            case STATE_MENU:
                GameUtils.setSoftKey(9, 0);
                break;
            case 3:
                GameUtils.setSoftKey(9, 0);
                break;
        }
    }
}
