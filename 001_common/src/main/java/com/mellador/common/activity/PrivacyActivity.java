package com.mellador.common.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.ColorClickableSpan;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.SharedStorage;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Consent screen. Agreeing stores PRIVACY_KEY and calls completeInit. Cancelling twice finishes
 * this screen and the cached host activity. Back is swallowed.
 */
public class PrivacyActivity extends BaseActivity {

    public static final String privacyLinkKey = "PRIVACY_LINK_KEY";
    public static final String termsLinkKey = "TERMS_LINK_KEY";

    /**
     * A click opens BrowserActivity with this span's url. A null url makes that screen show
     * nothing.
     */
    public class LinkSpan extends ColorClickableSpan {

        private String url;

        public LinkSpan(String url, int normalColor, int pressedColor) {
            super(normalColor, pressedColor, true);
            this.url = url;
        }


        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PrivacyActivity.this, BrowserActivity.class);
            intent.putExtra("url", url);
            PrivacyActivity.this.startActivity(intent);

        }
    }

    /**
     * Same flag handling as AuthActivity: translucent status is cleared so the colour applies, on
     * API 21 and later only.
     */
    public void applyStatusBarColor( int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(colorRes));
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
        //隐私协议打开日志
        CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_SHOW, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_SHOW, null);
        try {
            // StatSdk is reached by reflection, so it is needed only at run time. If it is absent,
            // the exception is logged and the screen carries on.
            Class<?> clazz = Class.forName("com.mellador.stat.StatSdk");
            Method sendImmediately = clazz.getDeclaredMethod("sendImmediately");
            sendImmediately.setAccessible(true);
            // This is a static call (null receiver), made right after the show events above are
            // recorded.
            sendImmediately.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        applyStatusBarColor(android.R.color.transparent);
        // Orientation comes from the host activity's configuration, not this one's. Only landscape
        // widens the wrapper, to 524 dp (1048 px at density 2).
        if (ActivityHelper.getCachedActivity() != null) {
            Configuration configuration = ActivityHelper.getCachedActivity().getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (524 * getResources().getDisplayMetrics().density);
            }
        }
        // The height is fixed at 300 dp in every orientation.
        findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (300 * getResources().getDisplayMetrics().density);

        String privacyUrl = getIntent().getStringExtra(privacyLinkKey);
        String agreementUrl = getIntent().getStringExtra(termsLinkKey);


        SpannableString linkAgreement = new SpannableString("《用户协议》");
        // The span covers the whole bracketed title. Both colours are black, so pressing does not
        // change the colour.
        linkAgreement.setSpan(new LinkSpan(agreementUrl,Color.parseColor("#000000"),Color.parseColor("#000000")), 0, "《用户协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString linkPrivacy = new SpannableString("《隐私政策》");
        linkPrivacy.setSpan(new LinkSpan(privacyUrl,Color.parseColor("#000000"),Color.parseColor("#000000")), 0, "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder privacyMsg = new SpannableStringBuilder();
        privacyMsg.append("欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解");
        privacyMsg.append(linkAgreement);
        privacyMsg.append("和");
        privacyMsg.append(linkPrivacy);
        privacyMsg.append("各条款，了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权力的相关条款及争议解决方式，司法管辖等内容。我们将严格遵守相关法律法规和隐私政策以保护您的个人隐私。\n" +
                "为确保您的游戏体验，我们会向您申请以下必要权限，您可选择同意或者拒绝，拒绝可能会导致无法进入本游戏。同时，我们会根据本游戏中相关功能的具体需要向您申请非必要的权限，您可选择同意或者拒绝，拒绝可能会导致部分游戏体验异常。" +
                "其中必要权限包括：\n" +
                "设备权限(必要)：读取唯一设备标识(AndroidID、mac)，生成帐号、保存和恢复游戏数据，识别异常状态以及保障网络及运营安全。\n" +
                "存储权限(必要)：访问您的存储空间，以便使您可以下载并保存内容、图片存储及上传、个人设置信息缓存读写、系统及日志文件创建。");



        // Both presses are logged. The first only shows a toast. The second finishes this screen
        // and the cached host activity.
        findViewById(R.id.union_btn_cancel).setOnClickListener(v -> {
            try {
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                linkedHashMap.put("tab1", "取消");
                CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", linkedHashMap);
                LinkedHashMap statMap = new LinkedHashMap();
                statMap.put("tab", "取消");
                CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, statMap);
                if (!warningShown) {
                    Toast.makeText(PrivacyActivity.this, "需同意才能进入游戏", Toast.LENGTH_LONG).show();
                    warningShown = true;
                }else {
                    finish();
                    ActivityHelper.getCachedActivity().finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.union_btn_sure).setOnClickListener(view -> {

            //隐私协议点击同意统计日志
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            linkedHashMap.put("tab1", "确定");
            CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", linkedHashMap);
            LinkedHashMap statMap = new LinkedHashMap();
            statMap.put("tab", "确定");
            CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, statMap);


            // This is stored before finish and completeInit, so the flag is already set when init
            // continues.
            SharedStorage.putBoolean2("PRIVACY_KEY", true);

            finish();
            WonderSdkLauncher.getInstance().completeInit();
        });
        TextView msg = findViewById(R.id.msg);
        msg.setText(privacyMsg);
        // The LinkSpan clicks fire only with a link movement method.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // PRIVACY_BUTTON manifest meta-data equal to HORIZONTAL (any case) lays the buttons
            // side by side. Any other value, or a failure, keeps the layout default.
            if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey("PRIVACY_BUTTON")) {
                String value = appInfo.metaData.getString("PRIVACY_BUTTON");
                if (value.equalsIgnoreCase("HORIZONTAL")) {
                    ((LinearLayout) findViewById(R.id.ll_bottom_btn)).setOrientation(LinearLayout.HORIZONTAL);
                    TextView cancel = findViewById(R.id.union_btn_cancel);
                    cancel.setBackground(getResources().getDrawable(R.drawable.btn_white_bg));
                    cancel.setPadding(0, 0, 0, 0);
                    TextView confirm = findViewById(R.id.union_btn_sure);
                    int confirmWidth = (int) (getResources().getDisplayMetrics().density * 75);
                    // These are 75 x 35 dp, e.g. 225 x 105 px at density 3.
                    int confirmHeight = (int) (getResources().getDisplayMetrics().density * 35);

                    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(confirmWidth, confirmHeight);
                    cancelParams.topMargin = 0;
                    cancelParams.bottomMargin =  ((int) (1 * getResources().getDisplayMetrics().density));
                    cancelParams.leftMargin = ((int) (15 * getResources().getDisplayMetrics().density));
                    cancelParams.rightMargin = ((int) (15 * getResources().getDisplayMetrics().density));
                    // Both buttons share one LayoutParams instance, so any change to it affects
                    // both.
                    confirm.setLayoutParams(cancelParams);
                    cancel.setLayoutParams(cancelParams);
                }
            }
        } catch (Exception e) {
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用返回按键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * This is per instance and is not saved in savedInstanceState.
     */
    private boolean warningShown = false;
}
