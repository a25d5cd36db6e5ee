/*
 * Adds focus, position, size, visibility, resource loading and view geometry getters to the
 * inherited transform contract.
 */
package app.ui.output;

public interface ViewHandler extends Transformer {

    int DEFAULT_VIEW_FLAG = 0;

    void setFocusable(boolean flag);

    /**
     * Redeclares the inherited transform with an identical signature, so implementers see no
     * change.
     */
    @Override
    Object transform(int index, Object value);

    void setPosition(int x, int y);

    void setSize(int width, int height);

    byte[] loadResource(String path);

    void setVisible(boolean visible);

    int getOffsetX();
    int getOffsetY();
    int getViewWidth();
    int getViewHeight();
    int getViewDepth();
    int getAlpha();
}
