/*
 * Fixed-size gap item whose own methods all do nothing; its empty setName override leaves its name
 * null.
 */
package app.graphics;

public class Spacer extends Component {

    public Spacer(int width, int height) {
    }

    @Override
    public void setSource(MenuItem item) {
    }

    @Override
    public void setParent(MenuItem menu) {
    }

    public void setSpacing(int width, int height) {
    }

    @Override
    public void setName(String name) {
    }
}
