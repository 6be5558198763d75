/*
 * Animates multi-sequence sprites and keeps a shared, reference-counted cache of decoded images. A
 * Sprite holds an array of SpriteFrames sequences and plays one at a time: advance adds time and
 * steps through frames. paint draws the frame either through the sequence itself or, when a tint,
 * tint offset or scale is active, through a shared FrameRenderer. Image slots used by frames are
 * counted up when a sprite takes its frames and counted down on release, which evicts loaded slots
 * left at zero. Images are decoded at once or queued in resource-id order and loaded one per
 * loadNextPending call, and static helpers give fixed-point sine and cosine lookups and a scanline
 * ellipse fill.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Playback state is per instance, while the image cache, pending queue, renderer pool and
 * rendering modifiers are static and shared by every Sprite.
 */
public final class Sprite {
    // ── Instance fields ──────────────────────────────────────────────────────

    private SpriteFrames[] frames;
    /**
     * The sequence from frames being played; chosen by setSequence and found again by identity in
     * getSequenceIndex.
     */
    private SpriteFrames currentSequence;
    private int currentFrame;
    /**
     * Time already spent in the current frame, in the units of frameDurations; reaching that
     * frame's duration moves to the next frame.
     */
    private int frameTime;
    /**
     * When true, advance discards leftover time on each frame change, so with positive durations
     * one advance call moves at most one frame; setSequence turns it on and seek turns it off only
     * for its own run.
     */
    private boolean freezeTime;
    /**
     * -1 loops forever, -2 lets reset decide from the sequence's paletted flag, and a positive
     * value is the number of plays.
     */
    private int loopMode;
    /**
     * Plays still to run: a negative value never reaches zero, so playback loops; zero means
     * finished, and advance then holds the last frame.
     */
    private int repeatsLeft;

    /**
     * Pool of FrameRenderer objects; paint only uses element 0, creating it on first need.
     */
    private static Vector renderers;

    // ── Rendering modifiers ──────────────────────────────────────────────────
    // -8355712 is the "no tint" value: the frame colours are blended instead.
    private static int tintColor = -8355712;
    /**
     * Zero here, together with the no-tint colour and both scales at 1024, lets paint take the
     * direct path.
     */
    private static int tintOffset = 0;
    /**
     * Scale with 1024 meaning 1:1, copied to the renderer in paint.
     */
    private static int scaleX = 1024;
    private static int scaleY = 1024;

    /** Pending deferred image loads: [cacheSlot, resourceId, format, transform, scale] per entry */
    private static int[] pendingEntries;
    /**
     * Number of queued five-int entries in pendingEntries.
     */
    private static int pendingCount;
    /**
     * Index of the next entry loadNextPending will process; set back to zero once every entry is
     * done.
     */
    private static int pendingCursor;
    /**
     * Decoded images by slot. The parallel arrays below hold each slot's reference count, resource
     * id key (-1 means free), format code and packed scale key, and cacheImage grows them
     * together.
     */
    private static Vector imageCache = new Vector(555, 555);
    private static short[] imageRefCounts = new short[555];
    private static int[] imageKeys = new int[555];
    private static byte[] imageFlags = new byte[555];
    private static short[] imageParams = new short[555];
    /**
     * Palettes built by initColorTables, indexed by format code for paletted images.
     */
    private static int[][] colorTables;
    /**
     * Built lazily by sinLookup: 256 entries per turn, with 32768 standing for one.
     */
    private static int[] sineTable;
    /**
     * Scratch buffer for fillEllipse holding each row's half-span, reused while it is large
     * enough.
     */
    private static int[] scanlineTable;

    /**
     * Used only by copy, to keep mode -2.
     */
    private Sprite(SpriteFrames[] spriteFrames) {
        applyFrames(spriteFrames, -2);
    }

    /**
     * looping selects mode -1 (forever); otherwise mode 1 (play once).
     */
    public Sprite(SpriteFrames[] spriteFrames, boolean looping) {
        applyFrames(spriteFrames, looping ? -1 : 1);
    }

    public Sprite(SpriteFrames singleFrame, boolean looping) {
        this(new SpriteFrames[] { singleFrame }, looping);
    }

    /**
     * Leaves every field at its default; release does nothing while frames is null.
     */
    public Sprite() {
    }

