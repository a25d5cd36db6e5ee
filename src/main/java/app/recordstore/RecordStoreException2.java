/*
 * The message is fixed, and any catch of RecordStoreException also catches this.
 */
package app.recordstore;

/**
 * The record store does not exist and was not to be created.
 */
public class RecordStoreException2 extends RecordStoreException {

    public RecordStoreException2() {
        super("record store not found");
    }
}
