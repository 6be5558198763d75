/*
 * Runs a timed counting quiz: items of three kinds and four variants, each showing a value, drift
 * around the play area while the player picks, from a horizontal menu, the total value of the
 * items that match a question. setState builds each round: state 1 picks and shows the question,
 * and state 2 places the items, computes the answer and fills the menu with distinct wrong values.
 * State 3 scores the choice and state 4 submits the score. update moves between states on
 * requestStart, on the host timer and on key input, and moves and bounces the items during state
 * 2. Positions in items are kept in thousandths of the tile width and shared by
 * collidesWithOthers, update and paint.
 */
import javax.microedition.lcdui.Graphics;

public final class QuizGame {

    private GameCanvas2 host;

    /**
     * 0 intro dialog, 1 question dialog, 2 answering, 3 result pause, 4 game over.
     */
    int state;

    public int score;

    /**
     * Set by requestStart; the next update moves state 0 to 1 or state 1 to 2, or makes state 4
     * return 2.
     */
    boolean hasPending;

    SpriteAnimation[] tileSprites;

    SpriteAnimation countSprite;

    SpriteAnimation spawnSprite;

    /**
     * Question type: 0 counts items of kind choiceIndex, 1 items of variant subIndex, 2 items
     * matching both.
     */
    private int selectedKind;

    /**
     * Kind asked about, matched against column 0 of items and named from primaryNames.
     */
    private int choiceIndex;

    /**
     * Variant asked about, matched against column 1 of items and named from secondaryNames.
     */
    private int subIndex;

    /**
     * Question templates per selectedKind, filled in by formatMessage.
     */
    String[] kindLabels;

    String[] primaryNames;

    String[] secondaryNames;

    MenuList menu;

    /**
     * Value shown by each menu option, one slot for each of up to 10 options.
     */
    private int[] values = new int[10];

    /**
     * Starts at 3 and gains one option for every fourth winning round, up to 10.
     */
    private int optionCount;

    /**
     * Counts winning rounds toward the next extra option.
     */
    private int frameCounter;

    /**
     * Menu slot that holds the right total.
     */
    private int correctIndex;

    // Per item: kind, variant, value, x and y scaled by 1000 per tile, heading in degrees.
    int[][] items = new int[15][6];

    /**
     * Items in play: 5 at the start, at most the 15 rows of items. It gains one for every second
     * win and loses one when an item finds no free spot.
     */
    int itemCount;

    /**
     * Counts winning rounds toward the next extra item.
     */
    private int spawnTimer;

    /**
     * Milliseconds spent in state 3.
     */
    private int stateTimer;

    /**
     * Outcome of the last answer, read in state 1 to decide growth.
     */
    private boolean won;

    public QuizGame(GameCanvas2 host) {
        this.host = host;
    }

    /**
     * tileSprites holds one sprite per kind with one frame per variant; countSprite shows an
     * item's value and spawnSprite an option's value, each as a frame index.
     */
    public final void load() {
        this.tileSprites = new SpriteAnimation[3];
        this.tileSprites[0] = new SpriteAnimation(ImageCache.createSprite(65653, false), false);
        this.tileSprites[1] = new SpriteAnimation(ImageCache.createSprite(65662, false), false);
        this.tileSprites[2] = new SpriteAnimation(ImageCache.createSprite(65617, false), false);
        this.countSprite = new SpriteAnimation(ImageCache.createSprite(65768, false), false);
        this.spawnSprite = new SpriteAnimation(ImageCache.createSprite(65732, false), false);
        this.menu = new MenuList();
        this.menu.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 10, 3);
        this.menu.setStyle(MenuList.STYLE_FRAME);
        this.menu.pressKeys[0] = 0;
        this.menu.pressKeys[1] = 9;
        this.menu.disabled = true;
        this.kindLabels = new String[3];
        this.primaryNames = new String[3];
        this.secondaryNames = new String[4];

        // Labels and primary names take three consecutive string ids each and secondary names
        // four, matching the three kinds and four variants.
        for (int i = 0; i < 3; ++i) {
            this.kindLabels[i] = AppCanvas.readString(0x20010 + i);
            this.primaryNames[i] = AppCanvas.readString(0x20013 + i);
        }

