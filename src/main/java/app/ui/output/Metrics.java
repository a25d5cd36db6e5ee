/*
 * Declares size scaling and getters for width, height and depth.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface Metrics extends SpriteSheet {

    int scaleSize(int value);
    int getWidth();
    int getHeight();
    int getDepth();
}