    /**
     * The copy shares the same SpriteFrames array, adds its own image references through the
     * constructor and starts at sequence 0, frame 0. A positive loop count other than 1 set
     * through setSequence comes back as a single play.
     */
    public final Sprite copy() {
        if (loopMode == -2) {
            return new Sprite(frames);
        }

        return new Sprite(frames, loopMode == -1);
    }

    /**
     * Any previous frames are released first, so images held only by them are evicted before the
     * new counts are added; sequence 0 is then selected.
     */
    private void applyFrames(SpriteFrames[] frames1, int loopMode1) {
        if (frames != null) {
            release();
        }

        frames = frames1;

        // Each sequence adds one reference to every image slot its frames use.
        for (int i = frames1.length; --i >= 0;) {
            adjustImageRefs(frames1[i], 1);
        }

        setSequence(0, loopMode1);
    }

    public final int getFrameCount() {
        return currentSequence.frames.length;
    }

    /**
     * sumDurations is called up to the last index, as getElapsedTime does for the current frame,
     * and the last frame's own duration is added to cover the whole sequence.
     */
    public final int getTotalDuration() {
        int lastIndex = currentSequence.frameDurations.length - 1;
        return currentSequence.sumDurations(lastIndex) + currentSequence.frameDurations[lastIndex];
    }

    /**
     * Position within the whole sequence, passed to the sequence's paint and fill calls.
     */
    private int getElapsedTime() {
        return currentSequence.sumDurations(currentFrame) + frameTime;
    }

    public final int[][] getCurrentFrameData() {
        // Element 0 of a frame entry is its int[][] part list, and element 1 is its short[][]
        // image references.
        return (int[][]) currentSequence.frames[currentFrame][0];
    }

    /**
     * Scans parts from last to first, so the highest-index part whose element 4 equals id wins;
     * returns null when none matches.
     */
    public final int[] findFrame(int id) {
        Object[] frame = currentSequence.frames[currentFrame];

        for (int i = ((int[][]) frame[0]).length; --i >= 0;) {
            if (((int[][]) frame[0])[i][4] == id) {
                return ((int[][]) frame[0])[i];
            }
        }

        return null;
    }

    /**
     * Replays from frame 0 with freezeTime off, so leftover time carries across frames and the
     * sprite lands exactly targetTime into the sequence; the flag is then restored. Repeat counts
     * are used up as normal playback would use them.
     */
    public final void seek(int targetTime) {
        reset(0);

        boolean freezeTime1 = freezeTime;
        freezeTime = false;
        advance(targetTime);
        freezeTime = freezeTime1;
    }

