import javax.microedition.lcdui.Image;

public final class TileLayer {

    	/** Owner map. */
	GameMap level;

	// ~ ========== ARTWORK ==========
	/** Raw tile program. */
	byte[] rawData;

	// ~ ========== PROGRAM ==========
	/** Program cursor. */
	int cursor = -1;

	/** Current tile code. */
	int currentTile = -1;

	/** Current menu state (animation). */
	MenuList state;

	/** Jump destinations table. */
	short[] jumpTargets;

	short[] tempTable;

	


	/** Per-base-entry states. */
	MenuList[] slots;
    short[] tileMap;
	/** Base tile sequences. */
	short[][] sequences;

	/** Row pattern sequences. */
	short[][] rowPatterns;

	/** Pair sequences duo. */
	short[][] pairs;

	/** Section sizes and bounds. */
	int baseCount, blockStart, blockCount, blockEnd;
    short history[];		// Backtrace history.
	int historySize;		// Stack size.
	/** Animation states. */
	boolean active, recording;

	// ~ ========== OFFSETS ==========
	/** Program offsets table. */
	short[] offsets;

	/** Tile type code array. */
	byte[] tileCodes;

	/** Selected index remembered per base entry. */
	byte[] resultCodes;

	short[] bgColor;

	int pending;

	// ~ ========== PRELOADING ==========
	boolean enabled, finished;
	int total, done, elapsed;
	int speed, remaining;
	boolean linear;

	/**
	 * Creates the layer and loads the given resource.
	 */
	public TileLayer(int resourceId, GameMap gm) {
		load(resourceId, gm);
	}

	/**
	 * Loads and parses the tile program resource.
	 */
	private void load(int resourceId, GameMap gm) {
		level = gm;
		// ~ Read raw data.
		rawData = AppCanvas.readResource(resourceId);
		// ~ Parse header.
		int p = 2;
		// Header layout: byte 0 holds the jump table size, byte 1 is skipped, then each entry is a
		// big-endian 16-bit value, so the table starts at offset 2.
		final int tableSize = rawData[0] & 0xFF;
		tileMap = new short[tableSize];
		for (int i = 0; i < tableSize; i++)
			tileMap[i] = (short) ((((rawData[p++]) & 0xFF) << 8) | (rawData[p++] & 0xFF));
		// Skip one header byte.
		p++;
		// Entry indices are laid out as base entries, then row blocks, then pairs; e.g. 4 base, 3
		// block and 2 pair entries give blocks at 4..6 and pairs at 7..8.
		baseCount = rawData[p++] & 0xFF;
		blockStart = baseCount;
		blockCount = rawData[p++] & 0xFF;
		blockEnd = blockStart + blockCount;
		final int pairCount = rawData[p++] & 0xFF;
		final int tileCount = baseCount + blockCount + pairCount;
		tileCodes = new byte[tileCount];
		for (int i = 0; i < tileCount; i++)
			tileCodes[i] = rawData[p++];
		// Offsets are stored as signed shorts, so a program offset of 32768 or more reads back
		// negative.
		offsets = new short[tileCount];
		for (int i = 0; i < tileCount; i++)
			offsets[i] = (short) ((((rawData[p++]) & 0xFF) << 8) | (rawData[p++] & 0xFF));
		// ~ Prepare animation effects.
		currentTile = rawData[p] & 0xFF;
		slots = new MenuList[baseCount];
		sequences = new short[baseCount][];
		rowPatterns = new short[blockCount][];
		pairs = new short[pairCount][];
		resultCodes = new byte[baseCount];
		// Index continues from baseCount so the loaders receive global indices, which they convert
		// back to local ones by subtracting blockStart or blockEnd.
		int i = baseCount;
		for (int j = 0; j < blockCount; 
			j++, i++)
			loadRowPattern(i);
		for (int j = 0; j < pairCount; 
			j++, i++)
			loadPairRow(i);
		// Allocate the backtrace history.
		history = new short[baseCount + pairCount + blockCount];
		// ~ Prepare animation command reader.
		historySize = 0;
		recording = false;
	}

