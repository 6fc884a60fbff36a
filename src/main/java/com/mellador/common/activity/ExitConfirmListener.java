package com.mellador.common.activity;

import android.content.DialogInterface;

import com.mellador.common.utils.ActivityHelper;

/**
 * 取消按钮提示框的确认监听
 * 关闭隐私弹窗及当前Activity
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {

    final CancelClickListener cancelClickListener;

    ExitConfirmListener(CancelClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    /**
     * Closes the activity held by the cancel listener, then the activity ActivityHelper has cached,
     * when there is one.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        cancelClickListener.activity.finish();
        if (ActivityHelper.getCachedActivity() != null) {
            ActivityHelper.getCachedActivity().finish();
        }
    }
}
