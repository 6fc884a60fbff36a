/*
 * Dismisses the confirmation dialog and finishes the splash activity without storing consent, so
 * the game entry activity is not launched.
 */
package com.mellador.common.activity;

import android.app.AlertDialog;
import android.view.View;

class DialogCancelListener implements View.OnClickListener {
    final AlertDialog dialog;
    final CancelClickListener listener;

    DialogCancelListener(CancelClickListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        this.listener.activity.finish();
    }
}
