/*
 * Full-screen game canvas that links the game midlet to the device. Key callbacks queue events
 * that processKeys later hands to the midlet, pointer taps go either to the soft-key actions or to
 * the midlet, and paint draws a two-label soft-key bar under the midlet's own frame. It also reads
 * packed archives bundled as class-path resources: a packed id's high 16 bits pick the archive and
 * its low 16 bits pick a record, which is then decoded into strings, images, data streams or MIDI
 * players. Save data goes to record stores. All state is static, so init must run first to create
 * the canvas, and loadData must run before any soft-key or label call because it creates the
 * strings table and clears both soft keys.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registered as the PlayerListener of each player that createPlayer builds.
 */
public final class AppCanvas extends GameCanvas implements PlayerListener {

  public AppCanvas() {
    // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated instead of
    // suppressing them for key-state polling.
    super(false);
    setFullScreenMode(true);
    // Each queue starts with room for five codes, and a count of -1 marks it empty, so a count is
    // always the index of the last stored code.
    heldKeys = new int[5];
    pressedKeys = new int[5];
    releasedKeys = new int[5];
    repeatedKeys = new int[5];
    heldCount = -1;
    pressedCount = -1;
    releasedCount = -1;
    repeatedCount = -1;
  }

  /**
   * Right edge of the left soft key's tap zone, recomputed on each paint; pointerPressed treats
   * any x below it as a left-key tap.
   */
  private static int leftLabelWidth;

  /**
   * Left edge of the right soft key's tap zone, also set by paint; any x above it counts as a
   * right-key tap.
   */
  private static int rightLabelWidth;

  private static GameMidlet app;

  private static boolean showing;

  /**
   * Set by showCanvas so that the next showNotify skips the midlet's startApp.
   */
  private static boolean skipPause;

  /**
   * Action key bound to the left label, or -1 when the slot is empty; paint, taps and key -6 all
   * test for -1.
   */
  private static int leftKey;

  private static String leftLabel;

  /**
   * Cached priority of the key now on the left, which setSoftKey compares against when a new key
   * asks for a slot.
   */
  private static int leftPriority;

  private static int rightKey;

  private static String rightLabel;

  private static int rightPriority;

  /**
   * Created by loadData. Keys are Integers tagged in their top byte: untagged entries hold the
   * string id, 16777216 the label text and 50331648 the priority, as written by cacheEntry.
   */
  private static Hashtable strings;

  private static Font font;

  /**
   * True only while repaintNow runs, so paint draws nothing for repaints the system triggers on
   * its own.
   */
  private static boolean painting;

  private static int softKeyBarHeight;

  // -------------------------------------------------------------------
  // Internal state
  // -------------------------------------------------------------------

  private static AppCanvas instance;

  // -------------------------------------------------------------------
  // Key event tracking
  // -------------------------------------------------------------------

  private static int[] heldKeys;

  /**
   * Index of the last held key, or -1 when no key is held.
   */
  private static int heldCount;

  private static int[] pressedKeys;

  private static int pressedCount;

  private static int[] releasedKeys;

  private static int releasedCount;

  private static int[] repeatedKeys;

  private static int repeatedCount;

  /**
   * Set by the callbacks and cleared by processKeys once that queue has been dispatched.
   */
  private static boolean pressedPending = false;

  private static boolean releasedPending = false;

  private static boolean repeatPending = false;

  // -------------------------------------------------------------------
  // Audio state
  // -------------------------------------------------------------------

  private static final String[] MIME_TYPES = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

  static {
    final String[] fileExtensions = { ".mid", ".wav", ".amr", ".mp3" };
  }

  private static javax.microedition.media.Player player;

  /**
   * Packed id of the current music, kept so setVolume can rebuild a closed player; resetMusic sets
   * it to -1.
   */
  private static int playingId;

  /**
   * Volume step, where 0 means sound off; every VolumeControl level is this value times 20.
   */
  private static int volume;

  private static int playingLoops;

  // -------------------------------------------------------------------
  // Resource / record cache
  // -------------------------------------------------------------------

  private static String resourceName;

  /**
   * Bytes of the single archive currently cached, named by resourceName; offsets stored in the
   * archive index straight into this array.
   */
  private static byte[] resourceData;

  /**
   * Active language; it picks the l<N>_<B> string archives and the name used for override lookups.
   */
  private static int languageIndex;

  private static String[] languageNames;

  private static String[][] languageTable;

  private static String[] appProps;

