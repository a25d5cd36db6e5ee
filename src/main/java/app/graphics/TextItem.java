/*
 * Keeps the text in its own field and the name through Component's setName; the color passed to
 * the three-argument constructor is dropped.
 */
package app.graphics;

/**
 * A label and a text; the model and count are not stored.
 */
public class TextItem extends Component {

    private String text;

    public TextItem(String text, String name, int color) {
        this(text, name);
    }

    public TextItem(String text, String name) {
        this.text = text;
        setName(name);
    }

    public void setModel(Font model) {
    }

    @Override
    public void setSize(int width, int height) {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getModel() {
        return null;
    }

    public int getCount() {
        return 0;
    }
}
