/*
 * Builds and shows the real-name verification dialog on the UI thread and stores it in the
 * controller's authDialog, where the listeners and PlayTimeController dismiss or inspect it.
 * PlayTimeController.showAuthDialog posts this task through runOnUiThread and passes its
 * performanceOnSuc argument in as initSdk. run inflates the layout, picks the description by
 * whether trial time expired, and adjusts the look for landscape. It then wires the show, skip,
 * submit and dismiss listeners, each of which reads this task's fields.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellador.common.utils.ActionKeys;
import com.mellador.common.utils.ActivityHelper;

class AuthDialogTask implements Runnable {
    final PlayTimeController controller;
    final Activity activity;
    final boolean expired;
    final boolean initSdk;

    AuthDialogTask(PlayTimeController controller, Activity activity, boolean expired, boolean initSdk) {
        this.controller = controller;
        this.activity = activity;
        this.expired = expired;
        this.initSdk = initSdk;
    }

    @Override
    public void run() {
        // Returns early when there is no host activity or it is finishing, so no dialog is
        // attached to a window that is going away.
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dlg_auth, null);
        final EditText etName = dialogView.findViewById(R.id.et_name);
        final EditText etId = dialogView.findViewById(R.id.et_id);
        final TextView tvNameTips = dialogView.findViewById(R.id.tv_name_input_tips);
        final TextView tvIdTips = dialogView.findViewById(R.id.tv_id_input_tips);
        final TextView tvDescription = dialogView.findViewById(R.id.tv_description);
        final View marginView = dialogView.findViewById(R.id.margin_view);

        // 不认证
        final TextView tvNotAuth = dialogView.findViewById(R.id.btn_not_auth);
        final TextView tvSubmit = dialogView.findViewById(R.id.btn_submit);
        // The skip button and its spacer keep the layout's default visibility unless the
        // controller enables them with setShowSkipButton.
        if (controller.showSkipButton) {
            tvNotAuth.setVisibility(View.VISIBLE);
            marginView.setVisibility(View.VISIBLE);
        }

        // expired selects the trial-ended message; otherwise the general notice that verification
        // is required before playing is shown.
        if (expired) {
            tvDescription.setText("您的游戏体验时间已经到期，感谢您对本游戏的支持。如想继续使用游戏服务，请进行实名注册。");
        } else {
            tvDescription.setText("根据国家新闻出版署发布的《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，所有游戏用户均需使用有效身份信息进行实名认证后，方可进入游戏，否则不能进入游戏。");
        }

        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // closes only through the skip or submit paths.
        controller.authDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // In landscape the header image is removed, and the wrapper gets another background and no
        // top margin, which saves vertical space.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialogView.findViewById(R.id.iv_head).setVisibility(View.GONE);
            dialogView.findViewById(R.id.ll_auth_wrapper).setBackground(activity.getResources().getDrawable(R.drawable.auth_bottom_bg2));
            ((ViewGroup.MarginLayoutParams) dialogView.findViewById(R.id.ll_auth_wrapper).getLayoutParams()).topMargin = 0;
        }

        controller.authDialog.setOnShowListener(new AuthDialogShowListener(this));

        tvNotAuth.setOnClickListener(new AuthCancelListener(this));
        tvSubmit.setOnClickListener(new AuthSubmitListener(this, etId, etName, tvIdTips, tvNameTips));

        // A transparent window background lets the layout's own drawables define the visible shape
        // of the dialog.
        controller.authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        controller.authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The game is told about the dismissal only in the non-expired case; a dialog
                // opened for expired trial time closes without a callback.
                if (!expired) {
                    //弹框已经关闭, 通知游戏
                    ActivityHelper.invokeCallback(ActionKeys.AUTH_DIALOG_DISMISS);
                }
            }
        });
        if (!controller.authDialog.isShowing()) {
            controller.authDialog.show();
        }
    }
}
