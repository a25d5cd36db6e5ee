package app.recordstore;

/**
 * Listens to a record store's changes; RecordStore accepts one and calls none.
 */
public interface RecordStoreListener {
}
