/*
 * Gates the app behind a launch-count and timed trial, driven by app properties 10, 11 and 12 read
 * in the constructor. Property 10 alone decides whether the gate is active, and the launch count
 * is stored in the "pc" record. update builds three one-item MenuList screens on first use and
 * shows the one at menuIndex. It turns their key events into three outcomes: open the link, finish
 * and destroy the midlet, or return 4 with exitPending set. onCommand only picks which screen
 * update shows next.
 */
import javax.microedition.lcdui.Image;

public final class Countdown implements Runnable {
    /**
     * The screen shown last. update compares it by identity with menus[menuIndex] to detect that
     * the index changed.
     */
    MenuList currentMenu;
    /**
     * Three screens built by buildMenus on first update, and dropped again whenever update returns
     * non-zero so they are rebuilt with fresh texts.
     */
    private MenuList[] menus;
    private String linkUrl;
    /**
     * Index into menus. It is set by the constructor and onCommand, and reset to 0 after update
     * returns a non-zero result.
     */
    int menuIndex = 0;
    int delay;
    /**
     * Property 11 in seconds, converted to milliseconds; for example "30" gives 30000. Stays 0
     * when the property is absent.
     */
    int timeoutMillis;
    /**
     * Set together with update's result 4 and cleared by onCommand(4).
     */
    boolean exitPending;
    private int launchCount;
    private int maxLaunches;
    private boolean linkEnabled;
    /**
     * True only when property 10 is present. While false, update returns 2, onCommand returns
     * false and getTitle returns null.
     */
    boolean available;
    /**
     * Set by the link or finish key; once set, update returns 0 straight away.
     */
    boolean finished;
    /** The trial time-out runs while set; GameMidlet counts delay up to timeoutMillis. */
    boolean running;

    public Countdown() {
        linkUrl = AppCanvas.getProp(10);
        available = linkUrl != null;
        running = available;
        // Only the exact value "nolink" disables the link entries; any other URL, and null, leaves
        // linkEnabled true.
        linkEnabled = !"nolink".equals(linkUrl);
        String timeout;
        if ((timeout = AppCanvas.getProp(11)) != null) {
            // A non-numeric value makes parseInt throw NumberFormatException out of the
            // constructor; the same holds for property 12.
            timeoutMillis = Integer.parseInt(timeout) * 1000;
        }
        String maxStr;
        if ((maxStr = AppCanvas.getProp(12)) != null) {
            maxLaunches = Integer.parseInt(maxStr);
            // A limit of 0 turns counting off. The count lives in one signed byte in the "pc"
            // record and grows on every construction until it is past the limit, where it stays.
            if (maxLaunches != 0) {
                byte[] record;
                if ((record = AppCanvas.readRecordStore("pc")) != null) {
                    launchCount = record[0];
                } else {
                    record = new byte[1];
                }
                // With a limit of 3, successive launches store 1, 2, 3 and then 4, and the count
                // stays at 4 because 4 is past the limit.
                if (launchCount <= maxLaunches) {
                    launchCount++;
                }
                record[0] = (byte) launchCount;
                AppCanvas.saveRecord("pc", record, 1);
                if (launchCount > maxLaunches) {
                    // Past the limit, screen 1 is the first shown instead of the welcome screen 0.
                    menuIndex = 1;
                }
            }
        }
    }

