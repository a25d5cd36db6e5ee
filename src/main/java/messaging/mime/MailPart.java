/*
 * The common view of every message the sms connection creates: where it goes and when.
 */
package messaging.mime;

import java.util.Date;

/**
 * A message an sms: connection builds and sends: its address and time.
 */
public interface MailPart {

    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}
