/*
 * An unchecked RecordStoreException, so callers need not declare it.
 */
package app.recordstore;

/**
 * No record has the given id.
 */
public class InvalidRecordIdException extends RecordStoreException {

    public InvalidRecordIdException(String message) {
        super(message);
    }
}
