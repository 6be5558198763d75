import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The minigame host: creates the minigame of a game screen, loads its sprites, shows its intro and
 * result boxes, keeps its time limit and hands it the keys each tick. GameMap creates one.
 *
 * The minigames share no interface, so every call into the running game goes through one
 * instanceof chain per role, each marked "// games:". selectState creates the game of a screen
 * from SCREEN_GAMES.
 */
public final class GameCanvas2 {
    private static final Random RANDOM = new Random();

    /**
     * Game id played on each game screen: screens 62 to 83 at index screen - 62, then 90 and 91.
     * The same screen ids place the score in Animator's six-by-four table.
     */
    private static final int[] SCREEN_GAMES = {
        4, 20, 3, 0, 12, 1, 8, 2, 5, 16, 6, 13, 21, 17, 9, 7, 10, 14, 22, 18, 11, 15, 19, 23
    };

    /** Key bits of the current tick: 1 left, 2 right, 4 up, 8 down, 16 fire. */
    public int keyState;
    /** The last soft-key command of the tick, -1 for none. */
    public int lastKey = -1;
    /** Set by '#' once the cheat sequence has called enableInput: the game solves a round. */
    public boolean cheatRequested;
    /** Bit 1 is set by a tap in the play area, at pointerX, pointerY. */
    public int pointerFlags;
    public int pointerX;
    public int pointerY;
    /** The result box's digits; MazeScreen keeps their width free beside its map. */
    public SpriteAnimation menuBar;
    /** One flag per game id: its intro box has been seen. Saved with the progress. */
    public boolean[] keyDownFlags = new boolean[24];

    private GameMap map;
    private Animator board;
    private BitmapFont fontNormal;
    private BitmapFont fontMid;
    private BitmapFont fontBold;

    /** The running minigame, null before selectState and after it is released. */
    private Object game;
    private int screenId;
    /** The game id of the running game; PuzzleGame2 starts each of its three games in its own state. */
    private int gameId;

    private boolean cheatEnabled;

    /**
     * Key bits after each press or release since the last step, so that a tap shorter than a tick
     * still reaches the game; replayed one update each.
     */
    private int[] keyQueue = new int[20];
    private int queueCount;
    /** Time gathered until a step of at least 16 ms is run; a step is at most 333 ms. */
    private int pendingTime;

    private int timeLimit;
    private int timeLeft;
    /** 0 running, 1 under a quarter left, 2 time-out animation, 3 time over. */
    private int timerState;
    private int timeoutTicks;

    /** The intro box is open; it is the text list dialog. */
    private boolean introOpen;
    /** The result box is open, showing resultScore. */
    private boolean resultOpen;
    /** A box opens from 0 to 400; its content shows at 400. */
    private int boxProgress;
    private int resultScore;
    /** Runs while the result box is open; the new-best text blinks on it. */
    private int resultTicks;
    /** The soft keys are set again on the next tick, for the game or for the open box. */
    private boolean keysPending;
    /** Set by resumeGame: the intro box keeps its scroll position when its keys are set again. */
    private boolean resumed;
    /** Skips one paint after the result box closes, while the game ends. */
    private boolean skipPaint;

    private MenuList dialog;
    private String resultTitle;
    private String newBestText;
    private String timeOverText;

    private SpriteAnimation headerBack;
    private SpriteAnimation header;
    private SpriteAnimation timeoutSprite;
    private SpriteAnimation timerBar;
    private SpriteAnimation bonusFlash;
    private SpriteAnimation penaltyFlash;
    private SpriteAnimation lowTimeBar;
    private SpriteAnimation bonusEdge;
    private SpriteAnimation penaltyEdge;
    private SpriteAnimation digits;
    private SpriteAnimation rating;
    /** The bar of action codes 3 and 4, which add up and down. */
    private SpriteAnimation arrowBar;

    public GameCanvas2(GameMap map, Animator board, BitmapFont fontNormal, BitmapFont fontMid, BitmapFont fontBold) {
        this.map = map;
        this.board = board;
        this.fontNormal = fontNormal;
        this.fontMid = fontMid;
        this.fontBold = fontBold;
    }

    /** A random int in [0, n). */
    public static int randomInt(int n) {
        return (RANDOM.nextInt() & 0x7FFFFFFF) % n;
    }

    // ---- roles the minigames call ----

