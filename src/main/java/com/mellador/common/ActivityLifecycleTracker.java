/*
 * Listens to lifecycle events for every activity in the application, but acts only on the game
 * entry activity reported by ActivityHelper, and only when the app runs in the process recorded at
 * construction. Construction reads the stored privacy flag and starts Umeng: a full init when
 * consent is stored, otherwise only preInit, which ensureUmengInit can complete later. When the
 * entry activity is created, it sets the play-time clock mode, wraps the window callback and hands
 * off to WonderSdkLauncher.startAuth. Resume and pause start and stop the play-time countdown and
 * forward to StatSdk by reflection, and destroy releases the union and stat SDKs.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.BackKeyInterceptor;
import com.mellador.common.utils.ConfigManager;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class ActivityLifecycleTracker implements Application
        .ActivityLifecycleCallbacks{
    private Context appContext;
    private String logTag = "";

    /**
     * 作用：用以保存注册ActivityLifecycleCallbacks时该进程的包名
     */
    private String ownPackageName;

    /**
     * 作用：用以保存游戏入口Activity的类名
     */
    private String mainActivityName;

    /**
     * Set only after a full UMConfigure.init, so a preInit alone leaves it false and
     * ensureUmengInit can still finish the init once.
     */
    private boolean umengInited = false;

    public ActivityLifecycleTracker(Context context) {
        // This is compared with appContext.getPackageName() throughout, and Umeng, auth and
        // cleanup run only when the two match, that is, in the app's main process.
        this.ownPackageName = ActivityHelper.getProcessName(context);
        this.mainActivityName = ActivityHelper.getGameEntryActivity(context);
        // Must be assigned before initUmeng below, which reads the package name and manifest
        // through it.
        this.appContext = context;
        // The flag is false until consent has been stored under PRIVACY_KEY, which limits the
        // constructor to a Umeng preInit.
        boolean privacyAccepted = SharedStorage.getBoolean2("PRIVACY_KEY", false);
        initUmeng(privacyAccepted, true);
    }

    /**
     * 禁用退出按钮的弹出框
     * 默认启用退出弹窗
     * manifest配置字段：W_EXIT_DIALOG="false"
     */
    private void wrapWindowCallback(Activity activity, Window window) {
        // Defaults to true, so the proxy is installed unless the manifest sets W_EXIT_DIALOG to
        // false; a failed metadata read keeps the default.
        boolean showExitDialog = true;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo
                    (appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("W_EXIT_DIALOG")) {
                showExitDialog = appInfo.metaData.getBoolean("W_EXIT_DIALOG");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (showExitDialog) {
            // The existing callback is handed to BackKeyInterceptor together with the activity,
            // and after setCallback every Window.Callback call on this window goes through that
            // handler.
            Window.Callback callback = window.getCallback();
            Object callbackProxy = Proxy.newProxyInstance(Window.Callback
                            .class.getClassLoader(),
                    new Class[]{Window.Callback.class}, new
                            BackKeyInterceptor(activity, callback));
            window.setCallback((Window.Callback) callbackProxy);
        }
    }

    /**
     * privacyAccepted chooses between a full init and a preInit only, and preInit adds a
     * UMConfigure.preInit before init when consent is already given.
     */
    private void initUmeng(boolean privacyAccepted, boolean preInit) {
        //umeng初始化
        if (appContext.getPackageName().equals(ownPackageName)) {
            UMConfigure.setLogEnabled(true);
            String key = "";
            String channel = "";

            // If UMKey is absent or the JSON fails to parse, key stays empty and the manifest
            // values UM_KEY and UM_CHANNEL are used instead.
            try {
                //先尝试从配置中获取
                String unionConfig = ConfigManager.getInstance()
                        .readUnionConfig();
                if (!TextUtils.isEmpty(unionConfig)) {
                    JSONObject jsonObject = new JSONObject(unionConfig);
                    key = jsonObject.getString("UMKey");
                    channel = jsonObject.getString("UMChannel");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //防止解析key/channel失败 本地manifest兜底
            if (TextUtils.isEmpty(key)) {
                try {
                    ApplicationInfo appInfo = appContext.getPackageManager().
                            getApplicationInfo(appContext.getPackageName(),
                                    PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        key = appInfo.metaData.getString("UM_KEY");
                        channel = appInfo.metaData.getString("UM_CHANNEL");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    key = "";
                    channel = "";
                }
            }
            // An empty key here means neither source supplied one, so Umeng stays uninitialized
            // and umengInited remains false.
            if (TextUtils.isEmpty(key)) {
                LogUtils.log(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            } else {
                // Example: the constructor with stored consent calls preInit and then init;
                // ensureUmengInit passes (true, false), so init runs without a second preInit;
                // with no consent, only preInit runs.
                if (privacyAccepted) {
                    if (preInit) {
                        UMConfigure.preInit(appContext, key, channel);
                    }
                    UMConfigure.init(appContext, key, channel, UMConfigure
                            .DEVICE_TYPE_PHONE, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent
                            .PageMode.AUTO);
                    umengInited = true;
                    CommonSdk.getInstance().umengEvent(EventIds.UMENG_INIT, null);
                } else {
                    UMConfigure.preInit(appContext, key, channel);
                }
            }
        }
    }

    public boolean isUmengInited() {
        return umengInited;
    }

    /**
     * Does nothing after a successful init; if the key is still missing, it logs again and leaves
     * the flag false.
     */
    protected void ensureUmengInit() {
        if (!umengInited) {
            initUmeng(true, false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // If no entry activity is configured, every activity is ignored here.
            if (TextUtils.isEmpty(mainActivityName)) return;
            String activityName = activity.getClass().getName();
            if (!activityName.equals(mainActivityName)) return;
            //只有在自有进程才能走认证之类的流程
            if (appContext.getPackageName().equals(ownPackageName)) {
                try {
                    //设置防沉迷使用系统时间
                    ApplicationInfo appInfo = appContext.getPackageManager()
                            .getApplicationInfo(appContext.getPackageName(),
                                    PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        // TEST_AUTH, which defaults to false, becomes the play-time controller's
                        // local-clock flag; when there is no metadata at all, the controller is
                        // left unchanged.
                        boolean useSystemTime = appInfo.metaData.getBoolean
                                ("TEST_AUTH", false);
                        PlayTimeController.getInstance().setUseLocalClock
                                (useSystemTime);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // startAuth stores this activity if none is cached, then either loads config or
                // opens the network alert.
                wrapWindowCallback(activity, activity.getWindow());
                WonderSdkLauncher.getInstance().startAuth(activity);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The countdown resumes only while real-name auth is enabled; an exception in this
            // block returns early and skips the StatSdk forward below.
            if (!TextUtils.isEmpty(mainActivityName)) {
                String activityName = activity.getClass().getName();
                if (activityName.equals(mainActivityName)) {
                    if (appContext.getPackageName().equals(ownPackageName)) {
                        if (ConfigManager.getInstance().isRealNameAuth()) {
                            PlayTimeController.getInstance().startCountdown();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // StatSdk is reached by reflection, so a missing class only prints a stack trace; every
        // resumed activity is forwarded, not just the entry one.
        try {
            Class clz = Class.forName("com.mellador.stat.StatSdk");
            Method method = clz.getMethod("onResume", Context.class);
            method.invoke(null, activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName)) {
                String activityName = activity.getClass().getName();
                if (activityName.equals(mainActivityName)) {
                    if (appContext.getPackageName().equals(ownPackageName)) {
                        if (ConfigManager.getInstance().isRealNameAuth()) {
                            // Mirrors onActivityResumed, so the countdown runs only while the
                            // entry activity is in the foreground.
                            PlayTimeController.getInstance().stopCountdown();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return;
        }
        // Uses the same reflective forward as onResume, for every paused activity.
        try {
            Class clz = Class.forName("com.mellador.stat.StatSdk");
            Method method = clz.getMethod("onPause", Context.class);
            method.invoke(null, activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle
            outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName)) {
                String activityName = activity.getClass().getName();
                if (activityName.equals(mainActivityName)) {
                    if (appContext.getPackageName().equals(ownPackageName)) {
                        // Cleanup runs only when the entry activity is destroyed in the main
                        // process, and all steps share the outer try, so a missing UnionSdkUtils
                        // class also skips StatSdk.onDestroy.
                        CommonSdk.initialize();
                        ActivityHelper.clearActivity();
                        Class clz = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                        Method method = clz.getMethod("release");
                        method.invoke(null);

                        Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
                        Method onDestroy = statSdkClass.getMethod("onDestroy");
                        onDestroy.invoke(null);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
