/*
 * Acts as the screen listener for a menu-driven game and routes each framework callback by its
 * integer screen code. handleKey runs once per frame and returns a transition code. onKeyEvent
 * handles raw key presses, paintScreen and paintMenu draw, onScreenChanged runs when the screen
 * changes, and onCommand carries out menu commands. The playable screens (52–76) are delegated to
 * the GameCanvas board, which shares the Scorer gameState with this class. The ad screens read and
 * write the static AdRotator fields. Settings and progress go to the "settings" and "gamedata"
 * records. The constructor must build gameState and board before loadGame fills them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registers itself as CodeBuilder.listener, so every menu callback handled here arrives through
 * one instance; most methods switch on the same screen codes.
 */
public final class Display {

    /**
     * Receives slot changes through setSlot, both at start-up from saved settings and from
     * commands 32 and 60.
     */
    private DCLobe host;
    /**
     * Owns play on screens 52–76; updated in handleKey, painted in paintScreen, fed raw keys in
     * onKeyEvent.
     */
    private GameCanvas board;

    /**
     * Created by loadSprites(4, 5), advanced and drawn only on screen 40, released by
     * releaseSprites(4).
     */
    private FieldDescriptor introSprite;
    /**
     * Millisecond countdown. Screen 41 decrements it, but screen 40 only reads it, so on 40 only a
     * select press (which zeroes it) or the sprite finishing ends the screen. It starts at 3000
     * and is reset to 5000 on entering 41.
     */
    private int idleTimer;
    /**
     * Loaded at most once, because loadSprites checks for null before creating it.
     */
    private FieldDescriptor bgSprite;
    /**
     * Menu passed to the latest onScreenChanged; onCommand and onKeyEvent read its selectedIndex
     * and toggles, so those commands rely on a screen change having happened first.
     */
    private CodeBuilder currentMenu;

    /**
     * Set by armPendingKey. The next handleKey on a board screen consumes it and returns 1 without
     * advancing the board. Any other pass that reaches the end of handleKey clears it, so it lasts
     * one frame.
     */
    private boolean keyPending;
    /**
     * Board screen code recorded when a board screen returns 1; command screen 8 later maps it
     * through one of two tables.
     */
    private int lastKey;
    /**
     * Set by command 61 after board.hold(). While set, screen 8 uses the first lastKey table,
     * itemState reports 0 for board screens, and re-entering a board screen skips board.reset().
     * Entering a board screen clears it.
     */
    private boolean keyLatched;
    /**
     * Set by command 65 and consumed once by screen 8, which then maps lastKey through the second
     * table.
     */
    private boolean actionPending;

    /**
     * Sound mode started by the last screen change; -1 means none. Keeping it lets consecutive
     * screens with the same mode continue without restarting playback.
     */
    private int cursorState;
    /**
     * True only when the ad screen ended because a link was opened. While set, transitions into or
     * out of screen 44 leave the sound untouched.
     */
    private boolean exitFlag;
    /**
     * Saved in byte 3 of the settings record. It decides whether screen 0 shows ad item 1 (false)
     * or ad item 5 (true).
     */
    private boolean soundOn;
    /**
     * Holds the screen that was left on the latest onScreenChanged.
     */
    private int lastCommand;

    /**
     * -1 means no slot chosen yet. Stored as a single byte, so only values from -128 to 127
     * survive a save and load.
     */
    private int selectedSlot;

    // Key sequence that unlocks everything when the debug property is set
    private static final int[] cheatCode = {52, 51, 54, 52, 56, 55, 50, 52};
    /**
     * Once set it stays set for the session. saveGame then writes nothing, and screens 65538–65543
     * accept scan code 42 to call gameState.applyCheat.
     */
    private boolean cheatUnlocked;
    /**
     * Ring buffer the same length as cheatCode, allocated on the first key press that is checked.
     */
    private int[] keyHistory;
    /**
     * Write counter for keyHistory; the slot written is this value modulo the sequence length, and
     * it keeps growing.
     */
    private int keyHistoryIndex;

    /**
     * Popup built when the sequence matches. paintMenu draws it on layer 0, and handleKey closes
     * it when overlayTimer drops below zero.
     */
    private CodeBuilder overlay;
    /**
     * While positive, any press or softkey action only zeroes it and is otherwise swallowed; the
     * next handleKey then drives it negative and closes the overlay.
     */
    private int overlayTimer;

    /**
     * True when property 5 exists; gates the ad items on screen 0.
     */
    private boolean adsEnabled;
    /**
     * True when property 23 exists. It shows item 8 on screen 0 and makes label 46 formatted with
     * the extra text.
     */
    private boolean bonusEnabled;

    /**
     * Mirrors whether the dialog last finished with result 4. labelFor uses it to replace index 19
     * for category 2, action 0.
     */
    private boolean altLabels;
    private Dialog dialog;

    /**
     * True while a board screen is showing and false after screen 0. While false, handleKey
     * requests a repaint on every frame.
     */
    private boolean inputReady;
    /**
     * Result of dialog.request(2) from loading stage (3, 15); gates dialog.start at stage 19 and
     * answers query 78.
     */
    private boolean hintAvailable;

    /**
     * Makes exactly one handleKey call return 0 at once. During that call no timer moves and
     * keyPending is not cleared.
     */
    private boolean skipNextKey;
    /**
     * Built in the constructor; stays null if the Renderer constructor throws, and styleMenu then
     * passes null styles.
     */
    private Renderer labelStyle;
    private Renderer titleStyle;
    private Renderer bodyStyle;
    /**
     * Set when loading phase 0 reaches parameter 19 and cleared by releaseSprites(0); barHeight(0)
     * returns 0 while it is set.
     */
    private boolean dataLoaded;
    /**
     * Marked on entering screen 3 and flushed to the settings record on the next entry into screen
     * 0, so settings are written once per visit.
     */
    private boolean saveNeeded;
    private Scorer gameState;
    /**
     * Built lazily by initMenus. Its tile items are rebuilt each time screen 74 is entered. A slot
     * change sets it to null so it is rebuilt, and itemState(3) reports 1 while it is null.
     */
    private CodeBuilder puzzleMenu;
    /**
     * Stored right after the gameState data in the gamedata record and cleared by the reset
     * commands.
     */
    private boolean bonusCollected;
    private boolean bonusFlag;

    /**
     * Set by query 84; the next entry into screen 36 moves the selection to the scorer's row and
     * column, then clears it.
     */
    private boolean puzzleChecked;

    /**
     * String ids for the 24 tile labels on screen 74, indexed [row][col] in the same 6×4 shape as
     * gameState.getTileGrid().
     */
    private static final int[][] tileKeys = {
        {55, 49, 50, 51},
        {52, 53, 54, 48},
        {56, 57, 58, 59},
        {60, 61, 62, 63},
        {64, 65, 66, 67},
        {68, 69, 70, 71}
    };

    /**
     * Copied from board.getReward() every board frame. 0 disables the hint layer and hint keys; 5
     * is forced for menus of type 101 and keeps the hint keys but hides the layer; 1, 3 and 4
     * choose the drawn sprite.
     */
    private int pressType;

    /**
     * The four hint sprites are loaded by loadSprites(0, 11). drawHint chooses activeSprite for
     * pressType 1, pressedSprite for 3, selectedSprite for 4 and normalSprite otherwise.
     */
    private FieldDescriptor activeSprite;

    private FieldDescriptor normalSprite;

    private FieldDescriptor pressedSprite;

