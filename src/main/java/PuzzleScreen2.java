/*
 * Runs a timed choice quiz as a state machine: state 0 shows the intro and resets difficulty, 1
 * builds a question and takes input, 2 judges the choice, 3 animates the result, 4 applies it and
 * goes back to 1, and 5 submits the score. Single-player questions are arithmetic on counts;
 * multiplayer questions come from cellLinks and show sprite frames. setState runs each state's
 * entry work, update advances sprites and moves between states, and paint draws from the shared
 * fields state, elapsed, counts and layout. initSprites must run before the other methods, and
 * dispose releases what it created.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2 {
    /**
     * Each row gives frames for pieceSprites[0] and [1], with the answer frame in the third
     * column. The third column values are all distinct, from 5 to 19.
     */
    private static final int[][] cellLinks = {{0, 1, 5}, {1, 2, 6}, {0, 2, 7}, {0, 4, 8}, {1, 4, 9}, {2, 4, 10}, {5, 4, 11},
            {6, 4, 12}, {7, 4, 13}, {0, 3, 14}, {1, 3, 15}, {2, 3, 16}, {5, 3, 17}, {6, 3, 18}, {7, 3, 19}};
    private GameCanvas2 canvas;
    private int state;
    private boolean multiplayer;
    public int score;
    /**
     * Set by queueTransition and consumed at the start of the next update.
     */
    private boolean pendingTransition;
    private SpriteAnimation numberSprite;
    private SpriteAnimation shadowSprite;
    private SpriteAnimation hintSprite;
    private SpriteAnimation timerSprite;
    private SpriteAnimation flashSprite;
    private SpriteAnimation warningSprite;
    private SpriteAnimation successSprite;
    private SpriteAnimation greenSprite;
    private SpriteAnimation redSprite;
    private SpriteAnimation cursorSprite;
    private SpriteAnimation pickSprite;
    private SpriteAnimation cardSource;
    private SpriteAnimation[] pieceSprites;
    private SpriteAnimation digitFont;
    private SpriteAnimation markerSprite;
    /**
     * Eight x,y anchors read from parts 0 to 7 of numberSprite frame 0; paint adds them to the
     * centre point cx, topY. Pair 0/1 also gives the top of the clip area used for the moving
     * operands.
     */
    private int[] layout;
    /**
     * Start point (parts 0) and end point (part 1) of timerSprite frame 0. paint interpolates the
     * operands between them.
     */
    private int[] trackBounds;
    private MenuList board;
    private int lastEvent;
    /**
     * Index 0 is the operation 0 to 3, indices 1 and 2 are the operands, and index 3 is the result
     * that is the correct choice.
     */
    private int[] counts = new int[4];
    /**
     * Milliseconds into the current question in states 1 and 2. In states 3 and 4 it runs from
     * -600 up to 500 and drives the result slide.
     */
    private int elapsed;
    private int answerSlot;
    private boolean correct;
    /**
     * Number of cards offered, from 3 up to 5, the length of choices.
     */
    private int slotCount;
    /**
     * Correct answers since the last card was added; a wrong answer does not reset it.
     */
    private int streak;
    private int maxValue;
    private int timeLimit;
    private int patternIndex;
    private int[] choices = new int[5];

    public PuzzleScreen2(GameCanvas2 parent, boolean mp) {
        canvas = parent;
        multiplayer = mp;
    }

    /**
     * Must run before setState or paint, since both use these sprites and anchors. The three piece
     * sprites are copies of one sprite, so each can show its own frame.
     */
    public final void initSprites() {
        numberSprite = new SpriteAnimation(ImageCache.createSprite(720910, false), true);
        shadowSprite = new SpriteAnimation(ImageCache.createSprite(524340, false), true);
        hintSprite = new SpriteAnimation(ImageCache.createSprite(655388, false), false);
        timerSprite = new SpriteAnimation(ImageCache.createSprite(786457, false), true);
        flashSprite = new SpriteAnimation(ImageCache.createSprite(589846, false), true);
        warningSprite = new SpriteAnimation(ImageCache.createSprite(720907, false), false);
        successSprite = new SpriteAnimation(ImageCache.createSprite(786432, false), false);
        greenSprite = new SpriteAnimation(ImageCache.createSprite(786480, false), true);
        redSprite = new SpriteAnimation(ImageCache.createSprite(655403, false), true);
        cursorSprite = new SpriteAnimation(ImageCache.createSprite(786515, false), false);
        layout = new int[16];
        numberSprite.setFrameIndex(0);
        for (int i = 0; i < 8; i++) {
            layout[i << 1] = numberSprite.findPartById(i).x;
            layout[(i << 1) + 1] = numberSprite.findPartById(i).y;
        }
        trackBounds = new int[4];
        timerSprite.setFrameIndex(0);
        for (int i = 0; i < 2; i++) {
            trackBounds[i << 1] = timerSprite.findPartById(i).x;
            trackBounds[(i << 1) + 1] = timerSprite.findPartById(i).y;
        }
        pickSprite = new SpriteAnimation(ImageCache.createSprite(720914, false), false);
        digitFont = new SpriteAnimation(ImageCache.createSprite(786517, false), false);
        markerSprite = new SpriteAnimation(ImageCache.createSprite(786516, false), false);
        cardSource = new SpriteAnimation(ImageCache.createSprite(589872, false), false);
        pieceSprites = new SpriteAnimation[3];
        pieceSprites[0] = new SpriteAnimation(ImageCache.createSprite(786451, false), false);
        pieceSprites[1] = pieceSprites[0].copy();
        pieceSprites[2] = pieceSprites[0].copy();
        board = new MenuList();
        board.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 5, 3);
        board.setStyle(MenuList.STYLE_FRAME);
        board.pressKeys[0] = 0;
        board.pressKeys[1] = 9;
        board.disabled = true;
    }

    /**
     * Runs the entry action for newState; every state then clears input and resets soft keys
     * through applyScreenState.
     */
    public final void setState(int newState) {
        state = newState;
        switch (state) {
            case 0:
                if (multiplayer) {
                    canvas.showDialog(1, AppCanvas.readString(65539), AppCanvas.readString(196614));
                } else {
                    canvas.showDialog(0, AppCanvas.readString(65538), AppCanvas.readString(196614));
                }
                // Difficulty restarts here: a 30 second overall timer, 3 cards, values up to 20
                // and 5000 ms per question.
                canvas.setTimeLimit(30000);
                slotCount = 3;
                streak = 0;
                maxValue = 20;
                timeLimit = 5000;
                hintSprite.setFrameIndex(0);
                score = 0;
                break;

            case 1:
                if (multiplayer) {
                    // The answer frame goes into a random slot. The other slots get distinct
                    // random frames, so cardSource needs more frames than slotCount.
                    patternIndex = GameCanvas2.randomInt(cellLinks.length);
                    answerSlot = GameCanvas2.randomInt(slotCount);
                    choices[answerSlot] = cellLinks[patternIndex][2];
                    for (int i = 0; i < slotCount; i++) {
                        if (i == answerSlot) {
                            continue;
                        }
                        boolean dup = false;
                        // The flag is true when the draw is usable: it differs from the answer and
                        // from every earlier slot. Any other draw repeats the loop.
                        while (!dup) {
                            choices[i] = GameCanvas2.randomInt(cardSource.getFrameCount());
                            dup = choices[i] != cellLinks[patternIndex][2];
                            if (dup) {
                                for (int j = 0; j < i; j++) {
                                    if (choices[i] == choices[j]) {
                                        dup = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // All five items are removed because the previous round may have shown more
                    // slots than are about to be set.
                    for (int i = 0; i < 5; i++) {
                        board.removeItem(i);
                    }
                    for (int i = 0; i < slotCount; i++) {
                        SpriteAnimation card = cardSource.copy();
                        card.setFrameIndex(choices[i]);
                        board.setWidgetItem(i, 0, null, card, -1);
                    }
                    pieceSprites[0].setFrameIndex(cellLinks[patternIndex][0]);
                    pieceSprites[1].setFrameIndex(cellLinks[patternIndex][1]);
                    pieceSprites[2].setFrameIndex(cellLinks[patternIndex][2]);
                } else {
                    // With random results 7 then 3, addition gives counts[3] = 9, counts[1] = 4
                    // and counts[2] = 5. Multiplication with 13 and divisor 4 gives 13 / 4 = 3 and
                    // a result of 12. Division with 17 and divisor 5 gives 17 / 5 = 3, then
                    // counts[1] becomes 15, so the division is exact.
                    counts[0] = GameCanvas2.randomInt(4);
                    switch (counts[0]) {
                        case 0: // addition-ish: a + b = c
                            counts[3] = 2 + GameCanvas2.randomInt(maxValue - 1);
                            counts[1] = 1 + GameCanvas2.randomInt(counts[3] - 1);
                            counts[2] = counts[3] - counts[1];
                            break;
                        case 1: // subtraction: a - b = c
                            counts[1] = 2 + GameCanvas2.randomInt(maxValue - 1);
                            counts[2] = 1 + GameCanvas2.randomInt(counts[1] - 1);
                            counts[3] = counts[1] - counts[2];
                            break;
                        case 2: // multiplication: a * b = c
                            counts[3] = 2 + GameCanvas2.randomInt(maxValue - 1);
                            counts[2] = 1 + GameCanvas2.randomInt(counts[3] / 2);
                            counts[1] = counts[3] / counts[2];
                            counts[3] = counts[1] * counts[2];
                            break;
                        case 3: // division: a / b = c
                            counts[1] = 2 + GameCanvas2.randomInt(maxValue - 1);
                            counts[2] = 1 + GameCanvas2.randomInt(counts[1] - 1);
                            counts[3] = counts[1] / counts[2];
                            counts[1] = counts[2] * counts[3];
                            break;
                    }
                    answerSlot = GameCanvas2.randomInt(slotCount);
                    choices[answerSlot] = counts[3];
                    for (int i = 0; i < slotCount; i++) {
                        if (i == answerSlot) {
                            continue;
                        }
                        boolean dup = false;
                        while (!dup) {
                            // Wrong values are drawn the same way as in multiplayer, from 1 +
                            // randomInt(maxValue), until they differ from the answer and from
                            // earlier slots.
                            choices[i] = 1 + GameCanvas2.randomInt(maxValue);
                            dup = choices[i] != counts[3];
                            if (dup) {
                                for (int j = 0; j < i; j++) {
                                    if (choices[i] == choices[j]) {
                                        dup = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        board.removeItem(i);
                    }
                    for (int i = 0; i < slotCount; i++) {
                        SpriteAnimation card = pickSprite.copy();
                        // The number itself is used as the frame index of the copied pickSprite.
                        card.setFrameIndex(choices[i]);
                        board.setWidgetItem(i, 0, null, card, -1);
                    }
                }
                // Selection starts on the first card for each question.
                board.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                board.scrollToItem(0);
                correct = false;
                elapsed = 0;
                warningSprite.setFrameIndex(0);
                successSprite.setFrameIndex(0);
                break;

            case 2: // judgment phase
                // The answer is judged from the card selected at the moment of confirming.
                correct = board.selectedIndex == answerSlot;
                break;

            case 3: // result animation
                // Starting below zero holds the result for 600 ms. At elapsed 0 paint shows the
                // result at the track's end point, and at 500 at its start point.
                elapsed = -600;
                greenSprite.setFrameIndex(0);
                redSprite.setFrameIndex(0);
                break;

            case 4: // apply result
                warningSprite.setFrameIndex(0);
                successSprite.setFrameIndex(0);
                // Each correct answer adds 5 points and 2 seconds. Every fourth counted answer
                // adds a card, up to 5. maxValue grows by 5 up to 99, reached after 16 answers.
                // timeLimit drops by 200 ms down to 500: after 22 answers it is 600, and the 23rd
                // clamps 400 to 500.
                if (correct) {
                    score += 5;
                    canvas.addTime(2000);
                    streak++;
                    if (streak >= 4 && slotCount < 5) {
                        streak = 0;
                        slotCount++;
                    }
                    if (maxValue < 99) {
                        maxValue += 5;
                        if (maxValue > 99) {
                            maxValue = 99;
                        }
                    }
                    if (timeLimit > 500) {
                        timeLimit -= 200;
                        if (timeLimit < 500) {
                            timeLimit = 500;
                        }
                    }
                } else {
                    canvas.removeTime(2000);
                }
                break;

            case 5: // gameover
                canvas.submitScore(score);
                break;
        }
        canvas.clearInput();
        applyScreenState();
    }

    /**
     * Returns 2 only when a queued transition arrives in state 5, and 0 otherwise. A queued
     * transition in state 0 starts the first question, and in other states it is dropped.
     */
    public final int update(int deltaTime) {
        if (pendingTransition) {
            pendingTransition = false;
            if (state == 0) {
                setState(1);
            } else if (state == 5) {
                return 2;
            }
        }
        board.update(deltaTime);
        if (state == 1) {
            // updateTimer's result picks what runs: 3 ends the game, 2 plays the hint with no
            // input, and 0 or 1 take input and run the timer.
            lastEvent = canvas.updateTimer(deltaTime);
            if (lastEvent == 3) {
                setState(5);
            } else if (lastEvent == 2) {
                hintSprite.advance(deltaTime);
            } else if (lastEvent == 0 || lastEvent == 1) {
                // The cheat flag is scored as a correct answer.
                if (canvas.cheatRequested) {
                    canvas.cheatRequested = false;
                    correct = true;
                    setState(4);
                }
                // Bit 0x10 or lastKey 0 confirms the choice. Bits 1 and 2 move the selection
                // using 52 and 54, the MIDP key codes for keypad 4 and 6.
                if ((canvas.keyState & 0x10) != 0 || canvas.lastKey == 0) {
                    setState(2);
                } else if ((canvas.keyState & 1) != 0) {
                    board.handleKey(52, 0);
                } else if ((canvas.keyState & 2) != 0) {
                    board.handleKey(54, 0);
                }
                numberSprite.advance(deltaTime);
                shadowSprite.advance(deltaTime);
                timerSprite.advance(deltaTime);
                // When a question runs out without a confirm, the warning animation plays and
                // state 3 follows with correct still false from setState(1).
                elapsed += deltaTime;
                if (elapsed > timeLimit) {
                    warningSprite.advance(deltaTime);
                    if (warningSprite.isFinished()) {
                        setState(3);
                    }
                }
            }
            canvas.clearInput();
        } else if (state == 2) {
            numberSprite.advance(deltaTime);
            shadowSprite.advance(deltaTime);
            timerSprite.advance(deltaTime);
            // After confirming, the track runs ten times faster. With 2000 ms left and 50 ms
            // frames, it takes four frames to pass timeLimit.
            elapsed += deltaTime * 10;
            if (elapsed > timeLimit) {
                warningSprite.advance(deltaTime);
                if (warningSprite.isFinished()) {
                    setState(3);
                }
            }
        } else if (state == 3) {
            numberSprite.advance(deltaTime);
            shadowSprite.advance(deltaTime);
            successSprite.advance(deltaTime);
            flashSprite.advance(deltaTime);
            greenSprite.advance(deltaTime);
            redSprite.advance(deltaTime);
            elapsed += deltaTime;
            // Clamping to 500 leaves the result exactly at the track's start point for paint.
            if (elapsed > 500) {
                elapsed = 500;
                setState(4);
            }
        } else if (state == 4) {
            numberSprite.advance(deltaTime);
            shadowSprite.advance(deltaTime);
            warningSprite.advance(deltaTime);
            successSprite.advance(deltaTime);
            greenSprite.advance(deltaTime);
            redSprite.advance(deltaTime);
            // The next question waits until both end animations have finished.
            if (warningSprite.isFinished() && successSprite.isFinished()) {
                setState(1);
            }
        }
        return 0;
    }

    /**
     * Draws the whole screen from state, elapsed, counts and layout, so it changes nothing.
     */
    public final void paint(Graphics g) {
        int screenW = AppCanvas.getScreenWidth();
        int screenH = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(g, 0, 0, screenW, screenH, 12314591, 15989992, 2);
        int cx = screenW >> 1;
        // Uses the smaller of 8/18 of the screen height and a value derived from the play area
        // bottom and numberSprite's bounds. For example, a 288 pixel height gives (288 << 3) / 18
        // = 128.
        int topY = Math.min((screenH << 3) / 18,
                canvas.getPlayAreaBottom() - (numberSprite.getBoundsHeight() - numberSprite.getOffsetY())
                        + numberSprite.getBoundsHeight() / 20);
        // lastEvent from updateTimer picks the main sprite: 0 shows numberSprite, 2 shows the
        // hint, and any other value shows the shadow.
        if (lastEvent == 0) {
            numberSprite.draw(g, cx, topY);
        } else if (lastEvent == 2) {
            hintSprite.draw(g, cx, topY);
        } else {
            shadowSprite.draw(g, cx, topY);
        }
        if (multiplayer) {
            markerSprite.setFrameIndex(0);
        } else {
            // In single player the first marker's frame is the operation from counts[0] (0 to 3).
            // The second marker always uses frame 4.
            markerSprite.setFrameIndex(counts[0]);
        }
        markerSprite.draw(g, cx + layout[12], topY + layout[13]);
        markerSprite.setFrameIndex(4);
        markerSprite.draw(g, cx + layout[14], topY + layout[15]);
        timerSprite.draw(g, cx + layout[6], topY + layout[7]);
        timerSprite.draw(g, cx + layout[8], topY + layout[9]);
        flashSprite.draw(g, cx + layout[10], topY + layout[11]);
        if (state == 1 || state == 2) {
            // Linear interpolation from start to end as elapsed nears timeLimit. For example, a
            // start of (0, 0), an end of (40, 10) and elapsed 2500 of 5000 give (20, 5). In state
            // 2 elapsed can pass timeLimit, which takes the point past the end.
            int trackX = trackBounds[0] + (trackBounds[2] - trackBounds[0]) * elapsed / timeLimit;
            int trackY = trackBounds[1] + (trackBounds[3] - trackBounds[1]) * elapsed / timeLimit;
            if (multiplayer) {
                // The clip ends at each operand's own anchor x, so the part that has slid right of
                // it is cut off.
                g.setClip(0, topY + layout[1], cx + layout[6], screenH >> 1);
                pieceSprites[0].draw(g, cx + layout[6] + trackX, topY + layout[7] + trackY);
                g.setClip(0, topY + layout[1], cx + layout[8], screenH >> 1);
                pieceSprites[1].draw(g, cx + layout[8] + trackX, topY + layout[9] + trackY);
            } else {
                g.setClip(0, topY + layout[1], cx + layout[6], screenH >> 1);
                cursorSprite.draw(g, cx + layout[6] + trackX, topY + layout[7] + trackY);
                canvas.drawNumber(g, digitFont, counts[1], cx + layout[6] + trackX, topY + layout[7] + trackY, 1);
                g.setClip(0, topY + layout[1], cx + layout[8], screenH >> 1);
                cursorSprite.draw(g, cx + layout[8] + trackX, topY + layout[9] + trackY);
                canvas.drawNumber(g, digitFont, counts[2], cx + layout[8] + trackX, topY + layout[9] + trackY, 1);
            }
        }
        g.setClip(0, 0, screenW, screenH);
        // State 4 swaps which of the warning and success sprites is drawn at anchors 0 and 1 and
        // which at anchor 2.
        if (state == 4) {
            successSprite.draw(g, cx + layout[0], topY + layout[1]);
            successSprite.draw(g, cx + layout[2], topY + layout[3]);
        } else {
            warningSprite.draw(g, cx + layout[0], topY + layout[1]);
            warningSprite.draw(g, cx + layout[2], topY + layout[3]);
        }
        if (state == 3 || state == 4) {
            if (correct) {
                greenSprite.draw(g, cx, topY);
            } else {
                redSprite.draw(g, cx, topY);
            }
            // The result moves the other way, from the end point back to the start, as elapsed
            // goes from 0 to 500.
            int trackX = trackBounds[2] + (trackBounds[0] - trackBounds[2]) * elapsed / 500;
            int trackY = trackBounds[3] + (trackBounds[1] - trackBounds[3]) * elapsed / 500;
            if (multiplayer) {
                g.setClip(0, topY + layout[1], cx + layout[10], screenH >> 1);
                pieceSprites[2].draw(g, cx + layout[10] + trackX, topY + layout[11] + trackY);
            } else {
                g.setClip(0, topY + layout[1], cx + layout[10], screenH >> 1);
                cursorSprite.draw(g, cx + layout[10] + trackX, topY + layout[11] + trackY);
                canvas.drawNumber(g, digitFont, counts[3], cx + layout[10] + trackX, topY + layout[11] + trackY, 1);
            }
        }
        g.setClip(0, 0, screenW, screenH);
        if (state == 4) {
            warningSprite.draw(g, cx + layout[4], topY + layout[5]);
        } else {
            successSprite.draw(g, cx + layout[4], topY + layout[5]);
        }
        board.paint(g);
    }

    /**
     * Soft keys are reset on each state change. States 2 to 4 then show soft key 9, and state 1
     * resets the board for the new question.
     */
    public final void applyScreenState() {
        AppCanvas.resetSoftKeys();
        switch (state) {
            case 0:
                break;
            case 1:
                board.reset(true);
                break;
            case 2:
            case 3:
            case 4:
                AppCanvas.setSoftKey(9, 0);
                break;
            case 5:
                break;
        }
    }

    /**
     * Only records the request; update acts on it at its next call.
     */
    public final void queueTransition() {
        pendingTransition = true;
    }

    /**
     * Returns 0 only while the intro in state 0 is showing, and 5 from the first question on.
     */
    public final int getGameStatus() {
        if (state != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Releases every sprite made by initSprites, including the copied piece sprites, and the
     * board.
     */
    public final void dispose() {
        numberSprite.release();
        shadowSprite.release();
        hintSprite.release();
        timerSprite.release();
        flashSprite.release();
        warningSprite.release();
        successSprite.release();
        greenSprite.release();
        redSprite.release();
        cursorSprite.release();
        pickSprite.release();
        digitFont.release();
        markerSprite.release();
        cardSource.release();
        for (int i = 0; i < pieceSprites.length; i++) {
            pieceSprites[i].release();
        }
        board.release();
    }
}
