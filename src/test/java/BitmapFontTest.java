/*
 * Builds a font description in memory for three glyphs starting at space, then checks how
 * BitmapFont measures text: each glyph adds its advance plus the spacing, a negative spacing is
 * not taken after the last glyph, and characters outside the run measure as space.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {
    /** A sheet font of one run: ' ', '!', '"' with advances 3, 4, 5. */
    private static BitmapFont font(int spacing) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeByte(spacing);
        out.writeByte(7);
        out.writeByte(2);
        out.write(3);
        out.writeChar(' ');
        for (int i = 0; i < 3; i++) {
            // Glyph i's advance is 3 + i, so ' ', '!' and '"' get 3, 4 and 5.
            out.writeByte(i * 8);
            out.writeShort(0);
            out.writeByte(3 + i);
            out.writeByte(9);
            out.writeByte(7);
        }
        // BitmapFont only tests the sheet for null while measuring
        return new BitmapFont(new Image(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0, 0);
    }

    @Test
    public void widthAddsAdvanceAndSpacingPerGlyph() throws Exception {
        BitmapFont f = font(1);
        assertEquals((4 + 1) + (5 + 1), f.stringWidth("!\""));
        assertEquals(9, f.lineHeight());
    }

    @Test
    public void negativeSpacingIsNotTakenAfterTheLastGlyph() throws Exception {
        // With spacing -1 only the gap between the two glyphs shrinks: 3 + 5 = 8.
        assertEquals((4 - 1) + 5, font(-1).stringWidth("!\""));
    }

    @Test
    public void unknownCharactersMeasureAsSpace() throws Exception {
        // 'x' is outside the run, so it takes the space glyph's advance of 3.
        assertEquals(3, font(0).stringWidth("x"));
    }
}
