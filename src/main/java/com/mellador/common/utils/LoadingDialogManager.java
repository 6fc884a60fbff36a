/*
 * Keeps a single loading AlertDialog in a process-wide singleton and shows it over either the
 * activity ActivityHelper reports as current or a given activity. Only one dialog is tracked: a
 * show request while it is visible is ignored, and dismissLoading closes and forgets it. When the
 * host is an AuthDialogActivity of loading type, the dismiss listener finishes that host as well.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.common.R;
import com.mellador.common.activity.AuthDialogActivity;

/**
 * Description:加载弹窗管理
 */
public class LoadingDialogManager {

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation ensures only one is made.
     */
    private static final class InstanceHolder {
        private static final LoadingDialogManager INSTANCE = new LoadingDialogManager();
    }

    public static LoadingDialogManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LoadingDialogManager() {
    }

    private AlertDialog loadingDialog;

    /**
     * 在当前activity上显示加载弹窗
     *
     * @param cancelable 是否可取消
     */
    public void showLoading(boolean cancelable) {
        if (ActivityHelper.getCurrentActivity() == null) {
            return;
        }
        showLoadingIn(cancelable, ActivityHelper.getCurrentActivity());
    }

    /**
     * 在指定activity上显示loading
     */
    public void showLoadingIn(boolean cancelable, final Activity activity) {
        // A visible dialog is kept even if it belongs to another activity or has a different
        // cancelable setting.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        // A dialog that exists but is not showing is dismissed and replaced, so the new one is
        // bound to the given activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = new AlertDialog.Builder(activity)
                .setView(LayoutInflater.from(activity).inflate(R.layout.utils_loading, null))
                .setCancelable(cancelable)
                .create();
        // A transparent window background leaves only the inflated layout visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //宿主为loading类型的AuthDialogActivity时，随弹窗关闭一并结束
                if (activity instanceof AuthDialogActivity &&
                        ((AuthDialogActivity) activity).getDialogType() == AuthDialogActivity.DialogType.loading) {
                    activity.finish();
                }
            }
        });
        loadingDialog.show();
    }

    /**
     * 隐藏loading
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoadingIn build a fresh dialog.
            loadingDialog = null;
        }
    }
}
