package app.graphics;

import android.view.KeyEvent;

/**
 * Key input before SDK 5. MENU and BACK always map to keyMenu/keyBack and are consumed, even with
 * key events disabled.
 */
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
                    // The first down calls handleKeyDown; auto-repeats go to onKeyRepeat.
                    if (event.getRepeatCount() == 0) {
                        target.handleKeyDown(GameCanvas.keyMenu);
                    } else {
                        target.onKeyRepeat(GameCanvas.keyMenu);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    target.handleKeyUp(GameCanvas.keyMenu);
                    break;
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (event.getRepeatCount() == 0) {
                        target.handleKeyDown(GameCanvas.keyBack);
                    } else {
                        target.onKeyRepeat(GameCanvas.keyBack);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    target.handleKeyUp(GameCanvas.keyBack);
                    break;
            }
            return true;
        }

        // Other keys are forwarded only when enabled. Actions other than down and up are ignored.
        if (!GameCanvas.keyEventsEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (event.getRepeatCount() == 0) {
                    target.handleKeyDown(keyCode);
                } else {
                    target.onKeyRepeat(keyCode);
                }
                break;
            case KeyEvent.ACTION_UP:
                target.handleKeyUp(keyCode);
                break;
        }
        // Returns false so the framework still handles these keys.
        return false;
    }
}
