/*
 * Unchecked like its base; the message is whatever the caller passes.
 */
package app.recordstore;

/**
 * The record store cannot be read.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
