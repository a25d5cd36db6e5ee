/*
 * Collects game events as JSON fragments, groups them into numbered packages and sends them to a
 * tracking server, keeping unsent packages in record stores across runs. trackEvent turns an event
 * id and parameters into a PendingEvent and appends it to the shared event queue under the object
 * lock; update, called with elapsed time, drains that queue, counts batchable events and hands the
 * others to queueMessage, which appends them to priority or normal packages. update also drives a
 * state machine (0 idle, 1 request the last acked package id, 2 wait for it, 3 send the first
 * package, 4 wait for the result), and onServerResponse moves states 2 and 4 on. saveStores writes
 * all packages and batch counts to the stores and then calls loadStores, so the in-memory lists
 * are rebuilt from what was saved.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.lifecycle.Platform;
import app.core.recordstore.RecordStorage;
import app.core.recordstore.RecordStorageException;
import com.solsatra.android.common.DeviceIdProvider;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each constructed tracker stores itself in sInstance and registers itself with its own
 * MessageSender; all queue, package and store state lives in instance fields.
 */
final public class EventTracker extends BaseTracker {

    /**
     * Set at the end of the constructor, just before it is passed to sender.attach.
     */
    private static EventTracker sInstance;
    /**
     * Pending events are added by trackEvent and removed by update, both inside
     * synchronized(this), so either thread sees a consistent vector.
     */
    private EventQueue eventQueue;
    // 1 when the tracking data was read from tracking_data1 (or no store exists), -1 when read from tracking_data2.
    private int activeStoreSlot;
    /**
     * Keyed by the full JSON text of a batchable event (still holding the _SIZE_ placeholder), so
     * only events with identical data share a counter; the value is a one-element int array so the
     * count can be raised in place without another put.
     */
    private Hashtable batchedCounts;
    /*
      Tracking store: record 1 holds the last acked id and the next package id, every further record
      holds one message: msg_count | enabled flag | event count | msg_length | msg_data.

      Priority store: record 1 holds the message count followed by the messages in the same layout.

      Batched events store: record 1 holds the batch count followed by key_length | key | count for each batch.
    */
    private Platform settings;
    /**
     * Maps each registered attribute value of every node in the event parameter XML to that node;
     * trackEvent and update look nodes up with eventId + "", and a later node with the same value
     * replaces an earlier one.
     */
    private Hashtable eventsById;
    // Index of the next unread record in the tracking store
    private int nextRecordIndex;
    // msg_count value to be used for the next package, or -1 if msg_count was not obtained from the tracking server
    private int nextPackageId;
    // msg_count value that was last sent to the tracking server and ACKed
    private int lastAckedId;
    /**
     * Packages waiting to be sent ahead of normal ones; queueMessage gives each one msg_count 0
     * and state 3 always sends the first of these before any normal package.
     */
    private Vector priorityMessages;
    /**
     * Packages in insertion order: those read from the tracking store (loaded true) come first,
     * because loadStores adds them before queueMessage can add new ones, and saveStores relies on
     * that order.
     */
    private Vector normalMessages;
    // Time to wait until next batch is sent
    private long sendTimer;
    /**
     * Counts consecutive failed requests; both retry paths in onServerResponse compare it with
     * MAX_FAILURES and reset it to 0 once the limit is reached.
     */
    private int failureCount;
    private MessageSender sender;
    private String sessionId;
    /**
     * Stays true until the first loadStores that finds a tracking store, which then re-queues the
     * saved partial batches once and clears this flag.
     */
    private boolean resendBatched;
    private String ggid;
    /**
     * Until this is true no package is sent; update sets it once serverConfig.getEtsApi returns
     * something other than "0".
     */
    private boolean configLoaded;
    private int state;
    /**
     * Set to null once the config is applied; update only calls it while configLoaded is false, so
     * the null is never dereferenced.
     */
    private ServerConfig serverConfig;
    private String protoVersion;
    private String udid;
    private String macAddress;
    /**
     * Both JSON fragments end with a comma and stay empty when the value is absent, so the request
     * bodies in update can splice them in without extra checks.
     */
    private String macJson;
    private String udidJson;
    // Identifies the type of the most recently sent message (true = priority, false = normal).
    private boolean sendingPriority;
    /**
     * Value sendTimer is reset to after each expiry, so it sets the gap between send attempts.
     */
    private int retryInterval;

