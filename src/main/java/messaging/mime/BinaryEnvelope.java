/*
 * Adds a byte payload to the base message envelope.
 */
package messaging.mime;

/**
 * A binary message: an address and a byte payload.
 */
public class BinaryEnvelope extends MessageEnvelope implements BinaryContent {

    /**
     * Starts empty rather than null, so a fresh message counts as one segment.
     */
    private byte[] content = new byte[0];

    @Override
    public void setContent(byte[] bytes) {
        // Keeps the caller's array itself, so later changes to that array change the message.
        content = bytes;
    }

    @Override
    public byte[] getContent() {
        return content;
    }
}
