package messaging.mime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mobile carrier's SMS and MMS network, which can't be had here: it keeps every
 * message an sms: connection sends, in order.
 */
public final class SmsCarrier {

    /** The messages sent so far, oldest first. */
    public static final List<MailPart> sent = new ArrayList<MailPart>();

    private SmsCarrier() {
    }

    static synchronized void send(MailPart message) {
        sent.add(message);
    }
}