  /**
   * Maps a language name plus a packed id to a replacement packed id; null turns overrides off.
   */
  private static Hashtable recordIndex;

  // -------------------------------------------------------------------
  // Misc
  // -------------------------------------------------------------------

  private static boolean mute;

  private static Countdown overlay;

  // -------------------------------------------------------------------
  // Input
  // -------------------------------------------------------------------

  public final void pointerPressed(final int x, final int y) {
    try {
      flushKeys(3);
      // A tap below the top of the soft-key bar fires the left or right action with mode 3, the
      // same mode processKeys uses for soft keys; a tap between the two zones does nothing.
      if (y > getSoftKeyTop()) {
        // The zones come from the last paint. On a 240-pixel-wide screen the left zone reaches
        // from x 80 to x 120 depending on the label width, and the right zone starts above x 160.
        final boolean hitLeft = x < leftLabelWidth;
        final boolean hitRight = x > rightLabelWidth;
        if ((leftKey != -1) && hitLeft) {
          app.onKey(leftKey, 3);
        } else if ((rightKey != -1) && hitRight) {
          app.onKey(rightKey, 3);
        }
      } else {
        // Mode 0 is a press; pointerReleased sends 1 and pointerDragged sends 2, matching the key
        // modes of processKeys.
        app.onPointer(x, y, 0);
      }
    } catch (final Exception ignored) {
    }
  }

  public final void pointerDragged(final int x, final int y) {
    try {
      app.onPointer(x, y, 2);
    } catch (final Exception ignored) {
    }
  }

  public final void pointerReleased(final int x, final int y) {
    try {
      app.onPointer(x, y, 1);
    } catch (final Exception ignored) {
    }
  }

  protected final void keyPressed(final int keyCode) {
    // The held list grows one slot at a time, so unlike the fixed five-slot event queues it never
    // drops a key.
    if (++heldCount >= heldKeys.length) {
      final int[] old = heldKeys;
      heldKeys = new int[old.length + 1];
      System.arraycopy(old, 0, heldKeys, 0, old.length);
    }
    heldKeys[heldCount] = keyCode;
    // The pressed queue is shared with processKeys, which copies and clears it under the same
    // class lock. A sixth press before dispatch is dropped but still marks the queue pending.
    synchronized (AppCanvas.class) {
      if (pressedCount < 4) {
        pressedKeys[++pressedCount] = keyCode;
      }
      pressedPending = true;
    }
  }

  protected final void keyReleased(final int keyCode) {
    // Removes the released code by sliding later entries back over it by shift places. Example:
    // held [5,7,9] with 7 released gives [5,9] and heldCount 1; a code that is not held leaves the
    // list unchanged.
    int shift = 0;
    for (int i = 0; i <= heldCount; i++) {
      if (heldKeys[i] == keyCode) {
        shift++;
      }
      if (i + shift <= heldCount) {
        heldKeys[i] = heldKeys[i + shift];
      }
    }
    heldCount -= shift;
    // Queued for processKeys, which drains it; at most five releases wait at once.
    if (releasedCount < 4) {
      releasedKeys[++releasedCount] = keyCode;
    }
    releasedPending = true;
  }

  protected final void keyRepeated(final int keyCode) {
    // Codes -6 and -7 are the ones processKeys turns into soft-key actions, and they are never
    // queued as repeats.
    if ((keyCode != -6) && (keyCode != -7)) {
      if (repeatedCount < 4) {
        repeatedKeys[++repeatedCount] = keyCode;
      }
      repeatPending = true;
    }
  }

