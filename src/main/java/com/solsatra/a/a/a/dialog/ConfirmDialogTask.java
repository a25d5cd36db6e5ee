/*
 * Builds a non-cancelable confirmation dialog whose message and button labels come from the owner,
 * and stores it in owner.confirmDialog without showing it. ShowDialogTask shows it later.
 */
package com.solsatra.a.a.a.dialog;

import android.app.AlertDialog;

import com.solsatra.android.startup.DeviceIdProvider;

class ConfirmDialogTask extends Thread {
    private final String purchaseId;
    final ShenzhoufuBilling   owner;

    ConfirmDialogTask(ShenzhoufuBilling owner, String purchaseId) {
        this.owner = owner;
        this.purchaseId = purchaseId;
    }

    public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceIdProvider.getContext());
        builder.setMessage(owner.getConfirmMessage()).setCancelable(false)
                .setPositiveButton(owner.getOkLabel(), new PositiveClickListener(this, purchaseId))
                .setNegativeButton(owner.getCancelLabel(), new NegativeClickListener(this));

        // This is the only place confirmDialog is set, so this run must finish before
        // ShowDialogTask runs.
        owner.confirmDialog = builder.create();

    }
}
