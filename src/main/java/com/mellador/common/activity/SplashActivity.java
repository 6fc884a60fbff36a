/*
 * Gates entry to the game behind a privacy consent screen. When the stored PRIVACY_KEY flag is
 * true, onCreate launches the configured game entry activity at once. Otherwise it shows the
 * consent screen, using links from ConfigManager's async load when a union app id exists, or
 * OtherConfig defaults when it does not. Confirming stores the flag and launches the game entry.
 * Cancelling goes through CancelClickListener and DialogCancelListener, and the back key is
 * swallowed so consent cannot be bypassed.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.text.TextUtils;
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
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.utils.ColorClickableSpan;
import com.mellador.common.utils.ConfigManager;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.SharedStorage;
import com.mellador.common.utils.EventIds;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class SplashActivity extends Activity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is not the root of its task, it finishes without showing anything,
        // which leaves an already running task as it is.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // The flag is set to true only by the confirm button below, so any later launch after
        // consent skips the dialog entirely.
        boolean privacy = SharedStorage.getBoolean2("PRIVACY_KEY", false);
        if (privacy) {
            launchGameEntry();
        } else if (!TextUtils.isEmpty(ConfigManager.getInstance().getUnionAppId())) {
            ConfigManager.getInstance().loadConfig(new ConfigReadyCallback(this));
        } else {
            // With no config URL the consent shows with the default links.
            OtherConfig defaults = new OtherConfig();
            showPrivacyDialog(defaults.privacyLink, defaults.termsLink);
        }

    }

    /**
     * Called either straight from onCreate or from ConfigReadyRunnable on the UI thread, so it
     * must run after onCreate's super call.
     */
    final void showPrivacyDialog(final String privacyUrl, final String termsUrl) {
        setContentView(R.layout.dlg_privacy);
        CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_SHOW, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_SHOW, null);
        try {
            // The stat SDK is reached by reflection so that the show event is flushed immediately
            // when that class is present; if it is absent, the exception is printed and the screen
            // still builds.
            Class<?> cls = Class.forName("com.mellador.stat.StatSdk");
            Method method = cls.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setStatusBarColor(android.R.color.transparent);

        if (SplashActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//如果是横屏
            // Sizes are given in dp and converted with the density. For example, at density 2.0
            // the landscape wrapper is 524×300 dp, which becomes 1048×600 px, and the portrait
            // height of 500 dp becomes 1000 px.
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (524 * getResources().getDisplayMetrics().density);
            findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (300 * getResources().getDisplayMetrics().density);
        } else {
            //设置mFlWrapper的高度
            findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (500 * getResources().getDisplayMetrics().density);
        }

        //用户协议
        SpannableString termsSpan = new SpannableString("《用户协议》");
        // The span covers indices 0–6, the whole six-character bracketed title. Keep the end index
        // in step with the text. Pressed background and text colours are both black.
        termsSpan.setSpan(new BrowserLinkSpan(termsUrl, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //隐私政策
        SpannableString privacySpan = new SpannableString("《隐私政策》");
        // Each span opens BrowserActivity with its own link, so the terms and privacy titles lead
        // to termsUrl and privacyUrl respectively.
        privacySpan.setSpan(new BrowserLinkSpan(privacyUrl, Color.parseColor("#000000"),Color.parseColor("#000000")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The spans are appended between the two hint texts, and the spans travel with them, so
        // the titles stay clickable inside the full message.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String hint1 = "欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解";
        String hint2 = "各条款，了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权力的相关条款及争议解决方式，司法管辖等内容。我们将严格遵守相关法律法规和隐私政策以保护您的个人隐私。\n为确保您的游戏体验，我们会向您申请以下必要权限，您可选择同意或者拒绝，拒绝可能会导致无法进入本游戏。同时，我们会根据本游戏中相关功能的具体需要向您申请非必要的权限，您可选择同意或者拒绝，拒绝可能会导致部分游戏体验异常。其中必要权限包括：\n设备权限(必要)：读取唯一设备标识(AndroidID、mac)，生成帐号、保存和恢复游戏数据，识别异常状态以及保障网络及运营安全。\n存储权限(必要)：访问您的存储空间，以便使您可以下载并保存内容、图片存储及上传、个人设置信息缓存读写、系统及日志文件创建。";

        builder.append(hint1);
        builder.append(termsSpan);
        builder.append("和");
        builder.append(privacySpan);
        builder.append(hint2);

        //取消按钮
        findViewById(R.id.union_btn_cancel).setOnClickListener(new CancelClickListener(this));
        //确认按钮
        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkedHashMap<String, Object> mapbms = new LinkedHashMap<>();
                mapbms.put("tab1", "确定");
                CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", mapbms);
                LinkedHashMap<String, Object> mapUmeng = new LinkedHashMap<>();
                mapUmeng.put("tab", "确定");
                CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, mapUmeng);

                // The flag is stored before launching, so consent is already persisted even if the
                // launch fails or throws.
                SharedStorage.putBoolean2("PRIVACY_KEY", true);
                launchGameEntry();
            }
        });

        TextView textView = findViewById(R.id.msg);
        textView.setText(builder);
        // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
            try {
                ApplicationInfo appInfo = getPackageManager()
                        .getApplicationInfo(getPackageName(),
                                PackageManager.GET_META_DATA);
                //PRIVACY_BUTTON 配置为HORIZONTAL时，按钮横向排列
                if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey("PRIVACY_BUTTON")) {
                    String privacyButton = appInfo.metaData.getString("PRIVACY_BUTTON");
                    if(privacyButton.equalsIgnoreCase("HORIZONTAL")){
                        LinearLayout lyButton = findViewById(R.id.ll_bottom_btn);
                        lyButton.setOrientation(LinearLayout.HORIZONTAL);
                        TextView tvCancel = findViewById(R.id.union_btn_cancel);
                        tvCancel.setBackground(getResources().getDrawable(R.drawable.btn_white_bg));
                        tvCancel.setPadding(0,0,0,0);
                        TextView tvConfirm = findViewById(R.id.union_btn_sure);
                        int width = (int) (75 * getResources().getDisplayMetrics().density);
                        int height = (int) (35 * getResources().getDisplayMetrics().density);
                        // One params instance is shared by both buttons so they get equal size.
                        // For example, at density 3.0 each is 225×105 px with 45 px side margins.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                width, height);
                        params.topMargin = 0;
                        params.bottomMargin = (int) (1 * getResources().getDisplayMetrics().density);
                        params.leftMargin = (int) (15 * getResources().getDisplayMetrics().density);
                        params.rightMargin = (int) (15 * getResources().getDisplayMetrics().density);
                        tvConfirm.setLayoutParams(params);
                        tvCancel.setLayoutParams(params);
                    }
                }
            }catch (Exception e){}

    }

    /**
     * 启动游戏那Activity入口
     */
    private void launchGameEntry() {
        //获取游戏入口Activity类名
        String gameEntry = ActivityHelper.getGameEntryActivity(this);
        // An empty entry name is treated as a configuration error and throws, which crashes the
        // splash rather than leaving a dead screen.
        if (!TextUtils.isEmpty(gameEntry)) {
            try {
                Intent intent = new Intent();
                ComponentName cmp = new ComponentName(SplashActivity.this, gameEntry);
                intent.setComponent(cmp);
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition override is applied after startActivity and again after
                    // finish, so neither the opening nor the closing animation plays.
                    overridePendingTransition(0, 0);
                }
                finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    overridePendingTransition(0, 0);
                }
            } catch (ActivityNotFoundException e) {
                // If the class name does not resolve, a toast is shown and the splash stays open
                // instead of finishing.
                Toast.makeText(SplashActivity.this, "未找到Activity，请确认包名类名是否正确", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("GAME_ENTRY为空，请检查GAME_ENTRY配置");
        }
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarColor(int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The mask covers both flags while the value sets only the first one, so
            // FLAG_TRANSLUCENT_STATUS is cleared. setStatusBarColor needs exactly this state to
            // take effect. Below Lollipop the method does nothing.
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int color = this.getResources().getColor(colorResId);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Declared as an inner class so onClick can start the browser from this activity. The two
     * colour arguments go to ColorClickableSpan along with true.
     */
    public class BrowserLinkSpan extends ColorClickableSpan {

        private String url;

        public BrowserLinkSpan(String url, int pressedBgColor, int textColor) {
            super(pressedBgColor, textColor, true);
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SplashActivity.this, BrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    //屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key's down event keeps back presses from closing the consent screen;
        // other keys and actions go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The empty override also stops back navigation on paths that call onBackPressed directly.
     */
    @Override
    public void onBackPressed() {
    }
}
