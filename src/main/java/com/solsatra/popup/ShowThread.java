package com.solsatra.popup;

class ShowThread extends Thread {
    final PopupController controller;

    ShowThread(PopupController popup) {
        this.controller = popup;
    }

    /**
     * Runs on its own thread, so show() is not called on the caller's thread.
     */
    public void run() {
        this.controller.owner.dialog.show();
    }
}
