package com.mellador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.utils.EventNames;
import com.mellador.common.utils.SpUtils;
import com.mellador.common.utils.ActivityHolder;
import com.mellador.common.utils.TextLinkSpan;
import com.mellador.common.utils.ViewUtils;
import com.mellador.common.widget.Highlight;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 隐私通知信息弹窗Activity
 *
 */
public class PrivacyActivity extends Activity {

    public static final String privacyLinkKey = "PRIVACY_LINK_KEY";
    public static final String termsLinkKey = "TERMS_LINK_KEY";

    public class UrlSpan extends TextLinkSpan {

        private String url;

        public UrlSpan(String url, int normal, int press) {
            super(normal, press, true);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(PrivacyActivity.this, BrowserActivity.class);
            intent.putExtra("url", url);
            PrivacyActivity.this.startActivity(intent);
        }
    }

    /**
     * 展示隐私引导
     */
    private void showPrivacyHighlight() {
        // Draws a full-screen overlay on the root, marking the checkbox's bounds relative to that
        // root. Any failure, such as a root that is not a FrameLayout, is printed and the overlay
        // is skipped.
        try {
            FrameLayout root = (FrameLayout) findViewById(R.id.act_root);
            View checkBox = findViewById(R.id.cb_privacy);
            RectF targetRect = new RectF(ViewUtils.getRelativeRect(root, checkBox));

            Highlight highlight = new Highlight(this, targetRect, new Highlight.DismissListener() {

                // Dismissing the guide removes the overlay and ticks the checkbox for the user, so
                // the next confirm tap goes on to accept.
                @Override
                public void onDismiss(Highlight view) {
                    FrameLayout root = (FrameLayout) findViewById(R.id.act_root);
                    root.removeView(view);
                    CheckBox checkBox = (CheckBox) findViewById(R.id.cb_privacy);
                    checkBox.setChecked(true);
                }
            });
            highlight.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(highlight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The color argument is a color resource id, not a color value. Nothing changes below API 21.
     * Only FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is in the mask passed to setFlags, so only that bit
     * is changed.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy);

        // 隐私弹窗显示
        CommonSdk.getInstance().bmsStatEvent(EventNames.PRIVACY_DIALOG_SHOW, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(EventNames.PRIVACY_DIALOG_SHOW, null);

        // 使用反射调用StatSdk立即发送统计
        try {
            Class<?> aClass = Class.forName("com.mellador.stat.StatSdk");
            Method method = aClass.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Transparent window background, so only the layout's own card is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        applyStatusBarColor(android.R.color.transparent);
        // Width follows the orientation of the activity ActivityHolder reports as current, not
        // this one. It is 524dp in landscape and 300dp otherwise; height is always 300dp. At
        // density 3.0 that gives 1572px or 900px wide and 900px high.
        if (ActivityHolder.getCurrentActivity() != null &&
                ActivityHolder.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (524 * getResources().getDisplayMetrics().density);
        } else {
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (300 * getResources().getDisplayMetrics().density);
        }
        findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (300 * getResources().getDisplayMetrics().density);

        // LinkMovementMethod, set on the same view below, replaces this. It extends
        // ScrollingMovementMethod, so the message still scrolls.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            TextView textView = findViewById(R.id.msg);
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        // 获取传递参数（隐私协议和用户协议链接）
        String privacyLink = getIntent().getStringExtra(privacyLinkKey);
        String termsLink = getIntent().getStringExtra(termsLinkKey);

        SpannableString termsSpan = new SpannableString("《用户协议》"); // 用户协议
        // The range 0..6 covers all six characters of the bracketed title. Changing the text means
        // changing the end index. Normal and pressed colors are both black.
        termsSpan.setSpan(new UrlSpan(termsLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString privacySpan = new SpannableString("《隐私政策》"); // 隐私政策
        privacySpan.setSpan(new UrlSpan(privacyLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder messageSpanBuilder = new SpannableStringBuilder();
        messageSpanBuilder.append("欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解");
        messageSpanBuilder.append(termsSpan);
        messageSpanBuilder.append("和");
        messageSpanBuilder.append(privacySpan);
        messageSpanBuilder.append("各条款，了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权力的相关条款及争议解决方式，司法管辖等内容。我们将严格遵守相关法律法规和隐私政策以保护您的个人隐私。\n" +
                "为确保您的游戏体验，我们会向您申请以下必要权限，您可选择同意或者拒绝，拒绝可能会导致无法进入本游戏。同时，我们会根据本游戏中相关功能的具体需要向您申请非必要的权限，您可选择同意或者拒绝，拒绝可能会导致部分游戏体验异常。其中必要权限包括：\n" +
                "设备权限(必要)：读取唯一设备标识(AndroidID、mac)，生成帐号、保存和恢复游戏数据，识别异常状态以及保障网络及运营安全。\n" +
                "存储权限(必要)：访问您的存储空间，以便使您可以下载并保存内容、图片存储及上传、个人设置信息缓存读写、系统及日志文件创建。");

        CheckBox checkBox = findViewById(R.id.cb_privacy);
        // A final alias, so the anonymous click listener can read the checkbox.
        final CheckBox chbPrivacy = checkBox;
        findViewById(R.id.union_btn_cancel).setOnClickListener(new CancelClickListener(this));

        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打点确定
                Map<String, String> bmsMap = new LinkedHashMap<>();
                bmsMap.put("tab1", "确定");
                CommonSdk.getInstance().bmsStatEvent(EventNames.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", bmsMap);

                Map<String, String> umengMap = new LinkedHashMap<>();
                umengMap.put("tab", "确定");
                CommonSdk.getInstance().umengEvent(EventNames.PRIVACY_DIALOG_ACTION, umengMap);
                // Acceptance is saved under "PRIVACY_KEY" before finishing and notifying the SDK.
                // An unchecked box shows the guide overlay instead of proceeding.
                if (chbPrivacy.isChecked()) { // 进入游戏
                    SpUtils.putBoolean("PRIVACY_KEY", true);
                    finish();
                    CommonSdk.getInstance().onPrivacyAccept();
                } else {
                    showPrivacyHighlight();
                }
            }
        });

        // New span instances for the checkbox label, so it shares no span objects with the message
        // text.
        SpannableString termsSpan2 = new SpannableString("《用户协议》"); // 用户协议
        termsSpan2.setSpan(new UrlSpan(termsLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString privacySpan2 = new SpannableString("《隐私政策》"); // 隐私政策
        privacySpan2.setSpan(new UrlSpan(privacyLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder cbSpanBuilder = new SpannableStringBuilder();
        cbSpanBuilder.append("我已仔细阅读");
        cbSpanBuilder.append(termsSpan2);
        cbSpanBuilder.append("和");
        cbSpanBuilder.append(privacySpan2);
        checkBox.setText(cbSpanBuilder);
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        // On ACTION_UP, a tap the movement method handles (a link) is rewritten to ACTION_CANCEL,
        // so opening a link does not toggle the checkbox. Returning false keeps normal checkbox
        // handling for all other touches.
        checkBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof TextView) {
                    TextView widget = (TextView) v;
                    MovementMethod method = widget.getMovementMethod();
                    if (method != null && widget.getText() instanceof Spannable) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (method.onTouchEvent(widget, (Spannable) widget.getText(), event)) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                    }
                }
                return false;
            }
        });

        TextView textView = findViewById(R.id.msg);
        textView.setText(messageSpanBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Back never dismisses the dialog. Leaving is only possible through the confirm or cancel
     * buttons.
     */
    @Override
    public void onBackPressed() {
        // 目前设置为无法通过后退按钮取消显示
    }

    /**
     * Consuming the back key's ACTION_DOWN here also blocks the default back handling. Other keys
     * and actions go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;  // 消费返回键按下事件，阻止返回结束Activity行为
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
