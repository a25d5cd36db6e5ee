/*
 * Wraps a Dialog in a Popup and shows it off the caller's path by passing this controller, which
 * holds the popup, to a new ShowThread.
 */
package com.solsatra.popup;

import android.app.Dialog;

/** Shows a popup's dialog: show() hands it to a ShowThread. */
public class PopupController {

    /** The popup: the dialog it shows. */
    public static class Popup {
        public final Dialog dialog;

        public Popup(Dialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Package-private, so classes in this package such as ShowThread can reach the popup.
     */
    final Popup owner;

    public PopupController(Popup owner) {
        this.owner = owner;
    }

    public void show() {
        new ShowThread(this).start();
    }
}
