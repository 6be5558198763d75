/*
 * Acts as the game's callback target for a screen and menu framework, where an int screen id
 * chooses what each callback does. handleKeyAction advances the active screen once per tick and
 * returns a transition code, the paint methods draw that screen, and onScreenChange resets
 * per-screen state and chooses the music track. Key and pointer events are routed by the same ids.
 * Menus are built, filtered and laid out here, and settings and progress are kept in the
 * "settings" and "gamedata" record stores. The Board, the GameRenderer, the static MenuScreen
 * fields and the Countdown overlay hold the state these methods share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

    /**
     * Receives reset(slot) whenever the language slot changes, and onKey calls when a
     * mode-bar region is tapped.
     */
    private DCLobe lobe;

    /**
     * Drives the game screens 62–83, 90 and 91; its keyDownFlags array is written to and read from
     * the "gamedata" record after the board data.
     */
    private GameCanvas2 renderer;

    /**
     * Sprite for screen 50, created by createMenuResources(4, 5); the screen ends when the sprite
     * finishes or timeoutTicks is no longer positive.
     */
    private SpriteAnimation titleMenu;

    /**
     * Countdown in the same units as deltaTime. Entering screen 51 sets it to 5000 and only screen
     * 51 decreases it; screen 50 reads it without decreasing it, so there only a key or tap, which
     * set it to 0, ends the screen early.
     */
    private int timeoutTicks = 3000;

    /**
     * Sprite for screen 51; createMenuResources builds it only while it is null, so it survives
     * repeated loads until releaseResources(4).
     */
    private SpriteAnimation helpMenu;

    /**
     * The menu most recently passed to onScreenChange; key handlers and executeCommand read its
     * selectedIndex and itemValues, so it must belong to the screen that is showing.
     */
    private MenuList currentMenu;

    /**
     * Set by markRedrawPending. The next tick on a game screen then returns 1 at once and records
     * lastCommand; any tick that reaches the end of handleKeyAction clears it.
     */
    private boolean redrawPending;

    /**
     * The game screen id that last returned 1 from handleKeyAction; screen 10 maps it to its own
     * return code through one of two tables.
     */
    private int lastCommand;

    /**
     * Set by command 68 after the renderer resumes. While set, screen 10 uses the first mapping
     * table, getModeStatus returns 0 for game screens, and entering a game screen skips
     * renderer.reset once and then clears the flag.
     */
    private boolean skipNextMenuInput;

    /**
     * Set by command 72 and consumed by the next screen-10 tick, which then uses the second
     * mapping table; that tick clears it even when lastCommand has no entry.
     */
    private boolean softKeyPressed;

    /**
     * Track id that onScreenChange last requested; -1 means none, so the next track that is not -1
     * is always started even if it equals the one that played before.
     */
    private int lastTrack = -1;

    /**
     * True when the MenuScreen flow ended by opening a link (close code 1) and false when it
     * closed with code 2; while true, music selection is skipped for screen 54 and event 54.
     */
    private boolean inMenuTransition;

    /**
     * Stored as byte 3 of the settings record; set by command 3, and it decides whether item 1 or
     * item 5 of menu 0 is offered.
     */
    private boolean soundEnabled;

    /**
     * The screenId of the latest onScreenChange call, stored just before the music choice reads
     * it.
     */
    private int currentScreenId;

    /**
     * Language slot index, -1 until one is chosen. It is stored as byte 0 of the settings record;
     * condition 93 is true only while it is -1, and isKeyAllowed blocks key 8 once it is set.
     */
    private int selectedSlot = -1;

    // key sequence that unlocks everything when typed on the main screen
    private static final int[] SLOT_SEQUENCE = {
        0x34, 0x33, 0x36, 0x34, 0x38, 0x37, 0x32, 0x34
    };

    /**
     * Set once the key sequence matches; from then on saveGameData writes nothing, so the unlocked
     * state is never stored in "gamedata".
     */
    private boolean savingDisabled;

    /**
     * Ring buffer of the last mapped keys typed on screen 0, sized to SLOT_SEQUENCE and allocated
     * on the first key.
     */
    private int[] inputHistory;

    /**
     * Count of keys recorded so far; taken modulo the sequence length it gives the slot the next
     * key is written to.
     */
    private int inputHistoryIndex;

    /**
     * Popup drawn over screen 0 after the sequence matches; handleKeyAction releases it and sets
     * it to null when hintTimeout drops below zero.
     */
    private MenuList hintMenu;

    /**
     * Countdown for hintMenu, set to 3000. A key of type 0 or 3 while it is positive sets it to 0
     * and is swallowed, and the next tick with a positive deltaTime pushes it below zero, which
     * releases the popup.
     */
    private int hintTimeout;

    /**
     * True when Platform property 5 exists; only then are the sound items 1 and 5 of menu 0
     * offered.
     */
    private boolean hasMusicFeature;

    /**
     * True when Platform property 23 exists; it enables item 8 of menu 0 and formats text 46 with
     * the help parameter.
     */
    private boolean hasHelpFeature;

    /**
     * Starts as whether the overlay is available and is later set to whether gameState.update
     * returned 4; getMenuText uses it to swap text 19 into item 0 of menu 3.
     */
    private boolean isSmallScreen = false;

    /**
     * Overlay that drives screens 55–60: it is updated and painted there, gets their keys and
     * taps, and answers the onCommand queries for conditions 97 and 98 and for undo.
     */
    private Countdown gameState;

    /**
     * True from the moment a game screen is entered until event 0; while false, every tick sets
     * GameMidlet.animating.
     */
    private boolean inGameScreen;

    /**
     * Result of gameState.onCommand(2), taken when resource group 3 reaches step 15; it answers
     * condition 94 and decides whether step 19 builds the overlay menus.
     */
    private boolean hasUndo;

    /**
     * Set by requestStateChange; the next handleKeyAction returns 0 and advances nothing, clearing
     * the flag.
     */
    private boolean pendingStateChange;

    /**
     * Built from a system font in the constructor and used by menus 7 and 8; it stays null if
     * BitmapFont throws IOException.
     */
    private BitmapFont menuFont;

    /**
     * Normal and bold fonts for the seven-row statistics grid built by configureMenu(21).
     */
    private BitmapFont fontNormal;

    private BitmapFont fontBold;

    /**
     * Set when resource group 0 reaches step 19. After that group 0 loads nothing and
     * getSoftKeyCount(0) returns 0; releaseResources(0) clears it so the whole group loads again.
     */
    private boolean initialized;

    /**
     * Set by event 4; the next event 0 saves settings once and clears it.
     */
    private boolean wasPaused;

    private Animator board;

    /**
     * Created at resource step 15 or by boostScoreInRow(4); screen 0 advances it each tick and
     * draws it at the top right.
     */
    private SpriteAnimation scoreBar;

    /**
     * These four one-item popups are built together by ensurePageMenus; each one returns -2 from
     * handleKeyAction once its update reports {0, 1}.
     */
    private MenuList pageMenu;

    private MenuList pageSelectMenu;

    private MenuList pageMenuAlt;

    private MenuList confirmMenu;

    /**
     * Kept in "gamedata" after the board data. Screens 88 and 89 set it and it answers condition
     * 103; commands 38, 40 and 71 clear it.
     */
    private boolean hasWon;

    /**
     * Kept in "gamedata" after hasWon; screen 88 sets it, it answers condition 102, and the
     * progress-reset commands clear it.
     */
    private boolean hasFinished;

    /**
     * Set by condition 101 and consumed by event 20 in onScreenChange, which then scrolls and
     * retitles the menu once.
     */
    private boolean waitingForInput;

    /**
     * Sprite for screen 92, drawn at the bottom centre; tapping or the select key jumps it to its
     * last frame.
     */
    private SpriteAnimation progressBar;

    /**
     * String ids laid out six rows by four columns, indexed in the same [row][column] order as
     * board.getNewlyUnlocked(); screen 87 lists the entries that are flagged.
     */
    private static final int[][] KEY_GRID = {
        {
            0x30, 0x31, 0x32, 0x33
        },
        {
            0x34, 0x35, 0x36, 0x37
        },
        {
            0x38, 0x39, 0x3a, 0x3b
        },
        {
            0x3c, 0x3d, 0x3e, 0x3f
        },
        {
            0x40, 0x41, 0x42, 0x43
        },
        {
            0x44, 0x45, 0x46, 0x47
        }
    };

    /**
     * Action code copied from the renderer on every game-screen tick. 0 hides the mode bar, 1, 3
     * and 4 pick bars A, B and C, other values use the default bar, and 5 is set when a menu has
     * listType 101; paintOverlay hides the bar for 5.
     */
    private int activeMode;

    /**
     * Four bar sprites created at resource step 11; drawModeBar and onPointerEvent must pick the
     * same one for a given activeMode so the drawn bar and its hit regions agree.
     */
    private SpriteAnimation modeBarA;

    private SpriteAnimation modeBarDefault;

    private SpriteAnimation modeBarB;

    private SpriteAnimation modeBarC;

    /**
     * Set to 100 whenever a key highlights the bar and reduced by deltaTime while activeMode is
     * nonzero; once negative, drawModeBar clears modeFlags after one more highlighted draw.
     */
    private int modeTimer;

    /**
     * Highlight chosen by the last key, one of 1, 2, 4, 8 or 16, which drawModeBar turns into
     * frames 2, 3, 4, 5 and 1; 0 means no highlight and frame 0.
     */
    private int modeFlags;

    /**
     * Board and renderer must exist before loadGameData, which fills both of them. Values from the
     * settings record override the platform's language guess.
     */
    public GameMap(DCLobe lobe, BitmapFont fontNormal, BitmapFont fontMid, BitmapFont fontBold) {
        this.lobe = lobe;
        board = new Animator();
        renderer = new GameCanvas2(this, board, fontNormal, fontMid, fontBold);
        this.fontNormal = fontNormal;
        this.fontBold = fontBold;
        // Feature flags hold only whether the property exists; its value is never read.
        hasMusicFeature = AppCanvas.getProp(5) != null;
        hasHelpFeature = AppCanvas.getProp(23) != null;
        gameState = AppCanvas.getOverlay();
        // The ternary maps availability to 4 or 2 and compares with 4, so an available overlay
        // gives true and an unavailable one gives false.
        isSmallScreen = (gameState.available ? 4 : 2) == 4;
        try {
            // If the font cannot be built, the exception is swallowed and menuFont stays null for
            // menus 7 and 8.
            menuFont = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException ioexception) {
        }
        // The MenuList class is given this instance through a static field before any menu is
        // configured.
        MenuList.overlay = this;

        // Runs before the language setup below, so stored progress is loaded whatever language is
        // later chosen.
        loadGameData();
        lastTrack = -1;
        // Property 7 takes the platform's language index; otherwise a single-language table fixes
        // slot 0, and in any other case the slot stays -1 until the user chooses.
        if (AppCanvas.getProp(7) != null) {
            this.selectedSlot = AppCanvas.getLanguageIndex();
        } else if (AppCanvas.getLanguageTable().length == 1) {
            this.selectedSlot = 0;
        }

        byte settings[];
        // A stored settings record wins: byte 0 is the slot, byte 1 the volume and byte 3 the
        // sound flag; byte 2 is not read, and saveSettings never writes it.
        if ((settings = AppCanvas.readRecordStore("settings")) != null) {
            this.selectedSlot = settings[0];
            // The lobe is reset to the stored slot at once, so strings come from that language
            // before any screen is built.
            this.lobe.reset(this.selectedSlot);
            byte volume;
            // The stored volume is applied through both setVolume and releasePlayer, the same pair
            // that setSoundOn and executeCommand use.
            AppCanvas.setVolume(volume = settings[1]);
            AppCanvas.releasePlayer(volume);
            this.soundEnabled = settings[3] == 1;
        }
    }

    public final void markRedrawPending() {
        redrawPending = true;
        lastTrack = -1;
    }

    /**
     * The key argument is the id of the current screen, and the method advances that screen by
     * deltaTime. It returns -1 when the screen stays. The other values are codes for the caller: 0
     * after requestStateChange, -2 when an animation or popup finishes, -3 from the link menu flow
     * or screen 57, 1 when a game screen asks to leave, and positive codes from screens 10 and
     * 104.
     */
    public final int handleKeyAction(int key, int deltaTime) {
        if (!inGameScreen) {
            GameMidlet.animating = true;
        }
        // The pending change is consumed before any timer moves, so this tick advances nothing at
        // all.
        if (pendingStateChange) {
            pendingStateChange = false;
            return 0;
        }
        // The highlight timer runs only while a mode bar can be shown; drawModeBar clears the
        // highlight once the timer goes negative.
        if (activeMode != 0) {
            modeTimer -= deltaTime;
        }
        switch (key) {
            case 0:
                // Screen 0 also advances the score bar; the true or false passed to board.update
                // depends on which group of screens is showing.
                board.update(deltaTime, true);
                scoreBar.advance(deltaTime);
                break;

            case 1:
            case 2:
            case 5:
            case 22:
            case 23:
                board.update(deltaTime, true);
                break;

            case 4:
            case 9:
            case 12:
                board.update(deltaTime, false);
                break;

            // Screen 10 maps the game screen that last returned 1 into a code. skipNextMenuInput
            // is checked first and wins over softKeyPressed. For example, lastCommand 62 returns
            // 16 after a resume and 45 after command 72, and with neither flag set the screen
            // stays and animates.
            case 10:
                board.update(deltaTime, false);
                // The flag is read here but not cleared; it is cleared only when a game screen is
                // next entered through onScreenChange.
                if (skipNextMenuInput) {
                    switch (lastCommand) {
                        case 62:
                            return 16;
                        case 63:
                            return 32;
                        case 64:
                            return 28;
                        case 65:
                            return 19;
                        case 66:
                            return 24;
                        case 67:
                            return 12;
                        case 68:
                            return 14;
                        case 69:
                            return 13;
                        case 70:
                            return 17;
                        case 71:
                            return 20;
                        case 72:
                            return 18;
                        case 73:
                            return 25;
                        case 74:
                            return 33;
                        case 75:
                            return 29;
                        case 76:
                            return 21;
                        case 77:
                            return 11;
                        case 78:
                            return 22;
                        case 79:
                            return 26;
                        case 80:
                            return 34;
                        case 81:
                            return 30;
                        case 82:
                            return 23;
                        case 83:
                            return 27;
                        case 90:
                            return 31;
                        case 91:
                            return 35;
                        default:
                            break;
                    }
                }
                // The soft-key flag is cleared before the lookup, so it is used up even if
                // lastCommand has no entry.
                if (softKeyPressed) {
                    softKeyPressed = false;
                    switch (lastCommand) {
                        case 62:
                            return 45;
                        case 63:
                            return 61;
                        case 64:
                            return 57;
                        case 65:
                            return 48;
                        case 66:
                            return 53;
                        case 67:
                            return 42;
                        case 68:
                            return 44;
                        case 69:
                            return 43;
                        case 70:
                            return 46;
                        case 71:
                            return 49;
                        case 72:
                            return 47;
                        case 73:
                            return 54;
                        case 74:
                            return 62;
                        case 75:
                            return 58;
                        case 76:
                            return 50;
                        case 77:
                            return 41;
                        case 78:
                            return 51;
                        case 79:
                            return 55;
                        case 80:
                            return 63;
                        case 81:
                            return 59;
                        case 82:
                            return 52;
                        case 83:
                            return 56;
                        case 90:
                            return 60;
                        case 91:
                            return 64;
                        default:
                            break;
                    }
                }
                GameMidlet.animating = true;
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                board.tick(deltaTime);
                break;

            // Any tap or select key sets timeoutTicks to 0, which ends this screen on the next
            // tick even if the sprite has not finished.
            case 50:
                titleMenu.advance(deltaTime);
                if (!titleMenu.isFinished() && timeoutTicks > 0) {
                    break;
                }
                return -2;

            case 51:
                // Unlike screen 50, this screen counts the timeout down itself, starting from the
                // 5000 set when it was entered.
                timeoutTicks -= deltaTime;
                if (timeoutTicks > 0 && !helpMenu.isFinished()) {
                    break;
                }
                return -2;

            // Steps the link menu flow held in static MenuScreen fields. MenuScreen.result picks
            // the list to show: a page index when 0 or more, the settings menu at -1, the exit
            // menu at -2. A change of result only swaps mainMenu and resets it; later ticks update
            // that menu. Close code 1 (link opened) or 2 (closed) clears the statics and returns
            // -3, and the code is stored in inMenuTransition.
            case 52:
            case 53:
            case 54:
            case 58:
            case 61: {
                GameMidlet.animating = true;
                int code = 0;
                // The time total in itemCount is what paintScreen divides to move the page arrows.
                MenuScreen.itemCount += deltaTime;
                int closeCode;
                // With no labels there is nothing to show, so the flow closes at once with code 2.
                if (MenuScreen.labels.length == 0) {
                    closeCode = 2;
                } else {
                    MenuList list = null;
                    if (MenuScreen.result >= 0) {
                        list = MenuScreen.menuItems[MenuScreen.result];
                    } else if (MenuScreen.result == -1) {
                        list = MenuScreen.settingsMenu;
                    } else if (MenuScreen.result == -2) {
                        list = MenuScreen.exitMenu;
                    }
                    int event[];
                    // On the first tick after result changes, mainMenu differs from the chosen
                    // list, so the else branch installs the list and remembers result in
                    // selectedIndex.
                    if (MenuScreen.mainMenu != null && MenuScreen.mainMenu == list) {
                        if ((event = MenuScreen.mainMenu.update(deltaTime)) != null) {
                            // From the exit menu (selectedIndex -2) the user goes back to the page
                            // saved in focusIndex; from the settings menu (-1) the flow closes
                            // with code 2.
                            if (MenuScreen.selectedIndex < 0) {
                                if (MenuScreen.selectedIndex == -2) {
                                    MenuScreen.result = MenuScreen.focusIndex;
                                } else {
                                    code = 2;
                                }
                            } else if (event[1] == MenuScreen.itemHeight) {
                                // A page choice looks up its label. The label "nolink" saves the
                                // page and switches to the exit menu; a link that opens closes the
                                // flow with code 1; a link that fails to open switches to the
                                // settings menu.
                                MenuScreen.url = MenuScreen.labels[MenuScreen.selectedIndex];
                                if (MenuScreen.url.equals("nolink")) {
                                    MenuScreen.focusIndex = MenuScreen.selectedIndex;
                                    MenuScreen.result = -2;
                                } else if (GameMidlet.openUrl(MenuScreen.url)) {
                                    code = 1;
                                } else {
                                    MenuScreen.result = -1;
                                }
                            } else {
                                code = 2;
                            }
                        }
                    } else {
                        MenuScreen.selectedIndex = MenuScreen.result;
                        MenuScreen.mainMenu = list;
                        list.reset(true);
                    }
                    // Every static is cleared on close so the next MenuScreen.open starts fresh;
                    // soft keys are reset as well.
                    if (code != 0) {
                        MenuScreen.selectedIndex = 0;
                        MenuScreen.result = 0;
                        AppCanvas.resetSoftKeys();
                        MenuScreen.mainMenu = null;
                        MenuScreen.menuItems = null;
                        MenuScreen.settingsMenu = null;
                        MenuScreen.exitMenu = null;
                        MenuScreen.leftIcon = null;
                        MenuScreen.rightIcon = null;
                    }
                    closeCode = code;
                }
                if (closeCode != 0) {
                    inMenuTransition = closeCode == 1;
                    return -3;
                }
                break;
            }

            case 55:
            case 56:
            case 57:
            case 59:
            case 60: {
                int result;
                // A nonzero update result ends the screen; the result also sets isSmallScreen,
                // with 4 giving true. Screen 57 returns -3 and the others return -2.
                if ((result = gameState.update(deltaTime)) != 0) {
                    isSmallScreen = result == 4;
                    if (key == 57) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }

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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91: {
                // A pending redraw makes the screen return 1 before the renderer runs, and
                // lastCommand lets screen 10 map the return later.
                if (redrawPending) {
                    redrawPending = false;
                    lastCommand = key;
                    return 1;
                }
                int status = renderer.advanceTicks(deltaTime);
                // activeMode is refreshed on every tick, so paintOverlay and the key handlers
                // always see the renderer's current action code.
                activeMode = renderer.getActionCode();
                // Renderer states 2 and 3 drop any key highlight on the mode bar.
                if (renderer.getState() == 2 || renderer.getState() == 3) {
                    modeFlags = 0;
                }
                if (status == 1) {
                    lastCommand = key;
                    return 1;
                }
                if (status == 2) {
                    return -2;
                }
                break;
            }

            case 84:
                // Saving comes first when the fill ends, so progress is stored before the screen
                // is left.
                if (board.advanceFill(deltaTime)) {
                    saveGameData();
                    return -2;
                }
                break;

            case 85:
                if (board.advanceFlash(deltaTime)) {
                    return -2;
                }
                break;

            case 86: {
                int ai1[];
                // Each popup leaves its screen only when update returns exactly {0, 1}; a null or
                // any other pair keeps the screen.
                if ((ai1 = pageMenu.update(deltaTime)) != null && ai1[0] == 0 && ai1[1] == 1) {
                    return -2;
                }
                break;
            }

            case 87: {
                int ai2[];
                if ((ai2 = pageSelectMenu.update(deltaTime)) != null && ai2[0] == 0 && ai2[1] == 1) {
                    return -2;
                }
                break;
            }

            case 88: {
                int ai3[];
                if ((ai3 = pageMenuAlt.update(deltaTime)) != null && ai3[0] == 0 && ai3[1] == 1) {
                    return -2;
                }
                break;
            }

            case 89: {
                int ai4[];
                if ((ai4 = confirmMenu.update(deltaTime)) != null && ai4[0] == 0 && ai4[1] == 1) {
                    return -2;
                }
                break;
            }

            case 92:
                progressBar.advance(deltaTime);
                if (progressBar.isFinished()) {
                    return -2;
                }
                break;

            // Once the board has stopped transitioning, its row 0 to 5 maps to return codes 5 to
            // 10; for example row 3 returns 8. While it is still moving, the screen stays.
            case 104:
                if (!board.isTransitioning()) {
                    switch (board.getRow()) {
                        case 0:
                            return 5;
                        case 1:
                            return 6;
                        case 2:
                            return 7;
                        case 3:
                            return 8;
                        case 4:
                            return 9;
                        case 5:
                            return 10;
                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
        // Screens that return early skip this countdown, so the hint popup only times out on ticks
        // that reach this point.
        if (hintMenu != null && hintTimeout >= 0) {
            hintTimeout -= deltaTime;
            if (hintTimeout < 0) {
                if (hintMenu != null) {
                    hintMenu.release();
                    hintMenu = null;
                }
            }
        }
        // Only ticks that reach the end clear the redraw flag; game screens that return 1 clear it
        // in their own case.
        redrawPending = false;
        return -1;
    }

    /**
     * Draws the screen given by screenId. Title, help and progress screens clear the area above
     * the soft keys and centre a sprite; board screens draw the gradient backdrop and a board
     * face, then a popup panel where there is one. Game screens are handed to the renderer.
     */
    public final void paintScreen(int screenId, Graphics graphics) {
        switch (screenId) {
            case 50:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                // The sprite is centred horizontally and vertically in the area above the soft
                // keys.
                titleMenu.draw(graphics, AppCanvas.getScreenWidth() >> 1, AppCanvas.getSoftKeyTop() >> 1);
                return;

            case 51:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                helpMenu.draw(graphics, AppCanvas.getScreenWidth() >> 1, AppCanvas.getSoftKeyTop() >> 1);
                return;

            case 52:
            case 53:
            case 54:
            case 58:
            case 61:
                drawBackdrop(graphics);
                // While the settings (-1) or exit (-2) menu is active, only that menu is drawn,
                // with no page arrows.
                if (MenuScreen.selectedIndex < 0) {
                    if (MenuScreen.selectedIndex == -1) {
                        MenuScreen.settingsMenu.paintAt(graphics, 0, 0);
                    }
                    if (MenuScreen.selectedIndex == -2) {
                        MenuScreen.exitMenu.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                if (MenuScreen.mainMenu != null) {
                    int offset = 0;
                    // With more than one page the list is moved right by the arrow width plus 5,
                    // leaving room for the left arrow.
                    if (MenuScreen.validCount > 1) {
                        offset = MenuScreen.rightIcon.getWidth() + 5;
                    }
                    MenuScreen.mainMenu.paintAt(graphics, offset, 0);
                    if (MenuScreen.selectedIndex > -1 && MenuScreen.validCount > 1) {
                        // page arrows move back and forth over time
                        int shift = MenuScreen.itemCount / 120 % 5;
                        // Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER in MIDP Graphics, so
                        // the arrows hug the two edges. For example, itemCount 720 gives 720/120 %
                        // 5 = 1, which moves both arrows 1 pixel outward.
                        graphics.drawImage(MenuScreen.leftIcon, 5 - shift, AppCanvas.getSoftKeyTop() / 2, 6);
                        graphics.drawImage(MenuScreen.rightIcon, AppCanvas.getScreenWidth() - 5 + shift,
                                AppCanvas.getSoftKeyTop() / 2, 10);
                    }
                }
                return;

            case 55:
            case 56:
            case 57:
            case 59:
            case 60:
                clearScreen(graphics);
                // The overlay menu is painted only while the overlay is available and not
                // finished; in every other case the screen stays blank.
                if (gameState.available && !gameState.finished) {
                    if (gameState.currentMenu != null) {
                        gameState.currentMenu.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                return;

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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                renderer.paint(graphics);
                return;

            case 84:
                drawBackdrop(graphics);
                // Screen 84 shows the face for the board's current row; screens 85 to 87 use face
                // 6 and screen 88 uses face 0.
                board.renderFace(graphics, board.getRow(), 0, true, false);
                return;

            case 85:
                drawBackdrop(graphics);
                board.renderFace(graphics, 6, 0, true, true);
                return;

            case 86:
                drawBackdrop(graphics);
                board.renderFace(graphics, 6, 0, true, true);
                // Every popup panel is drawn with the same argument 400.
                renderer.drawPanel(graphics, pageMenu, 400);
                return;

            case 87:
                drawBackdrop(graphics);
                board.renderFace(graphics, 6, 0, true, true);
                renderer.drawPanel(graphics, pageSelectMenu, 400);
                return;

            case 88:
                drawBackdrop(graphics);
                board.renderFace(graphics, 0, 0, true, true);
                renderer.drawPanel(graphics, pageMenuAlt, 400);
                return;

            case 89:
                drawBackdrop(graphics);
                renderer.drawPanel(graphics, confirmMenu, 400);
                break;

            case 92:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
                // Unlike screens 50 and 51, the progress sprite sits at the bottom edge of the
                // area rather than at its centre.
                progressBar.draw(graphics, AppCanvas.getScreenWidth() >> 1, AppCanvas.getSoftKeyTop());
                return;

            default:
                break;
        }
    }

    /**
     * Draws the mode bar over game screens after the main paint. It is skipped when no mode is
     * active, in mode 5, and while the renderer reports itself busy.
     */
    public final void paintOverlay(int screenId, Graphics graphics) {
        switch (screenId) {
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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                if (activeMode != 0 && activeMode != 5 && !renderer.isBusy()) {
                    drawModeBar(graphics, 0, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when the flow moves to a screen, with the new screenId, an event id and that screen's
     * menu. Mode state is reset first, the event does its own setup, and then a music track is
     * chosen and played unless it is already playing. Storing currentMenu last means the event
     * handlers below still see the previous menu there.
     */
    public final void onScreenChange(int screenId, int event, MenuList menu) {
        // Every screen change drops the mode bar and its highlight until the next game tick sets
        // activeMode again.
        modeFlags = 0;
        activeMode = 0;
        if (screenId == 54) {
            // Screen 54 always opens with item 5 in view.
            menu.scrollToItem(5);
        }
        if (menu != null) {
            // A list of type 101 puts the overlay into mode 5, where the bar is hidden.
            if (menu.listType == 101) {
                activeMode = 5;
            }
        }
        switch (event) {
            case 0:
                // The settings save postponed by event 4 happens here, together with leaving the
                // game screen.
                if (wasPaused) {
                    saveSettings();
                    wasPaused = false;
                }
                inGameScreen = false;
                // The score bar starts again from its first frame every time event 0 occurs.
                scoreBar.setFrameIndex(0);
                break;

            case 4:
                wasPaused = true;
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // On screen 104 the menu scrolls to the board's column and the title is set for
                // the selected item.
                if (screenId == 104) {
                    menu.scrollToItem(board.getCol());
                    applyMenuLabel(event, menu);
                }
                break;

            case 20:
                // Condition 101 arms this. It scrolls to the board row, or to item 6 when the
                // board reports a positive delta or a new unlock, then retitles the menu.
                if (waitingForInput) {
                    waitingForInput = false;
                    if (board.getDelta() <= 0 && !board.isNewUnlock()) {
                        menu.scrollToItem(board.getRow());
                    } else {
                        menu.scrollToItem(6);
                    }
                    applyMenuLabel(event, menu);
                }
                // board.lastMood is set to -1 on every event 20, whether or not the scroll
                // happened.
                board.lastMood = -1;
                break;

            case 51:
                // Screen 51 always gets a fresh 5000 countdown, which handleKeyAction then runs
                // down.
                timeoutTicks = 5000;
                break;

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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                inGameScreen = true;
                // A resume via command 68 keeps the renderer's state; any other entry resets it.
                // The skip flag is used up either way.
                if (!skipNextMenuInput) {
                    renderer.reset();
                }
                skipNextMenuInput = false;
                break;

            case 84:
            case 85:
                // Screens 84, 85 and 92 clear all soft keys and then set only soft key 14, which
                // their key handlers accept as a skip.
                AppCanvas.resetSoftKeys();
                AppCanvas.setSoftKey(14, 0);
                break;

            case 86:
                pageMenu.reset(true);
                break;

            case 87: {
                // Items 1 to 9 are removed first so the list from any earlier visit does not
                // remain.
                for (int i = 1; i < 10; i++) {
                    pageSelectMenu.removeItem(i);
                }
                boolean newlyUnlocked[][] = board.getNewlyUnlocked();
                int k = 1;
                // Unlocked entries are added in row-major order, up to nine after the fixed item
                // 0. For example, if only [2][1] is flagged, item 1 gets the string with id
                // KEY_GRID[2][1].
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 4; col++) {
                        if (newlyUnlocked[row][col] && k < 10) {
                            String label = AppCanvas.readString(KEY_GRID[row][col]);
                            pageSelectMenu.setWidgetItem(k, 1, label, (SpriteAnimation) null, 0);
                            k++;
                        }
                    }
                }
                // The list is laid out at nine tenths of the screen width and of the height above
                // the soft keys, as in resetPageMenus, but only after it is filled, since its size
                // depends on the items.
                int _x = AppCanvas.getScreenWidth() * 9 / 10;
                int _y = AppCanvas.getSoftKeyTop() * 9 / 10;
                int scrollY = pageSelectMenu.computeScrollY(_x, _y);
                pageSelectMenu.layout(_x, scrollY, false);
                pageSelectMenu.reset(true);
                break;
            }

            case 88:
                pageMenuAlt.reset(true);
                // Screens 88 and 89 store the win flags at once, which saveGameData skips once
                // savingDisabled is set.
                hasFinished = true;
                hasWon = true;
                saveGameData();
                break;

            case 89:
                confirmMenu.reset(true);
                hasWon = true;
                saveGameData();
                break;

            case 92:
                AppCanvas.resetSoftKeys();
                AppCanvas.setSoftKey(14, 0);
                break;

            default:
                break;
        }
        currentScreenId = screenId;
        // While inMenuTransition is set, the music is left alone when screenId or event is 54;
        // otherwise a track is chosen for the event.
        if (!inMenuTransition || screenId != 54) {
            if (!inMenuTransition || event != 54 && currentScreenId != 54) {
                // pick the music track for the new screen
                int track = -1;
                switch (event) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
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
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 87:
                    case 88:
                    case 89:
                    case 97:
                    case 98:
                    case 102:
                    case 65536:
                    case 65537:
                    case 65538:
                        track = 262145;
                        break;

                    case 51:
                    case 92:
                        track = 262145;
                        break;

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
                    case 75:
                        // In renderer state 3 the track stays -1, which stops the music for these
                        // game screens.
                        if (renderer.getState() != 3) {
                            track = 327680;
                        }
                        break;

                    case 73:
                    case 74:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 90:
                    case 91:
                        if (renderer.getState() != 3) {
                            track = 393216;
                        }
                        break;

                    case 85:
                    case 86:
                        track = 393217;
                        break;

                    default:
                        break;
                }
                // No track stops the music; the same track as last time is left playing; a new one
                // is started. Events 100 and 86 pass 1 as the second argument, and all others pass
                // -1.
                if (track == -1) {
                    AppCanvas.resetMusic();
                } else if (track != lastTrack) {
                    if (event != 100 && event != 86) {
                        AppCanvas.playMusic(track, -1);
                    } else {
                        AppCanvas.playMusic(track, 1);
                    }
                }
                // The track is recorded even when it is -1, so later screens that need music
                // always start it again.
                lastTrack = track;
            }
        }
        this.currentMenu = menu;
    }

    /**
     * Builds the four one-item popups from language strings only when pageSelectMenu is null.
     * Setting that field to null, as a language change does, rebuilds all four in the new
     * language. getModeStatus(4) reports 1 while it is null.
     */
    private void ensurePageMenus() {
        if (pageSelectMenu == null) {
            pageMenu = new MenuList();
            pageMenu.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
            pageMenu.setStyle(MenuList.STYLE_ICON_BAR);
            pageMenu.pressKeys[0] = 1;
            pageMenu.setTitle(AppCanvas.readString(196633), null, 1);
            pageMenu.setWidgetItem(0, 1, AppCanvas.readString(196634), (SpriteAnimation) null, 0);
            pageSelectMenu = new MenuList();
            // This popup has room for 10 items because screen 87 fills items 1 to 9 with unlocked
            // entries.
            pageSelectMenu.setup(MenuList.TYPE_TEXT_VIEW, 10, 3);
            pageSelectMenu.setStyle(MenuList.STYLE_ICON_BAR);
            pageSelectMenu.pressKeys[0] = 1;
            pageSelectMenu.setTitle(AppCanvas.readString(196635), null, 1);
            pageSelectMenu.setWidgetItem(0, 1, AppCanvas.readString(196636), (SpriteAnimation) null, 0);
            pageMenuAlt = new MenuList();
            pageMenuAlt.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
            pageMenuAlt.setStyle(MenuList.STYLE_ICON_BAR);
            pageMenuAlt.pressKeys[0] = 1;
            pageMenuAlt.setTitle(AppCanvas.readString(196627), null, 1);
            pageMenuAlt.setWidgetItem(0, 1, AppCanvas.readString(196628), (SpriteAnimation) null, 0);
            confirmMenu = new MenuList();
            confirmMenu.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
            confirmMenu.setStyle(MenuList.STYLE_ICON_BAR);
            confirmMenu.pressKeys[0] = 1;
            confirmMenu.setTitle(AppCanvas.readString(196640), null, 1);
            confirmMenu.setWidgetItem(0, 1, AppCanvas.readString(262144), (SpriteAnimation) null, 0);
        }
    }

    /**
     * Lays out the three fixed popups at nine tenths of the screen width and of the height above
     * the soft keys; for a 240-pixel width that is 216. pageSelectMenu is laid out after it is
     * filled on screen 87. This needs ensurePageMenus to have run first.
     */
    private void resetPageMenus() {
        int width = AppCanvas.getScreenWidth() * 9 / 10;
        int maxHeight = AppCanvas.getSoftKeyTop() * 9 / 10;
        int height = pageMenu.computeScrollY(width, maxHeight);
        pageMenu.layout(width, height, false);
        int width1 = AppCanvas.getScreenWidth() * 9 / 10;
        int maxHeight1 = AppCanvas.getSoftKeyTop() * 9 / 10;
        int height1 = pageMenuAlt.computeScrollY(width1, maxHeight1);
        pageMenuAlt.layout(width1, height1, false);
        int width2 = AppCanvas.getScreenWidth() * 9 / 10;
        int maxHeight2 = AppCanvas.getSoftKeyTop() * 9 / 10;
        int height2 = confirmMenu.computeScrollY(width2, maxHeight2);
        confirmMenu.layout(width2, height2, false);
    }

    /**
     * Handles a key for the screen in keyCode. rawKey is the raw key and i is the event type; type
     * 0 is decoded through AppCanvas.mapKeyCode. The key first dismisses an open hint and may set a
     * mode-bar highlight, and then it goes to the current screen.
     */
    public final void onKeyEvent(int keyCode, int rawKey, int i) {
        // A key that dismisses the hint does nothing else, and it reaches no screen.
        if (hintTimeout > 0 && (i == 0 || i == 3)) {
            hintTimeout = 0;
            return;
        }

        int j = AppCanvas.mapKeyCode(rawKey);
        // k marks a select key: type 0 mapping to 0x35 (53), or type 3 whose cached flag is 0. A
        // bar tap with action 0 simulates key 53, so it lands in this same case.
        int k = i == 0 && j == 0x35 || i == 3 && AppCanvas.getCachedFlag(rawKey) == 0 ? 1 : 0;

        // Each mapped key lights its own bar frame for 100 units of modeTimer: 52 frame 2, 54
        // frame 3, 50 frame 4, 56 frame 5, select frame 1. Keys 50 and 56 count only in modes 3
        // and 4.
        if (activeMode != 0) {
            if (i == 0 && j == 50) {
                if (activeMode == 3 || activeMode == 4) {
                    modeFlags = 4;
                    modeTimer = 100;
                }
            } else if (i == 0 && j == 56) {
                if (activeMode == 3 || activeMode == 4) {
                    modeFlags = 8;
                    modeTimer = 100;
                }
            } else if (i == 0 && j == 52) {
                modeFlags = 1;
                modeTimer = 100;
            } else if (i == 0 && j == 54) {
                modeFlags = 2;
                modeTimer = 100;
            } else if (k != 0) {
                modeFlags = 16;
                modeTimer = 100;
            }
        }
        switch (keyCode) {
            case 0:
                // On screen 0 with property 16, every type-0 key is written into the ring buffer
                // and goes no further.
                if (i == 0 && AppCanvas.getProp(16) != null) {
                    if (inputHistory == null) {
                        inputHistory = new int[SLOT_SEQUENCE.length];
                    }
                    inputHistory[inputHistoryIndex % SLOT_SEQUENCE.length] = j;
                    int _i = 0;
                    // Checks the ring oldest first. After a write at slot n % 8, slot (n + 1) % 8
                    // holds the oldest key and is compared with SLOT_SEQUENCE[0], while the key
                    // just typed is compared with SLOT_SEQUENCE[7]. The loop stops at the first
                    // mismatch. Unwritten slots hold 0, which the sequence does not contain, so
                    // fewer than eight keys never match.
                    for (int l = 0; l < SLOT_SEQUENCE.length && _i == 0; l++) {
                        if (inputHistory[(inputHistoryIndex + l + 1) % SLOT_SEQUENCE.length] != SLOT_SEQUENCE[l]) {
                            _i = 1;
                        }
                    }
                    if (_i == 0) {
                        savingDisabled = true;
                        renderer.enableInput();
                        board.unlockAll();
                        // The popup is three quarters of each dimension and centred. For width
                        // 240, i1 = 240 - 60 = 180 and k1 = (240 - 180) >> 1 = 30; subtraction
                        // binds tighter than the shift.
                        int width = AppCanvas.getScreenWidth() - (AppCanvas.getScreenWidth() >> 2);
                        int height = AppCanvas.getSoftKeyTop() - (AppCanvas.getSoftKeyTop() >> 2);
                        int x = AppCanvas.getScreenWidth() - width >> 1;
                        int y = AppCanvas.getSoftKeyTop() - height >> 1;
                        this.hintTimeout = 3000;
                        this.hintMenu = new MenuList();
                        this.hintMenu.setup(MenuList.TYPE_TEXT_VIEW, 1, 3);
                        this.hintMenu.setImageItem(0, 1, AppCanvas.readString(196639), (Image[]) null, -1);
                        this.hintMenu.pressKeys[0] = 1;
                        this.hintMenu.setStyle(MenuList.STYLE_PANEL);
                        this.hintMenu.placeAt(x, y, width, height);
                    }
                    // The index moves on after the check, so the key just written is always at
                    // slot (index before increment) % 8 during the comparison.
                    inputHistoryIndex++;
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                if (i == 0 && (j == 50 || j == 56)) {
                    // Up and down keys on the language list copy column 1 of the language table
                    // row for currentMenu's selected item into the menu label.
                    int slot = currentMenu.selectedIndex;
                    AppCanvas.setMenuLabel(AppCanvas.getLanguageTable()[slot][1]);
                    return;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // The title follows the selection on every key. On screens 14 to 19, raw key 42 of
                // type 0 also boosts the score and reloads the cells.
                applyMenuLabel(keyCode, currentMenu);
                if (keyCode != 20 && i == 0 && rawKey == 42) {
                    board.boostScore(keyCode, currentMenu);
                    board.loadCells(false, true);
                    return;
                }
                break;
            case 50:
            case 51:
                if (k != 0) {
                    timeoutTicks = 0;
                    return;
                }
                break;
            case 52:
            case 53:
            case 54:
            case 58:
            case 61: {
                if (MenuScreen.mainMenu != null) {
                    if (MenuScreen.menuItems != null) {
                        int mapped = 0;
                        if (i == 0) {
                            mapped = AppCanvas.mapKeyCode(rawKey);
                        }
                        // Left and right page through menuItems with wrap-around only while a page
                        // is shown; with 3 pages, result 0 and key 52 give -1, which wraps to 2.
                        // The next tick swaps mainMenu to the new page.
                        if (MenuScreen.selectedIndex >= 0) {
                            if (mapped == 52) {
                                if (--MenuScreen.result < 0) {
                                    MenuScreen.result = MenuScreen.menuItems.length - 1;
                                }
                            } else if (mapped == 54 && ++MenuScreen.result > MenuScreen.menuItems.length - 1) {
                                MenuScreen.result = 0;
                            }
                        }
                    }
                    // The key still reaches the current menu after any page change, since result
                    // only takes effect on the next tick.
                    MenuScreen.mainMenu.handleKey(rawKey, i);
                }
                return;
            }
            case 55:
            case 56:
            case 57:
            case 59:
            case 60:
                if (gameState.available && !gameState.finished) {
                    if (gameState.currentMenu != null) {
                        gameState.currentMenu.handleKey(rawKey, i);
                    }
                    return;
                }
                return;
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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                renderer.onKey(rawKey, i);
                return;
            case 84:
                // On screens 84 and 85 soft key 14 or mapped key 53 finishes the animation at
                // once, and handleKeyAction then sees it done.
                if (i == 3 && rawKey == 14 || i == 0 && j == 53) {
                    board.completeFill();
                    return;
                }
                break;
            case 85:
                if (i == 3 && rawKey == 14 || i == 0 && j == 53) {
                    board.completeFlash();
                    return;
                }
                break;
            case 86:
                pageMenu.handleKey(rawKey, i);
                return;
            case 87:
                pageSelectMenu.handleKey(rawKey, i);
                return;
            case 88:
                pageMenuAlt.handleKey(rawKey, i);
                return;
            case 89:
                confirmMenu.handleKey(rawKey, i);
                break;
            case 92:
                // Only the select key or soft key 14 skips the progress sprite; any other key is
                // ignored.
                if (k == 0 && (i != 3 || rawKey != 14)) {
                    break;
                }
                // The skip moves the sprite to its last frame and advances it by 10000, the same
                // as a tap in onPointerEvent.
                progressBar.setFrameIndex(progressBar.getFrameCount() - 1);
                progressBar.advance(10000);
                return;
            default:
                break;
        }
    }

    /**
     * Sets the title of menu m from the mode and its selected index, then lays the menu out again
     * since the title width may change. Modes 14 to 19 have four string ids each, and mode 20 has
     * seven. Any other mode or index falls back to string 5.
     */
    private void applyMenuLabel(int mode, MenuList m) {
        String title = null;

        switch (mode) {

            case 14:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(48);
                        break;
                    case 1:
                        title = AppCanvas.readString(49);
                        break;
                    case 2:
                        title = AppCanvas.readString(50);
                        break;
                    case 3:
                        title = AppCanvas.readString(51);
                        break;
                }
                break;

            case 15:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(52);
                        break;
                    case 1:
                        title = AppCanvas.readString(53);
                        break;
                    case 2:
                        title = AppCanvas.readString(54);
                        break;
                    case 3:
                        title = AppCanvas.readString(55);
                        break;
                }
                break;

            case 16:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(68);
                        break;
                    case 1:
                        title = AppCanvas.readString(69);
                        break;
                    case 2:
                        title = AppCanvas.readString(70);
                        break;
                    case 3:
                        title = AppCanvas.readString(71);
                        break;
                }
                break;

            case 17:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(60);
                        break;
                    case 1:
                        title = AppCanvas.readString(61);
                        break;
                    case 2:
                        title = AppCanvas.readString(62);
                        break;
                    case 3:
                        title = AppCanvas.readString(63);
                        break;
                }
                break;

            case 18:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(56);
                        break;
                    case 1:
                        title = AppCanvas.readString(57);
                        break;
                    case 2:
                        title = AppCanvas.readString(58);
                        break;
                    case 3:
                        title = AppCanvas.readString(59);
                        break;
                }
                break;

            case 19:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(64);
                        break;
                    case 1:
                        title = AppCanvas.readString(65);
                        break;
                    case 2:
                        title = AppCanvas.readString(66);
                        break;
                    case 3:
                        title = AppCanvas.readString(67);
                        break;
                }
                break;

            case 20:
                switch (m.selectedIndex) {
                    case 0:
                        title = AppCanvas.readString(196625);
                        break;
                    case 1:
                        title = AppCanvas.readString(196620);
                        break;
                    case 2:
                        title = AppCanvas.readString(196621);
                        break;
                    case 3:
                        title = AppCanvas.readString(196622);
                        break;
                    case 4:
                        title = AppCanvas.readString(196623);
                        break;
                    case 5:
                        title = AppCanvas.readString(196624);
                        break;
                    case 6:
                        // Index 6 of mode 20 adds the overall average divided by 1000; an average
                        // of 153400 shows " : 153".
                        title = (new StringBuffer()).append(AppCanvas.readString(196626)).append(" : ").append(board.getOverallAverage() / 1000).toString();
                        break;
                }
                break;

        }

        if (title == null) {
            title = AppCanvas.readString(5);
        }
        m.setTitle(title, null, 1);
        layoutMenu(m);
    }

    /**
     * Handles a pointer event of the given type: type 0 hit-tests the mode bar and type 1 releases
     * the renderer's pointer. The event then always goes to the current screen, even if it hit the
     * bar.
     */
    public final void onPointerEvent(int screenId, int x, int y, int type) {
        if (type == 0) {
            if (activeMode != 0) {
                // Picks the bar by the same activeMode rule as drawModeBar, so the regions tested
                // match the sprite on screen.
                SpriteAnimation bar = modeBarDefault;
                if (activeMode == 1) {
                    bar = modeBarA;
                } else if (activeMode == 3) {
                    bar = modeBarB;
                } else if (activeMode == 4) {
                    bar = modeBarC;
                }
                // The bar is put back on frame 0 before its hit regions are read.
                bar.setFrameIndex(0);
                int centerX = AppCanvas.getScreenWidth() >> 1;
                int bottom = AppCanvas.getSoftKeyTop();
                Bounds[] regions = bar.getCurrentParts();
                for (int n = 0; n < regions.length; n++) {
                    // Region offsets are relative to the bar's draw point at (screen centre,
                    // soft-key top). With centre 120 and a region at x -40 of width 30, taps from
                    // 80 to 110 inclusive hit it. Overlapping regions each simulate their key,
                    // since the loop does not stop at the first hit.
                    if (x >= centerX + regions[n].x && x <= centerX + regions[n].x + regions[n].width
                            && y >= bottom + regions[n].y && y <= bottom + regions[n].y + regions[n].height) {
                        // translate a tap on the bar into the matching key press
                        switch (regions[n].id) {
                            case 0:
                                lobe.onKey(53, 0);
                                break;
                            case 1:
                                lobe.onKey(52, 0);
                                break;
                            case 2:
                                lobe.onKey(54, 0);
                                break;
                            case 3:
                                lobe.onKey(50, 0);
                                break;
                            case 4:
                                lobe.onKey(56, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else if (type == 1) {
            renderer.releasePointer();
        }
        switch (screenId) {
            case 8:
                if (type == 0) {
                    int index = currentMenu.selectedIndex;
                    AppCanvas.setMenuLabel(AppCanvas.getLanguageTable()[index][1]);
                    return;
                }
                break;
            case 50:
            case 51:
                if (type == 0) {
                    timeoutTicks = 0;
                    return;
                }
                break;
            case 52:
            case 53:
            case 54:
            case 58:
            case 61:
                if (MenuScreen.mainMenu != null) {
                    // A tap in the upper half, no lower than the arrow height, on the left arrow's
                    // strip pages back and on the right arrow's strip pages forward, with
                    // wrap-around. Other taps go to the current menu.
                    if (type == 0 && MenuScreen.selectedIndex >= 0 && MenuScreen.labels.length > 1
                            && y <= AppCanvas.getSoftKeyTop() / 2 + MenuScreen.leftIcon.getHeight()) {
                        if (x <= MenuScreen.leftIcon.getWidth() + 5) {
                            if (--MenuScreen.result < 0) {
                                MenuScreen.result = MenuScreen.menuItems.length - 1;
                            }
                            return;
                        }
                        if (x >= AppCanvas.getScreenWidth() - MenuScreen.rightIcon.getWidth() - 5) {
                            if (++MenuScreen.result > MenuScreen.menuItems.length - 1) {
                                MenuScreen.result = 0;
                            }
                            return;
                        }
                    }
                    MenuScreen.mainMenu.handlePointer(x, y, type);
                }
                return;
            case 55:
            case 56:
            case 57:
            case 59:
            case 60:
                if (gameState.available && !gameState.finished) {
                    if (gameState.currentMenu != null) {
                        gameState.currentMenu.handlePointer(x, y, type);
                    }
                    return;
                }
                return;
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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                renderer.onPointer(x, y, type);
                return;
            case 86:
                pageMenu.handlePointer(x, y, type);
                return;
            case 87:
                pageSelectMenu.handlePointer(x, y, type);
                return;
            case 88:
                pageMenuAlt.handlePointer(x, y, type);
                return;
            case 89:
                confirmMenu.handlePointer(x, y, type);
                break;
            case 92:
                if (type == 0) {
                    progressBar.setFrameIndex(progressBar.getFrameCount() - 1);
                    progressBar.advance(10000);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the flow's condition ids; some conditions change the board as they are asked.
     * Unknown ids are false.
     */
    public final boolean checkCondition(int conditionId) {
        switch (conditionId) {
            case 93:
                if (selectedSlot == -1) {
                    return true;
                }
                return false;
            case 94:
                return hasUndo;
            case 95:
                return true;
            case 96:
                return false;
            case 97:
                return gameState.onCommand(3);
            case 98:
                return gameState.onCommand(5);
            case 99:
                return false;
            case 100:
                // When the board has a positive delta, its row selects a board event before the
                // answer; for example row 2 triggers event 4. The answer is whether the delta is
                // positive.
                if (board.getDelta() > 0) {
                    switch (board.getRow()) {
                        case 0:
                            board.setMood(8);
                            break;
                        case 1:
                            board.setMood(6);
                            break;
                        case 2:
                            board.setMood(4);
                            break;
                        case 3:
                            board.setMood(5);
                            break;
                        case 4:
                            board.setMood(9);
                            break;
                        case 5:
                            board.setMood(7);
                            break;
                        default:
                            break;
                    }
                }
                if (board.getDelta() > 0) {
                    return true;
                }
                return false;
            case 101:
                if (board.isNewUnlock()) {
                    board.setMood(3);
                }
                // Asking condition 101 arms waitingForInput, whatever the answer, so the next
                // event 20 scrolls the menu.
                waitingForInput = true;
                return board.isNewUnlock();
            case 102:
                return hasFinished;
            case 103:
                return hasWon;
            case 104:
                // The board event depends on whether it is transitioning: 0 if it is, 1 if not.
                // The same state is the answer.
                if (board.isTransitioning()) {
                    board.setMood(0);
                } else {
                    board.setMood(1);
                }
                return board.isTransitioning();
            default:
                return false;
        }
    }

    /**
     * Style 2 menus are drawn over the gradient backdrop with the board behind them: a row view
     * when the screen id maps to a board row, otherwise the board itself unless the list type is
     * 1. Other styles get a blank background. On screen 0 the hint popup is drawn last so it
     * covers everything.
     */
    public final void paintMenuScreen(int screenId, Graphics graphics, MenuList menu) {
        if (menu.styleId == 2) {
            int i = AppCanvas.getScreenWidth();
            int j = AppCanvas.getSoftKeyTop();
            drawBackdrop(graphics);
            int k;
            if ((k = Animator.rowForCode(screenId)) >= 0) {
                board.render(graphics, menu, k);
            } else {
                if (menu.listType != 1) {
                    if (screenId == 0) {
                        // Screen 0 puts the board at one third of the width and two thirds of the
                        // height; (j << 4) / 24 with j = 300 gives 4800 / 24 = 200. Other screens
                        // centre it, since j * 12 / 24 is half of j.
                        board.paint(graphics, i / 3, (j << 4) / 24);
                    } else {
                        board.paint(graphics, i >> 1, j * 12 / 24);
                    }
                }
            }
            if (screenId == 0) {
                // The score bar's right side sits 14 pixels in from the screen edge, with its
                // centre at width minus half its bounds width minus 14.
                scoreBar.draw(graphics, i - (scoreBar.getBoundsWidth() >> 1) - 14, 0);
            }
            menu.paint(graphics);
        } else {
            clearScreen(graphics);
            menu.paint(graphics);
        }
        if (screenId == 0 && hintMenu != null) {
            hintMenu.paint(graphics);
        }
    }

    /**
     * Fills the area above the soft keys with two gradients split at half height; the second
     * starts with the colour the first ends on, so the two halves join without a seam.
     */
    private static void drawBackdrop(Graphics graphics) {
        int i = AppCanvas.getScreenWidth();
        int j = AppCanvas.getSoftKeyTop();
        MenuList.fillGradient(graphics, 0, 0, i, j >> 1, 13822199, 15857916, 2);
        MenuList.fillGradient(graphics, 0, j >> 1, i, j, 15857916, 14281203, 2);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
    }

    /**
     * Runs a menu command, changing settings, progress or the language and storing each change
     * right away. Unknown ids do nothing.
     */
    public final void executeCommand(int commandId) {
        switch (commandId) {
            case 3:
                soundEnabled = true;
                break;
            case 4:
                GameMidlet.instance.quitRequested = true;
                return;
            case 36:
            case 37:
            case 69:
            case 70: {
                // Command 37 reads volume slot 1 and the other three read slot 2; prepareMenu
                // writes the current volume into these same slots before the menu is shown.
                int index = commandId == 37 ? 1 : 2;
                int volume;
                AppCanvas.setVolume(volume = currentMenu.itemValues[index]);
                AppCanvas.releasePlayer(volume);
                // A short sample track is played with the new volume, so the last track is
                // forgotten and the next screen starts its music again; the volume is saved to
                // the settings record.
                AppCanvas.playMusic(262146, 1);
                lastTrack = -1;
                saveSettings();
                return;
            }
            case 38:
            case 40:
            case 71:
                // Clears the board and the renderer's key flags and stores the cleared state, then
                // reloads the cells. It then also calls saveRecord for "gamedata" with null data
                // and mode 1.
                board.reset();
                for (int j = 0; j < renderer.keyDownFlags.length; j++) {
                    renderer.keyDownFlags[j] = false;
                }
                hasWon = false;
                hasFinished = false;
                saveGameData();
                board.loadCells(false, true);
                AppCanvas.saveRecord("gamedata", null, 1);
                return;
            case 39:
                // The slot is recorded even when it is unchanged. Only a different index resets
                // the lobe, reloads texts and drops pageSelectMenu, so ensurePageMenus rebuilds
                // the popups in the new language.
                selectedSlot = currentMenu.selectedIndex;
                if (selectedSlot != AppCanvas.getLanguageIndex()) {
                    lobe.reset(selectedSlot);
                    saveSettings();
                    renderer.reloadTexts();
                    pageSelectMenu = null;
                    return;
                }
                break;
            case 65:
                setSoundOn(true);
                return;
            case 66:
                setSoundOn(false);
                return;
            case 67:
                // Unlike command 39, this always resets the lobe and saves, even for the language
                // already in use.
                selectedSlot = currentMenu.selectedIndex;
                lobe.reset(selectedSlot);
                saveSettings();
                return;
            case 68:
                renderer.resumeGame();
                skipNextMenuInput = true;
                return;
            case 72:
                softKeyPressed = true;
                return;
            default:
                break;
        }
    }

    /**
     * Picks the text for an item. Item 0 of menu 0 shows the overlay title, and items 3 and 10 of
     * menu 0 have no text. Item 0 of menu 3 uses text 19 when isSmallScreen is set, and text 46 in
     * other menus is formatted with the help parameter. Everything else reads textId unchanged.
     */
    public final String getMenuText(int menuId, int textId, int itemId) {
        if (menuId == 3) {
            if (itemId == 0 && isSmallScreen) {
                textId = 19;
            }
        } else if (menuId == 0) {
            if (itemId == 0) {
                return gameState.getTitle();
            }
            if (itemId == 10) {
                return null;
            }
            if (itemId == 3) {
                return null;
            }
        } else if (textId == 46 && hasHelpFeature) {
            return AppCanvas.formatMessage(AppCanvas.readString(textId), new String[]{AppCanvas.generateCode()});
        }
        return AppCanvas.readString(textId);
    }

    /**
     * Prepares a menu before it is shown. Type 1 sets the system font on menus 7 and 8; type 2
     * puts the current volume into slider slots and greys locked items. Type 0 changes nothing.
     */
    public final void prepareMenu(int commandId, MenuList menu, int menuType) {
        if (menuType != 0) {
            if (menuType == 1) {
                switch (commandId) {
                    case 7:
                        menu.setFonts(null, menuFont, menuFont);
                        break;
                    case 8:
                        menu.setFonts(null, menuFont, menuFont);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (menuType == 2) {
                int i = AppCanvas.getVolume();
                switch (commandId) {
                    case 4:
                        menu.itemValues[1] = i;
                        return;
                    case 10:
                        menu.itemValues[2] = i;
                        return;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        applyMenuLabel(commandId, menu);
                        // Menu 20 has one item per board row and uses column 0 of each row; menus
                        // 14 to 19 use the four columns of their own row from Animator.rowForCode.
                        // Locked entries get state 1 and unlocked ones state 0.
                        if (commandId == 20) {
                            for (int k = 0; k < 6; k++) {
                                if (!board.unlocked[k][0]) {
                                    menu.itemStates[k] = 1;
                                } else {
                                    menu.itemStates[k] = 0;
                                }
                            }
                            break;
                        }
                        for (int l = 0; l < 4; l++) {
                            int row = Animator.rowForCode(commandId);
                            if (!board.unlocked[row][l]) {
                                menu.itemStates[l] = 1;
                            } else {
                                menu.itemStates[l] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keys 8 and 9 are refused when there is only one language, and key 8 is also refused once a
     * slot has been chosen; every other key is allowed.
     */
    public final boolean isKeyAllowed(int keyCode) {
        if (keyCode == 8 || keyCode == 9) {
            if (keyCode == 8 && selectedSlot != -1) {
                return false;
            }
            if (AppCanvas.getLanguageTable().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fixed table of allowed pairs: for j = 1 only i = 0, for j from 6 to 29 i from 0 to 2, and
     * for j = 2 or 5 only i = 0. For example (1, 12) is true and (1, 5) is false.
     */
    public static boolean isDigitKey(int i, int j) {
        if (j == 1) {
            return i == 0;
        }

        if (j == 6
         || j == 7
         || j == 8
         || j == 9
         || j == 10
         || j == 11
         || j == 12
         || j == 13
         || j == 14
         || j == 15
         || j == 16
         || j == 17
         || j == 18
         || j == 19
         || j == 20
         || j == 21
         || j == 22
         || j == 23
         || j == 24
         || j == 25
         || j == 26
         || j == 27
         || j == 28
         || j == 29
        ) {
            return i == 0
                || i == 1
                || i == 2;
        }

        if (i == 0) {
            return j == 5
               || j == 2;
        }

        return false;
    }

    /**
     * Returns 20 for ids 3 and 4, and for id 0 until resource group 0 has finished; every other id
     * gets 0.
     */
    public final int getSoftKeyCount(int i) {
        switch (i) {
            case 0:
                if (initialized) {
                    return 0;
                }
                return 20;
            case 3:
                return 20;
            case 4:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Loads resources one step at a time: x picks a group and menuId the step. Group 0 runs only
     * while initialized is false and sets it at step 19. Group 3 asks the overlay about undo at
     * step 15 and builds its menus at step 19 when undo exists. Group 4 builds the title, help and
     * progress sprites.
     */
    public final void createMenuResources(int x, int menuId) {
        switch (x) {

            case 0:
                if (!initialized) {
                    if (menuId == 3) {
                        this.board.loadCells(false, false);
                        return;
                    }
                    // Step 7 loads the board sprites and step 11 the four mode bars, which later
                    // mode-bar painting and hit testing read.
                    if (menuId == 7) {
                        this.board.loadSprites();
                        return;
                    }
                    if (menuId == 11) {
                        this.modeBarDefault = new SpriteAnimation(ImageCache.createSprite(851970, false), false);
                        this.modeBarA = new SpriteAnimation(ImageCache.createSprite(2031621, false), false);
                        this.modeBarB = new SpriteAnimation(ImageCache.createSprite(851968, false), false);
                        this.modeBarC = new SpriteAnimation(ImageCache.createSprite(2031627, false), false);
                        return;
                    }
                    if (menuId == 15) {
                        this.scoreBar = new SpriteAnimation(ImageCache.createSprite(720908, false), false);
                        return;
                    }
                    if (menuId == 18) {
                        this.renderer.createMainScreen();
                        return;
                    }
                    if (menuId == 19) {
                        // The popups are built before they are laid out, and initialized is set
                        // only after both, so group 0 is not run again until releaseResources(0).
                        this.ensurePageMenus();
                        this.resetPageMenus();
                        this.initialized = true;
                    }
                }
                break;

            case 3:
                if (menuId != 3 && menuId != 10) {
                    if (menuId == 15) {
                        hasUndo = gameState.onCommand(2);
                        return;
                    }
                    if (menuId == 19 && hasUndo) {
                        gameState.buildMenus();
                        return;
                    }
                }
                break;

            case 4:
                if (menuId == 5) {
                    titleMenu = new SpriteAnimation(ImageCache.createSprite(524319, false), false);
                    return;
                }
                if (menuId == 13) {
                    if (helpMenu == null) {
                        this.helpMenu = new SpriteAnimation(ImageCache.createSprite(2031619, false), false);
                    }
                    return;
                }
                if (menuId == 19) {
                    progressBar = new SpriteAnimation(ImageCache.createSprite(852030, false), false);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Id 0 only clears initialized, so the next group-0 load runs every step again; id 4 releases
     * and nulls the three group-4 sprites.
     */
    public final void releaseResources(int i) {
        switch (i) {
            case 0:
                initialized = false;
                break;
            case 4:
                titleMenu.release();
                titleMenu = null;
                helpMenu.release();
                helpMenu = null;
                progressBar.release();
                progressBar = null;
                return;
            default:
                break;
        }
    }

    /**
     * Returns 1 for id 4 while the popups still need building. The link menu screens return 20,
     * and game screens ask the renderer unless a resume is pending, which gives 0. Screen 104
     * returns whether the board delta is positive.
     */
    public final int getModeStatus(int i) {
        switch (i) {

            case 4:
                if (pageSelectMenu == null) {
                    return 1;
                }
                return 0;

            case 52:
            case 53:
            case 54:
            case 57:
                return 20;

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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                if (skipNextMenuInput) {
                    return 0;
                }
                return renderer.selectState(i);

            case 104:
                if (board.getDelta() > 0) {
                    return 1;
                }
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Returns 1 for screens 52, 53, 54 and 57 and 75 for every other id.
     */
    public static int getTimeBonus(int menuId) {
        if (menuId != 54) {
            if (menuId != 53) {
                if (menuId != 52) {
                    if (menuId != 57) {
                        return 75;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Pausing stops the music and all players and forgets the last track, so the next screen
     * change starts its music again; resuming resets the midlet's timer.
     */
    public final void setPaused(boolean flag) {
        if (flag) {
            AppCanvas.resetMusic();
            AppCanvas.stopAllPlayers();
            lastTrack = -1;
            return;
        }
        GameMidlet.instance.resetTimer();
    }

    /**
     * Runs the load step given by commandId for the screen in noteRow. Screen 4 builds the popups
     * and the score bar. Screens 52 and 57 prepare the overlay at step 19, and screens 53 and 54
     * read the link table and open MenuScreen at step 19. Game screens pass the step to the
     * renderer, and screen 104 reloads the board cells.
     */
    public final void boostScoreInRow(int noteRow, int commandId) {
        switch (noteRow) {
            case 4:
                ensurePageMenus();
                resetPageMenus();
                scoreBar = new SpriteAnimation(ImageCache.createSprite(720908, false), false);
                break;
            case 52:
            case 57:
                if (commandId == 19) {
                    gameState.onCommand(4);
                    gameState.buildMenus();
                    return;
                }
                break;
            case 53:
            case 54:
                if (commandId == 19) {
                    saveSettings();
                    byte[] data = AppCanvas.readResource(458755);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    try {
                        // The resource holds a count byte followed by that many groups of four
                        // ints, stored by column: a count of 2 means 8 ints, and the first four
                        // fill linkData[0..3][0]. If reading stops early, the entries not reached
                        // stay 0.
                        byte count = in.readByte();
                        MenuScreen.layout = new int[4][count];
                        for (int entry = 0; entry < count; entry++) {
                            for (int field = 0; field < 4; field++) {
                                MenuScreen.layout[field][entry] = in.readInt();
                            }
                        }
                        in.close();
                        bytes.close();
                    } catch (IOException ioexception) {
                    }
                    AppCanvas.cacheEntry(34, 262149, 0);
                    String[] labels = MenuScreen.parseLinks();
                    // The rows are passed in the order 1, 3, 0, 2, together with the labels loaded
                    // just before.
                    MenuScreen.buildMenu(MenuScreen.layout[1], MenuScreen.layout[3], MenuScreen.layout[0],
                            MenuScreen.layout[2], labels, 34, 5);
                    return;
                }
                break;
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
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
                renderer.loadStep(commandId);
                return;
            case 104:
                board.loadCells(true, false);
                return;
            default:
                break;
        }
    }

    /**
     * Turning sound on keeps the current volume, or uses 3 if it was 0; turning it off sets 0. The
     * new value is not saved here.
     */
    private static void setSoundOn(boolean flag) {
        int i = AppCanvas.getVolume();
        if (flag) {
            if (i == 0) {
                i = 3;
            }
        } else {
            i = 0;
        }
        AppCanvas.releasePlayer(i);
        AppCanvas.setVolume(i);
    }

    /**
     * Writes the 4-byte settings record that the constructor reads: byte 0 is the slot, byte 1 the
     * volume, byte 2 stays 0 and byte 3 the sound flag. A slot of -1 is stored as the byte -1 and
     * read back as -1, since Java bytes are signed.
     */
    private void saveSettings() {
        byte settings[];
        (settings = new byte[4])[0] = (byte) selectedSlot;
        settings[1] = (byte) AppCanvas.getVolume();
        settings[3] = soundEnabled ? (byte) 1 : (byte) 0;
        AppCanvas.saveRecord("settings", settings, 1);
    }

    /**
     * Writes the board data, then the won and finished flags, then one byte per renderer key flag;
     * loadGameData reads in the same order, so the two must change together. Nothing is written
     * once savingDisabled is set, and an IOException drops the save without notice.
     */
    public final void saveGameData() {
        if (!savingDisabled) {
            ByteArrayOutputStream byteArrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(byteArrayoutputstream);
            try {
                board.save(dataoutputstream);
                dataoutputstream.writeByte(hasWon ? 1 : 0);
                dataoutputstream.writeByte(hasFinished ? 1 : 0);
                for (int i = 0; i < renderer.keyDownFlags.length; i++) {
                    dataoutputstream.writeByte(renderer.keyDownFlags[i] ? 1 : 0);
                }
                dataoutputstream.close();
                AppCanvas.saveRecord("gamedata", byteArrayoutputstream.toByteArray(), 0);
            } catch (IOException ioexception1) {
            }
        }
    }

    /**
     * Reads a record in the layout saveGameData writes. A short record ends in an IOException that
     * is caught, and fields not reached keep their values; a missing record leaves everything as
     * it was.
     */
    private void loadGameData() {
        byte data[];
        if ((data = AppCanvas.readRecordStore("gamedata")) != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                board.load(in);
                hasWon = in.readByte() == 1;
                hasFinished = in.readByte() == 1;
                for (int i = 0; i < renderer.keyDownFlags.length; i++) {
                    renderer.keyDownFlags[i] = in.readByte() == 1;
                }
            } catch (IOException ioexception1) {
            }
        }
    }

    /**
     * The next handleKeyAction call returns 0 without advancing anything.
     */
    public final void requestStateChange() {
        pendingStateChange = true;
    }

    /**
     * Decides whether an item is added at all; unlisted menus and items are enabled. In menu 0,
     * items 1 and 5 hinge on sound being off or on, so with the music feature exactly one of them
     * shows. Item 0 needs an overlay title, item 3 of menu 4 needs more than one language, and
     * several ids are always hidden.
     */
    private boolean isItemEnabled(int menuType, int itemId) {
        switch (menuType) {
            case 0:
                if (itemId == 6) {
                    return false;
                }

                if (itemId == 1) {
                    if (hasMusicFeature && !soundEnabled) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (itemId == 5) {
                    if (hasMusicFeature && soundEnabled) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (itemId == 3) {
                    return false;
                }

                if (itemId == 0) {
                    if (gameState.getTitle() != null) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (itemId == 10) {
                    return false;
                }

                if (itemId == 8) {
                    return hasHelpFeature;
                }
                break;
            case 2:
                if (itemId != 1 && itemId != 4) {
                    if (itemId == 3) {
                        return true;
                    }
                    break;
                }
                return true;
            case 4:
                if (itemId == 0) {
                    return false;
                }
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 3) {
                    if (AppCanvas.getLanguageTable().length > 1) {
                        return true;
                    }
                    return false;
                }
                break;
            case 10:
                if (itemId == 1) {
                    return false;
                }
                if (itemId == 2) {
                    return true;
                }
                if (itemId == 3) {
                    return false;
                }
                if (itemId == 4) {
                    return true;
                }
                break;
            case 20:
                if (itemId == 6) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Fills a menu before display. Menus 8 and 9 list one item per language with commands 67 and
     * 39, which executeCommand handles. Menu 21 builds a seven-row statistics grid, and any other
     * menu just gets the given size.
     */
    public final void configureMenu(int x, MenuList menu, int type, int itemCount, int style) {
        if (x != 8 && x != 9) {
            if (x == 21) {
                menu.setup(type, 7, style);
                menu.setFonts(fontNormal, fontNormal, fontBold);
                // Row 0 shows the overall average divided by 1000 out of 200, and rows 1 to 6 show
                // level counts out of 4, so getLevels must return at least six values; ai[2] = 3
                // shows ": 3/4".
                int levels[] = board.getLevels();
                menu.setGridItem(0, new int[] {
                            30, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(board.getOverallAverage() / 1000).append("/200").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(655380, true), false), null
                        });
                menu.setGridItem(1, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[0]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(524308, true), false), null
                        });
                menu.setGridItem(2, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[1]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(786450, true), false), null
                        });
                menu.setGridItem(3, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[2]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(589825, true), false), null
                        });
                menu.setGridItem(4, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[3]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(720915, true), false), null
                        });
                menu.setGridItem(5, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[4]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(589870, true), false), null
                        });
                menu.setGridItem(6, new int[] {
                            26, -1
                        }, new int[] {
                            2, 2
                        }, new String[] {
                            null, (new StringBuffer()).append(": ").append(levels[5]).append("/4").toString()
                        }, new SpriteAnimation[] {
                            new SpriteAnimation(ImageCache.createSprite(786453, true), false), null
                        });
                return;
            } else {
                menu.setup(type, itemCount, style);
                return;
            }
        } else {
            String languages[][] = AppCanvas.getLanguageTable();
            menu.setup(type, languages.length, style);
            int l;
            if (x == 8) {
                l = 67;
            } else {
                l = 39;
            }
            for (int i = 0; i < languages.length; i = i + 1) {
                menu.setImageItem(i, 0, languages[i][0], (Image[]) null, l);
            }
            return;
        }
    }

    public final void setTitleItem(MenuList menu, String title, SpriteAnimation icon, int align) {
        String text = null;
        if (icon == null) {
            text = title;
        }
        menu.setTitle(text, null, align);
        // An icon replaces the text title, and once hasHeader is set a later call without an icon
        // never clears it.
        menu.hasHeader |= icon != null;
        menu.titleWidget = icon;
    }

    public static void setImageTitle(MenuList menu, String text, Image icon, int position) {
        // The text is used only when no image is given, matching setTitleItem.
        menu.setTitle(icon == null ? text : null, icon, position);
    }

    public final void setItemState(MenuList menu, int state, int index) {
        menu.pressKeys[index] = state;
    }

    /**
     * Skips items isItemEnabled rejects. Menus 14 to 20 show icons only, so their text is dropped.
     * A sprite makes a widget item and otherwise an image item is made. Item 1 of menu 0 also gets
     * a blink pattern, in an array created the first time, sized to the menu's item count.
     */
    public final void addMenuItem(int menuType, MenuList menu, int commandId, int priority, String text, SpriteAnimation sprite, Image images[], int flags) {
        if (!isItemEnabled(menuType, commandId)) {
            return;
        }
        if (menuType == 20 || menuType == 18 || menuType == 14 || menuType == 16 || menuType == 15 || menuType == 17 || menuType == 19) {
            text = null;
        }
        if (sprite != null) {
            menu.setWidgetItem(commandId, priority, text, sprite, flags);
        } else {
            menu.setImageItem(commandId, priority, text, images, flags);
        }
        if (menuType == 0 && commandId == 1) {
            // blink timing for this entry
            int pattern[] = {
                300, 300, 300, 300, 1000, 300
            };
            if (menu.blinkPatterns == null) {
                menu.blinkPatterns = new int[menu.itemCount][];
            }
            menu.blinkPatterns[commandId] = pattern;
        }
    }

    public final void addChoiceItem(int menuType, MenuList menu, int commandId, String text, SpriteAnimation icon, Image images[], String choices[], SpriteAnimation choicesIcon, Image choiceImages[],
            int flags) {
        if (!isItemEnabled(menuType, commandId)) {
            return;
        }
        // With sprites, images are passed as null and the value count is raised to at least the
        // choice sprite's sequence count; 3 choices with a 5-sequence sprite give 5 values.
        if (icon != null || choicesIcon != null) {
            menu.setChoiceItem(commandId, text, null, choices, null, flags);
            menu.itemValueCounts[commandId] = Math.max(menu.itemValueCounts[commandId], choicesIcon != null ? choicesIcon.getSequenceCount() : 0);
            menu.itemWidgets[commandId] = icon;
            menu.choiceWidgets[commandId] = choicesIcon;
        } else {
            menu.setChoiceItem(commandId, text, images, choices, choiceImages, flags);
        }
    }

    public final void setupSprite(int menuType, MenuList menu, int commandId, String text, SpriteAnimation sprite, Image images[],
            int value, int maxValue, int action) {
        if (!isItemEnabled(menuType, commandId)) {
            return;
        }
        // A sprite slider gets null images and keeps the sprite in itemWidgets instead.
        if (sprite != null) {
            menu.setSliderItem(commandId, text, null, value, maxValue, action);
            menu.itemWidgets[commandId] = sprite;
        } else {
            menu.setSliderItem(commandId, text, images, value, maxValue, action);
        }
    }

    public static void setMenuStyle(MenuList menu, int style) {
        menu.setStyle(style);
    }

    /**
     * Styles 4 and 5 are sized to their content and centred; every other style fills the whole
     * area above the soft keys from (0, 0).
     */
    public final void layoutMenu(MenuList menu) {
        int i = AppCanvas.getScreenWidth();
        int j = AppCanvas.getSoftKeyTop();
        int left = 0;
        int top = 0;

        boolean flag = false;
        if (menu.styleId == 4 || menu.styleId == 5) {
            flag = true;
        }

        if (flag) {
            // size the popup to its content and center it
            int k = AppCanvas.getScreenWidth();
            int l = AppCanvas.getSoftKeyTop();
            // An unbounded height lets the layout measure every cell before the width is chosen.
            menu.layout(k, Integer.MAX_VALUE, true);
            int titleWidth = 0;
            if (!menu.titleInline) {
                titleWidth = Math.max(0, menu.titleTextWidth + menu.titleIconWidth);
            }
            int widest = 0;
            for (int item = 0; item < menu.itemCount; item++) {
                widest = Math.max(widest, menu.cellBounds[(item << 2) + 2]);
            }

            // The width is the larger of the title width (when the title is not inline) and the
            // view width less the unused inner space. With view width 240, inner width 232 and
            // widest cell 150 that gives 158, or 166 with a border. The menu is then centred at
            // (240 - 166) >> 1 = 37.
            i = Math.max(titleWidth, menu.viewWidth - (menu.innerWidth - widest));
            if (menu.bordered) {
                i += 8;
            }
            j = menu.computeScrollY(i, l);
            left = k - i >> 1;
            top = l - j >> 1;
        }
        menu.placeAt(left, top, i, j);
    }

    public static boolean isNavigationKey(int keyCode) {
        // Returns false for keys 7, 8, 50, 51 and 92, and true for every other key.
        if (keyCode != 7 && keyCode != 8 && keyCode != 50 && keyCode != 51 && keyCode != 92) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows progress i from 0 to 90 as a frame of the root sprite; with 10 frames, j = 9 and i =
     * 45 give 405 / 90 = 4, and values above 90 stay on the last frame.
     */
    public final void doSomethingGUI(Graphics g, int i) {
        drawBackdrop(g);
        int j = DCLobe.rootList.getFrameCount() - 1;
        DCLobe.rootList.setFrameIndex(Math.min(j, j * i / 90));
        DCLobe.rootList.draw(g, AppCanvas.getScreenWidth() >> 1, AppCanvas.getSoftKeyTop() >> 1);
    }

    /**
     * Draws the bar chosen by activeMode at the screen centre on the soft-key top, with frame 0 or
     * the highlight frame. The default colour is changed only while the sprite draws and is reset
     * after.
     */
    public final void drawModeBar(Graphics g, int x, int y) {
        int i = AppCanvas.getScreenWidth();
        int j = AppCanvas.getSoftKeyTop();
        SpriteAnimation spriteanimation = modeBarDefault;
        int k = 2004910208;
        if (activeMode == 1) {
            spriteanimation = modeBarA;
        } else if (activeMode == 3) {
            spriteanimation = modeBarB;
        } else if (activeMode == 4) {
            spriteanimation = modeBarC;
        } else {
            k = -8355712;
        }
        if (modeFlags != 0) {
            switch (modeFlags) {
                case 1:
                    spriteanimation.setFrameIndex(2);
                    break;

                case 2:
                    spriteanimation.setFrameIndex(3);
                    break;

                case 4:
                    spriteanimation.setFrameIndex(4);
                    break;

                case 8:
                    spriteanimation.setFrameIndex(5);
                    break;

                case 16:
                    spriteanimation.setFrameIndex(1);
                    break;

                default:
                    break;
            }
            // Clearing happens after the frame has been chosen, so an expired highlight is still
            // drawn this one last time.
            if (modeTimer < 0) {
                modeFlags = 0;
            }
        } else {
            spriteanimation.setFrameIndex(0);
        }
        SpriteAnimation.setDefaultColor(k);
        spriteanimation.draw(g, 0 + (i >> 1), y + j);
        SpriteAnimation.setDefaultColor(-8355712);
    }

    /**
     * The top of the HUD is the soft-key top minus the offset of the bar for modes 3 and 4, or of
     * the shared MenuList sprite otherwise.
     */
    public final int getHudTop() {
        if (activeMode == 3) {
            return AppCanvas.getSoftKeyTop() - modeBarB.getOffsetY();
        }
        if (activeMode == 4) {
            return AppCanvas.getSoftKeyTop() - modeBarC.getOffsetY();
        }
        return AppCanvas.getSoftKeyTop() - MenuList.sprite.getOffsetY();
    }
}
