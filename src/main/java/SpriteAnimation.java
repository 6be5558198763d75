/*
 * Plays one of several frame sequences, tracking the current frame and the time spent in it, and
 * draws that frame at a given point. Draw settings such as colour, alpha, scale and skew are
 * static and shared by every instance. When any of them differs from its neutral value, draw
 * renders through a pooled RotatableSprite instead of drawing the frames directly. Construction
 * counts each sequence up in ImageCache and release counts it down. A caller picks a sequence with
 * setSequence, moves time forward with advance or skipAhead, and then calls draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
  {

  // ---- playback state per animation ----
  private SpriteFrames[] frames;         // one SpriteFrames per animation sequence
  /**
   * Always one element of frames, and getIndex finds it by identity, so it must be set from that
   * array.
   */
  private SpriteFrames   currentFrame;   // sequence currently playing
  private int      frameIndex;     // current frame within sequence
  private int      frameTime;      // ms elapsed in current frame
  private boolean  looping;
  /**
   * -2 takes the play count from the sequence's reversed flag, -1 loops without end, and a
   * positive value plays that many times; setFrameIndex copies it into direction.
   */
  private int      playMode;
  /**
   * Only positive values count down, so -1 never reaches 0.
   */
  private int      direction;      // plays left; -1 = endless, 0 = finished

  // ---- shared draw state ----
  private static int     defaultColor = 0xFF808080;
  /**
   * A nonzero value forces the transformed path, and draw hands it to the RotatableSprite's angle
   * field.
   */
  private static int     alpha        = 0;
  /**
   * 1024 is the neutral value that keeps draw on the direct path.
   */
  private static int     scaleX       = 1024;
  private static int     scaleY       = 1024;
  private static int     rotation     = 0;
  /**
   * Skew only counts as a transform above 1 and is passed on as the sprite's blurX and blurY.
   */
  private static int     skewX        = 0;
  private static int     skewY        = 0;
  private static boolean mirrored     = false;

  // ---- pool of RotatableSprites reused across draw calls ----
  private static Vector  pool;
  /**
   * Number of nested transformed draws in progress; it indexes pool so a nested draw gets its own
   * RotatableSprite and leaves the outer one's buffer alone.
   */
  private static int     depth;

  static
    {
    resetDefaults();
    }

  private SpriteAnimation(SpriteFrames[] aSprite)
    {
    setFrames(aSprite, -2); // -2 = play count depends on the sprite's reversed flag
    }

  public SpriteAnimation(SpriteFrames aSprite)
    {
    this(new SpriteFrames[]{ aSprite });
    }

  public SpriteAnimation(SpriteFrames[] aSprites, boolean loop)
    {
    setFrames(aSprites, loop ? -1 : 1);
    }

  public SpriteAnimation(SpriteFrames aSprite, boolean loop)
    {
    this(new SpriteFrames[]{ aSprite }, loop);
    }

  public SpriteAnimation()
    {
    }

  /**
   * Creates a new animation over the same sprites and play mode.
   */
  public final SpriteAnimation copy()
    {
    // The sprites are shared, but the new instance counts them up again, so each copy needs its
    // own release. A play mode other than -2 or -1 comes back as 1.
    if (playMode == -2)
      return new SpriteAnimation(frames);
    else
      return new SpriteAnimation(frames, playMode == -1);
    }

  private void setFrames(SpriteFrames[] aFrames, int aPlayMode)
    {
    // Counts down the old sprites before the new ones are counted up.
    if (frames != null)
      release();
    frames = aFrames;
    int i = aFrames.length;
    while (--i >= 0)
      ImageCache.adjustSpriteCounters(aFrames[i], 1);
    // Every new animation starts on sequence 0 with looping on.
    setSequence(0, aPlayMode, true);
    }

  public final int getFrameCount()
    {
    return currentFrame.parts.length;
    }

  public final int getTotalDuration()
    {
    SpriteFrames s = currentFrame;
    int last = s.durations.length - 1;
    // If frameStart(last) is 300 and the last duration is 50, the result is 350.
    return s.frameStart(last) + s.durations[last];
    }

  /**
   * Returns elapsed time in ms since the start of the current sequence.
   */
  private int getElapsedTime()
    {
    return currentFrame.frameStart(frameIndex) + frameTime;
    }

  /**
   * Returns the Bounds records for the current sequence+frame.
   */
  public final Bounds[] getCurrentParts()
    {
    SpriteFrames s = currentFrame;
    int fi = frameIndex;
    return s.parts[fi].records;
    }

  /**
   * Finds a Bounds part by ID in the current frame, or null if not found.
   */
  public final Bounds findPartById(int aId)
    {
    SpriteFrames s = currentFrame;
    int fi = frameIndex;
    // Searches from the end, so if several records share an ID, the one with the highest index
    // wins.
    BinaryBlockReader frame = s.parts[fi];
    int i = frame.records.length;
    while (--i >= 0)
      {
      if (frame.records[i].id == aId)
        return frame.records[i];
      }
    return null;
    }

  public final void skipAhead(int duration)
    {
    setFrameIndex(0);
    boolean wasLooping = looping;
    // With looping off, leftover time carries across frames, so one call can cross many frames;
    // the flag is restored afterwards.
    looping = false;
    advance(duration);
    looping = wasLooping;
    }

  public final void advance(int deltaMs)
    {
    SpriteFrames s = currentFrame;
    int fi = frameIndex;
    int currentDuration = s.durations[fi];

    // Example with durations {100,100}, direction 1 and a delta of 250: frameTime goes 250, then
    // 150 on frame 1, then 50 at the wrap. The wrap drops direction to 0, so playback clamps on
    // frame 1 with frameTime 99.
    for (frameTime += deltaMs; frameTime >= currentDuration; currentDuration = currentFrame.durations[frameIndex])
      {
      frameTime -= currentDuration;
      // Dropping the remainder means a looping animation moves at most one frame per call, unless
      // a frame lasts zero ms.
      if (looping)
        frameTime = 0;
      int count = currentFrame.parts.length;
      frameIndex++;
      if (frameIndex >= count)
        {
        if (direction > 0)
          --direction;
        frameIndex = 0;
        if (direction == 0)
          {
          // Holding frameTime one below the duration stops the loop. A later advance wraps again
          // and clamps again, so a finished animation stays on its last frame.
          frameIndex = count - 1;
          frameTime = currentDuration - 1;
          return;
          }
        }
      }
    }

  public final void draw(Graphics canvas, int dx, int dy)
    {
    int localDefaultColor = defaultColor;
    int localAlpha = alpha;
    int localScaleX = scaleX;
    int localScaleY = scaleY;
    // Read before any static setting changes.
    int elapsed = getElapsedTime();

    // Resolve animated colour for this frame.
    if (localDefaultColor == 0xFF808080)
      {
      SpriteFrames s = currentFrame;

      int i = frameIndex + 1;
      if (i == s.parts.length)
        {
        i = 0;
        if (direction == 0)
          i = frameIndex;
        }

      int fi = frameIndex;
      int c1 = s.frameColors[fi];
      int c2 = s.frameColors[i];

      if (c1 == c2)
        localDefaultColor = c1;
      else
        {
        fi = frameIndex;
        int dur = s.durations[fi];
        localDefaultColor = ImageCache.blendColor(c1, c2, frameTime, dur);
        }
      }

    boolean needsTransform = localDefaultColor != 0xFF808080 || localAlpha != 0
      || localScaleX != 1024 || localScaleY != 1024
      || rotation != 0 || skewX > 1 || skewY > 1;

    if (!needsTransform)
      {
      currentFrame.draw(canvas, dx, dy, elapsed);
      }
    else
      {
      // The resolved values go into the statics so the nested frame draw and applyColor see them;
      // the outer values come back at the end.
      int savedColor = defaultColor;
      int outerAlpha = alpha;
      int outerScaleX = scaleX;
      int outerScaleY = scaleY;
      defaultColor = localDefaultColor;
      alpha = localAlpha;
      scaleX = localScaleX;
      scaleY = localScaleY;

      // If the resolved colour's top byte is zero, nothing is drawn on this path.
      if ((defaultColor & 0xFF000000) != 0)
        {
        RotatableSprite rotSprite;
        // The pool grows by one RotatableSprite for each new nesting depth and reuses it
        // afterwards.
        if (pool != null && depth < pool.size())
          rotSprite = (RotatableSprite) pool.elementAt(depth);
        else
          {
          if (pool == null)
            pool = new Vector();

          rotSprite = new RotatableSprite();
          pool.addElement(rotSprite);
          }

        SpriteFrames s = currentFrame;

        int relW = s.width;
        int relH = s.height;
        int relX = s.offsetX;
        int relY = s.offsetY;

        rotSprite.smooth = mirrored;

        Image sourceImage = null;

        // A frame made of a single image command is rendered from that image directly.
        short[][] cmds = currentFrame.parts[frameIndex].commands;
        // A lone command of type 1 carries an x and y offset, an image id and a transform
        // (cmd[4]), so the image is used as the buffer source.
        if (cmds.length == 1)
          {
          short[] cmd = cmds[0];
          if (cmd[0] == 1)
            {
            relX -= cmd[1];
            relY -= cmd[2];
            sourceImage = ImageCache.getImage(cmd[3]);
            rotSprite.prepare(sourceImage.getWidth(), sourceImage.getHeight(), relX, relY, false);
            rotSprite.sourceImage = sourceImage;
            }
          }

        if (sourceImage == null)
          {
          rotSprite.prepare(relW, relH, relX, relY, true);

          int savedLocalDefaultColor = defaultColor;
          int savedAlpha = alpha;
          int savedScaleX = scaleX;
          int savedScaleY = scaleY;
          int savedRotation = rotation;
          int savedSkewX = skewX;
          int savedSkewY = skewY;

          boolean poolPushed = ImageCache.frameHasTimer(currentFrame, frameIndex);
          if (poolPushed)
            {
            depth++;
            boolean wasMirrored = mirrored;
            resetDefaults();
            mirrored = wasMirrored;
            }

          int subElapsed = getElapsedTime();

          currentFrame.draw(rotSprite.bufferGraphics, relX, relY, subElapsed);

          if (poolPushed)
            {
            defaultColor = savedLocalDefaultColor;
            alpha = savedAlpha;
            scaleX = savedScaleX;
            scaleY = savedScaleY;
            rotation = savedRotation;
            skewX = savedSkewX;
            skewY = savedSkewY;
            --depth;
            }
          }

        rotSprite.applyColor(defaultColor);
        // applyColor reads the image into pixelBuffers[0], so the image's transform comes after it.
        if (sourceImage != null)
          ImageCache.transformPixels(rotSprite.pixelBuffers[0], rotSprite.width, rotSprite.height, cmds[0][4]);
        // Read after the nested restore, so these values are the caller's settings.
        rotSprite.angle = alpha;
        rotSprite.scaleX = scaleX;
        rotSprite.scaleY = scaleY;

        int sx = skewX;

        int sy = skewY;
        if (sx != rotSprite.blurX || sy != rotSprite.blurY)
          {
          rotSprite.blurX = sx;
          rotSprite.blurY = sy;
          }

        rotSprite.draw(canvas, null, 0, dx, dy);
        }

      // Rotation and skew are not written on this path, so they need no restore.
      scaleY = outerScaleY;
      scaleX = outerScaleX;
      alpha = outerAlpha;
      defaultColor = savedColor;
      }
    }

  public final void setSequence(int index, int mode, boolean forceLoop)
    {
    // The index is not range-checked. Mode is kept in playMode, so copy and later setFrameIndex
    // calls reuse it.
    currentFrame = frames[index];
    playMode = mode;
    looping = forceLoop;
    setFrameIndex(0);
    }

  public final int getIndex()
    {
    int i = 0;
    // Has no bound and depends on currentFrame being in frames.
    while (currentFrame != frames[i])
      {
      i++;
      }
    return i;
    }

  public final int getSequenceCount()
    {
    return frames.length;
    }

  public final void setFrameIndex(int aIndex)
    {
    frameIndex = aIndex;
    direction = playMode;
    // A reversed sequence loops without end; any other sequence plays once.
    if (playMode == -2)
      {
      direction = 1;
      if (currentFrame.reversed)
        direction = -1;
      }
    frameTime = 0;
    }

  public final boolean isFinished()
    {
    if (direction == 0)
      return true;
    else
      return false;
    }

  public final int getOffsetX()
    {
    return currentFrame.offsetX;
    }

  public final int getOffsetY()
    {
    return currentFrame.offsetY;
    }

  public final int getBoundsWidth()
    {
    return currentFrame.width;
    }

  public final int getBoundsHeight()
    {
    return currentFrame.height;
    }

  /**
   * Releases all sprite pointers and sprites referenced by this object from the ImageCache.
   */
  public final void release()
    {
    // frames is cleared afterwards, so a second call does nothing.
    if (frames != null)
      {
      int i = frames.length;
      while (--i >= 0)
        ImageCache.adjustSpriteCounters(frames[i], -1);
      ImageCache.removeUnusedImages();
      frames = null;
      }
    }

  // --- Static setters/getters ---

  public static void setDefaultColor(int aColor)
    {
    // Any value but 0xFF808080 overrides the per-frame colours of every animation drawn until it
    // is reset.
    defaultColor = aColor;
    }

  public static boolean isMirrored()
    {
    return mirrored;
    }

  private static void resetDefaults()
    {
    defaultColor = 0xFF808080;
    alpha = 0;
    scaleX = 1024;
    scaleY = 1024;
    rotation = 0;
    skewX = 0;
    skewY = 0;
    mirrored = false;
    }
  }
