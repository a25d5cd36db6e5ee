/*
 * Makes sms messages for one connection URL and sends them. createPart picks the envelope class
 * from the type constant and addresses it, getPart is createPart with the connection's own number,
 * addPart checks the address and hands the message to SmsCarrier, and indexOfPart counts the
 * segments a message needs.
 */
package messaging.mime;

/**
 * The sms: connection Connector opens: it builds text, binary and multipart messages addressed to
 * its URL's number and hands each one sent to the carrier.
 */
public class ConnectionFactory implements MultipartContainer {

    private final String url;

    public ConnectionFactory(String url) {
        this.url = url;
    }

    /**
     * A new message of the given type; without an address it goes to the connection's number.
     */
    @Override
    public MailPart createPart(String type, String address) {
        MailPart part;
        if (CONTENT_TEXT.equals(type)) {
            part = new MessageEnvelope();
        } else if (CONTENT_BINARY.equals(type)) {
            part = new BinaryEnvelope();
        } else if (CONTENT_MULTIPART.equals(type)) {
            part = new MultipartEnvelope();
        } else {
            // A null or unknown type ends up here, since no constant equals it.
            throw new IllegalArgumentException("message type " + type);
        }
        // Only null falls back to the URL; an empty address is kept, and addPart then refuses to
        // send it.
        part.setAddress(address != null ? address : url);
        return part;
    }

    /**
     * Sends the message.
     */
    @Override
    public void addPart(MailPart part) {
        if (part.getAddress().length() == 0) {
            throw new IllegalArgumentException("no address");
        }
        SmsCarrier.send(part);
    }

    @Override
    public void addPart(MessagePart messagePart) {
    }

    /**
     * The number of SMS segments the message takes: 160 characters of text or 140 bytes each.
     */
    @Override
    public int indexOfPart(MailPart part) {
        // Checked first, so a binary message is counted by its bytes.
        if (part instanceof BinaryContent) {
            int length = ((BinaryContent) part).getContent().length;
            // Rounds up, with at least one segment: 0 or 140 bytes give 1 and 141 bytes give 2.
            return Math.max(1, (length + 139) / 140);
        }
        if (part instanceof MultipartEnvelope) {
            // A multipart message always counts as one segment, whatever its size.
            return 1;
        }
        int length = ((SubjectHolder) part).getSubject().length();
        // 160 characters give 1 segment, 161 give 2, and an empty text still gives 1.
        return Math.max(1, (length + 159) / 160);
    }

    @Override
    public MailPart getPart(String partName) {
        return createPart(partName, null);
    }

    @Override
    public MailPart getRootPart() {
        return null;
    }

    @Override
    public void close() {
    }
}
