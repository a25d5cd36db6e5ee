/*
 * Platform's options menu calls commandAction with the chosen MenuItem and its scene.
 */
package app.graphics;

/** J2ME's CommandListener: told when a scene's menu item is chosen. */
public interface Controller {
    void commandAction(MenuItem item, Scene scene);
}
