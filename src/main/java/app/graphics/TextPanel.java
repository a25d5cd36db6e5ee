package app.graphics;

import android.widget.TextView;
import com.solsatra.android.startup.DeviceIdProvider;

/**
 * Panel backed by an Android TextView made from the shared context. appendText and clearText use
 * textView, which only the single-argument constructor creates.
 */
public class TextPanel extends Widget {

	public TextView textView;
	private String text;

	public TextPanel(String text) {
		this.text = text;
		textView = new TextView(DeviceIdProvider.getContext());
		textView.setText(text);
	}

	public TextPanel(String string, Component[] components) {

	}

	public int indexOf(Component textItem2) {
		return 0;
	}

	public void insert(int i, Component textItem2) {

	}

	public void setListener(ItemListener itemListener) {

	}

	public void replace(int i, Component textItem2) {

	}

	public int addImage(Image arrowUpImg) {
		return 0;
	}

	public void delete(int i) {

	}


	/**
	 * Adds to what the TextView already shows. The text field is left as it was, and the return
	 * value is always 0.
	 */
	public int appendText(String s) {
		this.textView.append(s);
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	public Component get(int i) {
		return null;
	}

	public int size() {
		return 0;
	}

	public void clearText() {
		textView.setText("");
	}
}
