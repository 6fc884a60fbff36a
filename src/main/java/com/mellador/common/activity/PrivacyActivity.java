/*
 * Shows the privacy-consent dialog as a transparent activity and records the user's choice. Link
 * targets arrive as the PRIVACY_LINK_KEY and TERMS_LINK_KEY intent extras. They become LinkSpans
 * in both the message and the checkbox label, and each span opens BrowserActivity. Confirm works
 * only when the checkbox is ticked: it stores PRIVACY_KEY as true, finishes and calls
 * WonderSdkLauncher.completeInit. Otherwise a Highlight overlay points at the checkbox. Cancel
 * asks for confirmation and can close both this activity and the cached activity, and the back key
 * is swallowed so it cannot dismiss the dialog.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.R;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.ColorClickableSpan;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.SharedStorage;
import com.mellador.common.utils.ViewUtils;
import com.mellador.common.widget.Highlight;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrivacyActivity extends Activity {

    /**
     * Intent extra keys read in onCreate. A missing extra gives a null link, which LinkSpan still
     * passes on to BrowserActivity.
     */
    public static final String PRIVACY_LINK_EXTRA = "PRIVACY_LINK_KEY";
    public static final String TERMS_LINK_EXTRA = "TERMS_LINK_KEY";

    /**
     * setFlags sets DRAWS_SYSTEM_BAR_BACKGROUNDS. TRANSLUCENT_STATUS is in the mask but not the
     * value, so it is cleared, and setStatusBarColor needs both conditions to take effect. Below
     * API 21 nothing changes. backgroundRes must be a color resource id, not a color value.
     */
    public void applyStatusBarColor(int backgroundRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(backgroundRes));
        }
    }

    /**
     * Clickable span that carries one link. Every use in this class passes the same black for both
     * colors.
     */
    public class LinkSpan extends ColorClickableSpan {

        private String linkUrl;

        public LinkSpan(String link, int pressedBgColor, int textColor) {
            super(pressedBgColor, textColor, true);
            linkUrl = link;
        }

        @Override
        public void onClick(View view) {
            // Starts BrowserActivity from the PrivacyActivity instance, not from the clicked
            // view's context, with the link under the url extra.
            Intent intent = new Intent(PrivacyActivity.this, BrowserActivity.class);
            intent.putExtra("url", linkUrl);
            PrivacyActivity.this.startActivity(intent);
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
        // The show event goes to both stat channels, then StatSdk.sendImmediately is invoked
        // reflectively. getDeclaredMethod with setAccessible can reach a non-public method, and
        // any failure is only logged.
        CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_SHOW, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_SHOW, null);
        try {
            Method sendImmediately = Class.forName("com.mellador.stat.StatSdk").getDeclaredMethod("sendImmediately");
            sendImmediately.setAccessible(true);
            sendImmediately.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A transparent window background and status bar leave only the inflated layout drawn over
        // whatever lies behind this activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        applyStatusBarColor(android.R.color.transparent);
        // The width follows the orientation of the activity held by ActivityHelper, not this one.
        // It is 524dp in landscape and 300dp otherwise, which at density 2.0 gives 1048px and
        // 600px. The height is always 300dp.
        if (ActivityHelper.getCachedActivity() != null && ActivityHelper.getCachedActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (524 * this.getResources().getDisplayMetrics().density);
        } else {
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (300 * this.getResources().getDisplayMetrics().density);
        }
        findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (300 * this.getResources().getDisplayMetrics().density);
        TextView msgView;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            msgView = findViewById(R.id.msg);
            msgView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        String privacyLink = getIntent().getStringExtra(PRIVACY_LINK_EXTRA);
        String termsLink = getIntent().getStringExtra(TERMS_LINK_EXTRA);
        // The message is assembled as default text, terms link, separator, privacy link and
        // closing sentence. Appending a SpannableString to the builder keeps its span at the new
        // offset.
        String defaultMsg = "我们非常重视您的隐私和个人信息保护，本产品需要获取读写设备储存（用于读取和写入产品内容）、读取手机状态信息（用于获取IMEI码来记录产品内容进度），经过您的同意才会在实现对应功能或服务时使用。\n详细信息请查看";
        String splitStr = "和";
        String defaultEnd = "，您同意并接受全部条款后方可体验本产品。\n";
        String termsTitle = "用户协议";
        String privacyTitle = "隐私政策";
        // Each span starts at 0 and ends at 4, which covers the whole four-character title.
        SpannableString termsString = new SpannableString(termsTitle);
        SpannableString privacyString = new SpannableString(privacyTitle);
        termsString.setSpan(new LinkSpan(termsLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, termsTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyString.setSpan(new LinkSpan(privacyLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, termsTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(defaultMsg);
        builder.append(termsString);
        builder.append(splitStr);
        builder.append(privacyString);
        builder.append(defaultEnd);

        // Declared final so the confirm listener reads its checked state at click time.
        final CheckBox checkBox = findViewById(R.id.cb_privacy);
        findViewById(R.id.union_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Map<String, String> params = new LinkedHashMap<>();
                    // The bms event uses the key tab1 and the umeng event uses tab, both with the
                    // same label. LinkedHashMap keeps insertion order.
                    params.put("tab1", "取消");
                    CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", params);
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("tab", "取消");
                    CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, map);
                    // The confirmation dialog cannot be cancelled. Only its negative button
                    // finishes this activity and the activity held by ActivityHelper.
                    new AlertDialog.Builder(PrivacyActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle("提示")
                            .setMessage("您确定要拒绝吗？拒绝后无法进入游戏！")
                            .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only closes the confirmation. The privacy dialog stays open
                                    // for another choice.
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finishes this activity first, then the activity cached in
                                    // ActivityHelper if one is held.
                                    PrivacyActivity.this.finish();
                                    if (ActivityHelper.getCachedActivity() != null) {
                                        ActivityHelper.getCachedActivity().finish();
                                    }
                                }
                            }).setCancelable(false).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("tab1", "确定");
                CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", params);
                Map<String, String> map = new LinkedHashMap<>();
                map.put("tab", "确定");
                CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, map);
                // Consent is saved before completeInit runs, so any later read of PRIVACY_KEY sees
                // true.
                if (checkBox.isChecked()) {
                    SharedStorage.putBoolean2("PRIVACY_KEY", true);
                    PrivacyActivity.this.finish();
                    WonderSdkLauncher.getInstance().completeInit();
                } else {
                    // An unticked box stores nothing and keeps the dialog open. The overlay is
                    // shown instead.
                    showPrivacyHighlight();
                }
            }
        });

        // The label wraps each title in 《》, so each span covers six characters, e.g. index 0 to 6
        // for the terms title.
        String termsCheck = "《" + termsTitle + "》";
        String privacyCheck = "《" + privacyTitle + "》";
        SpannableString termsStringCheck = new SpannableString(termsCheck);
        SpannableString privacyStringCheck = new SpannableString(privacyCheck);
        termsStringCheck.setSpan(new LinkSpan(termsLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, termsCheck.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyStringCheck.setSpan(new LinkSpan(privacyLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, privacyCheck.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("我已仔细阅读");
        sb.append(termsStringCheck);
        sb.append("和");
        sb.append(privacyStringCheck);
        checkBox.setText(sb);
        // LinkMovementMethod makes the label's spans clickable. The touch listener below decides
        // whether a tap also toggles the box.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        // Consume link clicks so tapping a link does not also toggle the checkbox
        checkBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    MovementMethod movementMethod = textView.getMovementMethod();
                    if ((movementMethod != null) && (textView.getText() instanceof Spannable)) {
                        // Only ACTION_UP is checked. If the movement method handled a link, the
                        // event becomes ACTION_CANCEL before false is returned, so CheckBox's own
                        // handling sees a cancel and does not toggle.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (movementMethod.onTouchEvent(textView, (Spannable) textView.getText(), motionEvent)) {
                                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                    }
                }
                return false;
            }
        });
        // The assembled message is shown with LinkMovementMethod so both title spans respond to
        // taps.
        msgView = findViewById(R.id.msg);
        msgView.setText(builder);
        msgView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Covers act_root with a full-size Highlight around the checkbox. Tapping it removes the
     * overlay and ticks the box, and the user must press confirm again. Errors are only logged.
     */
    private void showPrivacyHighlight() {
        try {
            FrameLayout actRoot = PrivacyActivity.this.findViewById(R.id.act_root);
            View target = PrivacyActivity.this.findViewById(R.id.cb_privacy);
            // The rect must be in act_root coordinates because the overlay is added to act_root
            // and fills it.
            RectF rectF = new RectF(ViewUtils.getRelativeHitRect(actRoot, target));
            Highlight highlight = new Highlight(PrivacyActivity.this, rectF, new Highlight.OnHighlightClickListener() {
                @Override
                public void onHighlightClick(Highlight hl) {
                    ((FrameLayout) PrivacyActivity.this.findViewById(R.id.act_root)).removeView(hl);
                    ((CheckBox) PrivacyActivity.this.findViewById(R.id.cb_privacy)).setChecked(true);
                }
            });
            highlight.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ((FrameLayout) PrivacyActivity.this.findViewById(R.id.act_root)).addView(highlight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This empty override and the onKeyDown check below keep the back key from closing the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back on ACTION_DOWN. Every other key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
