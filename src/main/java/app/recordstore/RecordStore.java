/*
 * File-backed record store in the app's private file area. Each store has a main file, named after
 * the store, whose first byte holds the record count. Each record lives in its own file,
 * fileName_id, holding one id byte, a four-byte big-endian length and then the data. addRecord
 * gives the next id, count plus one, writes that record file and then rewrites the count byte.
 * Readers and RecordEnumeratorImpl open the record files directly. In demo mode with saving
 * enabled, every opened store name goes into an index file that deleteAll reads. With demo saving
 * disabled, writes and most reads return at once.
 */
package app.recordstore;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.lifecycle.Platform;
import com.solsatra.android.startup.DeviceIdProvider;

public class RecordStore {

    public static final int MODE_WRITE = 1;
    public static final int MODE_READ = 0;

    /**
     * Index of store names. Each entry is a two-byte little-endian length followed by the name's
     * bytes.
     */
    private static final String INDEX_FILE_NAME = "Demo_RecordAllsNames";
    /**
     * Static, so it is shared by every store in the process. The constructor adds names to it and
     * deleteAll replaces it with the index file's contents.
     */
    private static Vector recordNames = new Vector();

    /**
     * Holds the store name with '/' replaced by 'S'. It is both the main file name and the prefix
     * of every record file name.
     */
    String fileName = null;
    /**
     * A copy of the main file's count byte, refreshed by readRecordCount before adding, writing,
     * counting or bulk deletion.
     */
    int recordCount = 0;

    /**
     * Holds the id byte of the last record file read, except in addRecord, where it holds the new
     * id.
     */
    private int recordType = 0;
    private int recordLength = 0;

    /**
     * Empty Constructor, sets the record store name to "game2.sav"
     * 
     */
    private RecordStore() {
        fileName = new String("game2.sav");
        try {
            FileInputStream fis = DeviceIdProvider.getContext().openFileInput(fileName);
            // The (byte) cast keeps 0 to 127 as they are. An empty file gives -1, and a stored 200
            // gives -56.
            recordCount = (byte) fis.read();
            fis.close();
        } catch (Exception e) {
            // A missing file is created holding a single zero byte, which starts the store with no
            // records.
            try {
                FileOutputStream fos = DeviceIdProvider.getContext().openFileOutput(fileName,
                        Context.MODE_PRIVATE);
                fos.write(0);
                recordCount = 0;
                fos.close();
            } catch (Exception e2) {
                if (DeviceIdProvider.DEBUG) {
                }
            }

            if (DeviceIdProvider.DEBUG) {
            }
        }
    }

