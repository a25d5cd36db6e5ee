/*
 * Describes text appearance by three codes that create checks: anchor, style, and a size code
 * drawn from the SHADOW_ constants. It applies them to one static Android Paint for metrics and
 * measuring. Class initialization builds eight typefaces, default or monospace in each bold/italic
 * combination, and records which style bits each must fake. The constructor and each measure call
 * first reconfigure the shared Paint via getPaint, so a result reflects this font's settings
 * rather than those left by another font.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINE = 4;
    public static final int ANCHOR_LEFT = 0;
    public static final int ANCHOR_CENTER = 32;
    public static final int ANCHOR_RIGHT = 64;
    public static final int SHADOW_NONE = 0;
    public static final int SHADOW_SMALL = 8;
    public static final int SHADOW_LARGE = 16;
    public static final int BORDER_NONE = 0;
    public static final int BORDER_SOLID = 1;
    
    static Paint sharedPaint;
    /**
     * Indexed by size >> 3: SHADOW_NONE (0) gives 14, SHADOW_SMALL (8) gives 11, SHADOW_LARGE (16)
     * gives 18.
     */
    private static float[] textSizes = {14.0f, 11.0f, 18.0f};
    private static Font defaultFont = null;
    private static Typeface[] typefaces = new Typeface[8];
    private static byte[] syntheticStyles = new byte[8];

    /**
     * Each argument must match one constant exactly, so style 3 (bold plus italic) throws
     * IllegalArgumentException. Left, plain and SHADOW_NONE return the shared default rather than
     * a new Font.
     */
    public static Font create(int anchor, int style, int size) {
        if (anchor != ANCHOR_CENTER && anchor != ANCHOR_RIGHT
                && anchor != ANCHOR_LEFT) {
            throw new IllegalArgumentException();
        }
        if (style != STYLE_BOLD && style != STYLE_ITALIC && style != STYLE_PLAIN && style != STYLE_UNDERLINE) {
            throw new IllegalArgumentException();
        }
        if (size != SHADOW_LARGE && size != SHADOW_NONE && size != SHADOW_SMALL) {
            throw new IllegalArgumentException();
        }
        if ((anchor == ANCHOR_LEFT) && (style == STYLE_PLAIN) && (size == SHADOW_NONE)) {
            return getDefaultInstance();
        }
        return new Font(anchor, style, size);
    }

    public static Font getDefaultForIndex(int idx) {
        return getDefaultInstance();
    }

    public static Font getDefault() {
        return getDefaultInstance();
    }

    private static Font getDefaultInstance() {
        if (defaultFont == null) {
            defaultFont = new Font(ANCHOR_LEFT, STYLE_PLAIN, SHADOW_NONE);
        }
        return defaultFont;
    }

    private byte anchor;
    private byte style;
    private byte size;
    private byte height;
    private byte ascent;
    private char[] charBuffer;

    private Font(int anchor, int style, int size) {
        this.anchor = (byte)anchor;
        this.style  = (byte)style;
        this.size   = (byte)size;
        // Paint.ascent is negative: ascent -13.4 and descent 3.5 round to -13 and 4, giving height
        // 17 and ascent 13.
        synchronized(sharedPaint) {
            Paint paint = getPaint();
            int top     = Math.round(paint.ascent());
            int bottom  = Math.round(paint.descent());
            this.height = (byte)(bottom - top);
            this.ascent = (byte)-top;
        }
    }

    private Paint getPaint() {
        Paint paint = Font.sharedPaint;
        return applyTo(paint);
    }

    public Paint applyTo(Paint paint) {
        // bold/italic bits of the style plus the monospace bit taken from anchor 32
        int variant = (style & 3) | ((anchor & 32) >> 3);
        // Example: STYLE_BOLD with ANCHOR_CENTER gives variant 1 | 4 = 5, monospace bold, while
        // ANCHOR_RIGHT (64) lacks bit 5 and keeps the default family. The underline bit (4) is
        // masked off and sets nothing here.
        byte synParam = syntheticStyles[variant];
        paint.setTypeface(typefaces[variant]);
        paint.setTextSize(textSizes[(size >> 3)]);
        // Bold or skew is applied only for bits the chosen typeface lacks, so a typeface that
        // already renders bold is not thickened a second time.
        paint.setFakeBoldText((synParam & 1) != 0);
        paint.setTextSkewX((synParam & 2) == 0 ? 0f : 0.25f);
        return paint;
    }

    public int measureChars(char[] chars, int start, int length) {
        Paint paint2 = Font.sharedPaint;
        float measured = getPaint().measureText(chars, start, length);
        return Math.round(measured);
    }

    public int measureChar(char ch) {
        if (charBuffer == null) {
            charBuffer = new char[1];
        }
        charBuffer[0] = ch;
        return measureChars(charBuffer, 0, 1);
    }

    public int measureString(String input) {
        return measureSubstring(input, 0, input.length());
    }

    /**
     * end is an exclusive index, not a length; the float width is rounded, so 10.5 becomes 11.
     */
    public int measureSubstring(String input, int start, int end) {
        Paint paint2 = Font.sharedPaint;
        float measured = getPaint().measureText(input, start, end);
        return Math.round(measured);
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Returns the size code 0, 8 or 16, not a pixel size.
     */
    public int getSize() {
        return this.size;
    }

    public int getStyle() {
        return this.style;
    }

    public boolean isBold() {
        return (this.style & 1) != 0;
    }

    public boolean isItalic() {
        return (this.style & 2) != 0;
    }

    public int getAscent() {
        return this.ascent;
    }

    public int getAnchor() {
        return this.anchor;
    }

    public boolean isPlain() {
        return this.style == 0;
    }

    public boolean isUnderlined() {
        return (this.style & 4) != 0;
    }

    static {
        for (int i = 0; i < 8; i++) {
            String typeface = null;
            if ((i & 4) != 0) {
                typeface = "monospace";
            }
            typefaces[i] = Typeface.create(typeface, i & 3);
            // style bits the typeface cannot render itself and that must be faked on the paint
            syntheticStyles[i] = (byte) (i & 3 & ~typefaces[i].getStyle());
        }

        sharedPaint = new Paint();
        sharedPaint.setAntiAlias(true);
    }
}
