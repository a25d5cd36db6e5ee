/*
 * Declares operations on records addressed by an int index: enable flag, Font, string, image, set,
 * insert, delete and remove. It also declares size, capacity and version queries, add calls that
 * return an int, bulk calls taking a boolean array, and clear.
 */
package app.graphics;

public interface RecordStore {
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    /**
     * STATE_1B and STATE_2B equal STATE_1 and STATE_2, so a switch cannot list both names as
     * cases.
     */
    public static final int STATE_1B = 1;
    public static final int STATE_2B = 2;

    void setEnabled(int record, boolean enabled);
    
    boolean isRecordEnabled(int record);
    
    Font getFont(int record);
    
    void setFont(int record, Font font);
    
    String getString(int record);
    
    Image getRecord(int record);
    
    void setRecord(int record, String text, Image image);
    
    void delete(int record);
    
    void insertRecord(int record, String text, Image image);
    
    void removeRecord(int record);
    
    int size();
    
    int getCapacity();
    
    int getVersion();
    
    int addRecord(String text, Image image);
    
    int addRecordBits(boolean[] bits);
    
    void clearRecordBits(boolean[] bits);
    
    void clear();
}
