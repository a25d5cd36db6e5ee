package com.solsatra.popup;

class ShowThread extends Thread {
    final PopupController controller;

    ShowThread(PopupController popup) {
        this.controller = popup;
    }

    /**
     * Runs on its own thread; the dialog is shown on the UI thread, where Android requires it.
     */
    public void run() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this.controller.owner.dialog::show);
    }
}
