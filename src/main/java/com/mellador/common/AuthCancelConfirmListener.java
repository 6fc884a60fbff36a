/*
 * Dismisses the alert shown when a user whose trial time has expired presses skip, so the
 * non-cancelable verification dialog stays open beneath it.
 */
package com.mellador.common;

import android.content.DialogInterface;

class AuthCancelConfirmListener implements DialogInterface.OnClickListener {
    final AuthCancelListener listener;

    AuthCancelConfirmListener(AuthCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
