/*
 * Collects game tracking events, groups them into JSON messages, keeps them in record stores
 * between runs and uploads them through an Uploader. trackEvent builds an event from a definition
 * read from /eventParameters.xml and queues it under a lock on this; update drains that queue into
 * normal or priority messages, or counts batchable events until a batch is full. update also runs
 * a state machine: once the server config is known and its countdown expires, it asks the server
 * for the last received package id, sends the first queued message and waits, while
 * onServerResponse drops acknowledged messages, picks the next state and handles retries.
 * saveStoredMessages writes queues, ids and batch counts to alternating record stores and then
 * rebuilds the queues through loadStoredMessages, which the constructor also calls.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException2;
import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventTracker extends NetworkConfig
{
    /**
     * Set to the most recently constructed tracker and handed to the uploader when it is attached.
     */
    private static EventTracker instance = null;

    // Event queue
    private EntryList eventQueue;

    // Message queues (transport layer)
    private Vector pendingMessages;
    /**
     * Messages waiting to go out: normal ones live in pendingMessages and are written to the
     * tracking stores, these go to the prio_tracking_data store and are sent before any normal
     * message. Each vector holds StoredMessage objects in send order, the first element being the
     * next one sent.
     */
    private Vector priorityMessages;

    // State machine & identity
    private int    state;
    /**
     * Highest package id the server reported as received; pending messages with an id from 0 up to
     * this value are dropped when that reply arrives. It is -1 until a reply or a stored header
     * supplies a value.
     */
    private int    deleteBeforeId;
    /**
     * Id of the newest normal message; while it is -1 new messages are created with id -1 and get
     * real ids only after the server reports its last id.
     */
    private int    lastMessageId;
    /**
     * Failures counted across both waiting states (2 and 4); it is cleared only when it reaches
     * NetworkConfig.pollRetries, at which point messages are saved and the machine returns to
     * idle.
     */
    private int    failCount;
    private String gameId;
    private String serviceKey;
    private String protoVersion;
    /**
     * Null only when both the DeviceID and IMEI settings are missing and a MAC system property
     * exists, in which case every request leaves out the udid field.
     */
    private String deviceId;
    /**
     * Null when neither a MAC system property nor a non-empty MAC setting exists.
     */
    private String macAddress;

    // Misc
    private ServerConfig configStore;
    private Uploader     uploader;
    private Platform     platform;
    /**
     * Becomes true once resolveEtsApi returns something other than "0"; until then update keeps
     * asking the config store and sends nothing.
     */
    private boolean      serverConfigLoaded;
    /**
     * JSON key-value fragments ending in a comma, or empty when the value is unknown, so they can
     * be spliced into request bodies without further checks.
     */
    private String       macJson;
    private String       udidJson;
    private int          pollInterval;
    /**
     * Decremented by update; the idle state acts only when it is negative, so setting it to -1
     * makes the next update act at once.
     */
    private long         tickCountdown;
    /**
     * Maps event id strings, taken from attribute values in eventParameters.xml, to their
     * definition element.
     */
    private Hashtable    eventDefs;
    /**
     * Maps a batched event payload, still holding its placeholders, to a one-element int array
     * counting identical events seen so far; the array lets update bump the count in place.
     */
    private Hashtable    batchCounts;

    // Record store management
    private int     activeSlot;
    /**
     * First record of the active tracking store not loaded into pendingMessages, because
     * readBufferSize was reached or reading stopped; saveStoredMessages copies records from here
     * on unchanged. activeSlot is 1 when tracking_data1 holds the data or no store exists, -1 when
     * tracking_data2 does.
     */
    private int     nextRecordIndex;
    /**
     * True until the first load that finds stored data, which replays saved partial batches as
     * messages.
     */
    private boolean replayBatches;
    /**
     * Tells the response handler whether the message in flight came from priorityMessages.
     */
    private boolean sendingPriority;

    /**
     * Returns 0 when the text is null or not a decimal int, e.g. "12" gives 12 and "abc" gives 0;
     * update uses the result as a batch size, so an unparsable batch_size makes every batched
     * event push at once because any count is at least 0.
     */
    private static int parseIntSafe(String aString)
    {
        int n = 0;
        try {
            n = Integer.parseInt(aString);
        } catch (Exception ex) {
        }
        return n;
    }

    /**
     * Order matters here: identity fragments and event definitions are set up before
     * loadStoredMessages, which may already build messages from saved batches, and the uploader is
     * created and attached last.
     */
    public EventTracker(Platform platform, String serviceKey, String gameId)
    {
        this.eventQueue = new EntryList();
        state           = 0;
        failCount       = 0;
        deleteBeforeId  = -1;
        lastMessageId   = -1;
        serverConfigLoaded = false;
        macJson         = "";
        udidJson        = "";

        this.platform = platform;
        pendingMessages = new Vector();
        priorityMessages = new Vector();
        replayBatches = true;
        this.gameId         = gameId;
        serverConfigLoaded  = false;

        this.configStore = new ServerConfig(this.gameId, serviceKey);
        protoVersion = "1";

        // Device ID
        String deviceID = null;
        // The identity comes from the first source with a value: the DeviceID setting, then the
        // IMEI setting; system properties are consulted only when both are absent.
        deviceID = this.platform.getSetting("DeviceID");
        if (deviceID == null) {
            deviceID = this.platform.getSetting("IMEI");
            if (deviceID == null) {
                String mac = System.getProperty("MAC");
                // With no MAC system property a chain of IMEI-style properties is probed, ending
                // with the literal "NULL", so the device id is never null on this path; with a MAC
                // property the device id is set to null and requests carry only the mac field.
                if (mac == null) {
                    String imei = System.getProperty("phone.imei");
                    if (imei == null) {
                        imei = System.getProperty( "com.nokia.imei");
                        if (imei == null) {
                            imei = System.getProperty("com.nokia.mid.imei");
                            if (imei == null) {
                                imei = System.getProperty("com.sonyericsson.imei");
                                if (imei == null) {
                                    imei = System.getProperty("IMEI");
                                    if (imei == null) {
                                        imei = System.getProperty("com.motorola.IMEI");
                                        if (imei == null) {
                                            imei = System.getProperty("com.siemens.IMEI");
                                            if (imei == null) {
                                                imei = System.getProperty("");
                                                if (imei == null)
                                                    imei = "NULL";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    deviceID = imei;
                }
                else deviceID = null;
            }
        }
        this.deviceId = deviceID;

        // MAC address
        String mac = System.getProperty("MAC");
        // The system property takes precedence over the platform setting; an empty setting counts
        // as absent.
        if (mac == null) {
            mac = this.platform.getSetting("MAC");
            if (mac == null || mac.compareTo("") == 0) {
                mac = null;
            }
        }
        this.macAddress = mac;

        // JSON fragments sent with each request
        if (this.macAddress != null && this.macAddress.compareTo("") != 0)
        if (this.macAddress.compareTo("") != 0)
        if (this.macAddress.compareTo("") != 0)
            this.macJson = "\"mac\":\"" + this.macAddress + "\",";
        // The udid fragment appears whenever any device id was found, including the "NULL"
        // fallback.
        if (this.deviceId != null)
            this.udidJson = "\"udid\":\"" + this.deviceId + "\",";

        this.serviceKey  = serviceKey;
        this.pollInterval    = NetworkConfig.sessionTimeoutMs;
        this.tickCountdown    = NetworkConfig.pingIntervalMs;
        instance         = this;
        this.state             = 0;
        this.eventDefs   = new Hashtable();
        this.batchCounts = new Hashtable();
        // Any failure reading or parsing the definitions is only logged, leaving eventDefs empty
        // so every later event is rejected as unknown.
        try {
            Class cls = this.getClass();
            InputStream is = openResource(cls, "/eventParameters.xml");
            InputStreamReader isr = new InputStreamReader(is);
            XmlPullReader xpp = new XmlPullReader();
            xpp.setInput(isr);
            XmlNodeParser xp = new XmlNodeParser();
            xpp.next();
            XmlElement xml = xp.parseElement(xpp, true);
            this.registerEventDefs(xml, 0);
        } catch (Exception ex) {
            XmlElement.logDebug(ex.toString());
        }
        // Restores queued messages and batch counts from the record stores before any new event
        // can be sent.
        this.loadStoredMessages();
        this.sendingPriority = false;
        this.uploader = new Uploader();
        this.uploader.attach(instance);
    }

    /**
     * The class argument is not used; the resource is looked up by path through DeviceIdProvider.
     */
    public static final InputStream openResource(final Class obj, final String anObj) {
        InputStream resourceAsStream = null;
        resourceAsStream = DeviceIdProvider.getResourceAsStream(anObj);
        return resourceAsStream;
    }

    /**
     * Builds the JSON for one event and appends it to eventQueue; grouping into messages happens
     * later in update. The six strings fill the definition's parameters in order, the first
     * parameter child taking s; a definition with more than six parameter children throws inside
     * the try and the event is silently dropped.
     */
    private void enqueueEvent(final int eventId, final int priority, final String s, final String p7, final String p8, final String p9, final String p10, final String p11) {
        XmlElement elem = (XmlElement)this.eventDefs.get("" + eventId);
        if (elem == null) {
            XmlElement.logDebug("ERROR !!!!!!!!!!!!!! Event DOES NOT EXIST:\t" + eventId);
            return;
        }
        final int size = elem.children.size();
        try {
            final JsonObject jsonObject = new JsonObject();
            // Timestamp and token stay placeholders here and are filled in by enqueueMessage when
            // the event joins a message.
            jsonObject.put("type", eventId);
            jsonObject.put("", "INSERT_TS_HERE");
            jsonObject.put("token", "INSERT_TOKEN_HERE");
            final JsonObject jsonObject2 = new JsonObject();
            jsonObject2.put("", this.serviceKey);
            final String[] array = { s, p7, p8, p9, p10, p11 };
            if (size != 0) {
                for (int n = 0; n < size; ++n) {
                    // Each parameter child's first child supplies the JSON key through its tag
                    // name.
                    final XmlElement elem2 = (XmlElement)((XmlElement)elem.children.elementAt(n)).children.firstElement();
                    if (elem2 != null) {
                        jsonObject2.put(elem2.tagName, array[n]);
                    }
                }
            }
            else {
                XmlElement.logDebug(" ERROR !!!!!!!!!!!!!! Event has no Param\t" + eventId);
            }
            final TrackedEvent entry = new TrackedEvent();
            // Priority 1 sends the event to priorityMessages later; any other value makes it a
            // normal event.
            if (priority == 1) {
                entry.type = 1;
            }
            else {
                entry.type = 0;
            }
            // A batchable definition overrides the priority: update counts the event instead of
            // sending it, and its count field stays _SIZE_ until the batch is pushed.
            if (elem.getAttribute("batchable").compareTo("true") == 0) {
                jsonObject2.put("count", "_SIZE_");
                entry.type = 2;
            }
            jsonObject.put("data", jsonObject2);
            entry.id = eventId;
            entry.payload = jsonObject.toString();
            // update removes entries under the same lock, so adding must hold it too.
            synchronized (this) {
                this.eventQueue.entries.addElement(entry);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Failures are logged, not thrown, so a save or load keeps going after a store that fails to
     * close.
     */
    private static void closeStore(RecordStore aRecordStore) {
        try {
            aRecordStore.closeStore();
        }
        catch (Exception e) {
            XmlElement.logDebug(e.getMessage());
        }
    }
    
    /**
     * Walks the definition tree depth first, indexing every element under the value of each
     * attribute that passes the name test; a later element with the same value replaces an earlier
     * one. The depth argument is only passed down.
     */
    private void registerEventDefs(final XmlElement xmlElement, final int n) {
        String[] names = xmlElement.getAttributeNames();
        for (int i = 0; i < names.length; ++i) {
            final boolean b = (names[i] != null & names[i].indexOf("") == 0);
            if (b) {
                String attribute = xmlElement.getAttribute(names[i]);
                this.eventDefs.put(attribute, xmlElement);
            }
        }
        for (int i = 0; i < xmlElement.children.size(); ++i) {
            this.registerEventDefs((XmlElement)xmlElement.children.elementAt(i), n + 1);
        }
    }
    
    /**
     * Fills the placeholders and either appends the event to an open message in the chosen queue
     * or starts a new one. The time is split from currentTimeMillis: for 12345678 ms the timestamp
     * becomes "12345" and the token "12345.678". Returns true in every case.
     */
    private boolean enqueueMessage(final String s, final boolean b) {
        final long n = System.currentTimeMillis();
        final String s2 = "" + n / 1000L;
        String replaceAll = replaceAll(s, "INSERT_TOKEN_HERE", s2 + "." + n % 1000L);
        replaceAll = replaceAll(replaceAll, "INSERT_TS_HERE", s2);
        int n2 = replaceAll.length();
        final Vector obj2 = b ? this.priorityMessages : this.pendingMessages;
        final Enumeration elements = obj2.elements();
        int b2 = 0;
        StoredMessage retObj = new StoredMessage();
        while (elements.hasMoreElements()) {
            retObj = (StoredMessage)elements.nextElement();
            // A message can take the event if NetworkConfig.retryDelayMs minus its current body
            // length exceeds the event length, it holds fewer than maxRetriesDefault events and it
            // has not been handed to the uploader; the first such message wins.
            if ((NetworkConfig.retryDelayMs - retObj.length) > n2 && retObj.attempts < NetworkConfig.maxRetriesDefault && !retObj.sent) {
                b2 = 1;
                break;
            }
        }
        if (b2 != 0) {
            // attempts counts the events merged into the message, so the new event's number is the
            // count before it: the second event gets "1".
            ++retObj.attempts;
            String s3 = "" + (retObj.attempts - 1);
            while (replaceAll.indexOf("INSERT_EVENT_NR") != -1) {
                replaceAll = replaceAll(replaceAll, "INSERT_EVENT_NR", s3);
            }
            // Events are joined with commas because the body is later wrapped in an events array.
            retObj.body = retObj.body + "," + replaceAll;
            retObj.length = retObj.body.length();
            XmlElement.logDebug("APPEND EVENT TO OLD MESSAGE:[" + retObj.messageId + "]\t " + retObj);
        }
        else {
            retObj = new StoredMessage();
            retObj.sent = false;
            retObj.persisted = false;
            retObj.attempts = 1;
            // Priority messages all use package id 0 and make the countdown negative so the next
            // update acts at once.
            if (b) {
                retObj.messageId = 0;
                this.tickCountdown = -1L;
            }
            else {
                // While no id is known the message keeps -1 and onServerResponse numbers it after
                // the server's reply; otherwise ids count up from lastMessageId, e.g. 7 gives 8.
                if (this.lastMessageId != -1) {
                    ++this.lastMessageId;
                }
                retObj.messageId = this.lastMessageId;
            }
            while (replaceAll.indexOf("INSERT_EVENT_NR") != -1) {
                replaceAll = replaceAll(replaceAll, "INSERT_EVENT_NR", "0");
            }
            retObj.body += replaceAll;
            retObj.length = retObj.body.length();
            obj2.addElement(retObj);
            XmlElement.logDebug("CREATE NEW MESSAGE [" + retObj.messageId + "]:\t " + retObj);
        }
        return true;
    }
    /**
     * Rebuilds both queues and batchCounts from the record stores and returns the total bytes read
     * from the tracking store. tracking_data2 is preferred, then tracking_data1; the priority and
     * batch stores are read only when one of those exists. A read error stops loading that store
     * and keeps what was already read.
     */
    private int loadStoredMessages() {
        RecordStore recordStore = null;
        RecordStore recordStore2 = null;
        RecordStore recordStore3 = null;
        int n2 = 0;
        this.nextRecordIndex = 0;
        this.pendingMessages.removeAllElements();
        this.priorityMessages.removeAllElements();
        // activeSlot -1 means the data is in tracking_data2; 1 means tracking_data1 or no store at
        // all.
        recordStore = openStore("tracking_data2", false);
        if (recordStore == null) {
            this.activeSlot = 1;
            recordStore = openStore("tracking_data1", false);
        }
        else {
            this.activeSlot = -1;
        }
        if (recordStore == null) {
            this.activeSlot = 1;
            this.deleteBeforeId = -1;
            this.lastMessageId = -1;
        }
        else {
            StoredMessage storedMessage;
            byte[] array;
            try {
                byte[] data2 = new byte[1];
                if (recordStore.getRecordSize(1) > data2.length)
                    data2 = new byte[recordStore.getRecordSize(1)];
                // Record 1 is the header, holding deleteBeforeId at offset 0 and lastMessageId at
                // offset 4.
                recordStore.readRecord(1, data2, 0);
                this.deleteBeforeId = XmlElement.readInt(data2, 0);
                this.lastMessageId = XmlElement.readInt(data2, 4);
                n2 = data2.length + 0;
                this.nextRecordIndex = 2;
                // Records from 2 on each hold one normal message: id at 0, sent flag byte at 4,
                // event count at 5, length at 9 and the body from 13. Loading stops at
                // readBufferSize: with a limit of 50 and 80 records, records 2 to 50 are read and
                // nextRecordIndex becomes 51, leaving the rest on storage.
                for (int max1 = 2; (max1 <= recordStore.getRecordCount()) & (max1 <= NetworkConfig.readBufferSize); ++max1) {
                    storedMessage = new StoredMessage();
                    // Loaded messages are marked persisted so a save writes them first, ahead of
                    // copied and new records.
                    storedMessage.persisted = true;
                    byte[] data3 = new byte[1];
                    if (recordStore.getRecordSize(max1) > data3.length)
                        data3 = new byte[recordStore.getRecordSize(max1)];
                    recordStore.readRecord(max1, data3, 0);
                    storedMessage.messageId = XmlElement.readInt(data3, 0);
                    storedMessage.sent = (data3[4] == 1);
                    storedMessage.attempts = XmlElement.readInt(data3, 5);
                    storedMessage.length = XmlElement.readInt(data3, 9);
                    // The body length comes from the record size, not from the stored length
                    // field.
                    storedMessage.body = new String(data3, 13, data3.length - 13);
                    this.pendingMessages.addElement(storedMessage);
                    n2 += data3.length;
                    this.nextRecordIndex = max1 + 1;
                }
            }
            catch (Exception ex2) {
            }
            closeStore(recordStore);
            recordStore2 = openStore("prio_tracking_data", false);
            if (recordStore2 != null) {
                try {
                    // The priority store is a single record: a message count, then per message the
                    // same id, flag, count and length fields followed by a body of that length.
                    array = recordStore2.getRecord(1);
                    int int1 = XmlElement.readInt(array, 0);
                    int n5 = 0 + 4;
                    for (int j = 0; j < int1; ++j) {
                        storedMessage = new StoredMessage();
                        storedMessage.persisted = true;
                        storedMessage.messageId = XmlElement.readInt(array, n5);
                        n5 += 4;
                        storedMessage.sent = (array[n5] == 1);
                        ++n5;
                        storedMessage.attempts = XmlElement.readInt(array, n5);
                        n5 += 4;
                        storedMessage.length = XmlElement.readInt(array, n5);
                        n5 += 4;
                        storedMessage.body = XmlElement.decodeString(array, n5, storedMessage.length);
                        n5 += storedMessage.length;
                        this.priorityMessages.addElement(storedMessage);
                    }
                }
                catch (Exception ex3) {
                }
                closeStore(recordStore2);
            }
            // Counts are reloaded from the batch store, which a save writes just before calling
            // this method, so partial batches survive a save.
            this.batchCounts.clear();
            try {
                recordStore3 = openStore("batched_tracked_events", false);
                if (recordStore3 != null) {
                    byte[] array2 = null;
                    // Layout: entry count, then per entry the key length, the key bytes and its
                    // count.
                    array2 = recordStore3.getRecord(1);
                    int int2 = XmlElement.readInt(array2, 0);
                    int n6 = 0 + 4;
                    for (int k = 0; k < int2; ++k) {
                        final int int3 = XmlElement.readInt(array2, n6);
                        n6 += 4;
                        final String string = XmlElement.decodeString(array2, n6, int3);
                        n6 += int3;
                        final int int4 = XmlElement.readInt(array2, n6);
                        n6 += 4;
                        this.batchCounts.put(string, new int[] { int4 });
                    }
                    closeStore(recordStore3);
                }
                // On the first load only, each saved key containing SIZE becomes a normal message
                // with its partial count in place of _SIZE_, and all counts are cleared, so
                // batches left by an earlier run are flushed instead of continued; a key seen
                // twice is sent with count 2.
                if (this.replayBatches) {
                    final Enumeration keys = this.batchCounts.keys();
                    while (keys.hasMoreElements()) {
                        final String anObj = (String) keys.nextElement();
                        if (anObj.indexOf("SIZE") != -1) {
                            this.enqueueMessage(replaceAll(anObj, "_SIZE_", Integer.toString(((int[]) this.batchCounts.get(anObj))[0])), false);
                        }
                    }
                    this.replayBatches = false;
                    this.batchCounts.clear();
                }
            }
            catch (Exception ex4) {}
        }
        return n2;
    }
    
    /**
     * Writes the normal queue into the tracking store not currently active, deletes the old one
     * and reloads, so the two stores take turns and the old data stays until the new store is
     * written. Record order in the new store: header, the leading persisted messages, any old
     * records never loaded (from nextRecordIndex), then messages created since the load.
     */
    private void saveStoredMessages() {
        RecordStore recordStore = null;
        RecordStore recordStore2 = null;
        int size = 0;
        String name = null;
        // With activeSlot 1 the current data is tracking_data1 and the new copy goes to
        // tracking_data2; otherwise the reverse.
        if (this.activeSlot == 1) {
            recordStore2 = openStore("tracking_data1", false);
            recordStore = openStore("tracking_data2", true);
        }
        else {
            recordStore2 = openStore("tracking_data2", false);
            recordStore = openStore("tracking_data1", true);
        }
        if (recordStore != null) {
            try {
                int max = 0;
                int nextRecordIndex = this.nextRecordIndex;
                if (recordStore2 != null) {
                    max = recordStore2.getRecordCount();
                }
                byte[] array = new byte[4];
                XmlElement.writeInt(this.deleteBeforeId, array, 0);
                final byte[] array2 = new byte[4];
                XmlElement.writeInt(this.lastMessageId, array2, 0);
                byte[] array3 = XmlElement.concat(array, array2);
                recordStore.addRecord(array3, 0, array3.length);
                int i;
                StoredMessage storedMessage;
                // Only the unbroken run of persisted messages at the head is written here; the
                // first non-persisted one ends the loop and i marks where new messages start.
                for (i = 0; i < this.pendingMessages.size(); ++i) {
                    storedMessage = (StoredMessage) this.pendingMessages.elementAt(i);
                    if (storedMessage.persisted) {
                        array = new byte[4];
                        XmlElement.writeInt(storedMessage.messageId, array, 0);
                        array3 = XmlElement.concat(array, new byte[] {
                            (byte) (storedMessage.sent ? 1 : 0)
                        });
                        array = new byte[4];
                        XmlElement.writeInt(storedMessage.attempts, array, 0);
                        array3 = XmlElement.concat(array3, array);
                        array = new byte[4];
                        XmlElement.writeInt(storedMessage.length, array, 0);
                        array3 = XmlElement.concat(array3, array);
                        array3 = XmlElement.concat(array3, storedMessage.body.getBytes());
                        recordStore.addRecord(array3, 0, array3.length);
                    }
                    else {
                        break;
                    }
                }
                if (recordStore2 != null) {
                    // Copies the records loadStoredMessages left on storage byte for byte,
                    // stopping at the first read failure.
                    for (; nextRecordIndex <= max; ++nextRecordIndex) {
                        try {
                            int n2 = recordStore2.getRecordSize(nextRecordIndex);
                            if (n2 != array3.length) {
                               array3 = new byte[n2];
                            }
                            recordStore2.readRecord(nextRecordIndex, array3, 0);
                            recordStore.addRecord(array3, 0, array3.length);
                        }
                        catch (Exception ex4) {
                            break;
                        }
                    }
                    closeStore(recordStore2);
                }
                // Messages created since the last load come after the copied records, so stored
                // order still matches send order.
                while (i < this.pendingMessages.size()) {
                    storedMessage = (StoredMessage) this.pendingMessages.elementAt(i);
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.messageId, array, 0);
                    array3 = XmlElement.concat(array, new byte[] {
                        (byte) (storedMessage.sent ? 1 : 0)
                    });
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.attempts, array, 0);
                    array3 = XmlElement.concat(array3, array);
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.length, array, 0);
                    array3 = XmlElement.concat(array3, array);
                    array3 = XmlElement.concat(array3, storedMessage.body.getBytes());
                    recordStore.addRecord(array3, 0, array3.length);
                    ++i;
                }
                closeStore(recordStore);
                // Deletes the store the data was just copied from, so the next load finds only the
                // new one.
                if (this.activeSlot == 1) {
                    name = "tracking_data1";
                }
                else {
                    name = "tracking_data2";
                }
                try {
                    RecordStore.deleteStore(name);
                }
                catch (Exception ex5) {
                    XmlElement.logDebug(ex5.getMessage());
                }
                this.activeSlot = -1;
                // The priority queue is rewritten whole into record 1; a new store first gets a
                // record holding just the count so record 1 exists for writeRecord.
                recordStore = openStore("prio_tracking_data", true);
                size = this.priorityMessages.size();
                array3 = new byte[4];
                XmlElement.writeInt(size, array3, 0);
                if (recordStore.getRecordCount() == 0) {
                    recordStore.addRecord(array3, 0, array3.length);
                }
                for (int j = 0; j < size; ++j) {
                    storedMessage = (StoredMessage)this.priorityMessages.elementAt(j);
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.messageId, array, 0);
                    array3 = XmlElement.concat(array3, array);
                    array3 = XmlElement.concat(array3, new byte[] {
                        (byte) (storedMessage.sent ? 1 : 0)
                    });
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.attempts, array, 0);
                    array3 = XmlElement.concat(array3, array);
                    array = new byte[4];
                    XmlElement.writeInt(storedMessage.length, array, 0);
                    array3 = XmlElement.concat(array3, array);
                    array3 = XmlElement.concat(array3, storedMessage.body.getBytes());
                }
                recordStore.writeRecord(1, array3, 0, array3.length);
                closeStore(recordStore);
            }
            catch (Exception ex) {}
            try {
                // Batch counts are saved the same way, starting from a one-byte placeholder record
                // in a new store.
                RecordStore recordStore3 = openStore("batched_tracked_events", true);
                if (recordStore3.getRecordCount() == 0) {
                    recordStore3.addRecord(new byte[1], 0, 1);
                }
                Enumeration keys = this.batchCounts.keys();
                int size2 = this.batchCounts.size();
                byte[] array4;
                byte[] array5 = new byte[4];
                XmlElement.writeInt(size2, array5, 0);
                while (keys.hasMoreElements()) {
                    String anObj = (String)keys.nextElement();
                    int[] array6 = (int[])this.batchCounts.get(anObj);
                    int length = anObj.length();
                    array4 = new byte[4];
                    XmlElement.writeInt(length, array4, 0);
                    array5 = XmlElement.concat(array5, array4);
                    array5 = XmlElement.concat(array5, anObj.getBytes());
                    final int anInt = array6[0];
                    array4 = new byte[4];
                    XmlElement.writeInt(anInt, array4, 0);
                    array5 = XmlElement.concat(array5, array4);
                }
                recordStore3.writeRecord(1, array5, 0, array5.length);
                closeStore(recordStore3);
            }
            catch (Exception ex6) {}
            // Reloading marks every written normal message persisted and refreshes activeSlot,
            // nextRecordIndex and the priority queue from what was just written.
            this.loadStoredMessages();
        }
    }
    
    /**
     * Returns null instead of throwing when the store cannot be opened; only exceptions other than
     * RecordStoreException2 are logged. Callers pass true only when they are about to write.
     */
    private static RecordStore openStore(final String theStore, final boolean b) {
        RecordStore openStore = null;
        try {
            openStore = RecordStore.openStore(theStore, b);
        }
        catch (RecordStoreException2 ex) {}
        catch (Exception e2) {
            XmlElement.logDebug(e2.getMessage());
        }
        return openStore;
    }
    
    /**
     * Replaces every non-overlapping occurrence from left to right in one pass, e.g. _SIZE_ with 5
     * in a_SIZE_b_SIZE_ gives a5b5; text without the pattern comes back unchanged.
     */
    private static String replaceAll(final String anObj, final String s, final String s2) {
        final StringBuffer sb = new StringBuffer();
        int n = 0;
        int i = anObj.indexOf(s);
        final int length = s.length();
        while (i != -1) {
            sb.append(anObj.substring(n, i)).append(s2);
            n = i + length;
            i = anObj.indexOf(s, n);
        }
        sb.append(anObj.substring(n, anObj.length()));
        return sb.toString();
    }
    /**
     * The overloads pad the parameters they do not take with "0" before queuing.
     */
    final void trackEvent(final int n, final int n2, final String p3, final String p4) {
        this.enqueueEvent(n, n2, p3, p4, "0", "0", "0", "0");
    }
    final void trackEvent(final int n, final int n2, final String s, final String s2, final String s3) {
        this.enqueueEvent(n, n2, s, s2, s3, "0", "0", "0");
    }
    final void trackEvent(final int n, final int n2, final String s, final String s2, final String s3, final String s4, final String s5) {
        this.enqueueEvent(n, n2, s, s2, s3, s4, s5, "0");
    }
    /**
     * Drives sending; n is subtracted from tickCountdown on each idle call. States: 0 idle and
     * draining events, 1 asking for the last package id, 2 waiting for that answer, 3 sending the
     * first queued message, 4 waiting for the send result; states 2 and 4 only poll the uploader
     * until onServerResponse moves the machine on.
     */
    final void update(final int n) {
        // Until the server config is known, a true result from saveServerConfig makes the idle
        // state act on this call.
        if (!this.serverConfigLoaded) {
            if (this.configStore.saveServerConfig()) this.tickCountdown = -1L;    
        }
        switch (this.state) {
            case 0: {
                this.tickCountdown -= n;
                if (this.eventQueue.entries.size() > 0) {
                    synchronized (this) {
                        // The whole drain runs under the lock so enqueueEvent cannot add while
                        // entries are removed; events are handled oldest first.
                        while (this.eventQueue.entries.size() > 0) {
                            // Take the oldest queued event
                            final EntryList queue = this.eventQueue;
                            Object next;
                            if (!queue.entries.isEmpty()) {
                                next = queue.entries.elementAt(0);
                                queue.entries.removeElementAt(0);
                            }
                            else {
                                next = null;
                            }
                            final TrackedEvent eventEntry = (TrackedEvent) next;
                            switch (eventEntry.type) {
                                case 1: {
                                    this.enqueueMessage(eventEntry.toString(), true);
                                    break;
                                }
                                case 0: {
                                    this.enqueueMessage(eventEntry.toString(), false);
                                    break;
                                }
                                // Batched events are counted, not sent. The key still holds its
                                // placeholders, so identical events share one key. When the count
                                // reaches batch_size the key is removed and one message goes out
                                // with _SIZE_ replaced by the batch_size text: with batch_size 3
                                // the third identical event sends count 3.
                                case 2: {
                                    final String attribute = ((XmlElement)this.eventDefs.get("" + eventEntry.id)).getAttribute("batch_size");
                                    XmlElement.logDebug("++++ ADD batched event [" + attribute + "]\t" + eventEntry.payload);
                                    final int batchSize = parseIntSafe(attribute);
                                    int[] obj;
                                    if ((obj = (int[]) this.batchCounts.get(eventEntry.payload)) == null) {
                                        this.batchCounts.put(eventEntry.payload, new int[] { 1 });
                                    }
                                    else {
                                        ++obj[0];
                                    }
                                    if (((int[])this.batchCounts.get(eventEntry.payload))[0] >= batchSize) {
                                        this.batchCounts.remove(eventEntry.payload);
                                        XmlElement.logDebug(">>>>> Push batched event ++++");
                                        eventEntry.payload = replaceAll(eventEntry.payload, "_SIZE_", attribute);
                                        this.enqueueMessage(eventEntry.payload, false);
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Too many normal messages in memory triggers a save, after which the reload keeps
                // at most readBufferSize of them in memory.
                if (this.pendingMessages.size() > NetworkConfig.writeBufferSize) {
                    this.saveStoredMessages();
                }
                // Nothing else happens until the countdown goes negative.
                if (this.tickCountdown >= 0L) {
                    break;
                }
                if (!this.serverConfigLoaded) {
                    // "0" means the address is not available yet, so the check is retried after
                    // pollInterval; any other value is handed to the uploader and the config store
                    // is released.
                    String s = this.configStore.resolveEtsApi();
                    if (s.compareTo("0") != 0) {
                        this.serverConfigLoaded = true;
                        this.configStore = null;
                        this.uploader.applyServerConfig(s);
                        XmlElement.logDebug("Server config loaded: " + s);
                    }
                    else {
                        this.tickCountdown = this.pollInterval;
                    }
                }
                else {
                    // Priority messages skip the package id request and go straight to sending.
                    if (this.priorityMessages.size() > 0 || this.pendingMessages.size() > 0) {
                        this.state = 1;
                        if (this.priorityMessages.size() > 0) {
                            this.state = 3;
                        }
                    }
                    this.tickCountdown = this.pollInterval;
                }
                break;
            }
            case 1: {
                if (this.pendingMessages.size() > 0 || this.priorityMessages.size() > 0) {
                    XmlElement.logDebug(">>>> REQUEST LAST SENT PACKAGE ID !");
                    // The id request carries only identity fields; its answer is handled in state
                    // 2.
                    final String dataJson = "{" + this.udidJson + "\"ggid\":\"" + this.gameId + "\"," + this.macJson + "\"proto_ver\":\"" + this.protoVersion + "\"}";
                    this.uploader.send(true, dataJson);
                    this.state = 2;
                    break;
                }
                // With nothing left to send the queues are saved and the machine goes idle.
                this.saveStoredMessages();
                this.state = 0;
                break;
            }
            case 2: {
                this.uploader.poll();
                break;
            }
            case 3: {
                final String genJson;
                String json;
                final long n3 = System.currentTimeMillis() / 1000L;
                if (this.priorityMessages.size() > 0) {
                    // Priority messages go first. Marking the message sent stops enqueueMessage
                    // from appending to it while it is in flight.
                    this.sendingPriority = true;
                    json = ((StoredMessage)this.priorityMessages.firstElement()).body;
                    ((StoredMessage)this.priorityMessages.firstElement()).sent = true;
                    genJson = "{\"pkg_id\":\"" + ((StoredMessage)this.priorityMessages.firstElement()).messageId + "\",\"ggid\":\"" + this.gameId + "\"," + this.udidJson + "" + n3 + "\"," + this.macJson + "\"proto_ver\":\"" + this.protoVersion + "\",\"events\":[";
                    XmlElement.logDebug(">>>>> SEND PRIORITY MESSAGE !");
                }
                else {
                    json = ((StoredMessage)this.pendingMessages.firstElement()).body;
                    ((StoredMessage)this.pendingMessages.firstElement()).sent = true;
                    genJson = "{\"pkg_id\":\"" + ((StoredMessage)this.pendingMessages.firstElement()).messageId + "\",\"ggid\":\"" + this.gameId + "\"," + this.udidJson + "" + n3 + "\"," + this.macJson + "\"proto_ver\":\"" + this.protoVersion + "\",\"events\":[";
                    XmlElement.logDebug(">>>>> SEND NORMAL MESSAGE !");
                }
                // The message body, already comma-joined events, becomes the events array.
                final String s2 = genJson + json + "]}";
                this.uploader.send(false, s2);
                this.state = 4;
                break;

            }
            case 4: {
                this.uploader.poll();
                break;
            }
        }
    }
    /**
     * Handles the reply to the request in flight; b tells whether it succeeded and thePageData is
     * the reply text. Replies arriving in states other than 2 and 4 are ignored.
     */
    final void onServerResponse(final String thePageData, final boolean b) {
        switch (this.state) {
            case 2: {
                if (b) {
                    // The last id is read after the first '|'; if it does not parse,
                    // deleteBeforeId keeps its old value, and without a '|' no message is dropped
                    // or renumbered.
                    final int index = thePageData.indexOf('|');
                    if (index != -1) {
                        String thePageData2 = thePageData.substring(index + 1);
                        try {
                            this.deleteBeforeId = Integer.parseInt(thePageData2);
                        }
                        catch (Exception e) {
                            if (NetworkConfig.DEBUG) {
                            }
                        }
                        // lastMessageId is raised to at least the server's id so new ids continue
                        // after it.
                        if (this.lastMessageId < this.deleteBeforeId) {
                            this.lastMessageId = this.deleteBeforeId;
                        }
                        final int deleteBeforeId;
                        deleteBeforeId = this.deleteBeforeId;
                        XmlElement.logDebug("---- DELETE MESSAGE OLDER THAN " + deleteBeforeId);
                        if ( this.pendingMessages.size() != 0) {
                            // Acknowledged messages are removed and unnumbered ones get the next
                            // ids. Enumeration restarts after each removal so no element is
                            // skipped, and renumbered messages are above deleteBeforeId so they
                            // stay. Example: lastMessageId -1, server reports 4: lastMessageId
                            // becomes 4 and three -1 messages get 5, 6 and 7.
                            for (Enumeration elements = this.pendingMessages.elements(); elements.hasMoreElements();) {
                                final StoredMessage storedMessage = (StoredMessage) elements.nextElement();
                                if (storedMessage.messageId <= deleteBeforeId && storedMessage.messageId > -1) {
                                    this.pendingMessages.removeElement(storedMessage);
                                    elements = this.pendingMessages.elements();
                                }
                                else if (storedMessage.messageId == -1) {
                                    ++this.lastMessageId;
                                    storedMessage.messageId = this.lastMessageId;
                                }
                            }
                        }
                    }
                    // Anything still pending is sent next; otherwise the queues are saved and the
                    // machine idles.
                    if (this.pendingMessages.size() != 0) {
                        this.state = 3;
                        XmlElement.logDebug("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                        return;
                    }
                    XmlElement.logDebug("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                    this.saveStoredMessages();
                    this.state = 0;
                }
                else {
                    // Below the retry limit the id request is repeated; at the limit messages are
                    // saved and the machine idles.
                    ++this.failCount;
                    if (this.failCount < NetworkConfig.pollRetries) {
                        this.state = 1;
                        return;
                    }
                    XmlElement.logDebug("ERROR!!!!!!!!!!!!!!!!! REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                    this.failCount = 0;
                    this.saveStoredMessages();
                    this.state = 0;
                }
                break;
            }
            case 4: {
                if (b) {
                    // A delivered priority message is removed at once; a delivered normal message
                    // stays in pendingMessages, marked sent, until the next id reply drops it by
                    // id.
                    if (this.sendingPriority) {
                        final StoredMessage storedMessage2 = (StoredMessage)this.priorityMessages.firstElement();
                        this.priorityMessages.removeElement(storedMessage2);
                        this.sendingPriority = false;
                    }
                    this.state = 1;
                    return;
                }
                ++this.failCount;
                // Below the limit the priority flag is cleared and the id request repeats; the
                // priority message stays first in its queue and is sent again from state 3.
                if (this.sendingPriority && this.failCount < NetworkConfig.pollRetries) {
                    this.sendingPriority = false;
                }
                if (this.failCount < NetworkConfig.pollRetries) {
                    this.state = 1;
                    return;
                }
                XmlElement.logDebug("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                this.failCount = 0;
                // At the limit the reply text is read as a status code, a non-numeric reply giving
                // 0. Only 409 drops the in-flight message; sendingPriority is still set here when
                // a priority message was in flight, because the clearing above happens only below
                // the limit. Other codes are only logged.
                switch (parseIntSafe(thePageData)) {
                    case 410: {
                        XmlElement.logDebug("ERROR !!!!!!!!!!!!!!!! 410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                        break;
                    }
                    case 411: {
                        XmlElement.logDebug("ERROR !!!!!!!!!!!!!!!! 411 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;
                    }
                    case 415: {
                        XmlElement.logDebug("ERROR !!!!!!!!!!!!!!!! 415 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;
                    }
                    case 416: {
                        XmlElement.logDebug("ERROR !!!!!!!!!!!!!!!! 416 \u2013 Save failed \u2013 Mac address is invalid \n");
                        break;
                    }
                    case 409: {
                        if (this.sendingPriority) {
                            final StoredMessage storedMessage3 = (StoredMessage)this.priorityMessages.firstElement();
                            this.priorityMessages.removeElement(storedMessage3);
                            this.sendingPriority = false;
                        }
                        else {
                            final StoredMessage storedMessage4 = (StoredMessage)this.pendingMessages.firstElement();
                            this.pendingMessages.removeElement(storedMessage4);
                        }
                        break;
                    }
                }
                // Whatever the code, the queues are saved and the machine returns to idle.
                this.saveStoredMessages();
                this.state = 0;
                break;
            }
        }
    }
    /**
     * Saves both queues and the batch counts so a later tracker can load them.
     */
    public final void destroy() {
        XmlElement.logDebug("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        this.saveStoredMessages();
    }
}
