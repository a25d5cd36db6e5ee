/*
 * Implements RecordStore as a component that stores nothing. Both constructors ignore their
 * arguments, and every setter, insert, delete, remove and clear does nothing. isRecordEnabled
 * returns false; getFont, getString and getRecord return null; size, capacity and version are 0.
 * Queries give the same answers after any sequence of calls.
 */
package app.graphics;

public class EmptyRecordStore extends Component implements RecordStore {
    public EmptyRecordStore (String text, int orientation) {
    }

    public EmptyRecordStore (String text, int orientation, String[] labels, Image[] images) {
    }

    @Override
    public void setEnabled(int store, boolean enabled) {
    }

    @Override
    public boolean isRecordEnabled(int store) {
        return false;
    }

    @Override
    public Font getFont(int store) {
        return null;
    }

    @Override
    public void setFont(int store, Font font) {
    }

    @Override
    public String getString(int store) {
        return null;
    }

    @Override
    public Image getRecord(int store) {
        return null;
    }

    @Override
    public void setRecord(int store, String text, Image image) {
    }

    @Override
    public void delete(int store) {
    }

    @Override
    public void insertRecord(int store, String text, Image image) {
    }

    @Override
    public void removeRecord(int store) {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int getCapacity() {
        return 0;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Returns 0 for any input and keeps nothing, so reading index 0 afterwards still gives null.
     */
    @Override
    public int addRecord(String text, Image image) {
        return 0;
    }

    @Override
    public int addRecordBits(boolean[] flags) {
        return 0;
    }

    @Override
    public void clearRecordBits(boolean[] flags) {
    }

    @Override
    public void clear() {
    }
}
