/*
 * Declares ten byte constants and a method that writes markers into a caller-supplied byte array.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface Markers extends SpriteSheet {

    byte MARKER_NEG_2 = -2;
    byte MARKER_NEG_3 = -3;
    byte MARKER_NEG_4 = -4;
    byte MARKER_NEG_5 = -5;
    byte MARKER_NEG_6 = -6;
    byte MARKER_NEG_7 = -7;
    byte MARKER_NEG_8 = -8;
    byte MARKER_NEG_9 = -9;
    byte MARKER_SIXTY = 60;
    /**
     * Listed last, apart from the descending run of negative values above.
     */
    byte MARKER_NEG_1 = -1;

    void writeMarkers(byte[] buffer);
}
