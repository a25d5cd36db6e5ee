/*
 * Declares reading text, filling and writing index ranges, building tables, row and column access
 * and raw byte writes, leaving each behavior to implementations.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface ByteSink extends SpriteSheet {

    /**
     * Both index constants equal zero, so they name the same starting position.
     */
    int BUFFER_INDEX = 0;
    int OFFSET_INDEX = 0;

    String readText(int bufferIndex, int offset, int length);

    void writeRange(int parameterMode, int modeA, int modeB);

    int[] buildTable(boolean horizontalFirst);

    void fillRange(int modeA, int modeB, int length);

    void setCursor(int parameterMode, int indexIndicator);

    String formatCell(int rowIndex, int columnIndex);

    int[] getRow(int rowIndex);

    int rowLength(int rowIndex);

    int[] getColumn(int columnIndex);

    int writeBytes(byte[] buffer, int offset, int length);

    boolean isReady();
}
