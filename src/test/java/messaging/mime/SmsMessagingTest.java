/*
 * An sms: connection opened through Connector is a MultipartContainer that creates text, binary
 * and multipart parts. Each addPart hands the part to SmsCarrier, whose static sent list records
 * the parts in order. createPart takes a kind and an optional address; with null, the part keeps
 * the connection's address. An unknown kind, or a text part with an empty address, throws
 * IllegalArgumentException and sends nothing.
 */
package messaging.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.connection.Connector;

import java.util.Arrays;

import org.junit.Test;

/** Job 8: an sms: connection builds text, binary and multipart messages and sends them. */
public class SmsMessagingTest {

    @Test
    public void messagesAreBuiltAndHandedToTheCarrier() throws Exception {
        // sent is static, so it is emptied before the connection is opened.
        SmsCarrier.sent.clear();
        MultipartContainer sms = (MultipartContainer) Connector.openConnection("sms://+5550100");

        SubjectHolder text = (SubjectHolder) sms.createPart(MultipartContainer.CONTENT_TEXT, null);
        text.setSubject("see you at level 3");
        assertEquals("+5550100", text.getAddress());
        // indexOfPart counts from 1: the text part is 1 and the binary part, created next, is 2.
        assertEquals(1, sms.indexOfPart(text));
        sms.addPart(text);

        BinaryContent binary = (BinaryContent) sms.createPart(MultipartContainer.CONTENT_BINARY, "sms://+5550199:5000");
        binary.setContent(new byte[200]);
        assertEquals(2, sms.indexOfPart(binary));
        sms.addPart(binary);

        MailMessage multipart = (MailMessage) sms.getPart(MultipartContainer.CONTENT_MULTIPART);
        multipart.setSubject("high score");
        multipart.setHeader("X-Priority", "1");
        multipart.addAttachment(new MimeBodyPart("hi".getBytes("UTF-8"), "text/plain", "note", "a note", "UTF-8"));
        // An offset of 1 and a length of 2 take the bytes 8 and 7 out of {9, 8, 7, 6}.
        multipart.addAttachment(new MimeBodyPart(new byte[] {9, 8, 7, 6}, 1, 2, "image/png", "shot", null, null));
        assertEquals("hi", multipart.getText());
        assertArrayEquals(new byte[] {8, 7}, multipart.getAttachment("shot").getData());
        assertTrue(multipart.matchesHeader("X-Priority", "1"));
        sms.addPart(multipart);

        assertEquals(Arrays.asList(text, binary, multipart), SmsCarrier.sent);
        assertEquals("+5550199:5000", SmsCarrier.sent.get(1).getAddress());

        try {
            sms.createPart("fax", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            sms.addPart(sms.createPart(MultipartContainer.CONTENT_TEXT, ""));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Neither rejected call added anything, so only the three parts added earlier are in the
        // list.
        assertEquals(3, SmsCarrier.sent.size());
        sms.close();
    }
}
