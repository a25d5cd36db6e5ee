/*
 * Declares a mail part that carries a settable subject string.
 */
package messaging.mime;

public interface SubjectHolder extends MailPart
{
    void setSubject(String s);
    String getSubject();
}
