/*
 * Packs the text sources under a source directory into the binary resource files the game reads.
 * Generated PNG images, palettes, silent MIDI tunes, sprite records, the soft-key and link tables
 * and the screen script each become a record under a packed id. The records gather into archives
 * by the id's high half, and write() emits one file per archive, per-language string files and a
 * property file. run() fixes the reading order because later readers check earlier results:
 * stringRef needs the languages, pngRef needs pngIds, and Script.image needs the sprite owners in
 * recordOwner. Any source error is an IllegalArgumentException carrying "file:line"; main turns it
 * into a message and exit code 1.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Build tool (not part of the MIDlet): packs the readable sources under res/ into the resource files
 * the game reads from the jar root. Run with the JDK's source launcher:
 *
 *     java tools/PackResources.java res target/classes
 *
 * Output, all big-endian, in the formats AppCanvas, TileLayer, DCLobe, SpriteFrames, ImageCache,
 * MenuScreen and GameMap read:
 * - r<N>: archive N = int total size (the file length), int record count, one int start offset per
 *   record, then the records. A packed id is archive << 16 | record.
 * - l<L>_<N>: the strings of language L whose ids lie in archive N, one writeUTF record each.
 * - p: the properties, {byte key, writeUTF value} to the end of the file.
 * Each source file explains its own lines at its top. The tool only writes; it reads nothing back.
 */
public final class PackResources {

    // Records at fixed ids: the code reads them there.
    static final int SCRIPT_ID = 0x10006;      // TileLayer and DCLobe: the screen script
    /**
     * Packs to archive 7, record 3, so it shares archive 7 (file r7) with the soft-key table at
     * record 0x25 (37); that archive therefore has at least 38 slots.
     */
    static final int LINKS_ID = 0x70003;       // GameMap: the link pages of MenuScreen
    static final int SOFTKEYS_ID = 0x70025;    // DCLobe load step 4: the soft-key table
    /**
     * Archive 0xBD (file r189), record 6; its content is the list of palette ids that readImages
     * collects in source order.
     */
    static final int PALETTES_ID = 0xBD0006;   // ImageCache.loadPalettes: the palette list
    static final int OVERRIDES_ID = 0xBE0006;  // AppCanvas.loadData: per-language record overrides (none)

    /** Script actions the tool hands out for "go NODE" start here; lower numbers are GameMap's commands and codes. */
    static final int FIRST_FREE_ACTION = 73;

    /** Colours of the placeholder frames, frame i takes colour i % 16 unless a sprite sets its own. */
    static final int[] FRAME_COLOURS = {
        0x7FB3E6, 0xF2A65A, 0x8CCF7E, 0xE57373, 0xB39DDB, 0xFFD54F, 0x4DB6AC, 0xF48FB1,
        0xA1887F, 0x90A4AE, 0xAED581, 0x64B5F6, 0xFFB74D, 0xBA68C8, 0x81C784, 0xE0E0E0
    };
    /**
     * Used for the outline of the box and bar looks whatever the frame's fill colour; like every
     * command colour it is stored as 24-bit RGB.
     */
    static final int OUTLINE = 0x303030;
    /** Neutral frame colour: SpriteAnimation draws such frames directly, without tinting. */
    static final int NEUTRAL = 0xFF808080;

    final File src;
    final File out;
    /**
     * Archive number -> (record number -> bytes); both levels are TreeMaps, so write emits
     * archives in ascending order and archive() can size its table from lastKey.
     */
    final Map<Integer, TreeMap<Integer, byte[]>> archives = new TreeMap<>();
    /**
     * Indexed by language number; entry 0 is the reference that other languages and every
     * stringRef are checked against.
     */
    final List<TreeMap<Integer, String>> languages = new ArrayList<>();
    /**
     * String name -> id, shared by all languages; a name may appear again only for the same id.
     */
    final Map<String, Integer> stringNames = new HashMap<>();
    /**
     * Packed id -> where the record came from; put rejects a second source for the same id, and
     * Script.image reads the owner text to tell sprite records apart.
     */
    final Map<Integer, String> recordOwner = new HashMap<>();
    /**
     * Holds only ids of generated PNGs, not palettes, so pngRef refuses a palette id.
     */
    final List<Integer> pngIds = new ArrayList<>();
    final Map<Integer, Integer> spriteLines = new HashMap<>();

