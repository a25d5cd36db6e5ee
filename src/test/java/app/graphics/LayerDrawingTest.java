/*
 * Tests that drawing through Graphics and GameCanvas lands on an Android bitmap, read back pixel
 * by pixel under Robolectric. setUp builds three Images by different routes (an int pixel array, a
 * two-pixel strip, and PNG bytes encoded by Android's Bitmap), and TestCanvas.paint draws them
 * together with shapes, text and clips. The first test renders that canvas through onDraw into a
 * 300x300 bitmap and probes chosen points. The other tests cover drawing part of a string,
 * cropping with a transform, and loading an image from a resource path.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.graphics2.Sprite;
import app.lifecycle.Platform;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: drawing on a GameCanvas, read back from the screen's pixels. */
@RunWith(RobolectricTestRunner.class)
public class LayerDrawingTest {

    /**
     * Opaque ARGB values, as Bitmap.getPixel returns them; paint sets colours as 0xRRGGBB without
     * alpha, so the assertions only match if the layer draws them fully opaque.
     */
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00,
            CYAN = 0xFF00FFFF, YELLOW = 0xFFFFFF00;

    /**
     * Built fresh in setUp before each test and read by TestCanvas.paint.
     */
    Image fromRgb;
    Image twoColours;
    Image fromBytes;

