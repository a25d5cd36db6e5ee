/*
 * Named item whose constructor keeps nothing and whose getString returns null.
 */
package app.graphics;

public class NamedItem {

    public NamedItem(String predicate) {

    }

    public String getString() {
        return null;
    }

    public void setString(String text) {
    }
}
