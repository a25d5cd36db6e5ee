package com.solsatra.a.a.a.dialog;

import android.content.DialogInterface;

import com.solsatra.iap.IapManager;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogTask   task;

    NegativeClickListener(ConfirmDialogTask task) {
        this.task = task;
    }

    /**
     * Cancel records result 3 before closing the dialog, and no purchase is confirmed.
     */
    public void onClick(DialogInterface dialog, int id) {
        IapManager.setResult(3);
        dialog.cancel();
    }
}