    private FieldDescriptor selectedSprite;
    /**
     * Set to 100 on each hint key press and reduced by handleKey while pressType is non-zero; once
     * negative, drawHint drops hintFlags so the idle sequence returns.
     */
    private int inputTimer;

    /**
     * Code of the last hint key: 16, 1, 2, 4 or 8 restart sprite sequence 1, 2, 3, 4 or 5, and 0
     * shows sequence 0. Cleared on every screen change and while the board phase is 2 or 3.
     */
    private int hintFlags;

    /**
     * The order matters: gameState and board must exist before loadGame writes into them, and the
     * settings record is read last so a saved slot overrides the property or single-slot default.
     */
    public Display(DCLobe host, Renderer titleStyle, Renderer hintStyle, Renderer bodyStyle) {
        this.altLabels = false;
        this.idleTimer = 3000;
        this.cursorState = -1;
        this.selectedSlot = -1;
        this.host = host;
        gameState = new Scorer();
        board = new GameCanvas(this, gameState, titleStyle, hintStyle, bodyStyle);
        this.titleStyle = titleStyle;
        this.bodyStyle = bodyStyle;
        adsEnabled = StringTable.getProperty(5) != null;
        bonusEnabled = StringTable.getProperty(23) != null;
        dialog = StringTable.getDialog();
        // Evaluates to true exactly when dialog.enabled is set.
        altLabels = (dialog.enabled ? 4 : 2) == 4;
        try {
            labelStyle = new Renderer(Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {}
        // Registered before any menu is built, so CodeBuilder callbacks during start-up already
        // reach this instance.
        CodeBuilder.listener = this;
        loadGame();
        cursorState = -1;
        // Property 7 selects the default slot; otherwise a lone slot is chosen at once so the slot
        // screen can be skipped (see isCommandEnabled).
        if (StringTable.getProperty(7) != null) {
            selectedSlot = StringTable.getDefaultSlot();
        } else if (StringTable.getSlots().length == 1) {
            selectedSlot = 0;
        }
        byte[] savedState;
        if ((savedState = StringTable.loadRecord("settings")) != null) {
            // Byte 0 holds the slot, sign-extended back to int, so a saved -1 restores "no slot".
            selectedSlot = savedState[0];
            this.host.setSlot(selectedSlot);
            soundOn = savedState[3] == 1;
        }
    }

    public final void armPendingKey() {
        keyPending = true;
        cursorState = -1;
    }

    /**
     * Runs once per frame for the active screen, with delta as elapsed milliseconds. It returns 0
     * when skipped, 1 when a board screen asks to leave, -2 or -3 when a screen finishes, a screen
     * code from the screen 8 tables, or -1 when nothing happened.
     */
    public final int handleKey(int command, int delta) {
        if (!inputReady) {
            Settings.repaintNeeded = true;
        }
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        // The hint timer only runs while a hint type is active, so a stale inputTimer cannot clear
        // flags on screens without hints.
        if (pressType != 0) {
            inputTimer -= delta;
        }
        switch (command) {
            // Screen 8 is the step after leaving a board screen. With the latch set, lastKey picks
            // a target from the first table (for example 52 gives 6); the latch is not cleared
            // here but on the next board-screen entry.
            case 8:
                if (keyLatched) {
                    switch (lastKey) {
                        case 52:
                            return 6;
                        case 56:
                            return 8;
                        case 54:
                            return 9;
                        case 67:
                            return 5;
                        case 72:
                            return 25;
                        case 73:
                            return 26;
                        case 63:
                            return 14;
                        case 65:
                            return 15;
                        case 61:
                            return 7;
                        case 64:
                            return 16;
                        case 55:
                            return 24;
                        case 57:
                            return 11;
                        case 75:
                            return 27;
                        case 76:
                            return 28;
                        case 62:
                            return 18;
                        case 66:
                            return 13;
                        case 59:
                            return 17;
                        case 68:
                            return 19;
                        case 58:
                            return 23;
                        case 69:
                            return 20;
                        case 60:
                            return 12;
                        case 70:
                            return 22;
                        case 53:
                            return 10;
                        case 71:
                            return 21;
                    }
                }
                // Uses the second table once and clears the flag first, so a second pass through
                // screen 8 falls through to the repaint (for example lastKey 52 gives 35).
                if (actionPending) {
                    actionPending = false;
                    switch (lastKey) {
                        case 52:
                            return 35;
                        case 56:
                            return 37;
                        case 54:
                            return 38;
                        case 67:
                            return 34;
                        case 72:
                            return 54;
                        case 73:
                            return 55;
                        case 63:
                            return 43;
                        case 65:
                            return 44;
                        case 61:
                            return 36;
                        case 64:
                            return 45;
                        case 55:
                            return 53;
                        case 57:
                            return 40;
                        case 75:
                            return 56;
                        case 76:
                            return 57;
                        case 62:
                            return 47;
                        case 66:
                            return 42;
                        case 59:
                            return 46;
                        case 68:
                            return 48;
                        case 58:
                            return 52;
                        case 69:
                            return 49;
                        case 60:
                            return 41;
                        case 70:
                            return 51;
                        case 53:
                            return 39;
                        case 71:
                            return 50;
                    }
                }
                Settings.repaintNeeded = true;
                break;
            // Only the sprite advances here; idleTimer is read but not reduced, so the intro ends
            // when the animation finishes or select zeroes the timer.
            case 40:
                introSprite.advance(delta);
                if (introSprite.isFinished() || idleTimer <= 0) {
                    return -2;
                }
                break;
            case 41:
                idleTimer -= delta;
                if (idleTimer <= 0 || bgSprite.isFinished()) {
                    return -2;
                }
                break;
            // All ad screens share the AdRotator state. elapsed feeds the arrow animation in
            // paintScreen, and an empty links array ends the screen at once with outcome 2 and no
            // teardown.
            case 42:
            case 43:
            case 44:
            case 51:
            case 48:
                Settings.repaintNeeded = true;
                int outcome = 0;
                AdRotator.elapsed += delta;
                if (AdRotator.links.length == 0) {
                    outcome = 2;
                } else {
                    CodeBuilder menu = null;
                    // index selects the page: a value of 0 or more is a banner page, -1 the page
                    // shown when a link failed to open, and -2 the notice for a "nolink" entry.
                    if (AdRotator.index >= 0) {
                        menu = AdRotator.pages[AdRotator.index];
                    } else if (AdRotator.index == -1) {
                        menu = AdRotator.linkPage;
                    } else if (AdRotator.index == -2) {
                        menu = AdRotator.noLinkPage;
                    }
                    // A changed page is only activated on this frame; update runs from the next
                    // frame, so each page switch costs one frame.
                    if (AdRotator.current == null || AdRotator.current != menu) {
                        AdRotator.shownIndex = AdRotator.index;
                        AdRotator.current = menu;
                        menu.activate(true);
                    } else {
                        int[] cell;
                        if ((cell = AdRotator.current.update(delta)) != null) {
                            // On the notice page (-2) any result returns to the page that was
                            // showing; on the failure page (-1) it ends the screen.
                            if (AdRotator.shownIndex < 0) {
                                if (AdRotator.shownIndex == -2) {
                                    AdRotator.index = AdRotator.savedIndex;
                                } else {
                                    outcome = 2;
                                }
                            } else if (cell[1] == AdRotator.selectCommand) {
                                // Only the select command acts on a banner. "nolink" remembers the
                                // page and shows the notice, a successful openLink ends with
                                // outcome 1, and a failed one shows the failure page.
                                AdRotator.link = AdRotator.links[AdRotator.shownIndex];
                                if (AdRotator.link.equals("nolink")) {
                                    AdRotator.savedIndex = AdRotator.shownIndex;
                                    AdRotator.index = -2;
                                } else if (Settings.openLink(AdRotator.link)) {
                                    outcome = 1;
                                } else {
                                    AdRotator.index = -1;
                                }
                            } else {
                                outcome = 2;
                            }
                        }
                    }
                    // Any outcome drops all cached pages and arrows and releases the string cache,
                    // so the next visit must rebuild them through handleAction before this code
                    // runs again.
                    if (outcome != 0) {
                        AdRotator.shownIndex = 0;
                        AdRotator.index = 0;
                        StringTable.releaseCache();
                        AdRotator.current = null;
                        AdRotator.pages = null;
                        AdRotator.linkPage = null;
                        AdRotator.noLinkPage = null;
                        AdRotator.leftArrow = null;
                        AdRotator.rightArrow = null;
                    }
                }
                if (outcome != 0) {
                    // Outcome 1 means a link was opened; exitFlag then keeps the next sound change
                    // from interrupting.
                    exitFlag = outcome == 1;
                    return -3;
                }
                break;
            case 45:
            case 46:
            case 47:
            case 49:
            case 50:
                int dialogResult;
                // A non-zero dialog result ends these screens; screen 47 reports -3 and the others
                // -2.
                if ((dialogResult = dialog.update(delta)) != 0) {
                    altLabels = dialogResult == 4;
                    if (command == 47) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
                // An armed key takes priority over board play: the screen is recorded and 1 is
                // returned without advancing the board for this frame.
                if (keyPending) {
                    keyPending = false;
                    lastKey = command;
                    return 1;
                }
                int state = board.advance(delta);
                pressType = board.getReward();
                // Phases 2 and 3 cancel any running hint animation.
                if (board.getPhase() == 2 || board.getPhase() == 3) {
                    hintFlags = 0;
                }
                if (state == 1) {
                    lastKey = command;
                    return 1;
                }
                if (state == 2) {
                    return -2;
                }
                break;
            case 74:
                int[] cell;
                // Only item 0 with command 1, the close entry added by initMenus, leaves; tile
                // items use the same command but other indexes, so choosing them does nothing
                // here.
                if ((cell = puzzleMenu.update(delta)) != null && cell[0] == 0 && cell[1] == 1) {
                    return -2;
                }
                break;
        }
        // Reached only by cases that break, so screens that return early keep the overlay timer
        // frozen for that frame.
        if (overlay != null && overlayTimer >= 0) {
            overlayTimer -= delta;
            if (overlayTimer < 0 && overlay != null) {
                overlay.close();
                overlay = null;
            }
        }
        // Ending the frame cancels an armed key, so armPendingKey only works when the next update
        // is a board screen.
        keyPending = false;
        return -1;
    }

    /**
     * Draws the non-menu screens for the same codes handleKey updates; codes 65549–65554
     * deliberately paint nothing.
     */
    public final void paintScreen(int screenCode, Graphics graphics) {
        Display display;
        switch (screenCode) {
            case 40:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, StringTable.getScreenWidth(), StringTable.getScreenHeight());
                // Screen width and height shifted right by one give the centre; on 240×320 the
                // intro is drawn at (120, 160).
                introSprite.draw(graphics, StringTable.getScreenWidth() >> 1, StringTable.getScreenHeight() >> 1);
                break;
            case 41:
                display = this;
                Graphics graphics1 = graphics;
                graphics1.setColor(16777215);
                graphics1.fillRect(0, 0, StringTable.getScreenWidth(), StringTable.getScreenHeight());
                display.bgSprite.draw(graphics1, StringTable.getScreenWidth() >> 1, StringTable.getScreenHeight() >> 1);
                break;
            case 65554:
                break;
            case 65551:
                break;
            case 65549:
                break;
            case 65550:
                break;
            case 42:
            case 43:
            case 44:
            case 51:
            case 48:
                paintBackground(graphics);
                Graphics graphics2 = graphics;
                if (AdRotator.shownIndex < 0) {
                    if (AdRotator.shownIndex == -1) {
                        AdRotator.linkPage.paintAt(graphics2, 0, 0);
                    }
                    if (AdRotator.shownIndex == -2) {
                        AdRotator.noLinkPage.paintAt(graphics2, 0, 0);
                    }
                } else if (AdRotator.current != null) {
                    // With several pages the page is shifted right by the arrow width plus 5
                    // pixels, leaving room for the left arrow.
                    int paintOffset = 0;
                    if (AdRotator.pageCount > 1) {
                        paintOffset = AdRotator.rightArrow.getWidth() + 5;
                    }
                    AdRotator.current.paintAt(graphics2, paintOffset, 0);
                    if (AdRotator.shownIndex > -1 && AdRotator.pageCount > 1) {
                        // elapsed/120 % 5 gives a 0–4 pixel offset that changes every 120 ms; for
                        // example elapsed 720 gives 6 % 5 = 1, so both arrows move one pixel
                        // outward.
                        int arrowOffset = AdRotator.elapsed / 120 % 5;
                        // Anchors 6 and 10 are Graphics.LEFT|VCENTER and Graphics.RIGHT|VCENTER,
                        // so the arrows hug the left and right edges at mid-height.
                        graphics2.drawImage(AdRotator.leftArrow, 5 - arrowOffset, StringTable.getScreenHeight() / 2, 6);
                        graphics2.drawImage(AdRotator.rightArrow, StringTable.getScreenWidth() - 5 + arrowOffset, StringTable.getScreenHeight() / 2, 10);
                    }
                }
                break;
            case 45:
            case 46:
            case 47:
            case 49:
            case 50:
                clearScreen(graphics);
                Dialog dialog1 = dialog;
                Graphics graphics3 = graphics;
                Dialog dialog2 = dialog1;
                // Paints the dialog menu only when the dialog is enabled, not hidden and has a
                // menu; otherwise the screen stays plain.
                if (dialog1.enabled && !dialog2.hidden && dialog2.menu != null) {
                    dialog2.menu.paintAt(graphics3, 0, 0);
                }
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
                board.paint(graphics);
                break;
            case 74:
                paintBackground(graphics);
                // Screen 74 shows the board scaled behind the puzzle menu over the gradient
                // background.
                board.drawScaled(graphics, puzzleMenu, 400);
                break;
        }
    }

    /**
     * Drawn as a separate layer above the board. Type 5 and a busy board suppress it even though
     * hint keys still update hintFlags.
     */
    public final void paintHintLayer(int screenCode, Graphics graphics) {
        switch (screenCode) {
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
                if (pressType != 0 && pressType != 5 && !board.isBusy()) {
                    drawHint(graphics, 0, 0);
                }
                break;
        }
    }

    /**
     * Runs on every screen change. It resets the hint state, applies per-screen entry work, picks
     * the sound mode for the new screen and finally stores newMenu as currentMenu.
     */
    public final void onScreenChanged(int prevScreen, int curScreen, CodeBuilder newMenu) {
        hintFlags = 0;
        pressType = 0;
        if (prevScreen == 44) {
            newMenu.select(5);
        }
        if (newMenu != null) {
            // Menus of type 101 get hint type 5, which turns on hint key handling without drawing
            // the hint layer.
            if (newMenu.type == 101) {
                pressType = 5;
            }
        }
        switch (curScreen) {
            case 0:
                // Settings edited from screen 3 are saved once when screen 0 is reached, not on
                // every change.
                if (saveNeeded) {
                    saveSettings();
                    saveNeeded = false;
                }
                inputReady = false;
                break;
            case 3:
                saveNeeded = true;
                break;
            case 36:
                if (puzzleChecked) {
                    puzzleChecked = false;
                    // Selection index is column * 6 + row; row 2, column 3 selects item 20.
                    newMenu.select(gameState.getColumn() * 6 + gameState.getRow());
                    break;
                }
                break;
            case 41:
                idleTimer = 5000;
                break;
            case 74:
                // Items 1–9 are the tile entries from the last visit; item 0, the close entry, is
                // kept.
                for (int i = 1; i < 10; ++i) {
                    puzzleMenu.removeItem(i);
                }
                boolean[][] tileGrid = gameState.getTileGrid();
                int tileIndex = 1;
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        // Tiles are added in row-major order for each set grid cell, numbered from
                        // 1. tileIndex stops at 10, so at most nine of the 24 tiles appear.
                        if (tileGrid[row][col] && tileIndex < 10) {
                            String tileLabel = StringTable.getString(tileKeys[row][col]);
                            puzzleMenu.addSpriteItem(tileIndex, 1, tileLabel, (FieldDescriptor) null, 0);
                            ++tileIndex;
                        }
                    }
                }
                // The menu gets 90% of the width and 90% of the height left after two bars. On
                // 240×320 with a 20-pixel bar that is 216 by (320 − 40) × 9/10 = 252, and the
                // height actually used comes from measureHeight.
                int menuW = StringTable.getScreenWidth() * 9 / 10;
                int menuH = (StringTable.getScreenHeight() - (StringTable.getBarHeight() << 1)) * 9 / 10;
                int bottom = puzzleMenu.measureHeight(menuW, menuH);
                puzzleMenu.resize(menuW, bottom, false);
                puzzleMenu.activate(true);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
                inputReady = true;
                // A latched key keeps the board's state across the round trip through screen 8;
                // otherwise the board starts fresh.
                if (!keyLatched) {
                    board.reset();
                }
                keyLatched = false;
                break;
            case 65554:
                StringTable.releaseCache();
                StringTable.switchScreen(14, 0);
                break;
        }
        lastCommand = prevScreen;
        // When a link was just opened, neither leaving nor entering screen 44 changes the sound,
        // so playback is left as it was.
        if (!exitFlag || prevScreen != 44) {
            if (!exitFlag || curScreen != 44 && lastCommand != 44) {
                int cursorMode = -1;
                switch (curScreen) {
                    case 0:
                    case 1:
                    case 2:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 74:
                    case 81:
                    case 82:
                    case 65536:
                    case 65537:
                    case 65538:
                    case 65539:
                    case 65540:
                    case 65541:
                    case 65542:
                    case 65543:
                    case 65544:
                    case 65545:
                    case 65546:
                    case 65547:
                    case 65548:
                    case 65552:
                    case 65553:
                    case 65557:
                        // Menu screens share one sound mode and the two board groups another each;
                        // phase 3 on a board screen leaves the mode at -1, which stops the sound.
                        cursorMode = 131072;
                        break;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 65:
                        if (board.getPhase() != 3) {
                            cursorMode = 262144;
                            break;
                        }
                        break;
                    case 63:
                    case 64:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 75:
                    case 76:
                        if (board.getPhase() != 3) {
                            cursorMode = 327680;
                            break;
                        }
                        break;
                }
                // A mode equal to the current one is not restarted, so moving between menus keeps
                // the same playback running.
                if (cursorMode == -1) {
                    StringTable.stopSound();
                } else if (cursorMode != cursorState) {
                    StringTable.playSound(cursorMode, -1);
                }
                cursorState = cursorMode;
            }
        }
        currentMenu = newMenu;
    }

