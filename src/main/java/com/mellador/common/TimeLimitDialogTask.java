/*
 * Builds and shows the notice dialog used for the first-time policy notice and for other tips such
 * as the curfew notice, and stores it in the controller's limitNoticeDialog. While that dialog is
 * showing, showAuthDialog and showLimitDialog do nothing. An empty tips string selects the
 * built-in policy text. type sets the logged show event, the portrait height and what the confirm
 * button does through TimeLimitConfirmListener.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellador.common.utils.EventIds;

class TimeLimitDialogTask implements Runnable {

    final PlayTimeController controller;
    final Activity activity;
    final String tips;
    final int type;

    TimeLimitDialogTask(PlayTimeController controller, Activity activity, String tips, int type) {
        this.controller = controller;
        this.activity = activity;
        this.tips = tips;
        this.type = type;
    }

    @Override
    public void run() {
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dlg_play_time_limit, null);
        // Left alignment suits the multi-paragraph policy text, unlike the centered limit message
        // that uses the same layout.
        TextView tvTip = dialogView.findViewById(R.id.tv_tips);
        // 文本左对齐
        tvTip.setGravity(Gravity.LEFT);
        ((TextView) dialogView.findViewById(R.id.dlg_title)).setText("温馨提示");

        // 屏幕横竖屏
        // 弹框默认竖屏宽度
        int width = Math.round(293 * activity.getResources().getDisplayMetrics().density);

        // Same dp sizing as the limit-reached dialog: 293 dp wide in portrait, 500 dp wide with a
        // 140 dp scroll area in landscape.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 弹框横屏宽度
            width = Math.round(500 * activity.getResources().getDisplayMetrics().density);
            // 内容高度为固定高度
            dialogView.findViewById(R.id.sv_wrapper).getLayoutParams().height = Math.round(140 * activity.getResources().getDisplayMetrics().density);
        }
        dialogView.findViewById(R.id.dlg_wrapper).getLayoutParams().width = width;
        // The layout is shared with the limit-reached dialog; its exit hint is hidden because
        // confirming this notice only closes it.
        dialogView.findViewById(R.id.tv_exit_tips).setVisibility(View.GONE);
        controller.limitNoticeDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        controller.limitNoticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Empty or null tips falls back to the full policy text covering registration, time limits
        // and payment limits.
        if (TextUtils.isEmpty(tips)) {
            tvTip.setText("为了保护未成年人身心健康，根据国家新闻出版署发布的《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》\n"
                    + "（一）实行网络游戏用户账号实名注册制度\n"
                    + "实名注册，所有游戏用户均需使用有效身份信息方可进行游戏账号注册，否则不能进入游戏。用户输入姓名、身份证号码，游戏通过第三方验证系统对姓名和身份证号码进行校验，校验结果为一致的，方视为实名注册成功。所有网络游戏用户必须使用真实有效身份信息进行游戏账号注册并登录网络游戏，本游戏不以任何形式（含游客体验模式）向未实名注册和登录的用户提供游戏服务。\n"
                    + "（二）严格控制未成年人使用网络游戏时段、时长\n"
                    + "本游戏企业仅在周五、周六、周日和法定节假日每日的20时至21时向未成年人提供1小时服务，其他时间一律不向未成年人提供网络游戏服务。\n"
                    + "（三）规范向未成年人提供付费服务\n"
                    + "不为未满8周岁的用户提供游戏付费服务。本游戏企业所提供的游戏付费服务，8周岁以上未满16周岁的用户，单次充值金额不超过50元人民币，每月充值金额累计不超过200元人民币；16周岁以上未满18周岁的用户，单次充值金额不超过100元人民币，每月充值金额累计不超过400元人民币。");
        } else {
            tvTip.setText(tips);
        }

        // 默认弹框高度数值
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 竖屏且不是宵禁提示时，高度为屏幕高度的三分之二
        if (activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: on a portrait screen 1920 px tall, types other than 2 get 1920 / 3 * 2 =
            // 1280 px. The integer division runs first, so 1000 px gives 333 * 2 = 666, not 667.
            // Landscape and type 2 keep WRAP_CONTENT.
            if (type != 2) {
                height = Math.round(activity.getResources().getDisplayMetrics().heightPixels / 3 * 2);
            }
        }

        controller.limitNoticeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Type 1 logs the first-time show event; every other type logs the generic tips
                // event.
                if (type == 1) {
                    CommonSdk.getInstance().logEvent(EventIds.FIRST_TIPS_SHOW, true);
                } else {
                    CommonSdk.getInstance().logEvent(EventIds.TIPS_SHOW, true);
                }
            }
        });
        controller.limitNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        if (!controller.limitNoticeDialog.isShowing()) {
            controller.limitNoticeDialog.show();
            // Called after show(), once the window is attached, to set the dialog's width and the
            // chosen height.
            controller.limitNoticeDialog.getWindow().setLayout(width, height);
        }

        // The button is looked up through the dialog, which holds the inflated view after show();
        // a null result leaves the button without a listener.
        View btnSure = controller.limitNoticeDialog.findViewById(R.id.btn_sure);
        if (btnSure != null) {
            btnSure.setOnClickListener(new TimeLimitConfirmListener(this));
        }
    }
}