    /**
     * Returns true when the command is handled. Command 2 goes back to the launch screen the count
     * calls for, and command 4 shows the link screen 2.
     */
    public final boolean onCommand(int command) {
        if (!available) {
            return false;
        } else if (command == 2) {
            AppCanvas.lockSound();
            if (launchCount > maxLaunches) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            return true;
        } else if (command == 4) {
            exitPending = false;
            menuIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when the gate is inactive, 4 when an exit key is pressed, and 0 otherwise. Events
     * come from currentMenu.update as an array whose second element is one of the press key values
     * set in buildMenus.
     */
    public final int update(int deltaTime) {
        if (!available) {
            return 2;
        } else if (finished) {
            return 0;
        }
        int result = 0;
        if (menus == null) {
            buildMenus();
        }
        // A screen switch spends this call on resetting the new menu, so its keys are only read
        // from the next call on.
        if (currentMenu == null || currentMenu != menus[menuIndex]) {
            currentMenu = menus[menuIndex];
            currentMenu.reset(true);
        } else {
            int[] event;
            if ((event = currentMenu.update(deltaTime)) != null) {
                // Key 1 belongs to screen 0 and key 5 to screen 2 below the limit; both give
                // result 4. Key 24 opens linkUrl and key 6 only finishes.
                if (event[1] == 1) {
                    exitPending = true;
                    result = 4;
                } else if (event[1] == 24) {
                    GameMidlet.openUrl(linkUrl);
                    finished = true;
                } else if (event[1] == 5) {
                    exitPending = true;
                    result = 4;
                } else if (event[1] == 6) {
                    finished = true;
                }
            }
        }
        // Going back to screen 0 and dropping the menus makes the next update rebuild them and
        // start again from the welcome screen.
        if (result != 0) {
            menuIndex = 0;
            AppCanvas.resetSoftKeys();
            currentMenu = null;
            menus = null;
        }
        // Runs in the call that set finished; later calls return 0 before reaching here.
        // Exceptions from destroyApp are swallowed.
        if (finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }

    public final void run() {
    }

    /**
     * Builds the three screens from the current launchCount and maxLaunches, so the texts match
     * the count at build time. Lines are joined with a literal backslash followed by n, not a
     * newline character.
     */
    public final void buildMenus() {
        String welcome = AppCanvas.readString(262153);
        String buttonText;
        if (maxLaunches > 0) {
            // The number shown is maxLaunches - launchCount + 1; for a limit of 5 on the second
            // launch that is 5 - 2 + 1 = 4.
            welcome = welcome + "\\n"
                    + AppCanvas.formatMessage(AppCanvas.readString(262154), new String[]{"" + (maxLaunches - launchCount + 1)});
            if (launchCount > maxLaunches) {
                buttonText = AppCanvas.readString(262155);
            } else {
                buttonText = AppCanvas.readString(262156);
            }
        } else {
            buttonText = AppCanvas.readString(262156);
        }
        String linkText, bodyText;
        if (linkEnabled) {
            AppCanvas.cacheEntry(24, 262157, 0);
            bodyText = buttonText + "\\n" + AppCanvas.readString(40);
            linkText = AppCanvas.readString(43);
        } else {
            linkText = AppCanvas.readString(262158);
            bodyText = buttonText + "\\n" + linkText;
        }
        menus = new MenuList[3];
        String okLabel = AppCanvas.readString(262159);
        menus[0] = new MenuList();
        menus[0].setup(1, 2, 0);
        menus[0].setTitle(okLabel, null, 1);
        menus[0].setImageItem(1, 1, welcome, (Image[]) null, 0);
        // Screen 0's first key yields event 1, which makes update return 4.
        menus[0].pressKeys[0] = 1;
        menus[0].layout(AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), false);
        menus[1] = new MenuList();
        menus[1].setup(1, 2, 0);
        menus[1].setTitle(okLabel, null, 1);
        menus[1].setImageItem(1, 1, bodyText, (Image[]) null, 0);
        // Screen 1: the first key opens the link when links are enabled, and the second key
        // finishes.
        if (linkEnabled) {
            menus[1].pressKeys[0] = 24;
        }
        menus[1].pressKeys[1] = 6;
        menus[1].layout(AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), false);
        menus[2] = new MenuList();
        menus[2].setup(1, 2, 0);
        menus[2].setTitle(okLabel, null, 1);
        menus[2].setImageItem(1, 1, linkText, (Image[]) null, 0);
        if (linkEnabled) {
            menus[2].pressKeys[0] = 24;
        }
        // Screen 2's second key finishes once past the limit; below it, key 5 makes update return
        // 4 instead.
        if (launchCount > maxLaunches) {
            menus[2].pressKeys[1] = 6;
        } else {
            menus[2].pressKeys[1] = 5;
        }
        menus[2].layout(AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), false);
    }

    /**
     * Returns null while the gate is inactive, otherwise string 42.
     */
    public final String getTitle() {
        if (!available) {
            return null;
        }
        return AppCanvas.readString(42);
    }
}