    /**
     * Intro box of a game id; an id >= 0 shows once, and once seen the game starts at once.
     * Closing the box sets the game's pending flag.
     */
    public void showDialog(int gameId, String text, String title) {
        if (gameId >= 0 && keyDownFlags[gameId]) {
            requestStart();
            skipPaint = true;
            return;
        }
        if (gameId >= 0) {
            keyDownFlags[gameId] = true;
        }
        dialog.setTitle(title, null, 1);
        dialog.setWidgetItem(0, 1, text, (SpriteAnimation) null, 0);
        int width = AppCanvas.getScreenWidth() * 9 / 10;
        int height = dialog.computeScrollY(width, AppCanvas.getSoftKeyTop() * 8 / 10);
        dialog.layout(width, height, false);
        boxProgress = 0;
        introOpen = true;
        keysPending = true;
        map.saveGameData();
    }

    /** Starts the clock full. */
    public void setTimeLimit(int millis) {
        timeLimit = millis;
        timeLeft = millis;
        timerState = 0;
    }

    /** Adds time, capped at the limit; the clock runs again and the bonus flash starts. */
    public void addTime(int millis) {
        timeLeft = Math.min(timeLeft + millis, timeLimit);
        timerState = 0;
        bonusFlash.setFrameIndex(0);
    }

    /** Removes time, not below 0; the penalty flash starts. */
    public void removeTime(int millis) {
        timeLeft = Math.max(timeLeft - millis, 0);
        penaltyFlash.setFrameIndex(0);
    }

    /**
     * Game over: opens the result box and hands the score to the board, which keeps it if it beats
     * the best of this screen. Closing the box sets the game's pending flag.
     */
    public void submitScore(int score) {
        resultScore = score;
        resultOpen = true;
        boxProgress = 0;
        keysPending = true;
        board.updateScore(screenId, score);
    }

    /** Clears the soft command, the key bits and the tap. */
    public void clearInput() {
        lastKey = -1;
        keyState = 0;
        pointerFlags = 0;
    }

    /**
     * Runs the clock: 0 running, 1 under a quarter left, 2 time-out animation, 3 time over. For
     * example, with a limit of 20000, 4999 left gives 1. Running out plays the time-out animation
     * for 2200 ms with only the pause key.
     */
    public int updateTimer(int dt) {
        if (timerState == 0 || timerState == 1) {
            timeLeft -= dt;
            if (timeLeft <= 0) {
                timerState = 2;
                timeoutTicks = 2200;
                setKeys();
            } else if (timeLeft < timeLimit / 4) {
                timerState = 1;
            } else {
                timerState = 0;
            }
        } else if (timerState == 2) {
            timeoutTicks -= dt;
            timeoutSprite.advance(dt);
            if (timeoutTicks < 0) {
                timerState = 3;
            }
        }
        return timerState;
    }

    /** Bottom edge of the header. */
    public int getPlayAreaTop() {
        return -header.getOffsetY() + header.getBoundsHeight();
    }

    /** Top edge of the action bar of the current action code, as GameMap.getHudTop. */
    public int getPlayAreaBottom() {
        int code = getActionCode();
        if (code == 3 || code == 4) {
            return AppCanvas.getSoftKeyTop() - arrowBar.getOffsetY();
        }
        return AppCanvas.getSoftKeyTop() - MenuList.sprite.getOffsetY();
    }

    /**
     * A framed box. Boxes one pixel or less wide or high are skipped. The fill covers one extra row
     * above and below; two dark outlines sit outside a light ring, and a third dark one lies on the
     * edge.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (w > 1 && h > 1) {
            y--;
            h += 2;
            g.setColor(0xC0FD68);
            g.fillRect(x, y, w, h);
            g.setColor(0x4A7F42);
            g.drawRect(x - 3, y - 3, w + 6, h + 6);
            g.drawRect(x - 2, y - 2, w + 4, h + 4);
            g.drawRect(x, y, w, h);
            g.setColor(0xC0FD68);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
        }
    }

    /**
     * Draws value with one frame of font per digit, centred on x; zero still draws one digit. The
     * anchor is not read: every caller centres.
     */
    public void drawNumber(Graphics g, SpriteAnimation font, int value, int x, int y, int anchor) {
        int digitWidth = font.getBoundsWidth();
        int count = 0;
        for (int rest = value; rest > 0; rest /= 10) {
            count++;
        }
        if (value == 0) {
            count = 1;
        }
        // The right-most digit sits half the number width right of x; for 305 with 8-pixel digits
        // the digits land at x + 8, x and x - 8.
        int digitX = x - (digitWidth >> 1) + (count * digitWidth >> 1);
        do {
            font.setFrameIndex(value % 10);
            font.draw(g, digitX, y);
            digitX -= digitWidth;
        } while ((value /= 10) != 0);
    }

    // ---- what GameMap calls ----

