/*
 * Extends the layout contract with a further scaling call and a padding value.
 */
package app.ui.output;

public interface ExtendedLayout extends Layout {

    int scaleLayout(int value);
    int getPadding();
}
