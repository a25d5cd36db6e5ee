package com.solsatra.a.a.a.dialog;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final ConfirmDialogTask   task;
    private final String purchaseId;

    PositiveClickListener(ConfirmDialogTask task, String purchaseId) {
        this.task = task;
        this.purchaseId = purchaseId;
    }

    /**
     * OK confirms the purchase with the id captured when the dialog was built.
     */
    public void onClick(DialogInterface dialog, int id) {
        task.owner.confirmPurchase(purchaseId);
    }
}
