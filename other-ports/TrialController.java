/*
 * Runs a trial gate: at construction it reads a link (property 10), a timeout in seconds (property
 * 11) and a launch limit (property 12), and it counts launches in a one-byte record. Each call to
 * advance lazily builds three Display screens, shows the one at menuIndex, then polls it and maps
 * the chosen action code to an exit result, opening the link or closing the midlet. handleKey
 * switches which screen advance shows next. Without property 10, handleKey returns false, advance
 * returns 2 and getLinkUrl returns null.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {
    Display currentMenu;
    private Display[] menus;
    private String link;
    int menuIndex = 0;
    int extra;
    int timeoutMs;
    boolean exitRequested;
    private int count;
    private int limit;
    private boolean linkAllowed;
    boolean hasLink;
    boolean finished;

    public TrialController() {
        // A null property clears hasLink, which disables the whole gate; the value "nolink" keeps
        // the gate but clears linkAllowed, which removes the link actions from screens 1 and 2.
        this.link = GameUtil.getProperty(10);
        this.hasLink = this.link != null;
        this.linkAllowed = !"nolink".equals(this.link);
        String val = GameUtil.getProperty(11);
        if (val != null) {
            // Seconds become milliseconds, e.g. "30" gives 30000; a non-numeric value makes
            // parseInt throw out of the constructor.
            this.timeoutMs = Integer.parseInt(val) * 1000;
        }
        val = GameUtil.getProperty(12);
        if (val != null) {
            this.limit = Integer.parseInt(val);
            if (this.limit != 0) {
                // launch counter kept in the "pc" record
                byte[] rs;
                if ((rs = GameUtil.loadRecord("pc")) != null) {
                    // The counter lives in one signed byte, so it reads back as -128..127 and the
                    // cast below keeps only the low 8 bits.
                    this.count = rs[0];
                } else {
                    rs = new byte[1];
                }
                ++this.count;
                rs[0] = (byte) this.count;
                GameUtil.saveRecord("pc", rs, 1);
                // With a limit of 3, launches 1 to 3 open on screen 0 and the fourth (count 4)
                // opens on screen 1; a limit of 0 never counts.
                if (this.count > this.limit) {
                    this.menuIndex = 1;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!this.hasLink) {
            return false;
        }
        // Key 2 returns to the screen the launch count selects, and key 4 jumps to screen 2;
        // returning true marks the key as consumed.
        if (key == 2) {
            GameUtil.clearState();
            if (this.count > this.limit) {
                this.menuIndex = 1;
            } else {
                this.menuIndex = 0;
            }
            return true;
        }
        if (key == 4) {
            this.exitRequested = false;
            this.menuIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * The parameter shadows the field: it only goes to poll, while the field picks the screen.
     */
    public final int advance(int menuIndex) {
        if (!this.hasLink) {
            return 2;
        }
        if (this.finished) {
            return 0;
        }
        int advanceResult = 0;
        if (this.menus == null) {
            this.buildMenus();
        }
        // When the screen changes (first call, a key press, or a reset), that tick only activates
        // the new screen, and polling starts on the next call.
        if (this.currentMenu == null || this.currentMenu != this.menus[this.menuIndex]) {
            (this.currentMenu = this.menus[this.menuIndex]).activate(true);
        } else {
            int[] evt;
            if ((evt = this.currentMenu.poll(menuIndex)) != null) {
                // evt[1] carries the action code that buildMenus stored in the screen's actions
                // slots: 1 and 5 exit, 24 opens the link, 6 ends the app.
                if (evt[1] == 1) {
                    this.exitRequested = true;
                    advanceResult = 4;
                } else if (evt[1] == 24) {
                    AppHost.openUrl(this.link);
                    this.finished = true;
                } else if (evt[1] == 5) {
                    this.exitRequested = true;
                    advanceResult = 4;
                } else if (evt[1] == 6) {
                    this.finished = true;
                }
            }
        }
        // After an exit, menus is dropped so the next call rebuilds it and starts again from
        // screen 0.
        if (advanceResult != 0) {
            this.menuIndex = 0;
            GameUtil.closeDialog();
            this.currentMenu = null;
            this.menus = null;
        }
        // finished stays set, so later calls return 0 at once; any exception from destroyApp is
        // ignored.
        if (this.finished) {
            try {
                AppHost.midlet.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return advanceResult;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String s = GameUtil.getString(166);
        String s2;
        if (this.limit > 0) {
            // Remaining launches are limit - count + 1, e.g. limit 5 and count 2 show "4".
            s = s + "\\n" + GameUtil.formatText(GameUtil.getString(167),
                    new String[]{"" + (this.limit - this.count + 1)});
            if (this.count > this.limit) {
                s2 = GameUtil.getString(168);
            } else {
                s2 = GameUtil.getString(169);
            }
        } else {
            s2 = GameUtil.getString(169);
        }
        String s3;
        String s4;
        // When the link is allowed, string 40 is appended to screen 1 and string 43 fills screen
        // 2; otherwise string 171 serves as both the appended line and screen 2's text.
        if (this.linkAllowed) {
            GameUtil.sendEvent(24, 170, null, 0);
            s3 = s2 + "\\n" + GameUtil.getString(40);
            s4 = GameUtil.getString(43);
        } else {
            s4 = GameUtil.getString(171);
            s3 = s2 + "\\n" + s4;
        }
        this.menus = new Display[3];
        String s5 = GameUtil.getString(172);
        this.menus[0] = new Display();
        this.menus[0].setStyle(1, 2, 0);
        this.menus[0].setTitle(s5, null, 1);
        this.menus[0].addText(1, 1, s, (Image[]) null, 0);
        // Slot 0 of screen 0 holds action 1, so confirming there makes advance return 4.
        this.menus[0].actions[0] = 1;
        this.menus[0].setCommands(GameUtil.okCommand(), GameUtil.backCommand(), false);
        this.menus[1] = new Display();
        this.menus[1].setStyle(1, 2, 0);
        this.menus[1].setTitle(s5, null, 1);
        this.menus[1].addText(1, 1, s3, (Image[]) null, 0);
        if (this.linkAllowed) {
            this.menus[1].actions[0] = 24;
        }
        this.menus[1].actions[1] = 6;
        this.menus[1].setCommands(GameUtil.okCommand(), GameUtil.backCommand(), false);
        this.menus[2] = new Display();
        this.menus[2].setStyle(1, 2, 0);
        this.menus[2].setTitle(s5, null, 1);
        this.menus[2].addText(1, 1, s4, (Image[]) null, 0);
        if (this.linkAllowed) {
            this.menus[2].actions[0] = 24;
        }
        // Before the limit is passed, screen 2's second action is 5 (exit and return 4); after it,
        // 6 ends the app.
        if (this.count > this.limit) {
            this.menus[2].actions[1] = 6;
        } else {
            this.menus[2].actions[1] = 5;
        }
        this.menus[2].setCommands(GameUtil.okCommand(), GameUtil.backCommand(), false);
    }

    public final String getLinkUrl() {
        if (!this.hasLink) {
            return null;
        }
        // The text comes from string 42, not from the link field that openUrl uses.
        return GameUtil.getString(42);
    }
}