    /**
     * Creates new RecordStore with given "recordStoreName".
     * 
     * @param recordStoreName
     */
    private RecordStore(String recordStoreName, boolean createIfNecessary) {
        boolean fail = false;
        // Android private file names cannot contain a path separator, so "a/b" becomes "aSb".
        recordStoreName = recordStoreName.replace('/', 'S');
        fileName = new String(recordStoreName);

        if (Platform.demoMode && !Platform.demoSaveDisabled) {
            boolean isPresent = false;
            for (int i = 0, s = recordNames.size(); i < s; i++) {
                String filename = (String) recordNames.elementAt(i);
                if (fileName.equals(filename)) {
                    isPresent = true;
                    break;
                }
            }

            // The whole index is rewritten from the in-memory list whenever a new name appears.
            // MODE_PRIVATE truncates the file each time.
            if (!isPresent) {
                recordNames.addElement(fileName);
                try {
                    FileOutputStream fos = DeviceIdProvider.getContext().openFileOutput(
                            INDEX_FILE_NAME, Context.MODE_PRIVATE);

                    for (int i = 0, s = recordNames.size(); i < s; i++) {
                        String filename = (String) recordNames.elementAt(i);
                        final int length = filename.length();

                        byte[] data = new byte[2];
                        // Low byte first. Example: a length of 300 is written as 0x2C, 0x01.
                        data[0] = (byte) (length & 0xff);
                        data[1] = (byte) ((length >> 8) & 0xff);

                        fos.write(data, 0, 2);
                        byte[] str = filename.getBytes();
                        fos.write(str, 0, str.length);
                    }

                    fos.close();
                } catch (Exception e) {
                    // A failed index write is ignored. The name stays in the in-memory list.
                    String msg = "Record " + e.getMessage();
                }
            }
        }

        // create the store file if requested, otherwise fail when it is missing

        try {
            FileInputStream fis = DeviceIdProvider.getContext().openFileInput(fileName);
            recordCount = (byte) fis.read();
            fis.close();
        } catch (Exception e) {
            try {
                // Without createIfNecessary, a missing file sets fail, and the constructor then
                // throws.
                if (createIfNecessary) {
                    FileOutputStream fos = DeviceIdProvider.getContext().openFileOutput(fileName,
                            Context.MODE_PRIVATE);
                    fos.write(0);
                    recordCount = 0;
                    fos.close();
                } else {
                    if (DeviceIdProvider.DEBUG) {
                    }
                    fail = true;
                }
            } catch (Exception e2) {
                if (DeviceIdProvider.DEBUG) {
                }
            }

            if (DeviceIdProvider.DEBUG) {
            }
        }

        // The throw comes after the try blocks so that none of their catch clauses catch it.
        // Because the constructor declares no throws clause, RecordStoreException2 must be
        // unchecked.
        if (fail) {
            throw new RecordStoreException2();
        }
    }

    /**
     * Big-endian, matching writeRecordData. Example: bytes 00 00 01 2C give 300. Each read past
     * the end yields 0xFF.
     */
    private int readInt(FileInputStream fis) throws IOException {
        byte data[] = new byte[4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) fis.read();
        }

