package app.graphics;

/**
 * Text, model and count are not stored; getText returns null even after setText.
 */
public class TextItem extends Component {

    public TextItem(String text, String name, int color) {
    }

    public TextItem(String text, String name) {
    }

    public void setModel(Font model) {
    }

    @Override
    public void setSize(int width, int height) {
    }

    public String getText() {
        return null;
    }

    public void setText(String text) {

    }

    public Font getModel() {
        return null;
    }

    public int getCount() {
        return 0;
    }
}
