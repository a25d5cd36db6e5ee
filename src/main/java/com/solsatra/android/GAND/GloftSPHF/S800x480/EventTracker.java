/*
 * Collects game tracking events, turns them into JSON text, groups them into size-limited
 * messages, keeps them in record stores and sends them to a server through an EventSender. The
 * constructor indexes the event definitions from eventParameters.xml, reads the device identifiers
 * and reloads stored messages. After that, queueEvent places items on a locked queue. A periodic
 * tick drains that queue into the pending, priority or batched-count containers and runs a
 * five-state send cycle, and onServerResponse moves that cycle on from its two waiting states.
 * saveMessages writes everything to the alternate store and then calls loadStoredMessages, so
 * memory always holds only the first page of stored messages plus priority messages.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The limits used here without qualification (MAX_MESSAGE_LENGTH, MAX_SEND_COUNT, pageOverlap,
 * batchSize) come from the Settings2 hierarchy, as do the timing values read in the constructor.
 */
public final class EventTracker extends Settings2 {
    /**
     * A value of 1 means data is read from tracking_data1 (or no store was found), and -1 means
     * tracking_data2. saveMessages reads the active slot and writes the other one.
     */
    private int activeStoreSlot;
    private String appName;
    /**
     * Holds ListItems from queueEvent until tick state 0 drains them. Every access is synchronized
     * on this tracker.
     */
    private ItemList eventQueue;
    private String ggid;
    /**
     * Both JSON fragments end with a comma so they can be spliced in front of later fields in
     * request bodies.
     */
    private String udidJsonField = "";
    private String macJsonField = "";
    /**
     * The highest package id the server reported as received. It is persisted in record 1 of the
     * tracking store and is -1 when nothing is stored.
     */
    private int lastAckedId = -1;
    private String macAddress;
    private Platform deviceInfo;
    private String udid;
    /**
     * Stays true until the first load has flushed the batched counts left from a previous run.
     */
    private boolean resendBatched;
    private String protocolVersion;
    /**
     * Maps attribute values of eventParameters.xml elements to the elements themselves. queueEvent
     * and tick look events up by the decimal string of their id.
     */
    private Hashtable eventDefinitions;
    /**
     * The package id counter. appendMessage advances it only when it is not -1, so it stays -1
     * until a server ack raises it in onServerResponse.
     */
    private int lastEventId = -1;
    /**
     * Counts consecutive failed requests. The count is compared with batchSize to decide between a
     * retry and saving.
     */
    private int retryCount;
    /**
     * The index of the first record in the active store that was not loaded into memory.
     * saveMessages copies records from here on.
     */
    private int nextStoreOffset;
    /**
     * sendIntervalTicks is the reload value for the countdown in timerTicks, which state 0
     * decreases by the elapsed time. Setting timerTicks to -1 makes the next tick act at once.
     */
    private int sendIntervalTicks;
    private long timerTicks;
    private static EventTracker instance = null;
    /**
     * True while the message in flight is the head of priorityMessages, so a success or a 409
     * response removes it from that list.
     */
    private boolean sendingPriority = false;
    /**
     * configStore is polled until getEtsApi returns something other than "0". The sender then gets
     * the URL and the reference is dropped.
     */
    private boolean configLoaded = false;
    private ServerConfig configStore = null;
    private EventSender sender = null;

    /**
     * The send cycle: 0 collects and waits, 1 requests the last acked id, 2 waits for that reply,
     * 3 sends a message, 4 waits for the send reply.
     */
    private int state = 0;
    /**
     * Keys are the full JSON text of a batchable event. Values are one-element int arrays so
     * counts can be raised in place without re-putting.
     */
    private Hashtable batchedCounts;

    /**
     * Any parse failure, including a null string, gives 0. For example "12" gives 12 and "abc"
     * gives 0.
     */
    private static int parseIntOrZero(String s) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public final static InputStream openResource(final Class name, final String path) {
        // The class argument is not used. Only the path is handed to DeviceIdProvider.
        return DeviceIdProvider.getResourceAsStream(path);
    }

