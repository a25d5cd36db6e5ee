/*
 * A Component whose constructor and setters all ignore their arguments and keep no state. Its
 * minimum sizes always read 0 and it is never focusable.
 */
package app.graphics;

public class TextItem2 extends Component {

	public static final int MODE_NONE = -1;
	public static final int MODE_FOCUSED = 3;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_PRESSED = 2;
	public static final int MODE_SELECTED = 1;

	/**
	 * Nothing passed in, including text, is stored.
	 */
	public TextItem2(String text, boolean z, int minWidth, int minHeight) {

	}

	@Override
	public void setBorder(ItemAction window) {

	}

	@Override
	public void setSource(MenuItem selectedMenuItem) {

	}

	@Override
	public void setParent(MenuItem selectedMenuItem) {

	}

	@Override
	public void setSize(int minWidth, int minHeight) {

	}

	@Override
	public void setName(String closeButtonName2) {

	}

	public void setMinWidth(int minWidth) {
	}

	public void setMinHeight(int minHeight) {

	}

	@Override
	public void setPadding(int i) {

	}

	public int getMinWidth() {
		return 0;
	}

	public int getMinHeight() {
		return 0;
	}

	public boolean isFocusable() {
		return false;
	}
}
