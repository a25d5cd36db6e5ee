package app.recordstore;

/**
 * A interface defining a method that an application implements in order to
 * select records in a particular record store to be returned.
 */

public interface RecordFilter {
    /**
     * Applies the filter to a single record and indicates whether it should be
     * selected to be returned.
     * 
 * @param candidate the data for this record.
 * @return A Boolean value; true if the record matches the filter condition
     *         and should be returned; false if the record should not be
     *         returned.
     */

    public boolean matches(byte[] candidate);
    }
