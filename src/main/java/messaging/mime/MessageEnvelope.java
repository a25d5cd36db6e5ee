/*
 * Holds a message's address and subject as plain strings that start empty; the timestamp is not
 * stored but read from the clock on each call.
 */
package messaging.mime;

import java.util.Calendar;
import java.util.Date;

public class MessageEnvelope implements SubjectHolder {
    
    private String address = "";
    
    private String subject = "";

    @Override
    public void setSubject(String s) {
        subject = s;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Date getTimestamp() {
        // A new Calendar is read on each call, so two calls can return different times.
        return Calendar.getInstance().getTime();
    }

    @Override
    public void setAddress(String address) {
        // Keep only the part after the last '/'.
        this.address = address.substring(address.lastIndexOf("/") + 1);
    }

    @Override
    public String getSubject() {
        return subject;
    }

}
