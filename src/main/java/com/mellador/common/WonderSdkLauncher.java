/*
 * Drives SDK startup as a process-wide singleton: startAuth records the entry activity and, when
 * the network is up, start loads remote config once. The config callback sets PlayTimeController
 * flags and initializes the union SDK, falling back to StatSdk. It then sends install and config
 * stats and either shows the privacy screen or calls completeInit. completeInit initializes
 * StatSdk, marks SDK_INITED, finishes Umeng and runs the permission check, which may call
 * startGameFlow directly or launch RequestActivity. startGameFlow and onRelaunch gate on real-name
 * auth before starting ads and the enter-game report.
 */
package com.mellador.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.ConfigManager;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.InitStage;
import com.mellador.common.utils.LoadingDialogManager;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.SharedStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WonderSdkLauncher {
    /**
     * It is bound to the main looper, so the timeout, privacy check and ad init all run on the UI
     * thread.
     */
    private Handler mainHandler;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object, and reset
     * clears it so the next call builds a fresh launcher.
     */
    private volatile static WonderSdkLauncher instance;
    /**
     * Guards start so that config is requested once per instance; it is set only after
     * requestConfig returns without throwing.
     */
    private boolean initialized = false;

    private WonderSdkLauncher() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static WonderSdkLauncher getInstance() {
        if (instance == null) {
            synchronized (WonderSdkLauncher.class) {
                if (instance == null) {
                    instance = new WonderSdkLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Posted 3000 ms ahead by requestConfig; if config has not arrived by then, it opens a loading
     * screen over the cached activity, and it does nothing when no activity is cached.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (ActivityHelper.getCachedActivity() != null)
                ActivityHelper.getCachedActivity().startActivity(AuthDialogActivity.newLoadingIntent(ActivityHelper.getCachedActivity()));
        }
    };

    private synchronized void requestConfig() {
        // The timer is armed before loadConfig so a slow load shows loading, and the callback
        // removes it; if the callback never fires, the timeout runs once.
        getHandler().postDelayed(timeoutTask, 3000);
        ConfigManager.getInstance().loadConfig(new ConfigCallback() {
            @Override
            public void onConfigLoaded(OtherConfig otherConfig) {
                getHandler().removeCallbacks(timeoutTask);
                // Server flags use 1 for on, and any other value counts as off.
                PlayTimeController.getInstance().setFormalInterface(otherConfig.apiAuth == 1);
                PlayTimeController.getInstance().setShowSkipButton(otherConfig.skipAuth == 1);
                String unionAppId = ConfigManager.getInstance().readUnionConfig();
                // The readUnionConfig string doubles as the union app id, and initThirdParty
                // continues to the privacy or completeInit step through its finally block.
                initThirdParty(unionAppId, otherConfig);
                LogUtils.setEnabled(false);
            }
        });
    }

    /**
     * When UnionSdkUtils exists, it calls init with the config string and then initStat; otherwise
     * it calls StatSdk.preInit. Example: a statInterval of 0 or less becomes 40, while 60 stays
     * 60.
     */
    private void initThirdParty(String unionAppId, OtherConfig otherConfig) {
        try {
            CommonSdk.getInstance().setOtherConfig(otherConfig);
            Class clz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
            Method init = clz.getMethod("init", String.class);
            init.invoke(null, unionAppId);
            Method initStat = clz.getMethod("initStat", int.class);
            initStat.invoke(null, otherConfig.statInterval > 0 ? otherConfig.statInterval : 40);
        } catch (ClassNotFoundException cne) {
            try {
                Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
                Method preInit = statSdkClass.getMethod("preInit", Context.class, int.class);
                preInit.invoke(null, ActivityHelper.getAppContext(), otherConfig.statInterval > 0 ? otherConfig.statInterval : 40);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        } finally {
            // Runs on every path out of the try, so loading is dismissed and startup continues
            // even when SDK init fails.
            LoadingDialogManager.getInstance().dismissLoading();

            /*不存在即首次安装*/
            if (SharedStorage.getBoolean2("WONDER_SDK_INSTALL", true)) {
                CommonSdk.getInstance().umengEvent(EventIds.SDK_INSTALL, null);
                SharedStorage.putBoolean2("WONDER_SDK_INSTALL", false);
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("tab1", ConfigManager.getInstance().getUnionAppId());
            CommonSdk.getInstance().bmsStatEvent("ad_appid", "获取下发配置-广告AppID", params);
            CommonSdk.getInstance().bmsStatEvent(EventIds.CONFIG_SWITCH, "获取下发配置-是否打开隐私协议/实名认证", null);
            if (otherConfig.fromServer == 1) {
                Map<String, String> params2 = new LinkedHashMap<>();
                // Example: realNameAuthOpen 1, apiAuth 0 and skipAuth 1 give tab1 "ON:OFF:ON";
                // this is sent only for config from the server.
                params2.put("tab1", (otherConfig.realNameAuthOpen == 0 ? "OFF:" : "ON:")
                        + (otherConfig.apiAuth == 0 ? "OFF:" : "ON:")
                        + (otherConfig.skipAuth == 0 ? "OFF" : "ON"));
                CommonSdk.getInstance().logEvent(EventIds.CONFIG_STATE, true, params2);
            }
            // When privacyOpen is 1, completeInit is left to showPrivacy, which calls it directly
            // if consent is already stored.
            if (otherConfig.privacyOpen == 1) {
                showPrivacy(otherConfig.privacyLink, otherConfig.termsLink);
            } else {
                completeInit();
            }
        }
    }

    /**
     * Checks four permissions; if all are granted the game flow starts here, otherwise
     * RequestActivity is launched and startGameFlow is not called from this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (list.size() == 0) {
            startGameFlow();
        } else {
            try {
                Intent intent = new Intent(ActivityHelper.getAppContext(), RequestActivity.class);
                // NEW_TASK is required because the intent may be started from the application
                // context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void requestPermissionsIfNeeded() {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(ActivityHelper.getAppContext());
        } else {
            startGameFlow();
        }
    }

    private void proceedAfterInit() {
        requestPermissionsIfNeeded();
    }

    /**
     * An activity is stored only when none is cached, so an earlier cached activity keeps
     * priority; without a network connection, a network-alert screen opens instead of start.
     */
    protected void startAuth(Activity activity) {
        ActivityHelper.getCurrentActivity();
        try {
            Class utilsClz = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method findAct = utilsClz.getMethod("findAct");
            findAct.invoke(null);
        } catch (Exception e) {
        }
        if (ActivityHelper.getCachedActivity() == null) {
            ActivityHelper.setActivity(activity);
            try {
                Class utilsClz = Class.forName("com.mellador.unionsdk.utils.Utils");
                Method setActivity = utilsClz.getMethod("setActivity", Activity.class);
                setActivity.invoke(null, activity);
            } catch (Exception e) {
            }
        }
        if (NetworkMonitor.getInstance().isNetworkAvailable(activity)) {
            start();
        } else {
            activity.startActivity(AuthDialogActivity.newNetworkAlertIntent(activity));
        }
    }

    /**
     * After the first successful requestConfig, later calls return at once; if it throws,
     * initialized stays false, so a later call tries again.
     */
    public void start() {
        try {
            if (initialized) return;
            requestConfig();
            initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Consent is read on the main thread when the task runs; PrivacyActivity receives both links
     * as extras, and otherwise completeInit runs immediately.
     */
    protected void showPrivacy(String privacyUrl, String termsUrl) {
        try {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean privacyAccepted = SharedStorage.getBoolean2("PRIVACY_KEY"
                                , false);
                        if (!privacyAccepted) {
                            Intent intent = new Intent(ActivityHelper.getAppContext(), PrivacyActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("PRIVACY_LINK_KEY", privacyUrl);
                            intent.putExtra("TERMS_LINK_KEY", termsUrl);

                            ActivityHelper.getAppContext().startActivity(intent);
                        } else {
                            completeInit();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order is StatSdk.initInternal, then stage SDK_INITED, Umeng, an immediate StatSdk flush
     * and the permission check; each reflective step fails on its own without stopping the next.
     */
    public void completeInit() {
        //通过反射调用StatSdk的初始化方法
        try {
            Class clz = Class.forName("com.mellador.stat.StatSdk");
            Method method = clz.getMethod("initInternal", Context.class);
            method.invoke(null, ActivityHelper.getAppContext());
        } catch (Exception ex) {
        }

        ActivityHelper.setCurStage(InitStage.SDK_INITED);
        // Umeng is finished only when the application context is a BaseApplication.
        if (ActivityHelper.getAppContext() instanceof BaseApplication) {
            ((BaseApplication) ActivityHelper.getAppContext()).initUmengIfNeeded();
        }
        try {
            Class sdkClz = Class.forName("com.mellador.stat.StatSdk");
            // getDeclaredMethod with setAccessible reaches sendImmediately even when it is not
            // public.
            Method sendImmediately = sdkClz.getDeclaredMethod("sendImmediately");
            sendImmediately.setAccessible(true);
            sendImmediately.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        proceedAfterInit();
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void startGameFlow() {
        // The stage is set before the auth check, so it reads GAME_STARTED even when the flow
        // stops for authentication.
        ActivityHelper.setCurStage(InitStage.GAME_STARTED);
        // With real-name auth on, a true result from checkAuthRequired stops here, so neither ads
        // nor the enter-game report run. Otherwise the timer starts first.
        if (ConfigManager.getInstance().isRealNameAuth()) {
            if (PlayTimeController.getInstance().checkAuthRequired()) {
                return;
            }
            PlayTimeController.getInstance().startCountdown();
        }

        initAdvertising();
        reportFirstEnter();
    }

    public void onGameExit() {
        ActivityHelper.setCurStage(InitStage.GAME_EXITED);
    }

    /**
     * Applies the same auth gate as startGameFlow but marks GAME_RELAUNCHED, and it reports
     * enter-game again, counted as non-first after the first time.
     */
    public void onRelaunch() {
        ActivityHelper.setCurStage(InitStage.GAME_RELAUNCHED);
        if (ConfigManager.getInstance().isRealNameAuth()) {
            if (PlayTimeController.getInstance().checkAuthRequired()) {
                return;
            }
            PlayTimeController.getInstance().startCountdown();
        }

        initAdvertising();
        reportFirstEnter();
    }

    protected void initAdvertising() {
        // Posted to the main thread, it calls UnionSdkUtils.initAdv when present; StatSdk.init
        // runs only when that class is missing.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class clz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method method = clz.getMethod("initAdv");
                    method.invoke(null);
                } catch (ClassNotFoundException cne) {
                    try {
                        Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
                        Method init = statSdkClass.getMethod("init", Context.class);
                        init.invoke(null, ActivityHelper.getAppContext());
                    } catch (Exception ex) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void reportFirstEnter() {
        /*首次进入游戏上报首次，否则上报非首次*/
        if (SharedStorage.getBoolean2("WONDER_SDK_FIRST_ENTER_GAME", true)) {
            // The bms map uses key tab1 and the Umeng map uses key tab; the flag is cleared only
            // after both events have been sent.
            Map<String, String> paramsBms = new LinkedHashMap<>();
            paramsBms.put("tab1", "首次");

            Map<String, String> params = new LinkedHashMap<>();
            params.put("tab", "首次");

            CommonSdk.getInstance().bmsStatEvent(EventIds.ENTER_GAME, "用户进入游戏", paramsBms);
            CommonSdk.getInstance().umengEvent(EventIds.ENTER_GAME, params);
            SharedStorage.putBoolean2("WONDER_SDK_FIRST_ENTER_GAME", false);
        } else {
            Map<String, String> paramsBms = new LinkedHashMap<>();
            paramsBms.put("tab1", "非首次");

            Map<String, String> params = new LinkedHashMap<>();
            params.put("tab", "非首次");

            CommonSdk.getInstance().bmsStatEvent(EventIds.ENTER_GAME, "用户进入游戏", paramsBms);
            CommonSdk.getInstance().umengEvent(EventIds.ENTER_GAME, params);
        }
        //立即发送数据 不等时间间隔
        try {
            Class sdkClz = Class.forName("com.mellador.stat.StatSdk");
            Method sendImmediately = sdkClz.getDeclaredMethod("sendImmediately");
            sendImmediately.setAccessible(true);
            sendImmediately.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops only the static reference and leaves the old instance and its pending handler tasks as
     * they are; the next getInstance starts with initialized false.
     */
    protected void reset() {
        instance = null;
    }
}
