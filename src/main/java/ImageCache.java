/*
 * Keeps a static registry of decoded images in numbered slots held by parallel arrays, plus the
 * fill, line and trigonometry routines used to draw sprites. addImage reuses a slot with the same
 * resource, color mode and scale key, or a freed slot, and either decodes at once or queues a
 * record that loadNextRecord later decodes one per call in resource order. adjustSpriteCounters
 * raises and lowers per-slot reference counts and per-entry cache counters, and removeUnusedImages
 * frees image slots whose count is zero. A second table holds SpriteAnimation entries keyed by
 * sprite index, filled by acquireCacheSlot. The drawing methods reuse scratch arrays kept in
 * static fields and grow them on demand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

	/**
	 * Image slot tables: images holds each slot's decoded Image, and the arrays below are indexed
	 * by the same slot number; an imageIds value of -1 marks a freed slot that addImage may reuse.
	 */
	private static Vector images = new Vector(917, 917); 
	private static short[] refCounts = new short[917];
	/**
	 * recordBuffer queues decode requests as five ints each: slot, resource, color mode, transform
	 * flags and scale.
	 */
	private static int[] imageIds = new int[917], recordBuffer;
	private static byte[] imageModes = new byte[917];
	/**
	 * Holds (scale - 1) << 8 per slot, the key findImageSlot compares.
	 */
	private static short[] imageScales = new short[917];
	/**
	 * cursor is the next queued record loadNextRecord decodes; recordCount is how many are queued.
	 */
	private static int cursor, recordCount;
	/**
	 * One ARGB table per palette, indexed by the color mode value below 253.
	 */
	private static int[][] palettes; 

	/**
	 * Scratch buffers shared by the drawing routines, kept between calls and reallocated only when
	 * too small; sineTable is built on first use.
	 */
	private static int
		sineTable[], prevSpanEdges[], rowSpans[], lineBuffer[], rowBuffer[], activeEdges[], edgeStep[],
		edgeX[], scanlineYs[], edgeTop[], edgeBottom[], cacheKeys[];
	/**
	 * Outline points of the last polygon, interleaved as x then y.
	 */
	private static short polyPoints[]; 
	/**
	 * Per cache slot counter changed by adjustSpriteCounters; at zero or below the entry is
	 * released.
	 */
	private static short cacheLifetimes[];
	/**
	 * Cache entries parallel to cacheKeys; a null entry is a free slot.
	 */
	private static Vector cacheEntries; 

	/**
	 * Reads a list of 4-byte big-endian resource ids and loads each as a palette of RGB triples.
	 */
	public static void loadPalettes() { 
		byte[] data = AppCanvas.readResource(12386310); 
		palettes = new int[data.length >> 2][]; 

		for(int p = 0, d = 0; p < palettes.length; ++p) {
			int id = ((data[d++] << 24) | ((data[d++] & 0xff) << 16) | ((data[d++] & 0xff) << 8) | (data[d++] & 0xff)); 
			byte[] colors = AppCanvas.readResource(id); 
			palettes[p] = new int[colors.length / 3]; 

			// The red byte is not masked, but any sign-extended bits fall in the top byte, which
			// the 0xff000000 OR sets anyway.
			for(int i = palettes[p].length; --i >= 0; ) 
				palettes[p][i] = (colors[i * 3] << 16) | ((colors[i * 3 + 1] & 0xff) << 8) | (colors[i * 3 + 2] & 0xff) | 0xff000000; 

			palettes[p][0] = 0; //Index 0 is transparent
		}
	}
	public static void resetCursor() { cursor = 0; }
	/**
	 * A non-preview sprite resets the queue cursor, so loadNextRecord restarts from the first
	 * queued record.
	 */
	public static SpriteFrames createSprite(int index, boolean preview) {
		if(!preview) resetCursor(); 
		return new SpriteFrames(index, preview);
	}
	public static SpriteFrames[] createSprites(int set[]) {
		SpriteFrames spr[] = new SpriteFrames[set.length];
		for(int i = 0; i < set.length; ++i)
			spr[i] = createSprite(set[i], false);
		return spr; 
	}
	/**
	 * Decodes from a 6-byte header resource: the high nibble of byte 0 is the scale minus one,
	 * bytes 1 to 4 a big-endian resource id, byte 5 the color mode; a nibble of 1 gives 2 << 10,
	 * double size. Returns null for -1.
	 */
	public static Image loadImage(int resource) {
		Image img = null;
		if(resource != -1) {
			byte[] data = AppCanvas.readResource(resource); 
			int scale = ((data[0] & 0xff) >> 4); 
			int mode = data[5] & 0xff;
			int res = (data[1] << 24) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
			img = decodeImage(res, mode, 0, (scale + 1) << 10);
		}
		return img;
	}

	
	/**
	 * Writes the chosen slot to result[0] and flags to result[1]; an existing slot with the same
	 * resource, color and scale key is returned as is, with nothing decoded or queued.
	 */
	public static void addImage(int resource, int color, int flags, int scale, boolean loadNow, int[] result) {
		result[1] = 0;
		// Subtraction binds before the shift, so scale 1 gives key 0 and scale 2 gives key 256.
		int scaleKey = scale - 1 << 8; 

		int i = findImageSlot(resource, color, scaleKey);
		if(i == -1) { //New image
			if((i = findImageSlot(-1, 0, 0)) == -1) { //Find a free slot
				if((i = images.size()) == imageIds.length) { //Increase space for image record
					int[] bak = new int[i << 1];
					byte[] bShort = new byte[i << 1];
					short[] fCount = new short[i << 1]; 
					short[] ibak2 = new short[i << 1]; 
					System.arraycopy(imageIds, 0, bak, 0, i);
					System.arraycopy(imageModes, 0, bShort, 0, i);
					System.arraycopy(refCounts, 0, fCount, 0, i);
					System.arraycopy(imageScales, 0, ibak2, 0, i); 
					imageIds = bak;
					imageModes = bShort;
					refCounts = fCount;
					imageScales = ibak2; 
				}
				// A slot taken from the end starts with no references; a reused freed slot keeps
				// the count it had.
				refCounts[i] = 0;
			}
			imageIds[i] = resource;
			imageModes[i] = (byte) color;
			imageScales[i] = (short) scaleKey; 
			// Appending keeps images.size() equal to the slot count that findImageSlot and
			// removeUnusedImages scan.
			if(i == images.size())
				images.addElement(null); 
			if(loadNow)
				images.setElementAt(decodeImage(resource, color, 0, scale << 10), i); 
			else { //Queue for loadNextRecord, kept sorted by resource id
				int len, pos;
				if(recordBuffer == null)
					recordBuffer = new int[917 * 5];
				if((len = recordCount * 5) == recordBuffer.length) { 
					int[] bak = new int[len << 1];
					System.arraycopy(recordBuffer, 0, bak, 0, len);
					recordBuffer = bak;
				}
				recordBuffer[len] = i;
				recordBuffer[len + 1] = resource;
				recordBuffer[len + 2] = color;
				// Queued records always carry transform flags 0.
				recordBuffer[len + 3] = 0; 
				recordBuffer[len + 4] = scale; 
				++recordCount; 
				// Insertion step: the new record is swapped five ints at a time toward the front
				// while its resource id is smaller than the previous one, so queued ids 3, 7 plus
				// a new 5 end as 3, 5, 7.
				for(pos = len; pos > 0 && recordBuffer[pos + 1] < recordBuffer[pos + 1 - 5]; pos -= 5) {
					int buffer[] = recordBuffer, count = 5, first = pos - 5, second = pos, temp; 
					while(--count >= 0) {
						temp = buffer[second];
						buffer[second++] = buffer[first];
						buffer[first++] = temp;
					}
				}
			}
		}
		result[0] = i;
		result[1] = flags;
	}

	public static int getRecordCount() {
		return recordCount;
	}

	/**
	 * Needs a queue with cursor below recordCount; slots that already hold an image are skipped.
	 */
	public static void loadNextRecord() {
		int index = cursor * 5; 
		int img = recordBuffer[index++];
		if(getImage(img) == null) {
			int res = recordBuffer[index++];
			int color = recordBuffer[index++];
			int trans = recordBuffer[index++];
			int scale = recordBuffer[index];
			images.setElementAt(decodeImage(res, color, trans, scale << 10), img);
		}

		// After the last record the queue is dropped and both counters reset, so the next addImage
		// starts a fresh queue.
		if(++cursor == recordCount) {
			recordBuffer = null;
			cursor = recordCount = 0;
		}
	}

	/**
	 * Approximates the length of a vector as the larger component plus 106/256 of the smaller; for
	 * (3, 4) this gives 4 + (318 >> 8) = 5.
	 */
	private static int approxDistance(int a2, int b2)
	{
		int a = Math.abs(b2);
		int b;
		if ((b = Math.abs(a2)) > a)
			return b + ((106 * a) >> 8);
		return a + ((106 * b) >> 8);
	}

	/**
	 * ORs a linear alpha ramp of the color into a run of pixels; filled pixels already have alpha
	 * 0xff and are unchanged, so only empty pixels gain the shade.
	 */
	private static void applyEdgeShade(int pixels[], int start, int widthOrHeight, int color, boolean top)
	{
		int rgb = color & 0xffffff;
		if (widthOrHeight == 1)
		{
			pixels[start] |= 0x80000000 | rgb;
			return;
		}
		// For a run of 3 the step is 16383, giving alphas 63, 127, 191 when rising and 192, 128,
		// 64 when falling.
		int step = 65535 / (widthOrHeight + 1);
		int a = 0;
		if (!top)
		{
			a = 0xffff;
			step = -step;
		}
		a += step;
		for (int end = widthOrHeight + start; start < end;)
		{
			int idx = start;
			++start;
			pixels[idx] |= ((a >> 8) << 24) | rgb;
			a += step;
		}
	}

	/**
	 * Blends each ARGB channel from c1 toward c2 by t/total.
	 */
	public static int blendColor(int c1, int c2, int t, int total)
	{
		int a = c1 >>> 24;
		int a2 = c2 >>> 24;
		int r = (((c1 >> 16) & 0xff));
		int r2 = (((c2 >> 16) & 0xff));
		// Green stays in place in bits 8 to 15; the lerp result is masked back to that byte.
		int g = ((c1 & 0xff00));
		int g2 = ((c2 & 0xff00));
		int b = c1 & 0xff;
		int b2 = (c2 & 0xff);
		return lerp(a, a2, t, total) << 24 | lerp(r, r2, t, total) << 16 |
			   lerp(g, g2, t, total) & 0xff00 | lerp(b, b2, t, total);
	}

	/**
	 * Integer division truncates, so 0 to 255 at t = 1 of 2 gives 127; a total of 0 throws.
	 */
	private static int lerp(int a, int b, int t, int total)
	{
		return a + (b - a) * t / total;
	}

	/**
	 * Returns the slot of a live entry with this key, otherwise fills the first null slot or
	 * appends one, building the sprite and its SpriteAnimation there.
	 */
	public static int acquireCacheSlot(int rcIndex) {
		int index; 
		if(cacheKeys == null) {
			cacheKeys = new int[917];
			cacheLifetimes = new short[917];
			cacheEntries = new Vector(917); 
		}
		int count = cacheEntries.size();
		
		for(index = 0; index < count; ++index) {
			if(rcIndex == cacheKeys[index] && getCacheEntry(index) != null)
				return index; 
		}
        
		for(index = 0; index < count; ++index) {
			if(getCacheEntry(index) == null)
				break; 
		}
        
		// Only the key and counter arrays have fixed capacity; the Vector grows itself.
		if(index >= cacheKeys.length)
		{
			int size = cacheKeys.length << 1;
			short[] lbak = new short[size];
			int[] ibak = new int[size];
			System.arraycopy(cacheLifetimes, 0, lbak, 0, cacheLifetimes.length);
			System.arraycopy(cacheKeys, 0, ibak, 0, cacheKeys.length);
			cacheLifetimes = lbak;
			cacheKeys = ibak;
		}
        
		if(index == count)
			cacheEntries.addElement(null); 
		// The slot holds a non-null placeholder while the sprite is built, so any cache scan in
		// the meantime treats it as taken.
		cacheEntries.setElementAt(new SpriteAnimation(), index); 
        
		cacheKeys[index] = rcIndex; 
		// createSprite with false also resets the image queue cursor.
		SpriteFrames spr = createSprite(rcIndex, false);
        
		cacheEntries.setElementAt(new SpriteAnimation(spr), index);
        
		return index;
	}
	/**
	 * Frees loaded images with no references and marks their slots -1 for reuse; slots whose image
	 * is still queued stay as they are.
	 */
	public static void removeUnusedImages() {
		for(int i = images.size(); --i >= 0; )
			if(refCounts[i] == 0 && getImage(i) != null) {
				images.setElementAt(null, i);
				imageIds[i] = -1;
			}
	}

	/**
	 * Adds amount to the counters named by the commands of every part not flagged 255; a null
	 * sprite is ignored.
	 */
	public static void adjustSpriteCounters(SpriteFrames spr, int amount) {
		if(spr != null) {
			short[][] commands; short[] command; 

			for(int i = spr.parts.length; --i >= 0; ) {
				boolean isHidden = (spr.partFlags[i] == 255);
				if(isHidden)
					continue; 

				for(int j = (commands = spr.parts[i].commands).length; --j >= 0; ) { 
					if((command = commands[j])[0] == 1) {
						// Type-1 commands name an image slot in the low 16 bits of field 3; counts
						// are clamped at zero.
						int index = (command[3] & 0xffff);
						int refs;
						if((refs = refCounts[index] + amount) < 0)
							refs = 0; 
						refCounts[index] = (short) refs;
					} else if(command[0] == 9) { 
						// Type-9 commands name a cache slot in field 4; reaching zero releases the
						// entry and frees the slot.
						int addr = command[4];
						cacheLifetimes[addr] += amount; 
						if(cacheLifetimes[addr] <= 0) {
							cacheLifetimes[addr] = 0; 
							SpriteAnimation cache;
							if((cache = getCacheEntry(addr)) != null) {
								cache.release();  
								cacheEntries.setElementAt(null, addr);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reports whether part pframe holds any type-9 command, the kind adjustSpriteCounters treats
	 * as a cache reference.
	 */
	public static boolean frameHasTimer(SpriteFrames spr, int pframe) {
		short[][] commands = spr.parts[pframe].commands;
		for(int i = commands.length; --i >= 0; )
			if(commands[i][0] == 9)
				return true;
		return false;
	}

	/**
	 * Scans from the highest slot, so the highest match wins; an index of -1 matches any freed
	 * slot regardless of color and scale.
	 */
	private static int findImageSlot(int index, int color, int scale) {
		for(int i = images.size(); --i >= 0; )
			if(imageIds[i] == index && (index == -1 || (color == (imageModes[i] & 0xff) && scale == imageScales[i])))
				return i;
		return -1;
	}

	/**
	 * Color 253 loads through AppCanvas, below 254 selects a palette with a 10-byte header, 254
	 * and 255 are 3- and 4-byte direct color after a 2-byte header; the first two bytes are the
	 * big-endian width.
	 */
	private static Image decodeImage(int index, int color, int flags, int scale) {
		Image rev = null;
		if(color == 253) //External
			rev = AppCanvas.loadImage(index);
		else {
			byte[] data = AppCanvas.readResource(index); 
			int w = (data[0] << 8) | (data[1] & 0xff); 

			if(color < 254) { //Palette
				int h = (data.length - 10) / w;
				rev = buildImage(palettes[color], data, w, h, -1, 10, flags, scale);
			} else { //Direct color
				// For width 16 and 386 bytes of 24-bit data, (386 - 2) / 16 = 24, divided by 3
				// gives height 8.
				int h = ((data.length - 2) / w);
				if(color == 254) //24 bit
					h /= 3;
				else //32 bit
					h >>= 2;
				rev = buildImage(null, data, w, h, color, 2, flags, scale);
			}
		}
		return rev;
	}

	/**
	 * Scales by nearest neighbour with scale in units of 1024, converts each sample to ARGB,
	 * applies the transform flags and wraps the pixels in an Image.
	 */
	private static Image buildImage(int palette[], byte[] data, int w, int h, int mode, int headerSize, int flags, int scale) {
		int pixel = 4;
		if(mode == -1) //Palette
			pixel = 1;
		else if(mode == 254) //24 bit
			pixel = 3;

		// Width 10 at scale 2048 gives 20 columns; a size that rounds to 0 is clamped to 1.
		int neww = w * scale >> 10, newh = h * scale >> 10, newSize; 
		neww = neww > 0 ? neww : 1; 
		newh = newh > 0 ? newh : 1; 
		newSize = neww * newh;
		int[] rgb = new int[newSize];
		int srcRow;
		int scanned = 0;

		for(int row = 0; row < newh; ++row) {
			srcRow = row; 

			// Each destination row or column maps back by * 1024 / scale, so at scale 2048 column
			// 5 reads source column 2.
			if(scale != 1024)
				srcRow = srcRow * 1024 / scale;

			srcRow *= w * pixel;
			srcRow += headerSize;

			if(mode == -1 && scale == 1024) { //Unscaled palette row
				int i = srcRow;
				int de = neww; 
				while(--de >= 0)
					rgb[scanned++] = palette[data[i++] & 0xff];
			} else {
				for(int i = 0; i < neww; ++i) {
					int col = i;
					if(scale != 1024)
						col = col * 1024 / scale;
					col *= pixel;
					col += srcRow;

					if(mode == -1) //Palette
						rgb[scanned++] = palette[data[col] & 0xff];
					else {
						int red = (data[col] & 0xff) << 16;
						int green = (data[++col] & 0xff) << 8;
						int blue = (data[++col] & 0xff);
						// 32-bit data stores alpha after blue; it moves to the top byte.
						if(mode == 255)
							rgb[scanned++] = ((data[++col] & 0xff) << 24) | red | green | blue;
						else
							rgb[scanned++] = red | green | blue;
					}
				}
			}
		}
		transformPixels(rgb, neww, newh, flags);
		// 24-bit pixels have alpha 0, so alpha processing is off for them and the image draws
		// opaque.
		return Image.createRGBImage(rgb, neww, newh, mode != 254); 
	}

	/**
	 * Flags 3 rotate by 180 degrees, bit 0 alone mirrors each row, and any other nonzero value
	 * flips the rows top to bottom; 0 leaves the pixels untouched.
	 */
	public static void transformPixels(int[] data, int w, int h, int trans) {
		int i, j, end, mid, tmp;
		if(trans == 0)
			return;

		if((trans & 0x03) == 3) { //Rotate 180 deg
			// Reversing the whole array is the 180-degree turn; for 5 pixels it swaps (0,4), (1,3)
			// and (2,2).
			for(i = 0, mid = ((j = w * h) >> 1), j--; j >= mid; --j, ++i) {
				tmp = data[j];
				data[j] = data[i];
				data[i] = tmp;
			}
		} else if((trans & 1) != 0) { //Horizontal mirror
			mid = (w >> 1);
			// The inner loop advances i by mid, so adding w - mid lands on the next row start; for
			// w = 5 that is 2 + 3.
			for(i = 0; --h >= 0; i += w - mid)
				for(j = i + w - 1, end = i + mid; i < end; ++i, --j) {
					tmp = data[i];
					data[i] = data[j];
					data[j] = tmp;
				}
		} else { //Vertical flip
			int last = (h - 1) * w, half = (h >> 1) * w;
			for(int col = w; --col >= 0; ) {
				for(i = col, j = last + col, end = col + half; i < end; i += w, j -= w) {
					tmp = data[i];
					data[i] = data[j];
					data[j] = tmp;
				}
			}
		}
	}

	/**
	 * Evaluates a cubic Bezier coordinate in 15-bit fixed point, t running from 0 to 32768; at t =
	 * 0 only the first coefficient is 32768, returning p1.
	 */
	private static int interpolateCoord(int p1, int p2, int p3, int p4, int t)
	{
		int u = 32768 - t;
		int uu = u * u >> 15;
		int tt = t * t >> 15;
        
		int coeff1 = uu * u >> 15; 
		int coeff2 = t * 3 * uu >> 15;	
		int coeff3 = tt * 3 * u >> 15;
		int coeff4 = tt * t >> 15;  
        
		return coeff1 * p1 + coeff2 * p2 + coeff3 * p3 + coeff4 * p4 >> 15;
	}

	/**
	 * Flattens a closed outline of cubic segments into points, then fills it row by row with
	 * even-odd span pairs.
	 */
	public static void drawPolygon(Graphics g, int xOffset, int yOffset, short p[], int type, int segments)
	{ 
		int count = 0, pos = 0;

		//First pass counts the outline points, second pass stores them
		for(int cycle = 0; cycle < 2; ++cycle)
		{
			if(cycle == 1 && (polyPoints == null || polyPoints.length < count << 1))
				polyPoints = new short[count << 1];

			int src = 4;

			for(int s = 0; s < segments; ++s)
			{
				// Nodes are six shorts from index 4: point, incoming control, outgoing control; a
				// segment runs from a point through its outgoing control and the next node's
				// incoming control to that node's point.
				int px = p[src], py = p[src + 1];
				int px1 = p[src + 4], py1 = p[src + 5];
				int next = src = src + 6;
				if(s == segments - 1) //The last segment closes the outline
					next = 4;
				int px2 = p[next + 2], py2 = p[next + 3];
				int px3 = p[next], py3 = p[next + 1];

				// A segment whose controls sit on their points is straight and contributes only
				// its start point.
				if (px == px1 && py == py1 && px2 == px3 && py2 == py3) 
				{
					if(cycle == 0)
						++count;
					else
					{
						polyPoints[pos++] = (short) px;
						polyPoints[pos++] = (short) py;
					}
				}
				else
				{
					int length = approxDistance(px - px1, py - py1) + approxDistance(px1 - px2, py1 - py2) + approxDistance(px2 - px3, py2 - py3);
					// Steps follow the control-polygon length, one per 8 units, so a length of 40
					// gives 5 points.
					int steps = length > 8 ? length / 8 : 1;
					if(cycle == 0)
						count += steps;
					else
					{
						// t stops short of 32768; the end point comes from the next segment's
						// start.
						int increment = 32768 / steps;
						for (int i = 0, t = 0; i < steps; ++i)
						{
							polyPoints[pos++] = (short) interpolateCoord(px, px1, px2, px3, t);
							polyPoints[pos++] = (short) interpolateCoord(py, py1, py2, py3, t);
							t += increment;
						}
					}
				}
			}
		}

		//Scanline fill of the outline
		short[] points = polyPoints;
		// When true, spans go into an ARGB buffer the size of the bounding box, with soft edges,
		// drawn once at the end; otherwise each span is filled directly.
		boolean mirrored = SpriteAnimation.isMirrored();
		if(activeEdges == null || count > activeEdges.length)
		{
			activeEdges = new int[count];
			edgeTop = new int[count];
			edgeBottom = new int[count];
			edgeX = new int[count];
			edgeStep = new int[count];
			scanlineYs = new int[count];
		}
		if(mirrored && (prevSpanEdges == null || count > prevSpanEdges.length))
			prevSpanEdges = new int[count];

		int xmin = Integer.MAX_VALUE, ymin = Integer.MAX_VALUE, xmax = Integer.MIN_VALUE, ymax = Integer.MIN_VALUE;
		int width = 0, height = 0;
		int color = mirrored ? g.getColor() | 0xff000000 : 0;

		if(mirrored)
		{
			for(int i = 0, k = 0; i < count; ++i)
			{
				int vx;
				if((vx = points[k++]) > xmax)
					xmax = vx;
				if(vx < xmin)
					xmin = vx;
				int vy;
				if((vy = points[k++]) > ymax)
					ymax = vy;
				if(vy < ymin)
					ymin = vy;
			}
			height = ymax - ymin + 1;
			width = xmax - xmin + 1;
			int size = width * height;
			if(rowBuffer == null || size > rowBuffer.length)
				rowBuffer = new int[size * 12 / 10];
		}
		int[] buffer = rowBuffer;

		for(int i = 0, k = 0; i < count; ++i)
		{
			if(mirrored)
			{
				// x is kept in 16.16 fixed point, y as an integer row.
				edgeX[i] = points[k++] - xmin << 16;
				edgeTop[i] = points[k++] - ymin;
			}
			else
			{
				edgeX[i] = points[k++] + xOffset << 16;
				edgeTop[i] = points[k++] + yOffset;
			}
		}

		// Edge i runs from point i to the next, the last wrapping to point 0; edgeStep briefly
		// holds the end x.
		for(int i = 0; i < count; ++i)
		{
			int next;
			if((next = i + 1) == count)
				next = 0;
			edgeBottom[i] = edgeTop[next];
			edgeStep[i] = edgeX[next];
		}

		int ycount = 0;
		for(int i = 0; i < count; ++i)
		{
			int dy;
			// Edges are turned to run downward and edgeStep becomes x change per row; horizontal
			// edges keep dy 0 and are never active, since top equals bottom.
			if((dy = edgeBottom[i] - edgeTop[i]) != 0)
			{
				if(dy < 0)
				{
					int tmp = edgeTop[i];
					edgeTop[i] = edgeBottom[i];
					edgeBottom[i] = tmp;
					tmp = edgeX[i];
					edgeX[i] = edgeStep[i];
					edgeStep[i] = tmp;
					dy = -dy;
				}
				edgeStep[i] -= edgeX[i];
				edgeStep[i] /= dy;
			}

			// Collects each distinct vertex row; between two consecutive rows the active edge set
			// stays the same.
			int top = edgeTop[i], bottom = edgeBottom[i];
			boolean hasTop = false, hasBottom = false;
			for(int k = ycount; --k >= 0; )
			{
				if(scanlineYs[k] == top)
					hasTop = true;
				if(scanlineYs[k] == bottom)
					hasBottom = true;
			}
			if(!hasTop)
				scanlineYs[ycount++] = top;
			if(!hasBottom)
				scanlineYs[ycount++] = bottom;
		}

		for(int i = 0; i < ycount; ++i)
			for(int k = i + 1; k < ycount; ++k)
				if(scanlineYs[i] > scanlineYs[k])
				{
					int tmp = scanlineYs[i];
					scanlineYs[i] = scanlineYs[k];
					scanlineYs[k] = tmp;
				}

		int y = scanlineYs[0], next = 1, lastActive = -1;
		do
		{
			// An edge is active from its top row up to, not including, its bottom row.
			int active = 0;
			for(int i = count; --i >= 0; )
				if(edgeTop[i] <= y && edgeBottom[i] > y)
					activeEdges[active++] = i;

			// Stored edges are matched by position in the sorted list, which is only meaningful
			// while the active count stays the same.
			if(mirrored && active != lastActive)
			{
				for(int i = active; --i >= 0; )
					prevSpanEdges[i] = Integer.MAX_VALUE;
				lastActive = active;
			}

			//Sort active edges by x, then by slope
			for(int i = 0; i < active; ++i)
				for(int k = i + 1; k < active; ++k)
				{
					int a = activeEdges[i], ax = edgeX[a];
					int b = activeEdges[k], bx = edgeX[b];
					if(ax > bx || ax == bx && edgeStep[a] > edgeStep[b])
					{
						activeEdges[k] = a;
						activeEdges[i] = b;
					}
				}

			// The final band runs one row further so the bottom row is drawn.
			int limit = scanlineYs[next++];
			if(next == ycount)
				++limit;

			for(; y < limit; ++y)
			{
				int lastRight = Integer.MIN_VALUE;
				if(mirrored)
				{
					for(int o = y * width, end = o + width; o < end; )
						buffer[o++] = 0;
				}

				for(int k = 0; k < active; )
				{
					int left = activeEdges[k++], lx = edgeX[left];
					int right = activeEdges[k++], rx = edgeX[right];
					// Coordinates round to nearest: 3.5 gives l = 4 and, for the right edge,
					// exclusive r = 5.
					int l = (lx >> 16) + ((lx & 0xffff) >> 15);
					int r = (rx >> 16) + ((rx & 0xffff) >> 15) + 1;
					// A span never starts left of the previous span's end in the same row.
					if(l < lastRight)
						l = lastRight;
					lastRight = r;

					if(mirrored)
					{
						int li = k - 2, ri = k - 1;
						for(int o = y * width + l, end = o + (r - l); o < end; )
							buffer[o++] = color;

						// Where an edge moved since the last row, the gap gets a ramp: on the
						// earlier row when the span widened, on this row when it narrowed.
						if(prevSpanEdges[li] != Integer.MAX_VALUE)
						{
							int c;
							if((c = l - prevSpanEdges[li]) < 0)
								applyEdgeShade(buffer, (y - 1) * width + l, -c, color, true);
							else if(c > 0)
								applyEdgeShade(buffer, y * width + prevSpanEdges[li], c, color, true);
						}
						if(prevSpanEdges[ri] != Integer.MAX_VALUE)
						{
							int c;
							if((c = r - prevSpanEdges[ri]) < 0)
								applyEdgeShade(buffer, y * width + r, -c, color, false);
							else if(c > 0)
								applyEdgeShade(buffer, (y - 1) * width + prevSpanEdges[ri], c, color, false);
						}
						prevSpanEdges[li] = l;
						prevSpanEdges[ri] = r;
					}
					else
						g.fillRect(l, y, r - l, 1);

					edgeX[left] += edgeStep[left];
					edgeX[right] += edgeStep[right];
				}
			}
		} while(next < ycount);

		if(mirrored)
			g.drawRGB(buffer, 0, width, xmin + xOffset, ymin + yOffset, width, height, true);
	}

	/**
	 * Draws a filled ellipse in the given box from a midpoint circle of radius half the longer
	 * side, scaled along the shorter axis.
	 */
	public static void drawEllipse(Graphics g, int ulx, int uly, int width, int height)
	{
		if(width <= 0 || height <= 0)
			return;

		boolean mirrored = SpriteAnimation.isMirrored();

		// ys squeezes circle rows into the height, xs squeezes columns into the width; for width =
		// height = 8 a row index can reach 8, so height + 1 entries are kept.
		int t = width >> 1, xs = 65536, ys = (height << 16) / width, x, y, fr, totalEntries = (height + 1);

		if(height > width)
		{
			t = height >> 1;
			xs = (width << 16) / height;
			ys = 65536;
		}

		if(rowSpans == null || totalEntries > rowSpans.length)
			rowSpans = new int[totalEntries * 12 / 10];

		for(int i = 0; i < totalEntries; ++i)
			rowSpans[i] = -1;

		if(mirrored)
		{
			int size = width * height;
			if(rowBuffer == null || size > rowBuffer.length)
				rowBuffer = new int[size * 12 / 10];
		}
		int[] buffer = rowBuffer;

		int color = mirrored ? g.getColor() | 0xff000000 : 0;
		int ddx = 1, ddy = -t << 1;

		//Midpoint circle, stretched to the ellipse by xs and ys
		for(x = 0, fr = 1 - t, y = t; x < y; )
		{
			if(fr >= 0)
			{
				--y;
				ddy += 2;
				fr += ddy;
			}
			++x;
			ddx += 2;
			fr += ddx;

			// rowSpans holds each row's half-width from the centre, -1 for rows not yet reached.
			rowSpans[(t - y) * ys >> 16] = x;
			rowSpans[(t + y) * ys >> 16] = x;
			rowSpans[(t - x) * ys >> 16] = y;
			rowSpans[(t + x) * ys >> 16] = y;
		}
		rowSpans[(t * ys) >> 16] = t;

		int odd = width & 1, last = Integer.MIN_VALUE, lastl = 0, lastr = 0, offset = 0;
		for(int i = 0; i < height; ++i)
		{
			int span;
			if((span = rowSpans[i]) != -1)
			{
				int l = (((t - span) * xs) >> 16);
				// Odd widths add one column; width 7 with span 3 covers columns 0 to 7, the full
				// row.
				int r = (((t + span) * xs) >> 16) + odd;

				if(mirrored)
				{
					int j;
					for(j = 0; j < l; j++)
						buffer[offset++] = 0;

					for(; j < r; j++)
						buffer[offset++] = color;

					for(; j < width; j++)
						buffer[offset++] = 0;

					// Compares this row's edges with the last drawn row and ramps the gap, as in
					// drawPolygon.
					if(last != Integer.MIN_VALUE)
					{
						int c;
						if((c = l - lastl) < 0)
							applyEdgeShade(buffer, (i - 1) * width + l, -c, color, true);
						else if(c > 0)
							applyEdgeShade(buffer, i * width + lastl, c, color, true);

						if((c = r - lastr) < 0)
							applyEdgeShade(buffer, i * width + r, -c, color, false);
						else if(c > 0)
							applyEdgeShade(buffer, (i - 1) * width + lastr, c, color, false);
					}

					last = i;

					lastl = l;
					lastr = r;
				}
				else
					g.fillRect(ulx + l, uly + i, r - l, 1);
			}
			else if(mirrored)
			{
				// Rows with no span still advance offset, keeping the buffer row-major.
				for(int j = width; --j >= 0; )
					buffer[offset++] = 0;
			}
		}

		if(mirrored)
			g.drawRGB(buffer, 0, width, ulx, uly, width, height, true);
	}

	/**
	 * Draws a line by splitting each step's coverage between two neighbouring pixels along the
	 * minor axis, into a buffer drawn with drawRGB.
	 */
	public static void drawAntialiasedLine(Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		int ox1 = x1, oy1 = y1, xShift = 0, yShift = 0, lim, start, alpha, a;
		int width = Math.abs(x2 - x1) + 3;
		int height = Math.abs(y2 - y1) + 3;
		int size = width * height;
		if (lineBuffer == null || size > lineBuffer.length)
			lineBuffer = new int[size * 12 / 10];
		int[] buffer = lineBuffer;

		// With 256, full coverage gives (0xffff * 256) >> 16 = 255; with 255 it would give 254.
		if ((alpha = color >>> 24) == 255)
			alpha = 256;
		a = color & 0xffffff;

		if(width >= height)
		{
			width--;
			// Endpoints swap so x increases; ox1 and oy1 follow the new start.
			if (x2 < x1)
			{
				x2 ^= x1;
				x1 ^= x2;
				x2 ^= x1;

				y2 ^= y1;
				y1 ^= y2;
				y2 ^= y1;

				ox1 = x1;
				oy1 = y1;
			}

			int incrL = 0, dx;
			if ((dx = x2 - x1) != 0)
				incrL = ((y2 - y1) << 16) / dx;

			// A falling slope starts at the bottom row of the buffer.
			if (incrL < 0)
				yShift = height - 2;

			lim = yShift << 16;
			if (incrL <= 65535)
				lim += incrL;
			start = lim;

			for (int i = 0; i <= dx; i++)
			{
				int j = i + ((lim >> 16) * width);
				int x = lim & 0xffff;
				buffer[j] = ((((0xffff - x) * alpha) >> 16) << 24) | a;
				if (x != 0)
					buffer[j + width] = ((((x) * alpha) >> 16) << 24) | a;
				lim += incrL;
			}

			g.drawRGB(buffer, 0, width, ox1, oy1 - yShift, width, height, true);

			// Only the written pixels are zeroed again, keeping lineBuffer empty for the next
			// call.
			lim = start;
			for(int i = 0; i <= dx; i++)
			{
				int j = i + ((lim >> 16) * width);
				buffer[j] = 0;
				buffer[j + width] = 0;
				lim += incrL;
			}
		}
		else
		{
			height--;

			// This branch always takes a fresh, zeroed buffer of exactly width by height.
			buffer = lineBuffer = new int[width * height];
			if (y2 < y1)
			{
				x2 ^= x1;
				x1 ^= x2;
				x2 ^= x1;

				y2 ^= y1;
				y1 ^= y2;
				y2 ^= y1;

				ox1 = x1;
				oy1 = y1;
			}

			int incrL = 0, dy;
			if ((dy = y2 - y1) != 0)
				incrL = ((x2 - x1) << 16) / dy;

			if (incrL < 0)
				xShift = width - 2;

			lim = xShift << 16;
			if (incrL <= 65535)
				lim += incrL;

			int end = dy * width;
			start = lim;
			for (int i = 0; i <= end; i += width)
			{
				int y = i + (lim >> 16);
				int x = lim & 0xffff;
				buffer[y] = ((((0xffff - x) * alpha) >> 16) << 24) | a;
				if (x != 0)
					buffer[y + 1] = ((((x) * alpha) >> 16) << 24) | a;
				lim += incrL;
			}

			g.drawRGB(buffer, 0, width, ox1 - xShift, oy1, width, height, true);

			lim = start;
			for (int i = 0; i <= end; i += width)
			{
				int y = i + (lim >> 16);
				buffer[y] = 0;
				buffer[y + 1] = 0;
				lim += incrL;
			}
		}
	}
	/**
	 * Only the low 16 bits select the slot.
	 */
	public static Image getImage(int index) {
		return (Image) images.elementAt(index & 0xffff);
	}

	public static SpriteAnimation getCacheEntry(int pos) {
		return (SpriteAnimation) cacheEntries.elementAt(pos);
	}

	/**
	 * Takes degrees, maps 360 onto the 65536 units sine uses, and passes the result with 32768 to
	 * FixedMath.fixedDiv; sin(90) looks up 16384, i.e. table entry 64, 32768.
	 */
	public static final int cos(int f)
	{
		return FixedMath.fixedDiv(cosine((f << 8 << 8) / 360), 32768) ;
	}

	public static final int sin(int f)
	{
		return FixedMath.fixedDiv(sine((f << 8 << 8) / 360), 32768) ;
	}

	/**
	 * Builds 256 entries per full turn, peak 32768, then interpolates linearly using the low 8
	 * bits of theta.
	 */
	public static final int sine(int theta)
	{
		if (sineTable == null)
		{
			sineTable = new int[256];
			int wh = 0;
			int vel = 32768;
			int k;
			// The first quarter comes from an incremental recurrence starting at 0; entry 64 is
			// then set to exactly 32768.
			for (k = 0; k < 64; k++)
			{
				sineTable[k] = wh;
				vel -= (wh * 804) >> 15;
				wh += (vel * 804) >> 15;
			}
			sineTable[k++] = 32768;
			// Entries 65 to 128 mirror the first quarter and 129 to 255 are their negatives.
			for (; k <= 128; k++)
				sineTable[k] = sineTable[-(k - 64) + 64];
			for (; k < 256; k++)
				sineTable[k] = -sineTable[k - 128];
		}
		int crib = theta & 0xff;
		int base = theta >> 8;
		return ((sineTable[(base) & 0xff] * (256 - crib) + sineTable[(base + 1) & 0xff] * crib) >> 8);
	}

	/**
	 * 16384 is a quarter of the 65536-unit turn.
	 */
	public static final int cosine(int theta)
	{
		return sine(theta + 16384);
	}
}
