/*
 * Entries live in four parallel Vectors (text, image, font and selection flag), which insert,
 * delete and clear change together so that one index names one entry in each. size is read from
 * the texts. Selection flags change one at a time through setEnabled, or all at once through the
 * boolean-array methods.
 */
package app.graphics;

import java.util.Vector;

/**
 * J2ME's List: a screen of entries, each a text, an image, a font and a selected flag. In a list
 * of type STATE_2 (multiple choice) any entries may be selected, in the others one at a time.
 * Capacity and version stay zero.
 */
public class RecordList extends Widget implements RecordStore {

    public static final MenuItem DEFAULT_ITEM = null;

    /**
     * Fixed at construction and compared with STATE_2 in setEnabled.
     */
    private final int type;
    private final Vector texts = new Vector();
    private final Vector images = new Vector();
    private final Vector fonts = new Vector();
    private final Vector selected = new Vector();

    /**
     * icons may be null; otherwise it needs at least texts.length entries.
     */
    public RecordList(String name, int type, String[] texts, Image[] icons) {
        this(name, type);
        for (int i = 0; i < texts.length; i++) {
            addRecord(texts[i], icons == null ? null : icons[i]);
        }
    }

    public RecordList(String name, int type) {
        this.type = type;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public int addRecord(String text, Image icon) {
        // Appends at the end and returns the new entry's index, for example 2 for a list that held
        // 2.
        insertRecord(size(), text, icon);
        return size() - 1;
    }

    @Override
    public int addRecordBits(boolean[] selected) {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            selected[i] = isRecordEnabled(i);
            count += selected[i] ? 1 : 0;
        }
        return count;
    }

    @Override
    public void setFont(final int index, Font font) {
        // The index must already exist, because setElementAt does not grow the Vector.
        fonts.setElementAt(font, index);
    }

    @Override
    public void setRecord(int index, String text, Image icon) {
        // The entry's font and selection stay as they were.
        texts.setElementAt(text, index);
        images.setElementAt(icon, index);
    }

    @Override
    public void setMenu(NamedItem menu) {
    }

    @Override
    public void insertRecord(int index, String name, Image layout) {
        // New entries get the default font and start unselected.
        texts.insertElementAt(name, index);
        images.insertElementAt(layout, index);
        fonts.insertElementAt(Font.getDefault(), index);
        selected.insertElementAt(Boolean.FALSE, index);
    }

    @Override
    public void setTarget(MenuItem target) {
    }

    @Override
    public void clearRecordBits(boolean[] selected) {
        // Copies the array in as it is, without the one-at-a-time rule that setEnabled applies.
        for (int i = 0; i < size(); i++) {
            this.selected.setElementAt(Boolean.valueOf(selected[i]), i);
        }
    }

    public void setOwner(MenuItem owner) {

    }

    @Override
    public void delete(int index) {
        texts.removeElementAt(index);
        images.removeElementAt(index);
        fonts.removeElementAt(index);
        selected.removeElementAt(index);
    }

    @Override
    public String getString(int index) {
        return (String) texts.elementAt(index);
    }

    @Override
    public Image getRecord(int index) {
        return (Image) images.elementAt(index);
    }

    @Override
    public boolean isRecordEnabled(int index) {
        return ((Boolean) selected.elementAt(index)).booleanValue();
    }

    @Override
    public void removeRecord(int index) {
    }

    @Override
    public Font getFont(int index) {
        return (Font) fonts.elementAt(index);
    }

    @Override
    public void setEnabled(int index, boolean enabled) {
        // Selecting an entry in a non-STATE_2 list clears all flags first; deselecting touches
        // only that one entry.
        if (enabled && type != STATE_2) {
            for (int i = 0; i < size(); i++) {
                selected.setElementAt(Boolean.FALSE, i);
            }
        }
        selected.setElementAt(Boolean.valueOf(enabled), index);
    }

    @Override
    public int size() {
        return texts.size();
    }

    @Override
    public void clear() {
        texts.removeAllElements();
        images.removeAllElements();
        fonts.removeAllElements();
        selected.removeAllElements();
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
