/*
 * Confirm handler of the notice dialog: it closes the dialog and its activity, then acts on the
 * notice type.
 */
package com.mellador.common;

import android.view.View;

import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.SharedStorage;

class TimeLimitConfirmListener implements View.OnClickListener {

    final TimeLimitDialogTask task;

    TimeLimitConfirmListener(TimeLimitDialogTask task) {
        this.task = task;
    }

    public void onClick(View v) {
        // 点击确定按钮，关闭弹框和activity
        task.controller.limitNoticeDialog.dismiss();
        task.activity.finish();
        // Type 1 is the first-time notice. It is marked as seen so checkAuthRequired stops showing
        // it, then verification opens if still needed; for verified users, advertising
        // initialization is queued instead.
        if (task.type == 1) {
            // 首次进入弹框
            CommonSdk.getInstance().logEvent(EventIds.FIRST_TIPS_CONFIRM, true);
            // 点击了第一个弹框
            SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
            //拉起实名认证界面
            if (!SharedStorage.getBoolean2("REAL_NAME_AUTH", false)) {
                task.controller.startAuthActivity(false, true, true);
            } else {
                WonderSdkLauncher.getInstance().getHandler().post(new TimeLimitAdvInitTask(this));
            }
        } else {
            CommonSdk.getInstance().logEvent(EventIds.TIPS_CONFIRM, true);
        }
    }
}
