/*
 * Handles the skip button of the verification dialog. If trial time has expired, it only shows a
 * blocking alert. Otherwise it logs the cancel, sends onAuthCancel to the game, and closes both
 * the dialog and its host activity.
 */
package com.mellador.common;

import android.app.AlertDialog;
import android.view.View;

import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;

class AuthCancelListener implements View.OnClickListener {

    final AuthDialogTask task;

    AuthCancelListener(AuthDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        if (task.expired) {
            new AlertDialog.Builder(task.activity).setMessage("您需要实名认证后才能继续游戏。")
                    .setPositiveButton("确定", new AuthCancelConfirmListener(this)).create()
                    .show();
        } else {
            CommonSdk.getInstance().logEvent(EventIds.AUTH_CANCEL, true);
            //没有认证不可进入游戏,
            //回调onAuthCancel给游戏
            ActivityHelper.invokeCallback("onAuthCancel");
            // Dismissing fires the dismiss listener set in AuthDialogTask, which also sends the
            // dismiss callback to the game because expired is false on this branch.
            task.controller.authDialog.dismiss();
            task.activity.finish();
        }
    }
}
