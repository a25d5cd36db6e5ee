/*
 * Collects analytics events, packs them as JSON into size-limited messages, keeps those messages
 * in record stores, and sends them to a server through a state machine driven by tick. The queue
 * methods build one JSON event from the XML event definitions and push it onto eventQueue under
 * the object lock. Tick drains that queue into the normal or priority message lists, or into
 * batchCounts for batched events, and then steps through requesting the last acknowledged package
 * id and sending messages. HandleServerResponse advances the state on each reply. SaveTrackingData
 * writes all lists to the inactive store slot and then reloads through loadTrackingData.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException2;
import com.solsatra.android.core.DeviceIdProvider;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructor stores itself in the static instance field and hands that to the sender, so the
 * tracker and its sender refer to each other.
 */
public final class EventTracker extends Config
{

    /**
     * BASE_EVENT and SECONDARY_EVENT are passed as event ids to queueEvent and looked up by their
     * decimal string in eventsById. SECONDARY_EVENT shares the value 2 with BATCHED_EVENT, but the
     * two are used in different roles.
     */
    private static final int    BASE_EVENT                       = 1;
    /**
     * Item types stored in NamedItem.type; tick's inner switch uses the literal values 0, 1 and 2
     * for these three.
     */
    private static final int    NORMAL_EVENT                     = 0;
    private static final int    PRIORITY_EVENT                   = 1;
    private static final int    SECONDARY_EVENT                  = 2;
    private static final int    BATCHED_EVENT                    = 2;
    /**
     * Indexes into the six-slot parameter array; slot i is paired with the i-th child of the
     * event's XML node.
     */
    private static final int    PARAM1                           = 0;
    private static final int    PARAM2                           = 1;
    private static final int    PARAM3                           = 2;
    private static final int    PARAM4                           = 3;
    private static final int    PARAM5                           = 4;
    private static final int    PARAM6                           = 5;
    /**
     * States of the send cycle; tick and handleServerResponse switch on their literal values.
     * PRIORITY_EVENT also equals UPDATE_TIME and is used in tick to set that state.
     */
    private static final int    IDLE                             = 0;
    private static final int    UPDATE_TIME                      = 1;
    private static final int    GET_LAST_SENT_PACKAGE_ID         = 2;
    private static final int    SEND_MESSAGE_TO_SERVER           = 3;
    private static final int    WAIT_RESPONSE_FROM_SERVER        = 4;
    /**
     * Slot numbers for the two alternating message stores. In loadTrackingData the same values
     * serve as record ids: record 1 holds the package id header and messages start at record 2.
     */
    private static final int    TRACKING_DATA1                   = 1;
    private static final int    TRACKING_DATA2                   = 2;
    /**
     * SaveTrackingData writes the inactive store of this pair and then deletes the one it copied
     * from, so normally only one of the two holds data.
     */
    private static final String TRACKING_DATA1_RECORD            = "tracking_data1";
    private static final String TRACKING_DATA2_RECORD            = "tracking_data2";
    private static final String PRIO_TRACKING_DATA_RECORD        = "prio_tracking_data";
    private static final String BATCHED_TRACKING_DATA_RECORD     = "batched_tracked_events";

    /**
     * Assigned in the constructor before the sender is created, so setTracker receives this
     * object.
     */
    private static EventTracker instance                         = null;
    private int                 state;
    private TrackingConfig      configLoader;
    /**
     * Messages waiting to be sent, each a MessageContainer whose text is a comma-joined list of
     * JSON events. Containers marked ready came from storage and are kept ahead of new ones when
     * saving.
     */
    private Vector              normalMessages;
    /**
     * Priority messages, always created with package index 0; they are sent before any normal
     * message.
     */
    private Vector              priorityMessages;
    private String              udid;
    private String              mac;
    private String              appId;
    private String              ggid;
    private String              protoVersion;
    /**
     * Reload value for the nextSendTime countdown after each config check or send decision.
     */
    private int                 configIntervalSec;
    /**
     * Countdown reduced by the elapsed time passed to tick while idle; any negative value, such as
     * the -1 set when a priority message is created, makes the next idle tick act at once.
     */
    private long                nextSendTime;
    private TrackingSender      sender;
    /**
     * Maps attribute value strings from eventParameters.xml to the node carrying them; queueEvent
     * and the batched branch of tick look up event nodes here by event id.
     */
    private Hashtable           eventsById;
    /**
     * Maps the JSON text of a batched event to a one-element int array used as a mutable counter,
     * so identical events share one count.
     */
    private Hashtable           batchCounts;
    /**
     * True while the message in flight was taken from priorityMessages; handleServerResponse uses
     * it to decide which list to change.
     */
    private boolean             prioritySending;
    /**
     * True until the first loadTrackingData has pushed the batch counts saved by an earlier
     * session.
     */
    private boolean             needBatchFlush;
    /**
     * TRACKING_DATA1 when slot 1 is the store to read, any other value (set to -1) when slot 2 is.
     */
    private int                 activeSlot;
    /**
     * First record id in the active store that was not loaded into normalMessages;
     * saveTrackingData copies records from here onward without parsing them.
     */
    private int                 nextRecordIndex;
    /**
     * Highest package id the server reports as received; normal messages with an index up to this
     * value are deleted.
     */
    private int                 minPkgId;
    /**
     * Last package id given to a normal message; -1 means it is not yet known, and new messages
     * then get index -1 until a server reply sets real ids.
     */
    private int                 lastPkgId;
    private int                 failCount;
    /**
     * Filled by queueEvent while holding the object lock and drained by tick while holding the
     * same lock.
     */
    private ItemList            eventQueue;
    private boolean             configLoaded;
    /**
     * Prebuilt JSON fragments ending in a comma, so they can be spliced into requests as is; each
     * stays empty when its value is not known.
     */
    private String              macJsonPart;
    private String              udidJsonPart;
    private Platform            storage;

