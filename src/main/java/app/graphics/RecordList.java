package app.graphics;

/**
 * Keeps no records: size, capacity and version stay zero, and lookups return null or false, so
 * callers must expect empty results.
 */
public class RecordList extends Widget implements RecordStore {

    /**
     * Null, so compare it only by reference and never dereference it.
     */
    public static final MenuItem DEFAULT_ITEM = null;

    public RecordList(String name, int type, String[] texts, Image[] icons) {
    }

    public RecordList(String name, int type) {
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * Always returns index 0, whatever is added.
     */
    @Override
    public int addRecord(String text, Image icon) {
        return 0;
    }

    @Override
    public int addRecordBits(boolean[] selected) {
        return 0;
    }

    @Override
    public void setFont(final int index, Font font) {
    }

    @Override
    public void setRecord(int index, String text, Image icon) {
    }

    @Override
    public void setMenu(NamedItem menu) {
    }

    @Override
    public void insertRecord(int index, String name, Image layout) {

    }

    @Override
    public void setTarget(MenuItem target) {
    }

    @Override
    public void clearRecordBits(boolean[] selected) {
    }

    public void setOwner(MenuItem owner) {

    }

    @Override
    public void delete(int index) {
    }

    @Override
    public String getString(int index) {
        return null;
    }

    @Override
    public Image getRecord(int index) {
        return null;
    }

    @Override
    public boolean isRecordEnabled(int index) {
        return false;
    }

    @Override
    public void removeRecord(int index) {
    }

    @Override
    public Font getFont(int index) {
        return null;
    }

    @Override
    public void setEnabled(int index, boolean enabled) {

    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void clear() {
    }

    @Override
    public int getCapacity() {
        return 0;
    }

    @Override
    public int getVersion() {
        return 0;
    }

}
