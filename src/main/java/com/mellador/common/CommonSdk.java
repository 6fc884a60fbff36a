/*
 * Gathers the SDK's static entry points for privacy consent, real-name status and minors' recharge
 * limits, plus event reporting to Umeng and, by reflection, to a stat module. Age comes from the
 * stored ID number and the server date. rechargeConfirm checks that age against single and monthly
 * caps, and rechargeSuccess adds each paid amount to a month-keyed total that getMonthlyRecharge
 * reads back. Refusals appear in one reused dialog on the cached activity. A static OtherConfig
 * set through setOtherConfig supplies the privacy links, and defaults are used when it is absent.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.mellador.common.activity.BrowserActivity;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.IdCardUtils;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.ServerTime;
import com.mellador.common.utils.SharedStorage;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonSdk {

    private CommonSdkCallback callback;
    /**
     * 当前版本
     */
    public String getSdkVersion() {
        // This is the same literal as BuildConfig.VERSION_NAME but is not read from it, so both
        // must be changed together.
        return "1.3.2.1.1";
    }

    private static final class CommonSdkHolder {
        private static final CommonSdk sdkInstance = new CommonSdk();
    }

    public static CommonSdk getInstance() {
        return CommonSdkHolder.sdkInstance;
    }

    private CommonSdk() {
    }

    /**
     * 其他配置
     */
    private static OtherConfig otherConfig;

    public static void showPrivacy() {
        // With no OtherConfig set, fixed default privacy and terms links are passed instead.
        if (otherConfig != null) {
            showPrivacy(otherConfig.privacyLink, otherConfig.termsLink);
        } else {
            showPrivacy("http://company.example/#/privacy_nt", "http://company.example/#/terms_nt");
        }
    }

    public static void showPrivacy(String privacyLink, String agreementLink) {
        WonderSdkLauncher.getInstance().showPrivacy(privacyLink, agreementLink);
    }

    public static boolean isPrivacyAccept() {
        try {
            // Any failure while reading storage counts as not accepted.
            return SharedStorage.getBoolean2("PRIVACY_KEY", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否实名认证通过
     */
    public static boolean isUserAuth() {
        return SharedStorage.getBoolean2("REAL_NAME_AUTH", false);
    }

    /**
     * 用户年龄，未实名返回 -1，出错时返回 0
     */
    public static int getUserAge() {
        // Stored value is the ID number; empty means not verified, which gives -1.
        String userCardNo = SharedStorage.getString2("USER_IDENTIFIED", "");
        if (!TextUtils.isEmpty(userCardNo)) {
            int age = 0;
            try {
                // The server date string is parsed as yyyy-MM-dd HH:mm:ss, and only its year and
                // its month and day are used.
                String now = ServerTime.fetchServerDateTimed();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String birthday = IdCardUtils.getBirthday(userCardNo); // 出生日期
                // The birthday is read as a four-digit year followed by month and day.
                int birthYear = Integer.parseInt(birthday.substring(0, 4)); // 出生年份
                int birthMonth = Integer.parseInt(birthday.substring(4)); // 出生月日
                // An empty date gives 0, as on error; without the server the device clock is used.
                if (TextUtils.isEmpty(now)) {
                    return age;
                } else {
                    Date nd = sdf.parse(now);
                    sdf = new SimpleDateFormat("yyyyMMdd");
                    // Month and day are compared as one MMdd number: a birthday of 20100315 gives
                    // 315; on 2024-12-01 currentMonth is 1201 ≥ 315, so age is 14, while on
                    // 2024-03-01 it is 301 < 315 and age is 13.
                    int currentMonth = Integer.parseInt(sdf.format(nd).substring(4));
                    int currentYear = Integer.parseInt(now.split("-")[0]);
                    // 是否已经过了生日月份
                    if (currentMonth >= birthMonth) {
                        age = currentYear - birthYear;
                    } else {
                        age = currentYear - 1 - birthYear;
                    }
                    return age;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This return wins over the one in try and swallows any exception, so a parse
                // failure yields the current value of age, 0.
                return age;
            }
        }
        return -1;
    }

    /**
     * Returns the stored ID number, or an empty string when none is stored or reading fails.
     */
    public static String getUserIdentified() {
        try {
            return SharedStorage.getString2("USER_IDENTIFIED", "");
        } catch (Exception e) {

        }
        return "";
    }

    public static void showAuth() {
        PlayTimeController.getInstance().startAuthActivity(false, false, false);
    }

    /**
     * 充值校验
     * 未满 8 周岁的用户不予充值
     * 8-16 周岁：只允许在一个自然月内消费充值累计不超 200 元，单次充值金额不超过 50 元
     * 16-18 周岁：只允许在一个自然月内消费充值累计不超 400 元，单次充值金额不超过 100 元
     */
    public static boolean rechargeConfirm(int rechargeCount) {
        // Limits are yuan times 100, so rechargeCount must be in hundredths of a yuan: 5000 is the
        // 50 yuan single cap.
        int monthTotalLimit = 0; // 自然月限额
        int singleLimit = 0; // 单次限额
        boolean canBuy = false;
        int age = getUserAge();
        // Unverified users get a toast and false. If neither an activity nor a context is cached,
        // age -1 falls into the under-8 branch below, which also leaves canBuy false.
        if (age < 0) {
            if (ActivityHelper.getCachedActivity() != null) {
                Toast.makeText(ActivityHelper.getCachedActivity(), "请先完成用户实名认证", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (ActivityHelper.getAppContext() != null) {
                Toast.makeText(ActivityHelper.getAppContext(), "请先完成用户实名认证", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // An age of 0 from a failed age lookup also lands here and is refused.
        if (age < 8) {
            showTipsDialog("您未满8周岁，无法充值！");
        } else if (age >= 8 && age < 16) {
            monthTotalLimit = 200 * 100;
            singleLimit = 50 * 100;
        } else if (age >= 16 && age < 18) {
            monthTotalLimit = 400 * 100;
            singleLimit = 100 * 100;
        } else {
            // Users aged 18 and over have no caps, and the monthly check below is skipped for
            // them.
            canBuy = true;
        }
        if (monthTotalLimit > 0) {
            int monthlyRecharge = getMonthlyRecharge();
            int rechargeTotal = monthlyRecharge + rechargeCount;
            // The single cap is tested before the monthly one, so an amount over both shows only
            // the single-payment message. At age 15 with 18000 already paid this month, 2000
            // passes (total 20000), 6000 breaks the single cap and 3000 breaks the monthly cap.
            if (rechargeCount <= singleLimit && rechargeTotal <= monthTotalLimit) {
                canBuy = true;
            } else if (rechargeCount > singleLimit) {
                if (singleLimit == 50 * 100) {
                    showTipsDialog("您未满16周岁，单次充值金额不得超过50元");
                } else if (singleLimit == 100 * 100) {
                    showTipsDialog("您未满18周岁，单次充值金额不得超过100元");
                }
            } else if (monthlyRecharge + rechargeCount > monthTotalLimit) {
                if (monthTotalLimit == 200 * 100) {
                    showTipsDialog("您未满16周岁，每月充值金额累计不得超过200元，未成年账号充值金额已达上限，无法充值");
                } else if (monthTotalLimit == 400 * 100) {
                    showTipsDialog("您未满18周岁，每月充值金额累计不得超过400元，未成年账号充值金额已达上限，无法充值");
                }
            }
        }
        return canBuy;
    }

    /**
     * 提示弹框
     *
     * @param tips
     */
    private static void showTipsDialog(final String tips) {
        // The activity is looked up once on the calling thread; if none is cached, the tip is
        // dropped without notice.
        Activity activity = ActivityHelper.getCachedActivity();
        if (activity == null) {
            return;
        }
        // Dialog work runs on the UI thread, and an activity that is finishing gets no dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                if (activity.isFinishing()) {
                    return;
                }
                TextView tvTips;
                // One static dialog is built on first use and reused while the same activity
                // shows it; another activity gets a new one, as the old window may be gone.
                if (tipsDialog == null || tipsDialog.getOwnerActivity() != activity) {
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_play_time_limit, null);
                    // The shared layout's exit-tips line is hidden. The dialog cannot be cancelled
                    // and closes only through the sure button.
                    dialogView.findViewById(R.id.tv_exit_tips).setVisibility(View.GONE);
                    TextView continueBtn = dialogView.findViewById(R.id.btn_sure);
                    tvTips = dialogView.findViewById(R.id.tv_tips);
                    tipsDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).setView(dialogView).setCancelable(false).create();
                    tipsDialog.setOwnerActivity(activity);
                    continueBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tipsDialog != null) {
                                tipsDialog.dismiss();
                            }
                        }
                    });
                    tipsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    tipsDialog.show();
                } else {
                    tvTips = tipsDialog.findViewById(R.id.tv_tips);
                    if (!tipsDialog.isShowing()) {
                        tipsDialog.show();
                    }
                }
                // The text is set after show, on the view from either the new or the reused
                // dialog; an empty tip keeps the previous text, and HTML tags in tips are
                // rendered.
                if (!TextUtils.isEmpty(tips)) {
                    tvTips.setText(Html.fromHtml(tips));
                }
            }
        });
    }

    /**
     * Adds the amount to this month's total and stores it as yyyyMM_total, e.g. 202412_7500. In a
     * new month getMonthlyRecharge gives 0, so the total restarts from this payment. The month
     * comes from the device clock, not the server time.
     */
    public static void rechargeSuccess(int rechargeCount) {
        int tempTotal = getMonthlyRecharge() + rechargeCount;
        String currentMonth = new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis());
        SharedStorage.putString2("WONDER_SDK_RECHARGE_MONTHLY", currentMonth + "_" + tempTotal);
    }

    /**
     * Returns the stored total only when its month matches the current device month. A missing,
     * stale or malformed value, such as one without an underscore or with a non-numeric total,
     * gives 0.
     */
    private static int getMonthlyRecharge() {
        String rechargeTotal = SharedStorage.getString2("WONDER_SDK_RECHARGE_MONTHLY", "");
        if (!TextUtils.isEmpty(rechargeTotal)) {
            try {
                String month = rechargeTotal.split("_")[0];
                String total = rechargeTotal.split("_")[1];
                String currentMonth = new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis());
                if (month.equals(currentMonth)) {
                    return Integer.parseInt(total);
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 设置日志输出
     */
    public static void setLogEnable(boolean isLogEnable) {
        LogUtils.setEnabled(isLogEnable);
        // 还有 unionsdk 的 Log 类
        try {
            // If the union Log class or its method is not found, the failure is ignored and only
            // LogUtils is changed.
            Class<?> logClass = Class.forName("com.mellador.unionsdk.utils.Log");
            Method setEnable = logClass.getDeclaredMethod("setLogEnable", boolean.class);
            setEnable.invoke(null, isLogEnable);
        } catch (Exception e) {
        }
    }

    /**
     * 友盟统计
     */
    public static void UMEvent(String id, String params) {
        try {
            if (TextUtils.isEmpty(params)) {
                MobclickAgent.onEvent(ActivityHelper.getAppContext(), id);
            } else {
                // params must be a JSON object, and Gson maps its numbers to Double. Invalid JSON
                // is printed and the event is not sent.
                HashMap data = new Gson().fromJson(params, HashMap.class);
                MobclickAgent.onEventObject(ActivityHelper.getAppContext(), id, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPrivacyContentStatic() {
        getInstance().showPrivacyContent();
    }

    protected static void initialize() {
        WonderSdkLauncher.getInstance().reset();
        PlayTimeController.getInstance().release();
    }

    /**
     * 清除实名认证相关信息
     */
    public static void clearAuthInfo() {
        PlayTimeController.getInstance().resetAuthState();
    }

    protected void setOtherConfig(OtherConfig otherConfig) {
        // This is an instance method, but it writes the static field, so the config is shared by
        // showPrivacy and showPrivacyContent.
        this.otherConfig = otherConfig;
    }

    /**
     * bms 统计
     */
    public void bmsStatEvent(String key, String desc, Map<String, ?> params) {
        try {
            // The stat module is looked up by name on each call; if it is absent, the exception is
            // printed and nothing is stored. The target's third parameter is a LinkedHashMap, so
            // params must be one at runtime for invoke to succeed.
            Class<?> statClass = Class.forName("com.mellador.stat.core.StatAgent");
            Method method = statClass.getDeclaredMethod("storeUserActionEvent", String.class, String.class, LinkedHashMap.class);
            method.setAccessible(true);
            method.invoke(null, key, desc, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bmsStatEvent(String key, Map<String, ?> params) {
        try {
            Class<?> statClass = Class.forName("com.mellador.stat.core.StatAgent");
            Method method = statClass.getDeclaredMethod("storeUserActionEvent", String.class, String.class, LinkedHashMap.class);
            method.setAccessible(true);
            // Only keys listed in EventIds.eventIdMap are sent, with the description taken from
            // that map; other keys are dropped without notice.
            if (EventIds.eventIdMap.containsKey(key)) {
                String desc = EventIds.eventIdMap.get(key);
                method.invoke(null, key, desc, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //友盟统计
    public void umengEvent(String key, Map<String, ?> params) {
        // Null or empty params send a plain event; otherwise the map is cast, unchecked, to
        // Map<String, Object>.
        if (params != null && params.size() > 0) {
            MobclickAgent.onEventObject(ActivityHelper.getAppContext(), key, (Map<String, Object>) params);
        } else {
            MobclickAgent.onEvent(ActivityHelper.getAppContext(), key);
        }
    }

    /**
     * 上报事件
     */
    public void logEvent(String eventId, boolean forceSend) {
        logEvent(eventId, forceSend, null);
    }

    //上报事件统计，forceSend 为 true 时同时上报 bms 统计并立即发送
    public void logEvent(String eventId, boolean forceSend, Map<String, ?> params) {
        // Copies params into a LinkedHashMap that keeps their order. Null or empty params leave
        // params2 null, so umengEvent sends a plain event.
        LinkedHashMap<String, Object> params2 = null;
        if (params != null && params.size() > 0) {
            params2 = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                params2.put(entry.getKey(), entry.getValue());
            }
        }
        getInstance().umengEvent(eventId, params2);
        if (forceSend) {
            // Forced events also go to the stat module, after which StatSdk.sendImmediately is
            // called by reflection to flush them. A failure in either step is printed and does not
            // undo the Umeng event already sent.
            getInstance().bmsStatEvent(eventId, params);
            Class<?> statSdk;
            try {
                statSdk = Class.forName("com.mellador.stat.StatSdk");
                Method sendImmediately = statSdk.getDeclaredMethod("sendImmediately");
                sendImmediately.setAccessible(true);
                sendImmediately.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示隐私协议内容
     */
    public void showPrivacyContent() {
        // Posted to the launcher's handler; if no activity is cached when it runs, nothing opens.
        // A missing OtherConfig is replaced by a default one, which then stays in the static
        // field.
        WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ActivityHelper.getCachedActivity() != null) {
                    if (otherConfig == null) {
                        otherConfig = new OtherConfig();
                    }
                    Intent intent = new Intent(ActivityHelper.getCachedActivity(), BrowserActivity.class);
                    intent.putExtra("url", otherConfig.privacyLink);
                    ActivityHelper.getCachedActivity().startActivity(intent);
                }
            }
        });
    }

    /**
     * Shared by all showTipsDialog calls, it keeps the last dialog, and through it that dialog's
     * owner activity, until it is replaced.
     */
    private static AlertDialog tipsDialog;

    /**
     * 通用的回调
     *
     * @param callback
     */
    public void registerCommonCallback(CommonSdkCallback callback) {
        // Only one callback is kept: a new registration replaces the old one, and
        // getCommonSdkCallback returns it, or null if none was registered.
        this.callback = callback;
    }

    /**
     * Daily play time is kept per app, as SharedStorage keeps it.
     */
    public boolean isDailyTimeShared() {
        return false;
    }

    public CommonSdkCallback getCommonSdkCallback() {
        return this.callback;
    }

}
