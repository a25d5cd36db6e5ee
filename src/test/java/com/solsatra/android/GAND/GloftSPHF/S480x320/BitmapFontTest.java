/*
 * Builds a one-module font bank byte by byte, loads it through BitmapFont.load and attaches a
 * character map. It then checks the font's metrics, how layoutTextLines breaks a string at a pixel
 * width, and the pixels drawText leaves on a black image. DeviceIdProvider is given the
 * application context before anything is loaded.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;

import app.graphics.Graphics;
import app.graphics.Image;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A font bank as BitmapFont.load reads it: text is laid out in lines and drawn glyph by glyph. */
@RunWith(RobolectricTestRunner.class)
public class BitmapFontTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each int.
     */
    private void u8(int... values) {
        for (int v : values) {
            out.write(v);
        }
    }

    private void u16(int v) {
        // Writes the low byte first: 0x0102 is written as 2 then 1.
        u8(v & 255, (v >> 8) & 255);
    }

    /**
     * One module, a filled 4x8 red rectangle. Frame 0 holds the metrics (advance 6, baseline 0,
     * height 8, line spacing 2); frame 1 is the space and frame 2 the letter A, each advancing 6
     * and drawing the rectangle (the space at a width of 0 modules).
     */
    private BitmapFont loadFont() {
        u8(0, 0);
        u8(0, 0, 0, 0); // flags
        u16(1); // modules
        u8(254, 0, 0, 255, 255, 4, 8); // filled rect, ARGB 0xFFFF0000, 4x8
        u16(5); // frame modules: id, x, y, flags
        u8(0, 6, 0, 0);
        u8(0, 0, 8, 0);
        u8(0, 0, 10, 0);
        u8(0, 6, 0, 0);
        u8(0, 6, 0, 0);
        u16(3); // frames: module count, first frame module
        u8(3); u16(0);
        u8(1); u16(3);
        u8(1); u16(4);
        u8(0, 0, 4, 8, 0, 0, 4, 8, 0, 0, 4, 8); // frame rects
        u16(0); // anim frames
        u16(0); // anims
        BitmapFont font = new BitmapFont();
        font.load(out.toByteArray(), 0);
        // One bucket: 'A' is glyph 2, and the overflow entry maps ' ' to glyph 1.
        font.setCharMap(new short[] {1, 'A', 2, 0, 1, ' ', 1});
        return font;
    }

    @Test
    public void textIsLaidOutInLinesAndDrawn() {
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
        BitmapFont font = loadFont();
        assertEquals(8, font.getTextHeightOf());
        assertEquals(2, font.getLineSpacing());

        // Each glyph advances 6, so 36 pixels hold "AA AA" (30) but not "AA AA AA" (48).
        short[] lines = font.layoutTextLines("AA AA AA", 36, 0);
        assertEquals(2, lines[0]);
        assertEquals(6, lines[1]); // the first line ends after the second space
        assertEquals(30, lines[2]);
        assertEquals(8, lines[4]);
        assertEquals(12, lines[5]);

        Image image = Image.createEmpty(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        font.drawText(g, "A A", 0, 0, 20);
        int[] row = new int[40];
        // Row 4 lies inside the glyphs, which are 8 high, so each drawn rectangle crosses it.
        image.getPixels(row, 0, 40, 0, 4, 40, 1);
        // The letter A is drawn at its module offset 6, the space draws nothing, the second A
        // follows 12 further.
        assertEquals(0xFFFF0000, row[6]);
        // Alpha is forced on, so only the colour bits are compared; they are zero because the
        // black background shows through where the space drew nothing.
        assertEquals(0xFF000000, row[12] | 0xFF000000);
        assertEquals(0xFFFF0000, row[18]);
    }
}
