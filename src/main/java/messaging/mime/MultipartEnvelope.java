/*
 * Keeps a multipart message's headers in a Hashtable, one value per name, and its attachments in a
 * list kept in insertion order. Lookups by content name or by type scan that list and return the
 * first match.
 */
package messaging.mime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A multipart message: an address, a subject, headers and named attachments.
 */
public class MultipartEnvelope extends MessageEnvelope implements MailMessage {

    /**
     * Hashtable takes no null names or values, so setHeader(name, null) throws
     * NullPointerException.
     */
    private final Hashtable<String, String> headers = new Hashtable<String, String>();
    private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

    @Override
    public boolean matchesHeader(String name, String value) {
        // An exact, case-sensitive match; an absent header never matches, and value must be
        // non-null because equals is called on it.
        return value.equals(headers.get(name));
    }

    @Override
    public boolean containsHeader(String name, String value) {
        return matchesHeader(name, value);
    }

    @Override
    public void addAttachment(MimeBodyPart part) {
        attachments.add(part);
    }

    @Override
    public boolean removeAttachment(MimeBodyPart part) {
        return attachments.remove(part);
    }

    @Override
    public String[] getHeaders(String name) {
        String value = headers.get(name);
        // Each name holds one value, so the array has at most one element, and it is null rather
        // than empty when the header is absent.
        return value == null ? null : new String[] { value };
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public MimeBodyPart getAttachment(String contentName) {
        for (MimeBodyPart part : attachments) {
            // The first attachment with that name wins; any later one with the same name is
            // reached only through getAttachments.
            if (contentName.equals(part.getContentName())) {
                return part;
            }
        }
        return null;
    }

    @Override
    public void removeHeader(String name) {
        headers.remove(name);
    }

    @Override
    public boolean hasAttachment(String contentName) {
        return getAttachment(contentName) != null;
    }

    @Override
    public boolean isContentType(String contentType) {
        for (MimeBodyPart part : attachments) {
            if (contentType.equals(part.getContentType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteAttachment(String contentName) {
        // When no attachment has the name, remove(null) finds nothing and the list stays as it
        // was.
        attachments.remove(getAttachment(contentName));
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public MimeBodyPart[] getAttachments() {
        // Builds a new array on each call, so changing it leaves the message unchanged.
        return attachments.toArray(new MimeBodyPart[0]);
    }

    /**
     * The first text attachment's content.
     */
    @Override
    public String getText() {
        for (MimeBodyPart part : attachments) {
            if (part.getContentType().startsWith("text/")) {
                // Decodes the bytes with the platform's default charset.
                return new String(part.getData());
            }
        }
        return null;
    }

    @Override
    public void clear() {
        // Removes only the attachments; the headers stay.
        attachments.clear();
    }
}
