/*
 * Declares an abstract component whose concrete methods are empty or return 0 or false. A subclass
 * must supply paint, item width and height, count and column count, and overrides only the press,
 * release, drag, enter, exit, value and change callbacks it needs. setBounds, invalidate, reset
 * and getCurrent are final.
 */
package app.graphics;

public abstract class Button extends Component {
    /**
     * NONE is 0 and each FLAG_ value is a distinct power of two from 1 to 128, so flags can be
     * OR-ed into one int and tested with &; for example FLAG_2 | FLAG_8 gives 10.
     */
    protected static final int NONE = 0;
    protected static final int FLAG_1 = 1;
    protected static final int FLAG_2 = 2;
    protected static final int FLAG_4 = 4;
    protected static final int FLAG_8 = 8;
    protected static final int FLAG_16 = 16;
    protected static final int FLAG_32 = 32;
    protected static final int FLAG_64 = 64;
    protected static final int FLAG_128 = 128;

    protected Button (String name) {
    }

    protected final void setBounds (int x, int y, int width, int height) {
    }

    protected void onRelease (int code) {
    }

    protected void onRelease (int x, int y) {
    }

    protected void onPress (int code) {
    }

    protected void onPress (int x, int y) {
    }

    protected void onDrag (int x, int y) {
    }

    protected boolean hitTest (int x, int y, int width, int[] items) {
        return false;
    }

    protected void onEnter () {
    }

    protected void onExit () {
    }

    protected abstract void paint ( Graphics g, int width, int height ) ;

    public int getValue (int index) {
        return 0;
    }

    protected void setValue (int value) {
    }

    protected abstract int getItemWidth ( int x ) ;

    protected abstract int getItemHeight ( int y ) ;

    protected final void invalidate () {
    }

    protected final void reset () {
    }

    protected final int getCurrent () {
        return 0;
    }

    protected abstract int getCount () ;

    protected abstract int getColumns () ;

    protected void onChanged () {
    }

    protected void setSize2 (int width, int height) {
    }
}