    public EventTracker(Platform settings, String sessionId, String ggId) {
        state = 0;

        // -1 means the ids are not known from the server yet; while nextPackageId is -1
        // queueMessage gives new normal packages msg_count -1, and onServerResponse numbers them
        // later.
        lastAckedId = -1;
        nextPackageId = -1;

        failureCount = 0;
        eventQueue = new EventQueue();
        configLoaded = false;

        macJson = "";
        udidJson = "";

        this.settings = settings;

        priorityMessages = new Vector();
        normalMessages = new Vector();

        resendBatched = true;

        this.ggid = ggId;

        configLoaded = false;

        serverConfig = new ServerConfig(this.ggid, sessionId);

        protoVersion = "1";

        // Device id comes from the DeviceID setting, then the IMEI setting; system properties are
        // tried only when no MAC property is set, with "NULL" as the final value, so udid stays
        // null when both settings are missing and the MAC property exists.
        String strTmp = this.settings.getSetting("DeviceID");
        if (strTmp == null) {
            strTmp = this.settings.getSetting("IMEI");
        }

        if (strTmp == null) {

            if (System.getProperty("MAC") == null) {
                strTmp = null;
                if ((strTmp = System.getProperty("phone.imei")) != null) {
                } else if ((strTmp = System.getProperty("com.nokia.imei")) != null) {
                } else if ((strTmp = System.getProperty("com.nokia.mid.imei")) != null) {
                } else if ((strTmp = System.getProperty("com.sonyericsson.imei")) != null) {
                } else if ((strTmp = System.getProperty("IMEI")) != null) {
                } else if ((strTmp = System.getProperty("com.motorola.IMEI")) != null) {
                } else if ((strTmp = System.getProperty("com.siemens.IMEI")) != null) {
                } else if ((strTmp = System.getProperty("")) != null) {
                } else {
                    strTmp = "NULL";
                }
            }
        }
        udid = strTmp;

        String MAC = System.getProperty("MAC");

        // The MAC system property wins; otherwise the MAC setting is used, and an empty setting
        // counts as no MAC at all.
        if (MAC == null && (MAC = settings.getSetting("MAC")) != null) {
            if (MAC.compareTo("") == 0) {
                MAC = null;
            }
        }
        macAddress = MAC;

        if ((macAddress != null) && (macAddress.compareTo("") != 0) && (macAddress.compareTo("") != 0) && macAddress.compareTo("") != 0) {
            macJson = "\"mac\":\"" + macAddress + "\",";
        }
        // A null udid leaves udidJson empty, so the "udid" key is left out of every request.
        if (udid != null) {
            udidJson = "\"udid\":\"" + udid + "\",";
        }

        this.sessionId = sessionId;

        retryInterval = DEFAULT_RETRY_INTERVAL;

        sendTimer = DEFAULT_SEND_DELAY;

        // Assigned before the sender is created and attached, so sender.attach receives this fully
        // initialised tracker.
        sInstance = this;

        state = 0;

        eventsById = new Hashtable();
        batchedCounts = new Hashtable();

        // read events from file
        try {
            // Any failure while reading or parsing eventParameters.xml is only logged, leaving
            // eventsById empty, so every later trackEvent call logs that the event does not exist
            // and returns.
            InputStream is = openResource(this.getClass(), "/eventParameters.xml");
            InputStreamReader isr = new InputStreamReader(is);

            XmlPullReader xpp = new XmlPullReader();
            xpp.setInput(isr);

            EventParamsParser parser = new EventParamsParser();
            xpp.next();
            Node events = parser.parse(xpp, true);
            registerEvents(events, 0);
        } catch (Exception e) {
            Node.log(e.toString());
        }

        // Restores saved packages and batch counts before the first update; with no tracking store
        // both ids stay at -1.
        loadStores();

        sendingPriority = false;

        sender = new MessageSender();

        sender.attach(sInstance);
    }