  // Dispatches the key events queued by the canvas callbacks.
  public static void processKeys() {
    // Presses are copied out under the class lock, so callbacks that arrive during dispatch start
    // a fresh queue instead of changing the array being read.
    if (pressedPending) {
      final int count;
      final int[] keys = new int[pressedKeys.length];
      synchronized (AppCanvas.class) {
        count = pressedCount;
        System.arraycopy(pressedKeys, 0, keys, 0, keys.length);
        pressedPending = false;
        pressedCount = -1;
      }
      for (int i = 0; i <= count; i++) {
        flushKeys(3);
        final int keyCode = keys[i];
        // Code -6 fires the left action and -7 the right one, both with mode 3, and each is
        // ignored when its slot is empty; every other code reaches the midlet with mode 0.
        if (keyCode == -6) {
          if (leftKey != -1) {
            app.onKey(leftKey, 3);
          }
        } else if (keyCode == -7) {
          if (rightKey != -1) {
            app.onKey(rightKey, 3);
          }
        } else {
          app.onKey(keyCode, 0);
        }
      }
    }
    // Each release drops the key from the held list and reaches the midlet with mode 1, except the
    // two soft-key codes.
    if (releasedPending) {
      for (int i = 0; i <= releasedCount; i++) {
        final int keyCode = releasedKeys[i];
        int shift = 0;
        for (int j = 0; j <= heldCount; j++) {
          if (heldKeys[j] == keyCode) {
            shift++;
          }
          if (j + shift <= heldCount) {
            heldKeys[j] = heldKeys[j + shift];
          }
        }
        heldCount -= shift;
        if ((keyCode != -6) && (keyCode != -7)) {
          app.onKey(keyCode, 1);
        }
      }
      releasedPending = false;
      releasedCount = -1;
    }
    // Repeats reach the midlet with mode 2.
    if (repeatPending) {
      for (int i = 0; i <= repeatedCount; i++) {
        final int keyCode = repeatedKeys[i];
        app.onKey(keyCode, 2);
      }
      repeatPending = false;
      repeatedCount = -1;
    }
  }

  public static void flushKeys(final int direction) {
    // Only direction 0 acts: it sends a release (mode 1) for every held key and empties the list,
    // so the midlet is left with no key held down. Any other value leaves the list as it is.
    if (direction == 0) {
      for (int i = 0; i <= heldCount; i++) {
        app.onKey(heldKeys[i], 1);
      }
      heldCount = -1;
    }
  }

  public static int mapKeyCode(int keyCode) {
    // Letters a to z and space are mapped onto keypad digits by pairs of neighbouring keys (e and
    // r give 1, t and y give 2, up to n and m giving 9), and space gives 0. A letter with no pair
    // gets digit -1, which is the character just before '0', so it fails the digit test below and
    // falls through to the game-action lookup. Example: 'f' gives '4'.
    if (((keyCode >= 97) && (keyCode <= 122)) || (keyCode == 32)) {
      int letter = keyCode;
      int digit;
      if ((keyCode == 32) || (letter == '0')) {
        digit = 0;
      } else if (((letter >= 97) && (letter <= 122)) || ((letter >= 65) && (letter <= 90))
          || ((letter >= '0') && (letter <= '9'))) {
        if ((letter >= 65) && (letter <= 90)) {
          letter += 32;
        }
        digit = (letter == 'e') || (letter == 'r') || (letter == '1') ? 1
            : ((letter == 't') || (letter == 'y') || (letter == '2') ? 2
                : ((letter == 'u') || (letter == 'i') || (letter == '3') ? 3
                    : ((letter == 'd') || (letter == 'f') || (letter == '4') ? 4
                        : ((letter == 'g') || (letter == 'h') || (letter == '5') ? 5
                            : ((letter == 'j') || (letter == 'k') || (letter == '6') ? 6
                                : ((letter == 'x') || (letter == 'c') || (letter == '7') ? 7
                                    : ((letter == 'v') || (letter == 'b') || (letter == '8') ? 8
                                        : ((letter == 'n') || (letter == 'm') || (letter == '9') ? 9 : -1))))))));
      } else {
        digit = -1;
      }
      keyCode = '0' + digit;
    }
    // Code -3 is reported as '*' and -4 as '#'; digits, '*' and '#' are returned unchanged.
    if (keyCode == -3) {
      keyCode = '*';
    }
    if (keyCode == -4) {
      keyCode = '#';
    }
    if (((keyCode >= '0') && (keyCode <= '9')) || (keyCode == '*') || (keyCode == '#')) {
      return keyCode;
    }
    // Any other code goes through the canvas game action, and a failure of getGameAction counts as
    // no action. FIRE, or code 13 when it has some game action, gives '5'; UP gives '2', DOWN '8',
    // LEFT '4' and RIGHT '6'. Everything else returns 0.
    int gameAction = 0;
    try {
      gameAction = instance.getGameAction(keyCode);
    } catch (final Exception ignored) {
    }
    if (gameAction != 0) {
      if ((gameAction == 8) || (keyCode == 13)) {
        return '5';
      }
      if (gameAction == 1) {
        return '2';
      }
      if (gameAction == 6) {
        return '8';
      }
      if (gameAction == 2) {
        return '4';
      }
      if (gameAction == 5) {
        return '6';
      }
    }
    return 0;
  }

  // =====================================================================
  // Soft-key bar
  // =====================================================================

  public static int getSoftKeyTop() {
    // Top y of the soft-key bar, which fills the bottom softKeyBarHeight pixels of the canvas.
    return instance.getHeight() - softKeyBarHeight;
  }

