/*
 * Exercises RecordStore on Robolectric's application context: records get ids counting up from 1,
 * are changed and deleted, are read back after a close and reopen by name, and are walked with
 * RecordEnumerator either filtered and sorted or in plain id order. setUp hands the context to
 * DeviceIdProvider before each test. tearDown resets the two static Platform demo flags, so a test
 * that sets them cannot leak into the next. A store reopened with create false under the same name
 * finds the data written earlier, and after deleteStore that name is gone.
 */
package app.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.lifecycle.Platform;

import com.solsatra.android.startup.DeviceIdProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the record store on the app's private files. */
@RunWith(RobolectricTestRunner.class)
public class LayerRecordStoreTest {

    @Before
    public void setUp() {
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Platform.demoMode = false;
        Platform.demoSaveDisabled = false;
    }

    /**
     * Passes the whole string as bytes from offset 0, and returns the new record id that the tests
     * assert.
     */
    private static int add(RecordStore store, String text) {
        return store.addRecord(text.getBytes(), 0, text.length());
    }

    @Test
    public void recordsAreAddedReadChangedDeletedAndEnumerated() {
        RecordStore store = RecordStore.openStore("scores", true);
        assertEquals(1, add(store, "bob"));
        assertEquals(2, add(store, "amy"));
        assertEquals(3, add(store, "cid"));
        assertEquals(4, add(store, "dan"));
        store.writeRecord(2, "zoe".getBytes(), 0, 3);
        store.deleteRecord(4);
        store.closeStore();

        RecordStore again = RecordStore.openStore("scores", false);
        // The count stays 4 after record 4 was deleted, as asserted here, and getRecord(4) yields
        // null instead of throwing.
        assertEquals(4, again.getRecordCount());
        assertArrayEquals("zoe".getBytes(), again.getRecord(2));
        assertEquals(3, again.getRecordSize(1));
        byte[] buffer = new byte[5];
        // readRecord copies into the buffer starting at offset 2 and returns the number of bytes,
        // so "cid" lands in buffer[2..4].
        assertEquals(3, again.readRecord(3, buffer, 2));
        assertEquals("cid", new String(buffer, 2, 3));
        assertNull(again.getRecord(4));

        // The filter drops the record starting with 'c' (id 3), and deleted id 4 is already
        // absent. The comparator compares b to a, so the order is descending: "zoe" (id 2) comes
        // before "bob" (id 1).
        RecordEnumerator names = again.newEnumerator(
                record -> record[0] != 'c',
                (a, b) -> Integer.signum(new String(b).compareTo(new String(a))),
                false);
        assertEquals(2, names.getNumRecords());
        assertEquals(2, names.nextRecordId());
        assertEquals("bob", new String(names.nextRecord()));
        assertFalse(names.hasNextElement());
        names.reset();
        assertEquals(2, names.nextRecordId());

        // With a null filter and comparator the ids come in ascending order. Past the last live
        // id, 3, nextRecordId throws InvalidRecordIdException, and reset starts again from 1.
        RecordEnumerator byId = again.newEnumerator(null, null, false);
        assertEquals(1, byId.nextRecordId());
        assertEquals(2, byId.nextRecordId());
        assertEquals(3, byId.nextRecordId());
        try {
            byId.nextRecordId();
            fail();
        } catch (InvalidRecordIdException expected) {
        }
        byId.reset();
        assertEquals(1, byId.nextRecordId());
    }

    @Test
    public void aMissingStoreOrRecordIsAnError() {
        try {
            RecordStore.openStore("never-made", false);
            fail();
        } catch (RecordStoreException2 expected) {
        }
        RecordStore store = RecordStore.openStore("small", true);
        // A missing id gives different types: deleteRecord throws RecordStoreException, while
        // getRecordSize throws RecordStoreException2, the same type openStore throws for a missing
        // store.
        try {
            store.deleteRecord(7);
            fail();
        } catch (RecordStoreException expected) {
        }
        try {
            store.getRecordSize(7);
            fail();
        } catch (RecordStoreException2 expected) {
        }
        RecordStore.deleteStore("small");
        try {
            RecordStore.openStore("small", false);
            fail();
        } catch (RecordStoreException2 expected) {
        }
    }

    @Test
    public void demoModeBlocksWrites() {
        Platform.demoMode = true;
        Platform.demoSaveDisabled = true;
        // With both demo flags set, addRecord returns 0 and stores nothing. Clearing
        // demoSaveDisabled afterwards does not bring back the refused record.
        RecordStore store = RecordStore.openStore("demo", true);
        assertEquals(0, add(store, "x"));
        assertEquals(0, store.getRecordCount());
        Platform.demoSaveDisabled = false;
        assertEquals(0, store.getRecordCount());
        assertNull(store.getRecord(1));
    }
}
