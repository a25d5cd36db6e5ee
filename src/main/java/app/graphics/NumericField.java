/*
 * insert, write and insertString all rebuild the text through setString, so the text is never
 * null. maxSize is only reported back, never enforced on the text.
 */
package app.graphics;

/**
 * An editable text with a label and a maximum size; the input modes, constraints and cursor are
 * not kept.
 */
public class NumericField extends Component {

    public static final int DECIMAL = 5;
    public static final int NUMERIC = 2;
    public static final int FLAG_2097152 = 2097152;
    public static final int FLAG_65535 = 65535;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SIGNED = 1;
    public static final int FLAG_FRACTION = 3;
    public static final int FLAG_GROUPED = 4;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;
    public static final int FLAG_1048576 = 1048576;

    private int maxSize;
    private String text = "";

    public NumericField(String name, String model, int multipler, int delay) {
        setName(name);
        maxSize = multipler;
        setString(model);
    }

    /**
     * Inserts steps chars of buffer, starting at index type, at position alignment; insertString
     * clamps that position.
     */
    public void insert(char[] buffer, int type, int steps, int alignment) {
        insertString(new String(buffer, type, steps), alignment);
    }

    /**
     * Copies the whole text into buffer from index 0 and returns its length; buffer must hold at
     * least that many chars.
     */
    public int indexOf(char[] buffer) {
        text.getChars(0, text.length(), buffer, 0);
        return text.length();
    }

    /**
     * Replaces the text with prop chars of buffer, starting at index type.
     */
    public void write(char[] buffer, int type, int prop) {
        setString(new String(buffer, type, prop));
    }

    public void setCapacity(int capacity, int delay) {
    }

    public void setPattern(String pattern) {
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getString() {
        return text;
    }

    public int getCharAt(int charId) {
        return 0;
    }

    public void setCharAt(int anim) {
    }

    public void setString(String spriteName) {
        // Null becomes the empty string.
        text = spriteName == null ? "" : spriteName;
    }

    public int size() {
        return text.length();
    }

    public void insertString(String text, int index) {
        // The index is clamped to 0 through the length: with text 123, index 10 appends and index
        // -2 prepends.
        index = Math.max(0, Math.min(index, this.text.length()));
        setString(this.text.substring(0, index) + text + this.text.substring(index));
    }

    public int getCursor() {
        return 0;
    }

    public int getLength() {
        return 0;
    }
}