        return (((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
    }

    /**
     * authMode and writable are ignored; only the name and the create flag reach openStore.
     */
    public static RecordStore open(String recordStoreName, boolean createIfNecessary,
            int authMode, boolean writable) {
        return openStore(recordStoreName, createIfNecessary);
    }

    private void writeRecordData(int id, byte[] data, int offset, int numBytes)
            throws IOException {

        // With demo saving disabled, nothing is written and no error is raised.
        if ((Platform.demoMode && Platform.demoSaveDisabled)) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = DeviceIdProvider.getContext().openFileOutput(fileName + "_" + Integer.toString(id),
                    Context.MODE_PRIVATE);
            // write(int) keeps only the low 8 bits of the id, so id 256 is stored as 0.
            fos.write(id);

            byte[] length = new byte[4];
            // Updating the field here also changes what readRecord returns next if that read
            // fails.
            recordLength = numBytes;
            length[0] = (byte) (recordLength >> 24);
            length[1] = (byte) (recordLength >> 16);
            length[2] = (byte) (recordLength >> 8);
            length[3] = (byte) recordLength;

            fos.write(length);
            fos.write(data, offset, numBytes);

        } catch (Exception e) {
            // Rethrown so the caller sees the failure, while finally still closes the stream.
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Turns a constructor failure into a new RecordStoreException2. When nothing is thrown, the
     * result is never null.
     */
    public static RecordStore openStore(String recordStoreName, boolean create) {

        boolean fail = false;
        RecordStore retval = null;

        try {
            retval = new RecordStore(recordStoreName, create);
        } catch (RecordStoreException2 e) {
            fail = true;
            if (DeviceIdProvider.DEBUG) {
            }
        }

        if (fail) {
            if (DeviceIdProvider.DEBUG) {
            }
            throw new RecordStoreException2();
        }

        return retval;
    }

    public static void deleteStore(String recordStoreName)
            throws RecordStoreException {
        // Open and Delete

        RecordStore rs = openStore(recordStoreName, false);

        if (rs != null) {
            // Opening without create means that a missing store throws RecordStoreException2
            // before anything is deleted.
            try {
                // read the current record count first
                rs.readRecordCount();
                // Deletes fileName_1 up to fileName_count. Example: a count of 3 removes _1, _2
                // and _3. Each failure is skipped so that the rest still go.
                for (int j = 0; j < rs.recordCount; j++) {
                    try {
                        rs.deleteRecord(j + 1);
                    } catch (Exception e) {
                        if (DeviceIdProvider.DEBUG) {
                            String errorString = "error deleting record " + j + " - " + e;
                        }
                    }
                }

            } catch (Exception e) {
                if (DeviceIdProvider.DEBUG) {
                    String errorString = "error deleting recordStore - " + e;
                }
            }

            rs.closeStore();

            try {
                // The main file goes last. Both a false return and an exception become
                // RecordStoreException.
                if (DeviceIdProvider.getContext().getFileStreamPath(rs.fileName).delete() != true)
                    throw new RecordStoreException("Can't delete file " + rs.fileName);
            } catch (Exception e) {
                throw new RecordStoreException("Can't delete file " + rs.fileName);
            }
        }
    }

    /**
     * Reads a packed store from a content provider's getType answer, in which each char stands for
     * one byte. Chars 0 to 3 give the number of segments, little-endian. After them comes a table
     * of four-char start offsets. Each segment runs up to the next offset, and the last runs to
     * the end. Segment 0 is written to ShareRecordStore.temp and segment i to
     * ShareRecordStore.temp_i, which matches the main-file and record-file naming. provider and
     * key are not used.
     */
    public static RecordStore importFromProvider(String txt, String provider, String key) {
        try {
            // A stale main temp file is removed first, so a failed import cannot reopen old data.
            DeviceIdProvider.getContext().getFileStreamPath("ShareRecordStore.temp").delete();
        } catch (Exception e) {
        }

        try {
            final String name = "content://_GAME_PKG_.RecordStore/" + txt;
            Uri uri = Uri.parse(name);
            String value = DeviceIdProvider.getContext().getContentResolver().getType(uri);
            if (null != value) {
                char data[] = value.toCharArray();
                int totalrsms = data[0] | data[1] << 8 | data[2] << 16 | data[3] << 24;

                String suffix = "";
                for (int i = 0; i < totalrsms; i++) {
                    int from = data[4 + i * 4 + 0] | data[4 + i * 4 + 1] << 8
                            | data[4 + i * 4 + 2] << 16 | data[4 + i * 4 + 3] << 24;
                    int fromto = data[4 + (i + 1) * 4 + 0] | data[4 + (i + 1) * 4
                            + 1] << 8 | data[4 + (i + 1) * 4 + 2] << 16 | data[4 + (i + 1) * 4 + 3]
                            << 24;
                    // Turns the next segment's start into this segment's length. Example: offsets
                    // 12 and 20 give 8 chars for this segment.
                    fromto = fromto - from;

                    try {
                        FileOutputStream fos = DeviceIdProvider.getContext().openFileOutput(
                                "ShareRecordStore.temp" + suffix, Context.MODE_PRIVATE);

                        // read from data[], write to the temp store file
                        for (int index_data = from; index_data < (totalrsms - 1 == i ? data.length
                                : from + fromto); index_data++) {
                            // write(int) keeps the low 8 bits of each char.
                            fos.write(new Integer(data[index_data]).intValue());
                        }

                        fos.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                    // Sets the suffix for the next segment: "" is used first, then "_1", "_2" and
                    // so on.
                    suffix = "_" + Integer.toString(i + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opened without create, so RecordStoreException2 escapes if no main temp file was
        // written.
        return openStore("ShareRecordStore.temp", false);
    }

    /**
     * Deletes every record store listed in the index file.
     * 
     * @throws RecordStoreException
     */
    public static void deleteAll() throws RecordStoreException {
        // read the list of store names from the index file
        try {
            FileInputStream fis = DeviceIdProvider.getContext().openFileInput(INDEX_FILE_NAME);
            // The index is small enough to be taken whole, so available() serves as its total
            // length.
            final int total = fis.available();
            byte[] data = new byte[2];
            int offset = 0;
            int length = 0;

            // The list is cleared only after the index opens. If the index is missing, the names
            // already held in memory are used.
            recordNames.removeAllElements();

            while (offset < total) {
                fis.read(data, 0, 2);
                // Little-endian, as written by the constructor. Example: bytes 0x05, 0x00 give 5.
                length = data[0] | data[1] << 8;
                offset += 2;

                byte[] str = new byte[length];
                fis.read(str, 0, length);
                offset += length;
                String name = new String(str, 0, length);
                recordNames.addElement(name);
            }

            fis.close();
        } catch (Exception e) {
            String msg = "Record AAAAAAAAAAAAAAAA " + e.getMessage();
        }

        // Delete every listed record store
        for (int i = 0, s = recordNames.size(); i < s; i++) {
            String recordstore = (String) recordNames.elementAt(i);

            deleteStore(recordstore);
        }

        // This second pass runs only after the first finished. It repeats every deletion and
        // ignores all errors.
        for (int i = 0, s = recordNames.size(); i < s; i++) {
            String recordstore = (String) recordNames.elementAt(i);

            try {
                deleteStore(recordstore);
            } catch (Exception e) {
            }
        }

        try {
            // The index file goes last. The in-memory list keeps its names.
            DeviceIdProvider.getContext().getFileStreamPath(INDEX_FILE_NAME).delete();
        } catch (Exception e) {
        }
    }

    public static String[] listNames() {
        return null;
    }

    /**
     * With no byte cast, counts from 0 to 255 are read as they are, and an empty file gives 0.
     */
    private void readRecordCount() throws IOException {
        FileInputStream fis = DeviceIdProvider.getContext().openFileInput(fileName);
        recordCount = fis.read();
        // end of file means no records
        if (recordCount < 0)
            recordCount = 0;
        fis.close();

    }

    public RecordEnumerator newEnumerator(RecordFilter pFilter, ByteComparator pComp,
            boolean keepUpdated) {
        // Each call builds a new enumerator. With a comparator, it reads and sorts every record at
        // once.
        return new RecordEnumeratorImpl(this, pFilter, pComp, keepUpdated);
    }

    public void addListener(RecordStoreListener pListener) {
    }

    public void removeListener(RecordStoreListener pListener) {
    }

    /**
     * Copies the record's data into buffer from offset on. The caller must leave room for the
     * whole record.
     */
    public int readRecord(int recordId, byte[] buffer, int offset) {
        if ((Platform.demoMode && Platform.demoSaveDisabled)) {
            return 0;
        }

        try {
            FileInputStream fis = DeviceIdProvider.getContext()
                    .openFileInput(fileName + "_" + Integer.toString(recordId));
            recordType = (byte) fis.read();
            recordLength = readInt(fis);

            byte[] data = new byte[recordLength];
            fis.read(data, 0, recordLength);
            fis.close();
            System.arraycopy(data, 0, buffer, offset, recordLength);
        } catch (Exception e) {
            if (DeviceIdProvider.DEBUG) {
            }
        }

        // When the read fails, this is the length field's earlier value, not 0.
        return recordLength;
    }

    public void writeRecord(int recordId, byte[] newData, int offset, int numBytes) {
        try {
            // Writing requires a count of at least 1. An empty or unreadable store returns
            // silently.
            readRecordCount();

            if (recordCount <= 0) {
                if (DeviceIdProvider.DEBUG) {
                }
                return;
            }

        } catch (Exception e) {
            if (DeviceIdProvider.DEBUG) {
            }
            return;
        }

        FileOutputStream fos = null;

        try {
            fos = DeviceIdProvider.getContext()
                    .openFileOutput(fileName, Context.MODE_PRIVATE);
            // Opening with MODE_PRIVATE truncated the main file, so the count byte is written back
            // before the record data.
            fos.write(recordCount);
            writeRecordData(recordId, newData, offset, numBytes);
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void setRecordLocked(int recordId, boolean lock) {
    }

    public void closeStore() {
    }

    /**
     * Rereads the count byte on every call. An I/O failure becomes RecordStoreNotOpenException.
     */
    public int getRecordCount() throws RecordStoreNotOpenException {
        if ((Platform.demoMode && Platform.demoSaveDisabled)) {
            return 0;
        }

        try {
            readRecordCount();
        } catch (Exception e) {
            throw new RecordStoreNotOpenException(e.toString());
        }

        return recordCount;
    }

    public long getLastModified() {
        return 0L;
    }

    public String getName() {
        return null;
    }

    public int getSize() {
        return 0;
    }

    public int getVersion() {
        return 0;
    }

    public int getSizeAvailable() {
        return 0;
    }

    public int getNextRecordId() {
        return 0;
    }

    /**
     * Only the record file is removed and the count byte stays the same. RecordEnumeratorImpl
     * skips the gap through hasRecord.
     */
    public void deleteRecord(int recordId) throws RecordStoreException {
        try {
            if (DeviceIdProvider.getContext().getFileStreamPath(fileName + "_" + recordId)
                    .delete() != true)
                throw new RecordStoreException("Can't delete file " + fileName + "_" + recordId);
        } catch (Exception e) {
            throw new RecordStoreException("Can't delete file " + fileName + "_" + recordId);
        }
    }

    /**
     * Reads only the header. A missing or short file becomes RecordStoreException2.
     */
    public int getRecordSize(int recordId) throws RecordStoreException2 {

        boolean fail = false;
        int retval = 0;

        try {
            FileInputStream fis = DeviceIdProvider.getContext().openFileInput(
                    fileName + "_" + Integer.toString(recordId));
            // The id byte is read only to move past it to the length.
            byte type = (byte) fis.read();
            retval = readInt(fis);
            fis.close();
        } catch (Exception e) {
            fail = true;
        }

        if (fail) {
            throw new RecordStoreException2();
        }

        return retval;

    }

    /**
     * Any failure returns null. RecordEnumeratorImpl passes that result straight to its filter.
     */
    public byte[] getRecord(int id) {
        FileInputStream fis;
        byte[] data = null;

        try {
            fis = DeviceIdProvider.getContext().openFileInput(
                    fileName + "_" + Integer.toString(id));
            recordType = (byte) fis.read();
            recordLength = readInt(fis);

            data = new byte[recordLength];
            fis.read(data, 0, recordLength);
            fis.close();
        } catch (Exception e) {
            if (DeviceIdProvider.DEBUG) {
            }
            data = null;
        }

        return data;

    }

    /**
     * Example: with a count of 2, this writes fileName_3, sets the count byte to 3 and returns 3.
     * With demo saving disabled, or an unreadable count, it returns 0.
     */
    public int addRecord(byte[] data, int offset, int numBytes) {
        FileOutputStream fos = null;

        if ((Platform.demoMode && Platform.demoSaveDisabled)) {
            return 0;
        }

        try {
            readRecordCount();
        } catch (Exception e) {
            if (DeviceIdProvider.DEBUG) {
            }
            return 0;
        }

        try {
            recordType = recordCount + 1;
            // The record file is written before the count byte, so a reader never sees a count
            // that covers a record file not yet written.
            writeRecordData(recordType, data, offset, numBytes);
            fos = DeviceIdProvider.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            // write(int) stores the low 8 bits, so the count byte holds 0 to 255.
            fos.write(recordCount + 1);
        } catch (Exception e) {
            if (DeviceIdProvider.DEBUG) {
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
        }

        recordCount = recordType;
        return recordType;
    }

}
