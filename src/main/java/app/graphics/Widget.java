/*
 * Thin pass-throughs to Scene's menu: setSource adds an item, setTarget removes one, and
 * setHandler installs the controller that Platform's options menu calls.
 */
package app.graphics;

/**
 * J2ME's Screen: a scene with a title and menu items; the lists, forms, alerts and text boxes
 * extend it.
 */
public abstract class Widget extends Scene {

    public void setSource(MenuItem item) {
        addMenuItem(item);
    }

    public void setTarget(MenuItem item) {
        removeMenuItem(item);
    }

    public void setHandler(Controller handler) {
        setController(handler);
    }
}