    /**
     * Later calls draw over earlier ones, so the white background must come first; the last,
     * yellow fill is limited by its 5x5 clip, which is why only the corner at (2,2) turns yellow.
     */
    class TestCanvas extends GameCanvas {
        @Override
        protected void paint(Graphics g) {
            g.setClip(0, 0, 300, 300);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 300, 300);
            g.setColor(0xFF0000);
            g.fillRect(10, 10, 20, 20);
            g.setColor(0x0000FF);
            g.drawLine(0, 50, 100, 50);
            g.setColor(0x00FF00);
            // J2ME angles run counter-clockwise from 3 o'clock: 90 to 180 is the upper-left quarter.
            g.fillArc(100, 10, 40, 40, 90, 90);
            g.setColor(0);
            g.setPen(Font.create(Font.ANCHOR_LEFT, Font.STYLE_BOLD, Font.SHADOW_LARGE));
            // The text box from x 10 and y 100 is where the dark-pixel count looks for these
            // glyphs.
            g.drawString("WWWW", 10, 100, Graphics.TOP | Graphics.LEFT);
            g.drawString("\u25A0", 10, 130, Graphics.TOP | Graphics.LEFT);
            g.drawChar('\u25A0', 40, 130, Graphics.TOP | Graphics.LEFT);
            // Anchored by its bottom-right corner at (200,200), the 4x4 cyan image covers 196 to
            // 199 on each axis, so (197,197) is cyan and (201,201) stays white.
            g.drawImageAnchored(fromRgb, 200, 200, Graphics.RIGHT | Graphics.BOTTOM);
            // The right half of a red|blue image.
            g.drawImage(twoColours, 1, 0, 1, 1, 0, 150, 150, 0);
            // Centred on (250,250), the 6x6 green image covers 247 to 252, so (248,248) is green
            // and (254,254) is background.
            g.drawImageAnchored(fromBytes, 250, 250, Graphics.ANCHOR_HCENTER | Graphics.ANCHOR_VCENTER);
            // A clip replaces the one before it.
            g.setClip(0, 0, 5, 5);
            g.setColor(0xFFFF00);
            g.fillRect(0, 0, 300, 300);
        }
    }

    @Before
    public void setUp() throws Exception {
        // As on a device for the manifest's target SDK, where clip ops other than INTERSECT and
        // DIFFERENCE throw.
        java.lang.reflect.Method compat = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compat.setAccessible(true);
        compat.invoke(null, 30);
        // Platform.suspended is static, so it is set here to keep one test's value from reaching
        // the next.
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
        Platform.suspended = false;
        int[] cyan = new int[16];
        java.util.Arrays.fill(cyan, CYAN);
        fromRgb = Image.createFromPixels(cyan, 4, 4, false);
        twoColours = Image.createFromPixels(new int[] {RED, BLUE}, 2, 1, false);
        // The PNG comes from a real Bitmap, so fromBytes exercises Image.decodeBytes on encoded
        // data rather than raw pixels.
        Bitmap green = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        green.eraseColor(GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        fromBytes = Image.decodeBytes(bytes, 0, bytes.length);
    }

    @Test
    public void shapesTextImagesAndClipsReachTheScreen() {
        TestCanvas canvas = new TestCanvas();
        Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // onDraw is called directly with a Canvas over the screen bitmap, so whatever paint draws
        // ends up in screen.
        canvas.onDraw(new Canvas(screen));

        assertEquals(YELLOW, screen.getPixel(2, 2));
        assertEquals(RED, screen.getPixel(15, 15));
        assertEquals(BLUE, screen.getPixel(50, 50));
        // The arc's box spans x 100 to 140 and y 10 to 50; (110,20) is up and left of its centre,
        // inside the quarter, while (130,40) is down and right, outside it.
        assertEquals(GREEN, screen.getPixel(110, 20));
        assertEquals(WHITE, screen.getPixel(130, 40));
        assertEquals(CYAN, screen.getPixel(197, 197));
        assertEquals(WHITE, screen.getPixel(201, 201));
        // The one-pixel region taken from x 1 of the strip is blue, and it lands only at
        // (150,150).
        assertEquals(BLUE, screen.getPixel(150, 150));
        assertEquals(WHITE, screen.getPixel(151, 150));
        assertEquals(GREEN, screen.getPixel(248, 248));
        assertEquals(WHITE, screen.getPixel(254, 254));
        // Counts pixels whose low byte, the blue channel, is under 0x80: the white background has
        // 0xFF there and black text has 0, and the loose threshold allows for font differences.
        int dark = 0;
        for (int x = 10; x < 80; x++) {
            for (int y = 100; y < 125; y++) {
                dark += (screen.getPixel(x, y) & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        assertTrue("text pixels: " + dark, dark > 20);
        // Text is filled, as on a J2ME canvas: a square glyph is dark in its middle.
        assertEquals(0xFF000000, screen.getPixel(16, 140));
        // The glyph drawn by drawChar must come out filled just like the one drawn by drawString.
        assertEquals(0xFF000000, screen.getPixel(46, 140));
    }

    @Test
    public void aSubstringDrawsLengthCharsFromItsOffset() {
        Bitmap part = Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
        Bitmap whole = Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
        // Offset 7 and length 4 pick "1200" out of "Score: 1200", since "Score: " is seven
        // characters.
        new Graphics(new Canvas(part)).drawStringAnchored("Score: 1200", 7, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
        new Graphics(new Canvas(whole)).drawString("1200", 0, 0, Graphics.TOP | Graphics.LEFT);
        assertTrue(part.sameAs(whole));
        // Guards against both bitmaps matching only because nothing was drawn.
        assertFalse(part.sameAs(Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aCroppedRegionComesBackTurnedOrMirrored() {
        // Cropping x 1 with width 2 from red, blue, green leaves blue then green.
        Image strip = Image.createFromPixels(new int[] {RED, BLUE, GREEN}, 3, 1, false);
        // Turned a quarter clockwise, the region's left end is on top.
        Image turned = Image.crop(strip, 1, 0, 2, 1, Sprite.TRANS_ROT90);
        assertEquals(1, turned.getWidth());
        assertEquals(2, turned.getHeight());
        assertEquals(BLUE, turned.bitmap.getPixel(0, 0));
        assertEquals(GREEN, turned.bitmap.getPixel(0, 1));
        // Mirroring the same region swaps its ends, so green comes first.
        Image mirrored = Image.crop(strip, 1, 0, 2, 1, Sprite.TRANS_MIRROR);
        assertEquals(GREEN, mirrored.bitmap.getPixel(0, 0));
        assertEquals(BLUE, mirrored.bitmap.getPixel(1, 0));
    }

    @Test
    public void anImageComesFromAShippedAssetAndAMissingOneIsAnIOException() throws IOException {
        Image arrow = Image.loadFromResource("/next_arrow_active.png");
        assertTrue(arrow.getWidth() > 0 && arrow.getHeight() > 0);
        // A missing resource must throw IOException rather than return null.
        try {
            Image.loadFromResource("/no-such-image.png");
            fail();
        } catch (IOException expected) {
        }
    }
}
