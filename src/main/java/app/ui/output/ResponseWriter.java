/*
 * Declares writing output to a stream, plus encoding, content type, buffer sizing, reset, flush,
 * commit and close calls.
 */
package app.ui.output;

import app.ui.SpriteSheet;
import java.io.OutputStream;

public interface ResponseWriter extends SpriteSheet {

    void writeTo(OutputStream os);
    void commit();
    void setEncoding(String encoding);
    String getContentType();
    int resolveBufferSize(int base);
    void reset();
    void flushBuffer();
    void closeStream();
}
