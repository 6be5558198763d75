/*
 * Runs a timed round over a ring of 10 reels, each three distinct symbols from 0 to 3, where the
 * player must pick the button numbered as the symbol missing from the current reel. setState sets
 * up each phase: 0 intro, 1 waiting for a pick, 2 showing the result, 3 submitting the score.
 * update reads keys and the canvas timer to move between them, and paint draws reels stacked
 * upward from the current one. A right pick scores 5, adds time and slides the next reel in; a
 * wrong pick costs time and asks the same reel again.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotScreen {
    private GameCanvas2 canvas;
    private int state;
    public int score;
    private boolean restartRequested;
    private MenuList board;
    /**
     * Button index that counts as right for the current reel, set in setState(1).
     */
    private int target;
    /**
     * Ten reels of three distinct symbols 0 to 3. In paint, [0] picks the title frame, [2] picks
     * the symbol sprite and [1] picks that sprite's frame.
     */
    private int[][] reels;
    /**
     * The reel being asked, drawn in the bottom row; the ring wraps after reel 9.
     */
    private int reelIndex;
    private SpriteAnimation titleSprite;
    private SpriteAnimation[] symbolSprites;
    private SpriteAnimation indicator;
    private SpriteAnimation winSprite;
    private SpriteAnimation loseSprite;
    /**
     * Height of titleSprite part 1 at frame 0, used as the row spacing unit in paint.
     */
    private int symbolHeight;
    /**
     * ms since the win animation finished; it drives the slide in paint and ends the result phase
     * past 500.
     */
    private int holdTicks;
    /**
     * True at the start and after a right pick; it decides whether state 1 moves to the next reel
     * and which result paint shows.
     */
    private boolean winPhase;

    public SlotScreen(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void load() {
        this.titleSprite = new SpriteAnimation(ImageCache.createSprite(786439, false), false);
        this.symbolSprites = new SpriteAnimation[4];
        this.symbolSprites[0] = new SpriteAnimation(ImageCache.createSprite(720906, false), false);
        this.symbolSprites[1] = new SpriteAnimation(ImageCache.createSprite(655414, false), false);
        this.symbolSprites[2] = new SpriteAnimation(ImageCache.createSprite(786490, false), false);
        this.symbolSprites[3] = new SpriteAnimation(ImageCache.createSprite(786475, false), false);
        this.titleSprite = new SpriteAnimation(ImageCache.createSprite(786439, false), false);
        this.titleSprite.setFrameIndex(0);
        // Part 1 of frame 0 sets the row height used for layout.
        Bounds part = this.titleSprite.findPartById(1);
        this.symbolHeight = part.height;
        this.indicator = new SpriteAnimation(ImageCache.createSprite(589858, false), true);
        this.winSprite = new SpriteAnimation(ImageCache.createSprite(655377, false), false);
        this.loseSprite = new SpriteAnimation(ImageCache.createSprite(720913, false), false);
        SpriteAnimation buttonTemplate = new SpriteAnimation(ImageCache.createSprite(786499, false), false);
        this.board = new MenuList();
        this.board.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 4, 3);
        this.board.setStyle(MenuList.STYLE_FRAME);
        MenuList list = this.board;
        list.pressKeys[0] = 0;
        this.board.pressKeys[1] = 9;
        this.board.disabled = true;

        // Button i shows frame i, so a button's index equals the symbol it stands for.
        for(int i = 0; i < 4; ++i) {
            SpriteAnimation item;
            (item = buttonTemplate.copy()).setFrameIndex(i);
            this.board.setWidgetItem(i, 0, (String)null, item, -1);
        }

        this.board.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
        this.reels = new int[10][3];
    }

    public final void setState(int newState) {
        this.state = newState;
        switch(this.state) {
            // Starts a 20000 ms round with every reel filled and the first button selected.
            case 0:
                this.canvas.showDialog(15, AppCanvas.readString(131075), AppCanvas.readString(196614));
                this.canvas.setTimeLimit(20000);

                for(int i = 0; i < this.reels.length; ++i) {
                    this.spinReel(i);
                }

                this.reelIndex = 0;
                this.winPhase = true;
                this.board.scrollToItem(0);
                this.score = 0;
                break;
            case 1:
                // Only after a right pick, or at the start, is the answered reel refilled and the
                // ring moved on, so the first reel asked is reel 1. After a wrong pick the same
                // reel and target stay.
                if(this.winPhase) {
                    this.spinReel(this.reelIndex);
                    this.reelIndex = ++this.reelIndex % this.reels.length;
                    int sum = 0;

                    for(int j = 0; j < this.reels[this.reelIndex].length; ++j) {
                        sum += this.reels[this.reelIndex][j];
                    }

                    // the expected button depends on the sum of the three distinct symbols
                    switch(sum) {
                        // Three distinct values from 0 to 3 sum to 6 minus the missing one, so
                        // target is the missing symbol; for example, reel 0, 1, 3 sums to 4 and
                        // gives target 2.
                        case 3:
                            this.target = 3;
                            break;
                        case 4:
                            this.target = 2;
                            break;
                        case 5:
                            this.target = 1;
                            break;
                        case 6:
                            this.target = 0;
                            break;
                        default:
                            System.out.println("ERROR **********************");
                    }
                }
                break;
            case 2:
                // Scores the pick now; update then waits for the win or lose animation before
                // asking again.
                if(this.board.selectedIndex == this.target) {
                    this.score += 5;
                    this.canvas.addTime(1500);
                    this.winSprite.setFrameIndex(0);
                    this.holdTicks = 0;
                    this.winPhase = true;
                } else {
                    this.canvas.removeTime(4000);
                    this.loseSprite.setFrameIndex(0);
                    this.winPhase = false;
                }
                break;
            case 3:
                this.canvas.submitScore(this.score);
        }

        this.canvas.clearInput();
        this.refresh();
    }

    // fills the reel with distinct random symbols
    private void spinReel(int reel) {
        // Each slot redraws until it differs from earlier slots; with 3 slots and 4 symbols a free
        // value always exists.
        for(int slot = 0; slot < this.reels[reel].length; ++slot) {
            boolean unique = false;
            int symbol = 0;

            while(!unique) {
                symbol = GameCanvas2.randomInt(4);
                unique = true;

                for(int prev = 0; prev < slot; ++prev) {
                    if(symbol == this.reels[reel][prev]) {
                        unique = false;
                        break;
                    }
                }
            }

            this.reels[reel][slot] = symbol;
        }

    }

    /**
     * Advances one frame of delta ms. Returns 2 when a start request arrives in state 3, and 0
     * otherwise.
     */
    public final int update(int delta) {
        if(this.restartRequested) {
            this.restartRequested = false;
            if(this.state == 0) {
                this.setState(1);
            } else if(this.state == 3) {
                return 2;
            }
        }

        // The buttons and the pick indicator animate in every phase.
        this.board.update(delta);
        this.indicator.advance(delta);
        int result;
        if(this.state == 1) {
            // The clock runs only in state 1, so time spent showing a result is not charged.
            if((result = this.canvas.updateTimer(delta)) == 3) {
                this.setState(3);
            } else if(result == 0 || result == 1) {
                // Makes the current selection the target and shows it as a right pick.
                if(this.canvas.cheatRequested) {
                    this.canvas.cheatRequested = false;
                    this.target = this.board.selectedIndex;
                    this.setState(2);
                }

                // lastKey 0 or bit 16 submits. Bits 1 and 2 move between buttons using the
                // keypad codes for 4 and 6.
                if(this.canvas.lastKey == 0 || (this.canvas.keyState & 16) != 0) {
                    this.setState(2);
                } else if((this.canvas.keyState & 1) != 0) {
                    this.board.handleKey(52, 0);
                } else if((this.canvas.keyState & 2) != 0) {
                    this.board.handleKey(54, 0);
                }

                this.canvas.clearInput();
            }
        } else if(this.state == 2) {
            // The selection cannot move in state 2, so this gives the same answer as the check in
            // setState(2).
            if(this.board.selectedIndex == this.target) {
                // A win waits for its animation to finish plus over 500 ms of holdTicks, the time
                // the slide in paint takes. Each animation is advanced after its check, so its end
                // is seen one frame later.
                if(this.winSprite.isFinished()) {
                    this.holdTicks += delta;
                    if(this.holdTicks > 500) {
                        this.setState(1);
                    }
                }

                this.winSprite.advance(delta);
            } else {
                if(this.loseSprite.isFinished()) {
                    this.setState(1);
                }

                this.loseSprite.advance(delta);
            }
        }

        return 0;
    }

    public final void paint(Graphics graphics) {
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(graphics, 0, 0, width, height, 12314591, 15989992, 2);
        this.titleSprite.setFrameIndex(0);
        // Offset of the symbol from the title's centre, taken from part 0 at frame 0.
        Bounds part = this.titleSprite.findPartById(0);
        int offsetX = part.x;
        part = this.titleSprite.findPartById(0);
        int offsetY = part.y;
        // This is the number of reel rows that fit in the play area. For example, play-area bottom
        // 200, top 20, title height 30 and symbolHeight 24 give 1 + 144 / 24 = 7 rows.
        int rows = 1 + (this.canvas.getPlayAreaBottom() - this.canvas.getPlayAreaTop() - 6 - this.titleSprite.getBoundsHeight()) / this.symbolHeight;
        if(this.state == 1 || this.state == 2) {
            // y of the bottom row, holding the current reel; each later row is drawn higher.
            int y = this.canvas.getPlayAreaBottom() - 4 - this.titleSprite.getBoundsHeight();
            int reel = this.reelIndex;

            // The extra row numbered rows is drawn only during a win slide, so a reel comes in
            // from above.
            for(int row = 0; row < rows + 1; ++row) {
                int shift = 0;
                // after a win the rows slide down while holdTicks runs to 500
                if(this.state == 2 && this.winPhase) {
                    // At holdTicks 500, each row's shift equals the gap to the row below it, so it
                    // ends where that row was; row 0 drops by half the height above the soft keys.
                    if(row == 0) {
                        shift = (height >> 1) * this.holdTicks / 500;
                    } else if(rows > 1 && row == 1) {
                        shift = this.symbolHeight * 3 / 2 * this.holdTicks / 500;
                    } else if(row == rows) {
                        shift = (this.canvas.getPlayAreaTop() + (this.symbolHeight << 1)) * this.holdTicks / 500;
                    } else {
                        shift = this.symbolHeight * this.holdTicks / 500;
                    }
                } else if(row == rows) {
                    continue;
                }

                this.titleSprite.setFrameIndex(this.reels[reel][0]);
                this.titleSprite.draw(graphics, width >> 1, y + shift);
                this.symbolSprites[this.reels[reel][2]].setFrameIndex(this.reels[reel][1]);
                this.symbolSprites[this.reels[reel][2]].draw(graphics, (width >> 1) + offsetX, y + offsetY + shift);
                // The bottom row carries the pick indicator while waiting, and otherwise the win
                // or lose animation.
                if(row == 0) {
                    if(this.state == 1) {
                        this.indicator.draw(graphics, width >> 1, y);
                    } else if(this.winPhase) {
                        this.winSprite.draw(graphics, width >> 1, y);
                    } else {
                        this.loseSprite.draw(graphics, width >> 1, y);
                    }
                }

                // The gap above the bottom row is 1.5 rows, and above the last counted row it also
                // spans the play area's top plus two rows.
                if(rows > 1 && row == 0) {
                    y -= this.symbolHeight * 3 / 2;
                } else if(row == rows - 1) {
                    y -= this.canvas.getPlayAreaTop() + (this.symbolHeight << 1);
                } else {
                    y -= this.symbolHeight;
                }

                // Walks up the ring from the current reel, wrapping from 9 to 0.
                ++reel;
                reel %= this.reels.length;
            }

            this.board.paint(graphics);
        }

    }

    /**
     * Resets soft keys for the current phase: state 1 resets the button row, and state 2 sets one
     * soft key.
     */
    public final void refresh() {
        AppCanvas.resetSoftKeys();
        switch(this.state) {
            case 1:
                this.board.reset(true);
                return;
            case 2:
                AppCanvas.setSoftKey(9, 0);
            default:
        }
    }

    public final void requestStart() {
        this.restartRequested = true;
    }

    public final int getInputFlags() {
        // Returns flag value 5 while picking or showing a result, and 0 otherwise.
        return this.state == 1 || this.state == 2?5:0;
    }

    /**
     * Frees the sprites and the button menu made in load; load must run again before the object is
     * used.
     */
    public final void release() {
        this.titleSprite.release();

        for(int i = 0; i < this.symbolSprites.length; ++i) {
            this.symbolSprites[i].release();
        }

        this.titleSprite.release();
        this.indicator.release();
        this.winSprite.release();
        this.loseSprite.release();
        this.board.release();
    }
}
