/*
 * Declares a mail message part: headers read, matched, set and removed by name, attachments held
 * as MimeBodyPart objects that can be listed, looked up, added, removed or deleted, the message
 * address, subject and text, and clear to reset the whole message.
 */
package messaging.mime;

public interface MailMessage extends MailPart {

	boolean matchesHeader(String paramString1, String paramString2);

	boolean containsHeader(String paramString1, String paramString2);

	void addAttachment(MimeBodyPart paramMimeBodyPart);

	boolean removeAttachment(MimeBodyPart paramMimeBodyPart);

	String[] getHeaders(String paramString);

	String getHeader(String paramString);

	MimeBodyPart getAttachment(String paramString);

	void removeHeader(String paramString);

	boolean hasAttachment(String paramString);

	boolean isContentType(String paramString);

	void deleteAttachment(String paramString);

	String getAddress();

	String getSubject();

	void setAddress(String paramString);

	void setHeader(String paramString1, String paramString2);

	void setSubject(String paramString);

	MimeBodyPart[] getAttachments();

	String getText();

	void clear();

}