    /**
     * Example without freezeTime, durations {100,100}, one play, at frame 0: advance(250) leaves
     * 150 on frame 1, then 50 past the end, which drops repeatsLeft to 0, so the sprite stays on
     * frame 1 with frameTime 99.
     */
    public final void advance(int deltaTime) {
        int duration = currentSequence.frameDurations[currentFrame];

        // The update clause reloads duration for the new frame before the test runs again.
        for (frameTime += deltaTime; frameTime >= duration; duration =
                currentSequence.frameDurations[currentFrame]) {
            frameTime -= duration;

            if (freezeTime) {
                frameTime = 0;
            }

            int frameCount = currentSequence.frames.length;
            ++currentFrame;

            // Wrapping past the last frame uses up one play; negative counts are left alone so
            // they loop forever.
            if (currentFrame >= frameCount) {
                if (repeatsLeft > 0) {
                    --repeatsLeft;
                }

                currentFrame = 0;

                // Finished: pin to the last frame one unit before its end, so isFinished holds and
                // later advance calls pin it again.
                if (repeatsLeft == 0) {
                    currentFrame = frameCount - 1;
                    frameTime = duration - 1;

                    break;
                }
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The static modifiers are read once into locals, so the blended tint can differ from the
        // published value.
        int tintColor1 = tintColor;
        int tintOffset1 = tintOffset;
        int scaleX1 = scaleX;
        int scaleY1 = scaleY;
        int elapsedTime = getElapsedTime();

        // With no tint set, the tint comes from the per-frame colours, blended toward the next
        // frame by the share of the current frame already shown.
        if (tintColor1 == -8355712) {
            int nextFrameIndex = currentFrame + 1;
            SpriteFrames frameData = currentSequence;

            // After the last frame the blend targets frame 0 when looping, or stays on the last
            // frame once finished.
            if (nextFrameIndex == frameData.frames.length) {
                nextFrameIndex = 0;

                if (repeatsLeft == 0) {
                    nextFrameIndex = currentFrame;
                }
            }

            int color1 = frameData.colors[currentFrame];
            int color2 = frameData.colors[nextFrameIndex];

            if (color1 == color2) {
                tintColor1 = color1;
            } else {
                int blendDuration = frameData.frameDurations[currentFrame];
                int blendTime = frameTime;
                // Example: alpha 0 to 255 at frameTime 50 of 100 gives 127.
                int alpha = lerp(color1 >>> 24, color2 >>> 24, blendTime, blendDuration);
                int red =
                        lerp(color1 >> 16 & 255, color2 >> 16 & 255, blendTime, blendDuration);
                // Green is interpolated in place at bits 8-15 and masked afterwards instead of
                // being shifted down.
                int green =
                        lerp(color1 & '\uff00', color2 & '\uff00', blendTime, blendDuration);
                int blue =
                        lerp(color1 & 255, color2 & 255, blendTime, blendDuration);
                tintColor1 = alpha << 24 | red << 16 | green & '\uff00' | blue;
            }
        }

        // With every modifier neutral, the sequence draws itself with no renderer.
        if (tintColor1 == -8355712 && tintOffset1 == 0
                && scaleX1 == 1024 && scaleY1 == 1024) {
            currentSequence.paint(graphics, x, y, elapsedTime);
        } else {
            // the modifiers are published while drawing and restored afterwards
            int savedTintColor = tintColor;
            int savedTintOffset = tintOffset;
            int savedScaleX = scaleX;
            int savedScaleY = scaleY;
            tintColor = tintColor1;
            tintOffset = tintOffset1;
            scaleX = scaleX1;
            scaleY = scaleY1;

            // A zero top (alpha) byte means fully transparent, so nothing is drawn; the modifiers
            // are still restored below.
            if ((tintColor1 & -16777216) != 0) {
                FrameRenderer renderer;

                if (renderers == null || 0 >= renderers.size()) {
                    if (renderers == null) {
                        renderers = new Vector();
                    }

                    renderer = new FrameRenderer();
                    renderers.addElement(renderer);
                } else {
                    renderer = (FrameRenderer) renderers.elementAt(0);
                }

                int offsetX = currentSequence.offsetX;
                int offsetY = currentSequence.offsetY;
                int frameWidth = currentSequence.width;
                int frameHeight = currentSequence.height;
                Image cachedImage = null;

                short[][] imageRefs = (short[][]) currentSequence.frames[currentFrame][1];

                // A frame that is exactly one kind-1 image reference uses the cached image
                // directly: ref[1] and ref[2] shift the offset, ref[3] is the cache slot and
                // ref[4] the transform mask applied to the renderer's pixels.
                if (imageRefs.length == 1 && imageRefs[0][0] == 1) {
                    int imageSlot = imageRefs[0][3] & '\uffff';
                    int transformMask = imageRefs[0][4];
                    offsetX -= imageRefs[0][1];
                    offsetY -= imageRefs[0][2];
                    cachedImage = getCachedImage(imageSlot);
                    frameWidth = cachedImage.getWidth();
                    frameHeight = cachedImage.getHeight();
                    renderer.setBounds(frameWidth, frameHeight, offsetX, offsetY, false);
                    renderer.image = cachedImage;
                    transformPixels(renderer.pixels[0], renderer.pixelWidth, renderer.pixelHeight, transformMask);
                }

                // Otherwise the renderer gets a buffer sized to the sequence, and the sequence
                // fills it at the current time.
                if (cachedImage == null) {
                    renderer.setBounds(frameWidth, frameHeight, offsetX, offsetY, true);
                    int aniTime = getElapsedTime();
                    currentSequence.fillFrame(renderer.buffer, offsetX, offsetY, aniTime);
                }

                renderer.setTint(tintColor1);
                renderer.tintOffset = tintOffset1;
                renderer.scaleX = scaleX1;
                renderer.scaleY = scaleY1;
                renderer.draw(graphics, null, 0, x, y);
            }

            // Restoring the saved values leaves the caller's modifiers as they were before the
            // call.
            scaleY = savedScaleY;
            scaleX = savedScaleX;
            tintOffset = savedTintOffset;
            tintColor = savedTintColor;
        }
    }

    /**
     * Choosing a sequence always turns freezeTime on and restarts at frame 0 with a fresh repeat
     * count.
     */
    public final void setSequence(int sequenceIndex, int loopMode1) {
        currentSequence = this.frames[sequenceIndex];
        this.loopMode = loopMode1;
        freezeTime = true;

        reset(0);
    }

    /**
     * Identity search; currentSequence must be one of the elements of frames.
     */
    public final int getSequenceIndex() {
        int i = 0;

        while (currentSequence != this.frames[i]) {
            ++i;
        }

        return i;
    }

    public final int getSequenceCount() {
        return frames.length;
    }

    /**
     * startFrame must be below the frame count. Mode -2 gives one play, or endless looping when
     * the sequence is flagged paletted.
     */
    public final void reset(int startFrame) {
        currentFrame = startFrame;
        repeatsLeft = loopMode;

        if (loopMode == -2) {
            repeatsLeft = 1;

            if (currentSequence.paletted) {
                repeatsLeft = -1;
            }
        }

        frameTime = 0;
    }

    /**
     * True once the play count reaches zero; never for looping sprites.
     */
    public final boolean isFinished() {
        return repeatsLeft == 0 ? true : false;
    }

    public final int getOffsetX() {
        return currentSequence.offsetX;
    }

    public final int getOffsetY() {
        return currentSequence.offsetY;
    }

    public final int getWidth() {
        return currentSequence.width;
    }

    public final int getHeight() {
        return currentSequence.height;
    }

    /**
     * Drops one reference per use, then evicts every loaded slot in the whole cache whose count is
     * zero, marking its key -1 so cacheImage can reuse it; slots still waiting on a load stay.
     * Setting frames to null makes a second call do nothing.
     */
    public final void release() {
        if (this.frames != null) {
            for (int i = this.frames.length; --i >= 0;) {
                adjustImageRefs(this.frames[i], -1);
            }

            for (int j = imageCache.size(); --j >= 0;) {
                if (imageRefCounts[j] == 0
                        && getCachedImage(j) != null) {
                    imageCache.setElementAt(null, j);
                    imageKeys[j] = -1;
                }
            }

            frames = null;
        }
    }

    /**
     * Must run before any paletted image is decoded. Resource 458759 is a list of 4-byte
     * big-endian resource ids, one per table; each listed resource holds RGB byte triples, which
     * become opaque colours.
     */
    public static void initColorTables() {
        byte[] packed = GameUtil.loadData(458759);
        colorTables = new int[packed.length >> 2][];
        int offset = 0;

        for (int i = 0; i < colorTables.length; ++i) {
            int id = (packed[offset++] << 24)
                    | (packed[offset++] & 255) << 16
                    | (packed[offset++] & 255) << 8
                    | packed[offset++] & 255;
            byte[] colorData = GameUtil.loadData(id);
            colorTables[i] = new int[colorData.length / 3];

            for (int j = colorTables[i].length; --j >= 0;) {
                int red = (colorData[j * 3] & 255) << 16;
                int green = (colorData[j * 3 + 1] & 255) << 8;
                int blue = colorData[j * 3 + 2] & 255;
                colorTables[i][j] = -16777216 | red | green | blue;
            }

            // Index 0 becomes fully transparent, so palette index 0 draws nothing.
            colorTables[i][0] = 0;
        }
    }

    /**
     * Lets the pending queue be replayed from its first, lowest-id entry.
     */
    public static void resetPendingCursor() {
        pendingCursor = 0;
    }

    public static SpriteFrames createData(int frameId, boolean skipCursorReset) {
        // The cursor reset happens before the SpriteFrames constructor runs, unless the caller
        // asks to keep the cursor.
        if (!skipCursorReset) {
            pendingCursor = 0;
        }

        return new SpriteFrames(frameId, skipCursorReset);
    }

    public static SpriteFrames[] createDataArray(int[] frameIds) {
        SpriteFrames[] array = new SpriteFrames[frameIds.length];

        for (int i = 0; i < array.length; ++i) {
            array[i] = createData(frameIds[i], false);
        }

        return array;
    }

    /**
     * Header: the high nibble of byte 0 picks the scale (nibble 1 gives 2048, double size), bytes
     * 1-4 are the big-endian id of the pixel data and byte 5 is its format code. An id of -1
     * returns null.
     */
    public static Image loadImage(int id) {
        Image image = null;

        if (id != -1) {
            byte[] data = GameUtil.loadData(id);
            int depth = (data[0] & 255) >> 4;
            int scale = 1024 * (depth + 1);
            int resId = data[1] << 24
                    | (data[2] & 255) << 16
                    | (data[3] & 255) << 8
                    | data[4] & 255;
            int format = data[5] & 255;
            image = decodeImage(resId, format, 0, scale);
        }

        return image;
    }

    /**
     * Finds or creates the slot for a (resId, format, scale) key and writes the slot to result[0]
     * and userData to result[1]. colorKey is the format code passed to decodeImage, and scale is a
     * whole multiple that becomes scale*1024 when decoding.
     */
    public static void cacheImage(int resId, int colorKey, int userData,
            int scale, boolean loadNow, int[] result) {
        result[1] = 0;
        // Scale packed as a short key: scale 2 gives 256, scale 1 gives 0.
        int paramKey = scale - 1 << 8;
        int cacheSlot = findCachedImage(resId, colorKey, paramKey);

        if (cacheSlot == -1) {
            // A slot freed by release is reused before a new one is appended.
            if ((cacheSlot = findCachedImage(-1, 0, 0)) == -1) {
                // When appending would run past the parallel arrays, all four double together; the
                // Vector grows on its own.
                if ((cacheSlot = imageCache.size()) == imageKeys.length) {
                    int[] newKeys = new int[cacheSlot << 1];
                    byte[] newFlags = new byte[cacheSlot << 1];
                    short[] newRefs = new short[cacheSlot << 1];
                    short[] newParams = new short[cacheSlot << 1];
                    System.arraycopy(imageKeys, 0, newKeys, 0, cacheSlot);
                    System.arraycopy(imageFlags, 0, newFlags, 0, cacheSlot);
                    System.arraycopy(imageRefCounts, 0, newRefs, 0, cacheSlot);
                    System.arraycopy(imageParams, 0, newParams, 0, cacheSlot);
                    imageKeys = newKeys;
                    imageFlags = newFlags;
                    imageRefCounts = newRefs;
                    imageParams = newParams;
                }

                imageRefCounts[cacheSlot] = 0;
            }

            imageKeys[cacheSlot] = resId;
            imageFlags[cacheSlot] = (byte) colorKey;
            imageParams[cacheSlot] = (short) paramKey;

            // Appending needs a placeholder so setElementAt can target the slot.
            if (cacheSlot == imageCache.size()) {
                imageCache.addElement(null);
            }

            // An immediate load uses transform 0.
            if (loadNow) {
                Image image = decodeImage(resId, colorKey, 0, scale * 1024);
                imageCache.setElementAt(image, cacheSlot);
            } else {
                if (pendingEntries == null) {
                    // The first allocation holds 555 entries of five ints: 555 + 555*4 = 2775.
                    int idx = 555;
                    idx += idx << 2;
                    pendingEntries = new int[idx];
                }

                int dst = pendingCount * 5;

                if (dst == pendingEntries.length) {
                    int[] newEntries = new int[pendingEntries.length << 1];
                    System.arraycopy(pendingEntries, 0, newEntries, 0, dst);
                    pendingEntries = newEntries;
                }

                pendingEntries[dst++] = cacheSlot;
                pendingEntries[dst++] = resId;
                pendingEntries[dst++] = colorKey;
                pendingEntries[dst++] = 0;
                pendingEntries[dst++] = scale;
                ++pendingCount;

                // dst points at the new entry again.
                dst -= 5;

                // keep the pending entries sorted by resource id
                while (dst > 0 && pendingEntries[dst + 1] < pendingEntries[dst + 1 - 5]) {
                    int[] entries = pendingEntries;
                    int count = 5;
                    int prev = dst - 5;
                    int curr = dst;
                    int[] swapArray = entries;

                    while (--count >= 0) {
                        int temp = swapArray[curr];
                        swapArray[curr++] = swapArray[prev];
                        swapArray[prev++] = temp;
                    }

                    dst -= 5;
                }
            }
        }

        // A cache hit returns the existing slot without queueing anything.
        result[0] = cacheSlot;
        result[1] = userData;
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Loads one queued entry per call, so callers can spread loading over getPendingCount calls; a
     * slot that already holds an image is skipped. Entries must be queued and the cursor must be
     * below pendingCount.
     */
    public static void loadNextPending() {
        int entryIdx = pendingCursor * 5;
        int cacheSlot = pendingEntries[entryIdx++];
        Image image = getCachedImage(cacheSlot);

        if (image == null) {
            int resId = pendingEntries[entryIdx++];
            int format = pendingEntries[entryIdx++];
            int paramKey = pendingEntries[entryIdx++];
            int scale = pendingEntries[entryIdx];
            Image loadedImage = decodeImage(resId, format, paramKey, scale * 1024);
            imageCache.setElementAt(loadedImage, cacheSlot);
        }

        ++pendingCursor;

        // After the last entry the queue is dropped and both counters return to zero.
        if (pendingCursor == pendingCount) {
            pendingEntries = null;
            pendingCursor = 0;
            pendingCount = 0;
        }
    }

    /**
     * Format 253 goes straight to GameUtil.loadImage. Otherwise the first two bytes are the
     * big-endian width. Codes below 254 use one palette byte per pixel after a 10-byte header; 254
     * is 3-byte RGB and higher codes take 4 bytes after a 2-byte header. Example: width 16 and 514
     * bytes at code 255 give height (514-2)/16/4 = 8.
     */
    private static Image decodeImage(int resourceId, int formatCode,
            int transform, int scale) {
        byte[] rawData = null;
        Image image = null;

        if (formatCode == 253) {
            image = GameUtil.loadImage(resourceId);
        } else {
            rawData = GameUtil.loadData(resourceId);
            int width = rawData[0] << 8 | rawData[1] & 255;
            int height;

            if (formatCode < 254) {
                height = (rawData.length - 10) / width;
                image = buildImage(colorTables[formatCode], rawData,
                        width, height, -1, 10, transform, scale);
            } else {
                int bytesPerPixel = formatCode == 254 ? 3 : 4;
                height = (rawData.length - 2) / width / bytesPerPixel;
                image = buildImage(null, rawData, width, height,
                        formatCode, 2, transform, scale);
            }
        }

        return image;
    }

    /**
     * formatCode -1 marks paletted data. Scaling is nearest-neighbour with 1024 as 1:1: each
     * output pixel reads source (x*1024/scale, y*1024/scale). Example: scale 2048 and width 10
     * give 20 columns, and output column 5 reads source column 2.
     */
    private static Image buildImage(int[] colorTable, byte[] data,
            int width, int height, int formatCode, int dataOffset,
            int transform, int scale) {
        int bpp = 4;

        if (formatCode == -1) {
            bpp = 1;
        } else if (formatCode == 254) {
            bpp = 3;
        }

        int actualWidth = width * scale >> 10;
        // Each side is at least one pixel, even when scaling down rounds to zero.
        actualWidth = actualWidth > 0 ? actualWidth : 1;
        int actualHeight = height * scale >> 10;
        actualHeight = actualHeight > 0 ? actualHeight : 1;
        int rowStride = width;
        int[] pixels = new int[actualWidth * actualHeight];
        int pixelIdx = 0;

        for (int y = 0; y < actualHeight; ++y) {
            int srcY = y;

            if (scale != 1024) {
                srcY = (srcY << 10) / scale;
            }

            int rowOffset = rowStride * bpp * srcY + dataOffset;

            // Unscaled paletted rows are copied straight through the palette.
            if (formatCode == -1 && scale == 1024) {
                int pos = rowOffset;

                for (int remaining = actualWidth;
                        --remaining >= 0; pixels[pixelIdx++] =
                        colorTable[data[pos++] & 255]) {
                    ;
                }
            } else {
                for (int x = 0; x < actualWidth; ++x) {
                    int srcX = x;

                    if (scale != 1024) {
                        srcX = (srcX << 10) / scale;
                    }

                    int pos = rowOffset + srcX * bpp;

                    if (formatCode == -1) {
                        pixels[pixelIdx++] = colorTable[data[pos] & 255];
                    } else {
                        int red = (data[pos] & 255) << 16;
                        int green = (data[++pos] & 255) << 8;
                        int blue = data[++pos] & 255;

                        // Only code 255 reads an alpha byte; 254 pixels keep alpha 0 and are
                        // created without alpha processing below, which Image.createRGBImage
                        // treats as fully opaque.
                        if (formatCode == 255) {
                            int alpha = (data[++pos] & 255) << 24;
                            pixels[pixelIdx++] = alpha | red | green | blue;
                        } else {
                            pixels[pixelIdx++] = red | green | blue;
                        }
                    }
                }
            }
        }

        transformPixels(pixels, actualWidth, actualHeight, transform);

        return Image.createRGBImage(pixels, actualWidth, actualHeight,
                formatCode != 254);
    }

    /**
     * Works in place. Mode 0 does nothing, both low bits set reverses the whole array (a half
     * turn), bit 0 alone mirrors each row, and any other nonzero mode flips rows top to bottom.
     */
    private static void transformPixels(int[] pixels, int width,
            int height, int mode) {
        if (mode != 0) {
            int i;

            if ((mode & 3) == 3) {
                int halfLength = width * height >> 1;
                int pixelLength = width * height;
                int swapIdx = 0;
                int oppositeIdx = pixelLength - 1;

                // Swapping from both ends until they meet reverses the pixel order; for an odd
                // count the middle pixel stays.
                while (oppositeIdx >= halfLength) {
                    int temp = pixels[oppositeIdx];
                    pixels[oppositeIdx--] = pixels[swapIdx];
                    pixels[swapIdx++] = temp;
                }
            } else if ((mode & 1) != 0) {
                int halfWidth = width >> 1;
                i = 0;

                // Example width 5: swaps 0 with 4 and 1 with 3, leaves 2, then i = 2 + 5 - 2 = 5,
                // the next row's start.
                while (--height >= 0) {
                    int rightIdx = i + width - 1;
                    int halfEnd = i + halfWidth;

                    while (i < halfEnd) {
                        int temp = pixels[i];
                        pixels[i++] = pixels[rightIdx];
                        pixels[rightIdx--] = temp;
                    }

                    i = i + width - halfWidth;
                }
            } else {
                // Each column swaps pixel pairs from top and bottom, moving inward for height/2
                // rows; an odd middle row stays.
                int bottomOffset = (height - 1) * width;
                int halfHeight = (height >> 1) * width;

                for (i = width; --i >= 0;) {
                    int topIdx = i;
                    int bottomIdx = bottomOffset + i;
                    int topEnd = topIdx + halfHeight;

                    for (; topIdx < topEnd; bottomIdx -= width) {
                        int temp = pixels[topIdx];
                        pixels[topIdx] = pixels[bottomIdx];
                        pixels[bottomIdx] = temp;
                        topIdx += width;
                    }
                }
            }
        }
    }

    /**
     * Only frames whose flag is not 255 and references of kind 1 count; ref[3], read unsigned, is
     * the slot. Counts never go below zero.
     */
    private static void adjustImageRefs(SpriteFrames frameData, int delta) {
        if (frameData != null) {
            short[][] imageRefs = null;

            for (int i = frameData.frames.length; --i >= 0;) {
                if (frameData.frameFlags[i] != 255) {
                    imageRefs = (short[][]) frameData.frames[i][1];

                    for (int j = imageRefs.length; --j >= 0;) {
                        short[] ref = imageRefs[j];

                        if (ref[0] == 1) {
                            int slot = ref[3] & '\uffff';
                            int newCount = imageRefCounts[slot] + delta;

                            if (newCount < 0) {
                                newCount = 0;
                            }

                            imageRefCounts[slot] = (short) newCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the newest slot first. resId -1 matches any free slot regardless of the other keys;
     * otherwise the format byte, read unsigned, and the packed scale key must both match.
     */
    private static int findCachedImage(int resId, int colorKey, int paramKey) {
        int i = imageCache.size();

        while (--i >= 0) {
            if (imageKeys[i] == resId) {
                if (resId == -1
                        || colorKey == (imageFlags[i] & 255)
                                && paramKey == imageParams[i]) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Integer interpolation with division truncating toward zero. Example: 200 to 100 at 30 of 100
     * gives 200 + (-3000)/100 = 170.
     */
    private static int lerp(int start, int end, int elapsed, int duration) {
        return start + (end - start) * elapsed / duration;
    }

    /**
     * The slot is masked to 16 bits, so short values from frame references read as 0 to 65535.
     */
    public static Image getCachedImage(int slot) {
        return (Image) imageCache.elementAt(slot & '\uffff');
    }

    /**
     * Runs a midpoint circle on the larger side's radius, scales the other axis in 16.16 fixed
     * point, and records a half-span per row; each recorded row is then drawn as a one-pixel-high
     * rectangle. Example: width 10, height 6 gives radius 5 and row scale 39321, about 0.6.
     */
    public static void fillEllipse(Graphics graphics, int x, int y, int width,
            int height) {
        if (width > 0 && height > 0) {
            int radius = width >> 1;
            int scaleX1 = 65536;
            int scaleY1 = (height << 16) / width;

            if (height > width) {
                radius = height >> 1;
                scaleX1 = (width << 16) / height;
                scaleY1 = 65536;
            }

            int rowCount = height + 1;

            if (scanlineTable == null || rowCount > scanlineTable.length) {
                // 20% headroom lets slightly taller ellipses reuse the buffer.
                scanlineTable = new int[rowCount * 12 / 10];
            }

            for (int i = 0; i < rowCount; ++i) {
                // -1 marks rows the circle steps never reach, and such rows are skipped when
                // drawing.
                scanlineTable[i] = -1;
            }

            int errorAccum = 1 - radius;
            int deltaX = 1;
            int deltaY = -radius << 1;
            int cornerX = 0;
            int cornerY = radius;

            while (cornerX < cornerY) {
                if (errorAccum >= 0) {
                    --cornerY;
                    deltaY += 2;
                    errorAccum += deltaY;
                }

                ++cornerX;
                deltaX += 2;
                errorAccum += deltaX;
                // Each step sets the four symmetric rows; later writes to the same row overwrite
                // earlier ones.
                scanlineTable[(radius - cornerY) * scaleY1 >> 16] = cornerX;
                scanlineTable[(radius + cornerY) * scaleY1 >> 16] = cornerX;
                scanlineTable[(radius - cornerX) * scaleY1 >> 16] = cornerY;
                scanlineTable[(radius + cornerX) * scaleY1 >> 16] = cornerY;
            }

            // The middle row spans the full radius.
            scanlineTable[radius * scaleY1 >> 16] = radius;
            // Odd widths get one extra pixel on the right, so the span covers the full width.
            int widthExcess = width & 1;

            for (int row = 0; row < height; ++row) {
                int halfSpan = scanlineTable[row];

                if (halfSpan != -1) {
                    int left = (radius - halfSpan) * scaleX1 >> 16;
                    int right = (radius + halfSpan) * scaleX1 >> 16;
                    graphics.fillRect(x + left, y + row, right + widthExcess - left, 1);
                }
            }
        }
    }

    /**
     * Angles use 65536 units per turn: the high byte indexes the table and the low byte
     * interpolates to the next entry, with 32768 meaning one. Example: 16384 is index 64 with no
     * fraction and gives 32768. Negative angles wrap through the & 255 masks.
     */
    public static final int sinLookup(int angle) {
        if (sineTable == null) {
            sineTable = new int[256];
            int sinValue = 0;
            int scale = 32768;
            int i;

            // The two values update each other in turn, stepping the sine through the first
            // quarter.
            for (i = 0; i < 64; ++i) {
                sineTable[i] = sinValue;
                scale -= sinValue * 804 >> 15;
                sinValue += scale * 804 >> 15;
            }

            // Index 64, the quarter turn, is set to exactly 32768.
            sineTable[i++] = 32768;

            // The second quarter mirrors the first: entry i copies entry 128 - i, so entry 128
            // gets 0.
            for (; i <= 128; ++i) {
                sineTable[i] = sineTable[64 - (i - 64)];
            }

            // The second half is the first half negated.
            for (; i < 256; ++i) {
                sineTable[i] = -sineTable[i - 128];
            }
        }

        int fraction = angle & 255;
        int tableIdx = angle >> 8;
        return (sineTable[tableIdx + 1 & 255] * fraction
                + sineTable[tableIdx & 255] * (256 - fraction)) >> 8;
    }

    public static final int cosLookup(int angle) {
        // A quarter turn (16384) ahead of sine.
        return sinLookup(angle + 16384);
    }

    public static final int cosDegrees(int degrees) {
        // Degrees map to lookup units by *65536/360, so 90 gives 16384; the result is then passed
        // with 32768 to GameUtil.fixedDiv.
        return GameUtil.fixedDiv(cosLookup((degrees << 8 << 8) / 360), 32768);
    }

    public static final int sinDegrees(int degrees) {
        return GameUtil.fixedDiv(sinLookup((degrees << 8 << 8) / 360), 32768);
    }
}