    /**
     * Returns 0 for text that does not parse as an int; for example a batch_size of "abc" yields
     * 0, so the first such event already reaches the batch size and is flushed at once.
     */
    private static int parseIntSafe(String s) {
        int ret;
        try {
            ret = Integer.parseInt(s);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * The class argument is not used; the lookup is done by name through DeviceIdProvider.
     */
    public static final InputStream openResource(Class c, String name) {
        return DeviceIdProvider.getResourceAsStream(name);
    }

    /**
     * Builds the event JSON from the event's XML node: the i-th child node names the i-th
     * parameter, and the type, timestamp and token are filled in later by queueMessage. Any
     * exception while building is swallowed, so the event is dropped with nothing logged.
     */
    private void trackEvent(int eventId, int trackingId, String pr1, String pr2, String pr3, String pr4, String pr5, String pr6) {

        Node eventInfo = (Node) eventsById.get(eventId + "");
        if (eventInfo == null) {
            Node.log("ERROR !!!!!!!!!!!!!! Event DOES NOT EXIST:\t" + eventId);
            return;
        }

        int paramCount = eventInfo.children.size();
        try {
            JsonBuilder event = new JsonBuilder();
            event.putInt("type", eventId);
            // The timestamp and token placeholders are replaced in queueMessage, so they record
            // when update queued the event, not when it was tracked.
            event.put("", "INSERT_TS_HERE");
            event.put("token", "INSERT_TOKEN_HERE");

            JsonBuilder data = new JsonBuilder();

            data.put("", sessionId);

            String[] params = {pr1, pr2, pr3, pr4, pr5, pr6};
            // Only as many parameters as the node has children are written; the remaining
            // arguments are ignored.
            if (paramCount != 0) {
                for (int i = 0; i < paramCount; i++) {
                    Node paramsNode = ((Node) eventInfo.children.elementAt(i));
                    Node paramNode = (Node) paramsNode.children.firstElement();
                    if (paramNode != null) {
                        data.put(paramNode.text, params[i]);
                    }
                }
            } else {
                Node.log(" ERROR !!!!!!!!!!!!!! Event has no Param\t" + eventId);
            }

            PendingEvent pend = new PendingEvent();

            // 1 = priority event, 0 = normal event, 2 = batched event
            if (trackingId == 1) {
                pend.type = 1;
            } else {
                pend.type = 0;
            }

            // Batchable events carry the _SIZE_ placeholder, which update replaces with the batch
            // size when the batch is flushed, or loadStores replaces with the saved count.
            if (eventInfo.getAttribute("batchable").compareTo("true") == 0) {
                data.put("count", "_SIZE_");
                pend.type = 2;
            }
            event.put("data", data);

            pend.id = eventId;
            pend.data = event.toString();

            // Same lock that update holds while draining the queue.
            synchronized (this) {
                eventQueue.pending.addElement(pend);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Close errors are only logged, so callers go on after a failed close.
     */
    private static void closeStore(RecordStorage rs) {
        try {
            rs.closeStore();
        } catch (Exception e) {
            Node.log(e.getMessage());
        }
    }

    /**
     * Walks the parsed XML depth first: each attribute key that passes the check below maps its
     * attribute value to the node, and then every child is visited in turn, so child entries can
     * replace entries made by a parent.
     */
    private void registerEvents(Node e, int level) {
        // add this event to our events list.
        String key[] = new String[e.attributes.size()];
        int i = 0;
        for (Enumeration keys = e.attributes.keys(); keys.hasMoreElements(); i++) {
            key[i] = (String) keys.nextElement();
        }

        for (i = 0; i < key.length; i++) {
            boolean b = key[i] != null;
            b &= key[i].indexOf("") == 0;

            if (b) {
                String obj = e.getAttribute(key[i]);
                eventsById.put(obj, e);
            }
        }

        for (i = 0; i < e.children.size(); i++) {
            registerEvents((Node) e.children.elementAt(i), level + 1);
        }

    }

    /**
     * Fills in the timestamp placeholders, then adds the event to the first open package of the
     * chosen list or starts a new one. For example time_ms 1000005 gives time "1000" and token
     * "1000.5", because the milliseconds are not zero-padded.
     */
    private boolean queueMessage(String event, boolean bPriority) {
        boolean bMessageFound;

        long time_ms = System.currentTimeMillis();
        String time = ((time_ms / 1000) + "");
        String ts = time + "." + (time_ms % 1000);

        event = replaceAll(event, "INSERT_TOKEN_HERE", ts);
        event = replaceAll(event, "INSERT_TS_HERE", time);

        int eventsLength = event.length();
        Vector pMsgArray;
        ResourceInfo pMessage = new ResourceInfo();

        if (bPriority) {
            pMsgArray = priorityMessages;
        } else {
            pMsgArray = normalMessages;
        }


        // Find if there is any old message that can be appended
        bMessageFound = false;
        // First fit: a package takes the event only if its free room MAX_PACKAGE_SIZE - length is
        // strictly greater than the event length, it holds fewer than MAX_EVENTS_PER_PACKAGE
        // events, and it has not been sent yet (enabled is set in state 3).
        for (Enumeration enumer = pMsgArray.elements(); enumer.hasMoreElements();) {
            pMessage = (ResourceInfo) enumer.nextElement();
            if ((MAX_PACKAGE_SIZE - pMessage.length > eventsLength) && (pMessage.offset < MAX_EVENTS_PER_PACKAGE) &&
                  !pMessage.enabled) {
                bMessageFound = true;
                break;
            }
        }

        // offset counts the events in the package, and the appended event gets its zero-based
        // position, so the third event gets INSERT_EVENT_NR "2"; events are joined with commas
        // because state 3 wraps the name in a JSON array.
        if (bMessageFound) {
            pMessage.offset++;
            String num = (pMessage.offset - 1) + "";
            while (event.indexOf("INSERT_EVENT_NR") != -1) {
                event = replaceAll(event, "INSERT_EVENT_NR", num);
            }
            pMessage.name = pMessage.name + "," + event;
            pMessage.length = pMessage.name.length();

            Node.log("APPEND EVENT TO OLD MESSAGE:[" + pMessage.count + "]\t " + pMessage);
        } else {
            // Create new message
            pMessage = new ResourceInfo();
            pMessage.enabled = false;
            pMessage.loaded = false;
            pMessage.offset = 1;
            // 0xFFFFFFFF is the int -1, widened to the long -1, so the send timer is already
            // expired on the next update and priority packages go out right away.
            if (bPriority) {
                // Priority messages have msg_count equal to 0
                pMessage.count = 0;
                sendTimer = 0xFFFFFFFF;
            } else {
                // The id is raised only once known from the server; otherwise the new package
                // keeps -1 until onServerResponse numbers it.
                if (nextPackageId != -1) {
                    nextPackageId++;
                }
                // Set msg_count value
                pMessage.count = nextPackageId;
            }
            while (event.indexOf("INSERT_EVENT_NR") != -1) {
                event = replaceAll(event, "INSERT_EVENT_NR", "0");
            }
            pMessage.name = pMessage.name + event;
            pMessage.length = pMessage.name.length();
            pMsgArray.addElement(pMessage);

            Node.log("CREATE NEW MESSAGE [" + pMessage.count + "]:\t " + pMessage);
        }
        return true;
    }

    /**
     * Rebuilds both package lists and the batch counts from the stores and returns the total byte
     * length of the tracking records read. The priority and batched stores are read only when a
     * tracking store exists; nextRecordIndex tells saveStores which tracking records were not
     * loaded.
     */
    private int loadStores() {

        RecordStorage rs2 = null;

        nextRecordIndex = 0;

        // Empty the message lists.
        normalMessages.removeAllElements();
        priorityMessages.removeAllElements();

        // read the tracking store (tracking_data2 if present, else tracking_data1)
        int pointer = 0;
        int offset = 0;
        // saveStores writes into the store that is not active and then deletes the active one, so
        // normally only one exists; if both survive, tracking_data2 wins.
        rs2 = openStore("tracking_data2", false);
        if (rs2 == null) {
            activeStoreSlot = 1;
            rs2 = openStore("tracking_data1", false);
        } else {
            activeStoreSlot = -1;
        }

        // Without a tracking store both ids go back to -1 and the lists stay empty.
        if (rs2 == null) {
            activeStoreSlot = 1;
            lastAckedId = -1;
            nextPackageId = -1;
        } else {
            offset = 0;
            try {

                // The buffer is grown to the record size; a record of 0 or 1 bytes is read into
                // the 1-byte buffer.
                byte[] data = new byte[1];

                // header: last acked id, next package id
                int indexBuffer = 0;

                if (rs2.getRecordSize(1) > data.length) {
                    data = new byte[rs2.getRecordSize(1)];
                }

                rs2.readRecord(1, data, 0);
                lastAckedId = Node.readInt(data, indexBuffer);

                indexBuffer += 4;
                nextPackageId = Node.readInt(data, indexBuffer);

                indexBuffer += 4;
                offset += data.length;

                nextRecordIndex = 2;

                ResourceInfo message = null;

                // Reads at most up to MAX_RECORD_COUNT; later records stay unread, and saveStores
                // copies them raw starting at nextRecordIndex.
                for (int i = 2; (i <= rs2.getRecordCount()) & (i <= MAX_RECORD_COUNT); i++) {
                    message = new ResourceInfo();
                    message.loaded = true;

                    data = new byte[1];

                    if (rs2.getRecordSize(i) > data.length) {
                        data = new byte[rs2.getRecordSize(i)];
                    }
                    rs2.readRecord(i, data, 0);
                    // pointer is still 0 here, so each record is parsed from its first byte.
                    indexBuffer = pointer;

                    message.count = Node.readInt(data, indexBuffer);
                    indexBuffer += 4;

                    // A single flag byte sits between msg_count and the event count, so the fixed
                    // header is 13 bytes.
                    message.enabled = data[indexBuffer++] == 1;

                    message.offset = Node.readInt(data, indexBuffer);
                    indexBuffer += 4;

                    message.length = Node.readInt(data, indexBuffer);
                    indexBuffer += 4;

                    // Unlike the priority store, the text is the whole rest of the record, not
                    // bounded by the length field.
                    message.name = new String(data, indexBuffer, data.length - indexBuffer);

                    normalMessages.addElement(message);
                    offset += data.length;
                    // we used the last record
                    nextRecordIndex = i + 1;
                }

            } catch (Exception e) {

            }
            closeStore(rs2);

            // append priority messages
            RecordStorage rs1 = openStore("prio_tracking_data", false);
            if (rs1 != null) {
                try {
                    // Record 1 holds the count followed by the messages back to back, so the
                    // length field is needed to find where the next message starts.
                    byte[] data = rs1.getRecord(1);
                    int message_count = Node.readInt(data, 0);
                    pointer = 0 + 4;

                    ResourceInfo message = null;

                    for (int i = 0; i < message_count; i++) {
                        message = new ResourceInfo();
                        message.loaded = true;

                        message.count = Node.readInt(data, pointer);
                        pointer += 4;

                        message.enabled = data[pointer++] == 1;

                        message.offset = Node.readInt(data, pointer);
                        pointer += 4;

                        message.length = Node.readInt(data, pointer);
                        pointer += 4;

                        message.name = Node.readString(data, pointer, message.length);
                        pointer += message.length;

                        priorityMessages.addElement(message);
                    }
                } catch (Exception e) {

                }
                closeStore(rs1);
            }

            // append batched events
            batchedCounts.clear();
            try {
                rs1 = openStore("batched_tracked_events", false);
                if (rs1 != null) {
                    byte[] data = rs1.getRecord(1);
                    int batch_count = Node.readInt(data, 0);
                    pointer = 0 + 4;
                    for (int i = 0; i < batch_count; i++) {
                        int l = Node.readInt(data, pointer);
                        pointer += 4;
                        String key = Node.readString(data, pointer, l);
                        pointer += l;
                        int value = Node.readInt(data, pointer);
                        pointer += 4;
                        batchedCounts.put(key, new int[]{value});
                    }
                    closeStore(rs1);
                }

                // On the first qualifying load, each saved batch whose key contains "SIZE" is
                // queued as a normal message with its current count as the size, for example a
                // count of 3 gives "count":"3", and then all counts are dropped; later loads keep
                // the counts.
                if (resendBatched) {
                    for (Enumeration enumer = batchedCounts.keys(); enumer.hasMoreElements();) {
                        String key = (String) enumer.nextElement();
                        if (key.indexOf("SIZE") != -1) {
                            key = replaceAll(key, "_SIZE_", Integer.toString(((int[]) batchedCounts.get(key))[0]));
                            queueMessage(key, false);
                        }
                    }
                    resendBatched = false;
                    batchedCounts.clear();
                }
            } catch (Exception e) {

            }
        }
        return offset;
    }

    /**
     * Writes normal packages to the inactive tracking store in the order loaded messages, then
     * unread raw records of the active store, then new messages; deletes the active store;
     * rewrites the priority and batched stores; and finally reloads everything. If the destination
     * store cannot be opened nothing is saved and nothing is reloaded.
     */
    private void saveStores() {

        RecordStorage rs2 = null;
        RecordStorage destStore = null;
        String storeName;
        int next_record_uin32 = 0;
        int i;
        ResourceInfo message = null;

        // activeStoreSlot 1 reads tracking_data1 and writes tracking_data2; any other value does
        // the reverse.
        if (activeStoreSlot == 1) {
            rs2 = openStore("tracking_data1", false);

            destStore = openStore("tracking_data2", true);
        } else {
            rs2 = openStore("tracking_data2", false);

            destStore = openStore("tracking_data1", true);
        }

        /** **************** TRACKING STORE *************** */
        if (destStore != null) {
            try {
                int numRecords = 0;

                // Without an old store next_record_uin32 stays 0 and the raw copy below is
                // skipped.
                if (rs2 != null) {
                    numRecords = rs2.getRecordCount();
                    next_record_uin32 = nextRecordIndex;
                }

                // header record: last acked id, next package id
                byte[] individualData = new byte[4];
                Node.writeInt(lastAckedId, individualData);

                byte[] nextIdData = new byte[4];
                Node.writeInt(nextPackageId, nextIdData);

                byte[] data = Node.concat(individualData, nextIdData);
                // Header record first, so the header is record 1 when the new store starts empty,
                // as loadStores expects.
                destStore.addRecord(data, 0, data.length);

                // first the messages that were loaded from the old store
                for (i = 0; i < normalMessages.size(); i++) {
                    message = (ResourceInfo) normalMessages.elementAt(i);
                    // Loaded messages are at the front of the list, so the first one that is not
                    // loaded marks where the new messages begin.
                    if (!message.loaded) {
                        break;
                    }
                    individualData = new byte[4];
                    Node.writeInt(message.count, individualData);

                    // Same layout loadStores reads: msg_count, flag byte, event count, length,
                    // then the text bytes.
                    data = Node.concat(individualData, new byte[]{(byte) (message.enabled ? 1 : 0)});

                    individualData = new byte[4];
                    Node.writeInt(message.offset, individualData);

                    data = Node.concat(data, individualData);

                    individualData = new byte[4];
                    Node.writeInt(message.length, individualData);

                    data = Node.concat(data, individualData);
                    data = Node.concat(data, message.name.getBytes());

                    destStore.addRecord(data, 0, data.length);

                }

                // append the records of the old store that were not loaded
                // 'numRecords' holds the number of records in the old store
                // 'next_record_uin32' holds the index of the next old record that should be added
                if (rs2 != null) {
                    // Copies, as raw bytes, the old records that loadStores never parsed; the
                    // first read error stops the copy.
                    while (next_record_uin32 <= numRecords) {
                        try {
                            // The buffer is reused when the next record has the same size.
                            if (rs2.getRecordSize(next_record_uin32) != data.length) {
                                data = new byte[rs2.getRecordSize(next_record_uin32)];
                            }
                            rs2.readRecord(next_record_uin32, data, 0);
                            destStore.addRecord(data, 0, data.length);

                            next_record_uin32++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    closeStore(rs2);
                }

                // add all the new messages
                for (; i < normalMessages.size(); i++) {
                    message = (ResourceInfo) normalMessages.elementAt(i);

                    individualData = new byte[4];
                    Node.writeInt(message.count, individualData);
                    byte[] recordData = Node.concat(individualData, new byte[]{(byte) (message.enabled ? 1 : 0)});

                    individualData = new byte[4];
                    Node.writeInt(message.offset, individualData);
                    recordData = Node.concat(recordData, individualData);

                    individualData = new byte[4];
                    Node.writeInt(message.length, individualData);
                    recordData = Node.concat(recordData, individualData);

                    recordData = Node.concat(recordData, message.name.getBytes());

                    destStore.addRecord(recordData, 0, recordData.length);

                }

                closeStore(destStore);

                // storeName is the source store; it is deleted only after the destination is
                // closed, so a failure before this point leaves both stores and no data is lost.
                storeName = activeStoreSlot == 1 ? "tracking_data1" : "tracking_data2";

                // remove the store with the oldest data
                try {
                    RecordStorage.deleteStore(storeName);
                } catch (Exception e) {
                    Node.log(e.getMessage());
                }
                activeStoreSlot = -1;
                /** **************** PRIORITY STORE *************** */
                destStore = openStore("prio_tracking_data", true);
                int message_count = priorityMessages.size();
                data = new byte[4];
                Node.writeInt(message_count, data);

                if (destStore.getRecordCount() == 0) {
                    destStore.addRecord(data, 0, data.length);
                }

                for (i = 0; i < priorityMessages.size(); i++) {
                    message = (ResourceInfo) priorityMessages.elementAt(i);
                    individualData = new byte[4];
                    Node.writeInt(message.count, individualData);
                    data = Node.concat(Node.concat(data, individualData), new byte[]{(byte) (message.enabled ? 1 : 0)});

                    individualData = new byte[4];
                    Node.writeInt(message.offset, individualData);
                    data = Node.concat(data, individualData);

                    individualData = new byte[4];
                    Node.writeInt(message.length, individualData);
                    data = Node.concat(data, individualData);

                    data = Node.concat(data, message.name.getBytes());
                }
                destStore.writeRecord(1, data, 0, data.length);
                closeStore(destStore);

            } catch (Exception e) {
            }

            /** **************** BATCHED EVENTS STORE *************** */
            try {
                // A 1-byte placeholder gives writeRecord(1) a record to replace in a new store.
                destStore = openStore("batched_tracked_events", true);
                if (destStore.getRecordCount() == 0) {
                    destStore.addRecord(new byte[1], 0, 1);
                }
                Enumeration keys = batchedCounts.keys();
                // i is reused here as the number of batches written into the record header.
                i = batchedCounts.size();
                byte[] data = new byte[4];
                Node.writeInt(i, data);

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    int[] value = ((int[]) batchedCounts.get(key));
                    int length = key.length();
                    byte[] individualData = new byte[4];
                    Node.writeInt(length, individualData);
                    data = Node.concat(Node.concat(data, individualData), key.getBytes());

                    int valueI = value[0];
                    individualData = new byte[4];
                    Node.writeInt(valueI, individualData);
                    data = Node.concat(data, individualData);
                }
                destStore.writeRecord(1, data, 0, data.length);
                closeStore(destStore);
            } catch (Exception e) {
            }
            // After the reload every message is marked loaded, so the next save writes them all in
            // the first loop.
            loadStores();
        }
    }

    /**
     * Returns null when the store cannot be opened; RecordStorageException is silent and other
     * errors are logged.
     */
    private static RecordStorage openStore(String name, boolean createIfNecessary) {
        RecordStorage result = null;
        try {
            result = RecordStorage.openStore(name, createIfNecessary);
        } catch (RecordStorageException e) {
            result = null;
        } catch (Exception e) {
            Node.log(e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Replaces every non-overlapping match from left to right; for example ("a_SIZE_b", "_SIZE_",
     * "3") gives "a3b".
     */
    private static String replaceAll(String str, String from, String to) {
        StringBuffer strBuff = new StringBuffer();
        int i = str.indexOf(from);
        int len = from.length();
        int offset = 0;
        while (i != -1) {
            strBuff.append(str.substring(offset, i)).append(to);
            offset = i + len;
            i = str.indexOf(from, offset);
        }
        return strBuff.append(str.substring(offset, str.length())).toString();
    }

    /**
     * Called with the elapsed time: drains pending events in idle state, saves when too many
     * normal packages are held, and moves through the request and send states; states 2 and 4 only
     * tick the sender until onServerResponse changes state.
     */
    final void update(int deltaTime) {
        
        // While the config is not loaded, a true result forces the timer to -1 so the config check
        // below runs on this update.
        if (!configLoaded && serverConfig.saveServerConfig()) {
            sendTimer = -1L;
        }

        switch (state) {
            // Idle: look for pending events and check if it should send a package
            case 0: {
                sendTimer -= deltaTime;

                if (eventQueue.pending.size() > 0) {
                    synchronized (this) {
                        // Events are handled oldest first and the loop ends only when the queue is
                        // empty.
                        while (eventQueue.pending.size() > 0) {
                            // take the oldest pending event
                            Object head;
                            if (!eventQueue.pending.isEmpty()) {
                                head = eventQueue.pending.elementAt(0);
                                eventQueue.pending.removeElementAt(0);
                            } else {
                                head = null;
                            }
                            PendingEvent pending = (PendingEvent) head;
                            switch (pending.type) {
                                // batched event
                                case 2: {
                                    // The batch counter rises per identical event text; for
                                    // example with batch_size "5" the fifth identical event
                                    // removes the counter and queues one message with "count":"5".
                                    Node node = (Node) eventsById.get(pending.id + "");
                                    String batchSize = node.getAttribute("batch_size");

                                    Node.log("++++ ADD batched event [" + batchSize + "]\t" + pending.data);

                                    int batchedEventSize = parseIntSafe(batchSize);
                                    // Add event to batched event
                                    int[] dwCurrentCount = (int[]) batchedCounts.get(pending.data);
                                    if (dwCurrentCount == null) {
                                        batchedCounts.put(pending.data, new int[]{1});
                                    } else {
                                        dwCurrentCount[0]++;
                                    }

                                    if (((int[]) batchedCounts.get(pending.data))[0] >= batchedEventSize) {
                                        batchedCounts.remove(pending.data);
                                        Node.log(">>>>> Push batched event ++++");
                                        pending.data = replaceAll(pending.data, "_SIZE_", batchSize);

                                        queueMessage(pending.data, false);
                                    }
                                    break;
                                }
                                // normal event
                                case 0:
                                    // Normal and priority events skip batching and go straight
                                    // into packages.
                                    queueMessage(pending.toString(), false);
                                    break;

                                // priority event
                                case 1:
                                    queueMessage(pending.toString(), true);
                                    break;
                            }
                        }
                    }
                }

                // Save in-memory packages to records if the vector is large enough
                if (normalMessages.size() > SAVE_THRESHOLD) {
                    saveStores();
                }

                // If send timer has expired
                if (sendTimer < 0) {
                    // Priority packages go straight to state 3 without an id request; normal ones
                    // first ask the server for the last acked id in state 1.
                    if (configLoaded) {
                        // If there are any packages to be sent start requesting the package id,
                        // priority messages are sent right away
                        if ((priorityMessages.size() > 0) || (normalMessages.size() > 0)) {
                            state = 1;
                            if (priorityMessages.size() > 0) {
                                state = 3;
                            }
                        }
                        // reset timer if need more sends
                        sendTimer = retryInterval;
                    } else {
                        // A value of "0" means the config is not available yet, so the check is
                        // retried after retryInterval.
                        String strTmp = serverConfig.getEtsApi();

                        if (strTmp.compareTo("0") != 0) {
                            configLoaded = true;
                            // free config
                            serverConfig = null;

                            sender.applyConfig(strTmp);

                            Node.log("Server config loaded: " + strTmp);
                        } else {
                            sendTimer = retryInterval;
                        }
                    }
                }
                break;
            }

            // Request the last package id received by the server
            case 1:
                // Nothing left to send: save, which also reloads packages from the stores, and go
                // idle.
                if (!(normalMessages.size() > 0 || priorityMessages.size() > 0)) {
                    saveStores();
                    state = 0;
                    break;
                }
                Node.log(">>>> REQUEST LAST SENT PACKAGE ID !");
                // The id request carries only the device, game and protocol fields;
                // sender.send(true, ...) marks it as the request.
                String data = "{" + udidJson + "\"ggid\":\"" + ggid + "\"," + macJson + "\"proto_ver\":\"" + protoVersion + "\"}";
                // send request package id
                sender.send(true, data);
                state = 2;
                break;


            // Waiting for the package id
            case 2:
                sender.tick();
                break;

            // Send the next package
            case 3:
                // Sends the first priority package if any, else the first normal one; marking it
                // enabled stops queueMessage from appending further events to it while it is in
                // flight.
                long time = System.currentTimeMillis() / 1000;
                String m_name;
                if (priorityMessages.size() > 0) {
                    sendingPriority = true;
                    m_name = ((ResourceInfo) priorityMessages.firstElement()).name;
                    ((ResourceInfo) priorityMessages.firstElement()).enabled = true;
                    data = "{" + "\"pkg_id\":\"" + ((ResourceInfo) priorityMessages.firstElement()).count + "\"," + "\"ggid\":\"" + ggid + "\"," + udidJson + "" + time + "\"," + macJson + "\"proto_ver\":\"" + protoVersion + "\",\"events\":[";
                    Node.log(">>>>> SEND PRIORITY MESSAGE !");
                } else {
                    m_name = ((ResourceInfo) normalMessages.firstElement()).name;
                    ((ResourceInfo) normalMessages.firstElement()).enabled = true;
                    data = "{" + "\"pkg_id\":\"" + ((ResourceInfo) normalMessages.firstElement()).count + "\"," + "\"ggid\":\"" + ggid + "\"," + udidJson + "" + time + "\"," + macJson + "\"proto_ver\":\"" + protoVersion + "\",\"events\":[";
                    Node.log(">>>>> SEND NORMAL MESSAGE !");
                }

                // The package name is the comma-joined event list, so wrapping it in brackets
                // makes the events array.
                data += m_name + "]}";
                // Send next package
                sender.send(false, data);
                state = 4;
                break;

            // Waiting for the send result
            case 4:
                sender.tick();
                break;
        }
    }

    /**
     * Seven-argument form; the sixth parameter is always "0".
     */
    final void trackEvent(int nEventID, int nTrackingID, String szParam1, String szParam2, String szParam3, String szParam4, String szParam5) {
        trackEvent(nEventID, nTrackingID, szParam1, szParam2, szParam3, szParam4, szParam5, "0");
    }

    final void trackEvent(String nEventID, String szParam1, String szParam2) {
        // Tracks event id 2 as a priority event, with nEventID passed as the first parameter.
        trackEvent(2, 1, nEventID, szParam1, szParam2, "0", "0", "0");
    }

    /**
     * Handles server replies for the two waiting states; any other state ignores the reply.
     */
    final void onServerResponse(String msg, boolean bRequestResponse) {

        switch (state) {
            // We should be receiving the package id, we store the last value to be confirmed and
            // the value that will be used for the next package
            case 2:
                if (bRequestResponse) {
                    // The acked id is the text after the first '|'; if it does not parse,
                    // lastAckedId keeps its old value, and with no '|' the packages stay as they
                    // are.
                    int separatorIdx = msg.indexOf('|');
                    if (separatorIdx != -1) {
                        String number = msg.substring(separatorIdx + 1);
                        try {
                            lastAckedId = Integer.parseInt(number);
                        } catch (Exception e) {
                            if (DEBUG) {
                            }
                        }

                        // Keeps new package ids above the acked one; for example acked 7 with
                        // nextPackageId 8 leaves 8, so a package with count -1 becomes 9.
                        if (nextPackageId < lastAckedId) {
                            nextPackageId = lastAckedId;
                        }

                        int u32ToEts = lastAckedId;
                        Node.log("---- DELETE MESSAGE OLDER THAN " + u32ToEts);

                        if (normalMessages.size() != 0) {

                            ResourceInfo message;

                            // Removes normal packages with 0 <= count <= acked id and numbers
                            // those still at -1; the enumeration restarts after each removal, so
                            // packages already kept are checked again but not renumbered.
                            for (Enumeration enu = normalMessages.elements(); enu.hasMoreElements();) {
                                message = (ResourceInfo) enu.nextElement();
                                if ((message.count <= u32ToEts) & (message.count > -1)) {
                                    // Delete a record.
                                    normalMessages.removeElement(message);
                                    enu = normalMessages.elements();
                                } else {
                                    if (message.count == -1) {
                                        nextPackageId++;
                                        message.count = nextPackageId;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Server response error, attempt to send again
                    failureCount++;
                    // Request errors retry from state 1 until MAX_FAILURES; then the packages are
                    // saved and the tracker waits for the next timer expiry.
                    if (failureCount < MAX_FAILURES) {
                        state = 1;
                    } else {
                        Node.log("ERROR!!!!!!!!!!!!!!!!! REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                        // failed to request the package id, save the messages as records.
                        failureCount = 0;
                        state = 0;
                        saveStores();
                    }
                    break;
                }

                // Normal packages left after the cleanup are sent next; otherwise the tracker
                // saves and goes idle, even if priority packages remain, and those go out on the
                // next timer expiry.
                if (normalMessages.size() == 0) {
                    Node.log("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                    state = 0;
                    // check if we have any complete packages in records.
                    saveStores();
                } else {
                    state = 3;
                    Node.log("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                }
                break;

            case 4:

                // A priority package is removed as soon as it is confirmed; normal packages stay
                // until a later id request acks their count.
                if (bRequestResponse) {
                    if (sendingPriority) {
                        ResourceInfo pinfo = (ResourceInfo) priorityMessages.firstElement();
                        priorityMessages.removeElement(pinfo);
                        sendingPriority = false;
                    }
                    state = 1;
                    break;
                }

                failureCount++;
                // Attempt to send package again
                if (sendingPriority && failureCount < MAX_FAILURES) {
                    sendingPriority = false;
                }

                if (failureCount < MAX_FAILURES) {
                    state = 1;
                    break;
                }

                Node.log("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                // failed to send the package, save the messages as records.
                failureCount = 0;
                state = 0;

                // At the limit the reply is read as a status code; 409 drops the package that was
                // being sent, the priority one if the flag is still set, and the other codes are
                // only logged.
                int resp = parseIntSafe(msg);
                switch (resp) {
                    case 409:
                        if (sendingPriority) {
                            ResourceInfo pinfo = (ResourceInfo) priorityMessages.firstElement();
                            priorityMessages.removeElement(pinfo);
                            sendingPriority = false;
                        } else {
                            ResourceInfo pinfo = (ResourceInfo) normalMessages.firstElement();
                            normalMessages.removeElement(pinfo);
                        }
                        break;

                    case 410:
                        Node.log("ERROR !!!!!!!!!!!!!!!! 410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                        break;

                    case 411:
                        Node.log("ERROR !!!!!!!!!!!!!!!! 411 – Save failed – Game is not registered for tracking  \n");
                        break;

                    case 415:
                        Node.log("ERROR !!!!!!!!!!!!!!!! 415 – Save failed – Game is not registered for tracking  \n");
                        break;

                    case 416:
                        Node.log("ERROR !!!!!!!!!!!!!!!! 416 – Save failed – Mac address is invalid \n");
                        break;

                    default:
                        break;
                }

                // Saving also reloads, so packages are rebuilt from the stores before the next
                // attempt.
                saveStores();
                break;
        }
    }

    /**
     * Saves all packages and batch counts so they can be loaded by the next tracker.
     */
    public final void destroy() {
        Node.log("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        saveStores();
    }

    /**
     * Tracks event id 1 as a priority event with the event name and one parameter; the other
     * parameters are "0".
     */
    final void trackSimpleEvent(String szEvent, String szParam1) {
        trackEvent(1, 1, szEvent, szParam1, "0", "0", "0", "0");
    }
}