  public final void paint(final Graphics g) {
    if (painting) {
      app.paint(g);
      final int w = instance.getWidth();
      // Labels sit 3 pixels above the screen bottom, anchored bottom-left (36) or bottom-right
      // (40).
      final int baseY = getSoftKeyTop() + softKeyBarHeight - 2;
      // The clip is reset to the whole screen so that a clip left by the midlet's paint cannot
      // hide the bar.
      g.setClip(0, 0, instance.getWidth(), getSoftKeyTop() + softKeyBarHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, getSoftKeyTop(), instance.getWidth(), softKeyBarHeight);
      g.setFont(font);
      if (leftKey != -1) {
        final int x = 0;
        final int y = baseY - 1;
        leftLabelWidth = font.stringWidth(leftLabel);
        // Four black copies offset by one pixel around the final white copy give the label an
        // outline on the white bar.
        g.setColor(0);
        g.drawString(leftLabel, x + 2, y, 36);
        g.drawString(leftLabel, x + 3, y - 1, 36);
        g.drawString(leftLabel, x + 4, y, 36);
        g.drawString(leftLabel, x + 3, y + 1, 36);
        g.setColor(0xFFFFFF);
        g.drawString(leftLabel, x + 3, y, 36);
        // Clamps the tap zone to between a third and a half of the width. Example: on 240 pixels a
        // 50-pixel label still gets a zone up to x 80.
        leftLabelWidth = Math.min(leftLabelWidth, instance.getWidth() / 2);
        leftLabelWidth = Math.max(leftLabelWidth, instance.getWidth() / 3);
      }
      if (rightKey != -1) {
        final int x = w - 2;
        final int y = baseY - 1;
        rightLabelWidth = font.stringWidth(rightLabel);
        g.setColor(0);
        g.drawString(rightLabel, x - 1, y, 40);
        g.drawString(rightLabel, x, y - 1, 40);
        g.drawString(rightLabel, x + 1, y, 40);
        g.drawString(rightLabel, x, y + 1, 40);
        g.setColor(0xFFFFFF);
        g.drawString(rightLabel, x, y, 40);
        rightLabelWidth = Math.min(rightLabelWidth, instance.getWidth() / 2);
        // The lower bound, (width / 3) * 2, is above the half-width cap, so on a 240-pixel screen
        // this always ends at 160 whatever the label's width.
        rightLabelWidth = Math.max(rightLabelWidth, (instance.getWidth() / 3) << 1);
      }
      // The midlet's overlay is painted last, on top of the soft-key bar.
      app.paintOverlay(g);
    }
  }

  public static void resetSoftKeys() {
    // -1 marks each slot as unbound, which paint, taps and setSoftKey all test.
    leftKey = -1;
    leftLabel = null;
    rightKey = -1;
    rightLabel = null;
  }

  public static void setMenuLabel(final String text) {
    // Stores the text as the label of key 0 and refreshes any slot that already shows key 0.
    strings.put(new Integer(16777216), text);
    if (leftKey == 0) {
      leftLabel = text;
    }
    if (rightKey == 0) {
      rightLabel = text;
    }
  }

  public static void setSoftKey(final int key, final int priority) {
    // The key must already be stored by cacheEntry, or the priority lookup casts null and throws.
    // A priority argument of 1 forces the left slot, any value other than 0 or 1 forces the right
    // slot, and 0 places the key by its cached priority.
    final String label = (String) strings.get(new Integer(16777216 | key));
    final int minPriority = ((Integer) strings.get(new Integer(50331648 | key))).intValue();
    int action = -1;
    boolean left = true;
    // Automatic placement: a cached priority of 0 or 1 wants the left slot and takes it when it is
    // empty or when the value is lower than the current left priority; in that case the old left
    // key moves right, and otherwise the new key goes right. Higher values want the right slot the
    // same way, and a displaced right key moves left.
    if (priority == 0) {
      if ((minPriority == 0) || (minPriority == 1)) {
        if (leftKey == -1) {
          left = true;
        } else if (minPriority < leftPriority) {
          left = true;
          action = leftKey;
        } else {
          left = false;
        }
      } else if (rightKey == -1) {
        left = false;
      } else if (minPriority > rightPriority) {
        left = false;
        action = rightKey;
      } else {
        left = true;
      }
      if (action != -1) {
        // The displaced key is placed again through a forced recursive call (3 for right, 1 for
        // left) after both slots are cleared, and only then does the new key take its slot below.
        resetSoftKeys();
        if (left) {
          setSoftKey(action, 3);
        } else {
          setSoftKey(action, 1);
        }
      }
    } else if (priority == 1) {
      left = true;
    } else {
      left = false;
    }
    if (left) {
      leftKey = key;
      leftLabel = label;
      leftPriority = minPriority;
    } else {
      rightKey = key;
      rightLabel = label;
      rightPriority = minPriority;
    }
  }