    /**
     * Builds the puzzle menu only once; called both from handleAction(3) and when loading phase 0
     * reaches parameter 19.
     */
    private void initMenus() {
        if (puzzleMenu == null) {
            puzzleMenu = new CodeBuilder();
            puzzleMenu.setup(1, 10, 3);
            puzzleMenu.setStyle(9);
            puzzleMenu.rowHeights[0] = 1;
            puzzleMenu.setTitle(StringTable.getString(131093), (Image) null, 1);
            // Item 0 with command 1 is the entry handleKey treats as closing screen 74.
            puzzleMenu.addSpriteItem(0, 1, StringTable.getString(131094), (FieldDescriptor) null, 0);
        }
    }

    /**
     * Receives raw key events with the active screen code in event; action 0 is treated as a press
     * and action 3 as a softkey action throughout.
     */
    public final void onKeyEvent(int event, int scanCode, int action) {
        // The first press while the overlay counts down only shortens its timer and is not passed
        // to the screen.
        if (overlayTimer > 0 && (action == 0 || action == 3)) {
            overlayTimer = 0;
            return;
        }
        int key = StringTable.mapKey(scanCode);
        // Select is either mapped key 53 on a press or softkey 0 on a softkey action.
        boolean isSelect = action == 0 && key == 53 || action == 3 && StringTable.getSoftkey(scanCode) == 0;
        if (pressType != 0) {
            // Keys 50 and 56 only count for hint types 3 and 4; keys 52, 54 and select work for
            // any non-zero type. Each press restarts the 100 ms hint window.
            if (action == 0 && key == 50) {
                if (pressType == 3 || pressType == 4) {
                    hintFlags = 4;
                    inputTimer = 100;
                }
            } else if (action == 0 && key == 56) {
                if (pressType == 3 || pressType == 4) {
                    hintFlags = 8;
                    inputTimer = 100;
                }
            } else if (action == 0 && key == 52) {
                hintFlags = 1;
                inputTimer = 100;
            } else if (action == 0 && key == 54) {
                hintFlags = 2;
                inputTimer = 100;
            } else if (isSelect) {
                hintFlags = 16;
                inputTimer = 100;
            }
        }
        switch (event) {
            case 40:
            case 41:
                if (isSelect) {
                    idleTimer = 0;
                    return;
                }
                break;
            case 0:
                // Unlock checking only runs with property 16 present, and then every press on
                // screen 0 is consumed here.
                if (action == 0 && StringTable.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatCode.length];
                    }
                    // Ring buffer of the last keys, compared against the cheat sequence
                    keyHistory[keyHistoryIndex % cheatCode.length] = key;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatCode.length && !mismatch; ++i) {
                        // After writing slot keyHistoryIndex % 8, the oldest key sits at
                        // (keyHistoryIndex + 1) % 8. For index 7 the comparison reads slots 0 to 7
                        // in order. Unfilled slots are 0, which is not in the sequence, so no
                        // match can happen before eight presses.
                        if (keyHistory[(keyHistoryIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatUnlocked = true;
                        board.enableInput();
                        gameState.unlockAll();
                        // The overlay takes three quarters of each dimension, minus the bar height
                        // vertically, and is centred. On 240×320 with a 20-pixel bar it is 180×220
                        // at (30, 50).
                        int overlayW = StringTable.getScreenWidth() - (StringTable.getScreenWidth() >> 2);
                        int overlayH = StringTable.getScreenHeight() - (StringTable.getScreenHeight() >> 2) - StringTable.getBarHeight();
                        int overlayX = StringTable.getScreenWidth() - overlayW >> 1;
                        int overlayY = StringTable.getScreenHeight() - overlayH >> 1;
                        overlayTimer = 3000;
                        overlay = new CodeBuilder();
                        overlay.setup(1, 1, 3);
                        overlay.addImageItem(0, 1, StringTable.getString(196608), (Image[]) null, -1);
                        overlay.rowHeights[0] = 1;
                        overlay.setStyle(4);
                        overlay.setBounds(overlayX, overlayY, overlayW, overlayH);
                    }
                    ++keyHistoryIndex;
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                // On slot screen 6, keys 50 and 56 apply the highlighted slot straight away using
                // the id stored in column 1 of the slot table.
                if (action == 0 && (key == 50 || key == 56)) {
                    int slot = currentMenu.selectedIndex;
                    StringTable.selectSlot(StringTable.getSlots()[slot][1]);
                    return;
                }
                break;
            case 42:
            case 43:
            case 44:
            case 51:
            case 48:
                if (AdRotator.current != null) {
                    if (AdRotator.pages != null) {
                        int navKey = 0;
                        if (action == 0) {
                            navKey = StringTable.mapKey(scanCode);
                        }
                        // Page keys only act on banner pages. Index wraps both ways; with three
                        // pages, key 52 on page 0 gives -1, which wraps to 2. handleKey sees the
                        // new index on the next frame.
                        if (AdRotator.shownIndex >= 0) {
                            if (navKey == 52) {
                                if (--AdRotator.index < 0) {
                                    AdRotator.index = AdRotator.pages.length - 1;
                                }
                            } else if (navKey == 54) {
                                if (++AdRotator.index > AdRotator.pages.length - 1) {
                                    AdRotator.index = 0;
                                }
                            }
                        }
                    }
                    AdRotator.current.keyEvent(scanCode, action);
                }
                return;
            case 45:
            case 46:
            case 47:
            case 49:
            case 50:
                Dialog dlg = dialog;
                int pressKey = scanCode;
                Dialog dialog2 = dlg;
                if (dlg.enabled && !dialog2.hidden && dialog2.menu != null) {
                    dialog2.menu.keyEvent(pressKey, action);
                }
                return;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
                board.handleKey(scanCode, action);
                return;
            case 74:
                puzzleMenu.keyEvent(scanCode, action);
                break;
            case 65538:
            case 65539:
            case 65540:
            case 65541:
            case 65542:
            case 65543:
            case 65544:
                // Uses the raw scan code, not the mapped key, and skips screen 65544.
                if (cheatUnlocked && event != 65544 && action == 0 && scanCode == 42) {
                    gameState.applyCheat(event, currentMenu);
                    gameState.refresh(false, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the framework's yes/no questions by code; unknown codes return false.
     */
    public final boolean queryState(int stateCode) {
        switch (stateCode) {
            case 77:
                return selectedSlot == -1;
            case 78:
                return hintAvailable;
            case 79:
                return true;
            case 80:
                return false;
            case 81:
                return dialog.request(3);
            case 82:
                return dialog.request(5);
            case 83:
                return false;
            case 84:
                // Query 84 also saves progress if the scorer changed, and marks that screen 36
                // should jump to the current tile on its next entry.
                puzzleChecked = true;
                if (gameState.hasChanged()) {
                    saveGame();
                }
                return gameState.isComplete();
            case 65556:
                return false;
            case 65557:
                return bonusFlag;
            case 65558:
                return bonusCollected;
            case 65559:
                return false;
        }
        return false;
    }

    public final void paintMenu(int layer, Graphics graphics, CodeBuilder menu) {
        int panelW;
        int panelH;
        // Layout mode 2 menus are full-screen over the gradient; other modes get a cleared
        // background first.
        if (menu.layoutMode == 2) {
            panelW = StringTable.getScreenWidth();
            panelH = StringTable.getScreenHeight();
            paintBackground(graphics);
            menu.paint(graphics);
        } else {
            clearScreen(graphics);
            menu.paint(graphics);
        }
        if (layer == 0 && overlay != null) {
            overlay.paint(graphics);
        }
    }

    private static void paintBackground(Graphics graphics) {
        int w = StringTable.getScreenWidth();
        int h = StringTable.getScreenHeight();
        // Two vertical gradients, one per half of the screen; the second starts with the colour
        // the first ends with, so there is no visible seam.
        CodeBuilder.fillGradient(graphics, 0, 0, w, h >> 1, 13822199, 15857916, 1);
        CodeBuilder.fillGradient(graphics, 0, h >> 1, w, h, 15857916, 14281203, 1);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, StringTable.getScreenWidth(), StringTable.getScreenHeight());
    }

    /**
     * Carries out menu commands by code; several depend on currentMenu having been set by
     * onScreenChanged.
     */
    public final void onCommand(int command) {
        switch (command) {
            case 4:
                Settings.controller.exitRequested = true;
                return;
            case 3:
                soundOn = true;
                return;
            case 58:
                setSoundEnabled(true);
                return;
            case 59:
                setSoundEnabled(false);
                return;
            case 65: {
                boolean direction = true;
                actionPending = direction;
                break;
            }
            case 29:
            case 62: {
                // Command 29 reads toggle 0 and command 62 toggle 1, the same slots styleMenu
                // fills for categories 3 and 8.
                int toggleIndex = command == 29 ? 0 : 1;
                int value = currentMenu.toggles[toggleIndex];
                setSoundEnabled(value != 0);
                StringTable.playSound(196608, 1);
                saveSettings();
                break;
            }
            case 30:
            case 31:
            case 33:
            case 63:
            case 64: {
                // Resets the scorer, the board's enabled bits and both bonus flags, then saves
                // this empty state; saveGame writes nothing when the unlock is active.
                gameState.reset();
                for (int j = 0; j < board.enabledBits.length; ++j) {
                    board.enabledBits[j] = false;
                }
                bonusCollected = false;
                bonusFlag = false;
                saveGame();
                String slotId = "gamedata";
                Object bytes = null;
                StringTable.saveRecord(slotId, (byte[]) bytes, 1);
                break;
            }
            case 32: {
                selectedSlot = currentMenu.selectedIndex;
                // Choosing the default slot changes nothing. Any other slot is applied and saved,
                // and the board and puzzle menu are dropped so they are rebuilt for the new slot.
                if (selectedSlot != StringTable.getDefaultSlot()) {
                    host.setSlot(selectedSlot);
                    saveSettings();
                    board.clear();
                    puzzleMenu = null;
                    break;
                }
                break;
            }
            case 60: {
                selectedSlot = currentMenu.selectedIndex;
                host.setSlot(selectedSlot);
                saveSettings();
                break;
            }
            case 61:
                // Holding the board and latching the key makes the next screen-8 pass and board
                // re-entry keep the current game.
                board.hold();
                keyLatched = true;
                break;
        }
    }

    /**
     * Supplies label text for menu items. Categories 2 and 0 can swap or suppress labels; other
     * categories only special-case index 46.
     */
    public final String labelFor(int category, int index, int action) {
        if (category == 2) {
            if (action == 0 && altLabels) {
                index = 19;
            }
        } else if (category == 0) {
            if (action == 0) {
                return dialog.getTitle();
            }
            if (action == 10) {
                return null;
            }
            if (action == 3) {
                return null;
            }
        } else if (index == 46 && bonusEnabled) {
            // With the bonus on, label 46 is a format string filled with the extra text.
            String[] args = {StringTable.getExtraText()};
            return StringTable.format(StringTable.getString(index), args);
        }
        return StringTable.getString(index);
    }

    public final void styleMenu(int category, CodeBuilder menu, int nodeType) {
        if (nodeType != 0) {
            if (nodeType == 1) {
                switch (category) {
                    case 5:
                        menu.setStyles((Renderer) null, labelStyle, labelStyle);
                        break;
                    case 6:
                        menu.setStyles((Renderer) null, labelStyle, labelStyle);
                        break;
                }
            } else if (nodeType == 2) {
                // Sound mode 0 counts as off; any other mode sets the toggle to 1.
                boolean isOff = StringTable.getSoundMode() == 0;
                switch (category) {
                    case 3:
                        menu.toggles[0] = isOff ? 0 : 1;
                        break;
                    case 8:
                        menu.toggles[1] = isOff ? 0 : 1;
                        break;
                    case 36:
                        for (int col = 0; col < 4; ++col) {
                            for (int row = 0; row < 6; ++row) {
                                // The item for row r and column c is at c * 6 + r (row 2, column 3
                                // is item 20); tiles not yet found get state 1 and found ones 0.
                                if (!gameState.foundTiles[row][col]) {
                                    menu.itemStates[col * 6 + row] = 1;
                                } else {
                                    menu.itemStates[col * 6 + row] = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    public final boolean isCommandEnabled(int state) {
        // Command 6 is disabled once a slot is chosen; commands 6 and 7 are both disabled when
        // only one slot exists.
        if (state == 6 || state == 7) {
            if (state == 6 && selectedSlot != -1) {
                return false;
            }
            if (StringTable.getSlots().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Screen 1 accepts only key 0; screens 6–29 accept keys 0, 1 and 2; screens 2 and 5 accept key
     * 0; every other screen accepts none.
     */
    public static boolean isMenuKey(int key, int screenId) {
        if (screenId == 1) {
            return key == 0;
        }
        if (screenId != 6 && screenId != 7 && screenId != 8 && screenId != 9 && screenId != 10 && screenId != 11 && screenId != 12 && screenId != 13 && screenId != 14 && screenId != 15 && screenId != 16 && screenId != 17 && screenId != 18 && screenId != 19 && screenId != 20 && screenId != 21 && screenId != 22 && screenId != 23 && screenId != 24 && screenId != 25 && screenId != 26 && screenId != 27 && screenId != 28 && screenId != 29) {
            if (key != 0) {
                return false;
            }
            if (screenId == 5) {
                return true;
            }
            return screenId == 2;
        }
        return key == 0 || key == 1 || key == 2;
    }

    /**
     * Layout 0 keeps a 20-pixel bar only until loading finishes; layouts 3 and 4 always have one.
     */
    public final int barHeight(int layout) {
        switch (layout) {
            case 0:
                if (dataLoaded) {
                    return 0;
                }
                return 20;
            case 3:
                return 20;
            case 4:
                return 20;
        }
        return 0;
    }

    /**
     * Called at each loading stage. Phase 0 loads the hint sprites at parameter 11 and builds
     * menus at 19; phase 3 drives the dialog; phase 4 loads the intro and background sprites.
     */
    public final void loadSprites(int phase, int parameter) {
        switch (phase) {
            case 0:
                if (!dataLoaded) {
                    if (parameter != 11) {
                        // The condition is true only for parameter 19, which marks loading as
                        // finished.
                        if (parameter != 15 && parameter != 18 && parameter == 19) {
                            initMenus();
                            dataLoaded = true;
                        }
                    } else {
                        normalSprite = new FieldDescriptor(NameRef.load(1507330, false), false);
                        activeSprite = new FieldDescriptor(NameRef.load(1769483, false), false);
                        pressedSprite = new FieldDescriptor(NameRef.load(1507328, false), false);
                        selectedSprite = new FieldDescriptor(NameRef.load(1769484, false), false);
                    }
                }
                break;
            case 3:
                if (parameter != 3 && parameter != 10) {
                    if (parameter == 15) {
                        hintAvailable = dialog.request(2);
                    } else if (parameter == 19 && hintAvailable) {
                        dialog.start();
                    }
                }
                break;
            case 4:
                if (parameter == 5) {
                    introSprite = new FieldDescriptor(NameRef.load(0x60022, false), false);
                } else if (parameter == 13) {
                    if (bgSprite == null) {
                        bgSprite = new FieldDescriptor(NameRef.load(1769481, false), false);
                    }
                } else if (parameter == 19) {
                    new FieldDescriptor(NameRef.load(-1, false), false);
                }
                break;
        }
    }

    public final void releaseSprites(int screenId) {
        switch (screenId) {
            case 0:
                dataLoaded = false;
                break;
            // Both the intro and background sprites must have been loaded before phase 4 is
            // released.
            case 4:
                introSprite.releaseSequences();
                introSprite = null;
                bgSprite.releaseSequences();
                bgSprite = null;
                break;
        }
    }

    /**
     * Returns a state code per menu; board screens report 0 while a key is latched so a held game
     * looks unchanged.
     */
    public final int itemState(int menuId) {
        switch (menuId) {
            case 65559:
                return 0;
            case 3:
                if (puzzleMenu == null) {
                    return 1;
                }
                return 0;
            case 42:
            case 43:
            case 44:
            case 47:
                return 20;
            case 75:
            case 76:
            case 72:
            case 73:
            case 61:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                if (keyLatched) {
                    return 0;
                }
                return board.getItemState(menuId);
        }
        return 0;
    }

    /**
     * Ad and dialog screens 42, 43, 44 and 47 map to 1; all others to 75.
     */
    public static int mapCommand(int screenId) {
        if (screenId != 42 && screenId != 43 && screenId != 47 && screenId != 44) {
            return 75;
        }
        return 1;
    }

    public final void setActive(boolean active) {
        if (active) {
            // Clearing cursorState means the next screen change always restarts its sound mode.
            StringTable.stopSound();
            cursorState = -1;
        } else {
            Settings.controller.resume();
        }
    }

    public final void handleAction(int actionCode, int itemId) {
        Object adsData;
        switch (actionCode) {
            case 3:
                initMenus();
                break;
            // Item 19 on these screens makes a dialog request 4 and starts the dialog.
            case 42:
            case 47:
                if (itemId == 19) {
                    dialog.request(4);
                    dialog.start();
                }
                break;
            case 43:
            case 44:
                if (itemId == 19) {
                    saveSettings();
                    // The resource holds one count byte followed by four ints per banner. They are
                    // stored transposed: with two banners the reads fill [0][0], [1][0], [2][0],
                    // [3][0], then [0][1]. An IOException leaves the rest zero.
                    byte[] adData = StringTable.loadResource(0x60005);
                    ByteArrayInputStream bais = new ByteArrayInputStream(adData);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte adCount = dis.readByte();
                        AdRotator.bannerData = new int[4][adCount];
                        for (int i = 0; i < adCount; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                AdRotator.bannerData[j][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException ignored) {}
                    StringTable.prepareScreen(34, 0x30006, (String[]) null, 0);
                    adsData = null;
                    String adsStr;
                    // Links are separated by "!.!"; missing query parameters are appended
                    if ((adsStr = StringTable.getProperty(5)) != null) {
                        int adCount = 0;
                        int seekPos = 0;
                        // Counts segments as separators plus one: "x!.!y" gives 2, while "x!.!"
                        // gives 1 because the scan stops at the end.
                        while (seekPos < adsStr.length()) {
                            ++adCount;
                            if ((seekPos = adsStr.indexOf("!.!", seekPos)) == -1) {
                                break;
                            }
                            seekPos += "!.!".length();
                        }
                        String[] parsedAds = new String[adCount];
                        int start = 0;
                        String lang = StringTable.getString(196615);
                        for (int index = 0; index < adCount; ++index) {
                            String s;
                            int len;
                            if ((len = adsStr.indexOf("!.!", start)) == -1) {
                                len = adsStr.length();
                            }
                            // An empty segment becomes "nolink"; "none" becomes null, and
                            // handleKey then has no link for that page.
                            if (start < len) {
                                s = adsStr.substring(start, len);
                                if ("none".equals(s)) {
                                    parsedAds[index] = null;
                                } else if ("nolink".equals(s)) {
                                    parsedAds[index] = "nolink";
                                } else {
                                    // Missing query parameters are appended in turn; the carrier
                                    // value comes from property 2 and the language from string
                                    // 196615. The language test looks for "lng" without "=".
                                    if (s.indexOf("aid=") == -1) {
                                        s = new StringBuffer().append(s).append("&aid=APP_ID").toString();
                                    }
                                    if (s.indexOf("clk=") == -1) {
                                        s = new StringBuffer().append(s).append("&clk=0").toString();
                                    }
                                    if (s.indexOf("car=") == -1) {
                                        s = new StringBuffer().append(s).append("&car=").append(StringTable.getProperty(2)).toString();
                                    }
                                    if (s.indexOf("lng") == -1) {
                                        s = new StringBuffer().append(s).append("&lng=").append(lang).toString();
                                    }
                                    parsedAds[index] = s;
                                }
                            } else {
                                parsedAds[index] = "nolink";
                            }
                            start = len + "!.!".length();
                        }
                        adsData = parsedAds;
                    } else {
                        // Without property 5 there is a single "none" entry.
                        String[] nodata = {"none"};
                        adsData = nodata;
                    }
                    // Passes the banner rows in the order 1, 3, 0, 2.
                    AdRotator.init(AdRotator.bannerData[1], AdRotator.bannerData[3], AdRotator.bannerData[0], AdRotator.bannerData[2], (String[]) adsData, 34, 5);
                }
                break;
            case 75:
            case 76:
            case 72:
            case 73:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                // Board screens prepare their descriptors for the given item.
                board.initDescriptors(itemId);
                break;
        }
    }

    private static void setSoundEnabled(boolean enabled) {
        // Mode 3 means sound on and 0 off; styleMenu treats any non-zero mode as on.
        int mode = enabled ? 3 : 0;
        StringTable.setSoundMode(mode);
    }

    private void saveSettings() {
        // Four bytes: byte 0 the slot, byte 3 the sound flag; bytes 1 and 2 are always zero. The
        // constructor reads the same positions.
        byte[] state = new byte[4];
        state[0] = (byte) selectedSlot;
        state[3] = soundOn ? (byte) 1 : (byte) 0;
        StringTable.saveRecord("settings", state, 1);
    }

    public final void saveGame() {
        // While the unlock is active nothing is written, so unlocked progress never reaches
        // storage.
        if (!cheatUnlocked) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // Layout: scorer data, bonusCollected byte, bonusFlag byte, then one byte per
                // enabled bit; loadGame must read in exactly this order.
                gameState.write(dos);
                dos.writeByte(bonusCollected ? 1 : 0);
                dos.writeByte(bonusFlag ? 1 : 0);
                for (int i = 0; i < board.enabledBits.length; ++i) {
                    dos.writeByte(board.enabledBits[i] ? 1 : 0);
                }
                dos.close();
                String id = "gamedata";
                byte[] data = baos.toByteArray();
                StringTable.saveRecord(id, data, 0);
            } catch (IOException ioie) {}
        }
    }

    private void loadGame() {
        byte[] stored;
        // Reads the layout saveGame writes. enabledBits must be the same length as when it was
        // saved. A short record throws, and the fields not yet read keep their defaults.
        if ((stored = StringTable.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(stored);
                DataInputStream dis = new DataInputStream(bais);
                gameState.read(dis);
                bonusCollected = dis.readByte() == 1;
                bonusFlag = dis.readByte() == 1;
                for (int i = 0; i < board.enabledBits.length; ++i) {
                    board.enabledBits[i] = dis.readByte() == 1;
                }
            } catch (IOException ioie) {}
        }
    }

    public final void requestSkip() {
        skipNextKey = true;
    }

    /**
     * Hides specific items per screen and menu id; anything not listed is visible.
     */
    private boolean isItemVisible(int screenId, int menuId) {
        switch (screenId) {
            case 0:
                if (menuId == 6) {
                    return false;
                }
                if (menuId == 1) {
                    // Items 1 and 5 on screen 0 are alternatives chosen by soundOn, and both need
                    // ads enabled.
                    return adsEnabled && !soundOn;
                } else if (menuId == 5) {
                    return adsEnabled && soundOn;
                } else if (menuId == 3) {
                    return false;
                } else if (menuId == 0) {
                    return dialog.getTitle() != null;
                } else if (menuId == 10) {
                    return false;
                } else if (menuId == 8) {
                    return bonusEnabled;
                }
                break;
            case 3:
                if (menuId == 0) {
                    return true;
                } else if (menuId == 1) {
                    return false;
                } else if (menuId == 2) {
                    return false;
                } else if (menuId == 3) {
                    return StringTable.getSlots().length > 1;
                }
                break;
            case 65544:
                if (menuId == 6) {
                    return false;
                }
                break;
            case 1:
                if (menuId != 1 && menuId != 4) {
                    if (menuId == 3) {
                        return false;
                    }
                    break;
                }
                return false;
            case 8:
                if (menuId == 1) {
                    return true;
                } else if (menuId == 2) {
                    return false;
                } else if (menuId == 3) {
                    return false;
                } else if (menuId == 4) {
                    return true;
                }
                break;
        }
        return true;
    }

    /**
     * Sets up a menu for a screen. Slot screens 6 and 7 list one item per slot, screen 65545 is a
     * fixed seven-row statistics table, and other screens use a plain setup.
     */
    public final void addItem(int screenId, CodeBuilder menu, int menuId, int itemCount, int flags) {
        if (screenId != 6 && screenId != 7) {
            if (screenId == 65545) {
                menu.setup(menuId, 7, flags);
                menu.setStyles(titleStyle, titleStyle, bodyStyle);
                int[] elements = gameState.getElementCounts();
                // Row 0 shows the score divided by 1000 against 200; a score of 57000 reads ":
                // 57/200". Rows 1–6 show each element count against 4.
                menu.setRow(0, new int[]{30, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(gameState.getScore() / 1000).append("/").append(200).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(851974, true), false), null});
                menu.setRow(1, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[0]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(393240, true), false), null});
                menu.setRow(2, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[1]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(1245206, true), false), null});
                menu.setRow(3, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[2]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(0x80002, true), false), null});
                menu.setRow(4, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[3]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(1179649, true), false), null});
                menu.setRow(5, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[4]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(0xA0007, true), false), null});
                menu.setRow(6, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, new StringBuffer().append(": ").append(elements[5]).append("/").append(4).toString()}, new FieldDescriptor[]{new FieldDescriptor(NameRef.load(0x140002, true), false), null});
                return;
            }
            // These screens always use menu id 0 regardless of the id requested.
            if (screenId == 0 || screenId == 1 || screenId == 65537) {
                menuId = 0;
            }
            if (screenId == 65544 || screenId == 65542 || screenId == 65538 || screenId == 65540 || screenId == 65539 || screenId == 65541 || screenId == 65543) {
                menuId = 0;
            }
            menu.setup(menuId, itemCount, flags);
            if (screenId == 0) {
                menu.setTitle(StringTable.getString(131096), (Image) null, 1);
            }
        } else {
            String[][] slots;
            slots = StringTable.getSlots();
            menu.setup(menuId, slots.length, flags);
            // Slot items are 60 pixels high on screen 6 and 32 on screen 7.
            int cellH = screenId == 6 ? 60 : 32;
            int i = 0;
            while (i < slots.length) {
                menu.addImageItem(i, 0, slots[i][0], (Image[]) null, cellH);
                ++i;
            }
        }
    }

    public final void addLabelItem(int screenId, CodeBuilder menu, int menuId, int itemCount, String label, FieldDescriptor sprite, Image[] images, int flags) {
        if (isItemVisible(screenId, menuId)) {
            if (sprite != null) {
                menu.addSpriteItem(menuId, itemCount, label, sprite, flags);
            } else {
                menu.addImageItem(menuId, itemCount, label, images, flags);
            }
            if (screenId == 0 && menuId == 1) {
                // Only the ad item on screen 0 gets per-frame timings; the array is allocated on
                // first use with one entry per menu item.
                int[] adTimings = {300, 300, 300, 300, 1000, 300};
                if (menu.frameTimings == null) {
                    menu.frameTimings = new int[menu.itemCount][];
                }
                menu.frameTimings[menuId] = adTimings;
            }
        }
    }

    public final void addTextItem(int screenId, CodeBuilder menu, int menuId, String info, FieldDescriptor sprite, Image[] images, String[] options, FieldDescriptor altSprite, Image[] altImages, int flags) {
        if (isItemVisible(screenId, menuId)) {
            // Without sprites the item is a plain choice. Otherwise it is added without images and
            // the sprites are attached afterwards, with the height raised to at least the
            // alternate sprite's sequence count.
            if (sprite == null && altSprite == null) {
                menu.addChoiceItem(menuId, info, images, options, altImages, flags);
            } else {
                int menuFlags = flags;
                FieldDescriptor bgSprite = altSprite;
                String menuStyle = info;
                int button = menuId;
                CodeBuilder canvas = menu;
                menu.addChoiceItem(button, menuStyle, (Image[]) null, options, (Image[]) null, menuFlags);
                canvas.itemHeights[button] = Math.max(canvas.itemHeights[button], bgSprite != null ? bgSprite.getSequenceCount() : 0);
                canvas.itemSprites[button] = sprite;
                canvas.itemAltSprites[button] = bgSprite;
            }
        }
    }

    /**
     * An animated title replaces the text. hasTitleSprite is OR-ed in, so once set on a menu it
     * stays set even if a later call passes null.
     */
    public final void setTitle(CodeBuilder menu, String title, FieldDescriptor anim, int lineCount) {
        String text = anim == null ? title : null;
        Image titleImageRef = null;
        menu.setTitle(text, titleImageRef, lineCount);
        boolean setBit = anim != null;
        menu.hasTitleSprite |= setBit;
        menu.titleSprite = anim;
    }

    /**
     * A title image takes precedence; the text is dropped whenever an image is supplied.
     */
    public static void setTitleImage(CodeBuilder canvas, String info, Image titleImage, int lineCount) {
        String text = titleImage == null ? info : null;
        canvas.setTitle(text, titleImage, lineCount);
    }

    public final void setRowHeight(CodeBuilder canvas, int height, int index) {
        canvas.rowHeights[index] = height;
    }

    public static void setMenuFlag(CodeBuilder canvas, int bounds) {
        canvas.setStyle(bounds);
    }

    public final void layoutMenu(CodeBuilder canvas) {
        int fullW = StringTable.getScreenWidth();
        int fullH = StringTable.getScreenHeight();
        int offsetX = 0;
        int offsetY = 0;
        // Popup layouts are shrunk to their content and centred
        if (canvas.layoutMode == 4 || canvas.layoutMode == 5) {
            int screenW = StringTable.getScreenWidth();
            int screenH = StringTable.getScreenHeight() - StringTable.getBarHeight();
            int availW = screenW;
            CodeBuilder canvas1 = canvas;
            canvas.resize(availW, 2147483647, true);
            int titleW = 0;
            if (!canvas1.titleHidden) {
                titleW = Math.max(0, canvas1.titleWidth + canvas1.titleMargin);
            }
            int maxW = 0;
            int i = 0;
            while (i < canvas1.itemCount) {
                maxW = Math.max(maxW, canvas1.itemBounds[(i << 2) + 2]);
                ++i;
            }
            fullW = Math.max(titleW, canvas1.contentWidth - (canvas1.columnWidth - maxW));
            if (canvas1.scrollable) {
                fullW += 8;
            }
            fullH = canvas.measureHeight(fullW, screenH);
            // Centres the popup in the area above the bar; a 200-pixel popup on a 240-pixel screen
            // gets offsetX 20.
            offsetX = screenW - fullW >> 1;
            offsetY = screenH - fullH >> 1;
        }
        canvas.setBounds(offsetX, offsetY, fullW, fullH);
    }

    /**
     * Screens 5, 6, 40, 41 and 65554 report false; all others true.
     */
    public static boolean isPausableKey(int screenId) {
        switch (screenId) {
            case 5:
            case 6:
            case 41:
            case 40:
            case 65554:
                return false;
        }
        return true;
    }

    public static void drawFrame(Graphics canvas, int id) {
        DCLobe.drawFrame(canvas, id);
    }

    public final void drawHint(Graphics canvas, int drawX, int drawY) {
        int w = StringTable.getScreenWidth();
        int h = StringTable.getScreenHeight();
        // Picks the sprite by hint type, then restarts the sequence matching hintFlags (idle
        // sequence 0 when no key is active).
        FieldDescriptor mainSprite = normalSprite;
        if (pressType == 1) {
            mainSprite = activeSprite;
        } else if (pressType == 3) {
            mainSprite = pressedSprite;
        } else if (pressType == 4) {
            mainSprite = selectedSprite;
        }
        if (hintFlags != 0) {
            if (hintFlags == 16) {
                mainSprite.restart(1);
            } else if (hintFlags == 1) {
                mainSprite.restart(2);
            } else if (hintFlags == 2) {
                mainSprite.restart(3);
            } else if (hintFlags == 4) {
                mainSprite.restart(4);
            } else if (hintFlags == 8) {
                mainSprite.restart(5);
            }
            // Flags are kept until the 100 ms window set in onKeyEvent has run out in handleKey.
            if (inputTimer < 0) {
                hintFlags = 0;
            }
        } else {
            mainSprite.restart(0);
        }
        // The sprite is drawn centred horizontally with its anchor at drawY plus the screen
        // height, at the bottom edge.
        mainSprite.draw(canvas, 0 + (w >> 1), drawY + h);
    }

    /**
     * Screen height minus the active sprite's bounds Y; types 3 and 4 use their own sprites, and
     * every other type, including 1, uses the softkey sprite.
     */
    public final int bottomOffset() {
        if (pressType == 3) {
            return StringTable.getScreenHeight() - pressedSprite.getBoundsY();
        }
        if (pressType == 4) {
            return StringTable.getScreenHeight() - selectedSprite.getBoundsY();
        }
        return StringTable.getScreenHeight() - CodeBuilder.softkeySprite.getBoundsY();
    }
}
