/*
 * Draws and measures text in one of two modes: from a sheet image holding glyph cells, or, when no
 * sheet is given, with a system font and an optional one-pixel outline. The constructor reads
 * glyph metrics from the stream and indexes each character's glyph in an open-addressing table
 * keyed by char. stringWidth, lineHeight and drawText test sheet first and then take the bitmap
 * path or the system-font path.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    Image sheet;
    Font font;
    private int textColor;
    private int shadowColor;
    boolean shadow;
    int spacing;
    private int ascent;
    private int descent;
    /**
     * Per-glyph metrics, indexed by a table entry's low 16 bits: the cell's position on the sheet,
     * its width, its height, and how far its top sits above the baseline.
     */
    private byte[] glyphX;
    private short[] glyphY;
    byte[] advance;
    private byte[] glyphHeight;
    private byte[] glyphOffset;
    private int[] charTable;

    public BitmapFont(Image sheet, DataInputStream stream, Font font, int textColor, int shadowColor) throws IOException {
        if (sheet != null) {
            this.sheet = sheet;
            int count = stream.readShort();
            this.spacing = stream.readByte();
            this.ascent = stream.readByte();
            this.descent = stream.readByte();
            // Table size is the smallest power of two not below four thirds of the glyph count, so
            // lookups can mask instead of divide; 100 glyphs give 133, so 256 slots.
            int size = 1;
            while (size < (count << 2) / 3) {
                size <<= 1;
            }
            int tableSize = size;
            this.charTable = new int[tableSize];
            this.glyphX = new byte[count];
            this.glyphY = new short[count];
            this.advance = new byte[count];
            this.glyphHeight = new byte[count];
            this.glyphOffset = new byte[count];
            // Glyphs come in runs of consecutive chars. Each run is an unsigned length and a first
            // char, followed by one record per glyph; indices fill from count - 1 down to 0.
            while (count > 0) {
                char ch;
                int run = stream.read();
                ch = stream.readChar();
                while (run-- > 0) {
                    --count;
                    this.glyphX[count] = (byte)stream.readByte();
                    this.glyphY[count] = (short)stream.readShort();
                    this.advance[count] = (byte)stream.readByte();
                    this.glyphHeight[count] = (byte)stream.readByte();
                    this.glyphOffset[count] = (byte)stream.readByte();
                    this.insertEntry(ch, (short)count);
                    ++ch;
                }
            }
        } else {
            this.font = font;
            this.textColor = textColor;
            this.shadowColor = shadowColor;
            this.shadow = shadowColor != -1;
        }
    }

    final int glyphIndex(char c) {
        int index;
        // If c has no glyph, the space glyph stands in; if space is missing too, the result is -1.
        if ((index = this.findEntry(c)) == -1) {
            index = this.findEntry(' ');
        }
        return index;
    }

    public final int stringWidth(String s) {
        if (this.sheet != null) {
            int width = 0;
            for (int i = 0; i < s.length(); ++i) {
                int glyph = this.glyphIndex(s.charAt(i));
                width += this.advance[glyph] + this.spacing;
            }
            // Negative spacing is given back once for the last character: advances 5 and 6 with
            // spacing -1 give 4 + 5 = 9, then 10. Positive trailing spacing stays in the width.
            if (this.spacing < 0) {
                width -= this.spacing;
            }
            return width;
        }
        // The extra 2 is the outline pixel on each side that drawText draws.
        return this.font.stringWidth(s) + (this.shadow ? 2 : 0);
    }

    public final int lineHeight() {
        if (this.sheet != null) {
            return this.ascent + this.descent;
        }
        return this.font.getHeight() + (this.shadow ? 2 : 0);
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        if (this.sheet != null) {
            // Anchors are turned into a left edge and a baseline: bit 1 centres, bit 8
            // right-aligns, bit 16 moves y down by the ascent and bit 32 moves it up by the
            // descent. Bit 2 draws nothing.
            if ((anchor & 1) != 0) {
                x -= this.stringWidth(s) >> 1;
            } else if ((anchor & 8) != 0) {
                x -= this.stringWidth(s);
            }
            if ((anchor & 16) != 0) {
                y += this.ascent;
            } else if ((anchor & 32) != 0) {
                y -= this.descent;
            }
            if ((anchor & 2) != 0) {
                return;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            for (int i = 0; i < s.length(); ++i) {
                char ch = s.charAt(i);
                int glyph = this.glyphIndex(ch);
                byte adv = this.advance[glyph];
                // Spaces draw nothing but still advance the pen.
                if (ch != ' ') {
                    byte off = this.glyphOffset[glyph];
                    byte gh = this.glyphHeight[glyph];
                    {
                        int clipRight;
                        int clipBottom;
                        clipRight = clipX + clipWidth;
                        clipBottom = clipY + clipHeight;
                        // The clip is the caller's clip intersected with the glyph cell, from x to
                        // x + advance and from y - offset down by the height, so only that cell of
                        // the sheet shows. Math.max keeps the width and height non-negative when
                        // the two do not overlap.
                        int left = Math.max(clipX, x);
                        int top = Math.max(clipY, y - off);
                        graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + adv)) - left, Math.max(top, Math.min(clipBottom, y - off + gh)) - top);
                    }
                    // Anchor 20 is TOP|LEFT, which places the sheet so the glyph's sheet position
                    // lands on the cell's top-left corner; glyphX is read as 0 to 255.
                    graphics.drawImage(this.sheet, x - (this.glyphX[glyph] & 255), y - this.glyphY[glyph] - off, 20);
                }
                x += adv + this.spacing;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setFont(this.font);
        int color = graphics.getColor();
        if (this.shadow) {
            // With an outline, the text moves one pixel inward from a left, right, top or bottom
            // anchor, so the outline stays within the box that stringWidth and lineHeight report.
            if ((anchor & 4) != 0) {
                ++x;
            } else if ((anchor & 8) != 0) {
                --x;
            }
            if ((anchor & 16) != 0) {
                ++y;
            } else if ((anchor & 32) != 0) {
                --y;
            }
            graphics.setColor(this.shadowColor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        graphics.setColor(this.textColor);
        graphics.drawString(s, x, y, anchor);
        graphics.setColor(color);
    }

    // open-addressing table: high 16 bits hold the char, low 16 bits the glyph index
    private void insertEntry(char c, short s) {
        // Masking with length - 1 needs the power-of-two size, and it turns a hash product that
        // overflowed to a negative int into a valid slot. If one pass finds no free slot, the
        // entry is dropped.
        int slot = BitmapFont.hashChar(c);
        int probe = 0;
        do {
            if (probe >= this.charTable.length) return;
            if (this.charTable[slot & this.charTable.length - 1] == 0) {
                this.charTable[slot & this.charTable.length - 1] = c << 16 | s & 65535;
                return;
            }
            ++slot;
            ++probe;
        } while (true);
    }

    private int findEntry(char c) {
        int probe;
        int slot;
        int entry;
        slot = BitmapFont.hashChar(c);
        probe = 0;
        while (probe < this.charTable.length && (entry = this.charTable[slot & this.charTable.length - 1]) != 0) {
            if (entry >>> 16 == c) {
                return entry & 65535;
            }
            ++slot;
            ++probe;
        }
        return -1;
    }

    private static int hashChar(char c) {
        return (c + 4660) * (c + 17185);
    }
}
