/*
 * Declares a connection that builds and holds mail parts: createPart makes a part of one of the
 * three kinds named by the constants, and parts can be added, looked up by name or index, or
 * reached through the root.
 */
package messaging.mime;

import app.net.connection.Connection;

public interface MultipartContainer extends Connection {
    
    public static final String CONTENT_TEXT = "text";
    
    public static final String CONTENT_BINARY = "binary";
    
    public static final String CONTENT_MULTIPART = "multipart";

    MailPart createPart(String type, String contentType);

    void addPart(MailPart part);

    void addPart(MessagePart messagePart);

    int indexOfPart(MailPart part);

    MailPart getPart(String partName);

    MailPart getRootPart();
}
