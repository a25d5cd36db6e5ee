/*
 * Translates each KeyEvent into keyPressed, onKeyRepeat or keyReleased on the target canvas. MENU
 * and BACK are consumed and bypass the keyEventsEnabled switch; every other key is translated by
 * toGameKey and left unconsumed.
 */
package app.graphics;

import android.view.KeyEvent;

//! Key input for SDK 5 and later; MENU and BACK are mapped to the canvas soft keys
class KeyHandler implements KeyInput {

    final GameCanvas target;

    KeyHandler(GameCanvas target) {
        this.target = target;
    }

    @Override
    public boolean handleKey(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // The first down goes to keyPressed and auto-repeats (repeat count above 0) go to
        // onKeyRepeat; actions other than down and up are dropped.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // startTracking lets the framework follow this press for long-press handling.
                    event.startTracking();
                    if (event.getRepeatCount() == 0) {
                        target.keyPressed(GameCanvas.keyMenu);
                    } else {
                        target.onKeyRepeat(GameCanvas.keyMenu);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    target.keyReleased(GameCanvas.keyMenu);
                    break;
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (event.getRepeatCount() == 0) {
                        target.keyPressed(GameCanvas.keyBack);
                    } else {
                        target.onKeyRepeat(GameCanvas.keyBack);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    target.keyReleased(GameCanvas.keyBack);
                    break;
            }
            return true;
        }
        // This check comes after MENU and BACK, so disabling key events never blocks those two
        // keys.
        if (!GameCanvas.keyEventsEnabled) {
            return false;
        }
        // Unknown keys still reach the canvas, as code 0.
        keyCode = toGameKey(keyCode);
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (event.getRepeatCount() == 0) {
                    target.keyPressed(keyCode);
                } else {
                    target.onKeyRepeat(keyCode);
                }
                break;
            case KeyEvent.ACTION_UP:
                target.keyReleased(keyCode);
                break;
        }
        // Reported as unhandled even after the key has been dispatched.
        return false;
    }

    /**
     * The game's J2ME key codes: '0'..'9' as 48..57, '*' 42, '#' 35, and the arrows and fire as
     * -1 up, -2 down, -3 left, -4 right, -5 fire. Any other key is 0, a code the game does not
     * know (BACK and MENU come as keyBack and keyMenu before this).
     */
    static int toGameKey(int keyCode) {
        // The digit mapping relies on KEYCODE_0 through KEYCODE_9 being consecutive: KEYCODE_5
        // (12) gives '0' + 12 - 7 = 53.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR: return '*';
            case KeyEvent.KEYCODE_POUND: return '#';
            case KeyEvent.KEYCODE_DPAD_UP: return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return -5;
            default: return 0;
        }
    }
}
