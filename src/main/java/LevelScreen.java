/*
 * Runs a timed memory round: several picker frames are scattered around the screen centre and
 * shown for a while, then one is hidden under the option sprite and the player picks its frame
 * from an icon menu of groupSize choices. setState builds each round and scores the pick, update
 * advances time and input each frame, and paint draws from positions and values filled by layout.
 * State 0 shows the intro, 1 shows the items, 2 asks, 3 plays the outcome before the next round,
 * and 4 ends the game when time runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen
{
    GameCanvas2 canvas;

    int state;
    public int score;
    boolean pending;

    SpriteAnimation picker;
    SpriteAnimation option;
    SpriteAnimation retry;
    SpriteAnimation confirm;

    /**
     * Items shown per round: 3 at start and at most 16, though layout may lower it when the items
     * do not fit.
     */
    int count;
    /**
     * Right answers since count last grew; at 3 it resets and count grows.
     */
    int offset;
    /**
     * Choices offered in state 2: 3 at start and at most 5, which matches the length of selection
     * and the menu's rows.
     */
    int groupSize;
    /**
     * Right answers since groupSize last grew; at 5 it resets.
     */
    int phase;

    /**
     * Frame index of each shown item; the first count entries differ from each other.
     */
    int[] values = new int[16];
    /**
     * Frames offered as choices; all differ from the shown frames except the one at target.
     */
    private int[] selection = new int[5];

    /**
     * The shown item that is hidden and asked about in state 2.
     */
    int index;
    /**
     * Centre of each item as x and y; layout parks the unused entries far to the right.
     */
    int[][] positions = new int[16][2];

    MenuList menu;

    /**
     * Menu row holding the hidden item's frame, compared with the menu's selection to score the
     * pick.
     */
    int target;
    /**
     * Viewing time for state 1: 8000 at start, dropping by 200 per right answer down to 3000.
     */
    int timeout;

    /**
     * Viewing time left in the current state 1, reduced by each update's delta.
     */
    int delay;
    /**
     * Space kept free above the play area's bottom edge when items are placed.
     */
    int margin;

    public LevelScreen(final GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void load() {
        this.picker = new SpriteAnimation(ImageCache.createSprite(917616, false), false);
        this.option = new SpriteAnimation(ImageCache.createSprite(917617, false), true);
        this.retry = new SpriteAnimation(ImageCache.createSprite(917618, false), false);
        this.confirm = new SpriteAnimation(ImageCache.createSprite(917619, false), false);
        this.menu = new MenuList();
        this.menu.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 5, 3);
        this.menu.setStyle(MenuList.STYLE_FRAME);
        this.menu.pressKeys[0] = 0;
        this.menu.pressKeys[1] = 9;
        this.menu.disabled = true;
        this.margin = 0;
        // margin ends as the largest quarter of any item frame's height
        for (int i = 0; i < this.picker.getFrameCount(); ++i) {
            this.picker.setFrameIndex(i);
            final int size = this.picker.findPartById(0).height >> 2;
            if (this.margin < size) {
                this.margin = size;
            }
        }
    }

    /**
     * Stores the state and runs its entry work, then clears input and updates the soft keys.
     */
    public final void setState(final int state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                // State 0 starts a 60000 limit and returns every difficulty value to its starting
                // level.
                this.canvas.showDialog(7, AppCanvas.readString(65545), AppCanvas.readString(196614));
                this.canvas.setTimeLimit(60000);
                this.count = 3;
                this.offset = 0;
                this.groupSize = 3;
                this.phase = 0;
                this.timeout = 8000;
                this.score = 0;
                break;
            }
            case 1: {
                // Pick distinct frames for the items to remember
                for (int i = 0; i < this.count; ++i) {
                    int val = 0;
                    boolean dup = true;
                    while (dup) {
                        // Draws again until the frame differs from every earlier pick, so the loop
                        // ends only if the picker has at least count frames.
                        val = GameCanvas2.randomInt(this.picker.getFrameCount());
                        dup = false;
                        for (int j = 0; j < i; ++j) {
                            dup = (this.values[j] == val);
                            if (dup) {
                                break;
                            }
                        }
                    }
                    this.values[i] = val;
                }
                // layout may lower count, after which values beyond the new count are ignored.
                this.layout();
                this.delay = this.timeout;
                break;
            }
            case 2: {
                // The items are laid out afresh, so the question shows them at new positions.
                this.layout();
                // Chosen after layout, so it falls within count even if layout lowered it.
                this.index = GameCanvas2.randomInt(this.count);
                // Fill the choices with frames not shown before, then hide one shown frame among them
                for (int k = 0; k < this.groupSize; ++k) {
                    int val = 0;
                    boolean dup = true;
                    while (dup) {
                        // A frame is kept only if it is in neither values nor the earlier choices,
                        // so the picker needs at least count + groupSize frames for this to end.
                        val = GameCanvas2.randomInt(this.picker.getFrameCount());
                        dup = false;
                        for (int j = 0; j < this.count; ++j) {
                            dup = (this.values[j] == val);
                            if (dup) {
                                break;
                            }
                        }
                        if (!dup) {
                            for (int j = 0; j < k; ++j) {
                                dup = (this.selection[j] == val);
                                if (dup) {
                                    break;
                                }
                            }
                        }
                        if (!dup) {
                            this.selection[k] = val;
                        }
                    }
                }
                // One random row gets the hidden item's frame, so exactly one choice is right; for
                // example, groupSize 3 with target 1 gives new, shown, new.
                this.target = GameCanvas2.randomInt(this.groupSize);
                this.selection[this.target] = this.values[this.index];
                // All five rows are cleared before refilling, so no row from an earlier, larger
                // group stays after a restart.
                for (int k = 0; k < 5; ++k) {
                    this.menu.removeItem(k);
                }
                for (int k = 0; k < this.groupSize; ++k) {
                    final SpriteAnimation copy = this.picker.copy();
                    copy.setFrameIndex(this.selection[k]);
                    this.menu.setWidgetItem(k, 0, null, copy, -1);
                }
                this.menu.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                this.menu.scrollToItem(0);
                break;
            }
            case 3: {
                // A right pick scores 5 and adds 5000; a wrong one removes 5000. Either way the
                // matching animation is rewound.
                if (this.menu.selectedIndex == this.target) {
                    this.score += 5;
                    this.canvas.addTime(5000);
                    this.confirm.setFrameIndex(0);
                    break;
                }
                this.canvas.removeTime(5000);
                this.retry.setFrameIndex(0);
                break;
            }
            case 4: {
                // State 4 submits the final score once, on entry.
                this.canvas.submitScore(this.score);
                break;
            }
        }
        this.canvas.clearInput();
        this.updateMenu();
    }

    // Places each item on a circle around the screen centre, widening the circle until
    // it fits on screen without overlapping the others; drops an item after repeated failures.
    private void layout() {
        final int width = AppCanvas.getScreenWidth();
        final int height = AppCanvas.getSoftKeyTop();
        boolean done = false;
        int retries = 0;
        while (!done) {
            done = true;
            for (int i = 0; i < this.positions.length; ++i) {
                // Every entry is parked a hundred screen widths to the right, so items not yet
                // placed cannot collide with the one being placed.
                this.positions[i][0] = AppCanvas.getScreenWidth() * 100;
                this.positions[i][1] = 0;
            }
            GameCanvas2.randomInt(this.count);
            int i = 0;
        placing:
            while (i < this.count) {
                // The circle starts at a sixth of the picker width and grows by the same step; for
                // example, a width of 60 gives radii 10, 20, 30 and so on, until one passes half
                // the screen width.
                int radius = this.picker.getBoundsWidth() / 6;
                boolean noCollision = false;
            searching:
                while (!noCollision) {
                    // Starting from a random angle, 36 angles 10 degrees apart are tried on each
                    // circle.
                    int j = GameCanvas2.randomInt(360);
                    int k = 0;
                    while (k < 360) {
                        // The sine and cosine products are shifted right by 12, which divides them
                        // by 4096 before they are added to the centre.
                        this.positions[i][0] = ((width >> 1) + (ImageCache.cos(j) * radius >> 12));
                        this.positions[i][1] = ((height >> 1) + (ImageCache.sin(j) * radius >> 12));
                        this.picker.setFrameIndex(this.values[i]);
                        // Part 0 of the frame gives the box used for fitting; without that part,
                        // the whole sprite box around its offset is used.
                        Bounds bounds = this.picker.findPartById(0);
                        if (bounds == null) {
                            bounds = new Bounds(-this.picker.getOffsetX(), -this.picker.getOffsetY(), this.picker.getBoundsWidth(), this.picker.getBoundsHeight(), 0);
                        }
                        // The box must stay 2 pixels inside each side of the screen and lie
                        // between the play area's top and its bottom minus margin.
                        boolean bounding = (this.positions[i][0] + bounds.x - 2 < 0) || (this.positions[i][0] + bounds.x + bounds.width + 2 > AppCanvas.getScreenWidth()) || this.positions[i][1] + bounds.y < this.canvas.getPlayAreaTop() || this.positions[i][1] + bounds.y + bounds.height > this.canvas.getPlayAreaBottom() - this.margin;
                        for (int l = 0; l < this.count && !bounding; ++l) {
                            if (l != i) {
                                this.picker.setFrameIndex(this.values[l]);
                                Bounds bounds2 = this.picker.findPartById(0);
                                if (bounds2 == null) {
                                    bounds2 = new Bounds(-this.picker.getOffsetX(), -this.picker.getOffsetY(), this.picker.getBoundsWidth(), this.picker.getBoundsHeight(), 0);
                                }
                                // Two items collide when their boxes, each grown by 2 on the left
                                // and top and by 4 on the right and bottom, intersect.
                                if (this.positions[i][0] + bounds.x + bounds.width + 4 > this.positions[l][0] + bounds2.x - 2 && this.positions[i][0] + bounds.x - 2 < this.positions[l][0] + bounds2.x + bounds2.width + 4 && this.positions[i][1] + bounds.y + bounds.height + 4 > this.positions[l][1] + bounds2.y - 2 && this.positions[i][1] + bounds.y - 2 < this.positions[l][1] + bounds2.y + bounds2.height + 4) {
                                    bounding = true;
                                }
                            }
                        }
                        if (!bounding) {
                            noCollision = true;
                            // A free spot ends the search for this item.
                            continue searching;
                        }
                        j = (j + 10) % 360;
                        k += 10;
                    }
                    // Once the circle passes half the screen width, this item has no place left to
                    // try.
                    if ((radius += this.picker.getBoundsWidth() / 6) > width >> 1) {
                        break;
                    }
                }
                // A failed item restarts the whole layout, and every fifth failure drops one item;
                // for example, count 6 becomes 5 and placing starts again.
                if (!noCollision) {
                    ++retries;
                    if (retries >= 5) {
                        --this.count;
                        retries = 0;
                    }
                    done = false;
                    break placing;
                }
                ++i;
            }
        }
    }

    /**
     * Resets the soft keys. State 1 gets keys 1 and 9 by falling through into case 3, state 3 gets
     * key 9 alone, and state 2 resets the menu.
     */
    public final void updateMenu() {
        AppCanvas.resetSoftKeys();
        switch (this.state) {
            case 1: {
                AppCanvas.setSoftKey(1, 0);
            }
            case 3: {
                AppCanvas.setSoftKey(9, 0);
                break;
            }
            case 2: {
                this.menu.reset(true);
                break;
            }
        }
    }

    /**
     * State 1 shows the items until delay runs out, soft key 1 or fire; state 2 takes the choice;
     * state 3 plays the outcome, and each right answer makes the next rounds harder.
     */
    public final int update(final int delta) {
        if (this.pending) {
            this.pending = false;
            if (this.state == 0) {
                this.setState(1);
            } else if (this.state == 4) {
                // The only path that returns 2, taken once pending is seen after the game ended;
                // every other path returns 0.
                return 2;
            }
        }
        // The menu is updated every frame, whatever the state.
        this.menu.update(delta);
        if (this.state != 1 && this.state != 2) {
            if (this.state == 3) {
                // The outcome animation plays until it finishes, then the next round starts; only
                // a right answer raises the difficulty.
                if (this.menu.selectedIndex == this.target) {
                    this.confirm.advance(delta);
                    if (this.confirm.isFinished()) {
                        // Every third right answer adds an item to remember, up to 16, and every
                        // fifth a choice, up to 5; the viewing time drops by 200 ms to 3000.
                        if (++this.offset >= 3) {
                            this.offset = 0;
                            if (this.count < 16) {
                                ++this.count;
                            }
                        }
                        if (++this.phase >= 5) {
                            this.phase = 0;
                            if (this.groupSize < 5) {
                                ++this.groupSize;
                            }
                        }
                        // Starting from 8000, 25 right answers bring the viewing time down to the
                        // 3000 floor.
                        this.timeout -= 200;
                        if (this.timeout < 3000) {
                            this.timeout = 3000;
                        }
                        this.setState(1);
                    }
                } else {
                    this.retry.advance(delta);
                    if (this.retry.isFinished()) {
                        this.setState(1);
                    }
                }
            }
        } else {
            // Time and input run only in states 1 and 2; a result of 3 means time is up and ends
            // the game.
            final int result = this.canvas.updateTimer(delta);
            if (result == 3) {
                this.setState(4);
            } else if (result == 0 || result == 1) {
                if (this.state == 1) {
                    this.delay -= delta;
                    // Soft key 1 or fire skips the rest of the viewing time.
                    if (this.delay < 0 || this.canvas.lastKey == 1 || (this.canvas.keyState & 16) != 0) {
                        this.setState(2);
                    }
                } else if (this.state == 2) {
                    // The cheat makes the current choice the right one.
                    if (this.canvas.cheatRequested) {
                        this.canvas.cheatRequested = false;
                        this.target = this.menu.selectedIndex;
                        this.setState(3);
                    }
                    // Soft key 0 or fire takes the choice; left and right move through the menu.
                    if (this.canvas.lastKey != 0 && (this.canvas.keyState & 16) == 0) {
                        if ((this.canvas.keyState & 1) != 0) {
                            this.menu.handleKey(52, 0);
                        } else if ((this.canvas.keyState & 2) != 0) {
                            this.menu.handleKey(54, 0);
                        }
                    } else {
                        this.setState(3);
                    }
                }
                // Input is cleared only when the timer let it through.
                this.canvas.clearInput();
            }
            // The option sprite animates in both states, though only state 2 draws it.
            this.option.advance(delta);
        }
        return 0;
    }

    /**
     * In state 2 the asked item shows the option sprite in place of its frame; in state 3 the
     * outcome is drawn on it.
     */
    public final void paint(final Graphics graphics) {
        // The fill covers the area above the soft keys; states 0 and 4 draw nothing more.
        graphics.setColor(7518152);
        graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
        if (this.state != 1 && this.state != 2 && this.state != 3) {
            return;
        }
        // The outcome is drawn at the asked item's centre before the items, so they paint over it.
        if (this.state == 3) {
            if (this.menu.selectedIndex == this.target) {
                this.confirm.draw(graphics, this.positions[this.index][0], this.positions[this.index][1]);
            } else {
                this.retry.draw(graphics, this.positions[this.index][0], this.positions[this.index][1]);
            }
        }
        // Only the first count items are drawn, which are the ones layout placed.
        for (int i = 0; i < this.count; ++i) {
            if (this.state == 2 && i == this.index) {
                this.option.draw(graphics, this.positions[i][0], this.positions[i][1]);
            } else {
                this.picker.setFrameIndex(this.values[i]);
                this.picker.draw(graphics, this.positions[i][0], this.positions[i][1]);
            }
        }
        if (this.state == 2) {
            this.menu.paint(graphics);
        }
    }

    public final void requestStart() {
        this.pending = true;
    }

    public final int getInputFlags() {
        return this.state == 2 ? 5 : 0;
    }

    /**
     * Frees every sprite and the menu made in load.
     */
    public final void release() {
        this.picker.release();
        this.option.release();
        this.retry.release();
        this.confirm.release();
        this.menu.release();
    }
}
