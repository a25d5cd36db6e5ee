/*
 * A package-private hook that takes an Android KeyEvent and answers with a boolean.
 */
package app.graphics;

import android.view.KeyEvent;

/** Turns Android key events into the canvas's key callbacks. */
interface KeyInput {
    boolean handleKey(KeyEvent event);
}