	/**
	 * Utility method to get if specified index refers to a base entry.
	 */
	final boolean isBase(int index) {
		if ((index >= 0 && index < baseCount))
			return true;
		return false;
	}
	static int readImages(byte[] bytes, int p, int n, Image[][] images,
			SpriteAnimation[] animation) {
		images[0] = null;
		animation[0] = null;

		int[] imgIds = new int[n];
		byte[] img_types = new byte[n];

		// First read all IDs to determine image type.
		boolean has_any_valid = false;
		boolean has_animation = false;

		for (int i = 0; i < n; i++) {
			// Header.
			imgIds[i] = readInt(bytes, p);
			p += 4;
			has_any_valid |= imgIds[i] != -1;
			img_types[i] = bytes[p++];
			// Types 2 and 3 are animated; if any entry is animated, the whole set becomes one
			// animation and the per-type image loading is skipped.
			has_animation |= img_types[i] == 2
					|| img_types[i] == 3;
		}

		if (has_any_valid) {
			if (has_animation) {
				animation[0] = new SpriteAnimation(ImageCache
						.createSprites(imgIds), true);
			} else {
				images[0] = new Image[n];
				for (int i = 0; i < n; i++) {
					Image img = null;
					if (img_types[i] == 0) {
						// Regular loading.
						img = AppCanvas
								.loadImage(imgIds[i]);
					} else if (img_types[i] == 1) {
						// Loading through the image cache.
						img = ImageCache.loadImage(imgIds[i]);
					}
					images[0][i] = img;
				}
			}
		}
		// Returns the position just after the n five-byte headers (4-byte id plus 1 type byte),
		// e.g. p + 15 for n = 3.
		return p;
	}
	/**
	 * Loads a row pattern.
	 */
	final void loadRowPattern(final int index) {
		byte[] p = rawData;
		int ptr = offsets[baseCount + (index - blockStart)];
		final int rowCount = p[(ptr++)] & 0xFF;
		final short[] rows = new short[rowCount];
		for (int i = 0; i < rowCount; i++)
			rows[i] = toUnsigned(p[(ptr++)]);
		rowPatterns[index - blockStart] = rows;
	}

	/**
	 * Converts signed byte to unsigned short. The value 0xFF is converted
	 * to -1.
	 */
	static short toUnsigned(byte b) {
		// Byte 0xFF marks "no tile", so the usable range is 0..254.
		return b == (byte) 255 ? -1 : (short) (b & 0xFF);
	}
	public static int readInt(final byte[] bytes, int idx) {
		// Big-endian; the top byte is left signed so 0xFFFFFFFF reads as -1, which readImages
		// treats as an empty slot.
		return (bytes[idx++] << 24) | ((bytes[idx++] & 0xFF) << 16)
				| ((bytes[idx++] & 0xFF) << 8) | (bytes[idx] & 0xFF);
	}
	/**
	 * Loads a pair entry.
	 */
	final void loadPairRow(final int index) {
		byte[] p = rawData;
		int ptr = offsets[baseCount + blockCount + (index - blockEnd)];
		final short[] pair = new short[2];
		pair[0] = toUnsigned(p[(ptr++)]);
		pair[1] = toUnsigned(p[(ptr)]);
		pairs[index - blockEnd] = pair;
	}

	/**
	 * Interprets an animation program code.
	 */
	final void applyCommand(int code) {
		// previous is the top of the backtrace stack, or -1 when the stack is empty.
		int previous = -1;
		if (historySize > 0)
			previous = history[historySize - 1];
		if (code == -1) {
			// Nothing.
		} else if (code == -2) {
			// Use first table entry.
			if (jumpTargets != null && jumpTargets.length > 0)
				applyCommand(jumpTargets[0]);
		} else if (code == -3) {
			// This pops only when at least one entry has been recorded; otherwise -3 does nothing.
			if (historySize > 0) {
				active = false;
				currentTile = previous;
				historySize--;
			}
		} else if (code >= 0) {
			// Transit to another tile.
			final short newTile = tileMap[code];
			if (newTile != -1) {
				active = true;
				currentTile = newTile;
				// Only base entries keep a selection in resultCodes, and state must be set when
				// cursor is a base index.
				if (isBase(cursor))
					resultCodes[cursor] = (byte) state.selectedIndex;
				// Moving to the tile on top of the history counts as going back: the entry is
				// popped instead of a new one being pushed.
				if (previous == newTile) {
					// Cancel last backtrace operation.
					active = false;
					historySize--;
				} else if (recording)
					history[historySize++] = (short) (cursor);
			}
			// Notify map.
			level.executeCommand(code);
		}
	}

	/**
	 * Releases unused later animation state.
	 */
	final void releaseFrame(int index) {
		if (slots[index] != null) {
			slots[index].release();
			slots[index] = null;
		}
	}

	/**
	 * @return loading progress in percent.<br>
	 *         -1 when progress tracking is disabled.
	 */
	public final int progressPercent() {
		int pcent = -1;
		if (enabled)
			if (total == 0) {
				pcent = 100;
			} else {
				// remaining is the share of the bar reserved for the other phase; e.g. remaining
				// 20, done 5, total 10 gives 80 + 10 = 90 when linear.
				int p = 100 - remaining;
				if (linear) {
					pcent = p + (done * remaining / total);
				} else {
					pcent = done * p / total;
					// Non-linear mode only reports 100 once the image cache is also empty.
					if (done == total && ImageCache.getRecordCount() == 0) {
						pcent = 100;
					}
				}
			}
		return pcent;
	}



}