  public static int getScreenWidth() {
    return instance.getWidth();
  }

  public static int getScreenHeight() {
    return instance.getHeight();
  }

  // =====================================================================
  // Drawing helpers
  // =====================================================================

  public static void repaintNow() {
    // Because paint draws only while painting is true, the flag is set around repaint plus
    // serviceRepaints, and serviceRepaints blocks until the paint has run.
    painting = true;
    instance.repaint();
    instance.serviceRepaints();
    painting = false;
  }

  public static void showCanvas(final boolean requestFullscreen) {
    instance.setFullScreenMode(true);
    showing = false;
    // Making the canvas current triggers showNotify, and skipPause makes that one call skip the
    // midlet's startApp.
    skipPause = true;
    final AppCanvas c = instance;
    Display.getDisplay(GameMidlet.instance).setCurrent(c);
  }

  // =====================================================================
  // Resource loading -- r<N> archive files
  // =====================================================================

  public static byte[] readResource(final int packedId) {
    byte[] data = null;
    if (packedId != -1) {
      int resolvedId = packedId;
      // A language-specific override replaces the id. An override of -1 means this language has no
      // version of the resource, and null is returned.
      final Integer override = recordIndex != null
          ? (Integer) recordIndex.get(languageNames[languageIndex] + resolvedId)
          : null;
      if ((override != null) && ((resolvedId = override.intValue()) == -1)) {
        return null;
      }
      // Example: 0x00030002 reads record 2 of archive r3.
      final int archiveNum = resolvedId >>> 16;
      final int recordIdx = resolvedId & 0xFFFF;
      // Only one archive is cached at a time, so switching back and forth between archives reloads
      // each one every time.
      loadResource("r" + archiveNum);
      data = extractRecord(recordIdx);
    }
    return data;
  }

  private static boolean loadResource(final String name) {
    boolean loaded = false;
    // When the name matches, the cached bytes are reused. After a failure resourceName stays null,
    // so the next call tries the load again.
    if (name.equals(resourceName)) {
      loaded = true;
    } else {
      GameMidlet.animating = true;
      resourceName = null;
      resourceData = null;
      try {
        resourceData = new byte[4];
        final InputStream in = instance.getClass().getResourceAsStream(name);
        if (in != null) {
          // The first four bytes hold the archive's total size, themselves included. Reading
          // resumes at offset 4 so that offsets stored in the archive match array indices; the
          // first four bytes of the new array stay zero.
          in.read(resourceData, 0, 4);
          final int totalSize = readInt(0);
          int offset = 4;
          resourceData = new byte[totalSize];
          while (offset < totalSize) {
            final int bytesRead = in.read(resourceData, offset, totalSize - offset);
            offset += bytesRead;
          }
          in.close();
          resourceName = name;
          loaded = true;
        }
      } catch (final Exception ignored) {
      }
    }
    return loaded;
  }

  // Archive layout: total size, record count, then one start offset per record.
  private static byte[] extractRecord(final int index) {
    // Record i ends where record i+1 starts, or at the end of the data for the last record.
    // Example: index 2 reads its start at byte 16 and its end at byte 20.
    final int totalLen = resourceData.length;
    final int recordCount = readInt(4);
    final int recordStart = readInt(8 + (index << 2));
    int recordLen;
    if (index == (recordCount - 1)) {
      recordLen = totalLen - recordStart;
    } else {
      final int nextStart = readInt(8 + (index << 2) + 4);
      recordLen = nextStart - recordStart;
    }
    final byte[] result = new byte[recordLen];
    System.arraycopy(resourceData, recordStart, result, 0, recordLen);
    return result;
  }

  private static int readInt(final int offset) {
    // Big-endian: the byte at offset is the most significant, and & 255 stops negative bytes from
    // sign-extending.
    int value = (resourceData[offset] & 255) << 24;
    value |= (resourceData[offset + 1] & 255) << 16;
    value |= (resourceData[offset + 2] & 255) << 8;
    value |= resourceData[offset + 3] & 255;
    return value;
  }

