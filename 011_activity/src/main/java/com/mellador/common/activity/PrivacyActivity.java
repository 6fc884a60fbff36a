package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.utils.ColoredClickSpan;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.SpUtils;
import com.mellador.common.utils.ActivityStack;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrivacyActivity extends Activity {

    public static final String privacyLinkKey = "PRIVACY_LINK_KEY";
    public static final String termsLinkKey = "TERMS_LINK_KEY";

    /**
     * Works only on Lollipop and later. The mask includes FLAG_TRANSLUCENT_STATUS but the flags do
     * not, so that flag is cleared. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * setStatusBarColor to take effect.
     */
    public void setStatusBarColor(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(colorId));
        }
    }

    /**
     * Counts the cancel prompts already shown. The first two cancel taps show a prompt; the third
     * closes this screen and the main activity.
     */
    private int cancelCount;

    public class LinkSpan extends ColoredClickSpan {

        private String url;

        public LinkSpan(String url, int textColor, int highlightColor) {
            super(textColor, highlightColor, true);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // The url is passed on as is. It is null when the launching intent lacks the matching
            // extra.
            Intent intent = new Intent(PrivacyActivity.this, BrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy);
        CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_SHOW, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_SHOW,null);
        // StatSdk is looked up by name so this class does not need it at compile time. If it is
        // absent, the exception is caught and only printed.
        try {
            Class clazz   =  Class.forName("com.mellador.stat.StatSdk");
            Method method = clazz.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setStatusBarColor(android.R.color.transparent);

        // 524 dp becomes pixels by density. For example, at density 2.0 the width is 1048 px, and
        // the cast truncates any fraction.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.fl_wrapper).getLayoutParams().width = (int) (524 * getResources().getDisplayMetrics().density);
        }

        findViewById(R.id.fl_wrapper).getLayoutParams().height = (int) (300 * getResources().getDisplayMetrics().density);
        String privacyLink = getIntent().getStringExtra(privacyLinkKey);
        String termsLink = getIntent().getStringExtra(termsLinkKey);
            String aa = "欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解";
            String bb = "和";
            String cc = "各条款，了解我们对于个人信息的处理规则和权限申请的目的，特别提醒您注意前述协议中关于我们免除自身责任，限制您的权力的相关条款及争议解决方式，司法管辖等内容。我们将严格遵守相关法律法规和隐私政策以保护您的个人隐私。\n" +
                    "为确保您的游戏体验，我们会向您申请以下必要权限，您可选择同意或者拒绝，拒绝可能会导致无法进入本游戏。同时，我们会根据本游戏中相关功能的具体需要向您申请非必要的权限，您可选择同意或者拒绝，拒绝可能会导致部分游戏体验异常。其中必要权限包括：\n" +
                    "设备权限(必要)：读取唯一设备标识(AndroidID、mac)，生成帐号、保存和恢复游戏数据，识别异常状态以及保障网络及运营安全。\n" +
                    "存储权限(必要)：访问您的存储空间，以便使您可以下载并保存内容、图片存储及上传、个人设置信息缓存读写、系统及日志文件创建。";

            // 服务协议
            SpannableString ss1 = new SpannableString("《服务协议》");
            ss1.setSpan(new LinkSpan(termsLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 隐私政策
            SpannableString ss2 = new SpannableString("《隐私政策》");
            ss2.setSpan(new LinkSpan(privacyLink, Color.parseColor("#000000"), Color.parseColor("#000000")), 0, 4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The order is intro text, terms link, joiner, privacy link, then the body text.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(aa);
            ssb.append(ss1);
            ssb.append(bb);
            ssb.append(ss2);
            ssb.append(cc);

        findViewById(R.id.union_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The same map is not reused: bmsStat gets key "tab1" and umeng gets key
                    // "tab".
                    if(cancelCount < 2) {
                        Map map = new LinkedHashMap();
                        map.put("tab1", "取消");
                        CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_ACTION, "隐私弹窗操作", map);
                        map = new LinkedHashMap();
                        map.put("tab", "取消");
                        CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_ACTION,map);

                        new AlertDialog.Builder(PrivacyActivity.this, 16974394)
                                .setMessage("您需要同意使用条款和隐私政策才能继续游戏").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create().show();
                        cancelCount++;
                    } else {
                        finish();
                        if(ActivityStack.getMainActivity() != null) {
                            ActivityStack.getMainActivity().finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = new LinkedHashMap();
                map.put("tab1","确定");
                CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_ACTION, "隐私弹窗操作", map);
                map = new LinkedHashMap();
                map.put("tab","确定");
                CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_ACTION,map);

                // The accepted flag is saved before the screen finishes and before onPrivacyAccept
                // runs.
                SpUtils.putBoolean("PRIVACY_KEY", true);
                finish();
                CommonSdk.getInstance().onPrivacyAccept();
            }
        });
        TextView tvMessage = findViewById(R.id.msg);
        tvMessage.setText(ssb);
        // Without LinkMovementMethod, the LinkSpans in the text never receive clicks.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        // Any failure here is swallowed, so the buttons keep the layout from dlg_privacy.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                // The value is matched without regard to case, so "horizontal" also switches the
                // layout.
                if (ai.metaData.containsKey("PRIVACY_BUTTON") && ai.metaData.getString("PRIVACY_BUTTON").equalsIgnoreCase("HORIZONTAL")) {
                    ((LinearLayout)findViewById(R.id.ll_bottom_btn)).setOrientation(LinearLayout.HORIZONTAL);

                    TextView tvCancel = findViewById(R.id.union_btn_cancel);
                    tvCancel.setBackground(getResources().getDrawable(R.drawable.btn_white_bg));
                    tvCancel.setPadding(0, 0, 0, 0);

                    TextView tvSure = findViewById(R.id.union_btn_sure);
                    int getFontWidth = (int)(75*getResources().getDisplayMetrics().density);
                    int getFontHeight = (int)(35*getResources().getDisplayMetrics().density);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(getFontWidth, getFontHeight);
                    llp.topMargin = 0;
                    llp.bottomMargin = (int)(1*getResources().getDisplayMetrics().density);
                    llp.leftMargin = (int)(15*getResources().getDisplayMetrics().density);
                    llp.rightMargin = (int)(15*getResources().getDisplayMetrics().density);

                    // Both buttons share this one params instance: 75x35 dp with 15 dp side
                    // margins.
                    tvSure.setLayoutParams(llp);
                    tvCancel.setLayoutParams(llp);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Left empty so that back cannot dismiss the screen. Only the two buttons close it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This consumes only the ACTION_DOWN of back. Other keys and actions go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This runs instead of onCreate on a handled rotation. The landscape width and the button
     * layout set in onCreate are not recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
