/*
 * Declares a settable long timestamp, with a zero default constant.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface Clock extends SpriteSheet {

    long DEFAULT_TIMESTAMP = 0L;

    void setTimestamp(long timestamp);

    long getTimestamp();
}
