/*
 * Text field widget in which every method has an empty body: setters and insertions store nothing,
 * and the getters, size and indexOf return 0 or null whatever was passed before. NumericField
 * implements the same set of text calls, with real storage behind them.
 */
package app.graphics;

public class CharBuffer extends Widget {

    public CharBuffer(String text, String filter, int alignment, int delay) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setMenu(NamedItem menu) {
    }

    public void insert(char[] chars, int offset, int length, int position) {
    }

    public int indexOf(char[] charBuffer) {
        return 0;
    }

    public void write(char[] chars, int offset, int length) {
    }

    public void setCapacity(int capacity, int owner) {
    }

    public void setPattern(String pattern) {

    }

    public int getMaxSize() {
        return 0;
    }

    public String getString() {
        return null;
    }

    public int getCharAt(int offset) {
        return 0;
    }

    public void setCharAt(int ch) {
    }

    public void setString(String text) {
    }

    public int size() {
        return 0;
    }

    public void insertString(String text, int index) {
    }

    public int getCursor() {
        return 0;
    }

    public int getLength() {
        return 0;
    }
}
