/*
 * Builds the sprites, strings and list displays that each screen of a canvas-based game needs
 * before it can draw. The class is a GameCanvas that also takes sound and media player events, and
 * its state is static, so one set of assets serves the single running canvas. initScreen works in
 * two stages on a shared state array o. It first fills o[3] and o[9] to o[23] with assets that
 * every screen uses, once per array. It then reads the screen id from o[2][3] and fills the
 * per-screen slots of o[4], either directly or by handing o[4] to Dashboard or GameScreen.
 */
import com.nokia.mid.sound.SoundListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements SoundListener, PlayerListener {

    private static Image lastSpriteSheet;

    /**
     * Case 90 of initScreen reads this field for the canvas width and height. It must be set
     * before a screen with id 90 is set up, or that branch throws NullPointerException.
     */
    private static MainCanvas instance;

    private static int screenMode;

    private static int frame;

    public MainCanvas() {
        super(false);
        instance = this;
    }

    /**
     * Loads the shared texts, sprites and menu, then the sprites, menus and texts
     * of the screen whose id is stored in o[2][3] into that screen's state array o[4].
     */
    private static void initScreen(Object[] o, int flags) {
        // Only o[21] is tested, but o[21] to o[23] are filled together. After the first call all
        // three are non-null and later calls skip these loadString calls. A caller that sets o[21]
        // alone would leave o[22] and o[23] unloaded.
        if ((String) o[21] == null) {
            o[21] = loadString(146);
            o[22] = loadString(147);
            o[23] = loadString(152);
        }
        // The shared sprites load once in the same way: the test is on o[9], and one pass fills
        // o[9] to o[19] plus the Display in o[3]. Every later screen reuses these objects rather
        // than rebuilding them.
        if ((Sprite) o[9] == null) {
            o[9] = new Sprite(Sprite.createData(65801, false), false);
            o[10] = new Sprite(Sprite.createData(65671, false), false);
            o[11] = new Sprite(Sprite.createData(65622, false), false);
            o[12] = new Sprite(Sprite.createData(65579, false), true);
            o[13] = new Sprite(Sprite.createData(65785, false), false);
            o[14] = new Sprite(Sprite.createData(65584, false), false);
            o[15] = new Sprite(Sprite.createData(65786, false), false);
            o[16] = new Sprite(Sprite.createData(65638, false), true);
            o[18] = new Sprite(Sprite.createData(65814, false), false);
            o[19] = new Sprite(Sprite.createData(65815, false), false);
            // o[17] is filled after o[18] and o[19]. The order has no effect, because none of
            // these calls is given o.
            o[17] = new Sprite(Sprite.createData(65803, false), false);
            // The shared Display gets size (1, 1, 3), depth 9 and bounds 1 to 9. The per-screen
            // list displays below use bounds 0 to 9 and are also made visible.
            o[3] = new Display();
            ((Display) o[3]).setSize(1, 1, 3);
            ((Display) o[3]).setDepth(9);
            ((Display) o[3]).bounds[0] = 1;
            ((Display) o[3]).bounds[1] = 9;
        }
        // Each case writes into its own slot layout of o[4], so the screen code that reads those
        // slots must use the same indexes. Ids with no case fall to default and get only the
        // shared assets above.
        switch (((int[]) o[2])[3]) {
            case 62:
            case 78:
                // Ids 62 and 78 pass the whole state array to Dashboard.getFrameCount instead of
                // loading here, and nothing from that call is stored.
                Dashboard.getFrameCount((Object[]) o[4]);
                return;
            case 63:
                {
                    // Three rows of six sprites go to slots 5, 6 and 7, and slots 3 and 4 each
                    // hold a single sprite. Rows 5 and 6 pass true for both flags, and row 7
                    // passes false for both.
                    Object[] screen = (Object[]) o[4];
                    screen[3] = new Sprite(Sprite.createData(65613, false), false);
                    screen[5] = new Sprite[6];
                    ((Sprite[]) screen[5])[0] = new Sprite(Sprite.createData(65721, true), true);
                    ((Sprite[]) screen[5])[1] = new Sprite(Sprite.createData(65766, true), true);
                    ((Sprite[]) screen[5])[2] = new Sprite(Sprite.createData(65709, true), true);
                    ((Sprite[]) screen[5])[3] = new Sprite(Sprite.createData(65773, true), true);
                    ((Sprite[]) screen[5])[4] = new Sprite(Sprite.createData(65765, true), true);
                    ((Sprite[]) screen[5])[5] = new Sprite(Sprite.createData(65580, true), true);
                    screen[6] = new Sprite[6];
                    ((Sprite[]) screen[6])[0] = new Sprite(Sprite.createData(65754, true), true);
                    ((Sprite[]) screen[6])[1] = new Sprite(Sprite.createData(65720, true), true);
                    ((Sprite[]) screen[6])[2] = new Sprite(Sprite.createData(65628, true), true);
                    ((Sprite[]) screen[6])[3] = new Sprite(Sprite.createData(65669, true), true);
                    ((Sprite[]) screen[6])[4] = new Sprite(Sprite.createData(65667, true), true);
                    ((Sprite[]) screen[6])[5] = new Sprite(Sprite.createData(65762, true), true);
                    screen[7] = new Sprite[6];
                    ((Sprite[]) screen[7])[0] = new Sprite(Sprite.createData(65778, false), false);
                    ((Sprite[]) screen[7])[1] = new Sprite(Sprite.createData(65684, false), false);
                    ((Sprite[]) screen[7])[2] = new Sprite(Sprite.createData(65759, false), false);
                    ((Sprite[]) screen[7])[3] = new Sprite(Sprite.createData(65654, false), false);
                    ((Sprite[]) screen[7])[4] = new Sprite(Sprite.createData(65704, false), false);
                    ((Sprite[]) screen[7])[5] = new Sprite(Sprite.createData(65783, false), false);
                    screen[4] = new Sprite(Sprite.createData(65772, true), true);
                    return;
                }
            case 64:
            case 68:
            case 71:
                {
                    // Ids 64, 68 and 71 share this one layout, so changing a slot here changes all
                    // three screens.
                    Object[] screen = (Object[]) o[4];
                    screen[13] = new Sprite(Sprite.createData(131076, false), true);
                    screen[14] = new Sprite(Sprite.createData(65849, false), false);
                    screen[15] = new Sprite(Sprite.createData(65825, false), false);
                    // The four entries of slot 25 are assigned in the order 0, 2, 3, 1. The result
                    // matches index order, since each entry comes from its own constructor call.
                    screen[25] = new Sprite[4];
                    ((Sprite[]) screen[25])[0] = new Sprite(Sprite.createData(131072, false), true);
                    ((Sprite[]) screen[25])[2] = new Sprite(Sprite.createData(65857, false), true);
                    ((Sprite[]) screen[25])[3] = new Sprite(Sprite.createData(65823, false), true);
                    ((Sprite[]) screen[25])[1] = new Sprite(Sprite.createData(65856, false), true);
                    screen[16] = new Sprite(Sprite.createData(65828, false), false);
                    screen[17] = new Sprite(Sprite.createData(65845, false), false);
                    screen[18] = new Sprite(Sprite.createData(65836, false), false);
                    screen[19] = new Sprite(Sprite.createData(65852, false), false);
                    screen[20] = new Sprite(Sprite.createData(65859, false), true);
                    screen[21] = new Sprite(Sprite.createData(65851, false), false);
                    screen[22] = new Sprite(Sprite.createData(65830, false), false);
                    screen[26] = new Sprite[12];
                    ((Sprite[]) screen[26])[0] = new Sprite(Sprite.createData(65621, false), false);
                    ((Sprite[]) screen[26])[1] = new Sprite(Sprite.createData(65735, false), false);
                    ((Sprite[]) screen[26])[2] = new Sprite(Sprite.createData(65728, false), false);
                    ((Sprite[]) screen[26])[3] = new Sprite(Sprite.createData(65599, false), false);
                    ((Sprite[]) screen[26])[4] = new Sprite(Sprite.createData(65757, false), false);
                    ((Sprite[]) screen[26])[5] = new Sprite(Sprite.createData(65702, false), false);
                    ((Sprite[]) screen[26])[6] = new Sprite(Sprite.createData(65693, false), false);
                    ((Sprite[]) screen[26])[7] = new Sprite(Sprite.createData(65705, false), false);
                    ((Sprite[]) screen[26])[8] = new Sprite(Sprite.createData(65665, false), false);
                    ((Sprite[]) screen[26])[9] = new Sprite(Sprite.createData(65761, false), false);
                    ((Sprite[]) screen[26])[10] = new Sprite(Sprite.createData(65751, false), false);
                    ((Sprite[]) screen[26])[11] = new Sprite(Sprite.createData(65701, false), false);
                    // The list Display in slot 11 gets size (101, 7, 3), and only row 0 is filled
                    // here, with a sprite, a null and -1.
                    screen[11] = new Display();
                    ((Display) screen[11]).setSize(101, 7, 3);
                    ((Display) screen[11]).setDepth(2);
                    ((Display) screen[11]).bounds[0] = 0;
                    ((Display) screen[11]).bounds[1] = 9;
                    ((Display) screen[11]).visible = true;
                    ((Display) screen[11]).setRowValue(0, 0, null, new Sprite(Sprite.createData(65570, false), false), -1);
                    screen[23] = new Sprite(Sprite.createData(65863, false), true);
                    screen[24] = new Sprite(Sprite.createData(65835, false), true);
                    screen[28] = new Sprite[5];
                    ((Sprite[]) screen[28])[0] = new Sprite(Sprite.createData(65842, false), false);
                    ((Sprite[]) screen[28])[1] = new Sprite(Sprite.createData(65854, false), false);
                    ((Sprite[]) screen[28])[2] = new Sprite(Sprite.createData(131075, false), false);
                    ((Sprite[]) screen[28])[3] = new Sprite(Sprite.createData(65840, false), false);
                    ((Sprite[]) screen[28])[4] = new Sprite(Sprite.createData(65839, false), false);
                    // This table is sized from the first sprite of slot 28, so the line must stay
                    // after slot 28 is filled or it throws NullPointerException. It gets one row
                    // per slot-28 sprite (5) and as many columns as that first sprite's
                    // getLastIndex(). For example, a getLastIndex() of 8 gives a 5 by 8 table, all
                    // zero at the start.
                    screen[30] = new int[5][((Sprite[]) screen[28])[0].getLastIndex()];
                    return;
                }
            case 65:
            case 67:
                // Ids 65 and 67 share GameScreen.initSprites, and id 66 uses GameScreen.initTiles.
                // Each gets the state array and sets its own slots.
                GameScreen.initSprites((Object[]) o[4]);
                return;
            case 66:
                GameScreen.initTiles((Object[]) o[4]);
                return;
            case 69:
                {
                    Object[] screen = (Object[]) o[4];
                    screen[7] = new Sprite(Sprite.createData(65603, false), false);
                    screen[8] = new Sprite(Sprite.createData(65779, false), false);
                    screen[9] = new Sprite(Sprite.createData(65716, false), false);
                    screen[11] = new Sprite[2][5];
                    ((Sprite[][]) screen[11])[0][0] = new Sprite(Sprite.createData(65608, false), true);
                    ((Sprite[][]) screen[11])[0][1] = new Sprite(Sprite.createData(65784, false), true);
                    ((Sprite[][]) screen[11])[0][2] = new Sprite(Sprite.createData(65601, false), true);
                    ((Sprite[][]) screen[11])[0][3] = new Sprite(Sprite.createData(65770, false), true);
                    ((Sprite[][]) screen[11])[0][4] = new Sprite(Sprite.createData(65666, false), true);
                    ((Sprite[][]) screen[11])[1][0] = new Sprite(Sprite.createData(65775, false), true);
                    ((Sprite[][]) screen[11])[1][1] = new Sprite(Sprite.createData(65687, false), true);
                    ((Sprite[][]) screen[11])[1][2] = new Sprite(Sprite.createData(65725, false), true);
                    ((Sprite[][]) screen[11])[1][3] = new Sprite(Sprite.createData(65575, false), true);
                    ((Sprite[][]) screen[11])[1][4] = new Sprite(Sprite.createData(65639, false), true);
                    screen[10] = new Sprite(Sprite.createData(65732, false), false);
                    // Slot 7 must be built before this line reads its frame positions. The loop
                    // copies the first two values of each entry into a new n by 2 array in slot
                    // 14, so later writes to slot 14 leave the array from getFramePositions
                    // unchanged. For the three positions {4,6}, {10,6} and {16,6}, slot 14 becomes
                    // a 3 by 2 table with those values. An entry shorter than two values would
                    // throw ArrayIndexOutOfBoundsException.
                    int[][] positions = ((Sprite) screen[7]).getFramePositions();
                    screen[14] = new int[positions.length][2];
                    for (int i = 0; i < positions.length; i++) {
                        ((int[][]) screen[14])[i][0] = positions[i][0];
                        ((int[][]) screen[14])[i][1] = positions[i][1];
                    }
                    screen[3] = new Display();
                    ((Display) screen[3]).setSize(101, 6, 3);
                    ((Display) screen[3]).setDepth(2);
                    ((Display) screen[3]).bounds[0] = 0;
                    ((Display) screen[3]).bounds[1] = 9;
                    ((Display) screen[3]).visible = true;

                    // The second Display, in slot 4, repeats the shared o[3] size (1, 1, 3) and
                    // depth 9 but leaves its bounds and visible flag unset.
                    screen[4] = new Display();
                    ((Display) screen[4]).setSize(1, 1, 3);
                    ((Display) screen[4]).setDepth(9);

                    // These strings are not stored in id order. Index 3 takes id 92, index 4 id
                    // 90, index 5 id 91 and index 6 id 89, so code that reads slot 5 by index gets
                    // that order.
                    screen[5] = new String[7];
                    ((String[]) screen[5])[0] = loadString(86);
                    ((String[]) screen[5])[1] = loadString(87);
                    ((String[]) screen[5])[2] = loadString(88);
                    ((String[]) screen[5])[3] = loadString(92);
                    ((String[]) screen[5])[4] = loadString(90);
                    ((String[]) screen[5])[5] = loadString(91);
                    ((String[]) screen[5])[6] = loadString(89);

                    screen[6] = new String[5];
                    ((String[]) screen[6])[0] = loadString(93);
                    ((String[]) screen[6])[1] = loadString(94);
                    ((String[]) screen[6])[2] = loadString(95);
                    ((String[]) screen[6])[3] = loadString(96);
                    ((String[]) screen[6])[4] = loadString(97);
                    return;
                }
            case 70:
                {
                    Object[] screen = (Object[]) o[4];
                    // Slot 3 is a nine-entry array with only indexes 1, 2, 3 and 5 filled. Indexes
                    // 0, 4, 6, 7 and 8 stay null, so code that reads this array must handle those
                    // null entries.
                    screen[3] = new Sprite[9];
                    ((Sprite[]) screen[3])[1] = new Sprite(Sprite.createData(65794, false), true);
                    ((Sprite[]) screen[3])[5] = new Sprite(Sprite.createData(65790, false), false);
                    ((Sprite[]) screen[3])[2] = new Sprite(Sprite.createData(65792, false), false);
                    ((Sprite[]) screen[3])[3] = new Sprite(Sprite.createData(65795, false), false);
                    return;
                }
            case 72:
                // Ids 72 and 73 pass the state array to Dashboard.setupPanel and
                // Dashboard.tickAngles in place of loading here.
                Dashboard.setupPanel((Object[]) o[4]);
                return;
            case 73:
                Dashboard.tickAngles((Object[]) o[4]);
                return;
            case 74:
                {
                    Object[] screen = (Object[]) o[4];
                    // Slot 10 holds six sprites and slots 11 and 12 hold two each, all created
                    // with the second flag true. Slots 8 and 9 hold single sprites with both flags
                    // false.
                    screen[10] = new Sprite[6];
                    ((Sprite[]) screen[10])[0] = new Sprite(Sprite.createData(65675, false), true);
                    ((Sprite[]) screen[10])[1] = new Sprite(Sprite.createData(65578, false), true);
                    ((Sprite[]) screen[10])[2] = new Sprite(Sprite.createData(65748, false), true);
                    ((Sprite[]) screen[10])[3] = new Sprite(Sprite.createData(65706, false), true);
                    ((Sprite[]) screen[10])[4] = new Sprite(Sprite.createData(65718, false), true);
                    ((Sprite[]) screen[10])[5] = new Sprite(Sprite.createData(65581, false), true);
                    screen[7] = new Sprite(Sprite.createData(65664, false), true);
                    screen[11] = new Sprite[2];
                    ((Sprite[]) screen[11])[0] = new Sprite(Sprite.createData(65781, false), true);
                    ((Sprite[]) screen[11])[1] = new Sprite(Sprite.createData(65655, false), true);
                    screen[12] = new Sprite[2];
                    ((Sprite[]) screen[12])[0] = new Sprite(Sprite.createData(65677, false), true);
                    ((Sprite[]) screen[12])[1] = new Sprite(Sprite.createData(65703, false), true);
                    screen[8] = new Sprite(Sprite.createData(65776, false), false);
                    screen[9] = new Sprite(Sprite.createData(65600, false), false);
                    return;
                }
            case 75:
                {
                    Object[] screen = (Object[]) o[4];
                    // Slot 5 pairs one sprite with both flags false and one with both true. Slot 9
                    // gets two sprites built from -1, as slot 9 of id 90 does.
                    screen[5] = new Sprite[2];
                    ((Sprite[]) screen[5])[0] = new Sprite(Sprite.createData(65614, false), false);
                    ((Sprite[]) screen[5])[1] = new Sprite(Sprite.createData(65676, true), true);
                    screen[3] = new Sprite(Sprite.createData(65618, false), false);
                    screen[6] = new Sprite[3];
                    ((Sprite[]) screen[6])[0] = new Sprite(Sprite.createData(65604, false), false);
                    ((Sprite[]) screen[6])[1] = new Sprite(Sprite.createData(65798, false), false);
                    ((Sprite[]) screen[6])[2] = new Sprite(Sprite.createData(65799, false), false);
                    screen[7] = new Sprite[3];
                    ((Sprite[]) screen[7])[0] = new Sprite(Sprite.createData(65682, true), true);
                    ((Sprite[]) screen[7])[1] = new Sprite(Sprite.createData(65730, true), true);
                    ((Sprite[]) screen[7])[2] = new Sprite(Sprite.createData(65818, true), true);
                    screen[8] = new Sprite[2];
                    ((Sprite[]) screen[8])[0] = new Sprite(Sprite.createData(65594, false), false);
                    ((Sprite[]) screen[8])[1] = new Sprite(Sprite.createData(65817, false), false);
                    screen[9] = new Sprite[2];
                    ((Sprite[]) screen[9])[0] = new Sprite(Sprite.createData(-1, false), false);
                    ((Sprite[]) screen[9])[1] = new Sprite(Sprite.createData(-1, false), false);
                    screen[4] = new Sprite(Sprite.createData(65822, false), false);
                    return;
                }
            case 76:
                {
                    Object[] screen = (Object[]) o[4];
                    // The 6 by 3 grid is filled column by column, all six rows of column 0 first,
                    // and every one of its 18 cells is set.
                    screen[7] = new Sprite[6][3];
                    ((Sprite[][]) screen[7])[0][0] = new Sprite(Sprite.createData(65749, false), false);
                    ((Sprite[][]) screen[7])[1][0] = new Sprite(Sprite.createData(65625, false), false);
                    ((Sprite[][]) screen[7])[2][0] = new Sprite(Sprite.createData(65723, false), false);
                    ((Sprite[][]) screen[7])[3][0] = new Sprite(Sprite.createData(65724, false), false);
                    ((Sprite[][]) screen[7])[4][0] = new Sprite(Sprite.createData(65688, false), false);
                    ((Sprite[][]) screen[7])[5][0] = new Sprite(Sprite.createData(65643, false), false);
                    ((Sprite[][]) screen[7])[0][1] = new Sprite(Sprite.createData(65681, false), false);
                    ((Sprite[][]) screen[7])[1][1] = new Sprite(Sprite.createData(65661, false), false);
                    ((Sprite[][]) screen[7])[2][1] = new Sprite(Sprite.createData(65650, false), false);
                    ((Sprite[][]) screen[7])[3][1] = new Sprite(Sprite.createData(65745, false), false);
                    ((Sprite[][]) screen[7])[4][1] = new Sprite(Sprite.createData(65708, false), false);
                    ((Sprite[][]) screen[7])[5][1] = new Sprite(Sprite.createData(65660, false), false);
                    ((Sprite[][]) screen[7])[0][2] = new Sprite(Sprite.createData(65678, false), false);
                    ((Sprite[][]) screen[7])[1][2] = new Sprite(Sprite.createData(65774, false), false);
                    ((Sprite[][]) screen[7])[2][2] = new Sprite(Sprite.createData(65692, false), false);
                    ((Sprite[][]) screen[7])[3][2] = new Sprite(Sprite.createData(65741, false), false);
                    ((Sprite[][]) screen[7])[4][2] = new Sprite(Sprite.createData(65598, false), false);
                    ((Sprite[][]) screen[7])[5][2] = new Sprite(Sprite.createData(65750, false), false);
                    screen[3] = new Sprite(Sprite.createData(65611, false), false);
                    screen[4] = new Sprite(Sprite.createData(65672, false), true);
                    screen[5] = new Sprite(Sprite.createData(65656, false), false);
                    screen[6] = new Sprite(Sprite.createData(65646, false), false);
                    return;
                }
            case 77:
                {
                    // Here o[4] is cast to Dashboard, not Object[], so for id 77 the caller must
                    // place a Dashboard in o[4] or the cast throws ClassCastException. The same
                    // holds for a GameScreen with id 83.
                    Dashboard board = (Dashboard) o[4];
                    board.density = new Sprite(Sprite.createData(65734, false), false);
                    board.step = new Sprite(Sprite.createData(65812, false), true);
                    board.editor = new Sprite(Sprite.createData(65813, false), false);
                    board.rotateX = new Sprite(Sprite.createData(65811, false), false);
                    board.strokeStyle = new Display();
                    board.strokeStyle.setSize(101, 5, 3);
                    board.strokeStyle.setDepth(2);
                    board.strokeStyle.bounds[0] = 0;
                    board.strokeStyle.bounds[1] = 9;
                    board.strokeStyle.visible = true;
                    // part starts at 0 and the loop only ever raises it. It stays 0 if
                    // getLastIndex() is 0, and it never ends below 0.
                    board.part = 0;
                    // widest frame of all frames, divided by four
                    for (int i = 0; i < board.density.getLastIndex(); i++) {
                        board.density.reset(i);
                        // Shifting index 3 right by two is, for non-negative values, division by
                        // four rounded down. For frames whose index 3 is 40, 102 and 64, the
                        // widths are 10, 25 and 16, and part ends at 25.
                        int width = board.density.findFrame(0)[3] >> 2;
                        if (board.part < width) {
                            board.part = width;
                        }
                    }
                    return;
                }
            case 79:
                {
                    Object[] screen = (Object[]) o[4];
                    // Entries 0 and 2 use one id and entries 1 and 3 another. Each comes from its
                    // own constructor call, so the four entries are four separate Sprite objects.
                    screen[5] = new Sprite[4];
                    ((Sprite[]) screen[5])[0] = new Sprite(Sprite.createData(65610, false), false);
                    ((Sprite[]) screen[5])[1] = new Sprite(Sprite.createData(65719, false), false);
                    ((Sprite[]) screen[5])[2] = new Sprite(Sprite.createData(65610, false), false);
                    ((Sprite[]) screen[5])[3] = new Sprite(Sprite.createData(65719, false), false);
                    screen[3] = new Sprite(Sprite.createData(65633, false), true);
                    screen[4] = new Sprite(Sprite.createData(65685, false), false);
                    return;
                }
            case 80:
                {
                    Object[] screen = (Object[]) o[4];
                    screen[7] = new Sprite[5];
                    ((Sprite[]) screen[7])[0] = new Sprite(Sprite.createData(65690, false), false);
                    ((Sprite[]) screen[7])[1] = new Sprite(Sprite.createData(65606, false), false);
                    ((Sprite[]) screen[7])[2] = new Sprite(Sprite.createData(65740, false), false);
                    ((Sprite[]) screen[7])[3] = new Sprite(Sprite.createData(65796, false), false);
                    ((Sprite[]) screen[7])[4] = new Sprite(Sprite.createData(65791, false), false);
                    screen[3] = new Sprite(Sprite.createData(65651, false), false);
                    screen[4] = new Sprite(Sprite.createData(65712, false), false);
                    screen[5] = new Sprite(Sprite.createData(65797, false), false);
                    // Slot 5 must exist before the next three lines, which copy values 0, 1 and 2
                    // of its findFrame(0) result into indexes 11 to 13 of slot 2. The state array
                    // must already hold an int array at least 14 long in slot 2.
                    screen[6] = new Sprite(Sprite.createData(65793, false), false);
                    ((int[]) screen[2])[11] = ((Sprite) screen[5]).findFrame(0)[0];
                    ((int[]) screen[2])[12] = ((Sprite) screen[5]).findFrame(0)[1];
                    ((int[]) screen[2])[13] = ((Sprite) screen[5]).findFrame(0)[2];
                    return;
                }
            case 81:
                {
                    Object[] screen = (Object[]) o[4];
                    // This screen builds its own Sprite from the same id that id 77 uses for
                    // density, along with a list Display of size (101, 8, 3).
                    screen[4] = new Sprite(Sprite.createData(65734, false), false);
                    screen[3] = new Display();
                    ((Display) screen[3]).setSize(101, 8, 3);
                    ((Display) screen[3]).setDepth(2);
                    ((Display) screen[3]).bounds[0] = 0;
                    ((Display) screen[3]).bounds[1] = 9;
                    ((Display) screen[3]).visible = true;
                    return;
                }
            case 82:
                {
                    Object[] screen = (Object[]) o[4];
                    screen[9] = new Sprite[3];
                    ((Sprite[]) screen[9])[0] = new Sprite(Sprite.createData(65653, false), false);
                    ((Sprite[]) screen[9])[1] = new Sprite(Sprite.createData(65662, false), false);
                    ((Sprite[]) screen[9])[2] = new Sprite(Sprite.createData(65617, false), false);
                    screen[7] = new Sprite(Sprite.createData(65768, false), false);
                    screen[8] = new Sprite(Sprite.createData(65732, false), false);
                    screen[4] = new String[3];
                    ((String[]) screen[4])[0] = loadString(72);
                    ((String[]) screen[4])[1] = loadString(73);
                    ((String[]) screen[4])[2] = loadString(74);
                    screen[5] = new String[3];
                    ((String[]) screen[5])[0] = loadString(75);
                    ((String[]) screen[5])[1] = loadString(76);
                    ((String[]) screen[5])[2] = loadString(77);
                    // Slot 6 loads ids 81 down to 78, so index 0 holds id 81 and index 3 holds id
                    // 78. That is the reverse of slots 4 and 5, which run upward.
                    screen[6] = new String[4];
                    ((String[]) screen[6])[0] = loadString(81);
                    ((String[]) screen[6])[1] = loadString(80);
                    ((String[]) screen[6])[2] = loadString(79);
                    ((String[]) screen[6])[3] = loadString(78);
                    screen[3] = new Display();
                    ((Display) screen[3]).setSize(101, 10, 3);
                    ((Display) screen[3]).setDepth(2);
                    ((Display) screen[3]).bounds[0] = 0;
                    ((Display) screen[3]).bounds[1] = 9;
                    ((Display) screen[3]).visible = true;
                    return;
                }
            // As with id 77, o[4] must here be a GameScreen object, not an array.
            case 83:
                ((GameScreen) o[4]).loadAssets();
                return;
            case 90:
                {
                    Object[] screen = (Object[]) o[4];
                    screen[9] = new Sprite[2];
                    ((Sprite[]) screen[9])[0] = new Sprite(Sprite.createData(-1, false), false);
                    ((Sprite[]) screen[9])[1] = new Sprite(Sprite.createData(-1, false), false);
                    screen[5] = new Sprite(Sprite.createData(65620, false), false);
                    screen[7] = new Sprite(Sprite.createData(65585, false), false);
                    screen[6] = new Sprite(Sprite.createData(65747, false), false);
                    screen[8] = new Sprite(Sprite.createData(65802, false), false);
                    screen[4] = new Display();
                    ((Display) screen[4]).setSize(101, 5, 3);
                    ((Display) screen[4]).setDepth(2);
                    ((Display) screen[4]).bounds[0] = 0;
                    ((Display) screen[4]).bounds[1] = 9;
                    ((Display) screen[4]).visible = true;
                    // one row per frame of the item sprite
                    for (int i = 0; i < 5; i++) {
                        // On each pass reset(i) is called on the object returned by copy() before
                        // that object goes into row i, so rows 0 to 4 get indexes 0 to 4. The
                        // count is fixed at 5 rather than read from the sprite.
                        Sprite s;
                        (s = ((Sprite) screen[8]).copy()).reset(i);
                        ((Display) screen[4]).setRowValue(i, 0, null, s, -1);
                    }
                    ((Display) screen[4]).setRect(0, 0, instance.getWidth(), instance.getHeight());
                    ((Display) screen[4]).setSelectedIndex(0);
                    // This case ends with break rather than return, which has the same effect
                    // because no code follows the switch.
                    break;
                }
            case 91:
                {
                    Object[] screen = (Object[]) o[4];
                    // Id 91 fills only slot 14, with four sprites that all have both flags false.
                    screen[14] = new Sprite[4];
                    ((Sprite[]) screen[14])[0] = new Sprite(Sprite.createData(65804, false), false);
                    ((Sprite[]) screen[14])[1] = new Sprite(Sprite.createData(65807, false), false);
                    ((Sprite[]) screen[14])[2] = new Sprite(Sprite.createData(65805, false), false);
                    ((Sprite[]) screen[14])[3] = new Sprite(Sprite.createData(65806, false), false);
                    return;
                }
            default:
                break;
        }
    }
}
