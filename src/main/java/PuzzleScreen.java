/*
 * Runs a fitting puzzle: a middle piece with runs of blocks on both sides sits between two walls
 * that carry runs of their own, and the player slides the piece toward the side where every row's
 * wall run and piece run sum to 4. generate builds one such set, and nextRound rotates three sets
 * through the current, next and newest fields, so the next set can rise in below the current one.
 * update moves through the phases (0 intro, 1 choose, 2 slide, 3 result, 4 submit score), and
 * paint draws through drawRow.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
    GameCanvas2 game;
    int state;
    public int score;
    boolean hasPending;
    SpriteAnimation[] tiles;
    int round;
    boolean bonusActive;
    /**
     * Current set: per-row run lengths for the left wall, the right wall and the piece's left
     * (upper) and right (lower) sides, with savedRowCount rows.
     */
    private int[] leftCounts;
    private int[] rightCounts;
    private int[] upperCounts;
    private int[] lowerCounts;
    boolean prevReversed;
    private int savedRowCount;
    /**
     * Next set, which rises in during the result; prevFlag and prevRowCount belong to it.
     */
    private int[] prevLeftCounts;
    private int[] prevRightCounts;
    private int[] prevUpperCounts;
    private int[] prevLowerCounts;
    private boolean prevFlag;
    private int prevRowCount;
    private int[] altLeftCounts;
    private int[] altRightCounts;
    private int[] altUpperCounts;
    private int[] altLowerCounts;
    private boolean reversed;
    private int rowCount;
    boolean hasTimer;
    int timerCount;
    /**
     * Width in pixels of one block, read when the game starts.
     */
    int expectedScore;
    boolean timerExpired;
    /**
     * Signed number of blocks the piece slides, negative toward the left; timerCount times the
     * slide and the result in milliseconds.
     */
    int counter;

    private void generate(int difficulty) {
        // Sets have 5, 6 or 7 rows, and each row's correct runs split 4 at random between upper
        // and lower.
        int count = difficulty == 2 ? 7 : difficulty == 1 ? 6 : 5;
        int[] upper = new int[count];
        int[] lower = new int[count];
        for (int idx = 0; idx < count; ++idx) {
            upper[idx] = GameCanvas2.randomInt(5);
            lower[idx] = 5 - upper[idx] - 1;
        }
        boolean found = false;
        int[] first = new int[count];
        int[] second = new int[count];
        int maxDiff = difficulty == 2 ? 1 : difficulty == 1 ? 2 : 4;
        // The other side pairs a random run with a second one mirrored as 4 minus itself, so its
        // row sums to 4 plus the difference of the two draws: 3 and 1 give 3 + 3 = 6. Draws repeat
        // until the total difference is from 1 up to maxDiff, so at least one row is wrong and
        // harder sets miss by less.
        while (!found) {
            int sum = 0;
            for (int j = 0; j < count; ++j) {
                first[j] = GameCanvas2.randomInt(5);
                second[j] = GameCanvas2.randomInt(5);
                if (first[j] > second[j]) {
                    sum += first[j] - second[j];
                } else {
                    sum += second[j] - first[j];
                }
                second[j] = 5 - second[j] - 1;
            }
            if (sum <= 0 || sum > maxDiff) continue;
            found = true;
        }
        reversed = GameCanvas2.randomInt(2) != 1;
        rowCount = count;
        // reversed puts the correct runs on the left wall and the upper side; otherwise they go on
        // the right wall and the lower side.
        if (reversed) {
            altLeftCounts = lower;
            altUpperCounts = upper;
            altRightCounts = second;
            altLowerCounts = first;
        } else {
            altLeftCounts = second;
            altUpperCounts = first;
            altRightCounts = lower;
            altLowerCounts = upper;
        }
    }

    final void nextRound(int difficulty) {
        // The current set takes the next one, the next takes the newest, and a new newest is
        // generated, so a set built here is played two rounds later.
        rightCounts = prevRightCounts;
        leftCounts = prevLeftCounts;
        lowerCounts = prevLowerCounts;
        upperCounts = prevUpperCounts;
        prevReversed = prevFlag;
        savedRowCount = prevRowCount;
        prevRightCounts = altRightCounts;
        prevLeftCounts = altLeftCounts;
        prevLowerCounts = altLowerCounts;
        prevUpperCounts = altUpperCounts;
        prevFlag = reversed;
        prevRowCount = rowCount;
        this.generate(difficulty);
        ++round;
    }

    public PuzzleScreen(GameCanvas2 game) {
        this.game = game;
    }

    // tiles 0, 1 and 2: the left wall, the middle piece and the right wall; frame 0 plays, 1 right, 2 wrong
    public final void load() {
        this.tiles = new SpriteAnimation[3];
        this.tiles[0] = new SpriteAnimation(ImageCache.createSprite(917872, false), false);
        this.tiles[1] = new SpriteAnimation(ImageCache.createSprite(917873, false), false);
        this.tiles[2] = new SpriteAnimation(ImageCache.createSprite(917874, false), false);
    }

    public final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                this.game.showDialog(23, AppCanvas.readString(0x20009), AppCanvas.readString(0x30006));
                this.game.setTimeLimit(60000);
                this.round = 0;
                // Three sets are built and shifted so that current, next and newest are all filled
                // before play, and round ends at 1.
                this.generate(0);
                this.prevRightCounts = this.altRightCounts;
                this.prevLeftCounts = this.altLeftCounts;
                this.prevLowerCounts = this.altLowerCounts;
                this.prevUpperCounts = this.altUpperCounts;
                this.prevFlag = this.reversed;
                this.prevRowCount = this.rowCount;
                this.generate(0);
                this.nextRound(0);
                this.bonusActive = false;
                this.hasTimer = false;
                this.timerExpired = false;
                // Frame 0 is set first so that the block width is measured on that frame.
                this.tiles[0].setFrameIndex(0);
                this.expectedScore = this.tiles[0].findPartById(0).width;
                this.score = 0;
                break;
            }
            case 3: {
                // A correct choice gives 2 points and 2 seconds; a wrong one removes 5 seconds.
                if (this.bonusActive) {
                    this.score += 2;
                    this.game.addTime(2000);
                    break;
                }
                this.game.removeTime(5000);
                break;
            }
            case 4: {
                this.game.submitScore(this.score);
            }
        }
        this.game.clearInput();
        this.refresh();
    }

    final void drawRow(Graphics graphics, int side, int x, int y, int offsetX, int packed, int frame) {
        int rowIdx;
        // packed holds three 4-bit tile indices for the left wall, the piece and the right wall;
        // paint's 0x012 gives tiles 0, 1 and 2.
        int hi = (packed & 3840) >> 8;
        int mid = (packed & 240) >> 4;
        int lo = packed & 15;
        this.tiles[hi].setFrameIndex(frame);
        this.tiles[mid].setFrameIndex(frame);
        this.tiles[lo].setFrameIndex(frame);
        int[] leftCounts = null;
        int[] rightCounts = null;
        int[] upperCounts = null;
        int[] lowerCounts = null;
        int rows = 0;
        if (side == 0) {
            leftCounts = this.leftCounts;
            rightCounts = this.rightCounts;
            upperCounts = this.upperCounts;
            lowerCounts = this.lowerCounts;
            rows = this.savedRowCount;
        } else if (side == 1) {
            leftCounts = this.prevLeftCounts;
            rightCounts = this.prevRightCounts;
            upperCounts = this.prevUpperCounts;
            lowerCounts = this.prevLowerCounts;
            rows = this.prevRowCount;
        } else {
            leftCounts = this.altLeftCounts;
            rightCounts = this.altRightCounts;
            upperCounts = this.altUpperCounts;
            lowerCounts = this.altLowerCounts;
            rows = this.rowCount;
        }
        // Block size and base offset are read from frame 0 of the piece, and then the requested
        // frame is restored, so the layout does not move with the result frame.
        this.tiles[mid].setFrameIndex(0);
        Bounds bounds = this.tiles[mid].findPartById(0);
        int cell = bounds.width;
        int baseX = this.tiles[mid].findPartById(0).x;
        int baseY = this.tiles[mid].findPartById(0).y;
        this.tiles[mid].setFrameIndex(frame);
        // the row starts ten cells left of the given x
        int startX = x - ((cell << 3) + (cell << 1));
        // With 16-pixel blocks, the left wall sits at x - 160, the right wall at x + 160, and the
        // first row starts 40 pixels above y.
        int startY = y - (cell >> 1) * 5;
        for (rowIdx = 0; rowIdx < rows; ++rowIdx) {
            this.tiles[hi].draw(graphics, baseX + startX, baseY + startY + rowIdx * cell);
            int k = 0;
            // Each run has up to four blocks: wall runs grow inward from the walls, piece runs
            // grow outward from the centre block, and only piece blocks take offsetX. Nine columns
            // lie between each wall and the centre.
            while (k < 4) {
                if (leftCounts[rowIdx] > k) {
                    this.tiles[hi].draw(graphics, baseX + startX + cell + cell * k, baseY + startY + rowIdx * cell);
                }
                if (upperCounts[rowIdx] > k) {
                    this.tiles[mid].draw(graphics, baseX + x - (cell + cell * k) + offsetX, baseY + startY + rowIdx * cell);
                }
                this.tiles[mid].draw(graphics, baseX + x + offsetX, baseY + startY + rowIdx * cell);
                if (lowerCounts[rowIdx] > k) {
                    this.tiles[mid].draw(graphics, baseX + x + (cell + cell * k) + offsetX, baseY + startY + rowIdx * cell);
                }
                if (rightCounts[rowIdx] > k) {
                    this.tiles[lo].draw(graphics, baseX + x + cell * 10 - (cell + cell * k), baseY + startY + rowIdx * cell);
                }
                ++k;
            }
            this.tiles[lo].draw(graphics, baseX + x + cell * 10, baseY + startY + rowIdx * cell);
        }
    }

    public final void refresh() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            case 1: {
                AppCanvas.setSoftKey(9, 0);
                return;
            }
            case 3: {
                AppCanvas.setSoftKey(9, 0);
            }
        }
    }

    /**
     * State 1 waits for left or right: the middle piece slides to that side in state 2, and it
     * fits there only on the side whose rows all sum to 4. State 3 shows the result while the
     * next set scrolls up.
     */
    public final int update(int dt) {
        // requestStart is consumed once: it leaves the intro, or in the final phase it makes
        // update return 2.
        if (this.hasPending) {
            this.hasPending = false;
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 4) {
                return 2;
            }
        }

        if (this.state == 1) {
            int code = this.game.updateTimer(dt);
            if (code == 3) {
                this.setState(4);
            } else if (code == 0 || code == 1) {
                // prevReversed marks the current set whose left side holds the rows that sum to 4
                int side = 0;
                if (this.game.cheatRequested) {
                    this.game.cheatRequested = false;
                    // The cheat picks the side whose rows sum to 4.
                    side = this.prevReversed ? -1 : 1;
                } else if ((this.game.keyState & 1) != 0) {
                    side = -1;
                } else if ((this.game.keyState & 2) != 0) {
                    side = 1;
                }

                if (side != 0) {
                    this.bonusActive = side == -1 == this.prevReversed;
                    // The piece slides until a row meets the wall: 5 cells on the side that sums to 4.
                    int gap = 9;
                    for (int row = 0; row < this.savedRowCount; ++row) {
                        // Each row leaves 9 minus its wall and piece runs free on that side, and
                        // the piece slides the smallest such gap: left sums of 4, 4 and 5 leave 5,
                        // 5 and 4, so it slides 4 blocks left.
                        int free = side < 0 ? 9 - this.leftCounts[row] - this.upperCounts[row] : 9 - this.rightCounts[row] - this.lowerCounts[row];
                        if (free < gap) {
                            gap = free;
                        }
                    }
                    this.counter = side * gap;
                    this.timerCount = 0;
                    this.setState(2);
                }
                this.game.clearInput();
            }
        } else if (this.state == 2) {
            // The slide lasts 500 ms before the result is scored.
            this.timerCount += dt;
            if (this.timerCount >= 500) {
                this.timerCount = 0;
                this.setState(3);
            }
        } else if (this.state == 3) {
            this.timerCount += dt;
            if (this.timerCount >= 600) {
                // the sets get harder every 5 rounds
                this.nextRound(this.round < 5 ? 0 : this.round < 10 ? 1 : 2);
                // A timer result of 3 here ends the game instead of starting the next choice.
                if (this.game.updateTimer(1) == 3) {
                    this.setState(4);
                } else {
                    this.setState(1);
                }
            }
        }
        return 0;
    }

    public final void paint(Graphics graphics) {
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(graphics, 0, 0, width, height, 12314591, 15989992, 2);
        if (this.state < 1 || this.state > 3) {
            return;
        }
        int top = this.game.getPlayAreaTop();
        int area = this.game.getPlayAreaBottom() - top;
        int y = top + (area >> 1);
        int shift = 0;
        int frame = 0;
        if (this.state == 2) {
            // The shift grows linearly over 500 ms: 5 blocks left at 16 pixels, after 250 ms, give
            // -5 × 16 × 250 / 500 = -40 pixels.
            shift = this.counter * this.expectedScore * this.timerCount / 500;
        } else if (this.state == 3) {
            shift = this.counter * this.expectedScore;
            frame = this.bonusActive ? 1 : 2;
            // The current set rises by the play-area height over 600 ms, and the next set, drawn
            // one play area lower, reaches the centre as the result ends.
            y -= area * this.timerCount / 600;
        }
        this.drawRow(graphics, 0, width >> 1, y, shift, 0x012, frame);
        if (this.state == 3) {
            this.drawRow(graphics, 1, width >> 1, y + area, 0, 0x012, 0);
        }
    }

    public final void requestStart() {
        this.hasPending = true;
    }

    public final int getInputFlags() {
        return this.state == 1 ? 1 : 0;
    }

    public final void release() {
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i].release();
        }
    }
}
