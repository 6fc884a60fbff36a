/*
 * Builds and shows the blocking dialog telling a minor that play is not allowed, either because of
 * the curfew or because the daily time limit is reached. The dialog is stored in the controller's
 * limitReachedDialog. startCountdown checks it so the countdown is not resumed while it is up, and
 * LimitReachedExitListener dismisses it when the user confirms. The message is chosen from the
 * curfew and threeHours flags and rendered as HTML after the dialog is shown.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellador.common.utils.EventIds;

class LimitReachedDialogTask implements Runnable {
    final PlayTimeController controller;
    final Activity activity;
    final boolean curfew;
    final boolean threeHours;

    LimitReachedDialogTask(PlayTimeController controller, Activity activity, boolean curfewFlag, boolean isThreeHour) {
        this.controller = controller;
        this.activity = activity;
        this.curfew = curfewFlag;
        this.threeHours = isThreeHour;
    }

    @Override
    public void run() {
        // Skipped when there is no activity or it is finishing, since the dialog would have no
        // usable window.
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dlg_play_time_limit, null);
        TextView tvSure = dialogView.findViewById(R.id.btn_sure);
        //用于给限制提示添加html显示文字样式
        TextView tvTips = dialogView.findViewById(R.id.tv_tips);

        // 屏幕横竖屏
        // 弹框默认竖屏宽度
        int width = Math.round(293 * activity.getResources().getDisplayMetrics().density);

        // Widths are in dp and converted with the display density. On a density-3.0 screen,
        // portrait gives 293 * 3 = 879 px and landscape 500 * 3 = 1500 px. Landscape also fixes
        // the scroll area at 140 dp so the dialog fits the shorter screen.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 弹框横屏宽度
            width = Math.round(500 * activity.getResources().getDisplayMetrics().density);
            // 内容高度为固定高度
            dialogView.findViewById(R.id.sv_wrapper).getLayoutParams().height = Math.round(140 * activity.getResources().getDisplayMetrics().density);
        }
        // The width goes on the wrapper view's layout params before the dialog is created from the
        // view.
        dialogView.findViewById(R.id.dlg_wrapper).getLayoutParams().width = width;
        // Not cancelable, so the only way out is the confirm button, which finishes the
        // activities.
        controller.limitReachedDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        // The exit listener reads this task's controller and activity when clicked.
        tvSure.setOnClickListener(new LimitReachedExitListener(this));

        controller.limitReachedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                CommonSdk.getInstance().logEvent(EventIds.LIMIT_SHOW, true);
            }
        });
        controller.limitReachedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        controller.limitReachedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The text is set after show() into the already inflated view, so the showing dialog
        // updates in place.
        controller.limitReachedDialog.show();

        String tipsStr;
        // The curfew case uses a fixed notice about the allowed weekend and holiday hour.
        // Otherwise the daily-limit message names 90 minutes, or 180 minutes when threeHours is
        // set, with that amount in red.
        if (curfew) {
            tipsStr = "根据国家新闻出版署发布的《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，"
                    + "仅在周五、周六、周日和法定节假日每日的20时至21时向未成年人提供1小时服务。";
        } else {
            String time = "90分钟";
            if (threeHours) {
                time = "180分钟";
            }
            tipsStr = "<font color='#000000'>【健康系统】根据未成年人保护计划，您今天游戏时长已达到</font><font color='#FF2D17'>" + time
                    + "。</font><br/><font color='#000000'>建议您合理安排时间，劳逸结合。</font>";
        }
        if (!TextUtils.isEmpty(tipsStr)) {
            // Html.fromHtml turns the font colors and the br tag into styled text for the
            // TextView.
            tvTips.setText(Html.fromHtml(tipsStr));
        }
    }
}