  // =====================================================================
  // String loading -- l<N>_<B> archive files
  // =====================================================================

  public static String readString(final int packedId) {
    String result = null;
    // -1 gives null and -2 gives the empty string, without touching any archive.
    if (packedId == -1) {
      return null;
    }
    if (packedId == -2) {
      return "";
    }
    try {
      final int archiveNum = packedId >>> 16;
      final int recordIdx = packedId & 0xFFFF;
      // String archives exist per language as l<language>_<archive>, so the same packed id yields
      // each language's own text.
      loadResource("l" + languageIndex + "_" + archiveNum);
      final byte[] recordData = extractRecord(recordIdx);
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
      // Each record holds one string in DataOutput.writeUTF form, a two-byte length followed by
      // modified UTF-8. Any failure returns null.
      result = dis.readUTF();
      dis.close();
    } catch (final Exception ignored) {
    }
    return result;
  }

  public static void cacheEntry(final int key, final int stringId, final int priority) {
    // Three entries per key, told apart by the tag in the top byte: the string id, the text read
    // now in the current language, and the priority used by setSoftKey and getCachedFlag.
    strings.put(new Integer(0 | key), new Integer(stringId));
    strings.put(new Integer(16777216 | key), readString(stringId));
    strings.put(new Integer(50331648 | key), new Integer(priority));
  }

  // =====================================================================
  // Resource data-streams
  // =====================================================================

  public static DataInputStream openStream(final int packedId) {
    if (packedId != -1) {
      final byte[] data = readResource(packedId);
      return new DataInputStream(new ByteArrayInputStream(data));
    }
    return null;
  }

  public static int getLanguageIndex() {
    return languageIndex;
  }

  public static void setLanguage(final int index) {
    languageIndex = index;
  }

  public static String[][] getLanguageTable() {
    return languageTable;
  }

  public static Image loadImage(final int packedId) {
    Image img = null;
    if (packedId != -1) {
      // The override is resolved here as in readResource. Failures from Image.createImage are not
      // caught in this method.
      int resolvedId = packedId;
      final Integer override = recordIndex != null
          ? (Integer) recordIndex.get(languageNames[languageIndex] + resolvedId)
          : null;
      if ((override != null) && ((resolvedId = override.intValue()) == -1)) {
        return null;
      }
      final byte[] data = readResource(resolvedId);
      img = Image.createImage(data, 0, data.length);
    }
    return img;
  }

  // =====================================================================
  // Audio
  // =====================================================================

  public static void playMusic(final int packedId, final int loopCount) {
    // Nothing starts while the volume is 0. Raising the volume later restarts music only if a
    // player still exists.
    if ((volume != 0) && (packedId != -1)) {
      closePlayer((Player) null);
      // The previous player is closed before the new one starts, so only one music player exists
      // at a time.
      resetMusic();
      playingLoops = loopCount;
      // startPlayer returns null when the data cannot become a player; playingId is recorded
      // anyway.
      player = startPlayer(packedId, loopCount, volume);
      playingId = packedId;
    }
  }

  public static void stopMusic() {
    if (player != null) {
      try {
        // stop keeps the player open, unlike resetMusic, which closes it.
        player.stop();
      } catch (final Exception ignored) {
      }
    }
  }

  public static void resetMusic() {
    closePlayer(player);
    playingId = -1;
    player = null;
  }

  public static void lockSound() {
    // Sets the mute flag, after which saveRecord writes only in mode 1.
    mute = true;
  }