    /**
     * Only stores the directories; nothing is read until run().
     */
    PackResources(File src, File out) {
        this.src = src;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // Exit code 2 means a usage error; source errors exit with 1 below, while an IOException
        // propagates out of main.
        if (args.length != 2) {
            System.err.println("usage: java tools/PackResources.java <srcdir> <outdir>");
            System.exit(2);
        }
        try {
            new PackResources(new File(args[0]), new File(args[1])).run();
        } catch (IllegalArgumentException e) {
            System.err.println("PackResources: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * The order of the readers matters; see the notes on each step.
     */
    void run() throws IOException {
        // Runs first: the soft keys, links and script resolve labels through stringRef, which
        // checks language 0.
        readStrings();
        // Only validated and encoded here; the bytes are held until write because the file p lies
        // outside the archives.
        byte[] props = readProperties();
        // Runs before the soft keys, links and script, whose pngRef calls look up pngIds.
        readImages();
        readMusic();
        // Runs before the script, because Script.image accepts a sprite id only if recordOwner
        // says sprites.txt made it.
        readSprites();
        put(SOFTKEYS_ID, readSoftKeys(), "softkeys.txt");
        put(LINKS_ID, readLinks(), "links.txt");
        put(SCRIPT_ID, new Script().read(), "script.txt");
        // An empty record still creates archive 0xBE with slots 0..6, so the record exists even
        // with no overrides.
        put(OVERRIDES_ID, new byte[0], "(no language overrides)");
        write(props);
    }

    // ------------------------------------------------------------------ source lines

    /** A source line with its number; text has the comment removed (unless kept) and is trimmed. */
    static final class Line {
        final String file;
        final int number;
        final String text;

        Line(String file, int number, String text) {
            this.file = file;
            this.number = number;
            this.text = text;
        }

        /**
         * Returns rather than throws, so callers write "throw line.error(...)" and the compiler
         * sees the path end.
         */
        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(file + ":" + number + ": " + message);
        }
    }

    /**
     * Reads the lines of a source file, dropping empty ones and comments. With keepHash only lines
     * starting with '#' are comments (labels and links may hold '#'); otherwise '#' starts a comment
     * anywhere.
     */
    List<Line> lines(String name, boolean keepHash) throws IOException {
        File f = new File(src, name);
        // A missing file is an error, not an empty source.
        if (!f.isFile()) {
            throw new IllegalArgumentException(f + ": missing");
        }
        List<Line> result = new ArrayList<>();
        // Decodes as UTF-8; malformed input makes readAllLines fail with an IOException.
        List<String> all = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < all.size(); i++) {
            String text = all.get(i);
            if (keepHash) {
                // Only a whole line whose first non-blank character is '#' is dropped, so a '#'
                // inside a label or value survives.
                if (text.trim().startsWith("#")) {
                    continue;
                }
            } else {
                // Everything from the first '#' on is cut, even inside a word.
                int hash = text.indexOf('#');
                if (hash >= 0) {
                    text = text.substring(0, hash);
                }
            }
            text = text.trim();
            if (!text.isEmpty()) {
                // Numbers are 1-based and count blank and comment lines too, so error messages
                // point at the real line in the file.
                result.add(new Line(name, i + 1, text));
            }
        }
        return result;
    }

    /**
     * Accepts decimal (with an optional sign) or 0x hexadecimal, e.g. "0x10006" -> 65542. Hex is
     * parsed as a long and cast, so 0xFFFFFFFF yields -1 and only the low 32 bits of longer values
     * are kept.
     */
    static int number(Line line, String token) {
        try {
            if (token.startsWith("0x") || token.startsWith("0X")) {
                return (int) Long.parseLong(token.substring(2), 16);
            }
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw line.error("not a number: " + token);
        }
    }

    /**
     * Exactly six hex digits with no prefix or alpha; the result lies in 0..0xFFFFFF.
     */
    static int colour(Line line, String token) {
        if (!token.matches("[0-9A-Fa-f]{6}")) {
            throw line.error("not a colour RRGGBB: " + token);
        }
        return Integer.parseInt(token, 16);
    }

    /** A string reference: an id, a name from the strings files, "none" (-1) or "empty" (-2). */
    int stringRef(Line line, String token) {
        if (token.equals("none")) {
            return -1;
        }
        if (token.equals("empty")) {
            return -2;
        }
        int id;
        // A leading digit means a number; names cannot start with a digit (the strings pattern
        // requires a letter or '_'), so the two forms never clash.
        if (Character.isDigit(token.charAt(0))) {
            id = number(line, token);
        } else {
            Integer named = stringNames.get(token);
            if (named == null) {
                throw line.error("unknown string name: " + token);
            }
            id = named;
        }
        // A numeric id must also exist in language 0, just like a named one.
        if (!languages.get(0).containsKey(id)) {
            throw line.error("string " + token + " is not in strings/lang0.txt");
        }
        return id;
    }

    /**
     * Unlike stringRef there are no names here: only "none" or a numeric id of a generated PNG.
     */
    int pngRef(Line line, String token) {
        if (token.equals("none")) {
            return -1;
        }
        int id = number(line, token);
        if (!pngIds.contains(id)) {
            throw line.error("no png " + token + " in images.txt");
        }
        return id;
    }

    void put(int packedId, byte[] data, String owner) {
        // Map.put returns the previous owner, so a single lookup both records this owner and
        // detects the clash.
        String before = recordOwner.put(packedId, owner);
        if (before != null) {
            throw new IllegalArgumentException(owner + ": record 0x" + Integer.toHexString(packedId)
                    + " is also made by " + before);
        }
        // The high half picks the archive and the low half the record: 0x10006 goes to archive 1,
        // record 6. The unsigned shift keeps the archive number non-negative even for ids with the
        // top bit set.
        archives.computeIfAbsent(packedId >>> 16, k -> new TreeMap<>()).put(packedId & 0xFFFF, data);
    }

    // ------------------------------------------------------------------ strings

    static final Pattern STRING_LINE = Pattern.compile("(\\S+)(?:\\s+([A-Za-z_][A-Za-z0-9_.]*))?\\s*=(.*)");

    /**
     * Each line reads "ID [NAME] = label"; e.g. "0x20001 TITLE = Main menu" gives id 0x20001, name
     * TITLE and label "Main menu". Lines are read with keepHash, so labels may contain '#'.
     */
    void readStrings() throws IOException {
        // Languages are found as lang0, lang1, ... and the search stops at the first missing
        // number, so a gap hides every later file.
        for (int lang = 0; new File(src, "strings/lang" + lang + ".txt").isFile(); lang++) {
            TreeMap<Integer, String> labels = new TreeMap<>();
            for (Line line : lines("strings/lang" + lang + ".txt", true)) {
                Matcher m = STRING_LINE.matcher(line.text);
                if (!m.matches()) {
                    throw line.error("expected ID = label or ID NAME = label");
                }
                int id = number(line, m.group(1));
                // The label is trimmed and may be empty; giving an id twice in one language is an
                // error.
                if (labels.put(id, m.group(3).trim()) != null) {
                    throw line.error("string " + m.group(1) + " given twice");
                }
                // Language 0 is complete before any other is read, so a later language can only
                // relabel ids it defines.
                if (lang > 0 && !languages.get(0).containsKey(id)) {
                    throw line.error("string " + m.group(1) + " is not in strings/lang0.txt");
                }
                if (m.group(2) != null) {
                    Integer before = stringNames.put(m.group(2), id);
                    // Unboxed numeric comparison: repeating a name for the same id in another
                    // language is allowed; pointing it at a different id is not.
                    if (before != null && before != id) {
                        throw line.error("name " + m.group(2) + " already names string " + before);
                    }
                }
            }
            languages.add(labels);
        }
        if (languages.isEmpty()) {
            throw new IllegalArgumentException(new File(src, "strings/lang0.txt") + ": missing");
        }
        // A language repeats language 0's label wherever it gives none.
        for (int lang = 1; lang < languages.size(); lang++) {
            for (Map.Entry<Integer, String> e : languages.get(0).entrySet()) {
                // Fills the gaps before write, so each l<L>_<N> file holds the same ids as
                // language 0.
                languages.get(lang).putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    // ------------------------------------------------------------------ properties

    byte[] readProperties() throws IOException {
        // A TreeMap, so the output lists keys in ascending order.
        TreeMap<Integer, String> props = new TreeMap<>();
        for (Line line : lines("properties.txt", true)) {
            int eq = line.text.indexOf('=');
            if (eq < 0) {
                throw line.error("expected KEY = value");
            }
            int key = number(line, line.text.substring(0, eq).trim());
            // The key is written as a single byte, and keys run from 1 to 24.
            if (key < 1 || key > 24) {
                throw line.error("property keys run from 1 to 24");
            }
            if (props.put(key, line.text.substring(eq + 1).trim()) != null) {
                throw line.error("property " + key + " given twice");
            }
        }
        // The trial overlay (Countdown) stays on in every build: link, time-out and launch limit.
        for (int key = 10; key <= 12; key++) {
            // Keys 10, 11 and 12 are required.
            if (!props.containsKey(key)) {
                throw new IllegalArgumentException("properties.txt: property " + key
                        + " (trial overlay) must be set");
            }
        }
        for (int key = 11; key <= 12; key++) {
            // Positive decimal without a leading zero: "2" passes, while "0", "02" and "-1" fail.
            if (!props.get(key).matches("[1-9][0-9]*")) {
                throw new IllegalArgumentException("properties.txt: property " + key
                        + " must be a positive number");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // No count is written: each entry is one key byte plus writeUTF (two-byte length, then
        // modified UTF-8), and the reader reads until the end of the file.
        for (Map.Entry<Integer, String> e : props.entrySet()) {
            data.writeByte(e.getKey());
            data.writeUTF(e.getValue());
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ soft keys and links

    byte[] readSoftKeys() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        List<Line> keys = lines("softkeys.txt", false);
        // The count is written as one byte before any key.
        if (keys.size() > 127) {
            throw new IllegalArgumentException("softkeys.txt: at most 127 keys (the count is a signed byte)");
        }
        data.writeByte(keys.size());
        List<Integer> seen = new ArrayList<>();
        for (Line line : keys) {
            // Source order is KEY LABEL PRIORITY [ICON], but each record is written as key, label,
            // icon, priority.
            String[] t = line.text.split("\\s+");
            if (t.length != 3 && t.length != 4) {
                throw line.error("expected KEY LABEL PRIORITY [ICON]");
            }
            int key = number(line, t[0]);
            // DCLobe and the script read key ids as signed bytes.
            if (key < 0 || key > 127 || seen.contains(key)) {
                throw line.error("key must be 0..127 and listed once");
            }
            seen.add(key);
            data.writeByte(key);
            // Written as a 4-byte int: a string id, or -1 for none / -2 for empty.
            data.writeInt(stringRef(line, t[1]));
            // The icon is optional and written as -1 when absent; e.g. "5 BACK 1 0x30002" gives
            // 05, BACK's id, 0x00030002, 01.
            data.writeInt(t.length == 4 ? pngRef(line, t[3]) : -1);
            // Only the low 8 bits of the priority are kept.
            data.writeByte(number(line, t[2]));
        }
        return bytes.toByteArray();
    }

    byte[] readLinks() throws IOException {
        List<Line> pages = lines("links.txt", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // One count byte, then 16 bytes per page: body and title string ids, then body image and
        // title icon PNG ids, all ints.
        data.writeByte(pages.size());
        for (Line line : pages) {
            String[] t = line.text.split("\\s+");
            if (t.length != 4) {
                throw line.error("expected BODY TITLE BODY_IMAGE TITLE_ICON");
            }
            data.writeInt(stringRef(line, t[0]));
            data.writeInt(stringRef(line, t[1]));
            data.writeInt(pngRef(line, t[2]));
            data.writeInt(pngRef(line, t[3]));
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ images, palettes, music

    void readImages() throws IOException {
        // The palette list builds up next to the records and is stored once every line has been
        // read.
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream listData = new DataOutputStream(list);
        for (Line line : lines("images.txt", false)) {
            String[] t = line.text.split("\\s+");
            // "png 0x50001 32x16 FF0000 000000" makes a 32x16 red image with a one-pixel black
            // border; without BORDER the whole image is the fill colour.
            if (t[0].equals("png") && (t.length == 4 || t.length == 5)) {
                int id = number(line, t[1]);
                String[] size = t[2].split("x");
                int w = number(line, size[0]);
                int h = number(line, size[1]);
                int fill = colour(line, t[3]);
                int border = t.length == 5 ? colour(line, t[4]) : fill;
                // TYPE_INT_RGB, so the PNG has no alpha channel.
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                        img.setRGB(x, y, edge ? border : fill);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                put(id, png.toByteArray(), "images.txt:" + line.number);
                // Added after put, so a duplicate id fails in put before it is listed.
                pngIds.add(id);
            } else if (t[0].equals("palette") && t.length >= 3) {
                int id = number(line, t[1]);
                byte[] rgb = new byte[(t.length - 2) * 3];
                for (int i = 2; i < t.length; i++) {
                    int c = colour(line, t[i]);
                    rgb[(i - 2) * 3] = (byte) (c >> 16);
                    rgb[(i - 2) * 3 + 1] = (byte) (c >> 8);
                    rgb[(i - 2) * 3 + 2] = (byte) c;
                }
                put(id, rgb, "images.txt:" + line.number);
                // Palette ids enter the list in source order; ImageCache.loadPalettes reads this
                // list.
                listData.writeInt(id);
            } else {
                throw line.error("expected png ID WxH FILL [BORDER] or palette ID RRGGBB...");
            }
        }
        // Stored even with no palettes, then as an empty record.
        put(PALETTES_ID, list.toByteArray(), "images.txt (palette list)");
    }

    void readMusic() throws IOException {
        for (Line line : lines("music.txt", false)) {
            String[] t = line.text.split("\\s+");
            // "silent" is the only kind of tune.
            if (t.length != 3 || !t[1].equals("silent")) {
                throw line.error("expected ID silent SECONDS");
            }
            put(number(line, t[0]), silentMidi(number(line, t[2])), "music.txt:" + line.number);
        }
    }

    /** A format-0 MIDI file with one track that holds no notes and ends after the given seconds. */
    static byte[] silentMidi(int seconds) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Tempo 500000 us a quarter note; at 96 ticks a quarter, one second is 192 ticks.
        track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });
        // 96 ticks a quarter and two quarters a second give 192 ticks a second; 3 seconds give 576
        // ticks.
        int ticks = seconds * 192;
        byte[] vlq = new byte[4];
        int n = 0;
        // Splits the tick count into 7-bit groups, least significant first; 576 = 4 * 128 + 64
        // gives the groups 0x40 and 0x04.
        do {
            vlq[n++] = (byte) (ticks & 0x7F);
            ticks >>>= 7;
        } while (ticks != 0);
        // Writes the groups most significant first and sets bit 7 on all but the last, so 576
        // becomes 0x84 0x40; this delta then precedes the end of the track.
        while (--n >= 0) {
            track.write(vlq[n] | (n > 0 ? 0x80 : 0));
        }
        // The end-of-track meta event is the track's only other event, so its delta sets the
        // tune's length.
        track.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        data.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ sprites

    void readSprites() throws IOException {
        // A later line for the same id replaces the earlier one.
        Map<Integer, Line> described = new LinkedHashMap<>();
        // A LinkedHashMap keeps the order in which ids first appear; a replaced id keeps its first
        // place.
        for (Line line : lines("sprites.txt", false)) {
            String[] t = line.text.split("\\s+");
            // The first word may name several ids separated by commas, e.g. "0x80001,0x80002
            // size=16x16"; each id gets its own copy of the record.
            for (String id : t[0].split(",")) {
                if (!id.isEmpty()) {
                    Line before = described.put(number(line, id), line);
                    if (before != null) {
                        System.out.println("PackResources: sprite " + id + " of sprites.txt:" + before.number
                                + " is described again on line " + line.number + "; the later line is used");
                    }
                }
            }
        }
        // Records are built only after all lines are read, so the replacing line wins; put still
        // rejects an id some other source made.
        for (Map.Entry<Integer, Line> e : described.entrySet()) {
            put(e.getKey(), sprite(e.getValue()), "sprites.txt:" + e.getValue().number);
        }
    }

    /**
     * One sprite record: byte flags (bit 0 wide coordinates, bit 1 16-bit durations), byte frame
     * count, byte reversed (0), byte unused; bounds offset x, y and size w, h (bytes, or shorts when
     * wide); per frame the source (255 own data, 0 = share frame 0), duration (u16), colour (ARGB);
     * one unused byte; then per own frame: unused bytes, the parts {id, x, y, w, h} and the drawing
     * commands (2 fill, 3 outline: colour high byte, colour low short, x, y, w, h).
     */
    static byte[] sprite(Line line) throws IOException {
        String[] t = line.text.split("\\s+");
        // Defaults: 24x24, 16 frames of 60 ms, look "box", colours cycling through FRAME_COLOURS.
        int w = 24;
        int h = 24;
        Integer ax = null;
        Integer ay = null;
        int frames = 16;
        int ms = 60;
        String look = "box";
        Integer fixedColour = null;
        List<int[]> parts = new ArrayList<>();
        // Each further word is key=value; a later key overwrites an earlier one, and parts add up.
        for (int i = 1; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            if (eq < 0) {
                throw line.error("expected key=value: " + t[i]);
            }
            String key = t[i].substring(0, eq);
            String value = t[i].substring(eq + 1);
            switch (key) {
                case "size": {
                    String[] s = value.split("x");
                    w = number(line, s[0]);
                    h = number(line, s[1]);
                    break;
                }
                case "anchor": {
                    String[] s = value.split(",");
                    ax = number(line, s[0]);
                    ay = number(line, s[1]);
                    break;
                }
                case "frames":
                    frames = number(line, value);
                    break;
                case "ms":
                    ms = number(line, value);
                    break;
                case "look":
                    if (!value.matches("box|fill|frame|bar|blank")) {
                        throw line.error("look is box, fill, frame, bar or blank");
                    }
                    look = value;
                    break;
                case "color":
                    fixedColour = colour(line, value);
                    break;
                case "part": {
                    // "part=ID:X,Y,W,H" splits on ':' and ',' into five numbers.
                    String[] s = value.split("[:,]");
                    if (s.length != 5) {
                        throw line.error("part=ID:X,Y,W,H");
                    }
                    parts.add(new int[] { number(line, s[0]), number(line, s[1]), number(line, s[2]),
                            number(line, s[3]), number(line, s[4]) });
                    break;
                }
                default:
                    throw line.error("unknown key " + key);
            }
        }
        if (frames < 1 || frames > 255 || ms < 1 || ms > 65535 || w < 1 || h < 1) {
            throw line.error("frames 1..255, ms 1..65535, size at least 1x1");
        }
        // Without an anchor the offset is the centre: 24x24 gives 12,12.
        int offX = ax != null ? ax : w / 2;
        int offY = ay != null ? ay : h / 2;
        boolean hasPart0 = false;
        for (int[] p : parts) {
            hasPart0 |= p[0] == 0;
        }
        // If no part has id 0, one is put first that covers the sprite around its anchor: for the
        // default, {0, -12, -12, 24, 24}.
        if (!hasPart0) {
            parts.add(0, new int[] { 0, -offX, -offY, w, h });
        }
        // Coordinates become shorts as soon as one offset falls outside a signed byte, or a size
        // (here or in a part) exceeds 255 or, for parts, is negative; e.g. size=300x20 makes every
        // coordinate wide.
        boolean wide = !(fitsByte(offX) && fitsByte(offY) && w <= 255 && h <= 255);
        for (int[] p : parts) {
            wide |= !(fitsByte(p[1]) && fitsByte(p[2]) && p[3] >= 0 && p[3] <= 255 && p[4] >= 0 && p[4] <= 255);
        }
        // A bar needs each frame drawn separately because its fill grows. With a fixed colour or
        // the blank look, all frames would look the same, so frames after 0 share frame 0.
        boolean ownFrames = look.equals("bar") || (fixedColour == null && !look.equals("blank"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Bit 1 is always set because durations are always written as 16-bit shorts; bit 0 marks
        // wide coordinates.
        data.writeByte((wide ? 1 : 0) | 2);
        data.writeByte(frames);
        data.writeByte(0);
        data.writeByte(0);
        coord(data, wide, offX);
        coord(data, wide, offY);
        coord(data, wide, w);
        coord(data, wide, h);
        for (int f = 0; f < frames; f++) {
            // 255 means the frame has its own data; 0 makes it reuse frame 0. Frame 0 is always
            // its own.
            data.writeByte(f == 0 || ownFrames ? 255 : 0);
        }
        for (int f = 0; f < frames; f++) {
            data.writeShort(ms);
        }
        for (int f = 0; f < frames; f++) {
            // Every frame carries the neutral colour; the visible colour goes into the drawing
            // commands instead.
            data.writeInt(NEUTRAL);
        }
        data.writeByte(0);
        for (int f = 0; f < frames; f++) {
            // Shared frames have no data block; only frames marked 255 above get one.
            if (f > 0 && !ownFrames) {
                continue;
            }
            // Zero bytes, two coordinates' worth in the current width.
            data.write(new byte[wide ? 4 : 2]);
            data.writeByte(parts.size());
            for (int[] p : parts) {
                data.writeByte(p[0]);
                for (int k = 1; k < 5; k++) {
                    coord(data, wide, p[k]);
                }
            }
            // Colours repeat every 16 frames: frame 17 takes FRAME_COLOURS[1].
            int c = fixedColour != null ? fixedColour : FRAME_COLOURS[f % FRAME_COLOURS.length];
            List<int[]> commands = new ArrayList<>();
            switch (look) {
                case "box":
                    commands.add(new int[] { 2, c, 0, 0, w, h });
                    // The outline is drawn to w-1,h-1, over the box's last column and row.
                    commands.add(new int[] { 3, OUTLINE, 0, 0, w - 1, h - 1 });
                    break;
                case "fill":
                    commands.add(new int[] { 2, c, 0, 0, w, h });
                    break;
                case "frame":
                    commands.add(new int[] { 3, c, 0, 0, w - 1, h - 1 });
                    break;
                case "bar":
                    commands.add(new int[] { 3, OUTLINE, 0, 0, w - 1, h - 1 });
                    // The fill grows by frame: for 24x24 and 16 frames, the width is 20*f/15, so 0
                    // at frame 0, 6 at frame 5 and 20 at frame 15. max(1, ...) avoids a division
                    // by zero for one frame, and max(0, h-4) keeps the height non-negative for
                    // short sprites.
                    commands.add(new int[] { 2, c, 2, 2, (w - 4) * f / Math.max(1, frames - 1), Math.max(0, h - 4) });
                    break;
                // The blank look writes no commands.
                default:
                    break;
            }
            data.writeByte(commands.size());
            for (int[] cmd : commands) {
                data.writeByte(cmd[0]);
                // The 24-bit colour splits into a high byte and a low short: 0x303030 gives 0x30
                // then 0x3030.
                data.writeByte(cmd[1] >> 16);
                data.writeShort(cmd[1]);
                for (int k = 2; k < 6; k++) {
                    coord(data, wide, cmd[k]);
                }
            }
        }
        return bytes.toByteArray();
    }

    static boolean fitsByte(int v) {
        // Signed byte range; widths and heights are checked separately against 0..255.
        return v >= -128 && v <= 127;
    }

    /**
     * writeByte and writeShort keep only the low 8 or 16 bits, so -12 is written as 0xF4 in narrow
     * mode.
     */
    static void coord(DataOutputStream data, boolean wide, int v) throws IOException {
        if (wide) {
            data.writeShort(v);
        } else {
            data.writeByte(v);
        }
    }

    // ------------------------------------------------------------------ screen script

    /**
     * The screen script (record 0x10006): header, then the nodes. Node numbers are GameMap's screen
     * ids; menus take the lowest numbers, then choices, then links.
     */
    final class Script {
        /**
         * Action number -> node id, or 0xFFFF for "none"; holds explicit actions below 73 and
         * automatic ones from 73 up.
         */
        final TreeMap<Integer, Integer> actions = new TreeMap<>();
        /**
         * Node -> its automatic action, so every "go N" to the same node reuses one action number.
         */
        final Map<Integer, Integer> autoActions = new HashMap<>();
        final TreeMap<Integer, Node> nodes = new TreeMap<>();
        /**
         * Each (line, node id) named as a target; build checks them only after all nodes are
         * known, so forward references work.
         */
        final List<Object[]> goTargets = new ArrayList<>();
        int nextAction = FIRST_FREE_ACTION;
        /**
         * -1 until a start line appears; build rejects it because no node has id -1.
         */
        int start = -1;

        final class Node {
            final String kind;
            final int id;
            final Line line;
            /**
             * 255 means no group.
             */
            int group = 255;
            /**
             * 0 vertical, 1 text, 101 icons, as set by the "type" menu line.
             */
            int listType = 0;
            int align = 1;
            int style = 2;
            int title = -1;
            int[] titleImage = { -1, 0 };
            int titleAlign = 1;
            /**
             * {key1 id, key1 target, key2 id, key2 target}; 255 leaves a slot empty.
             */
            int[] keys = { 255, 255, 255, 255 };
            /**
             * Raw item bytes appended by menuLine in source order; itemCount counts them.
             */
            final ByteArrayOutputStream items = new ByteArrayOutputStream();
            int itemCount;
            /**
             * Action bytes of a choice, or the true and false targets of a link.
             */
            final List<Integer> targets = new ArrayList<>();

            Node(String kind, int id, Line line) {
                this.kind = kind;
                this.id = id;
                this.line = line;
            }
        }

        byte[] read() throws IOException {
            // The menu that unknown lines belong to; each non-menu line clears it, so menu lines
            // outside a menu are an error.
            Node menu = null;
            for (Line line : lines("script.txt", false)) {
                String[] t = line.text.split("\\s+");
                switch (t[0]) {
                    case "start":
                        start = number(line, t[1]);
                        menu = null;
                        break;
                    case "action": {
                        int index = number(line, t[1]);
                        // Explicit actions use 0..72 only, which keeps them apart from the numbers
                        // handed out from 73.
                        if (index < 0 || index >= FIRST_FREE_ACTION || t.length != 3) {
                            throw line.error("action INDEX NODE|none, INDEX 0.." + (FIRST_FREE_ACTION - 1));
                        }
                        // The node is recorded in goTargets for the later existence check; "none"
                        // maps to 0xFFFF.
                        if (actions.put(index, t[2].equals("none") ? 0xFFFF : node(line, t[2])) != null) {
                            throw line.error("action " + index + " given twice");
                        }
                        menu = null;
                        break;
                    }
                    case "menu":
                    case "choice":
                    case "link": {
                        Node node = new Node(t[0], number(line, t[1]), line);
                        if (nodes.put(node.id, node) != null) {
                            throw line.error("node " + node.id + " given twice");
                        }
                        int i = 2;
                        // An optional "group G" (or "group none") comes right after the id.
                        if (t.length > 3 && t[2].equals("group")) {
                            node.group = t[3].equals("none") ? 255 : number(line, t[3]);
                            i = 4;
                        }
                        if (node.kind.equals("choice")) {
                            // A choice takes all remaining words as a list of targets.
                            while (i < t.length) {
                                i = target(line, t, i, node.targets);
                            }
                            menu = null;
                        } else if (node.kind.equals("link")) {
                            linkTargets(line, t, i, node);
                            menu = null;
                        } else {
                            // Later menu lines add to this node until another keyword line comes.
                            menu = node;
                        }
                        break;
                    }
                    default:
                        if (menu == null) {
                            throw line.error("unknown line (menu lines follow a menu line)");
                        }
                        menuLine(menu, line, t);
                        break;
                }
            }
            return build();
        }

        /**
         * Needs exactly "true TARGET false TARGET", e.g. "link 60 true go 12 false none" gives
         * {action for 12, 255}.
         */
        int linkTargets(Line line, String[] t, int i, Node node) {
            if (i >= t.length || !t[i].equals("true")) {
                throw line.error("link ID [group G] true TARGET false TARGET");
            }
            i = target(line, t, i + 1, node.targets);
            if (i >= t.length || !t[i].equals("false")) {
                throw line.error("link ID [group G] true TARGET false TARGET");
            }
            i = target(line, t, i + 1, node.targets);
            if (i != t.length) {
                throw line.error("extra words after the false target");
            }
            return i;
        }

        int node(Line line, String token) {
            int id = number(line, token);
            goTargets.add(new Object[] { line, id });
            return id;
        }

        /** Reads a target at t[i] ("go NODE", "action N" or "none") into out; returns the next index. */
        int target(Line line, String[] t, int i, List<Integer> out) {
            // 255 is the byte for no target.
            if (i < t.length && t[i].equals("none")) {
                out.add(255);
                return i + 1;
            }
            if (i + 1 < t.length && t[i].equals("action")) {
                int a = number(line, t[i + 1]);
                // 255 is kept for "none".
                if (a < 0 || a > 254) {
                    throw line.error("action numbers run from 0 to 254");
                }
                out.add(a);
                return i + 2;
            }
            if (i + 1 < t.length && t[i].equals("go")) {
                int id = node(line, t[i + 1]);
                Integer a = autoActions.get(id);
                // A new node gets the next free number: the first distinct "go" target gets 73,
                // the next 74, and a repeated target reuses its number.
                if (a == null) {
                    a = nextAction++;
                    if (a > 254) {
                        throw line.error("more than 254 actions");
                    }
                    autoActions.put(id, a);
                    // The action table links the new number to the node, so the script's header
                    // maps it to that screen.
                    actions.put(a, id);
                }
                out.add(a);
                return i + 2;
            }
            throw line.error("expected a target: go NODE, action N or none");
        }

        /** Reads an image reference at t[i] ("png ID", "sprite ID" or "none") as {id, kind}. */
        int[] image(Line line, String[] t, int i) {
            // Returns {id, kind, next index}: kind 0 for a PNG or none, 2 for a sprite.
            if (t[i].equals("none")) {
                return new int[] { -1, 0, i + 1 };
            }
            if (i + 1 < t.length && t[i].equals("png")) {
                return new int[] { pngRef(line, t[i + 1]), 0, i + 2 };
            }
            if (i + 1 < t.length && t[i].equals("sprite")) {
                int id = number(line, t[i + 1]);
                // Only a record that sprites.txt made counts, which works because readSprites ran
                // first.
                if (!recordOwner.containsKey(id) || !recordOwner.get(id).startsWith("sprites.txt")) {
                    throw line.error("no sprite " + t[i + 1] + " in sprites.txt");
                }
                return new int[] { id, 2, i + 2 };
            }
            throw line.error("expected an image: png ID, sprite ID or none");
        }

        void menuLine(Node menu, Line line, String[] t) throws IOException {
            // A fresh wrapper on each call; it appends to the menu's shared item buffer.
            DataOutputStream items = new DataOutputStream(menu.items);
            switch (t[0]) {
                case "type":
                    menu.listType = t[1].equals("vertical") ? 0 : t[1].equals("text") ? 1
                            : t[1].equals("icons") ? 101 : -1;
                    if (menu.listType < 0) {
                        throw line.error("type is vertical, text or icons");
                    }
                    break;
                case "align":
                    menu.align = number(line, t[1]);
                    break;
                case "style":
                    menu.style = number(line, t[1]);
                    break;
                case "title":
                    menu.title = stringRef(line, t[1]);
                    break;
                case "titleimage": {
                    int[] img = image(line, t, 1);
                    menu.titleImage = new int[] { img[0], img[1] };
                    break;
                }
                case "titlealign":
                    menu.titleAlign = number(line, t[1]);
                    break;
                case "key1":
                case "key2": {
                    // key1 fills slots 0 and 1, key2 slots 2 and 3; the target is optional and,
                    // without it, stays 255.
                    int slot = t[0].equals("key1") ? 0 : 2;
                    menu.keys[slot] = t[1].equals("none") ? 255 : number(line, t[1]);
                    List<Integer> target = new ArrayList<>();
                    if (t.length > 2) {
                        target(line, t, 2, target);
                        menu.keys[slot + 1] = target.get(0);
                    }
                    break;
                }
                case "item": {
                    // item TEXT [icon IMAGE] TARGET: a selectable line (kind 0, three images).
                    int text = stringRef(line, t[1]);
                    int i = 2;
                    int[] img = { -1, 0 };
                    if (t.length > i && t[i].equals("icon")) {
                        int[] r = image(line, t, i + 1);
                        img = new int[] { r[0], r[1] };
                        i = r[2];
                    }
                    List<Integer> target = new ArrayList<>();
                    if (target(line, t, i, target) != t.length) {
                        throw line.error("item TEXT [icon IMAGE] TARGET");
                    }
                    items.writeByte(0);
                    items.writeInt(text);
                    // A sprite icon serves all three states (normal, selected, locked).
                    for (int k = 0; k < 3; k++) {
                        // A PNG icon fills only the normal state and the others stay -1; a sprite
                        // icon fills all three.
                        items.writeInt(k == 0 || img[1] == 2 ? img[0] : -1);
                        items.writeByte(img[1]);
                    }
                    items.writeByte(target.get(0));
                    menu.itemCount++;
                    break;
                }
                case "static": {
                    // static TEXT: a line that cannot be selected (kind 4, one image).
                    if (t.length != 2) {
                        throw line.error("static TEXT");
                    }
                    // Static record: kind byte 4, text id, one empty image (-1, kind 0); no
                    // target.
                    items.writeByte(4);
                    items.writeInt(stringRef(line, t[1]));
                    items.writeInt(-1);
                    items.writeByte(0);
                    menu.itemCount++;
                    break;
                }
                case "slider": {
                    // slider TEXT VALUE MAX TARGET (kind 2, four images).
                    List<Integer> target = new ArrayList<>();
                    // The target starts at the fifth word and must end the line.
                    if (t.length < 5 || target(line, t, 4, target) != t.length) {
                        throw line.error("slider TEXT VALUE MAX TARGET");
                    }
                    // Slider record: kind byte 2, text id, four empty images, value byte, max
                    // byte, target byte.
                    items.writeByte(2);
                    items.writeInt(stringRef(line, t[1]));
                    noImages(items, 4);
                    items.writeByte(number(line, t[2]));
                    items.writeByte(number(line, t[3]));
                    items.writeByte(target.get(0));
                    menu.itemCount++;
                    break;
                }
                case "choice": {
                    // choice TEXT options A,B,... TARGET (kind 1, four images, then the values).
                    List<Integer> target = new ArrayList<>();
                    if (t.length < 5 || !t[2].equals("options") || target(line, t, 4, target) != t.length) {
                        throw line.error("choice TEXT options A,B,... TARGET");
                    }
                    // e.g. "choice LANG options EN,FR go 7": each option is a string reference.
                    String[] options = t[3].split(",");
                    // Choice record: kind byte 1, text id, four empty images, option count, option
                    // ids, one empty image per option, target byte.
                    items.writeByte(1);
                    items.writeInt(stringRef(line, t[1]));
                    noImages(items, 4);
                    items.writeByte(options.length);
                    for (String option : options) {
                        items.writeInt(stringRef(line, option));
                    }
                    noImages(items, options.length);
                    items.writeByte(target.get(0));
                    menu.itemCount++;
                    break;
                }
                default:
                    throw line.error("unknown menu line " + t[0]);
            }
        }

        /**
         * Each empty slot is five bytes: id -1 and kind 0.
         */
        void noImages(DataOutputStream items, int n) throws IOException {
            for (int k = 0; k < n; k++) {
                items.writeInt(-1);
                items.writeByte(0);
            }
        }

        byte[] build() throws IOException {
            // The start must be a node that a line defines; gaps filled later do not count.
            if (!nodes.containsKey(start)) {
                throw new IllegalArgumentException("script.txt: start node " + start + " is not defined");
            }
            // Menus first, then choices, then links, each a run of numbers without gaps.
            int lastMenu = -1;
            int firstChoice = Integer.MAX_VALUE;
            int lastChoice = -1;
            int firstLink = Integer.MAX_VALUE;
            int lastLink = -1;
            for (Node n : nodes.values()) {
                if (n.kind.equals("menu")) {
                    lastMenu = Math.max(lastMenu, n.id);
                } else if (n.kind.equals("choice")) {
                    firstChoice = Math.min(firstChoice, n.id);
                    lastChoice = Math.max(lastChoice, n.id);
                } else {
                    firstLink = Math.min(firstLink, n.id);
                    lastLink = Math.max(lastLink, n.id);
                }
            }
            // e.g. menus up to 3, choices 4..5 and link 6 pass; a choice numbered 2 next to menu 3
            // fails.
            if (firstChoice <= lastMenu || firstLink <= Math.max(lastMenu, lastChoice)) {
                throw new IllegalArgumentException("script.txt: menus must have the lowest numbers, then choices, then links");
            }
            int menus = lastMenu + 1;
            // With the example, menus = 4 and choicesEnd = 6; with no links, the choice range ends
            // after the last choice (or the menus, if there are no choices).
            int choicesEnd = firstLink == Integer.MAX_VALUE ? Math.max(menus, lastChoice + 1) : firstLink;
            int total = Math.max(choicesEnd, lastLink + 1);
            // Checked before gaps are filled, so every go/action target must be a node some line
            // defines.
            for (Object[] g : goTargets) {
                if (!nodes.containsKey((Integer) g[1])) {
                    throw ((Line) g[0]).error("node " + g[1] + " is not in the script");
                }
            }
            // Numbers no line defines become empty nodes of their range, outside any group.
            for (int id = 0; id < total; id++) {
                if (!nodes.containsKey(id)) {
                    String kind = id < menus ? "menu" : id < choicesEnd ? "choice" : "link";
                    Node n = new Node(kind, id, null);
                    if (kind.equals("link")) {
                        n.targets.add(255);
                        n.targets.add(255);
                    }
                    nodes.put(id, n);
                }
            }
            // Node ids are single bytes and 255 marks no target, so ids stop at 254.
            if (total > 255) {
                throw new IllegalArgumentException("script.txt: node numbers must stay below 255");
            }
            // Always at least 73 slots, and enough to cover the highest explicit or automatic
            // action.
            int actionCount = Math.max(actions.isEmpty() ? 0 : actions.lastKey() + 1, FIRST_FREE_ACTION);
            if (actionCount > 255) {
                throw new IllegalArgumentException("script.txt: more than 255 actions");
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] offsets = new int[total];
            // Count and zero bytes, 2 per action, a zero byte, 3 range counts, 1 group byte and 2
            // offset bytes per node, and the start byte. With 73 actions and 7 nodes that is
            // 2+146+1+3+7+14+1 = 174, so node 0 starts at byte 174.
            int headerSize = 2 + 2 * actionCount + 1 + 3 + total + 2 * total + 1;
            for (int id = 0; id < total; id++) {
                Node n = nodes.get(id);
                offsets[id] = headerSize + body.size();
                DataOutputStream d = new DataOutputStream(body);
                if (n.kind.equals("menu")) {
                    // Menu record: item count, list type, align, style, title id, title image id
                    // and kind, title align, four key bytes, items.
                    d.writeByte(n.itemCount);
                    d.writeByte(n.listType);
                    d.writeByte(n.align);
                    d.writeByte(n.style);
                    d.writeInt(n.title);
                    d.writeInt(n.titleImage[0]);
                    d.writeByte(n.titleImage[1]);
                    d.writeByte(n.titleAlign);
                    for (int k : n.keys) {
                        d.writeByte(k);
                    }
                    n.items.writeTo(d);
                } else if (n.kind.equals("choice")) {
                    // Choice record: count byte, then one action byte per target.
                    d.writeByte(n.targets.size());
                    for (int a : n.targets) {
                        d.writeByte(a);
                    }
                } else {
                    if (n.targets.size() != 2) {
                        throw n.line.error("a link has a true and a false target");
                    }
                    d.writeByte(n.targets.get(0));
                    d.writeByte(n.targets.get(1));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(actionCount);
            d.writeByte(0);
            for (int a = 0; a < actionCount; a++) {
                // Unset slots read as 0xFFFF, the same as "none".
                d.writeShort(actions.getOrDefault(a, 0xFFFF));
            }
            d.writeByte(0);
            d.writeByte(menus);
            d.writeByte(choicesEnd - menus);
            d.writeByte(total - choicesEnd);
            for (int id = 0; id < total; id++) {
                d.writeByte(nodes.get(id).group);
            }
            for (int id = 0; id < total; id++) {
                d.writeShort(offsets[id]);
            }
            d.writeByte(start);
            body.writeTo(d);
            // Offsets are written as signed shorts.
            if (bytes.size() > 32767) {
                throw new IllegalArgumentException("script.txt: the script must stay under 32768 bytes (offsets are signed shorts)");
            }
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------ output

    void write(byte[] props) throws IOException {
        // Creates the output directory if needed.
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IOException("cannot create " + out);
        }
        // Files of an earlier run go first, so an archive no longer made does not linger.
        File[] old = out.listFiles();
        if (old != null) {
            for (File f : old) {
                // Deletes only names this tool writes (r7, l0_1, p); other files in the directory
                // are kept.
                if (f.isFile() && f.getName().matches("r\\d+|l\\d+_\\d+|p")) {
                    Files.delete(f.toPath());
                }
            }
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : archives.entrySet()) {
            // File names use the decimal archive number: archive 0xBD is written as r189.
            Files.write(new File(out, "r" + e.getKey()).toPath(), archive(e.getValue()));
        }
        for (int lang = 0; lang < languages.size(); lang++) {
            TreeMap<Integer, TreeMap<Integer, byte[]>> files = new TreeMap<>();
            for (Map.Entry<Integer, String> e : languages.get(lang).entrySet()) {
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                new DataOutputStream(utf).writeUTF(e.getValue());
                // Strings group by the archive half of their id: 0x20005 goes to file l<lang>_2 as
                // record 5.
                files.computeIfAbsent(e.getKey() >>> 16, k -> new TreeMap<>()).put(e.getKey() & 0xFFFF, utf.toByteArray());
            }
            for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : files.entrySet()) {
                // Ids without a line read back as empty strings.
                TreeMap<Integer, byte[]> records = e.getValue();
                // The filler is two zero bytes, a writeUTF record of length zero.
                for (int i = 0; i < records.lastKey(); i++) {
                    records.putIfAbsent(i, new byte[] { 0, 0 });
                }
                Files.write(new File(out, "l" + lang + "_" + e.getKey()).toPath(), archive(records));
            }
        }
        Files.write(new File(out, "p").toPath(), props);
        // The record count covers archive records only; string records are not in recordOwner.
        System.out.println("PackResources: " + archives.size() + " archives, " + languages.size()
                + " languages, " + recordOwner.size() + " records -> " + out);
    }

    /**
     * int total size (the file length), int count, count start offsets, then the records; slots no
     * source fills are empty records.
     */
    static byte[] archive(TreeMap<Integer, byte[]> records) throws IOException {
        // Slots run up to the highest record; the map is never empty here because each archive or
        // string file exists only after a put.
        int count = records.lastKey() + 1;
        // e.g. records {0: 10 bytes, 2: 4 bytes} give count 3 and size 8 + 12 + 14 = 34.
        int size = 8 + 4 * count;
        for (byte[] r : records.values()) {
            size += r.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(size);
        data.writeInt(count);
        // With the example the offsets are 20, 30, 30: record 1 starts where record 2 starts, so
        // it reads as empty.
        int offset = 8 + 4 * count;
        for (int i = 0; i < count; i++) {
            data.writeInt(offset);
            byte[] r = records.get(i);
            offset += r == null ? 0 : r.length;
        }
        // Records follow in slot order with no padding, matching the offsets just written.
        for (int i = 0; i < count; i++) {
            byte[] r = records.get(i);
            if (r != null) {
                data.write(r);
            }
        }
        return bytes.toByteArray();
    }
}
