/*
 * Declares separate X and Y scaling plus conversion between int and long.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface ValueMapper extends SpriteSheet {

    int scaleX(int value);
    int scaleY(int value);
    long toLong(int value);
    int fromLong(long value);
}
