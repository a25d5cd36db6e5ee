/*
 * Holds a menu entry's label, command id and priority. equals and hashCode both use exactly those
 * three fields, so equal items hash alike and Scene.removeMenuItem can drop an item through any
 * equal instance. The KIND_ constants are the consecutive values 1 to 8.
 */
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
     * Public and freely set; it takes no part in equals or hashCode.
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
     * labelText is discarded, and getLabelText returns the same label as getLabel.
     */
    public MenuItem (String label, String labelText, int commandId, int priority) {
        this(label, commandId, priority);
    }

    @Override
    public boolean equals (Object obj) {
        if (obj != null && obj instanceof MenuItem) {
            MenuItem item = (MenuItem)obj;
            // Labels are compared by value, so equal but distinct label strings match.
            // Two items with null labels match if their other fields match.
            if ((item.commandId == this.commandId) && (item.priority == this.priority) && (item.label == null ? this.label == null : item.label.equals(this.label))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode () {
        // Example: command id 2, priority 1 and a null label give 31 * 2 + 1 = 63, then 31 * 63 +
        // 0 = 1953.
        int h = 31 * this.commandId + this.priority;
        return 31 * h + (this.label == null ? 0 : this.label.hashCode());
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
