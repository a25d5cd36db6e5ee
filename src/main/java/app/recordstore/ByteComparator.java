package app.recordstore;

/**
 * A interface to define a method that applications implement to express
 * ordering rules when a record enumeration is produced.
 * 
 */
public interface ByteComparator {
    /**
     * Constant returned when rec1 matches rec2
     */
    public static final int COMPARE_EQUAL = 0;

    /**
     * Constant returned when rec 1 follows rec2
     */
    public static final int COMPARE_GREATER = 1;

    /**
     * Constant returned when rec 1 precedes rec2
     */
    public static final int COMPARE_LESS = -1;

    /**
     * Compares two records to see which should come first in the enumeration.
     * 
     * @return one of COMPARE_EQUAL, COMPARE_GREATER or COMPARE_LESS
     * @param rec1
     *            the first record to compare
     * @param rec2
     *            the second record to compare
     */
    public int compare(byte[] rec1, byte[] rec2);
}
