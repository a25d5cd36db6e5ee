/*
 * Declares a mail part whose content is held as a raw byte array.
 */
package messaging.mime;

public interface BinaryContent extends MailPart {
    
    void setContent(byte[] bytes);

    byte[] getContent();
}