    /**
     * Creates the minigame of a game screen and returns its load steps: step 0 loads the host's
     * sprites, step 1 the game's. A game left through the pause menu is released first.
     */
    public int selectState(int screenId) {
        if (game != null) {
            releaseGame();
        }
        this.screenId = screenId;
        gameId = SCREEN_GAMES[screenId < 90 ? screenId - 62 : screenId - 68];
        // games:
        switch (gameId) {
            case 0:
                game = new PuzzleScreen2(this, false);
                break;
            case 1:
                game = new PuzzleScreen2(this, true);
                break;
            case 2:
                game = new GameLogic(this);
                break;
            case 3:
            case 8:
            case 16:
                game = new PuzzleGame2(this);
                break;
            case 4:
                game = new PuzzleGame(this, false);
                break;
            case 5:
                game = new PuzzleBoard(this);
                break;
            case 6:
                game = new LevelScene(this);
                break;
            case 7:
                game = new LevelScreen(this);
                break;
            case 9:
                game = new Puzzle(this);
                break;
            case 10:
                game = new PuzzleGame(this, true);
                break;
            case 11:
                game = new QuizGame(this);
                break;
            case 12:
                game = new PipeGame(this);
                break;
            case 13:
                game = new MazeScreen(this);
                break;
            case 14:
                game = new LightsOutScreen(this);
                break;
            case 15:
                game = new SlotScreen(this);
                break;
            case 17:
                game = new GaugeScreen(this);
                break;
            case 18:
                game = new SelectScreen(this);
                break;
            case 19:
                game = new GridPuzzleScreen(this);
                break;
            case 20:
                game = new TileBoard(this);
                break;
            case 21:
                game = new Grid(this);
                break;
            case 22:
                game = new MemoryScreen(this);
                break;
            case 23:
                game = new PuzzleScreen(this);
                break;
            default:
                break;
        }
        return 2;
    }

