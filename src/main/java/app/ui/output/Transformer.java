/*
 * Declares one call that maps an index and a value to a result object.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface Transformer extends SpriteSheet {

    int DEFAULT_INDEX = 0;

    Object transform(int index, Object value);
}
