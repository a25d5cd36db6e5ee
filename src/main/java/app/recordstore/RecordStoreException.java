/*
 * The base of the record store errors; each subclass passes only a message up.
 */
package app.recordstore;

/**
 * A record store operation failed. Unchecked: openStore and closeStore declare nothing, while the
 * game catches this type around them.
 */
public class RecordStoreException extends RuntimeException {

    public RecordStoreException(String message) {
        super(message);
    }
}
