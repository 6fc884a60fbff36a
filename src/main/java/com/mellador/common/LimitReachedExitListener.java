/*
 * Confirm handler of the limit-reached dialog. It logs the exit, dismisses the dialog if it
 * exists, and finishes both the dialog's activity and whatever activity ActivityHelper reports as
 * current, which ends the game.
 */
package com.mellador.common;

import android.view.View;

import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;

class LimitReachedExitListener implements View.OnClickListener {

    final LimitReachedDialogTask task;

    LimitReachedExitListener(LimitReachedDialogTask task) {
        this.task = task;
    }

    public void onClick(View v) {
        // 点击确定后，弹框关闭，退出游戏
        CommonSdk.getInstance().logEvent(EventIds.LIMIT_EXIT, true);
        if (task.controller.limitReachedDialog != null) {
            task.controller.limitReachedDialog.dismiss();
        }
        task.activity.finish();
        // 关闭activity，退出游戏
        ActivityHelper.getCurrentActivity().finish();
    }
}
