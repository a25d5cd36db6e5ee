/*
 * Image item whose constructors and setters keep nothing and whose getters return 0 or null. Its
 * FLAG_ constants hide Component's same-named ones and have the same values.
 */
package app.graphics;

public class LayoutItem extends Component {

    public static final int FLAG_0 = 0x0;
    public static final int FLAG_1 = 0x1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_3 = 3;
    public static final int FLAG_256 = 0x100;
    public static final int FLAG_512 = 0x200;

    public LayoutItem(String name, Image layout, int count, String content, int align) {
    }

    public LayoutItem(String name, Image layout, int count, String content) {
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void setPadding(int padding) {
    }

    public void setLayout(Image layout) {
    }

    public void setTitle(String title) {
    }

    public String getTitle() {
        return null;
    }

    public Image getLayout() {
        return null;
    }

    public int getCount() {
        return 0;
    }
}
