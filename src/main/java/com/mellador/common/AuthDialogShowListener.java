/*
 * Logs a show event each time the verification dialog appears. When the task was created with
 * initSdk set, it also queues advertising initialization on the launcher's handler rather than
 * running it inside the show callback.
 */
package com.mellador.common;

import android.content.DialogInterface;

import com.mellador.common.utils.EventIds;

class AuthDialogShowListener implements DialogInterface.OnShowListener {

    final AuthDialogTask task;

    AuthDialogShowListener(AuthDialogTask task) {
        this.task = task;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        CommonSdk.getInstance().logEvent(EventIds.AUTH_SHOW, true);
        if (task.initSdk) {
            WonderSdkLauncher.getInstance().getHandler().post(new AuthDialogAdvInitTask(this));
        }
    }

}
