/*
 * Runs a timed memory round. First a deal brings cards into view one by one, and each card still
 * hidden reveals itself after a delay. Then one to three questions ask how many of those cards fit
 * a rule, and the player picks the count from a row of answers. setState runs the phases: 0 resets
 * and shows the intro, 1 deals, 2 asks a question and 3 submits the score. update moves between
 * them each frame using the canvas timer and key flags, and paint draws the current phase. cells
 * is written by setState(1), advanced by update, and read by the question builder and paint; load
 * must run before setState or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    GameCanvas2 canvas;
    /**
     * Current phase, 0 to 3; within this class it is written only by setState.
     */
    int state;
    public int score;
    /**
     * Consumed by the next update: in state 0 it starts the first deal, and in state 3 it makes
     * update return 2.
     */
    boolean pendingStart;
    /**
     * One row per card slot, up to 20. [0] is kind 0 to 2, [1] is a group below level, and [2] is
     * 0 or 1 until the card's reveal starts and 2 after that (or 2 from the deal). [3] is a timer
     * in ms.
     */
    int[][] cells;
    /**
     * x and y offsets of each card slot from the backdrop centre, read once from dealBackdrop
     * parts in load.
     */
    int[][] cellsBuffer;
    SpriteAnimation dealBackdrop;
    SpriteAnimation questionBackdrop;
    SpriteAnimation marker;
    SpriteAnimation[][][] cardSprites;
    SpriteAnimation[][][] tileSprites;
    SpriteAnimation selector;
    /**
     * Paces cards dealt already shown, moving between -2000 and 2000 ms. The newest card's timer
     * runs only while this is negative.
     */
    int balance;
    /**
     * Cards per deal, starting at 3 and rising to at most 20, the row count of cells.
     */
    int cardCount;
    /**
     * Each of these timers banks correct answers, and setState(1) trades them for one step of its
     * count per deal.
     */
    private int cardTimer;
    private int groupCount;
    private int groupTimer;
    private int slotCount;
    private int slotTimer;
    private int level;
    private int levelTimer;
    /**
     * Correct answers since the last deal; setState(1) spends them on difficulty and then clears
     * them.
     */
    private int hits;
    /**
     * One row per question of the current deal: [0] is a question type 0 to 6, distinct within the
     * deal, and [1] is a group below level.
     */
    private int[][] groups;
    /**
     * The value shown in each answer slot; only slot lastValue holds the right count.
     */
    private int[] answers;
    MenuList board;
    MenuList label;
    /**
     * Index into groups of the question now asked.
     */
    private int round;
    /**
     * Answer slot holding the right count, which the selection is compared with on submit.
     */
    private int lastValue;
    /**
     * ms since the question opened, capped at 400, passed to drawPanel.
     */
    private int elapsed;
    String[] itemNames;
    String[] groupNames;
    /**
     * Number of cards in view, at least 1 in state 1; the newest is at progress - 1.
     */
    private int progress;
    /**
     * Reveal animation of card activeIndex; activeSprite2 is the second layer for kind 2 cards,
     * and activeIndex -1 means no reveal is playing.
     */
    SpriteAnimation activeSprite;
    SpriteAnimation activeSprite2;
    int activeIndex;

    public GameLogic(GameCanvas2 canvas) {
        // Sizes match the maxima the game reaches: 20 cards, 3 questions and 6 answer slots.
        this.cells = new int[20][4];
        this.groups = new int[3][2];
        this.answers = new int[6];
        this.canvas = canvas;
    }

    /**
     * cardSprites[kind][group][value] show a card at rest and tileSprites[kind][group][value] play
     * its reveal, for kinds 0 and 1; a kind 2 card draws both kinds. dealBackdrop is the backdrop of
     * the deal, and its parts 0 to 19 place the cards, kept in cellsBuffer. questionBackdrop is the
     * backdrop of the questions, marker points at the newest card, and selector shows an answer
     * as its frame index.
     */
    public final void load() {
        // Sprite ids by kind and then group; the three value entries of a group all use one id,
        // and the reveal sprites use ids counted up from 0x1B0020 by kind and group.
        int[][] cardIds = new int[][]{{65608, 65784, 65601, 65770, 65666}, {65775, 65687, 65725, 65575, 65639}};
        this.cardSprites = new SpriteAnimation[2][5][3];
        this.tileSprites = new SpriteAnimation[2][5][2];

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 5; ++j) {
                for(int k = 0; k < 3; ++k) {
                    this.cardSprites[i][j][k] = new SpriteAnimation(ImageCache.createSprite(cardIds[i][j], false), true);
                }

                for(int k = 0; k < 2; ++k) {
                    this.tileSprites[i][j][k] = new SpriteAnimation(ImageCache.createSprite(0x1B0020 + i * 5 + j, false), false);
                }
            }
        }

        this.dealBackdrop = new SpriteAnimation(ImageCache.createSprite(65603, false), false);
        this.questionBackdrop = new SpriteAnimation(ImageCache.createSprite(65779, false), false);
        this.marker = new SpriteAnimation(ImageCache.createSprite(65716, false), false);
        this.selector = new SpriteAnimation(ImageCache.createSprite(65732, false), false);
        // One position per row of cells, so dealBackdrop must hold parts with ids 0 to 19.
        this.cellsBuffer = new int[this.cells.length][2];

        for(int i = 0; i < this.cellsBuffer.length; ++i) {
            Bounds part = this.dealBackdrop.findPartById(i);
            this.cellsBuffer[i][0] = part.x;
            this.cellsBuffer[i][1] = part.y;
        }

        this.board = new MenuList();
        this.board.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 6, 3);
        this.board.setStyle(MenuList.STYLE_FRAME);
        this.board.pressKeys[0] = 0;
        this.board.pressKeys[1] = 9;
        this.board.disabled = true;
        this.label = new MenuList();
        this.label.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
        this.label.setStyle(MenuList.STYLE_ICON_BAR);
        // One question text per type 0 to 6, and one name per group for types 4 to 6.
        this.itemNames = new String[7];

        for(int i = 0; i < this.itemNames.length; ++i) {
            this.itemNames[i] = AppCanvas.readString(0x20020 + i);
        }

        this.groupNames = new String[5];

        for(int i = 0; i < this.groupNames.length; ++i) {
            this.groupNames[i] = AppCanvas.readString(0x20027 + i);
        }
    }

    /**
     * Enters a phase and runs its setup. Every call ends by clearing input and refreshing soft
     * keys, so calling it again for the same phase, as each new question does, rebuilds that
     * phase.
     */
    public final void setState(int newState) {
        this.state = newState;
        switch(this.state) {
            // Resets difficulty to its start: 3 cards, 1 question, 3 answer slots, groups from
            // level 1, and a 25000 ms limit.
            case 0:
                this.canvas.showDialog(2, AppCanvas.readString(65540), AppCanvas.readString(196614));
                this.canvas.setTimeLimit(25000);
                this.cardCount = 3;
                this.cardTimer = 0;
                this.groupCount = 1;
                this.groupTimer = 0;
                this.slotCount = 3;
                this.slotTimer = 0;
                this.level = 1;
                this.levelTimer = 0;
                this.hits = 0;
                this.balance = -2000;
                this.score = 0;
                break;
            case 1:
                // Each bank turns hits into at most one step per deal and keeps the remainder. For
                // example, cardTimer 2 plus 2 hits gives 4, so cardCount rises by one and 1 stays
                // banked; level rises by one per deal while its bank is positive, up to 5.
                this.cardTimer += this.hits;
                if(this.cardTimer >= 3 && this.cardCount < 20) {
                    this.cardTimer -= 3;
                    ++this.cardCount;
                }

                this.groupTimer += this.hits;
                if(this.groupTimer >= 4 && this.groupCount < 3) {
                    this.groupTimer -= 4;
                    ++this.groupCount;
                }

                this.slotTimer += this.hits;
                if(this.slotTimer >= 3 && this.slotCount < 6) {
                    this.slotTimer -= 3;
                    ++this.slotCount;
                }

                this.levelTimer += this.hits;
                if(this.levelTimer >= 1 && this.level < 5) {
                    --this.levelTimer;
                    ++this.level;
                }

                this.hits = 0;
                this.round = 0;
                this.activeIndex = -1;

                int i;
                int j;
                // Only the first cardCount rows are dealt. Groups come from 0 to level - 1, so new
                // groups appear as level rises.
                for(i = 0; i < this.cardCount; ++i) {
                    this.cells[i][0] = GameCanvas2.randomInt(3);
                    this.cells[i][1] = GameCanvas2.randomInt(this.level);
                    this.cells[i][2] = GameCanvas2.randomInt(3);
                    this.cells[i][3] = 0;
                }

                i = 0;

                while(true) {
                    if(i >= this.groupCount) {
                        // A first card dealt already shown waits 2000 ms of balance before its
                        // timer starts; otherwise balance starts drained and its timer runs at
                        // once.
                        if(this.cells[0][2] == 2) {
                            this.balance = 2000;
                        } else {
                            this.balance = -2000;
                        }

                        // The first card is in view as soon as the deal starts.
                        this.progress = 1;
                        break;
                    }

                    // each question group must use a distinct question type
                    boolean duplicate;
                    do {
                        duplicate = false;

                        // With at most 3 questions and 7 types, a free type always exists, so the
                        // retry loop ends.
                        this.groups[i][0] = GameCanvas2.randomInt(7);
                        this.groups[i][1] = GameCanvas2.randomInt(this.level);

                        for(j = 0; j < i; ++j) {
                            if(this.groups[j][0] == this.groups[i][0]) {
                                duplicate = true;
                                break;
                            }
                        }
                    } while(duplicate);

                    ++i;
                }
                break;
            case 2:

                // Clears all six slots before the first slotCount are refilled below.
                for(i = 0; i < 6; ++i) {
                    this.board.removeItem(i);
                }

                int[] group = this.groups[this.round];
                int count = 0;
                // count the cards matching the current question type
                switch(group[0]) {
                    // Type 0 counts kinds 0 and 2, type 1 counts kinds 1 and 2, and type 2 counts
                    // only kind 2. Type 3 counts every card, with kind 2 counting twice, so kinds
                    // 0, 2 and 1 give 1 + 2 + 1 = 4. Types 4 to 6 repeat 0, 1 and 3 for cards
                    // whose group equals group[1].
                    case 0:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][0] == 0 || this.cells[j][0] == 2) {
                                ++count;
                            }
                        }
                        break;
                    case 1:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][0] == 1 || this.cells[j][0] == 2) {
                                ++count;
                            }
                        }
                        break;
                    case 2:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][0] == 2) {
                                ++count;
                            }
                        }
                        break;
                    case 3:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][0] == 2) {
                                count += 2;
                            } else {
                                ++count;
                            }
                        }
                        break;
                    case 4:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][1] == group[1] && (this.cells[j][0] == 0 || this.cells[j][0] == 2)) {
                                ++count;
                            }
                        }
                        break;
                    case 5:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][1] == group[1] && (this.cells[j][0] == 1 || this.cells[j][0] == 2)) {
                                ++count;
                            }
                        }
                        break;
                    case 6:
                        for(j = 0; j < this.cardCount; ++j) {
                            if(this.cells[j][1] == group[1]) {
                                if(this.cells[j][0] == 2) {
                                    count += 2;
                                } else {
                                    ++count;
                                }
                            }
                        }
                }

                // The right count can be 0 when no card matches, while wrong answers are drawn
                // from 1 upward.
                int correct = count;
                this.lastValue = GameCanvas2.randomInt(this.slotCount);
                this.answers[this.lastValue] = correct;
                // i is the largest count the question can have: cardCount, or twice that for types
                // 3 and 6, where kind 2 cards count twice. With 3 cards and type 3, wrong answers
                // come from 1 to 6.
                i = this.cardCount;
                if(this.groups[this.round][0] == 3 || this.groups[this.round][0] == 6) {
                    i = this.cardCount << 1;
                }

                // fill the other slots with distinct wrong answers
                int k;
                for(k = 0; k < this.slotCount; ++k) {
                    if(k != this.lastValue) {
                        boolean taken;
                        do {
                            taken = false;
                            // A draw is retried if it equals the right count or any earlier slot,
                            // so all shown answers differ.
                            this.answers[k] = 1 + GameCanvas2.randomInt(i);
                            if(this.answers[k] == correct) {
                                taken = true;
                            } else {
                                for(j = 0; j < k; ++j) {
                                    if(this.answers[j] == this.answers[k]) {
                                        taken = true;
                                        break;
                                    }
                                }
                            }
                        } while(taken);
                    }
                }

                for(k = 0; k < this.slotCount; ++k) {
                    SpriteAnimation item;
                    (item = this.selector.copy()).setFrameIndex(this.answers[k]);
                    this.board.setWidgetItem(k, 0, (String)null, item, -1);
                }

                // Each question starts with the first answer selected.
                this.board.scrollToItem(0);
                k = this.groups[this.round][0];
                String text = this.itemNames[k];
                // Question types 4 to 6 name a group, so its name is put into the question text.
                if(k == 6 || k == 4 || k == 5) {
                    text = AppCanvas.formatMessage(text, new String[]{this.groupNames[this.groups[this.round][1]]});
                }

                this.label.setWidgetItem(0, 1, text, (SpriteAnimation)null, 0);
                this.board.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                // The question text is laid out in nine tenths of the screen width and of the
                // height above the soft keys.
                k = AppCanvas.getScreenWidth() * 9 / 10;
                i = AppCanvas.getSoftKeyTop() * 9 / 10;
                count = this.label.computeScrollY(k, i);
                this.label.layout(k, count, false);
                // Restarts the question box's 400 ms opening.
                this.elapsed = 0;
                break;
            case 3:
                // Reports the final score once the game ends.
                this.canvas.submitScore(this.score);
        }

        // Drops input left over from the previous phase before the new phase reads keys.
        this.canvas.clearInput();
        this.refresh();
    }

    /**
     * Advances one frame of delta ms. Returns 2 when a start request arrives in state 3, and 0
     * otherwise.
     */
    public final int update(int delta) {
        int[] cell;
        if(this.pendingStart) {
            this.pendingStart = false;
            if(this.state == 0) {
                this.setState(1);
            } else if(this.state == 3) {
                return 2;
            }
        }

        if(this.state == 1 || this.state == 2) {
            // A first call with delta 0 gets the timer's status. In state 2 the clock is then
            // advanced by delta, and in state 1 only when that status is 2.
            int result = this.canvas.updateTimer(0);
            if(this.state != 1 || result == 2) {
                result = this.canvas.updateTimer(delta);
            }

            // Status 3 ends the game; statuses 0 and 1 let play go on.
            if(result == 3) {
                this.setState(3);
            } else if(result == 0 || result == 1) {
                if(this.state == 1) {
                    // The next card comes into view once the newest card is marked shown with a
                    // timer above 0, which is set when its reveal starts. A hidden next card
                    // enters at once; a next card dealt shown waits for balance to reach -2000 and
                    // then sets it to 2000. Balance goes negative after 2000 ms and reaches -2000
                    // after 4000 ms, so shown cards in a row arrive about 4000 ms apart.
                    if(this.progress < this.cardCount && this.cells[this.progress - 1][2] == 2 && this.cells[this.progress - 1][3] > 0) {
                        if(this.cells[this.progress][2] != 2) {
                            ++this.progress;
                        } else if(this.balance == -2000) {
                            ++this.progress;
                            this.balance = 2000;
                        }
                    }

                    boolean started = false;
                    // The card was already marked shown when its reveal started, so a finished
                    // reveal only needs to clear activeIndex.
                    if(this.activeIndex >= 0) {
                        this.activeSprite.advance(delta);
                        if(this.cells[this.activeIndex][0] == 2) {
                            this.activeSprite2.advance(delta);
                        }

                        if(this.activeSprite.isFinished()) {
                            this.activeIndex = -1;
                        }
                    }

                    int i;
                    // Timers of older cards run every frame, except for the card whose reveal is
                    // playing.
                    for(i = 0; i < this.progress - 1; ++i) {
                        if(i != this.activeIndex) {
                            cell = this.cells[i];
                            cell[3] += delta;
                            if(this.cells[i][2] != 2 && this.cells[i][3] > 2000) {
                                this.activeIndex = i;
                                started = true;
                            }
                        }
                    }

                    // Drains balance by the frame time, held at -2000 so the next shown card can
                    // match it exactly.
                    this.balance -= delta;
                    if(this.balance < -2000) {
                        this.balance = -2000;
                    }

                    // The newest card's timer runs only while balance is negative and no reveal of
                    // it is playing; a hidden newest card starts its reveal after 2000 ms of this.
                    if(this.balance < 0 && this.progress - 1 != this.activeIndex) {
                        cell = this.cells[this.progress - 1];
                        cell[3] += delta;
                        if(this.cells[this.progress - 1][2] != 2 && this.cells[this.progress - 1][3] > 2000) {
                            this.activeIndex = this.progress - 1;
                            started = true;
                        }
                    }

                    if(started) {
                        // [2] still holds 0 or 1 here, because only cards with [2] other than 2
                        // set started, so it picks one of the two reveal sprites. Marking the card
                        // shown with timer 1 then lets the next card enter.
                        if(this.cells[this.activeIndex][0] == 2) {
                            this.activeSprite = this.tileSprites[1][this.cells[this.activeIndex][1]][this.cells[this.activeIndex][2]];
                            this.activeSprite2 = this.tileSprites[0][this.cells[this.activeIndex][1]][this.cells[this.activeIndex][2]];
                            this.activeSprite.setFrameIndex(0);
                            this.activeSprite2.setFrameIndex(0);
                        } else {
                            this.activeSprite = this.tileSprites[this.cells[this.activeIndex][0]][this.cells[this.activeIndex][1]][this.cells[this.activeIndex][2]];
                            this.activeSprite.setFrameIndex(0);
                        }

                        this.cells[this.activeIndex][2] = 2;
                        this.cells[this.activeIndex][3] = 1;
                    }

                    // Every resting card sprite animates each frame, whether it is in view or not.
                    for(i = 0; i < this.cardSprites.length; ++i) {
                        for(int j = 0; j < this.cardSprites[i].length; ++j) {
                            for(int k = 0; k < this.cardSprites[i][j].length; ++k) {
                                this.cardSprites[i][j][k].advance(delta);
                            }
                        }
                    }

                    // The deal ends when the last card has been shown for over 2000 ms, or is
                    // still hidden past 4000 ms; its timer runs only once it is in view.
                    if(this.cells[this.cardCount - 1][2] == 2 && this.cells[this.cardCount - 1][3] > 2000 || this.cells[this.cardCount - 1][2] != 2 && this.cells[this.cardCount - 1][3] > 4000) {
                        this.setState(2);
                    }
                } else {
                    // Moves the right answer to the current selection and sets lastKey to 0, so
                    // the check below submits it as correct.
                    if(this.canvas.cheatRequested) {
                        this.canvas.cheatRequested = false;
                        this.lastValue = this.board.selectedIndex;
                        this.canvas.lastKey = 0;
                    }

                    // Bit 16 or soft key 0 submits the answer. Otherwise bits 4 and 8 scroll
                    // the question using the keypad codes for 2 and 8, and bits 1 and 2 move
                    // through the answers using 4 and 6.
                    if(!((this.canvas.keyState & 16) != 0) && this.canvas.lastKey != 0) {
                        if((this.canvas.keyState & 4) != 0) {
                            this.label.handleKey(50, 0);
                        } else if((this.canvas.keyState & 8) != 0) {
                            this.label.handleKey(56, 0);
                        } else if((this.canvas.keyState & 1) != 0) {
                            this.board.handleKey(52, 0);
                        } else if((this.canvas.keyState & 2) != 0) {
                            this.board.handleKey(54, 0);
                        }
                    } else {
                        if(this.board.selectedIndex == this.lastValue) {
                            // A correct answer adds 7 points, adds 3000 ms and counts a hit toward
                            // the next deal's difficulty. A wrong answer takes 5000 ms off.
                            this.score += 7;
                            this.canvas.addTime(3000);
                            ++this.hits;
                        } else {
                            this.canvas.removeTime(5000);
                        }

                        // After the last question of the deal a new deal starts; otherwise the
                        // next question is built.
                        ++this.round;
                        if(this.round >= this.groupCount) {
                            this.setState(1);
                        } else {
                            this.setState(2);
                        }
                    }

                    this.canvas.clearInput();
                    // Counts toward the 400 ms opening of the question box.
                    this.elapsed += delta;
                    if(this.elapsed > 400) {
                        this.elapsed = 400;
                    }

                    this.label.update(delta);
                    this.board.update(delta);
                }
            }
        }

        return 0;
    }

    /**
     * State 1 shows the revealed cards at their places on the deal's backdrop. State 2 hides them
     * and shows the question box, opening over 400 ms, and the answers.
     */
    public final void paint(Graphics g) {
        int x = AppCanvas.getScreenWidth() >> 1;
        // The sum is shifted as a whole, giving the middle of the play area.
        int y = this.canvas.getPlayAreaTop() + this.canvas.getPlayAreaBottom() >> 1;
        MenuList.fillGradient(g, 0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
        if(this.state == 1) {
            this.dealBackdrop.draw(g, x, y);

            for(int i = 0; i < this.progress; ++i) {
                int[] cell = this.cells[i];
                int cardX = x + this.cellsBuffer[i][0];
                int cardY = y + this.cellsBuffer[i][1];
                if(i == this.activeIndex) {
                    this.activeSprite.draw(g, cardX, cardY);
                    if(cell[0] == 2) {
                        this.activeSprite2.draw(g, cardX, cardY);
                    }
                } else if(cell[0] == 2) {
                    this.cardSprites[0][cell[1]][cell[2]].draw(g, cardX, cardY);
                    this.cardSprites[1][cell[1]][cell[2]].draw(g, cardX, cardY);
                } else {
                    this.cardSprites[cell[0]][cell[1]][cell[2]].draw(g, cardX, cardY);
                }
            }

            // Marks the newest card; progress is at least 1 in state 1, so the index is valid.
            this.marker.draw(g, x + this.cellsBuffer[this.progress - 1][0], y + this.cellsBuffer[this.progress - 1][1]);
        } else if(this.state == 2) {
            this.questionBackdrop.draw(g, x, y);
            this.board.paint(g);
            this.canvas.drawPanel(g, this.label, this.elapsed);
        }
    }

    /**
     * Resets soft keys for the current phase: state 1 gets one soft key, and state 2 resets the
     * answer row.
     */
    public final void refresh() {
        AppCanvas.resetSoftKeys();
        switch(this.state) {
            case 1:
                AppCanvas.setSoftKey(9, 0);
                return;
            case 2:
                this.board.reset(true);
            default:
        }
    }

    public final void requestStart() {
        this.pendingStart = true;
    }

    public final int getInputFlags() {
        // Returns flag value 5 only while a question is asked, and 0 otherwise.
        return this.state == 2 ? 5 : 0;
    }

    /**
     * Frees every sprite and both menus made in load; load must run again before the object is
     * used.
     */
    public final void release() {
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 5; ++j) {
                for(int k = 0; k < 2; ++k) {
                    this.tileSprites[i][j][k].release();
                }

                for(int k = 0; k < 3; ++k) {
                    this.cardSprites[i][j][k].release();
                }
            }
        }

        this.selector.release();
        this.dealBackdrop.release();
        this.questionBackdrop.release();
        this.marker.release();
        this.board.release();
        this.label.release();
    }
}