        for (int i = 0; i < 4; ++i) {
            this.secondaryNames[i] = AppCanvas.readString(0x20016 + i);
        }
    }

    /**
     * Enters a state and runs its one-time setup, then clears host input and refreshes the soft
     * keys.
     */
    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0:
                this.host.showDialog(11, AppCanvas.readString(131074), AppCanvas.readString(196614));
                // Game start: 20000 ms on the clock, 3 options and 5 items.
                this.host.setTimeLimit(20000);
                this.frameCounter = 0;
                this.optionCount = 3;
                this.spawnTimer = 0;
                this.itemCount = 5;
                this.won = false;
                this.score = 0;
                break;
            case 1:
                // Growth happens only after a won round; the counters are not reset by a loss.
                if (this.won) {
                    ++this.frameCounter;
                    if (this.frameCounter >= 4 && this.optionCount < 10) {
                        this.frameCounter = 0;
                        ++this.optionCount;
                    }

                    ++this.spawnTimer;
                    if (this.spawnTimer >= 2 && this.itemCount < 15) {
                        this.spawnTimer = 0;
                        ++this.itemCount;
                    }
                }

                // Kind and variant are both drawn every round, even when the question uses only
                // one of them.
                this.selectedKind = GameCanvas2.randomInt(3);
                this.choiceIndex = GameCanvas2.randomInt(3);
                this.subIndex = GameCanvas2.randomInt(4);
                String label = this.kindLabels[this.selectedKind];
                switch (this.selectedKind) {
                    case 0:
                        label = AppCanvas.formatMessage(label, new String[]{this.primaryNames[this.choiceIndex]});
                        break;
                    case 1:
                        label = AppCanvas.formatMessage(label, new String[]{this.secondaryNames[this.subIndex]});
                        break;
                    case 2:
                        label = AppCanvas.formatMessage(label, new String[]{this.secondaryNames[this.subIndex], this.primaryNames[this.choiceIndex]});
                }

                this.host.showDialog(-1, label, null);
                break;
            case 2:
                // Parks every item far outside the area so items not yet placed cannot collide
                // with the one being placed.
                for (int i = 0; i < this.itemCount; ++i) {
                    this.items[i][3] = -1000000;
                    this.items[i][4] = -1000000;
                }

                // Caps item values so that all itemCount values together stay below spawnSprite's
                // frame count, keeping the total a valid option frame. Example: 50 option frames
                // and 5 items allow values 0 to 9 if countSprite has at least 10 frames, at most
                // 45 in total.
                int maxFrames = Math.min(this.countSprite.getFrameCount(), this.spawnSprite.getFrameCount() / this.itemCount);
                int halfHeight = this.tileSprites[0].getBoundsHeight() >> 1;
                // Item 0 always has the asked kind and variant, so it counts toward every question
                // type.
                this.items[0][0] = this.choiceIndex;
                this.items[0][1] = this.subIndex;
                this.items[0][2] = GameCanvas2.randomInt(maxFrames);

                do {
                    // Pixel x is drawn at least halfHeight from each screen edge and stored in
                    // thousandths of the tile width; y is drawn the same way within the play area.
                    this.items[0][3] = (halfHeight + GameCanvas2.randomInt(AppCanvas.getScreenWidth() - (halfHeight << 1))) * 1000 / this.tileSprites[0].getBoundsWidth();
                    this.items[0][4] = (this.host.getPlayAreaTop() + halfHeight + GameCanvas2.randomInt(this.host.getPlayAreaBottom() - this.host.getPlayAreaTop() - (halfHeight << 1))) * 1000
                            / this.tileSprites[0].getBoundsWidth();
                } while (this.collidesWithOthers(0));

                this.items[0][5] = GameCanvas2.randomInt(360);

                boolean retry = false;

                // Place the other items; if one finds no free spot, drop an item and place them again.
                while (!retry) {
                    // retry stays true only for a pass in which every item found a spot. A failure
                    // sets it false, so the pass runs again with one item fewer, and the lower
                    // itemCount carries into later rounds.
                    retry = true;

                    for (int i = 1; i < this.itemCount; ++i) {
                        this.items[i][0] = GameCanvas2.randomInt(3);
                        this.items[i][1] = GameCanvas2.randomInt(4);
                        this.items[i][2] = GameCanvas2.randomInt(maxFrames);

                        int attempts = 0;

                        do {
                            this.items[i][3] = (halfHeight + GameCanvas2.randomInt(AppCanvas.getScreenWidth() - (halfHeight << 1))) * 1000 / this.tileSprites[0].getBoundsWidth();
                            this.items[i][4] = (this.host.getPlayAreaTop() + halfHeight + GameCanvas2.randomInt(this.host.getPlayAreaBottom() - this.host.getPlayAreaTop() - (halfHeight << 1)))
                                    * 1000 / this.tileSprites[0].getBoundsWidth();
                            ++attempts;
                            // After 1000 failed tries the count drops; the break leaves only the
                            // do-while, and the for loop goes on with the shortened count.
                            if (attempts > 1000) {
                                --this.itemCount;
                                retry = false;
                                break;
                            }
                        } while (this.collidesWithOthers(i));

                        this.items[i][5] = GameCanvas2.randomInt(360);
                    }
                }

                int correctValue = 0;

                // Sums the values of the items that match the question type; the rest add nothing.
                for (int i = 0; i < this.itemCount; ++i) {
                    switch (this.selectedKind) {
                        case 0:
                            if (this.items[i][0] == this.choiceIndex) {
                                correctValue += this.items[i][2];
                            }
                            break;
                        case 1:
                            if (this.items[i][1] == this.subIndex) {
                                correctValue += this.items[i][2];
                            }
                            break;
                        case 2:
                            if (this.items[i][0] == this.choiceIndex && this.items[i][1] == this.subIndex) {
                                correctValue += this.items[i][2];
                            }
                    }
                }

                // The right total goes into a random slot.
                this.correctIndex = GameCanvas2.randomInt(this.optionCount);
                this.values[this.correctIndex] = correctValue;
                // Wrong values are drawn from 0 up to twice the larger of optionCount and the
                // total, but never past the last spawnSprite frame. Example: 3 options and a total
                // of 7 give the range 0 to 13.
                int maxValue = Math.min(Math.max(this.optionCount << 1, correctValue << 1), this.spawnSprite.getFrameCount());

                for (int i = 0; i < this.optionCount; ++i) {
                    if (i != this.correctIndex) {
                        int value = 0;
                        boolean isUnique = false;

                        // Redraws until the value differs from the total and from every earlier
                        // slot, so all options end up distinct.
                        while (!isUnique) {
                            value = GameCanvas2.randomInt(maxValue);
                            isUnique = value != correctValue;
                            if (isUnique) {
                                for (int j = 0; j < i; ++j) {
                                    if (value == this.values[j]) {
                                        isUnique = false;
                                        break;
                                    }
                                }
                            }
                        }

                        this.values[i] = value;
                    }
                }

                // Empties every menu slot before this round's options are added.
                for (int i = 0; i < 10; ++i) {
                    this.menu.removeItem(i);
                }

                for (int i = 0; i < this.optionCount; ++i) {
                    // Each option gets its own sprite copy so that each can show a different
                    // frame.
                    SpriteAnimation sprite = this.spawnSprite.copy();
                    sprite.setFrameIndex(this.values[i]);
                    this.menu.setWidgetItem(i, 0, null, sprite, -1);
                }

                this.menu.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                this.menu.scrollToItem(0);
                break;
            case 3:
                this.stateTimer = 0;
                // A right answer scores 3, adds time and counts toward growth. A wrong answer takes
                // 5000 ms off the clock.
                if (this.menu.selectedIndex == this.correctIndex) {
                    this.score += 3;
                    this.host.addTime(2000);
                    this.won = true;
                } else {
                    this.host.removeTime(5000);
                    this.won = false;
                }
                break;
            case 4:
                this.host.submitScore(this.score);
        }

        this.host.clearInput();
        this.refreshHud();
    }

    /**
     * Returns true if item idx lies outside the allowed area or its centre is closer than one tile
     * width (1000 units) to any other item. The bounds keep half the sprite width from the
     * screen's sides and half its height from the play area's top and bottom, all in thousandths
     * of the tile width. The long arithmetic keeps the squared distances of parked items, about
     * 10^12, from overflowing.
     */
    private boolean collidesWithOthers(int idx) {
        int boxWidth = this.tileSprites[0].getBoundsWidth();
        int boxHeight = this.tileSprites[0].getBoundsHeight();
        if (this.items[idx][3] >= (boxWidth >> 1) * 1000 / boxWidth && this.items[idx][3] <= (AppCanvas.getScreenWidth() - (boxWidth >> 1)) * 1000 / boxWidth) {
            if (this.items[idx][4] >= (this.host.getPlayAreaTop() + (boxHeight >> 1)) * 1000 / boxWidth && this.items[idx][4] <= (this.host.getPlayAreaBottom() - (boxHeight >> 1)) * 1000
                    / boxWidth) {
                for (int i = 0; i < this.itemCount; ++i) {
                    if (i != idx) {
                        long dx = this.items[i][3] - this.items[idx][3];
                        long dy = this.items[i][4] - this.items[idx][4];
                        if (dx * dx + dy * dy < 1000000) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Advances one frame of dt milliseconds; returns 2 only when a start request arrives in state
     * 4, otherwise 0.
     */
    public final int update(int dt) {
        if (this.hasPending) {
            this.hasPending = false;
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 1) {
                this.setState(2);
            } else if (this.state == 4) {
                return 2;
            }
        }

        // The menu is updated in every state.
        this.menu.update(dt);
        int code;
        if (this.state == 2) {
            // A return of 3 ends the game straight from answering; codes other than 0, 1 and 3
            // skip input and item movement for this frame.
            if ((code = this.host.updateTimer(dt)) == 3) {
                this.setState(4);
            } else if (code == 0 || code == 1) {
                if (this.host.cheatRequested) {
                    this.host.cheatRequested = false;
                    // The cheat sets correctIndex to the current selection, so state 3 scores it as
                    // correct.
                    this.correctIndex = this.menu.selectedIndex;
                    this.setState(3);
                }

                // Bits 1 and 2 move the menu selection left and right through the MIDP key codes
                // 52 and 54 (keypad 4 and 6). With lastKey 0 or bit 16 set, the current selection
                // is submitted.
                if (this.host.lastKey != 0 && (this.host.keyState & 16) == 0) {
                    if ((this.host.keyState & 1) != 0) {
                        this.menu.handleKey(52, 0);
                    } else if ((this.host.keyState & 2) != 0) {
                        this.menu.handleKey(54, 0);
                    }
                } else {
                    this.setState(3);
                }

                this.host.clearInput();

                // Each item moves along its heading by dt times the ImageCache cosine or sine,
                // shifted right by 12 bits. A move that leaves the area or touches another item is
                // undone, and the item takes a new random heading.
                for (int i = 0; i < this.itemCount; ++i) {
                    int tmpX = this.items[i][3];
                    int tmpY = this.items[i][4];
                    this.items[i][3] += dt * ImageCache.cos(this.items[i][5]) >> 12;
                    this.items[i][4] += dt * ImageCache.sin(this.items[i][5]) >> 12;
                    if (this.collidesWithOthers(i)) {
                        this.items[i][3] = tmpX;
                        this.items[i][4] = tmpY;
                        this.items[i][5] = GameCanvas2.randomInt(360);
                    }
                }
            }
        } else if (this.state == 3) {
            this.stateTimer += dt;
            // Shows the result for just over 1000 ms before the next question.
            if (this.stateTimer > 1000) {
                this.setState(1);
            }
        }

        return 0;
    }

    /**
     * Items are drawn centred on their positions, which are kept in thousandths of the tile width
     * on both axes.
     */
    public final void paint(Graphics g) {
        // Only the background is drawn in states 0 and 1; items and the menu follow from state 2
        // on.
        MenuList.fillGradient(g, 0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
        if (this.state >= 2) {
            int tileWidth = this.tileSprites[0].getBoundsWidth();

            for (int i = 0; i < this.itemCount; ++i) {
                // Both axes convert back using the tile width, the same scale used when the
                // positions were stored.
                int x = this.items[i][3] * tileWidth / 1000;
                int y = this.items[i][4] * tileWidth / 1000;
                this.tileSprites[this.items[i][0]].setFrameIndex(this.items[i][1]);
                this.tileSprites[this.items[i][0]].draw(g, x, y);
                // The value sprite is drawn over the item at the same point.
                this.countSprite.setFrameIndex(this.items[i][2]);
                this.countSprite.draw(g, x, y);
            }

            this.menu.paint(g);
        }
    }

    /**
     * In state 2 the menu is reset instead of setting soft keys; state 3 sets soft key 9; other
     * states get none.
     */
    public final void refreshHud() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            case 2:
                this.menu.reset(true);
                return;
            case 3:
                AppCanvas.setSoftKey(9, 0);
        }

    }

    /**
     * Takes effect on the next update.
     */
    public final void requestStart() {
        this.hasPending = true;
    }

    /**
     * Returns 5 while answering or showing the result, 0 otherwise.
     */
    public final int getInputFlags() {
        return this.state == 2 || this.state == 3 ? 5 : 0;
    }

    public final void release() {
        for (int i = 0; i < this.tileSprites.length; ++i) {
            this.tileSprites[i].release();
        }

        this.countSprite.release();
        this.spawnSprite.release();
        this.menu.release();
    }
}
