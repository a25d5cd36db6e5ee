/*
 * Collects gameplay events as JSON, groups them into messages, keeps those messages in record
 * stores and sends them through a MessageTransport. recordEvent builds each event from the
 * definitions parsed from eventParameters.xml and queues it under a lock. tick drains that queue
 * into the normal or priority message lists, or into batch counters for batchable events. Once a
 * countdown expires, tick fetches the server config and then walks a send state machine that
 * onResponse advances. Normal messages alternate between two record stores, tracking_data1 and
 * tracking_data2, and saveTrackingData always reloads memory from disk after writing.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import android.util.Xml;
import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class EventTracker extends Config {

    // Private static Variables
    private static EventTracker instance = null;
    // Private Non-static Variables
    private Platform context;
    /**
     * Send state: 0 collects events and runs the timer, 1 requests the server's last package id, 2
     * waits for that reply, 3 sends one message, 4 waits for the send reply.
     */
    private int state = 0;
    /**
     * Reduced by deltaMs only in state 0; a value below zero triggers the config fetch or a send,
     * and -1 is forced to act on the next tick.
     */
    private long timerCountdown;
    /**
     * Counts failed replies in states 2 and 4; it is reset to 0 once it reaches
     * Config.pollInterval.
     */
    private int retryCount = 0;
    private String gameId;
    private String protocolVersion;
    private String sessionId;
    private String mac;
    /**
     * Ready-made JSON fragments with a trailing comma, left empty when there is no value, so
     * headers can splice them in unconditionally.
     */
    private String macJson = "";
    private String udid;
    private String udidJson = "";
    /**
     * Last package id the server reported as received, or -1 before any reply.
     */
    private int firstEventId;
    /**
     * Highest package id given to a normal message; -1 means unknown, and new messages then get -1
     * until onResponse numbers them.
     */
    private int lastEventId;
    private int retryIntervalSec;
    private boolean serverConfigLoaded;
    private EventQueue eventQueue;
    /**
     * Maps an event id string to its XmlNode definition, whose children describe the parameters in
     * order.
     */
    private Hashtable eventDefinitions;
    /**
     * Keyed by the full event JSON still holding _SIZE_; the one-element int array is a mutable
     * counter.
     */
    private Hashtable batchCounts;
    private Vector normalMessages;
    private Vector priorityMessages;
    /**
     * Stays true only until the first load of the batch store, which flushes leftover partial
     * batches.
     */
    private boolean batchFlushPending;
    
    /**
     * First record id in the active store that was not read into memory; saveTrackingData copies
     * from this id onward.
     */
    private int nextRecordId;
    /**
     * 1 when tracking_data1 is the store in use or nothing is stored yet, -1 when tracking_data2
     * is.
     */
    private int activeSlot;
    private ServerConfig serverConfig;
    /**
     * True while a priority message is in flight, so a state 4 reply removes it from
     * priorityMessages.
     */
    private boolean sendingPriority;
    private MessageTransport transport;

    public EventTracker(Platform context, String sessionId, String gameId) {
        this.eventQueue = new EventQueue();

        this.firstEventId = -1;
        this.lastEventId = -1;

        this.context = context;

        this.normalMessages = new Vector();
        this.priorityMessages = new Vector();
        this.batchFlushPending = true;

        this.gameId = gameId;
        this.serverConfigLoaded = false;
        this.serverConfig = new ServerConfig(this.gameId, sessionId);
        this.protocolVersion = "1";

        // Code to get UDID and MAC
        String tempUdid = context.getAppProperty("DeviceID");
        // The udid comes from the DeviceID app property, then the IMEI app property; when the MAC
        // system property is set it stays null, otherwise a chain of system properties is tried
        // ending with the literal "NULL".
        if (tempUdid == null) {
            tempUdid = context.getAppProperty("IMEI");
            if (tempUdid == null) {
                if(System.getProperty("MAC") != null) {
                    tempUdid = null;
                } else {
                    tempUdid = System.getProperty("phone.imei");
                    if (tempUdid == null) {
                        tempUdid = System.getProperty("com.nokia.imei");
                        if (tempUdid == null) {
                            tempUdid = System.getProperty("com.nokia.mid.imei");
                            if (tempUdid == null) {
                                tempUdid = System.getProperty("com.sonyericsson.imei");
                                if (tempUdid == null) {
                                    tempUdid = System.getProperty("IMEI");
                                    if (tempUdid == null) {
                                        tempUdid = System.getProperty("com.motorola.IMEI");
                                        if (tempUdid == null) {
                                            tempUdid = System.getProperty("com.siemens.IMEI");
                                            if (tempUdid == null) {
                                                tempUdid = System.getProperty("");
                                                if (tempUdid == null) {
                                                    tempUdid = "NULL";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        this.udid = tempUdid;
        
        // The MAC system property wins over the app property; an empty app value counts as absent.
        String tempMac = System.getProperty("MAC");
        if (tempMac == null) {
            tempMac = context.getAppProperty("MAC");
            if (tempMac == null || tempMac.compareTo("") == 0) {
                tempMac = null;
            }
        }

        this.mac = tempMac;

        // macJson is built only for a non-empty MAC, and udidJson only for a non-null udid.
        if ((this.mac != null) && (this.mac.compareTo("") != 0)) {
            if ((this.mac.compareTo("") != 0) && (this.mac.compareTo("") != 0)) {
                this.macJson = "\"mac\":\"" + this.mac + "\",";
            }
        }
        if (this.udid != null) {
            this.udidJson = "\"udid\":\"" + this.udid + "\",";
        }

        this.sessionId = sessionId;
        this.retryIntervalSec = Config.connectTimeout;
        this.timerCountdown = (long) Config.readDelay;

        // Must be set before transport.setTracker(instance) at the end of the constructor.
        EventTracker.instance = this;
        this.state = 0;
        this.eventDefinitions = new Hashtable();
        this.batchCounts = new Hashtable();

        // A parse failure is only logged; eventDefinitions then stays empty and every recordEvent
        // call logs a missing event and returns.
        try {
            InputStreamReader isr = new InputStreamReader(openResource(getClass(), "/eventParameters.xml"));
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(isr);
            EventParamParser parser = new EventParamParser();
            xpp.next();
            XmlNode rootNode = parser.parseElement(xpp, true);
            indexEventDefinitions(rootNode, 0);
        } catch (Exception ex) {
            XmlNode.logDebug(ex.toString());
        }
        
        // Restores persisted messages before any new event arrives; it also clears both message
        // lists.
        loadTrackingData();
        
        this.sendingPriority = false;
        this.transport = new MessageTransport();
        this.transport.setTracker(instance);
    }

    /**
     * Returns 0 for null or malformed text, e.g. "5" gives 5 and "abc" gives 0; a batch size of 0
     * makes each batched event push at once.
     */
    private static int parseIntSafe(String val) {
        int result = 0;
        try {
            result = Integer.parseInt(val);
        } catch (Exception ex) {
        }
        return result;
    }
    
    /**
     * Loads the resource by path through DeviceIdProvider.
     */
    public static final InputStream openResource(Class cls, String path) {
        return DeviceIdProvider.getResourceAsStream(path);
    }
    
    /**
     * Builds {"type", token placeholder, "data":{...}}; each parameter name is the text of the
     * first child of the i-th definition child, paired with the i-th argument, and any exception
     * discards the event.
     */
    private void recordEvent(int eventId, int priority, String p1, String p2, String p3, String p4, String p5, String p6) {
        XmlNode event = (XmlNode) this.eventDefinitions.get(eventId + "");
        if (event == null) {
            XmlNode.logDebug("ERROR !!!!!!!!!!!!!! Event DOES NOT EXIST:\t" + eventId);
            return;
        }

        int paramCount = event.children.size();
        String[] paramValues = null;
        try {
            JSONObject eventBuilder = new JSONObject();
            eventBuilder.put("type", eventId);
            eventBuilder.put("", "INSERT_TS_HERE");
            eventBuilder.put("token", "INSERT_TOKEN_HERE");
            JSONObject dataBuilder = new JSONObject();
            dataBuilder.put("", sessionId);

            // Public overloads fill unused positions with "0".
            paramValues = new String[]{p1, p2, p3, p4, p5, p6};
            if (paramCount == 0) {
                XmlNode.logDebug(" ERROR !!!!!!!!!!!!!! Event has no Param\t" + eventId);

            } else {
                for (int i = 0; i < paramCount; i++) {
                    XmlNode param = (XmlNode) ((XmlNode) event.children.elementAt(i)).children.firstElement();                    
                    if (param != null) {
                        dataBuilder.put(param.text, paramValues[i]);
                    }
                }
            }

            PendingEvent pendingEvent = new PendingEvent();
            // Type 1 is priority and 0 is normal; a batchable definition overrides either to 2, so
            // batched events never take the priority path.
            if (priority == 1) {
                pendingEvent.type = 1;
            } else {
                pendingEvent.type = 0;
            }

            // Batched events carry "_SIZE_" as their count, replaced later by the number of merged
            // occurrences.
            if (event.getAttribute("batchable").compareTo("true") == 0) {
                dataBuilder.put("count", "_SIZE_");
                pendingEvent.type = 2;
            }

            eventBuilder.put("data", dataBuilder);
            pendingEvent.id = eventId;
            pendingEvent.json = eventBuilder.toString();
            
            // tick drains this vector inside the same monitor, so adding must hold the lock too.
            synchronized (this) {
                eventQueue.events.addElement(pendingEvent);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Close failures are logged and swallowed so callers can go on.
     */
    private static void closeStore(RecordStore rs) {
        try {
            rs.closeStore();
        } catch (Exception ex) {
            XmlNode.logDebug(ex.getMessage());
        }
    }

    /**
     * Walks the parsed tree depth-first, mapping attribute values to the node that carries them,
     * so recordEvent can look a definition up by id string.
     */
    private void indexEventDefinitions(XmlNode node, int level) {
        String[] attrs = node.getAttributeNames();
        for (int i = 0; i < attrs.length; i++) {
            String attrName = attrs[i];
            if (attrName != null & attrName.indexOf("") == 0) {
                String eventId = node.getAttribute(attrName);
                this.eventDefinitions.put(eventId, node);
            }
        }
        for (int i = 0; i < node.children.size(); i++) {
            this.indexEventDefinitions((XmlNode) node.children.elementAt(i), level + 1);
        }
    }

    /**
     * Fills the time placeholders: for nowMs 1234567, ts is "1234" and token "1234.567";
     * milliseconds are not zero-padded, so 1234005 gives "1234.5".
     */
    private boolean enqueueMessage(String message, boolean isPriority) {
        long nowMs = System.currentTimeMillis();
        String ts = (nowMs / 1000) + "";
        String token = ts + "." + (nowMs % 1000);
        message = replaceAll(message, "INSERT_TOKEN_HERE", token);
        message = replaceAll(message, "INSERT_TS_HERE", ts);
        
        int msgLength = message.length();
        Vector search = isPriority ? this.priorityMessages : this.normalMessages;
        
        boolean usable = false;
        StoredMessage usableMessage = null;
        Enumeration e = search.elements();
        
        usableMessage = new StoredMessage();
        
        // First fit: the event joins the first message that is unsent, has room under sessionLimit
        // and holds fewer than retryLimit events.
        while (e.hasMoreElements()) {
            usableMessage = (StoredMessage) e.nextElement();
            // Room test, e.g. sessionLimit 1000, content 900, event 80: 100 > 80 fits, but an
            // event of 100 does not.
            if (((sessionLimit - usableMessage.contentLength) > msgLength) && (usableMessage.eventCount < retryLimit) && !usableMessage.sent) {
                usable = true;
                break;
            }
        }

        if (usable) {
            // Event number is the index inside the message, so the third event appended gets "2".
            usableMessage.eventCount++;
            String eventNr = usableMessage.eventCount - 1 + "";
            while (message.indexOf("INSERT_EVENT_NR") != -1) {
                message = replaceAll(message, "INSERT_EVENT_NR", eventNr);
            }
            
            // Comma-joined so the content can sit directly inside the JSON array built in tick
            // state 3.
            usableMessage.content = usableMessage.content + "," + message;
            usableMessage.contentLength = usableMessage.content.length();
            XmlNode.logDebug("APPEND EVENT TO OLD MESSAGE:[" + usableMessage.packageId + "]\t " + usableMessage);

        } else {
            usableMessage = new StoredMessage();
            usableMessage.sent = false;
            usableMessage.loaded = false;
            usableMessage.eventCount = 1;
            if (isPriority) {
                // Priority messages all use package id 0, and the countdown is forced to -1 so the
                // next state 0 tick starts sending.
                usableMessage.packageId = 0;
                this.timerCountdown = -1;
            } else {
                // With lastEventId 7 the new message gets 8; with -1 it stays -1 until onResponse
                // numbers it.
                if (this.lastEventId != -1) {
                    this.lastEventId++;
                }
                usableMessage.packageId = this.lastEventId;
            }
            while (message.indexOf("INSERT_EVENT_NR") != -1) {
                message = replaceAll(message, "INSERT_EVENT_NR", "0");
            }
            usableMessage.content = usableMessage.content + message;
            usableMessage.contentLength = usableMessage.content.length();
            search.addElement(usableMessage);
            XmlNode.logDebug("CREATE NEW MESSAGE [" + usableMessage.packageId + "]:\t " + usableMessage);
        }
        return true;
    }    

    /**
     * Returns the number of bytes read from the normal store; tracking_data2 is preferred and sets
     * activeSlot -1, otherwise tracking_data1 sets 1.
     */
    private int loadTrackingData() {
        this.nextRecordId = 0;
        // We must empty current records and replace them with the one's read from disk 
        this.normalMessages.removeAllElements();
        this.priorityMessages.removeAllElements();
        RecordStore rs = openRecordStore("tracking_data2", false);
        if (rs == null) {
            this.activeSlot = 1;
            rs = openRecordStore("tracking_data1", false);
        } else {
            this.activeSlot = -1;
        }

        int storeDataBytes = 0;

        // With no normal store, both ids reset and the priority and batch stores are not read
        // either.
        if (rs == null) {            
            this.activeSlot = 1;
            this.firstEventId = -1;
            this.lastEventId = -1;
        } else {
            try {
                // Record 1 holds two ints: firstEventId at offset 0 and lastEventId at offset 4.
                byte[] firstRecord = new byte[1];
                if (rs.getRecordSize(1) > firstRecord.length) {
                    firstRecord = new byte[rs.getRecordSize(1)];
                }
                rs.readRecord(1, firstRecord, 0);
                this.firstEventId = XmlNode.readInt(firstRecord, 0);
                this.lastEventId = XmlNode.readInt(firstRecord, 4);
                storeDataBytes += firstRecord.length;
                this.nextRecordId = 2;

                // Reads records 2 up to Config.queueSize; e.g. queueSize 10 with 15 records loads
                // 2..10 and nextRecordId ends at 11, leaving the rest on disk.
                for (int i = 2; (i <= rs.getRecordCount()) & (i <= Config.queueSize); i++) {
                    StoredMessage msg = new StoredMessage();
                    msg.loaded = true;

                    byte[] record = new byte[1];
                    if (rs.getRecordSize(i) > record.length) {
                        record = new byte[rs.getRecordSize(i)];
                    }
                    rs.readRecord(i, record, 0);

                    // Record layout: package id (4 bytes), sent flag (1), event count (4), content
                    // length (4), then content from byte 13.
                    msg.packageId = XmlNode.readInt(record, 0);
                    msg.sent = record[4] == 1 ? true : false;
                    msg.eventCount = XmlNode.readInt(record, 5);
                    msg.contentLength = XmlNode.readInt(record, 9);
                    msg.content = new String(record, 13, record.length - 13);
                    this.normalMessages.addElement(msg);
                    storeDataBytes += record.length;
                    this.nextRecordId = i + 1;
                }
            } catch (Exception ex) {
            }

            closeStore(rs);

            // The priority store keeps one record: a message count, then each message in the
            // normal layout with content length bytes of content.
            rs = openRecordStore("prio_tracking_data", false);
            if (rs != null) {
                try {
                    int offset = 0;
                    byte[] rec = rs.getRecord(1);
                    int msgCount = XmlNode.readInt(rec, offset);
                    offset += 4;

                    for (int i = 0; i < msgCount; i++) {
                        StoredMessage msg = new StoredMessage();
                        msg.loaded = true;
                        msg.packageId = XmlNode.readInt(rec, offset);
                        offset += 4;
                        msg.sent = rec[offset] == 1 ? true : false;
                        offset++;
                        msg.eventCount = XmlNode.readInt(rec, offset);
                        offset += 4;
                        msg.contentLength = XmlNode.readInt(rec, offset);
                        offset += 4;
                        msg.content = XmlNode.bytesToString(rec, offset, msg.contentLength);
                        offset += msg.contentLength;
                        this.priorityMessages.addElement(msg);
                    }
                } catch (Exception ex) {
                }
                closeStore(rs);
            }

            // Batch record: entry count, then per entry a name length, the name bytes and the
            // counter value.
            this.batchCounts.clear();
            try {
                rs = openRecordStore("batched_tracked_events", false);
                if (rs != null) {
                    byte[] rec = rs.getRecord(1);
                    int offset = 0;
                    int c = XmlNode.readInt(rec, offset);
                    offset += 4;
                    for (int i = 0; i < c; i++) {
                        int nameLength = XmlNode.readInt(rec, offset);
                        offset += 4;
                        String eventName = XmlNode.bytesToString(rec, offset, nameLength);
                        offset += nameLength;
                        int val = XmlNode.readInt(rec, offset);
                        offset += 4;
                        this.batchCounts.put(eventName, new int[]{val});
                    }
                    closeStore(rs);
                }

                // On the first load only, each stored partial batch is sent as a normal message
                // with its current count in place of _SIZE_, and all counters are cleared.
                if (this.batchFlushPending) {
                    String key;
                    Enumeration ke = this.batchCounts.keys();
                    while (ke.hasMoreElements()) {
                        key = (String) ke.nextElement();
                        if (key.indexOf("SIZE") != -1) {
                            enqueueMessage(replaceAll(key, "_SIZE_", Integer.toString(((int[]) this.batchCounts.get(key))[0])), false);
                        }
                    }
                    this.batchFlushPending = false;
                    this.batchCounts.clear();
                }
            } catch (Exception ex) { }
        }
        return storeDataBytes;
    }

    /**
     * Writes a fresh copy into the other slot, deletes the old one, rewrites the priority and
     * batch stores, then reloads.
     */
    private void saveTrackingData() {        
        RecordStore tempStore;
        RecordStore activeStore;
        if (this.activeSlot == 1) {
            activeStore = openRecordStore("tracking_data1", false);
            tempStore = openRecordStore("tracking_data2", true);
        } else {
            activeStore = openRecordStore("tracking_data2", false);
            tempStore = openRecordStore("tracking_data1", true);
        }

        if (tempStore != null) {
            int loadFrom = 0;
            int existingRecordsCount = 0;

            // Copy the records not loaded into memory from the active store into the new one
            try {
                if (activeStore != null) {
                    existingRecordsCount = activeStore.getRecordCount();
                    loadFrom = this.nextRecordId;
                }

                byte[] data = new byte[4];
                XmlNode.writeInt(this.firstEventId, data, 0);
                byte[] data2 = new byte[4];
                XmlNode.writeInt(this.lastEventId, data2, 0);
                data = XmlNode.concat(data, data2);
                // The header record is added first so it becomes record 1, as loadTrackingData
                // expects.
                tempStore.addRecord(data, 0, data.length);

                int normalCount = 0;
                for (; normalCount < this.normalMessages.size(); normalCount++) {
                    StoredMessage msg = (StoredMessage) this.normalMessages.elementAt(normalCount);
                    // Messages read from disk come first in the list, so the loop stops at the
                    // first one created in memory.
                    if (!msg.loaded) {
                        break;
                    }
                    data = new byte[4];
                    XmlNode.writeInt(msg.packageId, data, 0);
                    data = XmlNode.concat(data, new byte[] {(byte) (msg.sent ? 1 : 0)});
                    data2 = new byte[4];
                    XmlNode.writeInt(msg.eventCount, data2, 0);
                    data = XmlNode.concat(data, data2);
                    data2 = new byte[4];
                    XmlNode.writeInt(msg.contentLength, data2, 0);
                    data = XmlNode.concat(data, data2);
                    data = XmlNode.concat(data, msg.content.getBytes());
                    tempStore.addRecord(data, 0, data.length);
                }

                if (activeStore != null) {
                    // Copies the records never read into memory, from nextRecordId on, so older
                    // messages stay ahead of the new ones written after; a read failure ends the
                    // copy.
                    for (int i = loadFrom; i <= existingRecordsCount; i++) {
                        try {
                            if (activeStore.getRecordSize(i) != data.length) {
                                data = new byte[activeStore.getRecordSize(i)];
                            }
                            activeStore.readRecord(i, data, 0);
                            tempStore.addRecord(data, 0, data.length);
                        } catch (Exception e) {
                            break;
                        }
                    }

                    closeStore(activeStore);
                }

                // Messages created since the last load are appended last, in list order.
                for (int i = normalCount; i < this.normalMessages.size(); i++) {
                    StoredMessage msg = (StoredMessage) this.normalMessages.elementAt(i);
                    data = new byte[4];
                    XmlNode.writeInt(msg.packageId, data, 0);
                    data = XmlNode.concat(data, new byte[] {(byte) (msg.sent ? 1 : 0)});
                    data2 = new byte[4];
                    XmlNode.writeInt(msg.eventCount, data2, 0);
                    data = XmlNode.concat(data, data2);
                    data2 = new byte[4];
                    XmlNode.writeInt(msg.contentLength, data2, 0);
                    data = XmlNode.concat(data, data2);
                    data = XmlNode.concat(data, msg.content.getBytes());
                    tempStore.addRecord(data, 0, data.length);
                }

                closeStore(tempStore);

                // Delete reserve data
                String storeName = (this.activeSlot == 1) ? "tracking_data1" : "tracking_data2";

                try {
                    RecordStore.deleteStore(storeName);
                } catch (Exception ex) {
                    XmlNode.logDebug(ex.getMessage());
                }

                // loadTrackingData at the end derives activeSlot again from which store exists.
                this.activeSlot = -1;

                // Save priority Data
                storeName = "prio_tracking_data";
                RecordStore priorityStore = openRecordStore(storeName, true);

                int priCount = this.priorityMessages.size();
                data = new byte[4];
                XmlNode.writeInt(priCount, data, 0);

                // A placeholder record is added to an empty store so that writeRecord(1, ...) has
                // a record to overwrite.
                if (priorityStore.getRecordCount() == 0) {
                    priorityStore.addRecord(data, 0, data.length);
                }

                // The whole priority list is rebuilt into one buffer: count first, then each
                // message in the normal layout.
                for (int i = 0; i < priCount; i++) {
                    StoredMessage msg = (StoredMessage) this.priorityMessages.elementAt(i);
                    byte[] temp = new byte[4];
                    XmlNode.writeInt(msg.packageId, temp, 0);
                    data = XmlNode.concat(data, temp);
                    data = XmlNode.concat(data, new byte[] {(byte) (msg.sent ? 1 : 0)});
                    temp = new byte[4];
                    XmlNode.writeInt(msg.eventCount, temp, 0);
                    data = XmlNode.concat(data, temp);
                    temp = new byte[4];
                    XmlNode.writeInt(msg.contentLength, temp, 0);
                    data = XmlNode.concat(data, temp);
                    data = XmlNode.concat(data, msg.content.getBytes());
                }

                priorityStore.writeRecord(1, data, 0, data.length);
                closeStore(priorityStore);
            } catch (Exception ex) {
            }

            // Save batchCounts information
            try {
                RecordStore batch = openRecordStore("batched_tracked_events", true);
                // Same placeholder step as for the priority store, so record 1 exists before it is
                // overwritten.
                if (batch.getRecordCount() == 0) {
                    batch.addRecord(new byte[1], 0, 1);
                }

                Enumeration keys = this.batchCounts.keys();
                int size = this.batchCounts.size();

                String key;
                int[] value;
                byte[] data = new byte[4];
                XmlNode.writeInt(size, data, 0);

                // Each entry is written as name length, name bytes and counter, matching what
                // loadTrackingData reads back.
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = (int[]) this.batchCounts.get(key);
                    byte[] temp = new byte[4];
                    int len = key.length();
                    XmlNode.writeInt(len, temp, 0);
                    temp = XmlNode.concat(data, temp);
                    data = XmlNode.concat(temp, key.getBytes());
                    temp = new byte[4];
                    XmlNode.writeInt(value[0], temp, 0);
                    data = XmlNode.concat(data, temp);
                }
                batch.writeRecord(1, data, 0, data.length);
                closeStore(batch);
            } catch (Exception ex) {
            }

            // Reloading marks every message as loaded and resets nextRecordId, so memory again
            // matches disk.
            loadTrackingData();
        }
    }

    /**
     * Returns null on any open failure; callers pass true only for stores they write.
     */
    private static RecordStore openRecordStore(String storeName, boolean flag) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openStore(storeName, flag);
        } catch (RecordStoreException recordstoreexception) {
        } catch (Exception ex) {
            XmlNode.logDebug(ex.getMessage());
        }
        return rs;
    }
    
    /**
     * The shorter overloads pad the missing parameters with "0".
     */
    final void recordEvent(int eventId, int systemFlag, String p1, String p2) {
        this.recordEvent(eventId, systemFlag, p1, p2, "0", "0", "0", "0");
    }

    final void recordEvent(int eventId, int systemFlag, String p1, String p2, String p3) {
        this.recordEvent(eventId, systemFlag, p1, p2, p3, "0", "0", "0");
    }

    final void recordEvent(int eventId, int systemFlag, String p1, String p2, String p3, String p4, String p5) {
        this.recordEvent(eventId, systemFlag, p1, p2, p3, p4, p5, "0");
    }
    
    /**
     * Replaces non-overlapping matches from left to right, e.g. ("a_SIZE_b", "_SIZE_", "3") gives
     * "a3b".
     */
    private static String replaceAll(String source, String pattern, String replacement) {
        int index = source.indexOf(pattern), patLen = pattern.length(), beforeIndex = 0;
        StringBuffer newString = new StringBuffer();
        while (index != -1) {
            newString.append(source.substring(beforeIndex, index)).append(replacement);
            beforeIndex = index + patLen;
            index = source.indexOf(pattern, beforeIndex);
        }
        newString.append(source.substring(beforeIndex, source.length()));
        return newString.toString();
    }
    
    /**
     * Drives the send state machine; expected to be called repeatedly with the elapsed time.
     */
    final void tick(int deltaMs) {
        // While the config is pending, readiness forces the countdown below zero so state 0 reads
        // the result at once.
        if (!serverConfigLoaded) {   
            if (serverConfig.isReady()) {
                timerCountdown = -1;
            }
        }
        
        switch(this.state) {
            case 0: {
                this.timerCountdown = (long) (this.timerCountdown - (long) deltaMs);
                
                // Move the queued events into messages
                if (this.eventQueue.events.size() > 0) {
                    PendingEvent event;
                    synchronized(this) {
                        // Drains in FIFO order under the lock shared with recordEvent.
                        while(this.eventQueue.events.size() > 0) {
                            event = (PendingEvent) this.eventQueue.events.firstElement();
                            this.eventQueue.events.removeElementAt(0);

                            switch(event.type) {
                                case 0: {
                                    this.enqueueMessage(event.toString(), false);
                                    break;
                                }
                                case 1: {
                                    this.enqueueMessage(event.toString(), true);
                                    break;
                                }
                                // Identical batched JSON is counted; with batch_size 3 the third
                                // identical event removes the counter and queues one message with
                                // count "3".
                                case 2: {
                                    // The definition exists because recordEvent queued the event
                                    // only after finding it.
                                    XmlNode ed = (XmlNode) this.eventDefinitions.get(event.id + "");
                                    String tmpBatch = ed.getAttribute("batch_size");
                                    XmlNode.logDebug("++++ ADD batched event [" + tmpBatch + "]\t" + event.json);
                                    int size = parseIntSafe(tmpBatch);
                                    int[] count = (int[]) this.batchCounts.get(event.json);
                                    if (count == null) {
                                        this.batchCounts.put(event.json, new int[]{1});
                                    } else {
                                        count[0]++;
                                    }

                                    count = (int[]) this.batchCounts.get(event.json);
                                    if (count[0] >= size) {
                                        this.batchCounts.remove(event.json);
                                        XmlNode.logDebug(">>>>> Push batched event ++++");
                                        event.json = replaceAll(event.json, "_SIZE_", tmpBatch);
                                        this.enqueueMessage(event.json, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Too many normal messages in memory triggers a save, which reloads at most
                // Config.queueSize records.
                if (this.normalMessages.size() > batchSize) {
                    this.saveTrackingData();
                }
                if (this.timerCountdown < 0) {
                    // A result of "0" means the config is not ready, so the fetch is retried after
                    // retryIntervalSec; otherwise it is applied and the fetcher is released.
                    if (this.serverConfigLoaded == false) {
                        String result = this.serverConfig.getResult();
                        if (result.compareTo("0") != 0) {
                            this.serverConfigLoaded = true;
                            this.serverConfig = null;
                            transport.applyServerConfig(result);
                            XmlNode.logDebug("Server config loaded: " + result);
                        } else {
                            this.timerCountdown = (long) this.retryIntervalSec;
                        }
                    } else {
                        // With priority messages present it jumps straight to state 3 and skips
                        // the package id request.
                        if (this.priorityMessages.size() > 0 || this.normalMessages.size() > 0) {
                            this.state = 1;
                            if (this.priorityMessages.size() > 0) {
                                this.state = 3; // SEND PRIORITY MESSAGE
                            }
                        }
                        this.timerCountdown = (long) this.retryIntervalSec;
                    }
                }
                break;
            }
            case 1: {
                // Nothing left to send, so the lists are persisted and the tracker goes idle.
                if (this.normalMessages.size() <= 0 && this.priorityMessages.size() <= 0) {
                    this.saveTrackingData();
                    this.state = 0;
                    break;
                }

                XmlNode.logDebug(">>>> REQUEST LAST SENT PACKAGE ID !");
                // This id request is sent with send(true, ...), and its reply is handled in
                // onResponse state 2.
                String header = "{" + this.udidJson + "\"ggid\":\"" + this.gameId + "\"," + this.macJson + "\"proto_ver\":\"" + this.protocolVersion + "\"}";
                transport.send(true, header);
                this.state = 2;
                break;
            }
            // States 2 and 4 only pump the transport until onResponse changes the state.
            case 2: {
                transport.update();
                break;
            }
            case 3: {
                // Priority messages go first; the sent flag is set before any reply, which keeps
                // enqueueMessage from adding to a message in flight.
                long ts = (long) System.currentTimeMillis() / 1000;
                String msgToSend;
                String header;
                if (this.priorityMessages.size() > 0) {
                    this.sendingPriority = true;
                    msgToSend = ((StoredMessage) this.priorityMessages.firstElement()).content;
                    ((StoredMessage) this.priorityMessages.firstElement()).sent = true;
                    header = "{\"pkg_id\":\"" + ((StoredMessage) this.priorityMessages.firstElement()).packageId + "\",\"ggid\":\"" + this.gameId + "\"," + this.udidJson + "" + ts + "\"," + this.macJson + "\"proto_ver\":\"" + this.protocolVersion + "\",\"events\":[";
                    XmlNode.logDebug(">>>>> SEND PRIORITY MESSAGE !");
                } else {
                    msgToSend = ((StoredMessage) this.normalMessages.firstElement()).content;
                    ((StoredMessage) this.normalMessages.firstElement()).sent = true;
                    header = "{\"pkg_id\":\"" + ((StoredMessage) this.normalMessages.firstElement()).packageId + "\",\"ggid\":\"" + this.gameId + "\"," + this.udidJson + "" + ts + "\"," + this.macJson + "\"proto_ver\":\"" + this.protocolVersion + "\",\"events\":[";
                    XmlNode.logDebug(">>>>> SEND NORMAL MESSAGE !");
                }

                header += msgToSend + "]}";
                transport.send(false, header);
                this.state = 4;
                break;
            }
            case 4: {
                transport.update();
                break;
            }
        }
    }
    
    /**
     * Handles the reply to the request made in state 2 or 4; replies arriving in other states are
     * ignored.
     */
    final void onResponse(String result, boolean isOK) {
        switch (this.state) {
            case 2: {
                if (isOK) {
                    // The text after the first '|' is the last package id the server holds, e.g.
                    // "OK|12" gives 12; a parse failure keeps the old firstEventId.
                    int i = result.indexOf('|');
                    if (i != -1) {                        
                        String packit = result.substring(i + 1);
                        
                        try {
                            this.firstEventId = Integer.parseInt(packit);
                        } catch (Exception ex) {
                            if (Config.DEBUG) {
                            }
                        }

                        // Keeps new package ids numbered after what the server already has.
                        if (this.lastEventId < this.firstEventId) {
                            this.lastEventId = this.firstEventId;
                        }

                        /* Remove all messages the server has already received */
                        int currentFirstEventId = this.firstEventId;

                        StoredMessage message;
                        XmlNode.logDebug("---- DELETE MESSAGE OLDER THAN " + currentFirstEventId);

                        if (this.normalMessages.size() != 0) {

                            Enumeration en = this.normalMessages.elements();
                            // With server id 12 and messages 11, 12, -1, -1, the first two are
                            // dropped and the others become 13 and 14; the enumeration restarts
                            // after each removal.
                            while (en.hasMoreElements()) {
                                message = (StoredMessage) en.nextElement();
                                if ((message.packageId <= currentFirstEventId) && (message.packageId > -1)) {
                                    this.normalMessages.removeElement(message);
                                    en = this.normalMessages.elements();
                                } else if (message.packageId == -1) {
                                    this.lastEventId++;
                                    message.packageId = this.lastEventId;
                                }
                            }
                        }
                    }

                    // Any remaining message sends the flow to state 3, which serves priority
                    // messages first.
                    if (this.normalMessages.size() != 0) {
                        this.state = 3;
                        XmlNode.logDebug("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                    } else {
                        XmlNode.logDebug("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                        this.saveTrackingData();
                        this.state = 0;
                    }
                } else {
                    // A failed id request is retried via state 1 until retryCount reaches
                    // Config.pollInterval, then everything is saved and the tracker idles.
                    this.retryCount++;
                    if (this.retryCount < Config.pollInterval) {
                        this.state = 1; // Retry requesting last package id
                    } else {
                        XmlNode.logDebug("ERROR!!!!!!!!!!!!!!!!! REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                        this.retryCount = 0;
                        this.saveTrackingData();
                        this.state = 0;
                    }
                }
                break;
            }
            case 4: {
                // Normal messages stay in the list after a successful send and are dropped by the
                // next id reply once the server id covers them.
                if (isOK) {
                    if (this.sendingPriority) {
                        // We'll delete the priority sent message
                        StoredMessage message = (StoredMessage) this.priorityMessages.firstElement();
                        this.priorityMessages.removeElement(message);
                        this.sendingPriority = false;
                    }
                    this.state = 1; // Request last package id again
                } else {
                    this.retryCount++;
                    // Below the limit the priority flag is cleared; at the limit it stays set, so
                    // a 409 can drop the priority message.
                    if (this.sendingPriority && this.retryCount < Config.pollInterval) {
                        this.sendingPriority = false;
                    } 
                    if (this.retryCount < Config.pollInterval) {
                        this.state = 1;
                    } else {
                        XmlNode.logDebug("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                        this.retryCount = 0;
                        StoredMessage message;
                        // A non-numeric result gives 0, matching no case; for 409 the first
                        // message of the list being sent is dropped rather than kept.
                        int statusError = parseIntSafe(result);
                        switch(statusError){
                            case 410: {
                                XmlNode.logDebug("ERROR !!!!!!!!!!!!!!!! 410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                                break;
                            }
                            case 411: {
                                XmlNode.logDebug("ERROR !!!!!!!!!!!!!!!! 411 – Save failed – Game is not registered for tracking  \n");
                                break;
                            }
                            case 415: {
                                XmlNode.logDebug("ERROR !!!!!!!!!!!!!!!! 415 – Save failed – Game is not registered for tracking  \n");
                                break;
                            }
                            case 416: {
                                XmlNode.logDebug("ERROR !!!!!!!!!!!!!!!! 416 – Save failed – Mac address is invalid \n");
                                break;
                            }
                            case 409: {
                                if(sendingPriority) {
                                    /* The rejected message is dropped instead of being saved */
                                    message = (StoredMessage) this.priorityMessages.firstElement();
                                    this.priorityMessages.removeElement(message);
                                    this.sendingPriority = false;                                
                                } else {                                
                                    message = (StoredMessage) this.normalMessages.firstElement();
                                    this.normalMessages.removeElement(message);
                                }                                
                                break;
                            }
                        }
                        this.saveTrackingData();
                        this.state = 0;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Call on shutdown so queued messages reach the record stores.
     */
    public final void destroy() {
        XmlNode.logDebug("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        saveTrackingData();
    }
}
