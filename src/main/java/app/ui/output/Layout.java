/*
 * Declares bounds scaling plus minimum X, minimum Y and maximum X getters.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface Layout extends SpriteSheet {

    int scaleBounds(int value);
    int getMinX();
    int getMinY();
    int getMaxX();
}
