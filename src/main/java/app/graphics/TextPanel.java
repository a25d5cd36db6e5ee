/*
 * Keeps an ordered, index-addressed list of Components and Images, with a TextView for plain text.
 * Only the single-string constructor creates textView, so appendText and clearText need an
 * instance built that way. Width and height always report 0.
 */
package app.graphics;

import android.widget.TextView;
import com.solsatra.android.startup.DeviceIdProvider;

import java.util.Vector;

public class TextPanel extends Widget {

	public TextView textView;
	private String text;
	/** The form's items, Components and Images, in order. */
	private final Vector items = new Vector();

	public TextPanel(String text) {
		this.text = text;
		textView = new TextView(DeviceIdProvider.getContext());
		textView.setText(text);
	}

	public TextPanel(String string, Component[] components) {
		for (int i = 0; i < components.length; i++) {
			items.addElement(components[i]);
		}
	}

	public int indexOf(Component textItem2) {
		return items.indexOf(textItem2);
	}

	public void insert(int i, Component textItem2) {
		items.insertElementAt(textItem2, i);
	}

	public void setListener(ItemListener itemListener) {

	}

	public void replace(int i, Component textItem2) {
		items.setElementAt(textItem2, i);
	}

	/**
	 * Returns the index the image now occupies, the last position in the list.
	 */
	public int addImage(Image arrowUpImg) {
		items.addElement(arrowUpImg);
		return items.size() - 1;
	}

	public void delete(int i) {
		items.removeElementAt(i);
	}


	/**
	 * Always returns 0, not a position in the list.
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

	/**
	 * Every entry is cast to Component, so an index filled by addImage throws ClassCastException
	 * here.
	 */
	public Component get(int i) {
		return (Component) items.elementAt(i);
	}

	public int size() {
		return items.size();
	}

	public void clearText() {
		textView.setText("");
	}
}