    /** Step 0 loads the header, timer and result sprites; step 1 the game's own. */
    public void loadStep(int step) {
        if (step == 0) {
            if (header == null) {
                headerBack = new SpriteAnimation(ImageCache.createSprite(0x1F0010, false), false);
                header = new SpriteAnimation(ImageCache.createSprite(0x1F0011, false), false);
                timeoutSprite = new SpriteAnimation(ImageCache.createSprite(0x1F0012, false), true);
                timerBar = new SpriteAnimation(ImageCache.createSprite(0x1F0013, false), false);
                bonusFlash = new SpriteAnimation(ImageCache.createSprite(0x1F0014, false), false);
                penaltyFlash = new SpriteAnimation(ImageCache.createSprite(0x1F0015, false), false);
                lowTimeBar = new SpriteAnimation(ImageCache.createSprite(0x1F0016, false), true);
                bonusEdge = new SpriteAnimation(ImageCache.createSprite(0x1F0017, false), false);
                penaltyEdge = new SpriteAnimation(ImageCache.createSprite(0x1F0018, false), false);
                digits = new SpriteAnimation(ImageCache.createSprite(0x1F0019, false), false);
                rating = new SpriteAnimation(ImageCache.createSprite(0x1F001A, false), false);
                menuBar = digits;
                arrowBar = new SpriteAnimation(ImageCache.createSprite(851968, false), false);
            }
            return;
        }
        // games:
        if (game instanceof MazeScreen) ((MazeScreen) game).loadSprites();
        else if (game instanceof PipeGame) ((PipeGame) game).initTiles();
        else if (game instanceof SlotScreen) ((SlotScreen) game).load();
        else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).initSprites();
        else if (game instanceof PuzzleGame) ((PuzzleGame) game).loadSprites();
        else if (game instanceof LevelScene) ((LevelScene) game).loadSprites();
        else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).load();
        else if (game instanceof Grid) ((Grid) game).load();
        else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).load();
        else if (game instanceof TileBoard) ((TileBoard) game).load();
        else if (game instanceof QuizGame) ((QuizGame) game).load();
        else if (game instanceof GameLogic) ((GameLogic) game).load();
        else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).load();
        else if (game instanceof LevelScreen) ((LevelScreen) game).load();
        else if (game instanceof Puzzle) ((Puzzle) game).load();
        else if (game instanceof MemoryScreen) ((MemoryScreen) game).load();
        else if (game instanceof GaugeScreen) ((GaugeScreen) game).load();
        else if (game instanceof SelectScreen) ((SelectScreen) game).load();
        else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).load();
        else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).load();
    }

    /**
     * Entering the game screen: input cleared, both flashes finished, boxes closed, and the game
     * set to its first state, which opens the intro box and sets the time limit.
     */
    public void reset() {
        clearInput();
        queueCount = 0;
        keysPending = true;
        bonusFlash.setFrameIndex(bonusFlash.getFrameCount() - 1);
        bonusFlash.advance(10000);
        penaltyFlash.setFrameIndex(penaltyFlash.getFrameCount() - 1);
        penaltyFlash.advance(10000);
        introOpen = false;
        resultOpen = false;
        // games:
        if (game instanceof MazeScreen) ((MazeScreen) game).setState(0);
        else if (game instanceof PipeGame) ((PipeGame) game).setState(0);
        else if (game instanceof SlotScreen) ((SlotScreen) game).setState(0);
        else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).setState(0);
        else if (game instanceof PuzzleGame) ((PuzzleGame) game).setState(0);
        else if (game instanceof LevelScene) ((LevelScene) game).setState(0);
        else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).setState(0);
        else if (game instanceof Grid) ((Grid) game).setState(0);
        else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).setState(0);
        else if (game instanceof TileBoard) ((TileBoard) game).setState(0);
        else if (game instanceof QuizGame) ((QuizGame) game).setState(0);
        else if (game instanceof GameLogic) ((GameLogic) game).setState(0);
        else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).setState(gameId == 3 ? 7 : gameId == 8 ? 12 : 0);
        else if (game instanceof LevelScreen) ((LevelScreen) game).setState(0);
        else if (game instanceof Puzzle) ((Puzzle) game).setState(0);
        else if (game instanceof MemoryScreen) ((MemoryScreen) game).setState(0);
        else if (game instanceof GaugeScreen) ((GaugeScreen) game).setState(0);
        else if (game instanceof SelectScreen) ((SelectScreen) game).setState(0);
        else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).setState(0);
        else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).setState(0);
    }

    /**
     * One tick of the game screen: 1 asks to leave for the pause screen (soft key 9), 2 when the
     * game has finished and is released, 0 otherwise. Time is run in steps of 16 to 333 ms; while
     * a box is open only the box runs, and fire opens it fully at once.
     */
    public int advanceTicks(int dt) {
        if (keysPending) {
            setKeys();
            keysPending = false;
        }
        if (lastKey == 9) {
            clearInput();
            queueCount = 0;
            return 1;
        }
        pendingTime += dt;
        if (pendingTime < 16) {
            return 0;
        }
        int step = Math.min(pendingTime, 333);
        pendingTime = 0;
        if (introOpen || resultOpen) {
            int oldProgress = boxProgress;
            boxProgress += step;
            if ((keyState & 16) != 0) {
                boxProgress = 400;
            }
            if (boxProgress >= 400) {
                boxProgress = 400;
                // The box's keys are set once, on the step that opens it fully.
                if (oldProgress < 400) {
                    setKeys();
                }
                if (introOpen) {
                    int[] result = dialog.update(step);
                    if (result != null && result[0] == 0 && result[1] == 1) {
                        requestStart();
                        introOpen = false;
                    }
                } else {
                    resultTicks += step;
                    if (lastKey == 1 || (keyState & 16) != 0) {
                        requestStart();
                        skipPaint = true;
                        resultOpen = false;
                    }
                }
            }
            clearInput();
        }
        if (!introOpen && !resultOpen) {
            if (!bonusFlash.isFinished()) {
                bonusFlash.advance(step);
            }
            if (!penaltyFlash.isFinished()) {
                penaltyFlash.advance(step);
            }
            lowTimeBar.advance(step);
            // Without a key change queued the current bits are queued once, so the game still
            // runs this step; after the first update the elapsed time is counted no more.
            if (queueCount == 0) {
                keyQueue[queueCount++] = keyState;
            }
            for (int i = 0; i < queueCount; i++) {
                keyState = keyQueue[i];
                int status = 0;
                // games:
                if (game instanceof MazeScreen) status = ((MazeScreen) game).update(step);
                else if (game instanceof PipeGame) status = ((PipeGame) game).update(step);
                else if (game instanceof SlotScreen) status = ((SlotScreen) game).update(step);
                else if (game instanceof PuzzleScreen2) status = ((PuzzleScreen2) game).update(step);
                else if (game instanceof PuzzleGame) status = ((PuzzleGame) game).update(step);
                else if (game instanceof LevelScene) status = ((LevelScene) game).update(step);
                else if (game instanceof LightsOutScreen) status = ((LightsOutScreen) game).handleInput(step);
                else if (game instanceof Grid) status = ((Grid) game).tick(step);
                else if (game instanceof GridPuzzleScreen) status = ((GridPuzzleScreen) game).handleKey(step);
                else if (game instanceof TileBoard) status = ((TileBoard) game).update(step);
                else if (game instanceof QuizGame) status = ((QuizGame) game).update(step);
                else if (game instanceof GameLogic) status = ((GameLogic) game).update(step);
                else if (game instanceof PuzzleGame2) status = ((PuzzleGame2) game).update(step);
                else if (game instanceof LevelScreen) status = ((LevelScreen) game).update(step);
                else if (game instanceof Puzzle) status = ((Puzzle) game).update(step);
                else if (game instanceof MemoryScreen) status = ((MemoryScreen) game).update(step);
                else if (game instanceof GaugeScreen) status = ((GaugeScreen) game).update(step);
                else if (game instanceof SelectScreen) status = ((SelectScreen) game).update(step);
                else if (game instanceof PuzzleScreen) status = ((PuzzleScreen) game).update(step);
                else if (game instanceof PuzzleBoard) status = ((PuzzleBoard) game).update(step);
                if (status == 2) {
                    queueCount = 0;
                    releaseGame();
                    return 2;
                }
                step = 1;
            }
            queueCount = 0;
        }
        return 0;
    }

    /** The action bar code of the running game: 0 and 5 no bar, 1 left/right/fire, 3 and 4 add up/down. */
    public int getActionCode() {
        int code = 0;
        // games:
        if (game instanceof MazeScreen) code = ((MazeScreen) game).getNextScreen();
        else if (game instanceof PipeGame) code = ((PipeGame) game).getResultCode();
        else if (game instanceof SlotScreen) code = ((SlotScreen) game).getInputFlags();
        else if (game instanceof PuzzleScreen2) code = ((PuzzleScreen2) game).getGameStatus();
        else if (game instanceof PuzzleGame) code = ((PuzzleGame) game).isPlaying();
        else if (game instanceof LevelScene) code = ((LevelScene) game).getInputFlags();
        else if (game instanceof LightsOutScreen) code = ((LightsOutScreen) game).getInputFlags();
        else if (game instanceof Grid) code = ((Grid) game).getInputFlags();
        else if (game instanceof GridPuzzleScreen) code = ((GridPuzzleScreen) game).getInputFlags();
        else if (game instanceof TileBoard) code = ((TileBoard) game).getInputFlags();
        else if (game instanceof QuizGame) code = ((QuizGame) game).getInputFlags();
        else if (game instanceof GameLogic) code = ((GameLogic) game).getInputFlags();
        else if (game instanceof PuzzleGame2) code = ((PuzzleGame2) game).getInputFlags();
        else if (game instanceof LevelScreen) code = ((LevelScreen) game).getInputFlags();
        else if (game instanceof Puzzle) code = ((Puzzle) game).getInputFlags();
        else if (game instanceof MemoryScreen) code = ((MemoryScreen) game).getInputFlags();
        else if (game instanceof GaugeScreen) code = ((GaugeScreen) game).getInputFlags();
        else if (game instanceof SelectScreen) code = ((SelectScreen) game).getInputFlags();
        else if (game instanceof PuzzleScreen) code = ((PuzzleScreen) game).getInputFlags();
        else if (game instanceof PuzzleBoard) code = ((PuzzleBoard) game).getInputFlags();
        return code;
    }

    /** The timer state, as updateTimer last returned it. */
    public int getState() {
        return timerState;
    }

    /**
     * Draws the game, then the header with the timer bar, then an open box on top. The bar slides
     * left as time runs out: with a 60-pixel bar it is drawn at the centre at full time, 30 pixels
     * left of it at half time.
     */
    public void paint(Graphics g) {
        if (skipPaint) {
            skipPaint = false;
            return;
        }
        if (game == null) {
            return;
        }
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        int cx = width >> 1;
        // games:
        if (game instanceof MazeScreen) ((MazeScreen) game).paint(g);
        else if (game instanceof PipeGame) ((PipeGame) game).paint(g);
        else if (game instanceof SlotScreen) ((SlotScreen) game).paint(g);
        else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).paint(g);
        else if (game instanceof PuzzleGame) ((PuzzleGame) game).paint(g);
        else if (game instanceof LevelScene) ((LevelScene) game).paint(g);
        else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).paint(g);
        else if (game instanceof Grid) ((Grid) game).paint(g);
        else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).paint(g);
        else if (game instanceof TileBoard) ((TileBoard) game).paint(g);
        else if (game instanceof QuizGame) ((QuizGame) game).paint(g);
        else if (game instanceof GameLogic) ((GameLogic) game).paint(g);
        else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).paint(g);
        else if (game instanceof LevelScreen) ((LevelScreen) game).paint(g);
        else if (game instanceof Puzzle) ((Puzzle) game).paint(g);
        else if (game instanceof MemoryScreen) ((MemoryScreen) game).paint(g);
        else if (game instanceof GaugeScreen) ((GaugeScreen) game).paint(g);
        else if (game instanceof SelectScreen) ((SelectScreen) game).paint(g);
        else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).paint(g);
        else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).paint(g);
        int barX = cx - timerBar.getBoundsWidth() + timerBar.getBoundsWidth() * timeLeft / timeLimit;
        headerBack.draw(g, cx, 0);
        // The clip starts at the bar's left edge at full time, so the part pushed left is cut off.
        g.setClip(cx - timerBar.getOffsetX(), 0, width, AppCanvas.getScreenHeight());
        if (!penaltyFlash.isFinished()) {
            penaltyFlash.draw(g, barX, 0);
            drawEdges(g, penaltyEdge);
        } else if (!bonusFlash.isFinished()) {
            bonusFlash.draw(g, barX, 0);
            drawEdges(g, bonusEdge);
        } else if (timerState == 1) {
            lowTimeBar.draw(g, barX, 0);
        } else {
            timerBar.draw(g, barX, 0);
        }
        g.setClip(0, 0, width, AppCanvas.getScreenHeight());
        if (timerState == 2) {
            // During the first 200 ms of the time-out the text slides in from the left edge to the
            // centre.
            timeoutSprite.draw(g, cx, 0);
            int slideX = 0;
            if (timeoutTicks > 2000) {
                slideX = -(width + fontNormal.stringWidth(timeOverText) >> 1) * (timeoutTicks - 2000) / 200;
            }
            fontNormal.drawText(g, timeOverText, slideX + cx, height >> 1, 65);
        } else {
            header.draw(g, cx, 0);
        }
        if (introOpen) {
            drawPanel(g, dialog, boxProgress);
            return;
        }
        if (resultOpen) {
            drawResult(g);
        }
    }

    /**
     * A box that grows with progress out of 400, centred above the soft keys; the menu is drawn in
     * it only at 400.
     */
    public void drawPanel(Graphics g, MenuList menu, int progress) {
        int boxWidth = menu.viewWidth * progress / 400;
        int boxHeight = menu.listHeight * progress / 400;
        int boxX = AppCanvas.getScreenWidth() - boxWidth >> 1;
        int boxY = AppCanvas.getSoftKeyTop() - boxHeight >> 1;
        drawPanel(g, boxX, boxY - 2, boxWidth, boxHeight);
        if (progress == 400) {
            menu.paintAt(g, boxX, boxY);
        }
    }

    /** A box is open, so the action bar is hidden. */
    public boolean isBusy() {
        return introOpen || resultOpen;
    }

    /** Turns the cheat key on: '#' then sets cheatRequested. */
    public void enableInput() {
        cheatEnabled = true;
    }

    /**
     * Type 0 presses and type 1 releases set and clear the key bits, type 3 soft keys set
     * lastKey. While a box is open the bits are not queued, and a fully open intro box also gets
     * the key.
     */
    public void onKey(int key, int type) {
        if (introOpen && boxProgress == 400) {
            dialog.handleKey(key, type);
        }
        if (type == 0 || type == 1) {
            int bit = 0;
            switch (AppCanvas.mapKeyCode(key)) {
                case 50:
                    bit = 4;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 56:
                    bit = 8;
                    break;
                default:
                    break;
            }
            if (type == 0) {
                keyState |= bit;
            } else {
                keyState &= ~bit;
            }
            if (!introOpen && !resultOpen && queueCount < keyQueue.length) {
                keyQueue[queueCount++] = keyState;
            }
        } else if (type == 3) {
            lastKey = key;
        }
        if (cheatEnabled && type == 0 && key == 35) {
            cheatRequested = true;
        }
    }

    /** A press in the play area is a tap for the game; a fully open intro box gets the pointer. */
    public void onPointer(int x, int y, int type) {
        if (introOpen && boxProgress == 400) {
            dialog.handlePointer(x, y, type);
        } else if (type == 0 && !introOpen && !resultOpen && y < getPlayAreaBottom()) {
            pointerFlags |= 1;
            pointerX = x;
            pointerY = y;
        }
    }

    /**
     * The pointer is lifted: keys pressed through the action bar, which sends no release, are let
     * go.
     */
    public void releasePointer() {
        keyState = 0;
        if (!introOpen && !resultOpen && queueCount < keyQueue.length) {
            keyQueue[queueCount++] = keyState;
        }
    }

    /** Reads the box texts again, after a language change. */
    public void reloadTexts() {
        resultTitle = AppCanvas.readString(0x30007);
        newBestText = AppCanvas.readString(0x30008);
        timeOverText = AppCanvas.readString(0x30009);
    }

    /** Back from the pause screen: the game keeps its state, input is cleared, keys set again. */
    public void resumeGame() {
        clearInput();
        resumed = true;
        queueCount = 0;
        keysPending = true;
    }

    /** Builds the intro box and reads the box texts; the box is kept for every game. */
    public void createMainScreen() {
        if (dialog == null) {
            dialog = new MenuList();
            dialog.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
            dialog.setStyle(MenuList.STYLE_ICON_BAR);
            dialog.pressKeys[0] = 1;
            dialog.pressKeys[1] = 9;
        }
        reloadTexts();
    }

    // ---- inside the host ----

    /** The game's pending setter: leaves the intro state, or makes the next update return 2. */
    private void requestStart() {
        // games:
        if (game instanceof MazeScreen) ((MazeScreen) game).requestReset();
        else if (game instanceof PipeGame) ((PipeGame) game).requestReset();
        else if (game instanceof SlotScreen) ((SlotScreen) game).requestStart();
        else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).queueTransition();
        else if (game instanceof PuzzleGame) ((PuzzleGame) game).requestStart();
        else if (game instanceof LevelScene) ((LevelScene) game).requestStart();
        else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).requestStart();
        else if (game instanceof Grid) ((Grid) game).requestStart();
        else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).requestStart();
        else if (game instanceof TileBoard) ((TileBoard) game).requestStart();
        else if (game instanceof QuizGame) ((QuizGame) game).requestStart();
        else if (game instanceof GameLogic) ((GameLogic) game).requestStart();
        else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).requestStart();
        else if (game instanceof LevelScreen) ((LevelScreen) game).requestStart();
        else if (game instanceof Puzzle) ((Puzzle) game).requestStart();
        else if (game instanceof MemoryScreen) ((MemoryScreen) game).requestStart();
        else if (game instanceof GaugeScreen) ((GaugeScreen) game).requestStart();
        else if (game instanceof SelectScreen) ((SelectScreen) game).requestStart();
        else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).requestStart();
        else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).requestStart();
    }

    /**
     * Sets the soft keys: only pause during the time-out, the game's own with no box open, the
     * box's once it is fully open, and pause while it opens.
     */
    private void setKeys() {
        if (timerState == 2) {
            AppCanvas.resetSoftKeys();
            AppCanvas.setSoftKey(9, 0);
        } else if (!introOpen && !resultOpen) {
            // games:
            if (game instanceof MazeScreen) ((MazeScreen) game).refreshKeys();
            else if (game instanceof PipeGame) ((PipeGame) game).updateHud();
            else if (game instanceof SlotScreen) ((SlotScreen) game).refresh();
            else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).applyScreenState();
            else if (game instanceof PuzzleGame) ((PuzzleGame) game).refreshHud();
            else if (game instanceof LevelScene) ((LevelScene) game).refresh();
            else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).refresh();
            else if (game instanceof Grid) ((Grid) game).render();
            else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).updateMenu();
            else if (game instanceof TileBoard) ((TileBoard) game).refreshMenu();
            else if (game instanceof QuizGame) ((QuizGame) game).refreshHud();
            else if (game instanceof GameLogic) ((GameLogic) game).refresh();
            else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).refresh();
            else if (game instanceof LevelScreen) ((LevelScreen) game).updateMenu();
            else if (game instanceof Puzzle) ((Puzzle) game).render();
            else if (game instanceof MemoryScreen) ((MemoryScreen) game).refreshKeys();
            else if (game instanceof GaugeScreen) ((GaugeScreen) game).refreshKeys();
            else if (game instanceof SelectScreen) ((SelectScreen) game).refresh();
            else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).refresh();
            else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).updateDisplay();
        } else {
            AppCanvas.resetSoftKeys();
            if (boxProgress == 400) {
                if (introOpen) {
                    dialog.reset(!resumed);
                } else {
                    AppCanvas.setSoftKey(1, 0);
                    AppCanvas.setSoftKey(9, 0);
                }
            } else {
                AppCanvas.setSoftKey(9, 0);
            }
        }
        resumed = false;
    }

    /** Releases the game's sprites and the host's, which the next game loads again. */
    private void releaseGame() {
        // games:
        if (game instanceof MazeScreen) ((MazeScreen) game).releaseSprites();
        else if (game instanceof PipeGame) ((PipeGame) game).releaseTiles();
        else if (game instanceof SlotScreen) ((SlotScreen) game).release();
        else if (game instanceof PuzzleScreen2) ((PuzzleScreen2) game).dispose();
        else if (game instanceof PuzzleGame) ((PuzzleGame) game).disposeSprites();
        else if (game instanceof LevelScene) ((LevelScene) game).releaseSprites();
        else if (game instanceof LightsOutScreen) ((LightsOutScreen) game).release();
        else if (game instanceof Grid) ((Grid) game).release();
        else if (game instanceof GridPuzzleScreen) ((GridPuzzleScreen) game).release();
        else if (game instanceof TileBoard) ((TileBoard) game).release();
        else if (game instanceof QuizGame) ((QuizGame) game).release();
        else if (game instanceof GameLogic) ((GameLogic) game).release();
        else if (game instanceof PuzzleGame2) ((PuzzleGame2) game).release();
        else if (game instanceof LevelScreen) ((LevelScreen) game).release();
        else if (game instanceof Puzzle) ((Puzzle) game).release();
        else if (game instanceof MemoryScreen) ((MemoryScreen) game).release();
        else if (game instanceof GaugeScreen) ((GaugeScreen) game).release();
        else if (game instanceof SelectScreen) ((SelectScreen) game).release();
        else if (game instanceof PuzzleScreen) ((PuzzleScreen) game).release();
        else if (game instanceof PuzzleBoard) ((PuzzleBoard) game).release();
        game = null;
        if (header != null) {
            headerBack.release();
            header.release();
            timeoutSprite.release();
            timerBar.release();
            bonusFlash.release();
            penaltyFlash.release();
            lowTimeBar.release();
            bonusEdge.release();
            penaltyEdge.release();
            digits.release();
            rating.release();
            arrowBar.release();
            header = null;
        }
    }

    /**
     * The result box grows to nine tenths of the width; when fully open it shows the title, the
     * score, its rating frame and, while the score is a new best, a text that blinks 600 ms in
     * every 1200.
     */
    private void drawResult(Graphics g) {
        int fullHeight = fontNormal.lineHeight() + rating.getBoundsHeight() * 3 / 2 + fontMid.lineHeight() + 8
                + digits.getBoundsHeight();
        int boxWidth = AppCanvas.getScreenWidth() * 9 / 10 * boxProgress / 400;
        int boxHeight = fullHeight * boxProgress / 400;
        int boxX = AppCanvas.getScreenWidth() - boxWidth >> 1;
        int boxY = AppCanvas.getSoftKeyTop() - boxHeight >> 1;
        drawPanel(g, boxX, boxY, boxWidth, boxHeight);
        if (boxProgress == 400) {
            int cx = boxX + (boxWidth >> 1);
            boxY++;
            fontNormal.drawText(g, resultTitle, cx, boxY, 17);
            int scoreY = boxY + fontNormal.lineHeight() + (digits.getBoundsHeight() >> 1) + 3;
            drawNumber(g, digits, resultScore, cx, scoreY, 1);
            int ratingY = scoreY + (digits.getBoundsHeight() >> 1) + rating.getBoundsHeight();
            // The frame scales the score against 200 points: with 11 frames, 100 points give 5.
            rating.setFrameIndex(Math.min(rating.getFrameCount() - 1,
                    (rating.getFrameCount() - 1) * resultScore * 1000 / 200000));
            rating.draw(g, cx, ratingY);
            if (board.isTransitioning() && resultTicks % 1200 < 600) {
                fontBold.drawText(g, newBestText, cx, ratingY + (rating.getBoundsHeight() >> 1) + 2, 17);
            }
        }
    }

    /**
     * Frames the screen with the eight frames of edge: 0, 2, 4 and 6 at the corners clockwise from
     * the top left, 1 and 5 tiled along the top and bottom, 3 and 7 along the right and left,
     * every half frame width or height.
     */
    private void drawEdges(Graphics g, SpriteAnimation edge) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        g.setClip(0, 0, width, height);
        int stepX = edge.getBoundsWidth() >> 1;
        int stepY = edge.getBoundsHeight() >> 1;
        edge.setFrameIndex(0);
        edge.draw(g, 0, 0);
        edge.setFrameIndex(2);
        edge.draw(g, width, 0);
        edge.setFrameIndex(4);
        edge.draw(g, width, height);
        edge.setFrameIndex(6);
        edge.draw(g, 0, height);
        // The clips keep the edge tiles off the corners; bottom and left run from the far end.
        g.setClip(stepX, 0, width - (stepX << 1), height);
        for (int x = stepX; x < width - stepX; x += stepX) {
            edge.setFrameIndex(1);
            edge.draw(g, x, 0);
            edge.setFrameIndex(5);
            edge.draw(g, width - x, height);
        }
        g.setClip(0, stepY, width, height - (stepY << 1));
        for (int y = stepY; y < height - stepY; y += stepY) {
            edge.setFrameIndex(3);
            edge.draw(g, width, y);
            edge.setFrameIndex(7);
            edge.draw(g, 0, height - y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