    /*
     * Construct the tracker, prepare for tracking.
     */
    public EventTracker(Platform platform, String gameName, String gg_id) {
        // pendingMessages is created here because its declaration at the end has no initializer,
        // and loadStoredMessages below needs it.
        deviceInfo = platform;
        pendingMessages = new Vector();

        resendBatched = true;

        retryCount = 0;
        ggid = gg_id;
        eventQueue = new ItemList();
        configLoaded = false;
        configStore = new ServerConfig(ggid, gameName);
        protocolVersion = "1";

        // The device id comes from application properties first, then from a chain of system
        // properties. The literal "NULL" is the last fallback, and the result becomes udid.
        String device_id = deviceInfo.getAppProperty("DeviceID");
        if (device_id == null) {
            device_id = deviceInfo.getAppProperty("IMEI");
            if (device_id == null) {
                device_id = System.getProperty("MAC");
                if (device_id != null) {
                    device_id = null;
                } else {
                    device_id = System.getProperty("phone.imei");
                    if (device_id == null) {
                        device_id = System.getProperty("com.nokia.imei");
                        if (device_id == null) {
                            device_id = System.getProperty("com.nokia.mid.imei");
                            if (device_id == null) {
                                device_id = System.getProperty("com.sonyericsson.imei");
                                if (device_id == null) {
                                    device_id = System.getProperty("IMEI");
                                    if (device_id == null) {
                                        device_id = System.getProperty("com.motorola.IMEI");
                                        if (device_id == null) {
                                            device_id = System.getProperty("com.siemens.IMEI");
                                            if (device_id == null) {
                                                device_id = System.getProperty("");
                                                if (device_id == null)
                                                    device_id = "NULL";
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
        udid = device_id;

        // The application property is consulted only when the MAC system property is missing.
        String mac = System.getProperty("MAC");
        if (mac == null) {
            mac = deviceInfo.getAppProperty("MAC");
            if (mac != null && mac.compareTo("") == 0) {
                mac = null;
            }
        }
        macAddress = mac;

        if (macAddress != null && macAddress.compareTo("") != 0
                && macAddress.compareTo("") != 0 && macAddress.compareTo("") != 0) {
            macJsonField = new StringBuffer().append("\"mac\":\"").append(macAddress).append("\",").toString();
        }

        // udidJsonField is filled whenever udid is non-null. Otherwise it stays empty and the
        // field is omitted from requests.
        if (udid != null)
            udidJsonField = new StringBuffer().append("\"udid\":\"").append(udid).append("\",").toString();
        appName = gameName;
        // The first send attempt waits for connectTimeoutMs. Later attempts wait sessionTimeoutMs
        // each.
        sendIntervalTicks = Settings2.sessionTimeoutMs;
        timerTicks = Settings2.connectTimeoutMs;

        // instance is set before the sender receives it at the end of the constructor.
        instance = this;

        state = 0;

        eventDefinitions = new Hashtable();
        batchedCounts = new Hashtable();
        // A failure while reading or parsing the XML is only logged. eventDefinitions then stays
        // empty, and every queued event is logged as missing and dropped.
        try {
            // parse and load the event structure
            final InputStreamReader inputStream = new InputStreamReader(openResource(this.getClass(), "/eventParameters.xml"));
            XmlParser xmlWriter = new XmlParser();
            xmlWriter.setInput(inputStream);
            XmlReader xmlReader = new XmlReader();
            // Advances the parser to the first element before parseElement builds the tree from
            // there.
            xmlWriter.next();
            XmlElement e = xmlReader.parseElement(xmlWriter, true);

            indexEventDefinitions(e, 0);
        } catch (Exception e) {
            XmlElement.log(e.toString());
        }

        // Persisted messages and batch counts are reloaded before the sender exists, so the first
        // tick already sees them.
        loadStoredMessages();
        sendingPriority = false;
        sender = new EventSender();
        sender.setTracker(instance);
    }

    /*
     * Add an event to the queue
     */
    private void queueEvent(final int event_id, final int priority, final String param1, final String param2,
            final String param3, final String param4, final String param5, final String param6) {
        // The definition is looked up by the event id as a decimal string. Unknown ids are logged
        // and the event is dropped.
        final XmlElement rxmlElement = (XmlElement) eventDefinitions.get(new StringBuffer().append("").append(event_id)
                .toString());

        if (rxmlElement == null) {
            XmlElement.log(new StringBuffer().append("ERROR !!!!!!!!!!!!!! Event DOES NOT EXIST:\t").append(event_id)
                    .toString());
            return;
        }

        // Each child of the definition names one parameter through its own first child, matched by
        // position to param1 through param6. A definition with more than six children makes the
        // array index fail, and the empty catch below drops the event.
        final int event_param_count = rxmlElement.children.size();
        try {
            JsonObject jsonObject = new JsonObject();
            // INSERT_TS_HERE and INSERT_TOKEN_HERE are placeholders that appendMessage fills with
            // timestamps taken when the event is moved into a message.
            jsonObject.putInt("type", event_id);
            jsonObject.put("", "INSERT_TS_HERE");

            jsonObject.put("token", "INSERT_TOKEN_HERE");

            JsonObject dsonObject = new JsonObject();
            dsonObject.put("", appName);

            final String[] param_values = {
                    param1,
                    param2,
                    param3,
                    param4,
                    param5,
                    param6
            };
            if (event_param_count != 0) {
                for (int i = 0; i < event_param_count; i++) {
                    XmlElement xmlElement = ((XmlElement) rxmlElement.children.elementAt(i));
                    XmlElement param = (XmlElement) (xmlElement).children.firstElement();
                    if (param != null)
                        dsonObject.put(param.name, param_values[i]);
                }
            } else {
                XmlElement.log(new StringBuffer().append(" ERROR !!!!!!!!!!!!!! Event has no Param\t")
                        .append(event_id).toString());
            }
            // Type 1 marks a priority event and 0 a normal one. A batchable definition overrides
            // either with type 2.
            ListItem eventItem = new ListItem();
            if (priority == 1)
                eventItem.type = 1;
            else
                eventItem.type = 0;

            if (rxmlElement.getAttribute("batchable").compareTo("true") == 0) {
                // The _SIZE_ placeholder is replaced by the batch count when the batch is flushed,
                // either in tick or at the first load.
                dsonObject.put("count", "_SIZE_");
                eventItem.type = 2;
            }
            jsonObject.put("data", dsonObject);

            eventItem.id = event_id;
            // The full JSON text is kept. Batched events are counted by this text, so events with
            // identical parameters share a counter.
            eventItem.text = jsonObject.toString();
            // Locked because tick removes items from the same vector under the same monitor.
            synchronized (this) {
                eventQueue.items.addElement(eventItem);
            }
        } catch (Exception e) {
        }
    }

    /*
     * Close the specified record store, logging any error.
     */
    private static void closeStore(RecordStore store) {
        try {
            // Errors on close are only logged, so the callers carry on.
            store.closeStore();
        } catch (Exception e) {
            XmlElement.log(e.getMessage());
        }
    }

    /*
     * function enumerates all the hierarchical information from the
     * eventParameters.xml file inserting into a quick index for later reference
     */
    private void indexEventDefinitions(XmlElement root, int tier) {
        // Walks the parsed tree depth first and registers each element under the value of every
        // attribute that passes the name check. Because children are visited after their parent, a
        // later element with the same value replaces an earlier entry.
        final String[] attributeNames = root.getAttributeNames();
        for (int r = 0; r < attributeNames.length; r++) {
            boolean canCheck = true;
            String attributeName = attributeNames[r];
            canCheck &= attributeName != null;
            canCheck &= attributeName.indexOf("") == 0;
            if (canCheck) {
                String value = root.getAttribute(attributeName);
                eventDefinitions.put(value, root);
            }
        }
        for (int i = 0; i < root.children.size(); i++) {
            indexEventDefinitions((XmlElement) root.children.elementAt(i), tier + 1);
        }
    }

    /*
     * Add the specified message to the list of pending messages
     */
    private boolean appendMessage(String message, boolean isPriority) {
        // Builds whole seconds and a seconds.millis string. For example 1000050 ms gives "1000"
        // and "1000.50", since the millisecond part is not zero-padded.
        long timeStamp = System.currentTimeMillis();
        String timeStampStr = new StringBuffer().append("").append(timeStamp / 1000).toString();
        String timestamp = new StringBuffer().append(timeStampStr).append(".").append(timeStamp % 1000).toString();

        // The token placeholder gets the fractional timestamp and the timestamp placeholder gets
        // whole seconds.
        message = replaceAll(message, "INSERT_TOKEN_HERE", timestamp);
        message = replaceAll(message, "INSERT_TS_HERE", timeStampStr); // tstamp
        int msgLength = message.length();

        Vector messages = (isPriority ? priorityMessages : pendingMessages);
        new StoredMessage();
        StoredMessage candidateMessage = null;
        boolean appendToCandidate = false;

        // First fit: the first message with room left beyond the new text, fewer than
        // MAX_SEND_COUNT events and not yet handed to the sender receives the event.
        for (Enumeration e = messages.elements(); e.hasMoreElements();) {
            candidateMessage = (StoredMessage) e.nextElement();

            if (MAX_MESSAGE_LENGTH - candidateMessage.dataLength > msgLength
                    && candidateMessage.sendCount < MAX_SEND_COUNT && !candidateMessage.sent) {
                appendToCandidate = true;
                break;
            }
        }

        if (appendToCandidate) {
            // sendCount counts the events in this message. The new event's INSERT_EVENT_NR becomes
            // its zero-based index, so a message holding one event gives the second event "1".
            candidateMessage.sendCount++;
            String event_nr = new StringBuffer().append("").append(candidateMessage.sendCount - 1).toString();
            // replaceAll is repeated while the marker is still present.
            for (; message.indexOf("INSERT_EVENT_NR") != -1; message = replaceAll(message, "INSERT_EVENT_NR",
                    event_nr)) {
            }

            // Events are joined with commas. State 3 later wraps the joined text in the events
            // array of the request.
            candidateMessage.text = new StringBuffer().append(candidateMessage.text).append(",")
                    .append(message).toString();
            candidateMessage.dataLength = candidateMessage.text.length();
            XmlElement.log(new StringBuffer().append("APPEND EVENT TO OLD MESSAGE:[").append(candidateMessage.pkgId)
                    .append("]\t ").append(candidateMessage).toString());
        } else {
            // A sent message is never appended to, so events arriving after a send start a new
            // message.
            candidateMessage = new StoredMessage();
            candidateMessage.sent = false;
            candidateMessage.stored = false;
            candidateMessage.sendCount = 1;
            // Priority messages always get package id 0. Setting timerTicks to -1 makes the next
            // tick try to send at once.
            if (isPriority) {
                candidateMessage.pkgId = 0;
                timerTicks = -1;
            } else {
                // For example, lastEventId 5 gives pkgId 6. While lastEventId is still -1, each
                // new message gets -1, and onServerResponse renumbers it after the next ack.
                if (lastEventId != -1)
                    lastEventId++;
                candidateMessage.pkgId = lastEventId;
            }
            for (; message.indexOf("INSERT_EVENT_NR") != -1; message = replaceAll(message, "INSERT_EVENT_NR", "0")) {
            }
            candidateMessage.text = new StringBuffer().append(candidateMessage.text).append(message).toString();
            candidateMessage.dataLength = candidateMessage.text.length();
            messages.addElement(candidateMessage);
            XmlElement.log(new StringBuffer().append("CREATE NEW MESSAGE [").append(candidateMessage.pkgId).append("]:\t ")
                    .append(candidateMessage).toString());
        }

        // Always returns true.
        return true;
    }

    /*
     * Load the stored messages out of the RMS
     */
    private int loadStoredMessages() {
        // Both in-memory lists are rebuilt from scratch, so callers must have saved anything still
        // unsaved first.
        nextStoreOffset = 0;
        pendingMessages.removeAllElements();
        priorityMessages.removeAllElements();
        // tracking_data2 is preferred. tracking_data1 is read only when tracking_data2 cannot be
        // opened without creating it.
        RecordStore store = openStore("tracking_data2", false);
        if (store == null) {
            activeStoreSlot = 1;
            store = openStore("tracking_data1", false);
        } else {
            activeStoreSlot = -1;
        }

        int bytesRead = 0;
        if (store == null) {
            // no packages available. probably first time
            activeStoreSlot = 1;
            lastAckedId = -1;
            lastEventId = -1;
        } else {
            try {
                // Read the first record, containing the last acknowledged package id
                // and the id for the next package
                byte[] bytes = new byte[1];
                if (store.getRecordSize(1) > bytes.length)
                    bytes = new byte[store.getRecordSize(1)];
                store.readRecord(1, bytes, 0);

                lastAckedId = XmlElement.readInt(bytes, 0);
                lastEventId = XmlElement.readInt(bytes, 4);

                // read all remaining messages until the max number of units is reached
                bytesRead += bytes.length;
                int storeIndex = nextStoreOffset = 2;

                // Loads records 2 up to the smaller of the record count and pageSize and leaves
                // the rest on disk. For example, with pageSize 10 and 25 records, records 2 to 10
                // are loaded and nextStoreOffset ends at 11.
                for (; storeIndex <= store.getRecordCount() & storeIndex <= Settings2.pageSize; storeIndex++) {
                    StoredMessage storedMsg = new StoredMessage();
                    storedMsg.stored = true;

                    byte[] bb1 = new byte[1];
                    if (store.getRecordSize(storeIndex) > bb1.length)
                        bb1 = new byte[store.getRecordSize(storeIndex)];
                    store.readRecord(storeIndex, bb1, 0);

                    // Record layout: pkgId int at 0, sent flag byte at 4, sendCount int at 5,
                    // dataLength int at 9, then the text. The stored flag set above lets
                    // saveMessages tell loaded messages from new ones.
                    storedMsg.pkgId = XmlElement.readInt(bb1, 0);
                    storedMsg.sent = bb1[4] == 1;
                    storedMsg.sendCount = XmlElement.readInt(bb1, 5);
                    storedMsg.dataLength = XmlElement.readInt(bb1, 9);

                    // The text is taken from the whole rest of the record in the default charset,
                    // not cut to dataLength.
                    storedMsg.text = new String(bb1, 13, bb1.length - 13);
                    pendingMessages.addElement(storedMsg);
                    bytesRead += bb1.length;
                    nextStoreOffset = storeIndex + 1;
                }
            } catch (Exception e) {
            }
            closeStore(store); // Close the current store

            store = openStore("prio_tracking_data", false);
            if (store != null) {
                try {
                    // The priority store keeps everything in record 1: a count N, then N entries
                    // with the same fields, each text length given by dataLength.
                    int recordId = 1;
                    byte[] data = store.getRecord(recordId);
                    int N = XmlElement.readInt(data, 0);
                    int pos = 4;
                    for (int i = 0; i < N; i++) {
                        StoredMessage storedMsg = new StoredMessage();
                        storedMsg.stored = true;

                        storedMsg.pkgId = XmlElement.readInt(data, pos);
                        pos += 4;
                        storedMsg.sent = data[pos] == 1;
                        pos++;
                        storedMsg.sendCount = XmlElement.readInt(data, pos);
                        pos += 4;
                        storedMsg.dataLength = XmlElement.readInt(data, pos);
                        pos += 4;
                        storedMsg.text = XmlElement.decodeString(data, pos, storedMsg.dataLength);
                        pos += storedMsg.dataLength;
                        priorityMessages.addElement(storedMsg);
                    }
                } catch (Exception e) {
                }
                closeStore(store);
            }

            // Batch counts are reloaded from record 1 of their store: a count, then per entry a
            // key length, the key bytes and an int value.
            batchedCounts.clear();
            // pick up the cached batched event counts

            try {
                store = openStore("batched_tracked_events", false);

                if (store != null) {
                    int recordId = 1;
                    byte[] data = store.getRecord(recordId);
                    int N = XmlElement.readInt(data, 0);
                    int pos = 4;

                    for (int i = 0; i < N; i++) {
                        int len = XmlElement.readInt(data, pos);
                        pos += 4;
                        String key = XmlElement.decodeString(data, pos, len);
                        pos += len;
                        int val = XmlElement.readInt(data, pos);
                        pos += 4;

                        batchedCounts.put(key, new int[] {
                                val
                        });
                    }
                    closeStore(store);
                }

                // Only on the first load: each stored batch key holding the size placeholder is
                // sent as a normal message with its partial count. The counts are then cleared, so
                // unfinished batches from a previous run are reported rather than continued.
                if (resendBatched) {
                    for (Enumeration k = batchedCounts.keys(); k.hasMoreElements();) {
                        String keyVal = (String) k.nextElement();
                        if (keyVal.indexOf("SIZE") != -1) {
                            int[] countVal = (int[]) batchedCounts.get((String) keyVal);
                            keyVal = replaceAll(keyVal, "_SIZE_", Integer.toString(countVal[0]));
                            appendMessage(keyVal, false);
                        }
                    }
                    resendBatched = false;
                    batchedCounts.clear();
                }
            } catch (Exception e) {
            }
        }
        // Priority and batch records are not counted in the return value.
        return bytesRead;
    }

    /*
     * Save any pending messages to disk
     */
    private void saveMessages() {
        // Writes a complete copy into the other slot store, deletes the old one, rewrites the
        // priority and batch stores, and reloads. Acknowledged messages already removed from
        // pendingMessages are dropped simply by not being written.
        RecordStore store = null;
        RecordStore nextStore = null;

        if (activeStoreSlot == 1) {
            store = openStore("tracking_data1", false);
            nextStore = openStore("tracking_data2", true);
        } else {
            store = openStore("tracking_data2", false);
            nextStore = openStore("tracking_data1", true);
        }

        // If the target store cannot be opened, nothing is written and memory is not reloaded.
        if (nextStore != null) {
            try {
                int storeIndex = 0, storeCount = 0;
                if (store != null) {
                    storeCount = store.getRecordCount();
                    // Starting at nextStoreOffset avoids copying records that are already in
                    // memory, which are written from pendingMessages instead.
                    storeIndex = nextStoreOffset; // skip the overlap records
                }
                byte[] bb1 = new byte[4];
                XmlElement.writeInt(lastAckedId, bb1, 0); // write last pkg_id
                byte[] tempRecord = new byte[4];
                XmlElement.writeInt(lastEventId, tempRecord, 0); // write next_id
                byte[] bb1_ = XmlElement.concatBytes(bb1, tempRecord); // concat
                nextStore.addRecord(bb1_, 0, bb1_.length); // write 1st record

                int msgCounter = 0;
                // Loaded messages lie at the front of the list, because loading adds them before
                // appendMessage adds new ones. The loop stops at the first new message, and
                // msgCounter carries that position into the final loop.
                for (; msgCounter < pendingMessages.size(); msgCounter++) {
                    StoredMessage storedMsg = (StoredMessage) pendingMessages.elementAt(msgCounter);
                    if (!storedMsg.stored)
                        break;
                    byte[] storeMsgData = new byte[4];
                    XmlElement.writeInt(storedMsg.pkgId, storeMsgData, 0);

                    byte[] zb1 = XmlElement.concatBytes(storeMsgData, new byte[] {(byte) (storedMsg.sent ? 1 : 0)});

                    byte[] sendCount = new byte[4];
                    XmlElement.writeInt(storedMsg.sendCount, sendCount, 0);

                    zb1 = XmlElement.concatBytes(zb1, sendCount);

                    byte[] dlenData = new byte[4];
                    XmlElement.writeInt(storedMsg.dataLength, dlenData, 0);

                    zb1 = XmlElement.concatBytes(zb1, dlenData);
                    bb1_ = XmlElement.concatBytes(zb1, storedMsg.text.getBytes());
                    nextStore.addRecord(bb1_, 0, bb1_.length);
                }

                // copy old messages, untill we reach the overlap amount or the end
                if (store != null) {
                    // Keeps record order as page in memory, then unloaded tail, then new messages.
                    // Any read or write error ends the copy.
                    for (; storeIndex <= storeCount; storeIndex++) {
                        try {
                            if (store.getRecordSize(storeIndex) != bb1_.length) {
                                bb1_ = new byte[store.getRecordSize(storeIndex)];
                            }
                            store.readRecord(storeIndex, bb1_, 0);
                            nextStore.addRecord(bb1_, 0, bb1_.length);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    closeStore(store);
                }

                // add the new packages
                for (; msgCounter < pendingMessages.size(); msgCounter++) {
                    StoredMessage storedMsg = (StoredMessage) pendingMessages.elementAt(msgCounter);
                    byte[] pkg_id = new byte[4];
                    XmlElement.writeInt(storedMsg.pkgId, pkg_id, 0);
                    byte[] zb1 = XmlElement.concatBytes(pkg_id, new byte[] {(byte) (storedMsg.sent ? 1 : 0)});
                    byte[] send_count = new byte[4];
                    XmlElement.writeInt(storedMsg.sendCount, send_count, 0);
                    zb1 = XmlElement.concatBytes(zb1, send_count); // write sent_count

                    byte[] data_length = new byte[4];
                    XmlElement.writeInt(storedMsg.dataLength, data_length, 0);

                    zb1 = XmlElement.concatBytes(zb1, data_length); // write data_length
                    zb1 = XmlElement.concatBytes(zb1, storedMsg.text.getBytes()); // write data
                    nextStore.addRecord(zb1, 0, zb1.length);
                }

                closeStore(nextStore);

                // Delete the old record store
                String oldStoreName = activeStoreSlot == 1 ? "tracking_data1" : "tracking_data2";
                try {
                    RecordStore.deleteStore(oldStoreName);
                } catch (Exception e) {
                    XmlElement.log(e.getMessage());
                }
                activeStoreSlot = -1;

                // The priority store keeps a single record 1, which is created from the count when
                // the store is empty and then overwritten.
                nextStore = openStore("prio_tracking_data", true);
                int numRec = priorityMessages.size();
                byte[] zb1 = new byte[4];
                XmlElement.writeInt(numRec, zb1, 0);
                if (nextStore.getRecordCount() == 0) {
                    nextStore.addRecord(zb1, 0, zb1.length);
                }

                for (int i = 0; i < numRec; i++) {
                    StoredMessage storedMsg = (StoredMessage) priorityMessages.elementAt(i);

                    byte[] pkg_id = new byte[4];
                    XmlElement.writeInt(storedMsg.pkgId, pkg_id, 0);
                    byte[] tmp = XmlElement.concatBytes(zb1, pkg_id);
                    tmp = XmlElement.concatBytes(tmp, new byte[] {(byte) (storedMsg.sent ? 1 : 0)});

                    byte[] send_count = new byte[4];
                    XmlElement.writeInt(storedMsg.sendCount, send_count, 0);
                    tmp = XmlElement.concatBytes(tmp, send_count); // write sent_count

                    byte[] data_length = new byte[4];
                    XmlElement.writeInt(storedMsg.dataLength, data_length, 0);
                    tmp = XmlElement.concatBytes(tmp, data_length); // write data_length
                    zb1 = XmlElement.concatBytes(tmp, storedMsg.text.getBytes()); // write data
                }
                nextStore.writeRecord(1, zb1, 0, zb1.length);
                closeStore(nextStore);
            } catch (Exception e) {

            }

            //
            // Save the batch data
            //
            try {
                // A one-byte placeholder record is added to a new store so that writeRecord on
                // record 1 has a target.
                nextStore = openStore("batched_tracked_events", true);
                if (nextStore.getRecordCount() == 0) {
                    nextStore.addRecord(new byte[1], 0, 1);
                }
                Enumeration k = batchedCounts.keys();
                int size = batchedCounts.size();
                byte[] zb1 = new byte[4];

                // The layout is a count, then per key its length, bytes and value, matching what
                // loadStoredMessages parses.
                XmlElement.writeInt(size, zb1, 0);

                while (k.hasMoreElements()) {
                    String key = (String) k.nextElement();
                    int[] valHolder = (int[]) batchedCounts.get((String) key);
                    int keyLen = key.length();

                    byte[] tmp = new byte[4];
                    XmlElement.writeInt(keyLen, tmp, 0);
                    zb1 = XmlElement.concatBytes(zb1, tmp); // write klen
                    zb1 = XmlElement.concatBytes(zb1, key.getBytes()); // write key

                    tmp = new byte[4];
                    XmlElement.writeInt(valHolder[0], tmp, 0);

                    zb1 = XmlElement.concatBytes(zb1, tmp); // write value
                }

                nextStore.writeRecord(1, zb1, 0, zb1.length);
                closeStore(nextStore);
            } catch (Exception e) {
            }
            // Reloads so memory again holds only the first page. Batch counts survive because they
            // were just written and resendBatched is already false.
            loadStoredMessages();
        }
    }

    /*
     * Open or create the specifed record store.
     * Record store errors are ignored, any other error is logged.
     */
    private static RecordStore openStore(String name, final boolean s) {
        // Returns null whenever the store cannot be opened. With the create flag false, callers
        // treat null as "store does not exist".
        RecordStore result = null;
        try {
            if (false)
                throw (RecordStoreException) null;
            result = RecordStore.openStore(name, s);
        } catch (RecordStoreException exception) {

        } catch (Exception e) {
            XmlElement.log(e.getMessage());
        }
        return result;
    }

    /*
     * Replace all occcurances of 'pattern' with the specified replacement.
     */
    private static String replaceAll(String expression, String pattern, String replacement) {
        // Copies the text between matches and inserts the replacement at each match. For example
        // ("a_X_b_X_", "_X_", "1") gives "a1b1".
        StringBuffer expBuffer = new StringBuffer();
        int previous = 0;
        for (int index = expression.indexOf(pattern); index != -1; index = expression
                .indexOf(pattern, previous))
        {
            expBuffer.append(expression.substring(previous, index));
            expBuffer.append(replacement);
            previous = index + pattern.length();
        }
        expBuffer.append(expression.substring(previous, expression.length()));
        return expBuffer.toString();
    }

    /*
     * Queue a game event with the specified parameters.
     */
    final void queueEvent(int event_id, int priority, String param1, String param2) {
        // The public overloads fill missing parameters with "0" and delegate to the
        // eight-parameter form.
        queueEvent(event_id, priority, param1, param2, "0", "0", "0", "0");
    }

    final void queueEvent(int event_id, int priority, String param1, String param2, String param3) {
        queueEvent(event_id, priority, param1, param2, param3, "0", "0", "0");
    }

    final void queueEvent(int event_id, int priority, String param1, String param2, String param3, String param4,
            String param5)
    {
        queueEvent(event_id, priority, param1, param2, param3, param4, param5, "0");
    }

    /*
     * The tick function for this tracker to be called on regular bases.
     */
    final void tick(int elapsedTime) {
        // While no configuration is loaded, a completed request sets the countdown to -1 so this
        // tick reads the result.
        if (!configLoaded) {
            if (configStore.onRequestDone()) {
                timerTicks = -1;
            }
        }

        switch (state) {
            case 0: // wait for the moment to send queued tracking messages
                // The countdown only runs in state 0.
                timerTicks = timerTicks - elapsedTime;
                if (eventQueue.items.size() > 0) {
                    synchronized (this) {
                        // The whole queue is drained under the lock, so events queued during the
                        // drain are handled in this same tick.
                        while (eventQueue.items.size() > 0) {
                            // take the first queued item
                            Object queued;
                            if (!eventQueue.items.isEmpty()) {
                                queued = eventQueue.items.elementAt(0);
                                eventQueue.items.removeElementAt(0);
                            } else {
                                queued = null;
                            }
                            ListItem curItem = (ListItem) queued;
                            switch (curItem.type) {
                                case 0:
                                    appendMessage(curItem.toString(), false);
                                    break;

                                case 1:
                                    appendMessage(curItem.toString(), true);
                                    break;

                                case 2:
                                    // The batch size comes from the definition's batch_size
                                    // attribute. A value that cannot be parsed becomes 0, so each
                                    // such event is flushed at once.
                                    String max_count = ((XmlElement) eventDefinitions
                                            .get(new StringBuffer().append("").append(curItem.id).toString()))
                                            .getAttribute("batch_size");
                                    XmlElement.log(new StringBuffer()
                                            .append("++++ ADD batched event [").append(max_count).append("]\t")
                                            .append(curItem.text).toString());
                                    // With batch_size 5, counts 1 to 4 are only held. The fifth
                                    // event removes the counter and sends one message with _SIZE_
                                    // replaced by "5".
                                    int maxEvtCount = parseIntOrZero(max_count);
                                    int[] valHolder = (int[]) batchedCounts.get(curItem.text);
                                    if (valHolder == null)
                                        batchedCounts.put(curItem.text, new int[] {
                                                1
                                        });
                                    else
                                        valHolder[0] = valHolder[0] + 1;

                                    if (((int[]) batchedCounts.get(curItem.text))[0] >= maxEvtCount) {
                                        batchedCounts.remove(curItem.text);
                                        XmlElement.log(">>>>> Push batched event ++++");
                                        curItem.text = replaceAll(curItem.text, "_SIZE_", max_count);
                                        appendMessage(curItem.text, false);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }

                // Once more messages are pending than pageOverlap, they are written out. The
                // reload then trims memory back to one page.
                if (pendingMessages.size() > pageOverlap) {
                    saveMessages();
                }

                if (timerTicks < 0) {
                    // getEtsApi returning "0" means the configuration is not yet available, and
                    // the check repeats after another interval.
                    if (!configLoaded) {
                        String result = configStore.getEtsApi();
                        if (result.compareTo("0") != 0) {
                            configLoaded = true;
                            configStore = null; // release memory
                            sender.setServerUrl(result);
                            XmlElement.log(new StringBuffer().append("Server config loaded: ").append(result).toString());
                        } else {
                            timerTicks = sendIntervalTicks;
                        }
                    } else {
                        // Service the messages
                        if (priorityMessages.size() > 0 || pendingMessages.size() > 0) {
                            state = 1; // request_last_send_id
                            if (priorityMessages.size() > 0)
                                state = 3; // send_message
                        }
                        timerTicks = sendIntervalTicks;
                    }
                }
                break;

            case 1: // request_last_send_id
                // With nothing left to send, the cycle saves and returns to collecting.
                if (pendingMessages.size() <= 0 && priorityMessages.size() <= 0) {
                    saveMessages();
                    state = 0;
                    break;
                }
                XmlElement.log(">>>> REQUEST LAST SENT PACKAGE ID !");
                // For example, with no udid or MAC this produces
                // {"ggid":"<ggid>","proto_ver":"1"}.
                final String logMessage = new StringBuffer().append("{").append(udidJsonField).append("\"ggid\":\"")
                        .append(ggid).append("\",").append(macJsonField).append("\"proto_ver\":\"")
                        .append(protocolVersion).append("\"}").toString();
                // Passes true for this id request. State 3 passes false for data sends.
                sender.sendRequest(true, logMessage);
                state = 2; // wait_for_reques_id_response
                break;

            case 2: // wait_for_reques_id_response
                // Only pumps the sender. The state changes when onServerResponse is called.
                sender.update();
                break;

            case 3: // send_message
            {
                // The head of the priority list is sent when one exists, otherwise the head of the
                // pending list. Marking it sent stops appendMessage from adding more events to it.
                final long currentTimeMillis = System.currentTimeMillis();
                String messageToSend = "";
                final String messageString;
                final long timeStampS = currentTimeMillis / 1000;
                if (priorityMessages.size() > 0) {
                    sendingPriority = true;
                    messageString = ((StoredMessage) priorityMessages.firstElement()).text;
                    ((StoredMessage) priorityMessages.firstElement()).sent = true;
                    messageToSend = new StringBuffer().append("{\"pkg_id\":\"")
                            .append(((StoredMessage) priorityMessages.firstElement()).pkgId).append("\",").append("\"ggid\":\"")
                            .append(ggid).append("\",").append(udidJsonField).append("")
                            .append(timeStampS).append("\",").append(macJsonField).append("\"proto_ver\":\"")
                            .append(protocolVersion).append("\",").append("\"events\":[").toString();
                    XmlElement.log(">>>>> SEND PRIORITY MESSAGE !");
                }
                else
                {
                    messageString = ((StoredMessage) pendingMessages.firstElement()).text;
                    ((StoredMessage) pendingMessages.firstElement()).sent = true;
                    messageToSend = new StringBuffer().append("").append("{\"pkg_id\":\"")
                            .append(((StoredMessage) pendingMessages.firstElement()).pkgId).append("\",").append("\"ggid\":\"")
                            .append(ggid).append("\",").append(udidJsonField).append("")
                            .append(timeStampS).append("\",").append(macJsonField).append("\"proto_ver\":\"")
                            .append(protocolVersion).append("\",").append("\"events\":[").toString();
                    XmlElement.log(">>>>> SEND NORMAL MESSAGE !");
                }

                // The stored comma-joined events close the events array and the outer object.
                final String childJson = new StringBuffer().append(messageString).append("]}").toString();

                messageToSend = new StringBuffer().append(messageToSend).append(childJson).toString();

                sender.sendRequest(false, messageToSend);
                state = 4; // wait_for_send_response
                break;
            }

            case 4: // wait_for_send_response
                sender.update();
                break;
        }
    }

    /*
     * Handle server responses to tracking requests.
     */
    final void onServerResponse(String responseData, boolean success) {
        // Only states 2 and 4 expect responses. Any other state ignores the call.
        switch (state) {
            case 2: // wait_for_reques_id_response
                if (success) {
                    // The ack id is the text after the first '|', so "OK|42" gives 42. If it
                    // cannot be parsed, the previous lastAckedId is kept.
                    int idpos = responseData.indexOf('|');
                    if (idpos != -1) {
                        idpos++; // place right after the separator
                        String lastAck = responseData.substring(idpos);
                        try {
                            lastAckedId = Integer.parseInt(lastAck);
                        } catch (Exception e) {
                            if (Settings2.DEBUG) {

                            }
                        }

                        // The package counter is kept from falling below the server's ack.
                        if (lastEventId < lastAckedId)
                            lastEventId = lastAckedId;

                        // remove expired messages
                        final int ai = lastAckedId;
                        XmlElement.log(new StringBuffer()
                                .append("---- DELETE MESSAGE OLDER THAN ").append(ai).toString());
                        // Drops pending messages with ids from 0 to the ack and restarts the
                        // enumeration after each removal, since removing shifts the vector. For
                        // example, with an ack of 7, messages 5, 6 and 7 are removed and messages
                        // still at -1 become 8, 9 and so on.
                        if (pendingMessages.size() != 0) {
                            for (Enumeration e = pendingMessages.elements(); e.hasMoreElements();) {
                                StoredMessage storedMsg = (StoredMessage) e.nextElement();
                                if (storedMsg.pkgId <= ai && storedMsg.pkgId > -1) {
                                    pendingMessages.removeElement(storedMsg);
                                    e = pendingMessages.elements();
                                } else if (storedMsg.pkgId == -1) {
                                    // oops - this is a new message that has not been given an id yet
                                    lastEventId++;
                                    storedMsg.pkgId = lastEventId;
                                }
                            }
                        }
                    }
                    // Remaining messages go straight to sending. Otherwise everything is saved and
                    // the cycle returns to collecting.
                    if (pendingMessages.size() != 0) {
                        state = 3;
                        XmlElement.log("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                        return;
                    }
                    XmlElement.log("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                    saveMessages();
                    state = 0;
                    return;
                }

                // A failure retries from state 1 until retryCount reaches batchSize. The count is
                // then reset and control falls through to saving.
                retryCount++;
                if (retryCount < batchSize) {
                    state = 1; // retry
                    return;
                }
                XmlElement.log("ERROR!!!!!!!!!!!!!!!!! REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                retryCount = 0;
                break;

            case 4: // wait_for_send_response
                if (success) {
                    // Only priority messages are removed on success. Normal messages are removed
                    // later, once an ack id covers their package id.
                    if (sendingPriority) {
                        StoredMessage storedMsg = (StoredMessage) priorityMessages.firstElement();
                        priorityMessages.removeElement(storedMsg);
                        sendingPriority = false;
                    }
                    state = 1; // check for more messages
                    return;
                }

                retryCount++;
                // State 3 sets the flag again if the priority list is still non-empty when the
                // retry sends.
                if (sendingPriority && retryCount < batchSize) {
                    sendingPriority = false;
                }

                if (retryCount < batchSize) {
                    state = 1; // retry
                    return;
                }
                XmlElement.log("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                retryCount = 0;

                // After the retries run out, the response is read as a numeric code. Only 409
                // drops the head message of the list being sent, and the other codes are only
                // logged.
                int tValue = parseIntOrZero(responseData);
                switch (tValue) {
                    case 409: // remove the rejected package
                        if (sendingPriority) {
                            StoredMessage storedMsg = (StoredMessage) priorityMessages.firstElement();
                            priorityMessages.removeElement(storedMsg);
                            sendingPriority = false;
                        } else {
                            StoredMessage storedMsg = (StoredMessage) pendingMessages.firstElement();
                            pendingMessages.removeElement(storedMsg);
                        }
                        break;
                    case 410:
                        XmlElement
                                .log("ERROR !!!!!!!!!!!!!!!! 410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                        break;
                    case 411:
                        XmlElement
                                .log("ERROR !!!!!!!!!!!!!!!! 411 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;
                    case 415:
                        XmlElement
                                .log("ERROR !!!!!!!!!!!!!!!! 415 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;
                    case 416:
                        XmlElement
                                .log("ERROR !!!!!!!!!!!!!!!! 416 \u2013 Save failed \u2013 Mac address is invalid \n");
                } // end switch
                break; // to save and reset the state

            default:
                return;
        }
        // Reached when retries run out. Messages are persisted and the cycle restarts from state
        // 0.
        saveMessages();
        state = 0;
    }

    /*
     * Saves the remaining messages to disk when the game exits,
     * making sure no messages are lost.
     */
    public final void destroy() {
        XmlElement.log("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        // Writes pending, priority and batch data so nothing queued in memory is lost on exit.
        saveMessages();
    }

    /**
     * Created in the constructor. It holds normal messages, stored ones first.
     */
    private Vector pendingMessages;
    /**
     * Holds priority messages, which are sent before any pending message.
     */
    private Vector priorityMessages = new Vector();
}
