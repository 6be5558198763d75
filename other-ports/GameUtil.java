/*
 * Runs the game's canvas and its shared services on a 128×128 screen. Key callbacks are buffered
 * and replayed to the midlet by flushInputs, two soft-key labels are drawn over every frame, and
 * packed resources, strings, sounds and the saved progress record are loaded here. Game logic
 * works on untyped Object[] trees whose slots hold flag arrays, counter arrays, sprites and menus,
 * and the static methods dispatch on a screen type number to build, update, paint and release each
 * screen. One shared buffer holds the last resource file, so readSection must follow
 * loadResourceFile for the same path. setMidlet must run before initGame, input and painting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends FullCanvas implements SoundListener {

	/**
	 * Receives every dispatched key through handleKey, the scene and overlay paint calls and the
	 * lifecycle callbacks; it is set once through setMidlet.
	 */
	private static MidletApp midlet;

	/**
	 * Set by showCanvas so that the showNotify caused by its own setCurrent call is swallowed
	 * instead of restarting the app.
	 */
	private static boolean ignoreShow;

	/**
	 * Slot index bound to the left soft key (keyCode -6), or -1 when that key has no label.
	 */
	private static int primarySlot;

	private static String primaryText;

	private static Image primaryImage;

	private static int primaryPriority;

	/**
	 * Slot index bound to the right soft key (keyCode -7), or -1; with its text, image and
	 * priority it mirrors the primary fields.
	 */
	private static int secondarySlot;

	private static String secondaryText;

	private static Image secondaryImage;

	private static int secondaryPriority;

	/**
	 * Keys are the slot index ORed with a tag in the top byte: 0 for the text id, 0x1000000 for
	 * the loaded label, 0x2000000 for an optional image and 0x3000000 for the priority.
	 */
	private static Hashtable slotTable;

	private static Font font;

	/**
	 * True only while repaintNow runs, so paint draws nothing for repaints the platform requests
	 * on its own.
	 */
	private static boolean repainting;

	private static GameUtil instance;

	/**
	 * Every key currently held, in press order; it grows by one element when full and is compacted
	 * when a key is released.
	 */
	private static int[] pressedKeys;

	/**
	 * Index of the last held key in pressedKeys, so -1 means none; the other count fields use the
	 * same convention.
	 */
	private static int pressedCount;

	private static int pressedQueueCount;

	private static int releasedCount;

	private static int repeatedCount;

	private static boolean hasPressed;

	private static boolean hasReleased;

	private static boolean hasRepeated;

	/**
	 * Presses not yet dispatched by flushInputs, capped at five entries.
	 */
	private static int[] pressedQueue;

	/**
	 * Releases waiting for flushInputs, capped at five like the press and repeat queues; later
	 * events are dropped until the next flush.
	 */
	private static int[] releasedKeys;

	private static int[] repeatedKeys;

	/**
	 * Font height plus six pixels of padding; layouts subtract it to keep the soft-key strip at
	 * the bottom clear.
	 */
	private static int lineHeight;

	/**
	 * Looked up by packed sound id in createSound before a new Sound is built.
	 */
	private static Hashtable soundCache;

	/**
	 * Zero means muted; setSoundEnabled stores 3 for on, and playSound does nothing while it is
	 * zero.
	 */
	private static int soundMode;

	private static boolean lightsEnabled;

	private static Sound currentSound;

	/**
	 * Path of the file whose bytes sit in resourceData; a repeated request for the same path skips
	 * the read.
	 */
	private static String currentResource;

	/**
	 * Whole content of the last loaded resource file, including room for its four-byte size
	 * header, addressed by absolute offset in readSection.
	 */
	private static byte[] resourceData;

	/**
	 * Twenty-four configuration strings indexed by id minus one, filled by initGame from resource
	 * "p" and application properties. A non-null entry 15 enables key-sequence checking on screen
	 * type 0.
	 */
	private static String[] strings;

	/**
	 * Maps each byte of an encoded string to its character; it is loaded on the first loadString
	 * call and kept afterwards.
	 */
	private static char[] charTable;

	/**
	 * Key sequence that handleInput compares with the last eight keys typed on screen type 0.
	 */
	private static int[] cheatCode;

	private static Random random;

	/**
	 * Sprite ids per category and rank, indexed [category][rank][k] by the sprite cache code in
	 * handleInput.
	 */
	private static int[][][] stageSlots;

	/**
	 * Per category, the average best score needed for each rank index; updateRanks picks the
	 * highest index reached.
	 */
	private static int[][] scoreThresholds;

	/**
	 * Per category row and column, the overall average score at which that entry unlocks in
	 * updateUnlocks.
	 */
	private static int[][] unlockThresholds;
	static {
		// Tables built here but not used at run time
		int[][][][] rewardTable = new int[][][][] {
				{ { { -1, 0, 1 } }, { { -1, 0, 1 } }, { { -1, 0, 1 } },
						{ { -1, 0, 1 } }, { { -1, 0, 1 } }, { { -1, 0, 1 } } },
				{
						{ { -1, 0, 1 } },
						{ { -1, 1, 1 } },
						{ { -1, 1, 1 } },
						{ { -1, 0, 1 } },
						{ { -1, 1, 1 } },
						{ { -1, 1, 1 } }
				},
				{
						{ { -1, 0, 1000 } },
						{ { -1, 3, 1000 } },
						{ { -1, 3, 1000 } },
						{ { -1, 0, 1000 } },
						{ { -1, 3, 1000 } },
						{ { -1, 3, 1000 } }
				},
				{ { { -1, 0, 1 } }, { { -1, 4, 1 } }, { { -1, 0, 1 } },
						{ { -1, 0, 1 } }, { { -1, 4, 1 } }, { { -1, 4, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 2, 1 } }, { { -1, 2, 1 } },
						{ { -1, 0, 1 } }, { { -1, 2, 1 } }, { { -1, 2, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 5, 1 } }, { { -1, 4, 1 } },
						{ { -1, 0, 1 } }, { { -1, 5, 1 } }, { { -1, 2, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 6, 1 } }, { { -1, 4, 1 } },
						{ { -1, 0, 1 } }, { { -1, 5, 1 } }, { { -1, 2, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 7, 1 } }, { { -1, 4, 1 } },
						{ { -1, 0, 1 } }, { { -1, 5, 1 } }, { { -1, 5, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 8, 1 } }, { { -1, 4, 1 } },
						{ { -1, 0, 1 } }, { { -1, 5, 1 } }, { { -1, 2, 1 } } },
				{ { { -1, 0, 1 } }, { { -1, 8, 1 } }, { { -1, 4, 1 } },
						{ { -1, 0, 1 } }, { { -1, 6, 1 } }, { { -1, 2, 1 } } } };
		// Six categories, each with one sprite-id list per rank; all ids are -1 here, and some
		// lists are empty so nothing is loaded for them.
		stageSlots = new int[][][] { { { -1 }, { -1, -1 }, { -1, -1 },
				{ -1, -1 }, { -1, -1 }, }, {
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1 }, }, {
				new int[0],
				{ -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1 } },
				{ { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, },
				{
						new int[0],
						{ -1, -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1, -1 } },
				{
						new int[0],
						{ -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1 },
						{ -1, -1, -1, -1, -1, -1 } } };
		// Row 0 reaches rank 1 at 1000 while the other rows need 15000; every row starts at 0, so
		// any non-negative average gets at least rank 0.
		scoreThresholds = new int[][] { { 0, 1000, 35000, 65000, 100000 },
				{ 0, 15000, 35000, 65000, 100000 },
				{ 0, 15000, 35000, 65000, 100000 },
				{ 0, 15000, 35000, 65000, 100000 },
				{ 0, 15000, 35000, 65000, 100000 },
				{ 0, 15000, 35000, 65000, 100000 } };
		// Only row 0, column 0 is open at average 0; every other row needs 1000 for its first
		// entry. With an average of 20000, row 0 unlocks columns 0 to 2 (0, 7000, 18000) but not
		// column 3 (35000).
		unlockThresholds = new int[][] { { 0, 7000, 18000, 35000 },
				{ 1000, 7000, 18000, 30000 },
				{ 1000, 7000, 18000, 30000 },
				{ 1000, 7000, 18000, 30000 },
				{ 1000, 7000, 18000, 30000 },
				{ 1000, 7000, 18000, 30000 } };
		int[][] gridSizes = new int[][] { { 6, 6, 14 }, { 6, 6, 17 }, { 6, 6, 20 },
				{ 6, 6, 23 }, { 6, 8, 26 }, { 6, 8, 29 }, { 8, 8, 30 },
				{ 8, 8, 33 }, { 8, 8, 36 }, { 8, 10, 39 }, { 8, 10, 42 },
				{ 8, 10, 45 }, { 8, 10, 48 }, { 10, 10, 51 }, { 10, 10, 54 },
				{ 10, 10, 57 }, { 10, 12, 60 }, { 10, 12, 63 }, { 12, 12, 67 },
				{ 12, 12, 70 } };
		int[] bonusTimes = new int[] { 25, 5, 10, 15, 20, 25 };
		int[] bonusTargets = new int[] { 25, 10, 15, 20, 15, 15 };
		int[][] speedSteps = new int[][] { { 3, 0 }, { 4, 5 }, { 5, 10 },
				{ 6, 15 }, { 7, 20 }, { 8, 25 }, { 9, 30 }, { 10, 35 },
				{ 11, 40 }, { 12, 45 }, { 13, 50 } };
		int[][] waveTable = new int[][] { { 0, 4, 10, 2 }, { 5, 4, 10, 3 },
				{ 10, 8, 16, 2 }, { 15, 8, 16, 3 }, { 20, 12, 20, 2 },
				{ 25, 12, 20, 3 }, { 30, 15, 25, 2 }, { 35, 15, 25, 3 },
				{ 40, 15, 25, 4 } };
		int[][] lengthSteps = new int[][] { { 3, 0 }, { 4, 4 }, { 5, 8 },
				{ 6, 12 }, { 7, 16 }, { 8, 20 }, { 9, 24 } };
		random = new Random();
		// Stored as character codes, which equal the key codes that mapKey passes through
		// unchanged for digit keys.
		cheatCode = new int[] { '4', '3', '6', '4', '8', '7', '2', '4' };
		int[][] frameIds = new int[][] { { 63, 57, 58, 59 },
				{ 60, 61, 62, 56 },
				{ 64, 65, 66, 67 },
				{ 68, 69, 70, 71 },
				{ 72, 73, 74, 75 },
				{ 76, 77, 78, 79 } };
		// Nothing is queued until the first key callback arrives.
		hasPressed = false;
		hasReleased = false;
		hasRepeated = false;
		lightsEnabled = true;
	}

	/**
	 * All four buffers start with room for five codes and counts of -1, meaning empty; only
	 * pressedKeys may grow later.
	 */
	public GameUtil() {
		pressedKeys = new int[5];
		pressedQueue = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];
		pressedCount = -1;
		pressedQueueCount = -1;
		releasedCount = -1;
		repeatedCount = -1;
	}

	/**
	 * Records the key twice: in pressedKeys as a held key, and in the bounded pressedQueue so
	 * flushInputs can dispatch it later as a press event.
	 */
	protected final void keyPressed(int keyCode) {
		// The pre-increment makes pressedCount point at the slot to fill; when it reaches the
		// length, the array is copied into one a single element longer.
		if (++pressedCount >= pressedKeys.length) {
			int[] oldKeys = pressedKeys;
			pressedKeys = new int[oldKeys.length + 1];
			System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
		}
		pressedKeys[pressedCount] = keyCode;
		// Once five presses wait, further presses are still marked as held but are not dispatched
		// as press events.
		synchronized (GameUtil.class) {
			if (pressedQueueCount < 4)
				pressedQueue[++pressedQueueCount] = keyCode;
			hasPressed = true;
		}
	}

	/**
	 * Returns record 1 of the named store, or null when the store is missing or any call fails.
	 */
	private static byte[] readRecordStore(String name) {
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception _ex) {
		}
		return data;
	}

	/**
	 * The packed id holds the resource file number in its upper 16 bits and the section index in
	 * the lower 16; for example 0x00030002 reads section 2 of file "r3". An id of -1 returns null.
	 */
	public static byte[] loadPackedData(int packed) {
		byte[] data = null;
		if (packed != -1) {
			int resId = packed >>> 16;
			int subId = packed & 0xFFFF;
			String path = new StringBuffer().append("r").append(resId)
					.toString();
			byte[] readData = (byte[]) null;
			loadResourceFile(path);
			data = readSection(subId);
		}
		return data;
	}

	/**
	 * The file begins with a four-byte total size, then a four-byte section count at offset 4,
	 * then one four-byte start offset per section from offset 8. A section ends where the next one
	 * starts; with starts 40 and 90 in slots 0 and 1, section 0 is 50 bytes long.
	 */
	private static byte[] readSection(int index) {
		int totalSize = resourceData.length;
		int sectionCount = readBigEndianInt(4);
		int offset = readBigEndianInt(8 + (index << 2));
		int size;
		// The last section has no following offset, so it runs to the end of the buffer.
		if (index == sectionCount - 1)
			size = totalSize - offset;
		else
			size = readBigEndianInt(8 + (index << 2) + 4) - offset;
		byte[] out = new byte[size];
		System.arraycopy(resourceData, offset, out, 0, size);
		return out;
	}

	/**
	 * A null sound is skipped and any failure from stop is ignored.
	 */
	private static void stopSound(Sound sound) {
		if (sound != null)
			try {
				sound.stop();
			} catch (Exception _ex) {
			}
	}

	/**
	 * A single argument replaces "%U"; several replace "%0U", "%1U" and so on. Each token is
	 * substituted once, at its first occurrence, and an exception leaves the text as built so far.
	 */
	private static String formatString(String format, String[] args) {
		try {
			if (args.length == 1)
				format = replaceToken(format, "%U", args[0]);
			else
				for (int i = 0; i < args.length; i++)
					format = replaceToken(format, new StringBuffer()
							.append("%").append(i).append("U").toString(),
							args[i]);
		} catch (Exception _ex) {
		}
		return format;
	}

	/**
	 * Drains the three queues in a fixed order, presses, then releases, then repeats, so a tap
	 * that arrived between flushes reaches the midlet as a press followed by its release. Event
	 * codes passed to handleKey are 0 press, 1 release, 2 repeat and 3 soft-key command.
	 */
	public static void flushInputs() {
		if (hasPressed) {
			int count;
			int[] keys = new int[pressedQueue.length];
			synchronized (GameUtil.class) {
				count = pressedQueueCount;
				System.arraycopy(pressedQueue, 0, keys, 0, keys.length);
				hasPressed = false;
				pressedQueueCount = -1;
			}
			for (int i = 0; i <= count; i++) {
				dispatchPressed(3);
				int keyCode = keys[i];
				// Soft keys are not forwarded as keys: -6 and -7 become a command event carrying
				// the slot index bound to that key, and are dropped when no slot is bound.
				if (keyCode == -6) {
					if (primarySlot != -1)
						midlet.handleKey(primarySlot, 3);
				} else if (keyCode == -7) {
					if (secondarySlot != -1)
						midlet.handleKey(secondarySlot, 3);
				} else
					midlet.handleKey(keyCode, 0);
			}
		}
		// keyReleased has already removed the key from the held list, so the shift found here is
		// normally zero; soft-key releases are not forwarded.
		if (hasReleased) {
			for (int i = 0; i <= releasedCount; i++) {
				int keyCode = releasedKeys[i];
				int shift = 0;
				// Copies each later element over matched ones. For [A, B, C] releasing B: A stays
				// at 0, B at 1 is counted and C is copied down, leaving two keys, A and C.
				for (int j = 0; j <= pressedCount; j++) {
					if (pressedKeys[j] == keyCode)
						shift++;
					if (j + shift <= pressedCount)
						pressedKeys[j] = pressedKeys[j + shift];
				}
				pressedCount -= shift;
				if (keyCode != -6 && keyCode != -7)
					midlet.handleKey(keyCode, 1);
			}
			hasReleased = false;
			releasedCount = -1;
		}
		// Repeats go out as event 2; keyRepeated never queues soft keys.
		if (hasRepeated) {
			for (int i = 0; i <= repeatedCount; i++) {
				int keyCode = repeatedKeys[i];
				midlet.handleKey(keyCode, 2);
			}
			hasRepeated = false;
			repeatedCount = -1;
		}
	}

	/**
	 * Sets the flag, then forces the repaint through synchronously with serviceRepaints so paint
	 * runs while the flag is still true; it is cleared afterwards.
	 */
	public static void repaintNow() {
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	/**
	 * The canvas becoming visible restarts the midlet, except for the one notification that
	 * follows showCanvas. Any Throwable from startApp is swallowed so the platform callback cannot
	 * fail.
	 */
	protected final void showNotify() {
		try {
			if (ignoreShow) {
				ignoreShow = false;
				return;
			}
			midlet.startApp();
		} catch (Throwable t) {
		}
	}

	/**
	 * Decodes a packed resource section as an image; -1 yields null.
	 */
	public static Image loadImage(int packed) {
		if (packed != -1) {
			byte[] data = loadPackedData(packed);
			return Image.createImage(data, 0, data.length);
		}
		return null;
	}

	/**
	 * Unbinds both soft keys; showSlot binds new labels afterwards.
	 */
	public static void clearSlots() {
		primarySlot = -1;
		primaryImage = null;
		primaryText = null;
		secondarySlot = -1;
		secondaryImage = null;
		secondaryText = null;
	}

	/**
	 * Digits, '*' (42) and '#' (35) pass through. Other keys go through getGameAction: FIRE
	 * becomes '5', UP '2', DOWN '8', LEFT '4' and RIGHT '6', so handlers only test digit codes.
	 * Any other action, or a key without one, gives 0.
	 */
	public static int mapKey(int keyCode) {
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == 42
				|| keyCode == 35)
			return keyCode;
		int gameAction = 0;
		try {
			gameAction = instance.getGameAction(keyCode);
		} catch (Exception _ex) {
		}
		// A failing getGameAction leaves gameAction at 0, which is treated as no action.
		if (gameAction != 0) {
			int mapped = 0;
			if (gameAction == 8)
				mapped = 53;
			else if (gameAction == 1)
				mapped = 50;
			else if (gameAction == 6)
				mapped = 56;
			else if (gameAction == 2)
				mapped = 52;
			else if (gameAction == 5)
				mapped = 54;
			return mapped;
		}
		return 0;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Must run after initGame has created slotTable. The label is resolved now through loadString,
	 * and the text id is kept alongside it.
	 */
	public static void registerSlot(int index, int textId, Image image,
			int priority) {
		slotTable.put(new Integer(0x0 | index), new Integer(textId));
		slotTable.put(new Integer(0x1000000 | index),
				loadString(textId));
		if (image != null)
			slotTable.put(new Integer(0x2000000 | index), image);
		slotTable.put(new Integer(0x3000000 | index), new Integer(priority));
	}

	/**
	 * The upper 16 bits choose the file "l0_<n>" and the lower 16 the section; -1 returns null and
	 * -2 an empty string. Any failure returns null.
	 */
	public static String loadString(int packed) {
		String value = null;
		if (packed == -1)
			return null;
		if (packed == -2)
			return "";
		try {
			// The table is section 0 of file "l0_0": two bytes are skipped, then a UTF string
			// lists the characters in byte-value order.
			if (charTable == null) {
				int resId = 0;
				int partId = 0;
				String path = new StringBuffer().append("l").append(resId)
						.append("_").append(partId).toString();
				byte[] readData = (byte[]) null;
				loadResourceFile(path);
				byte[] bytes = readSection(0);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(bytes));
				dis.readByte();
				dis.readByte();
				String table = dis.readUTF();
				dis.close();
				charTable = table.toCharArray();
			}
			// Loading the string file replaces resourceData, so the table must already be copied
			// out into charTable before this point.
			int resId = packed >>> 16;
			int partId = packed & 0xFFFF;
			String path = new StringBuffer().append("l").append(0)
					.append("_").append(resId).toString();
			byte[] readData = (byte[]) null;
			loadResourceFile(path);
			byte[] bytes = readSection(partId);
			StringBuffer sb = new StringBuffer(bytes.length);
			// Each byte, read unsigned, indexes the table; bytes 3 and 0 produce charTable[3]
			// followed by charTable[0].
			for (int i = 0; i < bytes.length; i++)
				sb.append(charTable[bytes[i] & 0xFF]);
			value = sb.toString();
		} catch (Exception _ex) {
		}
		return value;
	}

	/**
	 * Skipped when lightsEnabled is false; otherwise asks the device for light 0 at level 100.
	 */
	public static void flashLights() {
		if (lightsEnabled)
			DeviceControl.setLights(0, 100);
	}

	/**
	 * The slot must have been registered; for an unknown index the lookup yields null, which
	 * cannot be unboxed.
	 */
	public static int getSlotPriority(int index) {
		return ((Integer) slotTable
				.get(new Integer(0x3000000 | index))).intValue();
	}

	/**
	 * Stops whatever is playing first so at most one Sound is active; muted mode or id -1 leave
	 * the current sound untouched.
	 */
	private static void playSound(int soundId, int loop) {
		if (soundMode != 0 && soundId != -1) {
			stopAndClearSound();
			currentSound = createSound(soundId, loop);
		}
	}

	/**
	 * Returns true when the file is already cached or was read. The first four bytes give the
	 * total size, then the rest is read in a loop because read may return fewer bytes than asked.
	 */
	private static boolean loadResourceFile(String path) {
		boolean loaded = false;
		if (path.equals(currentResource))
			loaded = true;
		else {
			// Cleared before reading so a failed load never leaves a stale path paired with
			// partial data.
			currentResource = null;
			resourceData = null;
			try {
				resourceData = new byte[4];
				InputStream is = instance.getClass().getResourceAsStream(path);
				if (is != null) {
					is.read(resourceData, 0, 4);
					int totalSize = readBigEndianInt(0);
					int offset = 4;
					// The buffer is reallocated at full size and filling starts at offset 4; the
					// size header is not copied in, so bytes 0 to 3 stay zero, and readSection
					// never reads them.
					resourceData = new byte[totalSize];
					for (; offset < totalSize; offset += is.read(resourceData,
							offset, totalSize - offset)) {
					}

					is.close();
					currentResource = path;
					loaded = true;
				}
			} catch (Exception _ex) {
			}
		}
		return loaded;
	}

	/**
	 * Binds a registered slot to one of the two soft keys. Mode 1 forces the left key and any mode
	 * other than 0 or 1 forces the right one; mode 0 chooses by priority, and a slot displaced by
	 * the new one is rebound to the other key.
	 */
	public static void showSlot(int index, int mode) {
		String label = (String) slotTable.get(new Integer(
				0x1000000 | index));
		Image image = (Image) slotTable.get(new Integer(
				0x2000000 | index));
		int priority = ((Integer) slotTable.get(new Integer(
				0x3000000 | index))).intValue();
		boolean placePrimary = true;
		int replacementIndex = -1;
		if (mode == 0) {
			// Priorities 0 and 1 prefer the left key: they take it when free or when its slot has
			// a higher priority number, moving that slot right, and otherwise go right. Other
			// priorities take the right key when free, push an occupant with a smaller number to
			// the left, and otherwise go left.
			if (priority == 0 || priority == 1) {
				if (primarySlot != -1)
					if (priority < primaryPriority)
						replacementIndex = primarySlot;
					else
						placePrimary = false;
			} else if (secondarySlot == -1)
				placePrimary = false;
			else if (priority > secondaryPriority) {
				replacementIndex = secondarySlot;
				placePrimary = false;
			}
			// clearSlots empties both keys before the displaced slot is rebound, so a slot on the
			// other key is dropped. For example, priority 0 arriving while priority 1 holds the
			// left key moves that slot right with mode 3, then the new one fills the left.
			if (replacementIndex != -1) {
				clearSlots();
				if (placePrimary)
					showSlot(replacementIndex, 3);
				else
					showSlot(replacementIndex, 1);
			}
		} else if (mode != 1)
			placePrimary = false;
		if (placePrimary) {
			primarySlot = index;
			primaryImage = image;
			primaryText = label;
			primaryPriority = priority;
		} else {
			secondarySlot = index;
			secondaryImage = image;
			secondaryText = label;
			secondaryPriority = priority;
		}
	}

	public static void stopCurrentSound() {
		if (currentSound != null)
			try {
				currentSound.stop();
			} catch (Exception _ex) {
			}
	}

	/**
	 * Sets ignoreShow before setCurrent so the showNotify that follows does not call startApp
	 * again.
	 */
	public static void showCanvas(boolean sticky) {
		ignoreShow = true;
		GameUtil canvas = instance;
		Display.getDisplay(MidletApp.app).setCurrent(canvas);
	}

	public static void silenceSound() {
		stopSound((Sound) null);
	}

	/**
	 * Soft-key repeats are ignored; at most five repeats wait between flushes.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			if (repeatedCount < 4)
				repeatedKeys[++repeatedCount] = keyCode;
			hasRepeated = true;
		}
	}

	/**
	 * Draws only during repaintNow: the scene first, then the two soft-key labels along the
	 * bottom, then the midlet overlay on top.
	 */
	public final void paint(Graphics g) {
		if (repainting) {
			midlet.paintScene(g);
			Graphics canvas = g;
			// The clip is reset to the full 128×128 screen in case paintScene left a narrower one.
			g.setClip(0, 0, 128, 128);
			canvas.setFont(font);
			if (primarySlot != -1)
				if (primaryImage != null)
					canvas.drawImage(primaryImage, 2,
							126 - primaryImage.getHeight(), 20);
				else {
					// Text labels get a one-pixel black outline by drawing the string shifted
					// left, up, right and down before the white copy in the centre. Anchor 36 is
					// BOTTOM|LEFT, so the label sits at the bottom-left corner.
					canvas.setColor(0);
					canvas.drawString(primaryText, 2, 125, 36);
					canvas.drawString(primaryText, 3, 124, 36);
					canvas.drawString(primaryText, 4, 125, 36);
					canvas.drawString(primaryText, 3, 126, 36);
					canvas.setColor(0xFFFFFF);
					canvas.drawString(primaryText, 3, 125, 36);
				}
			// Mirrors the left label against the right edge with anchor 40 (BOTTOM|RIGHT); images
			// use TOP|LEFT at a position computed from their width and height.
			if (secondarySlot != -1)
				if (secondaryImage != null)
					canvas.drawImage(secondaryImage, 126
							- secondaryImage.getWidth(),
							126 - secondaryImage.getHeight(), 20);
				else {
					canvas.setColor(0);
					canvas.drawString(secondaryText, 125, 125, 40);
					canvas.drawString(secondaryText, 126, 124, 40);
					canvas.drawString(secondaryText, 127, 125, 40);
					canvas.drawString(secondaryText, 126, 126, 40);
					canvas.setColor(0xFFFFFF);
					canvas.drawString(secondaryText, 126, 125, 40);
				}
			midlet.paintOverlay(g);
		}
	}

	/**
	 * Removes every stored copy of the key from the held list in one pass, then queues the
	 * release.
	 */
	protected final void keyReleased(int keyCode) {
		int shift = 0;
		for (int i = 0; i <= pressedCount; i++) {
			if (pressedKeys[i] == keyCode)
				shift++;
			if (i + shift <= pressedCount)
				pressedKeys[i] = pressedKeys[i + shift];
		}
		pressedCount -= shift;
		// Releases beyond five are dropped, though the key is still removed from the held list.
		if (releasedCount < 4)
			releasedKeys[++releasedCount] = keyCode;
		hasReleased = true;
	}

	public final void soundStateChanged(Sound sound, int state) {
	}

	/**
	 * Takes a cached Sound when present, otherwise builds one from the packed data with format 1
	 * and registers the canvas as its listener. The gain is set to 40 before playing; a failure
	 * returns whatever was built so far, possibly null.
	 */
	private static Sound createSound(int soundId, int loop) {
		Sound sound = null;
		try {
			if ((sound = (Sound) soundCache.get(new Integer(
					soundId))) == null) {
				byte[] data = loadPackedData(soundId);
				Sound newSound = new Sound(data, 1);
				newSound.setSoundListener(instance);
				sound = newSound;
			}
			sound.setGain(40);
			if (loop == 0)
				loop = 0;
			sound.play(loop);
		} catch (Exception _ex) {
		}
		return sound;
	}

	/**
	 * The store is always deleted first, so passing null erases the saved data; a failed delete,
	 * such as for a missing store, is ignored.
	 */
	private static void writeRecordStore(String name, byte[] data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception _ex) {
		}
		if (data != null)
			try {
				RecordStore rs = RecordStore.openRecordStore(name, true);
				try {
					rs.addRecord(data, 0, data.length);
				} finally {
					rs.closeRecordStore();
				}
			} catch (Exception _ex) {
			}
	}

	/**
	 * Replaces only the first occurrence of the token; input without it is returned unchanged.
	 */
	private static String replaceToken(String input, String token,
			String replacement) {
		int pos = input.indexOf(token);
		if (pos >= 0)
			return new StringBuffer().append(input.substring(0, pos))
					.append(replacement)
					.append(input.substring(pos + token.length()))
					.toString();
		return input;
	}

	/**
	 * Reads four bytes of resourceData as a big-endian int; each byte is masked so a high bit does
	 * not sign-extend. Bytes 0x00 0x00 0x01 0x2C give 300.
	 */
	private static int readBigEndianInt(int offset) {
		return (resourceData[offset] & 0xFF) << 24
				| (resourceData[offset + 1] & 0xFF) << 16
				| (resourceData[offset + 2] & 0xFF) << 8
				| resourceData[offset + 3] & 0xFF;
	}

	/**
	 * Creates the single canvas on first use; later calls only swap the midlet reference.
	 */
	public static void setMidlet(MidletApp value) {
		if (instance == null)
			instance = new GameUtil();
		midlet = value;
	}

	/**
	 * Unlike stopCurrentSound, this also forgets the Sound so playSound starts fresh.
	 */
	public static void stopAndClearSound() {
		stopSound(currentSound);
		currentSound = null;
	}

	/**
	 * Hiding the canvas pauses the midlet; exceptions are swallowed.
	 */
	protected final void hideNotify() {
		try {
			midlet.pauseApp();
		} catch (Throwable t) {
		}
	}

	/**
	 * Needs setMidlet first because it reads the resource through the canvas class. Resource "p"
	 * holds pairs of a one-byte id (1 to 24) and a UTF string; application properties "DCHOC-1" to
	 * "DCHOC-24" then override the matching entries.
	 */
	public static void initGame() {
		strings = new String[24];
		try {
			InputStream is = instance.getClass()
					.getResourceAsStream("p");
			if (is != null) {
				DataInputStream dis = new DataInputStream(is);
				try {
					// The loop ends only through EOFException, which marks a complete file, and
					// the stream is closed there.
					for (;;) {
						byte id = dis.readByte();
						strings[id - 1] = dis.readUTF();
					}
				} catch (EOFException _ex) {
					dis.close();
				}
			}
		} catch (Exception _ex) {
		}
		for (int i = 1; i <= 24; i++) {
			String value = MidletApp.app
					.getAppProperty(new StringBuffer().append("DCHOC-")
							.append(i).toString());
			if (value != null)
				strings[i - 1] = value;
		}
		(new String[1])[0] = loadString(2);
		// Soft-key state starts empty here, so registerSlot and showSlot must come after this
		// call.
		slotTable = new Hashtable();
		primarySlot = -1;
		secondarySlot = -1;
		font = Font.getFont(32, 1, 8);
		// Font 32, 1, 8 is monospace, bold, small; six pixels are added as padding for the
		// soft-key strip.
		lineHeight = font.getHeight() + 2 + 2 + 2;
		soundCache = new Hashtable();
	}

	/**
	 * Mode 0 sends a release event for every held key and empties the held list; other modes do
	 * nothing.
	 */
	public static void dispatchPressed(int mode) {
		if (mode == 0) {
			for (int i = 0; i <= pressedCount; i++)
				midlet.handleKey(pressedKeys[i], 1);
			pressedCount = -1;
		}
	}

	/**
	 * Builds the shared state tree: state[1] flags, state[2] counters, state[10] progress,
	 * state[13] the scene and state[7] a menu font, then loads saved progress from "gamedata". The
	 * scene links back to state through slot 24 and shares the progress object in slot 19.
	 */
	public static void initGameState(Object[] state, Object[] fontMain,
			Object[] fontSmall, Object[] fontTitle) {
		// counters[0] starts at 3000, the limit checked by screen type 21; counters[2] holds the
		// id of the music last started, where -1 lets enterScreen start music on the next menu
		// screen.
		state[1] = new boolean[9];
		state[2] = new int[9];
		((int[]) state[2])[0] = 3000;
		((int[]) state[2])[2] = -1;
		// Progress slots: [0] flags (new unlock, all unlocked), [1] per-category average, [2]
		// per-category rank, [3] summary (overall average, pending new best, previous best,
		// category, column), [4] unlocked, [5] newly unlocked, [7] best score per category and
		// column.
		Object[] progress = new Object[8];
		progress[0] = new boolean[2];
		progress[3] = new int[5];
		progress[7] = new int[6][4];
		progress[1] = new int[6];
		progress[2] = new int[6];
		progress[4] = new boolean[6][4];
		progress[5] = new boolean[6][4];
		updateUnlocks(progress);
		state[10] = progress;
		// Scene slots used later: [0] flags, [1] a 20-entry queue of button states, [2] counters,
		// [23] one seen-flag per message id, [24] the back link, [19] progress and [5] to [7]
		// fonts.
		Object[] level = new Object[25];
		level[0] = new boolean[8];
		level[2] = new int[12];
		level[1] = new int[20];
		((int[]) level[2])[2] = -1;
		level[23] = new boolean[24];
		level[24] = state;
		level[19] = (Object[]) state[10];
		level[5] = fontSmall;
		level[6] = fontTitle;
		level[7] = fontMain;
		state[13] = level;
		state[8] = fontMain;
		state[9] = fontTitle;
		try {
			Object[] menu = new Object[3];
			SelectionMenu.initFont(menu, Font.getFont(32, 0, 8), 0, -1);
			state[7] = menu;
		} catch (IOException _ex) {
		}
		SelectionMenu.gameState = state;
		// The record layout matches saveGame: the best-score table, two flag bytes, then one byte
		// per message flag. A short record stops with an IOException, leaving later fields at
		// their defaults.
		byte[] data = readRecordStore("gamedata");
		if (data != null)
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				readStats((Object[]) state[10], dis);
				boolean active = dis.readByte() == 1;
				((boolean[]) state[1])[6] = active;
				boolean hurt = dis.readByte() == 1;
				((boolean[]) state[1])[7] = hurt;
				for (int i = 0; i < ((boolean[]) ((Object[]) state[13])[23]).length; i++) {
					((boolean[]) ((Object[]) state[13])[23])[i] = dis
							.readByte() == 1;
				}
			} catch (IOException _ex) {
			}
		((int[]) state[2])[2] = -1;
	}

	/**
	 * Arms state[1][0] so the next scene tick only records its type and returns 1, and forgets the
	 * running music id.
	 */
	public static final void resetState(Object[] state) {
		((boolean[]) state[1])[0] = true;
		((int[]) state[2])[2] = -1;
	}

	/**
	 * Advances the screen of the given type by tick milliseconds. It returns -1 to keep running,
	 * -2 when the screen has finished, 1 after a request to change screen, and on type 8 a code
	 * picked from the stage type saved in state[2][1]. The popup in state[4] is timed here for
	 * every type.
	 */
	public static final int handleKeyAction(Object[] state, int type,
			int tick) {
		// While an arrow mode is active, counters[7] counts down the highlight that handleInput
		// set to 100; paintDirection clears the highlight once it goes negative.
		if (((int[]) state[2])[6] != 0) {
			int[] counters = (int[]) state[2];
			counters[7] -= tick;
		}
		switch (type) {
		// state[1][1] is set by action 61 and state[1][2] by action 65; both pick a code from the
		// stage type last stored in state[2][1], and the second flag is cleared so its code is
		// returned once.
		case 8:
			if (((boolean[]) state[1])[1])
				switch (((int[]) state[2])[1]) {
				case 33:
					return 6;
				case 34:
					return 10;
				case 35:
					return 9;
				case 36:
					return 24;
				case 37:
					return 8;
				case 38:
					return 11;
				case 39:
					return 23;
				case 40:
					return 17;
				case 41:
					return 12;
				case 42:
					return 7;
				case 43:
					return 18;
				case 44:
					return 14;
				case 45:
					return 16;
				case 46:
					return 15;
				case 47:
					return 13;
				case 48:
					return 5;
				case 49:
					return 19;
				case 50:
					return 20;
				case 51:
					return 22;
				case 52:
					return 21;
				case 53:
					return 25;
				case 54:
					return 26;
				case 56:
					return 27;
				case 57:
					return 28;
				}
			if (((boolean[]) state[1])[2]) {
				((boolean[]) state[1])[2] = false;
				switch (((int[]) state[2])[1]) {
				case 33:
					return -264;
				case 34:
					return -268;
				case 35:
					return -267;
				case 36:
					return -282;
				case 37:
					return -266;
				case 38:
					return -269;
				case 39:
					return -281;
				case 40:
					return -275;
				case 41:
					return -270;
				case 42:
					return -265;
				case 43:
					return -276;
				case 44:
					return -272;
				case 45:
					return -274;
				case 46:
					return -273;
				case 47:
					return -271;
				case 48:
					return -263;
				case 49:
					return -277;
				case 50:
					return -278;
				case 51:
					return -280;
				case 52:
					return -279;
				case 53:
					return -283;
				case 54:
					return -284;
				case 56:
					return -285;
				case 57:
					return -286;
				}
			}
			break;
		// Ends when the sprite has finished or counters[0] is no longer positive.
		case 21:
			((Sprite) state[11]).advance(tick);
			if (!((Sprite) state[11]).isDone()
					&& ((int[]) state[2])[0] > 0)
				break;
			return -2;
		// counters[0] starts at 5000 in enterScreen, and a confirm key sets it to 0 so the screen
		// ends on the next tick.
		case 22: {
			int[] counters = (int[]) state[2];
			counters[0] -= tick;
			if (((int[]) state[2])[0] <= 0)
				return -2;
			break;
		}
		case 26:
		case 27:
		case 28:
		case 30:
		case 31:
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57: {
			// Set by resetState: the first tick after a reset records the type and returns 1
			// without running the scene.
			if (((boolean[]) state[1])[0]) {
				((boolean[]) state[1])[0] = false;
				((int[]) state[2])[1] = type;
				return 1;
			}
			Object[] scene = (Object[]) state[13];
			int delta = tick;
			// A pending exitState, requested by enterScreen, showResult or showMessage, runs
			// before any update so the mini game or box starts from a known state.
			if (((boolean[]) scene[0])[2]) {
				exitState(scene);
				((boolean[]) scene[0])[2] = false;
			}
			int sceneResult;
			sceneUpdate: {
				// A soft command for slot 9 discards queued input and asks for a screen change.
				if (((int[]) scene[2])[2] == 9) {
					resetInput(scene);
					((int[]) scene[2])[0] = 0;
					sceneResult = 1;
				} else {
					// Time is accumulated and handled in steps of at least 16 ms, capped at 333
					// ms, so a long stall cannot advance the game in one jump. Ticks of 10 and 10
					// ms run one 20 ms step after the second tick.
					int[] sceneCounters = (int[]) scene[2];
					sceneCounters[4] += delta;
					if (((int[]) scene[2])[4] >= 16) {
						int step = ((int[]) scene[2])[4];
						if (step > 333)
							step = 333;
						((int[]) scene[2])[4] = 0;
						// While a message or result box is shown, counters[5] grows from 0 to 400
						// to animate the box opening; holding fire (bit 0x10) jumps it straight to
						// 400.
						if (((boolean[]) scene[0])[4]
								|| ((boolean[]) scene[0])[3]) {
							int oldCharge = ((int[]) scene[2])[5];
							int[] charge = (int[]) scene[2];
							charge[5] += step;
							if ((((int[]) scene[2])[1] & 0x10) != 0)
								((int[]) scene[2])[5] = 400;
							// exitState runs once, on the step that first reaches 400, which opens
							// the menu or binds the soft keys for the box.
							if (((int[]) scene[2])[5] >= 400) {
								((int[]) scene[2])[5] = 400;
								if (oldCharge < 400)
									exitState(scene);
								// Message box: once the menu update returns {0, 1}, the mini game
								// is told to finish and the box closes.
								if (((boolean[]) scene[0])[4]) {
									int[] menuResult = ((SelectionMenu) scene[3])
											.update(step);
									if (menuResult != null && menuResult[0] == 0
											&& menuResult[1] == 1) {
										markFinished(scene);
										((boolean[]) scene[0])[4] = false;
									}
								} else {
									// Result box: counters[7] drives the blinking text; soft
									// command 1 or fire closes the box, finishes the mini game and
									// sets scene flag 7 so the next paint is skipped.
									int[] elapsed = (int[]) scene[2];
									elapsed[7] += step;
									if (((int[]) scene[2])[2] == 1
											|| (((int[]) scene[2])[1] & 0x10) != 0) {
										markFinished(scene);
										((boolean[]) scene[0])[7] = true;
										((boolean[]) scene[0])[3] = false;
									}
								}
							}
							resetInput(scene);
						}
						// Sprites 13 and 14 play once each after addTime or reduceTimer restarts
						// them; sprite 15 loops.
						if (!((boolean[]) scene[0])[4]
								&& !((boolean[]) scene[0])[3]) {
							if (!((Sprite) scene[13]).isDone())
								((Sprite) scene[13]).advance(step);
							if (!((Sprite) scene[14]).isDone())
								((Sprite) scene[14]).advance(step);
							((Sprite) scene[15]).advance(step);
							// With no key changes queued, the current button bits are queued once
							// so the mini game still gets an update this step.
							if (((int[]) scene[2])[0] == 0) {
								((int[]) scene[1])[((int[]) scene[2])[0]] = ((int[]) scene[2])[1];
								int[] queued = (int[]) scene[2];
								queued[0]++;
							}
							// replay each queued button state through the mini game
							for (int i = 0; i < ((int[]) scene[2])[0]; i++) {
								// Each queued state becomes the current bits in turn; after the
								// first pass step is set to 1, so the elapsed time is counted only
								// once per step.
								int buttonIndex = ((int[]) scene[1])[i];
								((int[]) scene[2])[1] = buttonIndex;
								int status = 0;
								switch (((int[]) scene[2])[3]) {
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
								case 49:
								case 50:
								case 51:
								case 53:
								case 56:
								case 57:
									// Each mini game returns 2 when it has finished; other values
									// keep it running.
									status = GameScreen.updateScreen(
											(Object[]) scene[4], step);
									break;
								// Hero states: 0 before start, 1 waiting, 2 choosing, 3 showing
								// the outcome, 4 timed out. A finish request moves state 0 to 1,
								// or ends the game from state 4.
								case 48: {
									Hero hero = (Hero) scene[4];
									int time = step;
									int heroResult;
									heroUpdate: {
										if (hero.finishRequested) {
											hero.finishRequested = false;
											if (hero.state == 0)
												hero.setState(1);
											else if (hero.state == 4) {
												heroResult = 2;
												break heroUpdate;
											}
										}
										// The menu animates in every state; only states 1 and 2
										// run the timer through applyDamage.
										hero.menu.update(time);
										if (hero.state != 1 && hero.state != 2) {
											if (hero.state == 3) {
												// The outcome is a success when the selection
												// matches targetIndex. Every third success adds a
												// slot up to 16, every fifth raises the level up to
												// 5, and delay drops by 200 ms per success down to
												// 3000.
												if (hero.menu.selectedIndex == hero.targetIndex) {
													hero.successSprite.advance(time);
													if (hero.successSprite.isDone()) {
														hero.successCount++;
														if (hero.successCount >= 3) {
															hero.successCount = 0;
															if (hero.slotCount < 16)
																hero.slotCount++;
														}
														hero.streak++;
														if (hero.streak >= 5) {
															hero.streak = 0;
															if (hero.level < 5)
																hero.level++;
														}
														hero.delay -= 200;
														if (hero.delay < 3000)
															hero.delay = 3000;
														hero.setState(1);
													}
												} else {
													hero.failSprite.advance(time);
													if (hero.failSprite.isDone())
														hero.setState(1);
												}
											}
										} else {
											// Timer state 3 means the time-out animation ended, so
											// the hero stops; states 0 and 1 keep playing, while
											// state 2 skips input during the animation.
											int count = applyDamage(hero.scene, time);
											if (count == 3)
												hero.setState(4);
											else if (count == 0 || count == 1) {
												// In state 1 the wait ends when waitTime goes
												// negative, on soft command 1, or when fire is held.
												if (hero.state == 1) {
													hero.waitTime -= time;
													if (hero.waitTime < 0
															|| ((int[]) hero.scene[2])[2] == 1
															|| (((int[]) hero.scene[2])[1] & 0x10) != 0)
														hero.setState(2);
												} else if (hero.state == 2) {
													// Scene flag 6 is set by '#' when scene flag 1 is
													// on; it makes the current selection the target
													// before the outcome is shown.
													if (((boolean[]) hero.scene[0])[6]) {
														((boolean[]) hero.scene[0])[6] = false;
														hero.targetIndex = hero.menu.selectedIndex;
														hero.setState(3);
													}
													// Scene counter 2 is -1 after resetInput, so this
													// branch runs unless soft command 0 arrived or fire
													// is held; left and right bits move the menu through
													// its '4' and '6' handling, and otherwise the choice
													// is locked in.
													if (((int[]) hero.scene[2])[2] != 0
															&& (((int[]) hero.scene[2])[1] & 0x10) == 0) {
														if ((((int[]) hero.scene[2])[1] & 1) != 0)
															hero.menu.handleKey(52, 0);
														else if ((((int[]) hero.scene[2])[1] & 2) != 0)
															hero.menu.handleKey(54, 0);
													} else
														hero.setState(3);
												}
												resetInput(hero.scene);
											}
											hero.activeSprite.advance(time);
										}
										heroResult = 0;
									}
									status = heroResult;
									break;
								}
								// The play object is an Object[]: play[1][0] is its finish
								// request, play[2][0] its state, play[3] the menu, play[4] the
								// sprite and play[5] the scene.
								case 52: {
									Object[] play = (Object[]) scene[4];
									int amount2 = step;
									int playResult;
									playUpdate: {
										if (((boolean[]) play[1])[0]) {
											((boolean[]) play[1])[0] = false;
											if (((int[]) play[2])[0] == 0)
												Hero.setPlayState(play, 1);
											else if (((int[]) play[2])[0] == 4) {
												playResult = 2;
												break playUpdate;
											}
										}
										((SelectionMenu) play[3]).update(amount2);
										// State 1 lasts until play[2][6] passes 2000 ms, then
										// choosing begins.
										if (((int[]) play[2])[0] == 1) {
											int[] playCounters = (int[]) play[2];
											playCounters[6] += amount2;
											if (((int[]) play[2])[6] > 2000)
												Hero.setPlayState(play, 2);
										} else if (((int[]) play[2])[0] == 2) {
											// In state 2 the '#' flag records the selection in
											// play[2][2]; the timer and keys are handled as for
											// the hero, and state 3 always returns to 2 on the
											// next step.
											if (((boolean[]) ((Object[]) play[5])[0])[6]) {
												((boolean[]) ((Object[]) play[5])[0])[6] = false;
												int value = ((SelectionMenu) play[3]).selectedIndex;
												((int[]) play[2])[2] = value;
												Hero.setPlayState(play, 3);
											}
											int result = applyDamage(
													(Object[]) play[5], amount2);
											if (result == 3)
												Hero.setPlayState(play, 4);
											else if (result == 0
													|| result == 1) {
												if (((int[]) ((Object[]) play[5])[2])[2] != 0
														&& (((int[]) ((Object[]) play[5])[2])[1] & 0x10) == 0) {
													if ((((int[]) ((Object[]) play[5])[2])[1] & 1) != 0)
														((SelectionMenu) play[3])
																.handleKey(52, 0);
													else if ((((int[]) ((Object[]) play[5])[2])[1] & 2) != 0)
														((SelectionMenu) play[3])
																.handleKey(54, 0);
												} else
													Hero.setPlayState(play, 3);
												resetInput((Object[]) play[5]);
											}
										} else if (((int[]) play[2])[0] == 3)
											Hero.setPlayState(play, 2);
										playResult = 0;
									}
									status = playResult;
									break;
								}
								case 54:
									status = ((GameScreen) scene[4])
											.update(step);
									break;
								default:
									break;
								}
								// A finished game with a pending new best writes it into the
								// best-score table at the category and column saved by showResult,
								// then recomputes unlocks.
								if (status == 2 && hasCharge((Object[]) scene[19])) {
									Object[] tracker = (Object[]) scene[19];
									((int[][]) tracker[7])[((int[]) tracker[3])[3]][((int[]) tracker[3])[4]] = ((int[]) tracker[3])[1];
									updateUnlocks(tracker);
								}
								if (status == 2) {
									sceneResult = 2;
									break sceneUpdate;
								}
								step = 1;
							}
							((int[]) scene[2])[0] = 0;
						}
					}
					sceneResult = 0;
				}
			}
			// The per-type mode is stored in state[2][6]; modes 0 and 5 keep the direction arrow
			// hidden, and modes 3 and 4 also allow up and down highlights in handleInput.
			int mode;
			switch (((int[]) scene[2])[3]) {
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
			case 49:
			case 50:
			case 51:
			case 53:
			case 56:
			case 57:
				mode = GameScreen.getScreenState((Object[]) scene[4]);
				break;
			case 48:
				mode = ((Hero) scene[4]).state == 2 ? 5 : 0;
				break;
			case 52: {
				Object[] play = (Object[]) scene[4];
				mode = ((int[]) play[2])[0] != 2
						&& ((int[]) play[2])[0] != 3 ? 0 : 5;
				break;
			}
			case 54:
				mode = ((GameScreen) scene[4]).getState();
				break;
			default:
				mode = 0;
				break;
			}
			((int[]) state[2])[6] = mode;
			// Once the timer has run out (state 2 or 3), any arrow highlight is dropped.
			if (getTimerState((Object[]) state[13]) == 2
					|| getTimerState((Object[]) state[13]) == 3)
				((int[]) state[2])[8] = 0;
			if (sceneResult == 1) {
				((int[]) state[2])[1] = type;
				return 1;
			}
			if (sceneResult == 2)
				return -2;
			break;
		}
		// The unlock list closes when its menu update returns {0, 1}.
		case 55: {
			int[] result = ((SelectionMenu) state[5]).update(tick);
			if (result != null && result[0] == 0 && result[1] == 1) {
				return -2;
			}
			break;
		}
		default:
			break;
		}
		// The popup created by the key sequence counts down state[2][4] and is released once it
		// goes negative. handleInput sets the counter to 0 on a press, which closes the popup on
		// the next tick.
		if ((SelectionMenu) state[4] != null
				&& ((int[]) state[2])[4] >= 0) {
			((int[]) state[2])[4] -= tick;
			if (((int[]) state[2])[4] < 0) {
				Object[] popupOwner = state;
				if ((SelectionMenu) state[4] != null) {
					((SelectionMenu) popupOwner[4]).release();
					popupOwner[4] = null;
				}
			}
		}
		((boolean[]) state[1])[0] = false;
		return -1;
	}

	/**
	 * Draws the screen of the given type; several types draw nothing here, and menu screens are
	 * drawn by paintMenu.
	 */
	public static final void paintScreen(Object[] state, int type,
			Graphics g) {
		switch (type) {
		case 21:
		case 26:
		case 27:
		case 28:
		case 30:
		case 31:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 128, 128);
			((Sprite) state[11]).draw(g, 64, 64);
			return;
		case 22: {
			Graphics canvas = g;
			Object[] myState = state;
			canvas.setColor(0xFFFFFF);
			canvas.fillRect(0, 0, 128, 128);
			int textHeight = SelectionMenu
					.fontHeight((Object[]) myState[8]);
			for (int i = 0; i < ((String[]) myState[6]).length; i++) {
				SelectionMenu.drawText((Object[]) myState[8], canvas,
						((String[]) myState[6])[i], 64, (128 - ((String[]) myState[6]).length
								* textHeight >> 1)
								+ i * (textHeight + 1), 17);
			}
			return;
		}
		case 23:
		case 24:
		case 25:
		case 29:
		case 32:
		case 65568:
			return;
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57: {
			Object[] scene = (Object[]) state[13];
			// Flag 7 skips exactly one frame after the result box closes.
			if (((boolean[]) scene[0])[7]) {
				((boolean[]) scene[0])[7] = false;
				return;
			}
			// The game, timer bar and header are drawn when flag 0 is set or no box is open; the
			// boxes are drawn afterwards on top.
			if (((boolean[]) scene[0])[0]
					|| !((boolean[]) scene[0])[4]
					&& !((boolean[]) scene[0])[3]) {
				switch (((int[]) scene[2])[3]) {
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
				case 49:
				case 50:
				case 51:
				case 53:
				case 56:
				case 57:
					GameScreen.drawScreen((Object[]) scene[4], g);
					break;
				// Hero board: in state 3 the outcome sprite sits on the current position; in state
				// 2 the current position shows the active sprite, and every other position shows
				// its item frame.
				case 48: {
					Hero hero = (Hero) scene[4];
					g.setColor(7518152);
					g.fillRect(0, 0, 128, 128);
					if (hero.state != 1 && hero.state != 2
							&& hero.state != 3) {
						break;
					}
					if (hero.state == 3) {
						if (hero.menu.selectedIndex == hero.targetIndex)
							hero.successSprite.draw(g,
									hero.positions[hero.currentIndex][0],
									hero.positions[hero.currentIndex][1]);
						else
							hero.failSprite.draw(g,
									hero.positions[hero.currentIndex][0],
									hero.positions[hero.currentIndex][1]);
					}
					for (int i = 0; i < hero.slotCount; i++) {
						if (hero.state == 2 && i == hero.currentIndex)
							hero.activeSprite.draw(g,
									hero.positions[i][0],
									hero.positions[i][1]);
						else {
							hero.itemSprite.setFrame(hero.itemFrames[i]);
							hero.itemSprite.draw(g,
									hero.positions[i][0],
									hero.positions[i][1]);
						}
					}
					if (hero.state == 2)
						hero.menu.draw(g);
					break;
				}
				case 52: {
					Object[] play = (Object[]) scene[4];
					g.setColor(7518152);
					g.fillRect(0, 0, 128, 128);
					((Sprite) play[4]).setFrame(((int[]) play[2])[3]);
					((Sprite) play[4]).draw(g, 64, 64);
					if (((int[]) play[2])[0] != 2
							&& ((int[]) play[2])[0] != 3) {
						break;
					}
					((SelectionMenu) play[3]).draw(g);
					break;
				}
				case 54:
					((GameScreen) scene[4]).draw(g);
					break;
				default:
					break;
				}
				// The bar slides left as time runs out. With a 60-pixel sprite it sits at 64 at
				// full time, at 64 - 60 + 30 = 34 at half time and at 4 at zero.
				int barX = 64
						- ((Sprite) scene[12]).getWidth()
						+ ((Sprite) scene[12]).getWidth()
						* ((int[]) scene[2])[9] / ((int[]) scene[2])[10];
				((Sprite) scene[9]).draw(g, 64, 0);
				// The clip starts at the bar's left edge at full time, so the part pushed left is
				// cut off.
				g.setClip(64 - ((Sprite) scene[12]).getOffsetX(), 0, 128,
						128);
				// A penalty flash (sprite 14) takes precedence over a bonus flash (sprite 13), and
				// both also draw the border through drawStage; low-time state 1 uses sprite 15,
				// otherwise the plain bar sprite 12.
				if (!((Sprite) scene[14]).isDone()) {
					((Sprite) scene[14]).draw(g, barX, 0);
					drawStage(scene, g, false);
				} else if (!((Sprite) scene[13]).isDone()) {
					((Sprite) scene[13]).draw(g, barX, 0);
					drawStage(scene, g, true);
				} else if (((int[]) scene[2])[8] == 1)
					((Sprite) scene[15]).draw(g, barX, 0);
				else
					((Sprite) scene[12]).draw(g, barX, 0);
				g.setClip(0, 0, 128, 128);
				// Timer state 2: during its first 200 ms (counter 11 from 2200 down to 2000) the
				// message slides in from off-screen left to the centre; at 2100 it is half of
				// -(128 + width) / 2 from the centre.
				if (((int[]) scene[2])[8] == 2) {
					((Sprite) scene[11]).draw(g, 64, 0);
					int slideX = 0;
					if (((int[]) scene[2])[11] > 2000)
						slideX = -(128 + SelectionMenu.textWidth(
								(Object[]) scene[7],
								(String) scene[22]) >> 1)
								* (((int[]) scene[2])[11] - 2000) / 200;
					SelectionMenu.drawText((Object[]) scene[7], g,
							(String) scene[22], slideX + 64, 64, 65);
				} else
					((Sprite) scene[10]).draw(g, 64, 0);
			}
			if (((boolean[]) scene[0])[4]) {
				paintMenuProgress(scene, g, (SelectionMenu) scene[3],
						((int[]) scene[2])[5]);
				return;
			}
			if (((boolean[]) scene[0])[3]) {
				int fullHeight = SelectionMenu
						.fontHeight((Object[]) scene[7])
						+ ((Sprite) scene[16]).getHeight() * 3 / 2
						+ SelectionMenu.fontHeight((Object[]) scene[5])
						+ 8 + ((Sprite) scene[8]).getHeight();
				// The result box grows from nothing to 115 pixels wide and the full content height
				// as counter 5 goes from 0 to 400; at 200 it is 57 pixels wide.
				int boxWidth = 0 + 115 * ((int[]) scene[2])[5] / 400;
				int boxHeight = 0 + fullHeight * ((int[]) scene[2])[5] / 400;
				int boxX = 128 - boxWidth >> 1;
				int boxY = 128 - boxHeight >> 1;
				drawFrame(g, boxX, boxY, boxWidth, boxHeight);
				// Content is drawn only when the box is fully open.
				if (((int[]) scene[2])[5] == 400) {
					boxY++;
					SelectionMenu.drawText((Object[]) scene[7], g,
							(String) scene[20], boxX + (boxWidth >> 1), boxY,
							17);
					int scoreY = boxY
							+ (SelectionMenu.fontHeight((Object[]) scene[7])
									+ (((Sprite) scene[8]).getHeight() >> 1) + 3);
					// score digits, drawn right to left and centred on the box
					Sprite digits = (Sprite) scene[8];
					int score = ((int[]) scene[2])[6];
					int digitWidth = digits.getWidth();
					int left = boxX + (boxWidth >> 1) - (digitWidth >> 1);
					int rest = score;
					// Zero counts as one digit so "0" is still drawn.
					int digitCount;
					if (score == 0) {
						digitCount = 1;
					} else {
						int counted = 0;
						while (rest > 0) {
							rest /= 10;
							counted++;
						}
						digitCount = counted;
					}
					// The right-most digit is placed half the number width right of the centre and
					// each next digit one width left; for score 305 and 8-pixel digits they land
					// at left + 12, left + 4 and left - 4.
					int digitX = left + (digitCount * digitWidth >> 1);
					do {
						digits.setFrame(score % 10);
						digits.draw(g, digitX, scoreY);
						digitX -= digitWidth;
					} while ((score /= 10) != 0);
					int barY = scoreY
							+ ((((Sprite) scene[8]).getHeight() >> 1) + ((Sprite) scene[16])
									.getHeight());
					// The rating frame scales the score against 200000 in thousandths, capped at
					// the last frame; with 11 frames a score of 100 gives 10 × 100 × 1000 / 200000
					// = 5.
					int barIndex = Math.min(
							((Sprite) scene[16]).getFrameCount() - 1,
							(((Sprite) scene[16]).getFrameCount() - 1)
									* ((int[]) scene[2])[6] * 1000 / 200000);
					((Sprite) scene[16]).setFrame(barIndex);
					((Sprite) scene[16]).draw(g, boxX + (boxWidth >> 1),
							barY);
					// The new-best text blinks: shown for the first 600 ms of every 1200 ms while
					// a new best is pending.
					if (hasCharge((Object[]) scene[19])
							&& ((int[]) scene[2])[7] % 1200 < 600) {
						int textY = barY
								+ ((((Sprite) scene[16]).getHeight() >> 1) + 2);
						SelectionMenu.drawText((Object[]) scene[6], g,
								(String) scene[21], boxX + (boxWidth >> 1),
								textY, 17);
					}
				}
			}
			return;
		}
		// The unlock list is drawn fully open over the background box.
		case 55:
			paintLoader(g);
			paintMenuProgress((Object[]) state[13], g,
					(SelectionMenu) state[5], 400);
			break;
		case 65569:
			return;
		case 65570:
			return;
		case 65573:
			return;
		default:
			break;
		}
	}

	/**
	 * The direction arrow is drawn only in game modes other than 0 and 5 and while no message or
	 * result box is open.
	 */
	public static final void paintOverlay(Object[] state, int type,
			Graphics g) {
		switch (type) {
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57:
			if (((int[]) state[2])[6] != 0
					&& ((int[]) state[2])[6] != 5) {
				Object[] scene = (Object[]) state[13];
				boolean transition = ((boolean[]) scene[0])[3]
						|| ((boolean[]) scene[0])[4] ? true : false;
				if (!transition)
					paintDirection(state, g, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called when a screen becomes current: clears the arrow state, runs per-type setup, then
	 * chooses background music. Menu id 101 sets mode 5 so the arrow stays hidden, and state[3]
	 * keeps the menu for later calls.
	 */
	public static final void enterScreen(Object[] state, int type,
			SelectionMenu menu) {
		((int[]) state[2])[8] = 0;
		((int[]) state[2])[6] = 0;
		if (menu != null) {
			if (menu.menuId == 101) {
				((int[]) state[2])[6] = 5;
			}
		}
		switch (type) {
		case 0:
			if (((boolean[]) state[1])[5]) {
				((boolean[]) state[1])[5] = false;
			}
			break;
		case 3:
			((boolean[]) state[1])[5] = true;
			break;
		// Armed by queryFlag type 65: the list reselects the entry of the last result, at column ×
		// 6 + category.
		case 17:
			if (((boolean[]) state[1])[8]) {
				((boolean[]) state[1])[8] = false;
				Object[] progress = (Object[]) state[10];
				menu.select(((int[]) progress[3])[4] * 6
						+ ((int[]) ((Object[]) state[10])[3])[3]);
			}
			break;
		case 22:
			((int[]) state[2])[0] = 5000;
			break;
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57:
			// A resumed scene (state[1][1], set by action 61) is left as it was; otherwise input
			// is cleared, both flash sprites are forced to their finished frame, boxes closed,
			// exitState requested and the mini game reset.
			if (!((boolean[]) state[1])[1]) {
				Object[] scene;
				resetInput(scene = (Object[]) state[13]);
				((int[]) scene[2])[0] = 0;
				((boolean[]) scene[0])[2] = true;
				((boolean[]) scene[0])[0] = true;
				((Sprite) scene[13]).setFrame(((Sprite) scene[13])
						.getFrameCount() - 1);
				((Sprite) scene[13]).advance(10000);
				((Sprite) scene[14]).setFrame(((Sprite) scene[14])
						.getFrameCount() - 1);
				((Sprite) scene[14]).advance(10000);
				((boolean[]) scene[0])[4] = false;
				((boolean[]) scene[0])[3] = false;
				switch (((int[]) scene[2])[3]) {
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
				case 49:
				case 50:
				case 51:
				case 53:
				case 56:
				case 57:
					GameScreen.resetScreen((Object[]) scene[4], 0);
					break;
				case 48:
					((Hero) scene[4]).setState(0);
					break;
				case 52:
					Hero.setPlayState((Object[]) scene[4], 0);
					break;
				case 54:
					((GameScreen) scene[4]).reset(0);
					break;
				default:
					break;
				}
			}
			((boolean[]) state[1])[1] = false;
			break;
		// Rebuilds entries 1 to 9 from the newly unlocked flags; each text is string 80 numbered
		// column × 6 + category + 1, and entries past nine are not shown. The list fits 115 pixels
		// wide and at most 90% of the screen above two soft-key lines.
		case 55: {
			for (int i = 1; i < 10; i++) {
				((SelectionMenu) state[5]).clearItem(i);
			}
			Object[] progress = (Object[]) state[10];
			boolean[][] unlocked = (boolean[][]) progress[5];
			int item = 1;
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 4; j++) {
					if (unlocked[i][j] && item < 10) {
						String s = formatString(loadString(80),
								new String[] { new StringBuffer().append("")
										.append(j * 6 + i + 1).toString() });
						((SelectionMenu) state[5]).setItem(item, 1, s,
								(Sprite) null, 0);
						item++;
					}
				}
			}
			int maxHeight = (128 - (lineHeight << 1)) * 9 / 10;
			int menuHeight = ((SelectionMenu) state[5]).measureHeight(115,
					maxHeight);
			((SelectionMenu) state[5]).layout(115, menuHeight, false);
			((SelectionMenu) state[5]).open(true);
			break;
		}
		case 65573:
			clearSlots();
			showSlot(14, 0);
			break;
		default:
			break;
		}
		Object[] current = state;
		// Menu screens request music id 65536, while every other type ends with -1, which stops
		// the sound. Music restarts only when the id differs from the one in state[2][2], so
		// moving between menus keeps it playing.
		int music = -1;
		switch (type) {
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
		case 55:
		case 62:
		case 63:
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
		case 65549:
		case 65550:
		case 65551:
		case 65552:
		case 65553:
		case 65554:
		case 65555:
		case 65556:
		case 65557:
		case 65558:
		case 65559:
		case 65560:
		case 65561:
		case 65562:
		case 65563:
		case 65564:
		case 65565:
		case 65566:
		case 65567:
		case 65571:
		case 65572:
		case 65576:
			music = 65536;
			break;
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
		case 46:
			if (getTimerState((Object[]) current[13]) != 3) {
				music = -1;
			}
			break;
		case 44:
		case 45:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57:
			if (getTimerState((Object[]) current[13]) != 3) {
				music = -1;
			}
			break;
		default:
			break;
		}
		if (music == -1) {
			stopAndClearSound();
		} else if (music != ((int[]) current[2])[2]) {
			playSound(music, 0);
		}
		((int[]) current[2])[2] = music;
		state[3] = menu;
	}

	/**
	 * Built once: a list with title string 159 and item 0 from string 160; enterScreen type 55
	 * fills the remaining items.
	 */
	private static void createUnlockMenu(Object[] state) {
		if ((SelectionMenu) state[5] == null) {
			state[5] = new SelectionMenu();
			((SelectionMenu) state[5]).configure(1, 10, 3);
			((SelectionMenu) state[5]).setStyle(9);
			((SelectionMenu) state[5]).settings[0] = 1;
			((SelectionMenu) state[5]).setTitle(loadString(159),
					(Image) null, 1);
			((SelectionMenu) state[5]).setItem(0, 1, loadString(160),
					(Sprite) null, 0);
		}
	}

	/**
	 * Routes a dispatched key event to the screen of the given type. Events are 0 press, 1
	 * release, 2 repeat and 3 soft command, where a command's keyCode is the slot index.
	 */
	public static final void handleInput(Object[] state, int type,
			int keyCode, int event) {
		// While the popup timer runs, any press or command only closes the popup.
		if (((int[]) state[2])[4] > 0 && (event == 0 || event == 3)) {
			((int[]) state[2])[4] = 0;
			return;
		}
		int key = mapKey(keyCode);
		// Confirm means a fire press, or a soft command whose slot has priority 0.
		boolean confirm = event == 0 && key == 53 || event == 3
				&& getSlotPriority(keyCode) == 0;
		// Records the direction for a 100 ms arrow highlight; up and down count only in modes 3
		// and 4.
		if (((int[]) state[2])[6] != 0) {
			if (event == 0 && key == 50) {
				if (((int[]) state[2])[6] == 3 || ((int[]) state[2])[6] == 4) {
					((int[]) state[2])[8] = 4;
					((int[]) state[2])[7] = 100;
				}
			} else if (event == 0 && key == 56) {
				if (((int[]) state[2])[6] == 3 || ((int[]) state[2])[6] == 4) {
					((int[]) state[2])[8] = 8;
					((int[]) state[2])[7] = 100;
				}
			} else if (event == 0 && key == 52) {
				((int[]) state[2])[8] = 1;
				((int[]) state[2])[7] = 100;
			} else if (event == 0 && key == 54) {
				((int[]) state[2])[8] = 2;
				((int[]) state[2])[7] = 100;
			} else if (confirm) {
				((int[]) state[2])[8] = 16;
				((int[]) state[2])[7] = 100;
			}
		}
		switch (type) {
		case 0:
			// Runs only when string 15 exists; state[2][3] counts the keys typed here.
			if (event == 0 && strings[15] != null) {
				if ((int[]) state[0] == null) {
					state[0] = new int[cheatCode.length];
				}
				// ring buffer of the last keys, compared against the cheat sequence
				((int[]) state[0])[((int[]) state[2])[3] % cheatCode.length] = key;
				// Key n was written at n mod 8, and slots count + 1 to count + 8 modulo 8 are read
				// oldest first. After the eighth key (count 7) this compares slots 0 to 7, in
				// typed order, with cheatCode.
				boolean mismatch = false;
				for (int i = 0; i < cheatCode.length && !mismatch; i++) {
					if (((int[]) state[0])[(((int[]) state[2])[3] + i + 1)
							% cheatCode.length] != cheatCode[i]) {
						mismatch = true;
					}
				}
				// A match sets the flags that unlock every entry, enable the '#' shortcut in
				// scenes and stop saveGame from writing, then shows a popup for 3000 ms.
				if (!mismatch) {
					((boolean[]) state[1])[3] = true;
					Object[] scene = (Object[]) state[13];
					((boolean[]) scene[0])[1] = true;
					Object[] progress;
					((boolean[]) (progress = (Object[]) state[10])[0])[1] = true;
					updateUnlocks(progress);
					// The popup is 96 pixels wide and 96 minus one line high, centred vertically.
					int boxHeight = 96 - lineHeight;
					int boxY = 128 - boxHeight >> 1;
					((int[]) state[2])[4] = 3000;
					state[4] = new SelectionMenu();
					((SelectionMenu) state[4]).configure(1, 1, 3);
					((SelectionMenu) state[4]).setImageItem(0, 1,
							loadString(164), (Image[]) null, -1);
					((SelectionMenu) state[4]).settings[0] = 1;
					((SelectionMenu) state[4]).setStyle(4);
					((SelectionMenu) state[4]).setBounds(16, boxY, 96,
							boxHeight);
				}
				((int[]) state[2])[3]++;
				return;
			}
			break;
		case 5:
			return;
		case 6:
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57: {
			Object[] scene = (Object[]) state[13];
			if (((boolean[]) scene[0])[4] && ((int[]) scene[2])[5] == 400) {
				((SelectionMenu) scene[3]).handleKey(keyCode, event);
			}
			// Commands store the slot index in scene counter 2 for the update loop; repeats are
			// ignored.
			if (event != 0 && event != 1) {
				if (event == 3) {
					((int[]) scene[2])[2] = keyCode;
				}
			} else {
				// Direction and fire keys map to bits 1 left, 2 right, 4 up, 8 down and 16 fire; a
				// press sets the bit and a release clears it.
				int sceneKey = mapKey(keyCode);
				int bit = 0;
				switch (sceneKey) {
				case 50:
					bit = 4;
					break;
				case 52:
					bit = 1;
					break;
				case 53:
					bit = 16;
					break;
				case 54:
					bit = 2;
					break;
				case 56:
					bit = 8;
					break;
				default:
					break;
				}
				if (event == 0) {
					((int[]) scene[2])[1] |= bit;
				} else {
					((int[]) scene[2])[1] &= ~bit;
				}
				// Each change is queued while no box is open and the 20-entry queue has room, so
				// short taps between ticks are not lost.
				if (!((boolean[]) scene[0])[4] && !((boolean[]) scene[0])[3]
						&& ((int[]) scene[2])[0] < ((int[]) scene[1]).length) {
					((int[]) scene[1])[((int[]) scene[2])[0]] = ((int[]) scene[2])[1];
					((int[]) scene[2])[0]++;
				}
			}
			// '#' only marks the current selection as the target when scene flag 1 is on.
			if (((boolean[]) scene[0])[1] && event == 0 && keyCode == 35) {
				((boolean[]) scene[0])[6] = true;
			}
			return;
		}
		// Soft command 0 stores the selection plus one in state[2][5].
		case 19:
			if (event == 3 && keyCode == 0) {
				int selected = ((SelectionMenu) state[3]).selectedIndex + 1;
				((int[]) state[2])[5] = selected;
			}
			break;
		case 21:
		case 22:
			if (confirm) {
				((int[]) state[2])[0] = 0;
				return;
			}
			break;
		case 55:
			((SelectionMenu) state[5]).handleKey(keyCode, event);
			return;
		case 65538:
		case 65539:
		case 65540:
		case 65541:
		case 65542:
		case 65543:
		case 65544:
			// '*' with the key-sequence flag raises the selected column's best score by 40000
			// until it reaches 200000, then wraps it to 0. Type 65544 is excluded because its
			// category 6 has no row in the six-row table.
			if (((boolean[]) state[1])[3] && type != 65544 && event == 0
					&& keyCode == 42) {
				Object[] progress = (Object[]) state[10];
				SelectionMenu menu = (SelectionMenu) state[3];
				int category = getCategory(type);
				int selected;
				if ((selected = menu.selectedIndex) < 4) {
					if (((int[][]) progress[7])[category][selected] < 200000) {
						((int[][]) progress[7])[category][selected] += 40000;
					} else {
						((int[][]) progress[7])[category][selected] = 0;
					}
					updateRanks(progress);
				}
				// The sprite cache in progress[6] then holds sprites only for the current rank of
				// each category; lists for other ranks are released and nulled.
				Object[] cache;
				if ((Sprite[][][]) (cache = (Object[]) state[10])[6] == null) {
					cache[6] = new Sprite[stageSlots.length][][];
				}
				for (int i = 0; i < stageSlots.length; i++) {
					if (((Sprite[][][]) cache[6])[i] == null) {
						((Sprite[][][]) cache[6])[i] = new Sprite[stageSlots[i].length][];
					}
					for (int j = 0; j < stageSlots[i].length; j++) {
						if (j == ((int[]) cache[2])[i]) {
							if (((Sprite[][][]) cache[6])[i][j] == null) {
								((Sprite[][][]) cache[6])[i][j] = new Sprite[stageSlots[i][j].length];
								for (int k = 0; k < stageSlots[i][j].length; k++) {
									((Sprite[][][]) cache[6])[i][j][k] = new Sprite(
											Sprite.load(stageSlots[i][j][k], true),
											false);
								}
							}
						} else if (((Sprite[][][]) cache[6])[i][j] != null) {
							for (int k = 0; k < stageSlots[i][j].length; k++) {
								((Sprite[][][]) cache[6])[i][j][k].release();
							}
							((Sprite[][][]) cache[6])[i][j] = null;
						}
					}
				}
				return;
			}
			break;
		case 65568:
			return;
		case 65569:
			return;
		case 65570:
			return;
		case 65571:
			return;
		case 65572:
			return;
		case 65573:
			return;
		default:
			break;
		}
	}

	/**
	 * Answers a yes/no query for a type; 65 also arms the list reselection, saves a pending best
	 * and reports whether anything newly unlocked.
	 */
	public static final boolean queryFlag(Object[] state, int type) {
		switch (type) {
		case 58:
			return false;
		case 59:
			return false;
		case 60:
			return true;
		case 61:
			return false;
		case 62:
			return false;
		case 63:
			return false;
		case 64:
			return false;
		case 65:
			((boolean[]) state[1])[8] = true;
			if (hasCharge((Object[]) state[10])) {
				saveGame(state);
			}
			return ((boolean[]) ((Object[]) state[10])[0])[0];
		case 65575:
			return false;
		case 65576:
			return ((boolean[]) state[1])[7];
		case 65577:
			return ((boolean[]) state[1])[6];
		case 65578:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Layout type 2 draws over the background box and others over plain white; the popup is drawn
	 * on top only for type 0.
	 */
	public static final void paintMenu(Object[] state, int type, Graphics g,
			SelectionMenu menu) {
		if (menu.layoutType == 2) {
			paintLoader(g);
			menu.draw(g);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 128, 128);
			menu.draw(g);
		}
		if (type == 0 && (SelectionMenu) state[4] != null) {
			((SelectionMenu) state[4]).draw(g);
		}
	}

	private static void paintLoader(Graphics g) {
		SelectionMenu.fillBox(g, 0, 0, 128, 128, 13822199);
	}

	/**
	 * On type 0, items 0, 3 and 10 have no text; every other request loads the string.
	 */
	public static String getMenuText(int type, int textId, int index) {
		if (type != 2 && type == 0) {
			if (index == 0) {
				return null;
			}
			if (index == 10) {
				return null;
			}
			if (index == 3) {
				return null;
			}
		}
		return loadString(textId);
	}

	/**
	 * Phase 1 sets fonts for types 5 and 6; phase 2 fills values: the sound toggle, the numbered
	 * title for types 12 to 16 and the locked states for list 17. Phase 0 does nothing.
	 */
	public static final void setupMenu(Object[] state, int type,
			SelectionMenu menu, int phase) {
		if (phase != 0) {
			if (phase == 1) {
				switch (type) {
				case 5:
				case 6:
					menu.setFonts(null, (Object[]) state[7], (Object[]) state[7]);
					break;
				default:
					break;
				}
				return;
			}
			if (phase == 2) {
				int soundOn;
				if (soundMode == 0) {
					soundOn = 0;
				} else {
					soundOn = 1;
				}
				switch (type) {
				case 3:
					menu.toggleValues[0] = soundOn;
					return;
				case 8:
					return;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16: {
					String s = loadString(80);
					menu.setTitle(formatString(s, new String[] { new StringBuffer()
							.append("").append(((int[]) state[2])[5] + 1)
							.toString() }), (Image) null, 1);
					layoutMenu(state, menu);
					break;
				}
				// The item index is column × 6 + category, and 1 marks an entry that is still
				// locked.
				case 17:
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 6; j++) {
							if (!((boolean[][]) ((Object[]) state[10])[4])[j][i]) {
								menu.itemStates[i * 6 + j] = 1;
							} else {
								menu.itemStates[i * 6 + j] = 0;
							}
						}
					}
					break;
				case 65538:
				case 65539:
				case 65540:
				case 65541:
				case 65542:
				case 65543:
				case 65544:
					return;
				default:
					break;
				}
			}
		}
	}

	public static boolean allowsTransition(int type) {
		if (type != 6 && type != 7) {
			return true;
		}
		return false;
	}

	public static boolean isOptionEnabled(int option, int type) {
		if (type == 1) {
			if (option == 0) {
				return true;
			}
			return false;
		}
		if (type != 6 && type != 7 && type != 8 && type != 9 && type != 10
				&& type != 11 && type != 12 && type != 13 && type != 14
				&& type != 15 && type != 16 && type != 17 && type != 18
				&& type != 19 && type != 20 && type != 21 && type != 22
				&& type != 23 && type != 24 && type != 25 && type != 26
				&& type != 27 && type != 28 && type != 29) {
			return false;
		}
		if (option != 0 && option != 1 && option != 2) {
			return false;
		}
		return true;
	}

	/**
	 * Type 0 costs 20 until state[1][4] marks its resources as loaded, then 0.
	 */
	public static final int getLoadCost(Object[] state, int type) {
		switch (type) {
		case 0:
			if (((boolean[]) state[1])[4]) {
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
	 * Called once per loading step: type 0 loads the arrow sprite at step 11 and builds the unlock
	 * menu at step 19, after which its flag stops further work; type 4 loads its sprite at step 5
	 * and wraps string 162 to 120 pixels at step 13.
	 */
	public static final void loadStep(Object[] state, int type, int step) {
		switch (type) {
		case 0:
			if (!((boolean[]) state[1])[4]) {
				if (step == 11) {
					state[12] = new Sprite(Sprite.load(131081, false), false);
					return;
				}
				if (step != 15 && step != 18 && step == 19) {
					createUnlockMenu(state);
					((boolean[]) state[1])[4] = true;
				}
			}
			break;
		case 3:
			if (step != 3 && step != 10 && step != 15 && step == 19) {
				return;
			}
			break;
		case 4:
			if (step == 5) {
				state[11] = new Sprite(Sprite.load(65548, false), false);
				return;
			}
			if (step == 13) {
				state[6] = SelectionMenu.wrapText(loadString(162),
						(Object[]) state[8], 120);
				return;
			}
			if (step == 19) {
				new Sprite(Sprite.load(-1, false), false);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases what loadStep and loadScreenResources created. Type 2 frees the mini game by stage
	 * type, then every shared scene sprite and the box menu, nulling each slot so
	 * loadScreenResources reloads them next time.
	 */
	public static final void unloadScreen(Object[] state, int type) {
		switch (type) {
		case 0:
			((boolean[]) state[1])[4] = false;
			return;
		case 2: {
			Object[] scene;
			switch (((int[]) (scene = (Object[]) state[13])[2])[3]) {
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
			case 49:
			case 50:
			case 51:
			case 53:
			case 56:
			case 57:
				GameScreen.releaseScreen((Object[]) scene[4]);
				break;
			case 48: {
				Hero hero;
				(hero = (Hero) scene[4]).itemSprite.release();
				hero.activeSprite.release();
				hero.failSprite.release();
				hero.successSprite.release();
				hero.menu.release();
				break;
			}
			case 52: {
				Object[] play;
				((Sprite) (play = (Object[]) scene[4])[4]).release();
				((SelectionMenu) play[3]).release();
				break;
			}
			case 54:
				((GameScreen) scene[4]).release();
				break;
			default:
				break;
			}
			scene[4] = null;
			((Sprite) scene[8]).release();
			scene[8] = null;
			((Sprite) scene[9]).release();
			scene[9] = null;
			((Sprite) scene[10]).release();
			scene[10] = null;
			((Sprite) scene[11]).release();
			scene[11] = null;
			((Sprite) scene[12]).release();
			scene[12] = null;
			((Sprite) scene[13]).release();
			scene[13] = null;
			((Sprite) scene[14]).release();
			scene[14] = null;
			((Sprite) scene[15]).release();
			scene[15] = null;
			((Sprite) scene[17]).release();
			scene[17] = null;
			((Sprite) scene[18]).release();
			scene[18] = null;
			((Sprite) scene[16]).release();
			scene[16] = null;
			((SelectionMenu) scene[3]).release();
			scene[3] = null;
			break;
		}
		case 4:
			((Sprite) state[11]).release();
			state[11] = null;
			state[6] = null;
			return;
		default:
			break;
		}
	}

	/**
	 * Creates the mini game for a stage type in scene[4] and returns 1, or 0 when nothing is
	 * created; types 23, 24, 25 and 28 return 20.
	 */
	public static final int prepareScreen(Object[] state, int type) {
		switch (type) {
		case 3:
			if ((SelectionMenu) state[5] == null) {
				return 1;
			}
			return 0;
		case 23:
		case 24:
		case 25:
		case 28:
			return 20;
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57: {
			// A resumed scene keeps its existing mini game.
			if (((boolean[]) state[1])[1]) {
				return 0;
			}
			Object[] scene;
			((int[]) (scene = (Object[]) state[13])[2])[3] = type;
			switch (type) {
			case 33: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 0);
				scene[4] = screen;
				return 1;
			}
			case 34: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 11);
				scene[4] = screen;
				return 1;
			}
			case 35: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 3);
				scene[4] = screen;
				return 1;
			}
			case 36: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 8);
				scene[4] = screen;
				return 1;
			}
			case 37: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 2);
				scene[4] = screen;
				return 1;
			}
			case 38: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 4);
				scene[4] = screen;
				return 1;
			}
			case 39: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 6);
				scene[4] = screen;
				return 1;
			}
			case 40: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 5);
				scene[4] = screen;
				return 1;
			}
			case 41: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 9);
				scene[4] = screen;
				return 1;
			}
			case 42: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 1);
				scene[4] = screen;
				return 1;
			}
			case 43: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 10);
				scene[4] = screen;
				return 1;
			}
			case 44: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 13);
				scene[4] = screen;
				return 1;
			}
			case 45: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 14);
				scene[4] = screen;
				return 1;
			}
			case 46: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 12);
				scene[4] = screen;
				return 1;
			}
			case 47: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 15);
				scene[4] = screen;
				return 1;
			}
			case 48:
				scene[4] = new Hero(scene);
				return 1;
			case 49: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 7);
				scene[4] = screen;
				return 1;
			}
			case 50: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 16);
				scene[4] = screen;
				return 1;
			}
			case 51: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 17);
				scene[4] = screen;
				return 1;
			}
			// The play object gets the slots its update and paint code read: a finish flag, seven
			// counters, eight ints and a link to the scene.
			case 52: {
				Object[] play = new Object[6];
				play[1] = new boolean[1];
				play[2] = new int[7];
				play[0] = new int[8];
				play[5] = scene;
				scene[4] = play;
				return 1;
			}
			case 53: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 19);
				scene[4] = screen;
				return 1;
			}
			case 54:
				scene[4] = new GameScreen(scene);
				return 1;
			case 56: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 20);
				scene[4] = screen;
				return 1;
			}
			case 57: {
				Object[] screen = new Object[12];
				GameScreen.initScreen(screen, scene, (Object[]) scene[7], 18);
				scene[4] = screen;
				return 1;
			}
			default:
				return 0;
			}
		}
		case 65578:
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Types 23, 24, 25 and 28 use 1 ms; every other type 75 ms.
	 */
	public static int getTickDelay(int type) {
		if (type != 25 && type != 24 && type != 23 && type != 28) {
			return 75;
		}
		return 1;
	}

	/**
	 * Pausing stops all sound and forgets the music id so the next enterScreen starts it again;
	 * resuming asks the midlet for an update.
	 */
	public static final void setPaused(Object[] state, boolean paused) {
		if (paused) {
			stopAndClearSound();
			stopSound((Sound) null);
			((int[]) state[2])[2] = -1;
			return;
		}
		MidletApp.app.requestUpdate();
	}

	/**
	 * Shared scene labels and sprites are loaded once and kept, checked through slots 20 and 8;
	 * the per-type resources are created on every call.
	 */
	public static final void loadScreenResources(Object[] state, int type,
			int step) {
		switch (type) {
		case 3:
			createUnlockMenu(state);
			break;
		case 23:
		case 24:
		case 25:
		case 28:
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
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 56:
		case 57: {
			Object[] scene;
			if ((String) (scene = (Object[]) state[13])[20] == null) {
				scene[20] = loadString(155);
				scene[21] = loadString(156);
				scene[22] = loadString(161);
			}
			if ((Sprite) scene[8] == null) {
				scene[8] = new Sprite(Sprite.load(131078, false), false);
				scene[9] = new Sprite(Sprite.load(65555, false), false);
				scene[10] = new Sprite(Sprite.load(65552, false), false);
				scene[11] = new Sprite(Sprite.load(65549, false), true);
				scene[12] = new Sprite(Sprite.load(131075, false), false);
				scene[13] = new Sprite(Sprite.load(65550, false), false);
				scene[14] = new Sprite(Sprite.load(131076, false), false);
				scene[15] = new Sprite(Sprite.load(65554, false), true);
				scene[17] = new Sprite(Sprite.load(131085, false), false);
				scene[18] = new Sprite(Sprite.load(131086, false), false);
				scene[16] = new Sprite(Sprite.load(131079, false), false);
				scene[3] = new SelectionMenu();
				((SelectionMenu) scene[3]).configure(1, 1, 3);
				((SelectionMenu) scene[3]).setStyle(9);
				SelectionMenu menu = (SelectionMenu) scene[3];
				menu.settings[0] = 1;
				((SelectionMenu) scene[3]).settings[1] = 9;
			}
			switch (((int[]) scene[2])[3]) {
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
			case 49:
			case 50:
			case 51:
			case 53:
			case 56:
			case 57:
				GameScreen.loadScreen((Object[]) scene[4]);
				break;
			case 48: {
				Hero hero;
				(hero = (Hero) scene[4]).itemSprite = new Sprite(
						Sprite.load(131072, false), false);
				hero.activeSprite = new Sprite(Sprite.load(131083, false), true);
				hero.failSprite = new Sprite(Sprite.load(131084, false), false);
				hero.successSprite = new Sprite(Sprite.load(131082, false),
						false);
				hero.menu = new SelectionMenu();
				hero.menu.configure(101, 5, 3);
				hero.menu.setStyle(2);
				SelectionMenu heroMenu = hero.menu;
				heroMenu.settings[0] = 0;
				hero.menu.settings[1] = 9;
				hero.menu.horizontal = true;
				hero.maxSize = 0;
				// maxSize ends as the largest quarter of any item frame's height.
				for (int i = 0; i < hero.itemSprite.getFrameCount(); i++) {
					hero.itemSprite.setFrame(i);
					int[] rect = hero.itemSprite.getFrameRect(0);
					int size = rect[3] >> 2;
					if (hero.maxSize < size) {
						hero.maxSize = size;
					}
				}
				return;
			}
			case 52: {
				Object[] play;
				(play = (Object[]) scene[4])[4] = new Sprite(Sprite.load(
						131072, false), false);
				play[3] = new SelectionMenu();
				((SelectionMenu) play[3]).configure(101, 8, 3);
				((SelectionMenu) play[3]).setStyle(2);
				SelectionMenu menu = (SelectionMenu) play[3];
				menu.settings[0] = 0;
				((SelectionMenu) play[3]).settings[1] = 9;
				((SelectionMenu) play[3]).horizontal = true;
				return;
			}
			case 54:
				((GameScreen) scene[4]).load();
				return;
			default:
				break;
			}
			return;
		}
		case 65578:
			return;
		default:
			break;
		}
	}

	/**
	 * On sets mode 3 and resumes the current sound; off stops and forgets it.
	 */
	private static void setSoundEnabled(boolean enabled) {
		int mode;
		if (enabled) {
			mode = 3;
		} else {
			mode = 0;
		}
		if (mode == 0) {
			stopSound((Sound) null);
		}
		soundMode = mode;
		if (mode == 0) {
			stopAndClearSound();
			return;
		}
		stopSound(currentSound);
		if (soundMode != 0 && currentSound != null) {
			try {
				currentSound.resume();
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Skipped once the key sequence has unlocked everything, so such progress never reaches the
	 * store. Layout: 24 best scores as ints, two flag bytes, then one byte per message flag,
	 * matching initGameState.
	 */
	private static void saveGame(Object[] state) {
		if (!((boolean[]) state[1])[3]) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				writeStats((Object[]) state[10], dos);
				dos.writeByte(((boolean[]) state[1])[6] ? 1 : 0);
				dos.writeByte(((boolean[]) state[1])[7] ? 1 : 0);
				for (int i = 0; i < ((boolean[]) ((Object[]) state[13])[23]).length; i++) {
					dos.writeByte(((boolean[]) ((Object[]) state[13])[23])[i] ? 1 : 0);
				}
				dos.close();
				writeRecordStore("gamedata", baos.toByteArray());
			} catch (IOException _ex) {
			}
		}
	}

	/**
	 * Hidden items per type: type 0 hides 0, 1, 3, 5, 6, 8 and 10; type 1 hides 1, 3 and 4; type 3
	 * shows only 0 among 0 to 3; type 8 hides 1 to 4; type 65544 hides 6. Everything else is
	 * visible.
	 */
	private static boolean isItemVisible(int type, int index) {
		switch (type) {
		case 0:
			if (index == 6) {
				return false;
			}
			if (index == 1) {
				return false;
			}
			if (index == 5) {
				return false;
			}
			if (index == 3) {
				return false;
			}
			if (index == 0) {
				return false;
			}
			if (index == 10) {
				return false;
			}
			if (index == 8) {
				return false;
			}
			break;
		case 1:
			if (index != 1 && index != 4) {
				if (index == 3) {
					return false;
				}
				break;
			}
			return false;
		case 3:
			if (index == 0) {
				return true;
			}
			if (index == 1) {
				return false;
			}
			if (index == 2) {
				return false;
			}
			if (index == 3) {
				return false;
			}
			break;
		case 8:
			if (index == 1) {
				return false;
			}
			if (index == 2) {
				return false;
			}
			if (index == 3) {
				return false;
			}
			if (index == 4) {
				return false;
			}
			break;
		case 65544:
			if (index == 6) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Type 65545 builds a seven-row statistics menu: row 0 shows the overall average in thousands
	 * out of 200 and rows 1 to 6 each category's rank out of 4; an average of 150000 reads ":
	 * 150/200".
	 */
	public static final void initMenu(Object[] state, int type,
			SelectionMenu menu, int id, int count, int style) {
		if (type == 65545) {
			menu.configure(id, 7, style);
			menu.setFonts((Object[]) state[8], (Object[]) state[8],
					(Object[]) state[9]);
			Object[] progress = (Object[]) state[10];
			int[] ranks = (int[]) progress[2];
			menu.setRow(0, new int[] { 30, -1 }, new int[] { 2, 2 },
					new String[] {
							null,
							new StringBuffer().append(": ")
									.append(((int[]) ((Object[]) state[10])[3])[0] / 1000)
									.append("/200").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(1, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[0])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(2, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[1])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(3, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[2])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(4, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[3])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(5, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[4])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			menu.setRow(6, new int[] { 26, -1 }, new int[] { 2, 2 },
					new String[] { null,
							new StringBuffer().append(": ").append(ranks[5])
									.append("/4").toString() },
					new Sprite[] { new Sprite(Sprite.load(-1, true), false), null });
			return;
		}
		// These types always use menu id 0, whatever id is passed.
		if (type == 0 || type == 1 || type == 65537) {
			id = 0;
		}
		if (type == 65544 || type == 65542 || type == 65538 || type == 65540
				|| type == 65539 || type == 65541 || type == 65543) {
			id = 0;
		}
		menu.configure(id, count, style);
		if (type == 0) {
			menu.setTitle(loadString(162), (Image) null, 1);
		}
	}

	/**
	 * A sprite title replaces the text; hasSprite stays set once any sprite was given.
	 */
	public static final void setMenuTitle(Object[] state, SelectionMenu menu,
			String text, Sprite sprite, int align) {
		String title = sprite == null ? text : null;
		menu.setTitle(title, (Image) null, align);
		menu.hasSprite |= sprite != null;
		menu.titleSprite = sprite;
	}

	public static void setMenuTitleImage(SelectionMenu menu, String text,
			Image image, int align) {
		menu.setTitle(image == null ? text : null, image, align);
	}

	public static final void setMenuSetting(SelectionMenu menu, int value,
			int index) {
		menu.settings[index] = value;
	}

	/**
	 * Hidden items are skipped; on lists 17 and 19 the first 24 items are relabelled with their
	 * one-based number through string 80.
	 */
	public static void addMenuItem(int type, SelectionMenu menu, int index,
			int kind, String text, Sprite sprite, Image[] images, int align) {
		if (isItemVisible(type, index)) {
			if ((type == 17 || type == 19) && index < 24) {
				text = formatString(loadString(80), new String[] { new StringBuffer()
						.append("").append(index + 1).toString() });
			}
			if (sprite != null) {
				menu.setItem(index, kind, text, sprite, align);
				return;
			}
			menu.setImageItem(index, kind, text, images, align);
		}
	}

	/**
	 * With either sprite the image arrays are dropped and the row height grows to fit the right
	 * sprite's total height.
	 */
	public static final void addMenuDualItem(Object[] state, int type,
			SelectionMenu menu, int index, String text, Sprite leftSprite,
			Image[] leftImages, String[] values, Sprite rightSprite,
			Image[] rightImages, int align) {
		if (isItemVisible(type, index)) {
			if (leftSprite != null || rightSprite != null) {
				menu.setDualItem(index, text, null, values, null, align);
				menu.itemHeights[index] = Math.max(menu.itemHeights[index],
						rightSprite != null ? rightSprite.getTotalHeight() : 0);
				menu.leftSprites[index] = leftSprite;
				menu.rightSprites[index] = rightSprite;
				return;
			}
			menu.setDualItem(index, text, leftImages, values, rightImages,
					align);
		}
	}

	public static void setMenuStyle(SelectionMenu menu, int style) {
		menu.setStyle(style);
	}

	/**
	 * Layout types 4 and 5 shrink to their content and centre inside the area above the soft-key
	 * line; other types fill the screen.
	 */
	public static final void layoutMenu(Object[] state, SelectionMenu menu) {
		int boxWidth = 128;
		int boxHeight = 128;
		int boxX = 0;
		int boxY = 0;
		if (menu.layoutType == 4 || menu.layoutType == 5) {
			int maxHeight = 128 - lineHeight;
			menu.layout(128, Integer.MAX_VALUE, true);
			int titleSpace = 0;
			if (!menu.titleHidden) {
				titleSpace = Math.max(0, menu.titleWidth + menu.titleMargin);
			}
			int rowWidth = 0;
			for (int i = 0; i < menu.rowCount; i++) {
				rowWidth = Math.max(rowWidth, menu.rowBounds[(i << 2) + 2]);
			}
			// Width is the wider of the title and the widest row plus the menu's own padding, plus
			// 8 when the menu scrolls.
			boxWidth = Math.max(titleSpace, menu.width
					- (menu.contentWidth - rowWidth));
			if (menu.scrollable) {
				boxWidth += 8;
			}
			boxHeight = menu.measureHeight(boxWidth, maxHeight);
			boxX = 128 - boxWidth >> 1;
			// With 128 - lineHeight = 114 and a 60-pixel-high box, y is 27.
			boxY = maxHeight - boxHeight >> 1;
		}
		menu.setBounds(boxX, boxY, boxWidth, boxHeight);
	}

	public static boolean showsSoftKeys(int type) {
		switch (type) {
		case 5:
		case 6:
		case 21:
		case 22:
		case 65573:
			return false;
		default:
			return true;
		}
	}

	public static void drawLobe(Graphics g, int mode) {
		DCLobe.draw(g, mode);
	}

	/**
	 * Frame by highlight bit: 1 gives frame 2, 2 frame 3, 4 frame 4, 8 frame 5, 16 frame 1, none
	 * frame 0. The highlight is cleared once counter 7 goes negative, and the arrow is anchored at
	 * the bottom of the screen.
	 */
	public static final void paintDirection(Object[] state, Graphics g,
			int x, int y) {
		Sprite arrow = (Sprite) state[12];
		if (((int[]) state[2])[8] != 0) {
			switch (((int[]) state[2])[8]) {
			case 1:
				arrow.setFrame(2);
				break;
			case 2:
				arrow.setFrame(3);
				break;
			case 4:
				arrow.setFrame(4);
				break;
			case 8:
				arrow.setFrame(5);
				break;
			case 16:
				arrow.setFrame(1);
				break;
			default:
				break;
			}
			if (((int[]) state[2])[7] < 0) {
				((int[]) state[2])[8] = 0;
			}
		} else {
			arrow.setFrame(0);
		}
		arrow.draw(g, 64, y + 128);
	}

	/**
	 * Opens the result box for a finished stage, records where a new best would go, and marks it
	 * pending when points × 1000 beats the stored best.
	 */
	public static final void showResult(Object[] scene, int score) {
		((int[]) scene[2])[6] = score;
		((boolean[]) scene[0])[3] = true;
		((int[]) scene[2])[5] = 0;
		((boolean[]) scene[0])[2] = true;
		Object[] progress = (Object[]) scene[19];
		int stage = ((int[]) scene[2])[3];
		int points = ((int[]) scene[2])[6];
		int category = getCategory(stage);
		int column;
		// Column groups the stage types into four per category.
		switch (stage) {
		case 33:
		case 34:
		case 35:
		case 37:
		case 42:
		case 48:
			column = 0;
			break;
		case 36:
		case 39:
		case 53:
		case 54:
		case 56:
		case 57:
			column = 3;
			break;
		case 38:
		case 41:
		case 44:
		case 45:
		case 46:
		case 47:
			column = 1;
			break;
		case 40:
		case 43:
		case 49:
		case 50:
		case 51:
		case 52:
			column = 2;
			break;
		default:
			column = -1;
			break;
		}
		((int[]) progress[3])[1] = 0;
		((int[]) progress[3])[3] = category;
		((int[]) progress[3])[4] = column;
		((boolean[]) progress[0])[0] = false;
		int total;
		// a new best score is applied only long enough to recompute the ranks
		if ((total = points * 1000) > ((int[][]) progress[7])[category][column]) {
			((int[]) progress[3])[1] = total;
			// For 45 points, 45000 replaces a stored 30000 only while updateRanks runs, so the
			// shown ranks include it; the stored value is then restored until the game finishes.
			int previous = ((int[][]) progress[7])[category][column];
			((int[]) progress[3])[2] = previous;
			((int[][]) progress[7])[((int[]) progress[3])[3]][((int[]) progress[3])[4]] = ((int[]) progress[3])[1];
			updateRanks(progress);
			((int[][]) progress[7])[((int[]) progress[3])[3]][((int[]) progress[3])[4]] = ((int[]) progress[3])[2];
		}
		playSound(-1, 1);
	}

	/**
	 * Shows text in the message box; a non-negative id is shown only once because its flag in
	 * scene[23] is saved, and an already seen message finishes the mini game at once.
	 */
	public static final void showMessage(Object[] scene, int id, String text,
			String title) {
		if (id >= 0 && ((boolean[]) scene[23])[id]) {
			markFinished(scene);
			((boolean[]) scene[0])[7] = true;
			return;
		}
		if (id >= 0) {
			((boolean[]) scene[23])[id] = true;
		}
		((SelectionMenu) scene[3]).setTitle(title, (Image) null, 1);
		((SelectionMenu) scene[3]).setItem(0, 1, text, (Sprite) null, 0);
		// With lineHeight 14 this is (100 × 8) / 10 = 80 pixels.
		int maxHeight = (128 - (lineHeight << 1) << 3) / 10;
		int menuHeight = ((SelectionMenu) scene[3]).measureHeight(115,
				maxHeight);
		((SelectionMenu) scene[3]).layout(115, menuHeight, false);
		((int[]) scene[2])[5] = 0;
		((boolean[]) scene[0])[4] = true;
		((boolean[]) scene[0])[2] = true;
		saveGame((Object[]) scene[24]);
	}

	/**
	 * The box grows in proportion to progress out of 400, and its content appears only at 400.
	 */
	private static void paintMenuProgress(Object[] scene, Graphics g,
			SelectionMenu menu, int progress) {
		int boxWidth = 0 + menu.width * progress / 400;
		int boxHeight = 0 + menu.height * progress / 400;
		int boxX = 128 - boxWidth >> 1;
		int boxY = 128 - boxHeight >> 1;
		drawFrame(g, boxX, boxY - 2, boxWidth, boxHeight);
		if (progress == 400) {
			menu.drawAt(g, boxX, boxY);
		}
	}

	/**
	 * Boxes one pixel or less wide or high are skipped. The fill covers one extra row above and
	 * below; two dark outlines sit outside a light ring, and a third dark one lies on the edge.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width,
			int height) {
		if (width > 1 && height > 1) {
			y--;
			height += 2;
			SelectionMenu.fillBox(g, x, y, width, height, 12582504);
			g.setColor(4882242);
			g.drawRect(x - 3, y - 3, width + 6, height + 6);
			g.drawRect(x - 2, y - 2, width + 4, height + 4);
			g.drawRect(x, y, width, height);
			g.setColor(12582504);
			g.drawRect(x - 1, y - 1, width + 2, height + 2);
		}
	}

	/**
	 * Forgets the last soft command and all held button bits.
	 */
	public static final void resetInput(Object[] scene) {
		((int[]) scene[2])[2] = -1;
		((int[]) scene[2])[1] = 0;
	}

	/**
	 * Called when the scene changes phase: a timed-out stage binds only slot 9, no open box starts
	 * the mini game, and an open box clears the soft keys and then binds them for the box or opens
	 * the message menu.
	 */
	private static void exitState(Object[] scene) {
		if (((int[]) scene[2])[8] == 2) {
			clearSlots();
			showSlot(9, 0);
		} else if (!((boolean[]) scene[0])[4] && !((boolean[]) scene[0])[3]) {
			switch (((int[]) scene[2])[3]) {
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
			case 49:
			case 50:
			case 51:
			case 53:
			case 56:
			case 57:
				GameScreen.startScreen((Object[]) scene[4]);
				break;
			case 48:
				((Hero) scene[4]).start();
				break;
			case 52:
				Hero.startPlay((Object[]) scene[4]);
				break;
			case 54:
				((GameScreen) scene[4]).start();
				break;
			default:
				break;
			}
		} else {
			clearSlots();
			if (((int[]) scene[2])[5] == 400) {
				if (((boolean[]) scene[0])[4]) {
					((SelectionMenu) scene[3]).open(!((boolean[]) scene[0])[5]);
				} else {
					showSlot(1, 0);
					showSlot(9, 0);
				}
			} else {
				showSlot(9, 0);
			}
		}
		((boolean[]) scene[0])[5] = false;
		((boolean[]) scene[0])[0] = true;
	}

	public static final int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Starts the timer full, in the normal state.
	 */
	public static final void setTimer(Object[] scene, int time) {
		((int[]) scene[2])[10] = time;
		((int[]) scene[2])[9] = time;
		((int[]) scene[2])[8] = 0;
	}

	/**
	 * Advances the stage timer and returns its state: 0 normal, 1 below a quarter of the total, 2
	 * a 2200 ms time-out animation, 3 finished. With a total of 20000, 4999 remaining gives state
	 * 1.
	 */
	public static final int applyDamage(Object[] scene, int time) {
		if (((int[]) scene[2])[8] != 0 && ((int[]) scene[2])[8] != 1) {
			if (((int[]) scene[2])[8] == 2) {
				((int[]) scene[2])[11] -= time;
				((Sprite) scene[11]).advance(time);
				if (((int[]) scene[2])[11] < 0) {
					((int[]) scene[2])[8] = 3;
				}
			}
		} else {
			((int[]) scene[2])[9] -= time;
			// Reaching zero starts the time-out animation and calls exitState once to bind its
			// soft key.
			if (((int[]) scene[2])[9] <= 0) {
				((int[]) scene[2])[8] = 2;
				((int[]) scene[2])[11] = 2200;
				exitState(scene);
			} else if (((int[]) scene[2])[9] < ((int[]) scene[2])[10] / 4) {
				((int[]) scene[2])[8] = 1;
			} else {
				((int[]) scene[2])[8] = 0;
			}
		}
		return ((int[]) scene[2])[8];
	}

	private static int getTimerState(Object[] scene) {
		return ((int[]) scene[2])[8];
	}

	/**
	 * Removes time without going below zero and restarts the penalty flash.
	 */
	public static final void reduceTimer(Object[] scene, int amount) {
		((int[]) scene[2])[9] -= amount;
		((int[]) scene[2])[9] = Math.max(((int[]) scene[2])[9], 0);
		((Sprite) scene[14]).setFrame(0);
	}

	/**
	 * Adds time up to the total, returns to state 0 and restarts the bonus flash.
	 */
	public static final void addTime(Object[] scene, int amount) {
		((int[]) scene[2])[9] += amount;
		int clamped = Math.min(((int[]) scene[2])[9], ((int[]) scene[2])[10]);
		((int[]) scene[2])[9] = clamped;
		((int[]) scene[2])[8] = 0;
		((Sprite) scene[13]).setFrame(0);
	}

	/**
	 * Draws a border of eight sprite frames around the screen: 0, 2, 4 and 6 at the corners
	 * clockwise from top-left, 1 and 5 along top and bottom, 3 and 7 along right and left.
	 */
	private static void drawStage(Object[] scene, Graphics g, boolean bonus) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(0, 0, 128, 128);
		// Edges are tiled every half sprite width or height.
		int stepX;
		int stepY;
		if (bonus) {
			stepX = ((Sprite) scene[18]).getWidth() >> 1;
			stepY = ((Sprite) scene[18]).getHeight() >> 1;
		} else {
			stepX = ((Sprite) scene[17]).getWidth() >> 1;
			stepY = ((Sprite) scene[17]).getHeight() >> 1;
		}
		// corners
		if (bonus) {
			((Sprite) scene[18]).setFrame(0);
			((Sprite) scene[18]).draw(g, 0, 0);
			((Sprite) scene[18]).setFrame(2);
			((Sprite) scene[18]).draw(g, 128, 0);
			((Sprite) scene[18]).setFrame(4);
			((Sprite) scene[18]).draw(g, 128, 128);
			((Sprite) scene[18]).setFrame(6);
			((Sprite) scene[18]).draw(g, 0, 128);
		} else {
			((Sprite) scene[17]).setFrame(0);
			((Sprite) scene[17]).draw(g, 0, 0);
			((Sprite) scene[17]).setFrame(2);
			((Sprite) scene[17]).draw(g, 128, 0);
			((Sprite) scene[17]).setFrame(4);
			((Sprite) scene[17]).draw(g, 128, 128);
			((Sprite) scene[17]).setFrame(6);
			((Sprite) scene[17]).draw(g, 0, 128);
		}
		// top and bottom edges
		g.setClip(stepX, 0, 128 - (stepX << 1), 128);
		// The clip keeps edge tiles off the corners; the bottom and left edges run from the
		// opposite end (128 - x), mirroring the top and right.
		for (int x = stepX; x < 128 - stepX; x += stepX) {
			if (bonus) {
				((Sprite) scene[18]).setFrame(1);
				((Sprite) scene[18]).draw(g, x, 0);
				((Sprite) scene[18]).setFrame(5);
				((Sprite) scene[18]).draw(g, 128 - x, 128);
			} else {
				((Sprite) scene[17]).setFrame(1);
				((Sprite) scene[17]).draw(g, x, 0);
				((Sprite) scene[17]).setFrame(5);
				((Sprite) scene[17]).draw(g, 128 - x, 128);
			}
		}
		// left and right edges
		g.setClip(0, stepY, 128, 128 - (stepY << 1));
		for (int y = stepY; y < 128 - stepY; y += stepY) {
			if (bonus) {
				((Sprite) scene[18]).setFrame(3);
				((Sprite) scene[18]).draw(g, 128, y);
				((Sprite) scene[18]).setFrame(7);
				((Sprite) scene[18]).draw(g, 0, 128 - y);
			} else {
				((Sprite) scene[17]).setFrame(3);
				((Sprite) scene[17]).draw(g, 128, y);
				((Sprite) scene[17]).setFrame(7);
				((Sprite) scene[17]).draw(g, 0, 128 - y);
			}
		}
		// The caller's clip is restored.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Bottom edge of header sprite 10, measured from its anchor.
	 */
	public static final int getTopOffset(Object[] scene) {
		return -((Sprite) scene[10]).getOffsetY()
				+ ((Sprite) scene[10]).getHeight();
	}

	public static final int getBottomOffset(Object[] scene) {
		Object[] state;
		if (((int[]) (state = (Object[]) scene[24])[2])[6] == 3) {
			return 128 - ((Sprite) state[12]).getOffsetY();
		}
		if (((int[]) state[2])[6] == 4) {
			return 128 - ((Sprite) state[12]).getOffsetY();
		}
		return 128 - SelectionMenu.markerSprite.getOffsetY();
	}

	/**
	 * Asks the running mini game to finish; hero and play objects only set a flag that their next
	 * update reads.
	 */
	private static void markFinished(Object[] scene) {
		switch (((int[]) scene[2])[3]) {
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
		case 49:
		case 50:
		case 51:
		case 53:
		case 56:
		case 57:
			GameScreen.finishScreen((Object[]) scene[4]);
			break;
		case 48:
			((Hero) scene[4]).finishRequested = true;
			return;
		case 52:
			((boolean[]) ((Object[]) scene[4])[1])[0] = true;
			return;
		case 54:
			((GameScreen) scene[4]).finish();
			return;
		default:
			break;
		}
	}

	/**
	 * Parses a packed menu script: action count, one skipped byte, a 16-bit target node per
	 * action, a skipped byte, the menu, choice and link counts, a type byte and a 16-bit offset
	 * per node, then the start node. Nodes are numbered menus first, then choices, then links, so
	 * 3 menus, 2 choices and 1 link give choices 3 and 4 and link 5.
	 */
	public static void loadScript(Object[] script, int resource,
			Object[] owner) {
		script[0] = new boolean[5];
		script[10] = new int[13];
		((int[]) script[10])[0] = -1;
		((int[]) script[10])[1] = -1;
		script[16] = owner;
		byte[] data = loadPackedData(resource);
		script[7] = data;
		int actionCount = data[0] & 0xFF;
		int pos = 2;
		script[1] = new short[actionCount];
		for (int i = 0; i < actionCount; i++) {
			((short[]) script[1])[i] = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
		}
		pos++;
		int menuCount = data[pos++] & 0xFF;
		((int[]) script[10])[2] = menuCount;
		int choiceStart = ((int[]) script[10])[2];
		((int[]) script[10])[3] = choiceStart;
		int choiceCount = data[pos++] & 0xFF;
		((int[]) script[10])[4] = choiceCount;
		int linkStart = ((int[]) script[10])[3] + ((int[]) script[10])[4];
		((int[]) script[10])[5] = linkStart;
		int linkCount = data[pos++] & 0xFF;
		int nodeCount = ((int[]) script[10])[2] + ((int[]) script[10])[4]
				+ linkCount;
		script[8] = new byte[nodeCount];
		for (int i = 0; i < nodeCount; i++) {
			((byte[]) script[8])[i] = data[pos++];
		}
		script[2] = new short[nodeCount];
		for (int i = 0; i < nodeCount; i++) {
			((short[]) script[2])[i] = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
		}
		int startNode = data[pos] & 0xFF;
		((int[]) script[10])[1] = startNode;
		script[15] = new SelectionMenu[((int[]) script[10])[2]];
		script[12] = new short[((int[]) script[10])[2]][];
		script[13] = new short[((int[]) script[10])[4]][];
		script[14] = new short[linkCount][];
		script[9] = new byte[((int[]) script[10])[2]];
		// Choice and link nodes are read now; menu nodes only get empty slots here.
		int node = ((int[]) script[10])[2];
		int choice = 0;
		while (choice < ((int[]) script[10])[4]) {
			readChoices(script, node);
			choice++;
			node++;
		}
		int link = 0;
		while (link < linkCount) {
			readLink(script, node);
			link++;
			node++;
		}
		// History stack with room for every node; script[10][6] is its depth and recording starts
		// off.
		script[5] = new short[((int[]) script[10])[2] + linkCount
				+ ((int[]) script[10])[4]];
		((int[]) script[10])[6] = 0;
		((boolean[]) script[0])[1] = false;
	}

	/**
	 * Menu nodes occupy the lowest numbers.
	 */
	public static final boolean isMenuNode(Object[] script, int node) {
		if (node >= 0 && node < ((int[]) script[10])[2]) {
			return true;
		}
		return false;
	}

	/**
	 * Reads count entries of a 4-byte id and a kind byte each, so two entries advance offset by
	 * 10. Kinds 2 or 3 build one animated sprite from all ids; otherwise kind 0 loads an image,
	 * kind 1 a sprite image and others null. Nothing is built when every id is -1.
	 */
	public static int readGraphics(byte[] data, int offset, int count,
			Image[][] images, Sprite[] sprites) {
		images[0] = null;
		sprites[0] = null;
		int[] ids = new int[count];
		byte[] kinds = new byte[count];
		boolean animated = false;
		boolean present = false;
		for (int i = 0; i < count; i++) {
			ids[i] = readInt(data, offset);
			offset += 4;
			present |= ids[i] != -1;
			kinds[i] = data[offset++];
			animated |= kinds[i] == 2 || kinds[i] == 3;
		}
		if (present) {
			if (animated) {
				sprites[0] = new Sprite(Sprite.loadFrames(ids), true);
			} else {
				images[0] = new Image[count];
				for (int i = 0; i < count; i++) {
					Image image = null;
					if (kinds[i] == 0) {
						image = loadImage(ids[i]);
					} else if (kinds[i] == 1) {
						image = Sprite.createImage(ids[i]);
					}
					images[0][i] = image;
				}
			}
		}
		return offset;
	}

	/**
	 * A count byte, then that many target bytes, where 255 becomes -1.
	 */
	public static final void readChoices(Object[] script, int node) {
		byte[] data = (byte[]) script[7];
		// The offset index equals the node number, since choices start right after menus.
		int pos = ((short[]) script[2])[((int[]) script[10])[2]
				+ (node - ((int[]) script[10])[3])];
		int count;
		short[] choices = new short[count = data[pos++] & 0xFF];
		for (int i = 0; i < count; i++) {
			choices[i] = toShort(data[pos++]);
		}
		((short[][]) script[13])[node - ((int[]) script[10])[3]] = choices;
	}

	/**
	 * 255 is the sentinel for no target.
	 */
	public static short toShort(byte value) {
		short s;
		if ((s = (short) (value & 0xFF)) == 255) {
			return -1;
		}
		return s;
	}

	/**
	 * The first byte is not masked, but its sign bits are shifted out above bit 31, so the result
	 * is an ordinary big-endian int.
	 */
	public static int readInt(byte[] data, int offset) {
		return data[offset++] << 24 | (data[offset++] & 0xFF) << 16
				| (data[offset++] & 0xFF) << 8 | data[offset] & 0xFF;
	}

	/**
	 * Two target bytes per link; the offset index again equals the node number.
	 */
	public static final void readLink(Object[] script, int node) {
		byte[] data = (byte[]) script[7];
		int pos = ((short[]) script[2])[((int[]) script[10])[2]
				+ ((int[]) script[10])[4] + (node - ((int[]) script[10])[5])];
		short[] link;
		(link = new short[2])[0] = toShort(data[pos++]);
		link[1] = toShort(data[pos]);
		((short[][]) script[14])[node - ((int[]) script[10])[5]] = link;
	}

	/**
	 * -1 does nothing, -2 runs the first action of script[3], and -3 goes back one level. Other
	 * actions move to the target node from the action table, keeping history for back navigation,
	 * then the action number selects a side effect on the owner state.
	 */
	public static final void runAction(Object[] script, int action) {
		short previous = -1;
		if (((int[]) script[10])[6] > 0) {
			previous = ((short[]) script[5])[((int[]) script[10])[6] - 1];
		}
		if (action != -1) {
			if (action == -2) {
				if ((short[]) script[3] != null && ((short[]) script[3]).length > 0) {
					runAction(script, ((short[]) script[3])[0]);
					return;
				}
			} else {
				// Back pops the history: the node on top becomes current and the depth drops by
				// one. With an empty history it does nothing.
				if (action == -3) {
					if (((int[]) script[10])[6] > 0) {
						((boolean[]) script[0])[0] = false;
						((int[]) script[10])[1] = previous;
						((int[]) script[10])[6]--;
					}
					return;
				}
				if (action >= 0) {
					short target;
					if ((target = ((short[]) script[1])[action]) != -1) {
						((boolean[]) script[0])[0] = true;
						((int[]) script[10])[1] = target;
						// Leaving a menu node stores its selected index in script[9] so returning
						// can reselect it.
						if (isMenuNode(script, ((int[]) script[10])[0])) {
							((byte[]) script[9])[((int[]) script[10])[0]] = (byte) ((SelectionMenu) script[11]).selectedIndex;
						}
						// Going straight to the node on top of the history pops it instead of
						// pushing, so moving back and forth never grows the stack; pushing happens
						// only while script[0][1] is on.
						if (previous == target) {
							((boolean[]) script[0])[0] = false;
							((int[]) script[10])[6]--;
						} else if (((boolean[]) script[0])[1]) {
							short[] history = (short[]) script[5];
							int depth = ((int[]) script[10])[6];
							((int[]) script[10])[6] = depth + 1;
							history[depth] = (short) ((int[]) script[10])[0];
						}
					}
					Object[] state = (Object[]) script[16];
					switch (action) {
					case 3:
					case 34:
						((int[]) state[2])[5] = 0;
						return;
					case 4:
					case 32:
					case 60:
						MidletApp.app.exitRequested = true;
						return;
					case 29:
					case 62: {
						int index = action == 29 ? 0 : 1;
						int value = ((SelectionMenu) state[3]).toggleValues[index];
						setSoundEnabled(value != 0);
						playSound(65537, 1);
						((int[]) state[2])[2] = -1;
						return;
					}
					case 30:
					case 31:
					case 33:
					case 63:
					case 64: {
						// Reset: every best score is zeroed, ranks and unlocks recomputed and
						// message flags cleared; the final call deletes the store, so no saved
						// data remains.
						Object[] progress = (Object[]) state[10];
						for (int i = 0; i < ((int[][]) progress[7]).length; i++) {
							for (int j = 0; j < ((int[][]) progress[7])[i].length; j++) {
								((int[][]) progress[7])[i][j] = 0;
							}
						}
						updateRanks(progress);
						updateUnlocks(progress);
						for (int i = 0; i < ((boolean[]) ((Object[]) state[13])[23]).length; i++) {
							((boolean[]) ((Object[]) state[13])[23])[i] = false;
						}
						((boolean[]) state[1])[6] = false;
						((boolean[]) state[1])[7] = false;
						saveGame(state);
						writeRecordStore("gamedata", (byte[]) null);
						return;
					}
					// Actions 35 to 57 store action - 34, a one-based selection, in state[2][5].
					case 35:
						((int[]) state[2])[5] = 1;
						return;
					case 36:
						((int[]) state[2])[5] = 2;
						return;
					case 37:
						((int[]) state[2])[5] = 3;
						return;
					case 38:
						((int[]) state[2])[5] = 4;
						return;
					case 39:
						((int[]) state[2])[5] = 5;
						return;
					case 40:
						((int[]) state[2])[5] = 6;
						return;
					case 41:
						((int[]) state[2])[5] = 7;
						return;
					case 42:
						((int[]) state[2])[5] = 8;
						return;
					case 43:
						((int[]) state[2])[5] = 9;
						return;
					case 44:
						((int[]) state[2])[5] = 10;
						return;
					case 45:
						((int[]) state[2])[5] = 11;
						return;
					case 46:
						((int[]) state[2])[5] = 12;
						return;
					case 47:
						((int[]) state[2])[5] = 13;
						return;
					case 48:
						((int[]) state[2])[5] = 14;
						return;
					case 49:
						((int[]) state[2])[5] = 15;
						return;
					case 50:
						((int[]) state[2])[5] = 16;
						return;
					case 51:
						((int[]) state[2])[5] = 17;
						return;
					case 52:
						((int[]) state[2])[5] = 18;
						return;
					case 53:
						((int[]) state[2])[5] = 19;
						return;
					case 54:
						((int[]) state[2])[5] = 20;
						return;
					case 55:
						((int[]) state[2])[5] = 21;
						return;
					case 56:
						((int[]) state[2])[5] = 22;
						return;
					case 57:
						((int[]) state[2])[5] = 23;
						break;
					case 58:
						setSoundEnabled(true);
						return;
					case 59:
						setSoundEnabled(false);
						return;
					// Resume: the scene keeps its game, clears input and requests exitState and a
					// redraw, while state[1][1] makes prepareScreen and enterScreen keep the
					// existing scene.
					case 61: {
						Object[] scene;
						resetInput(scene = (Object[]) state[13]);
						((boolean[]) scene[0])[5] = true;
						((int[]) scene[2])[0] = 0;
						((boolean[]) scene[0])[2] = true;
						((boolean[]) scene[0])[0] = true;
						MidletApp.app.requestUpdate();
						((boolean[]) state[1])[1] = true;
						return;
					}
					case 65:
						((boolean[]) state[1])[2] = true;
						return;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Releases and forgets a built menu node; empty slots are ignored.
	 */
	public static final void releaseNode(Object[] script, int index) {
		if (((SelectionMenu[]) script[15])[index] != null) {
			((SelectionMenu[]) script[15])[index].release();
			((SelectionMenu[]) script[15])[index] = null;
		}
	}

	/**
	 * Returns -1 until loading has started, then a percentage: counter 7 is the step total, 8 the
	 * steps done and 11 the share reserved for the second phase. With 10 steps and 20 reserved, 5
	 * steps give 40 in phase one and 90 in phase two; phase one reports 100 only when all steps
	 * are done and no sprite loads are pending.
	 */
	public static final int getLoadProgress(Object[] loader) {
		int percent = -1;
		if (((boolean[]) loader[0])[2]) {
			if (((int[]) loader[10])[7] == 0) {
				percent = 100;
			} else {
				int base = 100 - ((int[]) loader[10])[11];
				if (((boolean[]) loader[0])[4]) {
					percent = base + ((int[]) loader[10])[8]
							* ((int[]) loader[10])[11] / ((int[]) loader[10])[7];
				} else {
					percent = ((int[]) loader[10])[8] * base
							/ ((int[]) loader[10])[7];
					if (((int[]) loader[10])[8] == ((int[]) loader[10])[7]
							&& Sprite.pendingLoads() == 0) {
						percent = 100;
					}
				}
			}
		}
		return percent;
	}

	public static final int fixedDivide(int dividend, int divisor) {
		return (int) (((long) dividend << 12) / divisor);
	}

	/**
	 * Each category average is the mean of its best scores, each capped at 200000, and the overall
	 * average is the mean of those. The rank is the last threshold reached: category 1 with 40000,
	 * 30000, 0 and 10000 averages 20000 and gets rank 1.
	 */
	private static void updateRanks(Object[] progress) {
		int sum = 0;
		for (int i = 0; i < ((int[][]) progress[7]).length; i++) {
			int total = 0;
			for (int j = 0; j < ((int[][]) progress[7])[i].length; j++) {
				total += Math.min(200000, ((int[][]) progress[7])[i][j]);
			}
			((int[]) progress[1])[i] = total / ((int[][]) progress[7])[i].length;
			sum += ((int[]) progress[1])[i];
		}
		int average = sum / ((int[]) progress[1]).length;
		((int[]) progress[3])[0] = average;
		for (int i = 0; i < ((int[]) progress[1]).length; i++) {
			for (int j = 0; j < scoreThresholds[i].length
					&& ((int[]) progress[1])[i] >= scoreThresholds[i][j]; j++) {
				((int[]) progress[2])[i] = j;
			}
		}
	}

	/**
	 * Row by row, 24 ints in total; readStats uses the same order.
	 */
	private static void writeStats(Object[] progress, DataOutputStream dos)
			throws IOException {
		for (int i = 0; i < ((int[][]) progress[7]).length; i++) {
			for (int j = 0; j < ((int[][]) progress[7])[i].length; j++) {
				dos.writeInt(((int[][]) progress[7])[i][j]);
			}
		}
	}

	/**
	 * Reads the same layout and recomputes ranks and unlocks from it.
	 */
	private static void readStats(Object[] progress, DataInputStream dis)
			throws IOException {
		for (int i = 0; i < ((int[][]) progress[7]).length; i++) {
			for (int j = 0; j < ((int[][]) progress[7])[i].length; j++) {
				((int[][]) progress[7])[i][j] = dis.readInt();
			}
		}
		updateRanks(progress);
		updateUnlocks(progress);
	}

	/**
	 * Maps stage types and the list types 65538 to 65544 to categories 0 to 6; anything else gives
	 * -1.
	 */
	private static int getCategory(int type) {
		switch (type) {
		case 33:
		case 36:
		case 41:
		case 43:
		case 65539:
			return 1;
		case 34:
		case 45:
		case 51:
		case 57:
		case 65540:
			return 5;
		case 35:
		case 46:
		case 52:
		case 56:
		case 65543:
			return 4;
		case 37:
		case 44:
		case 50:
		case 54:
		case 65541:
			return 3;
		case 38:
		case 39:
		case 40:
		case 48:
		case 65538:
			return 0;
		case 42:
		case 47:
		case 49:
		case 53:
		case 65542:
			return 2;
		case 65544:
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * A new best is pending when showResult stored a total above the old best.
	 */
	private static boolean hasCharge(Object[] progress) {
		if (((int[]) progress[3])[1] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Entries unlock by the overall average; one first reached in this call is flagged in [5] and
	 * sets the new-unlock flag, while one whose threshold is no longer met is locked again.
	 */
	private static void updateUnlocks(Object[] progress) {
		((boolean[]) progress[0])[0] = false;
		for (int i = 0; i < ((boolean[][]) progress[4]).length; i++) {
			for (int j = 0; j < ((boolean[][]) progress[4])[i].length; j++) {
				((boolean[][]) progress[5])[i][j] = false;
				if (((int[]) progress[3])[0] >= unlockThresholds[i][j]) {
					if (!((boolean[][]) progress[4])[i][j]) {
						((boolean[][]) progress[4])[i][j] = true;
						((boolean[][]) progress[5])[i][j] = true;
						((boolean[]) progress[0])[0] = true;
					}
				} else {
					((boolean[][]) progress[4])[i][j] = false;
				}
			}
		}
		// With progress[0][1] set, everything ends up unlocked, but nothing is flagged as new.
		if (((boolean[]) progress[0])[1]) {
			for (int i = 0; i < ((boolean[][]) progress[4]).length; i++) {
				for (int j = 0; j < ((boolean[][]) progress[4])[i].length; j++) {
					((boolean[][]) progress[4])[i][j] = true;
				}
			}
		}
	}
}
