/*
 * Declares a two-way cursor over a record store. Next and previous moves return either a record's
 * bytes or its id. Other methods count the records, reset or rebuild the position, and switch
 * keep-updated on or off.
 */
package app.recordstore;

/**
 * Interface for a enumerator of a record store.
 * 
 */
public interface RecordEnumerator {
    public void setKeepUpdated(boolean keepUpdated);

    public boolean isKeepUpdated();

    public boolean hasNextElement();

    public byte[] nextRecord() throws InvalidRecordIdException;

    public int nextRecordId() throws InvalidRecordIdException;

    public boolean hasPreviousElement();

    public byte[] previousRecord() throws InvalidRecordIdException;

    public int previousRecordId() throws InvalidRecordIdException;

    public int getNumRecords();

    public void destroy();

    public void reset();

    public void rebuild();
}
