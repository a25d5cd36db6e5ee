package app.graphics;

public class MenuItem {
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_EIGHT = 8;
    /**
     * index is public and starts at 0. Nothing in this class sets it.
     */
    public int index = 0;
    private String label;
    private int commandId;
    private int priority;

    public MenuItem (String label, int commandId, int priority) {
        this.label = label;
        this.commandId = commandId;
        this.priority = priority;
    }

    /**
     * labelText is discarded, and getLabelText returns label.
     */
    public MenuItem (String label, String labelText, int commandId, int priority) {
        this(label, commandId, priority);
    }

    @Override
    public boolean equals (Object obj) {
        if (obj != null && obj instanceof MenuItem) {
            MenuItem item = (MenuItem)obj;
            // Labels are compared by reference, so equal but distinct label strings do not match.
            // An item with a null label is never equal to anything, not even itself.
            if ((item.commandId == this.commandId) && (item.priority == this.priority) && (item.label != null) && (item.label == this.label)) {
                return true;
            }
        }
        return false;
    }

    public int getPriority () {
        return this.priority;
    }

    public String getLabel () {
        return this.label;
    }

    public String getLabelText () {
        return this.label;
    }

    public int getCommandId () {
        return this.commandId;
    }
}
