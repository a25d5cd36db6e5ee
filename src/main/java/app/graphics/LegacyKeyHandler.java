/*
 * Performs the same key translation as KeyHandler for SDK levels below 5, but without
 * startTracking on MENU. MENU and BACK become the canvas soft keys and are consumed; other keys
 * are mapped through KeyHandler.toGameKey and reported unhandled.
 */
package app.graphics;

import android.view.KeyEvent;

class LegacyKeyHandler implements KeyInput {

    final GameCanvas target;

    LegacyKeyHandler(GameCanvas target) {
        this.target = target;
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // The first down calls keyPressed; auto-repeats go to onKeyRepeat.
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

        // Disabling key events stops only keys other than MENU and BACK, which are then neither
        // dispatched nor consumed.
        if (!GameCanvas.keyEventsEnabled) {
            return false;
        }
        // Uses KeyHandler's mapping, so both handlers send the same codes.
        keyCode = KeyHandler.toGameKey(keyCode);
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
        return false;
    }
}
