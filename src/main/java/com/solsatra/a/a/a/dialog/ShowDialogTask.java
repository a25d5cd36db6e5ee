package com.solsatra.a.a.a.dialog;

class ShowDialogTask extends Thread {

    final ShenzhoufuBilling   owner;

    ShowDialogTask(ShenzhoufuBilling owner) {
        this.owner = owner;
    }

    public void run() {

        // Relies on confirmDialog having been built first, as ConfirmDialogTask does.
        owner.confirmDialog.show();

    }
}