    /**
     * Needs the platform for app properties; appId goes into every event and ggid into every
     * request.
     */
    public EventTracker(Platform platform, String appId, String ggid)
    {
        this.state = 0;
        minPkgId = -1;
        lastPkgId = -1;
        failCount = 0;
        eventQueue = new ItemList();
        configLoaded = false;
        macJsonPart = "";
        udidJsonPart = "";
        storage = platform;
        normalMessages = new Vector();
        priorityMessages = new Vector();
        // Set before loadTrackingData runs below, so the first load pushes the batched counts
        // saved by a previous session.
        needBatchFlush = true;
        this.ggid = ggid;
        configLoaded = false;
        configLoader = new TrackingConfig(this.ggid, appId);
        protoVersion = "1";
        // Device id lookup tries the app properties first and then a series of system properties
        // in order, stopping at the first non-null value; when every lookup returns null the text
        // "NULL" is used.
        udid = storage.getAppProperty("DeviceID");
        if(udid == null)
        {
            udid = storage.getAppProperty("IMEI");
            if(udid == null)
            {
                String s = System.getProperty("MAC");
                if(s != null);
                else
                {
                    udid = System.getProperty("phone.imei");
                    if(udid == null)
                    {
                        udid = System.getProperty("com.nokia.imei");
                        if(udid == null)
                        {
                            udid = System.getProperty("com.nokia.mid.imei");
                            if(udid == null)
                            {
                                udid = System.getProperty("com.sonyericsson.imei");
                                if(udid == null)
                                {
                                    udid = System.getProperty("IMEI");
                                    if(udid == null)
                                    {
                                        udid = System.getProperty("com.motorola.IMEI");
                                        if(udid == null)
                                        {
                                            udid = System.getProperty("com.siemens.IMEI");
                                            if(udid == null)
                                            {
                                                udid = System.getProperty("");
                                                if(udid == null)
                                                    udid = "NULL";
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
        // The system property wins over the app property; an empty app property value is treated
        // as no MAC.
        mac = System.getProperty("MAC");
        if(mac == null)
        {
            mac = storage.getAppProperty("MAC");
            if(mac != null && mac.compareTo("") == 0)
                mac = null;
        }
        if(mac != null && mac.compareTo("") != 0 && mac.compareTo("") != 0 && mac.compareTo("") != 0)
            macJsonPart = (new StringBuilder()).append("\"mac\":\"").append(mac).append("\",").toString();
        if(udid != null)
            udidJsonPart = (new StringBuilder()).append("\"udid\":\"").append(udid).append("\",").toString();
        this.appId = appId;
        // Both timing values come from Config; nextSendTime starts from the retry delay, so the
        // first send or config check waits that long unless something sets it to -1.
        configIntervalSec = Config.longTimeout;
        nextSendTime = Config.retryDelay;
        instance = this;
        state = 0;
        eventsById = new Hashtable();
        // BatchCounts must exist before loadTrackingData runs, because loading fills and flushes
        // it.
        batchCounts = new Hashtable();
        try
        {
            // Reads the event definitions from the bundled XML resource; any failure is only
            // logged, leaving eventsById empty, so every later queueEvent logs that its event does
            // not exist.
            InputStreamReader inReader = new InputStreamReader(getResource(this.getClass(), "/eventParameters.xml"));
            XmlParser parser = new XmlParser();
            parser.setInput(inReader);
            XmlNodeParser xmlNodeParser = new XmlNodeParser();
            // Moves the parser onto the first element before the node parser builds the tree from
            // it.
            parser.next();
            registerEvents(xmlNodeParser.parseElement(parser, true), 0);
        }
        catch(Exception exception)
        {
            TrackerUtil.logDebug(exception.toString());
        }
        // Restores messages and batch counts saved earlier; it must run after eventsById and
        // batchCounts exist, since the batch flush calls enqueueMessage.
        loadTrackingData();
        prioritySending = false;
        // The sender is created last, after the stored messages are in memory.
        sender = new TrackingSender();
        sender.setTracker(instance);
    }

    /**
     * Parses a decimal string and returns 0 on any failure, including null; for example "12" gives
     * 12 and "abc" gives 0. A missing batch_size therefore counts as 0, which pushes a batched
     * event on its first occurrence.
     */
    private static int toNr(String s)
    {
        int ret;
        try
        {
            ret  = Integer.parseInt(s);
        }
        catch(Exception exception)
        {
            ret = 0;
        }
        return ret;
    }
    
    /**
     * The class argument is ignored; the resource is read through DeviceIdProvider by name.
     */
    public static final InputStream getResource(Class obj, String filename)
    {
        return DeviceIdProvider.getResourceAsStream(filename);
    }

    /**
     * Builds one JSON event for event id evt and queues it for tick. Timestamp and token are
     * placeholders filled in later by enqueueMessage, so the time recorded is when the event is
     * packed into a message, not when it is queued.
     */
    private void queueEvent(int evt, int evtType, String p1, String p2, String p3, String p4, String p5, String p6)
    {
        // Event ids are looked up as decimal strings, so event 1 is found under the key "1".
        TrackerUtil eventNode = (TrackerUtil)eventsById.get((new StringBuilder()).append("").append(evt).toString());
        if(eventNode == null)
            TrackerUtil.logDebug((new StringBuilder()).append("ERROR !!!!!!!!!!!!!! Event DOES NOT EXIST:\t").append(evt).toString());
        else
        {
            // Each child of the event node describes one parameter, in the order matching p1 to
            // p6.
            int cnt = eventNode.children.size();
            try
            {
                // Any exception while building the event, such as a node with more than six
                // parameter children or a parameter child with no text child, ends in the empty
                // catch below and the event is not queued.
                JsonObject event = new JsonObject();
                event.putInt("type", evt);
                event.putString("", "INSERT_TS_HERE");
                event.putString("token", "INSERT_TOKEN_HERE");
                JsonObject data = new JsonObject();
                data.putString("", appId);
                String param[] = new String[6];
                param[PARAM1] = p1;
                param[PARAM2] = p2;
                param[PARAM3] = p3;
                param[PARAM4] = p4;
                param[PARAM5] = p5;
                param[PARAM6] = p6;
                if(cnt != 0)
                {
                    for(int i = 0; i < cnt; i++)
                    {
                        // The first child of each parameter node holds the JSON key; the value is
                        // the caller's parameter at the same position.
                        TrackerUtil paramNode = (TrackerUtil)((TrackerUtil)eventNode.children.elementAt(i)).children.firstElement();
                        if(paramNode != null)
                            data.putString(paramNode.text, param[i]);
                    }

                } else
                if(cnt == 0)
                    TrackerUtil.logDebug((new StringBuilder()).append(" ERROR !!!!!!!!!!!!!! Event has no Param\t").append(evt).toString());
                NamedItem item = new NamedItem();
                // Any evtType other than PRIORITY_EVENT is treated as a normal event.
                if(evtType == PRIORITY_EVENT)
                    item.type = PRIORITY_EVENT;
                else
                    item.type = NORMAL_EVENT;
                // A batchable event overrides the priority choice: it gets a count field holding
                // the _SIZE_ placeholder, which tick replaces with the batch size when the batch
                // is pushed.
                if(eventNode.getAttribute("batchable").compareTo("true") == 0)
                {
                    data.putString("count", "_SIZE_");
                    item.type = BATCHED_EVENT;
                }
                event.putObject("data", data);
                item.id = evt;
                item.text = event.toString();
                // Tick removes items from this queue while holding the same monitor, so adding
                // must be locked too.
                synchronized(this)
                {
                    eventQueue.items.addElement(item);
                }
            }
            catch(Exception exception)
            {
            }
        }
    }

    /**
     * Closing errors are logged and swallowed, so callers can always continue after closing.
     */
    private static void closeRecord(RecordStore recordstore)
    {
        try
        {
            recordstore.closeStore();
        }
        catch(Exception exception)
        {
            TrackerUtil.logDebug(exception.getMessage());
        }
    }

    /**
     * Walks the XML tree depth first and registers each node under its attribute values, so an
     * event node can be found by its id attribute. A later node with the same value replaces an
     * earlier one because Hashtable.put overwrites.
     */
    private void registerEvents(TrackerUtil node, int depth)
    {
        // The attribute keys are copied into an array first and the array is then walked.
        String keys[] = new String[node.attributes.size()];
        int x = 0;
        for(Enumeration enumeration = node.attributes.keys(); enumeration.hasMoreElements();)
        {
            keys[x++] = (String)enumeration.nextElement();
        }

        for(int j = 0; j < keys.length;)
        {
            String s = keys[j];
            boolean flag = s != null;
            flag &= s.indexOf("") == 0;
            if(flag)
            {
                String attribute = node.getAttribute(s);
                eventsById.put(attribute, node);
            }
            j++;
        }

        for(int k = 0; k < node.children.size(); k++)
            registerEvents((TrackerUtil)node.children.elementAt(k), depth + 1);

    }

    /**
     * Fills in the time placeholders and adds one event to an open message, or starts a new
     * message when none has room. Always returns true.
     */
    private boolean enqueueMessage(String s, boolean flag)
    {
        // Example: a millisecond time of 5042 gives ts "5" and token "5.42", since the millisecond
        // part is appended without zero padding.
        long msTime = System.currentTimeMillis();
        String ts = (new StringBuilder()).append("").append(msTime / 1000L).toString();
        String s2 = (new StringBuilder()).append(ts).append(".").append(msTime % 1000L).toString();
        s = replaceAll(s, "INSERT_TOKEN_HERE", s2);
        s = replaceAll(s, "INSERT_TS_HERE", ts);
        // The length after substitution is what is checked against the room left in a message.
        int i = s.length();
        Vector vector;
        if(flag)
            vector = priorityMessages;
        else
            vector = normalMessages;
        int found = 0;
        MessageContainer target = new MessageContainer();
        // look for an unsent message that still has room for this event
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            MessageContainer candidate = (MessageContainer)enumeration.nextElement();
            int l = Config.limit;
            // A message accepts the event only if the room left under Config.limit is strictly
            // greater than the event length, it holds fewer than Config.maxItems events, and it
            // has not been handed to the sender (loaded). Example: with a limit of 1000, a length
            // of 900 and an event of 120 characters, 100 > 120 fails and a new message is created.
            boolean fits = l - candidate.length > i;
            fits = fits & candidate.offset < Config.maxItems;
            boolean isLoaded = candidate.loaded;
            if(fits && ((fits & (!isLoaded)) == true))
            {
                found = 1;
                target = candidate;
                break;
            }
        }

        if(found != 0)
        {
            // Offset counts the events in the message, so the new event's number is the old count;
            // a message holding two events gives the third event the number "2".
            target.offset++;
            String s1 = (new StringBuilder()).append("").append(target.offset - 1).toString();
            // ReplaceAll already replaces every match, so this loop runs at most once unless the
            // inserted number contains the placeholder again.
            for(; s.indexOf("INSERT_EVENT_NR") != -1; s = replaceAll(s, "INSERT_EVENT_NR", s1));
            target.text = (new StringBuilder()).append(target.text).append(",").append(s).toString();
            target.length = target.text.length();
            TrackerUtil.logDebug((new StringBuilder()).append("APPEND EVENT TO OLD MESSAGE:[").append(target.index).append("]\t ").append(target).toString());
        } else
        {
            target = new MessageContainer();
            target.loaded = false;
            target.ready = false;
            target.offset = 1;
            if(flag)
            {
                // Every priority message uses package index 0, and setting nextSendTime to -1
                // makes the next idle tick start sending.
                target.index = 0;
                nextSendTime = -1L;
            } else
            {
                // While lastPkgId is -1 the new message keeps index -1; handleServerResponse gives
                // it a real id after the server reports its last package id.
                if(lastPkgId != -1)
                    lastPkgId++;
                target.index = lastPkgId;
            }
            // The first event of a new message is always numbered 0.
            for(; s.indexOf("INSERT_EVENT_NR") != -1; s = replaceAll(s, "INSERT_EVENT_NR", "0"));
            target.text = (new StringBuilder()).append(target.text).append(s).toString();
            target.length = target.text.length();
            vector.addElement(target);
            TrackerUtil.logDebug((new StringBuilder()).append("CREATE NEW MESSAGE [").append(target.index).append("]:\t ").append(target).toString());
        }
        return true;
    }

    /**
     * Rebuilds normalMessages, priorityMessages and, after the first load, batchCounts from
     * storage, and returns the number of message bytes read from the main store. Every read error
     * is swallowed, so a damaged store leaves whatever was parsed before the error.
     */
    private int loadTrackingData()
    {
        nextRecordIndex = 0;
        normalMessages.removeAllElements();
        priorityMessages.removeAllElements();
        // Slot 2 is tried first; it exists only when a save into slot 2 has completed, and after
        // each save the store it copied from is deleted.
        RecordStore store = openRecordStore(TRACKING_DATA2_RECORD, false);
        if(store == null)
        {
            activeSlot = TRACKING_DATA1;
            store = openRecordStore(TRACKING_DATA1_RECORD, false);
        } else
        {
            activeSlot = -1;
        }
        int i = 0;
        // With no stored data, package ids are unknown and slot 1 is the one to read next. The
        // priority and batch stores are only read when a main store exists.
        if(store == null)
        {
            activeSlot = TRACKING_DATA1;
            minPkgId = -1;
            lastPkgId = -1;
        } else
        {
            MessageContainer prioContainer;
            try
            {
                // Record 1 holds minPkgId and lastPkgId as two 4-byte big-endian integers.
                byte header[] = new byte[1];
                if(store.getRecordSize(TRACKING_DATA1) > header.length)
                    header = new byte[store.getRecordSize(TRACKING_DATA1)];
                store.readRecord(TRACKING_DATA1, header, 0);
                minPkgId = TrackerUtil.readIntBigEndian(header, 0);
                lastPkgId = TrackerUtil.readIntBigEndian(header, 4);
                i += header.length;
                // Only records 2 up to Config.minSize are loaded; records beyond that stay in the
                // store and are copied unparsed by saveTrackingData starting at nextRecordIndex.
                for(nextRecordIndex = TRACKING_DATA2; (nextRecordIndex <= store.getRecordCount()) & (nextRecordIndex <= Config.minSize);)
                {
                    MessageContainer container = new MessageContainer();
                    // Ready marks a message read from storage, which saveTrackingData writes back
                    // before the unparsed records so the stored order is kept.
                    container.ready = true;
                    byte data[] = new byte[1];
                    if(store.getRecordSize(nextRecordIndex) > data.length)
                        data = new byte[store.getRecordSize(nextRecordIndex)];
                    store.readRecord(nextRecordIndex, data, 0);
                    // Record layout: index (4 bytes), loaded flag (1 byte), event count (4), text
                    // length (4), then the text from byte 13 to the end.
                    container.index = TrackerUtil.readIntBigEndian(data, 0);
                    container.loaded = data[4] == 1;
                    container.offset = TrackerUtil.readIntBigEndian(data, 5);
                    container.length = TrackerUtil.readIntBigEndian(data, 9);
                    container.text = new String(data, 13, data.length - 13);
                    normalMessages.addElement(container);
                    i += data.length;
                    nextRecordIndex++;
                }

            }
            catch(Exception ignored) { }
            closeRecord(store);
            store = openRecordStore("prio_tracking_data", false);
            if(store != null)
            {
                try
                {
                    // The priority store keeps everything in record 1: a 4-byte count followed by
                    // entries with the same fields as a main record, each text prefixed by its
                    // stored length.
                    byte[] buf = store.getRecord(1);
                    int bufIndex = 0;
                    int j = TrackerUtil.readIntBigEndian(buf, bufIndex);
                    bufIndex += 4;
                    for(int k = 0; k < j; k++)
                    {
                        prioContainer = new MessageContainer();
                        prioContainer.ready = true;
                        prioContainer.index = TrackerUtil.readIntBigEndian(buf, bufIndex);
                        bufIndex += 4;
                        prioContainer.loaded = buf[bufIndex] == 1;
                        bufIndex++;
                        prioContainer.offset = TrackerUtil.readIntBigEndian(buf, bufIndex);
                        bufIndex += 4;
                        prioContainer.length = TrackerUtil.readIntBigEndian(buf, bufIndex);
                        bufIndex += 4;
                        prioContainer.text = TrackerUtil.bytesToString(buf, bufIndex, prioContainer.length);
                        bufIndex += prioContainer.length;
                        priorityMessages.addElement(prioContainer);
                    }

                }
                catch(Exception ignored) { }
                closeRecord(store);
            }
            // Cleared here and then reloaded, so in-memory counts that saveTrackingData just wrote
            // survive the reload.
            batchCounts.clear();
            try
            {
                store = openRecordStore("batched_tracked_events", false);
                if(store != null)
                {
                    // Batch record 1 holds a 4-byte count, then for each entry a 4-byte key
                    // length, the key bytes and a 4-byte counter.
                    byte[] buf = store.getRecord(1);
                    int bufIndex       = 0;
                    int size           = TrackerUtil.readIntBigEndian(buf, bufIndex);
                    bufIndex    += 4;
                    for(int j = 0; j < size; j++)
                    {
                        int strLen  = TrackerUtil.readIntBigEndian(buf, bufIndex);
                        bufIndex += 4;
                        String key  = TrackerUtil.bytesToString(buf, bufIndex, strLen);
                        bufIndex   += strLen;
                        int val     = TrackerUtil.readIntBigEndian(buf, bufIndex);
                        bufIndex += 4;
                        batchCounts.put(key, new int[] {
                            val
                        });
                    }

                    closeRecord(store);
                }
                // Each saved batch whose key still contains the size placeholder is pushed as one
                // normal event with its partial count. Example: a key seen 3 times is sent with
                // count "3" instead of waiting for its full batch size.
                if(needBatchFlush)
                {
                    // on first load, push the batched events saved by the previous session
                    Enumeration enumeration = batchCounts.keys();
                    while(enumeration.hasMoreElements()) 
                    {
                        String key = (String)enumeration.nextElement();
                        if(key.indexOf("SIZE") != -1)
                            enqueueMessage(replaceAll(key, "_SIZE_", Integer.toString(((int[])batchCounts.get(key))[0])), false);
                    }
                    needBatchFlush = false;
                    batchCounts.clear();
                }
            }
            catch(Exception ignored) { }
        }
        return i;
    }

    /**
     * Writes the package header, all normal messages, the priority list and the batch counts to
     * storage, switching the main store to the other slot, then reloads. When the new main store
     * cannot be opened nothing is written at all.
     */
    private void saveTrackingData()
    {
        RecordStore oldStore;
        RecordStore newStore;
        // The current slot is read from and the other slot is written; the old store is deleted
        // only after the new one is complete and closed.
        if(activeSlot == TRACKING_DATA1)
        {
            oldStore = openRecordStore(TRACKING_DATA1_RECORD, false);
            newStore = openRecordStore(TRACKING_DATA2_RECORD, true);
        } else
        {
            oldStore = openRecordStore(TRACKING_DATA2_RECORD, false);
            newStore = openRecordStore(TRACKING_DATA1_RECORD, true);
        }
        if(newStore != null)
        {
            try
            {
               int j;
               int msgIdx;
                // Without an old store there are no unparsed records, and the copy step below is
                // skipped.
                if(oldStore != null)
                {
                    j       = nextRecordIndex;
                    msgIdx  = oldStore.getRecordCount();
                }
                else
                    j = msgIdx = 0;
                // The header layout must match what loadTrackingData reads: minPkgId then
                // lastPkgId, 4 bytes each.
                byte[] record = new byte[4];
                TrackerUtil.writeIntBigEndian(minPkgId, record);
                byte[] intBytes = new byte[4];
                TrackerUtil.writeIntBigEndian(lastPkgId, intBytes);
                record = TrackerUtil.concatBytes(record, intBytes);
                newStore.addRecord(record, 0, record.length);
                int l;
                for(l = 0; l < normalMessages.size(); l++)
                {
                    MessageContainer container = (MessageContainer)normalMessages.elementAt(l);
                    // Messages loaded from storage come first in the list; the first one that was
                    // not loaded from storage ends this pass, and it and the rest are written
                    // after the copied records.
                    if(!container.ready)
                        break;
                    record = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.index, record);
                    record = TrackerUtil.concatBytes(record, new byte[] {(byte)(container.loaded ? 1 : 0)});
                    intBytes = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.offset, intBytes);
                    record = TrackerUtil.concatBytes(record, intBytes);
                    intBytes = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.length, intBytes);
                    record = TrackerUtil.concatBytes(record, intBytes);
                    record = TrackerUtil.concatBytes(record, container.text.getBytes());
                    newStore.addRecord(record, 0, record.length);
                }

                // copy the records that were not loaded into memory
                if(oldStore != null)
                {
                    // Copies the records that were never loaded into memory, from nextRecordIndex
                    // up to the last record id; a read error stops the copy.
                    while(j <= msgIdx) 
                        try
                        {
                            // The buffer is resized to each record's exact size, because addRecord
                            // stores the whole array length.
                            if(oldStore.getRecordSize(j) != record.length)
                                record = new byte[oldStore.getRecordSize(j)];
                            oldStore.readRecord(j, record, 0);
                            newStore.addRecord(record, 0, record.length);
                            j++;
                        }
                        catch(Exception e)
                        {
                            break;
                        }
                    closeRecord(oldStore);
                }
                // Messages created in memory since the last load go last, after all older stored
                // ones.
                for(; l < normalMessages.size(); l++)
                {
                    MessageContainer container = (MessageContainer)normalMessages.elementAt(l);
                    record = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.index, record);
                    record = TrackerUtil.concatBytes(record, new byte[] {(byte)(container.loaded ? 1 : 0)});
                    intBytes = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.offset, intBytes);
                    record = TrackerUtil.concatBytes(record, intBytes);
                    intBytes = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.length, intBytes);
                    record = TrackerUtil.concatBytes(record, intBytes);
                    record = TrackerUtil.concatBytes(record, container.text.getBytes());
                    newStore.addRecord(record, 0, record.length);
                }

                closeRecord(newStore);
                // Deletes the store the data was copied from, named by the slot that was active on
                // entry.
                String s = activeSlot != TRACKING_DATA1 ? TRACKING_DATA2_RECORD : TRACKING_DATA1_RECORD;
                try
                {
                    RecordStore.deleteStore(s);
                }
                catch(Exception e)
                {
                    TrackerUtil.logDebug(e.getMessage());
                }
                // Cleared before reloading; loadTrackingData sets the active slot again from which
                // store exists.
                activeSlot = -1;
                RecordStore prioStore = openRecordStore(PRIO_TRACKING_DATA_RECORD, true);
                int prioCount = priorityMessages.size();
                record = new byte[4];
                TrackerUtil.writeIntBigEndian(prioCount, record);
                // Record 1 must exist before writeRecord can overwrite it, so an empty store first
                // gets a placeholder record.
                if(prioStore.getRecordCount() == 0)
                    prioStore.addRecord(record, 0, record.length);
                int k;
                // Builds the whole priority list into one buffer that starts with the count, in
                // the layout loadTrackingData expects.
                for(k = 0; k < prioCount; k++)
                {
                    MessageContainer container = (MessageContainer)priorityMessages.elementAt(k);
                    byte prioInt[] = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.index, prioInt);
                    record = TrackerUtil.concatBytes(record, prioInt);
                    record = TrackerUtil.concatBytes(record, new byte[] {(byte)(container.loaded ? 1 : 0)});
                    prioInt = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.offset, prioInt);
                    record = TrackerUtil.concatBytes(record, prioInt);
                    prioInt = new byte[4];
                    TrackerUtil.writeIntBigEndian(container.length, prioInt);
                    record = TrackerUtil.concatBytes(record, prioInt);
                    record = TrackerUtil.concatBytes(record, container.text.getBytes());
                }

                prioStore.writeRecord(1, record, 0, record.length);
                closeRecord(prioStore);
            }
            catch(Exception ignored) { }
            try
            {
                RecordStore batchStore = openRecordStore(BATCHED_TRACKING_DATA_RECORD, true);
                // A one-byte placeholder record is added to an empty store so record 1 can be
                // overwritten below.
                if(batchStore.getRecordCount() == 0)
                    batchStore.addRecord(new byte[1], 0, 1);
                Enumeration enumeration = batchCounts.keys();
                int count = batchCounts.size();
                byte[] batchData = new byte[4];
                TrackerUtil.writeIntBigEndian(count, batchData);
                while(enumeration.hasMoreElements()) 
                {
                    String key = (String)enumeration.nextElement();
                    int counter[] = (int[])batchCounts.get(key);
                    int keyLength = key.length();
                    byte lenBytes[] = new byte[4];
                    TrackerUtil.writeIntBigEndian(keyLength, lenBytes);
                    batchData = TrackerUtil.concatBytes(batchData, lenBytes);
                    batchData = TrackerUtil.concatBytes(batchData, key.getBytes());
                    int value = counter[0];
                    byte countBytes[] = new byte[4];
                    TrackerUtil.writeIntBigEndian(value, countBytes);
                    batchData = TrackerUtil.concatBytes(batchData, countBytes);
                }
                batchStore.writeRecord(1, batchData, 0, batchData.length);
                closeRecord(batchStore);
            }
            catch(Exception ignored) { }
            // Reloading makes the lists match storage again and resets nextRecordIndex, so at most
            // Config.minSize normal messages stay in memory.
            loadTrackingData();
        }
    }

    /**
     * Returns null when the store cannot be opened; RecordStoreException2 is ignored without
     * logging, and any other exception is logged.
     */
    private static RecordStore openRecordStore(String s, boolean flag)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openStore(s, flag);
        }
        catch(RecordStoreException2 ignored)
        {
        }
        catch(Exception exception)
        {
            TrackerUtil.logDebug(exception.getMessage());
        }
        return recordstore;
    }

    /**
     * Replaces every non-overlapping match from left to right. Example: replacing "_SIZE_" with
     * "3" in "a_SIZE_b_SIZE_" gives "a3b3".
     */
    private static String replaceAll(String s, String repl, String replTo)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int index = s.indexOf(repl);
        int lenRepl = repl.length();
        int lastIndex = 0;
        for(; index != -1; index = s.indexOf(repl, lastIndex))
        {
            stringbuffer.append(s.substring(lastIndex, index)).append(replTo);
            lastIndex = index + lenRepl;
        }

        stringbuffer.append(s.substring(lastIndex, s.length()));
        return stringbuffer.toString();
    }

    /**
     * The sixth parameter is fixed to "0"; l is the event type, where 1 means priority.
     */
    final void queueEventDefault(int k, int l, String s, String s1, String s2, String s3, String s4)
    {
        queueEvent(k, l, s, s1, s2, s3, s4, "0");
    }

    /**
     * Drives the tracker; elapsedTime is subtracted from nextSendTime while idle. Network states
     * only poll the sender, and the state changes when handleServerResponse is called.
     */
    final void tick(int elapsedTime)
    {
        // ConfigLoaded is tested first because configLoader is set to null once the config is
        // loaded; a config update makes the next idle step act at once.
        if(!configLoaded && configLoader.updateServerConfig())
            nextSendTime = -1L;
        switch(state)
        {
        case 0:
            nextSendTime -= elapsedTime;
            // All queued items are moved into messages in one locked pass, so queueEvent cannot
            // add items halfway through.
            if(eventQueue.items.size() > 0)
                synchronized(this)
                {
                    while(eventQueue.items.size() > 0) 
                    {
                        ItemList queue = eventQueue;
                        Object next;
                        if(!queue.items.isEmpty())
                        {
                            next = queue.items.elementAt(0);
                            queue.items.removeElementAt(0);
                        } else
                        {
                            next = null;
                        }
                        NamedItem item = (NamedItem)next;
                        switch(item.type)
                        {
                        case 0:
                            enqueueMessage(item.toString(), false);
                            break;
    
                        case 1:
                            enqueueMessage(item.toString(), true);
                            break;
    
                        // Batched events are counted by their full JSON text and pushed as one
                        // event once the count reaches batch_size. Example: with batch_size "5",
                        // the fifth identical event sends a single event with count "5" and the
                        // counter is removed.
                        case 2:
                            String s = ((TrackerUtil)eventsById.get((new StringBuilder()).append("").append(item.id).toString())).getAttribute("batch_size");
                            TrackerUtil.logDebug((new StringBuilder()).append("++++ ADD batched event [").append(s).append("]\t").append(item.text).toString());
                            int j = toNr(s);
                            int counter[] = (int[])batchCounts.get(item.text);
                            if(counter == null)
                                batchCounts.put(item.text, new int[] {
                                    1
                                });
                            else
                                counter[0]++;
                            if(((int[])batchCounts.get(item.text))[0] >= j)
                            {
                                batchCounts.remove(item.text);
                                TrackerUtil.logDebug(">>>>> Push batched event ++++");
                                // The pushed event still holds its time placeholders, which
                                // enqueueMessage fills with the push time.
                                item.text = replaceAll(item.text, "_SIZE_", s);
                                enqueueMessage(item.text, false);
                            }
                            break;
                        }
                    }
                }
            // Too many in-memory messages are saved, which also trims memory back to at most
            // Config.minSize loaded messages.
            if(normalMessages.size() > Config.maxSize)
                saveTrackingData();
            if(nextSendTime < 0L)
                if(!configLoaded)
                {
                    // The answer "0" means the server address is not known yet, so the check is
                    // retried after configIntervalSec.
                    String s1 = configLoader.getEtsApi();
                    if(s1.compareTo("0") != 0)
                    {
                        configLoaded = true;
                        configLoader = null;
                        sender.setServerUrl(s1);
                        TrackerUtil.logDebug((new StringBuilder()).append("Server config loaded: ").append(s1).toString());
                    } else
                    {
                        nextSendTime = configIntervalSec;
                    }
                } else
                {
                    // Normal messages first go to UPDATE_TIME to ask for the last package id; when
                    // priority messages exist the request is skipped and sending starts at once.
                    if(priorityMessages.size() > 0 || normalMessages.size() > 0)
                    {
                        state = PRIORITY_EVENT;
                        if(priorityMessages.size() > 0)
                            state = SEND_MESSAGE_TO_SERVER;
                    }
                    nextSendTime = configIntervalSec;
                }
            break;

        case 1:
            // The request carries the device and game ids so the server can return the last
            // package id it stored for them.
            if(normalMessages.size() > 0 || priorityMessages.size() > 0)
            {
                TrackerUtil.logDebug(">>>> REQUEST LAST SENT PACKAGE ID !");
                String request = (new StringBuilder()).append("{").append(udidJsonPart).append("\"ggid\":\"").append(ggid).append("\",").append(macJsonPart).append("\"proto_ver\":\"").append(protoVersion).append("\"}").toString();
                sender.sendRequest(true, request);
                state = GET_LAST_SENT_PACKAGE_ID;
            } else
            {
                // With nothing left to send the lists are saved, which also loads the next stored
                // messages.
                saveTrackingData();
                state = IDLE;
            }
            break;

        case 3:
            String message = "";
            String events = "";
            long secTime = System.currentTimeMillis() / 1000L;
            // Priority messages always go before normal ones. Marking the first message loaded
            // stops enqueueMessage from adding events to a message already in flight.
            if(priorityMessages.size() > 0)
            {
                prioritySending = true;
                events = ((MessageContainer)priorityMessages.firstElement()).text;
                ((MessageContainer)priorityMessages.firstElement()).loaded = true;
                message = (new StringBuilder()).append("{\"pkg_id\":\"").append(((MessageContainer)priorityMessages.firstElement()).index).append("\",").append("\"ggid\":\"").append(ggid).append("\",").append(udidJsonPart).append("").append(secTime).append("\",").append(macJsonPart).append("\"proto_ver\":\"").append(protoVersion).append("\",\"events\":[").toString();
                TrackerUtil.logDebug(">>>>> SEND PRIORITY MESSAGE !");
            } else
            {
                // Reached only when priorityMessages is empty; the states that lead here are set
                // only when this list or the priority list has messages.
                events = ((MessageContainer)normalMessages.firstElement()).text;
                ((MessageContainer)normalMessages.firstElement()).loaded = true;
                message = (new StringBuilder()).append("{\"pkg_id\":\"").append(((MessageContainer)normalMessages.firstElement()).index).append("\",").append("\"ggid\":\"").append(ggid).append("\",").append(udidJsonPart).append("").append(secTime).append("\",").append(macJsonPart).append("\"proto_ver\":\"").append(protoVersion).append("\",\"events\":[").toString();
                TrackerUtil.logDebug(">>>>> SEND NORMAL MESSAGE !");
            }
            // The message's events, already comma-joined, are wrapped as the events array to close
            // the JSON object.
            events = (new StringBuilder()).append(events).append("]}").toString();
            message = (new StringBuilder()).append(message).append(events).toString();
            sender.sendRequest(false, message);
            state = WAIT_RESPONSE_FROM_SERVER;
            break;

        // Both waiting states only poll the sender until handleServerResponse moves the state on.
        case 2:
            sender.update();
            break;

        case 4:
            sender.update();
            break;
        }
    }

    /**
     * Sends event id SECONDARY_EVENT with three parameters; type 1 makes it a priority event
     * unless its definition is batchable.
     */
    final void queueSecondaryEvent(String s, String s1, String s2)
    {
        queueEvent(SECONDARY_EVENT, 1, s, s1, s2, "0", "0", "0");
    }

    /**
     * Handles a reply for the request in flight; flag tells whether it succeeded and s is the
     * response text. Replies arriving in any state other than the two waiting states are ignored.
     */
    final void handleServerResponse(String s, boolean flag)
    {
        switch(state)
        {
        default:
        case 1:
        case 3:
            break;

        // A successful reply to the package id request deletes what the server already has and
        // numbers messages that still lack an id.
        case 2:
            if(flag)
            {
                // the response carries the last package id received by the server after '|'
                int j = s.indexOf('|');
                if(j != -1)
                {
                    // Example: the reply "ok|17" sets minPkgId to 17; when the text after '|' is
                    // not a number minPkgId keeps its old value.
                    String s3 = s.substring(j + 1);
                    try
                    {
                        minPkgId = Integer.parseInt(s3);
                    }
                    catch(Exception ignored)
                    {
                        if(Config.DEBUG);
                    }
                    // New package ids must continue above what the server has, so lastPkgId is
                    // raised to at least minPkgId.
                    if(lastPkgId < minPkgId)
                        lastPkgId = minPkgId;
                    int k = minPkgId;
                    TrackerUtil.logDebug((new StringBuilder()).append("---- DELETE MESSAGE OLDER THAN ").append(k).toString());
                    if(normalMessages.size() != 0)
                    {
                        // The enumeration restarts after each removal because the vector changed.
                        // Messages with index -1 get the next ids in list order; with lastPkgId
                        // 17, the first such message becomes 18 and is then kept because 18 is
                        // above 17.
                        for(Enumeration enumeration = normalMessages.elements(); enumeration.hasMoreElements();)
                        {
                            MessageContainer container = (MessageContainer)enumeration.nextElement();
                            if(container.index <= k && container.index > -1)
                            {
                                normalMessages.removeElement(container);
                                enumeration = normalMessages.elements();
                            } else
                            if(container.index == -1)
                            {
                                lastPkgId++;
                                container.index = lastPkgId;
                            }
                        }

                    }
                }
                // Messages still waiting move straight to sending; otherwise the lists are saved,
                // which loads the next stored batch.
                if(normalMessages.size() != 0)
                {
                    state = SEND_MESSAGE_TO_SERVER;
                    TrackerUtil.logDebug("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                    break;
                }
                TrackerUtil.logDebug("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                saveTrackingData();
                state = IDLE;
            } else
            {
                // Failures retry the package id request until failCount reaches Config.step; then
                // all messages are saved and the tracker goes idle.
                failCount++;
                if(failCount < Config.step)
                    state = UPDATE_TIME;
                else
                {
                    TrackerUtil.logDebug("ERROR!!!!!!!!!!!!!!!!! REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                    failCount = 0;
                    saveTrackingData();
                    state = IDLE;
                }
            }
            break;

        case 4:
            // A sent priority message is removed at once. A sent normal message stays in the list
            // and goes back through UPDATE_TIME, where the server's reported package id deletes
            // it.
            if(flag)
            {
                if(prioritySending)
                {
                    MessageContainer container = (MessageContainer)priorityMessages.firstElement();
                    priorityMessages.removeElement(container);
                    prioritySending = false;
                }
                state = UPDATE_TIME;
            } else
            {
                failCount++;
                if(prioritySending && failCount < Config.step)
                {
                    prioritySending = false;
                }
                // Below Config.step the cycle restarts from the package id request; at the limit
                // the reply text is read as a status code.
                if(failCount < Config.step)
                {
                    state = UPDATE_TIME;
                } else
                {
                    TrackerUtil.logDebug("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                    failCount = 0;
                    MessageContainer removed;
                    switch(toNr(s))
                    {
                    // Status 409 drops the first message of the list that was being sent; the
                    // other listed codes are only logged, and all codes then lead to saving and
                    // going idle.
                    case 409:
                        if(prioritySending)
                        {
                            removed = (MessageContainer)priorityMessages.firstElement();
                            priorityMessages.removeElement(removed);
                            prioritySending = false;
                        } else
                        {
                            removed = (MessageContainer)normalMessages.firstElement();
                            normalMessages.removeElement(removed);
                        }
                        break;

                    case 410:
                        TrackerUtil.logDebug("ERROR !!!!!!!!!!!!!!!! 410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                        break;

                    case 411:
                        TrackerUtil.logDebug("ERROR !!!!!!!!!!!!!!!! 411 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;

                    case 415:
                        TrackerUtil.logDebug("ERROR !!!!!!!!!!!!!!!! 415 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        break;

                    case 416:
                        TrackerUtil.logDebug("ERROR !!!!!!!!!!!!!!!! 416 \u2013 Save failed \u2013 Mac address is invalid \n");
                        break;

                    default:
                        break;
                    }
                    saveTrackingData();
                    state = IDLE;
                }
            }
            break;
        }
    }

    /**
     * Writes all messages and batch counts to storage before exit.
     */
    public final void destroy()
    {
        TrackerUtil.logDebug("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        saveTrackingData();
    }

    /**
     * Sends event id BASE_EVENT with two parameters as a priority event, unless its definition is
     * batchable.
     */
    final void queueBaseEvent(String s, String s1)
    {
        queueEvent(BASE_EVENT, 1, s, s1, "0", "0", "0", "0");
    }

}
