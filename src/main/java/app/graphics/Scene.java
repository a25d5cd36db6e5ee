/*
 * Base for a screen. The constructor creates a GameSurface tied to this scene, and size, post and
 * invalidate calls delegate to that view. It also keeps a list of MenuItems and a Controller, and
 * the other hooks do nothing or return false or null.
 */
package app.graphics;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.lifecycle.Platform;
import com.solsatra.android.startup.DeviceIdProvider;

import java.util.ArrayList;

public abstract class Scene {
	public ArrayList menuItems;
	protected GameSurface view;
	public Controller controller;

	/**
	 * createView runs inside this constructor, so an override in a subclass executes before that
	 * subclass's own field initializers.
	 */
	public Scene() {
		menuItems = new ArrayList();
		createView();
	}

	public void setTitle(String text) {
	}

	public void setMenu(NamedItem obj) {
	}

	public void setView(GameSurface view) {
		this.view = view;
		if (Platform.keepScreenOn) {
			this.view.setKeepScreenOn(true);
		}
	}

	public void addMenuItem(MenuItem obj) {
		menuItems.add(obj);
	}

	public void setController(Controller obj) {
		controller = obj;
	}

	public boolean handleKey(KeyEvent event) {
		return false;
	}

	/**
	 * ArrayList.remove uses MenuItem.equals, so the first item with the same label, command id and
	 * priority is removed, even if it is a different object.
	 */
	public void removeMenuItem(MenuItem obj) {
		menuItems.remove(obj);
	}

	public void post(Runnable runnable) {
		view.post(runnable);
	}

	public void onResize(int width, int height) {
	}

	public int getHeight() {
		return view.getHeight();
	}

	public String getTitle() {
		return null;
	}

	public int getWidth() {
		return view.getWidth();
	}

	public boolean isShown() {
		return false;
	}

	protected void onDraw(Canvas canvas) {
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	public void postInvalidate() {
		view.postInvalidate();
	}

	public NamedItem getMenu() {
		return null;
	}

	public int getViewWidth() {
		return this.view.getWidth();
	}

	public int getViewHeight() {
		return this.view.getHeight();
	}

	public View createView() {
		this.view = new GameSurface(DeviceIdProvider.getContext(), this);
		return this.view;
	}

	public GameSurface getView() {
		return this.view;
	}

	protected void sizeChanged(int l, int t) {
	}
}