  public static void setVolume(final int level) {
    volume = level;
    // Level 0 closes and forgets the music. Any other level either rebuilds a player that has
    // reached CLOSED (state 0) from the stored id and loop count, or sets its VolumeControl to the
    // level times 20 on the 0 to 100 scale, so 3 gives 60.
    if (level == 0) {
      resetMusic();
    } else {
      if ((volume != 0) && (player != null)) {
        try {
          if (player.getState() == 0) {
            player = startPlayer(playingId, playingLoops, volume);
          } else {
            final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
              vc.setLevel(volume * 20);
            }
          }
        } catch (final Exception ignored) {
        }
      }
    }
  }

  private static javax.microedition.media.Player createPlayer(final int packedId) {
    try {
      final byte[] data = readResource(packedId);
      // Every resource is played with the first MIME type in the table, and any failure returns
      // null.
      final javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(data),
          MIME_TYPES[0]);
      p.addPlayerListener(instance);
      return p;
    } catch (final Exception ignored) {
      return null;
    }
  }

  private static javax.microedition.media.Player startPlayer(final int packedId, final int loopCount, final int vol) {
    javax.microedition.media.Player p = null;
    try {
      p = createPlayer(packedId);
      // 300 is PREFETCHED; prefetching acquires the media resources before the loop count and
      // volume are set. A null player throws into the catch, so null is returned.
      if (p.getState() != 300) {
        p.prefetch();
      }
      p.setLoopCount(loopCount);
      final VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(vol * 20);
      }
      p.start();
    } catch (final Exception ignored) {
    }
    return p;
  }

  private static void closePlayer(final Player p) {
    if (p != null) {
      try {
        p.close();
      } catch (final Exception ignored) {
      }
    }
  }

  public static void stopAllPlayers() {
    closePlayer((Player) null);
  }

  public static void releasePlayer(final int slot) {
    if (slot == 0) {
      closePlayer((Player) null);
    }
  }

  public static int getVolume() {
    return volume;
  }

  public final void playerUpdate(final Player pl, final String event, final Object data) {
  }

  // =====================================================================
  // Record store
  // =====================================================================

  public static byte[] readRecordStore(final String name) {
    GameMidlet.animating = true;
    byte[] data = null;
    try {
      // With false, a missing store throws and null is returned. Only record 1 is read, which is
      // the single record that saveRecord writes into a freshly created store.
      final RecordStore rs = RecordStore.openRecordStore(name, false);
      data = rs.getRecord(1);
      rs.closeRecordStore();
    } catch (final Exception ignored) {
    }
    return data;
  }

  public static void saveRecord(final String name, final byte[] data, final int mode) {
    GameMidlet.animating = true;
    // With mute set, only mode 1 writes.
    if (mute && (mode != 1)) {
      return;
    }
    try {
      // The store is deleted and created again so that new data always becomes record 1; null data
      // just deletes the store.
      RecordStore.deleteRecordStore(name);
    } catch (final Exception ignored) {
    }
    if (data != null) {
      try {
        final RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
          rs.addRecord(data, 0, data.length);
        } finally {
          // The store is closed even when addRecord fails.
          rs.closeRecordStore();
        }
      } catch (final Exception ignored) {
      }
    }
  }

  // =====================================================================
  // GameCanvas lifecycle
  // =====================================================================

  protected final void showNotify() {
    // Uses up the flag set by showCanvas. Every other show resumes the midlet through startApp,
    // with any Throwable swallowed.
    if (skipPause) {
      skipPause = false;
    } else {
      try {
        app.startApp();
      } catch (final Throwable ignored) {
      }
    }
  }

  protected final void hideNotify() {
    try {
      app.pauseApp();
    } catch (final Throwable ignored) {
    }
  }

  // =====================================================================
  // Localisation
  // =====================================================================

  public static String formatMessage(final String prefix, final String[] args) {
    String result = prefix;
    try {
      // A single argument fills the first %U; several arguments fill %0U, %1U and so on, each only
      // at its first occurrence. Example: "%0U of %1U" with 3 and 5 gives "3 of 5". Null args
      // returns the prefix unchanged.
      if (args.length == 1) {
        result = replaceToken(result, "%U", args[0]);
      } else {
        for (int i = 0; i < args.length; i++) {
          result = replaceToken(result, "%" + i + "U", args[i]);
        }
      }
    } catch (final Exception ignored) {
    }
    return result;
  }

  private static String replaceToken(final String text, final String token, final String value) {
    final int pos = text.indexOf(token);
    if (pos >= 0) {
      return text.substring(0, pos) + value + text.substring(pos + token.length());
    }
    return text;
  }

  // =====================================================================
  // Application-property helpers
  // =====================================================================

  public static int getCachedFlag(final int key) {
    // The key must have been stored by cacheEntry, or the cast of null throws.
    return ((Integer) strings.get(new Integer(50331648 | key))).intValue();
  }

  public static String getProp(final int index) {
    // Properties are numbered from 1, as in the p resource and the DCHOC- keys.
    return appProps[index - 1];
  }

  // =====================================================================
  // Initialisation
  // =====================================================================

  public static void init(final GameMidlet midlet) {
    // Only the first call creates the canvas; later calls just rebind the midlet.
    if (instance == null) {
      instance = new AppCanvas();
    }
    app = midlet;
  }

  // =====================================================================
  // Utility
  // =====================================================================

  public static String getHintText(final int hintIndex) {
    String result = null;
    // Only the third row is used, with property 22 picking the column. readString turns -1 into
    // null and -2 into the empty string, and a one-character result also counts as no text.
    // Example: property "1" gives 262145, which is record 1 of language archive 4.
    final int[][] hintTable = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 262145, -2, 262146, 262147 } };
    final String prop = appProps[21];
    if (prop != null) {
      int idx = Integer.parseInt(prop);
      idx = hintTable[2][idx];
      result = readString(idx);
      if ((result != null) && (result.length() == 1)) {
        result = null;
      }
    }
    // Absent text becomes the empty string.
    return result != null ? result : "";
  }

  public static void loadData() {
    GameMidlet.animating = true;
    // 24 property slots, each stored at its key minus 1.
    appProps = new String[24];
    try {
      final InputStream in = instance.getClass().getResourceAsStream("p");
      if (in != null) {
        final DataInputStream dis = new DataInputStream(in);
        try {
          while (true) {
            // Each entry is a key byte followed by a UTF string, and reading stops at the end of
            // the stream.
            final byte key = dis.readByte();
            appProps[key - 1] = dis.readUTF();
          }
        } catch (final EOFException ignored) {
          dis.close();
        }
      }
    } catch (final Exception ignored) {
    }
    // Application properties DCHOC-1 to DCHOC-24 override the values with the same numbers from p.
    for (int i = 1; i <= 24; i++) {
      final String val = GameMidlet.instance.getAppProperty("DCHOC-" + i);
      if (val != null) {
        appProps[i - 1] = val;
      }
    }
    int langIdx = 0;
    final Vector langEntries = new Vector<Object>();
    // Language 0 is always read. Each next language counts only if its l<N>_0 archive loads, and
    // that load leaves the archive cached for the next pass. Strings 0, 1 and 3 of each language
    // are collected in that order.
    while (true) {
      languageIndex = langIdx;
      langEntries.addElement(readString(0));
      langEntries.addElement(readString(1));
      langEntries.addElement(readString(3));
      langIdx++;
      if (!loadResource("l" + langIdx + "_0")) {
        break;
      }
    }
    languageTable = new String[langIdx][2];
    languageNames = new String[langIdx];
    int cursor = 0;
    int defaultLangIdx = 0;
    for (int i = 0; i < langIdx; i++) {
      languageTable[i][0] = (String) langEntries.elementAt(cursor++);
      languageNames[i] = (String) langEntries.elementAt(cursor++);
      // The language whose string 1 equals property 7 becomes active; if none matches, language 0
      // does.
      if (languageNames[i].equals(appProps[6])) {
        defaultLangIdx = i;
      }
      languageTable[i][1] = (String) langEntries.elementAt(cursor++);
    }
    languageIndex = defaultLangIdx;
    // An empty map is in place while the override table itself is read, so that read cannot be
    // redirected.
    recordIndex = new Hashtable();
    try {
      // 12451846 is record 6 of archive r190. Its entries are a language name, an old id and a new
      // id, repeated until the end of the stream; a name of void discards the map and turns
      // overrides off.
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readResource(12451846)));
      try {
        while (true) {
          final String lang = dis.readUTF();
          if ("void".equals(lang)) {
            recordIndex = null;
            break;
          }
          final int oldId = dis.readInt();
          final int newId = dis.readInt();
          recordIndex.put(lang + oldId, new Integer(newId));
        }
      } catch (final EOFException ignored) {
      }
      dis.close();
    } catch (final Exception ignored) {
    }
    strings = new Hashtable();
    leftKey = -1;
    rightKey = -1;
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 8);
    // The bar is the font height plus six pixels of padding.
    softKeyBarHeight = font.getHeight() + 2 + 2 + 2;
  }

  // Base-36 code built from a fixed prefix and application property 2.
  public static String generateCode() {
    // 1115 is shifted four decimal places and property 2 is added, so that property must parse as
    // an int. Digits are taken off lowest first and written as 0-9 then A-Z. Example: property 0
    // gives 11150000, written 6MZE8.
    int value = 1115;
    value *= 10000;
    value += Integer.parseInt(appProps[1]);
    String result = "";
    int power = 1;
    do {
      final int digit = (value / power) % 36;
      value -= digit * power;
      power *= 36;
      if (digit > 9) {
        result = "" + ((char) ((digit - 10) + 65)) + result;
      } else {
        result = "" + digit + result;
      }
    } while (value > 0);
    return result;
  }

  public static Countdown getOverlay() {
    // Created on the first request and reused afterwards.
    if (overlay == null) {
      overlay = new Countdown();
    }
    return overlay;
  }

}
