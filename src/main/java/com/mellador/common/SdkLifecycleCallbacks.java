/*
 * Registers as the app's activity lifecycle listener and privacy-consent listener to start
 * analytics, real-name authorization and play-time tracking for the game's entry activity. The
 * constructor reads the stored privacy flag and runs the analytics setup once: a full init if
 * consent was given, otherwise only a pre-init. onPrivacyAccept completes the full init later.
 * Most work runs only in the process whose name equals the package name, and only for the entry
 * activity. Resume and pause start and stop the play-time countdown, and destroy releases it along
 * with the union and stat modules, which are called by reflection.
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
import com.mellador.common.callback.PrivacyCallback;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;
import com.mellador.common.utils.UnionConfigManager;
import com.mellador.common.utils.BackKeyInterceptor;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class SdkLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, PrivacyCallback {
    public SdkLifecycleCallbacks(Context context){
        packageName = ActivityHelper.getProcessName(context);
        mainActivityName = ActivityHelper.getGameEntryActivity(context);
        this.context = context;
        // The stored consent flag defaults to false, so on a first launch only UMConfigure.preInit
        // runs until onPrivacyAccept is called.
        initUmeng(SharedStorage.getBoolean2("PRIVACY_KEY",false));
    }

    /**
     * The exit dialog hook is on by default, and W_EXIT_DIALOG manifest meta-data can turn it off.
     * The proxy replaces the window callback, and the previous callback is passed to
     * BackKeyInterceptor.
     */
    private void hookWindowCallback(final Activity activity , Window window){
        boolean showExitDialog = true;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                if (appInfo.metaData.containsKey("W_EXIT_DIALOG")) {
                    showExitDialog = appInfo.metaData.getBoolean("W_EXIT_DIALOG");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(!showExitDialog){
            return;
        }
        final Window.Callback originCallback = window.getCallback();
        BackKeyInterceptor handler = new BackKeyInterceptor(activity, originCallback);
        // The proxy implements only Window.Callback, so every callback method the window invokes
        // goes through the handler.
        Window.Callback proxyCallback = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, handler);
        window.setCallback(proxyCallback);
    }

    private void initUmeng(boolean privacyAccept) {
        // The default Android process is named after the package, so a secondary process such as
        // one with a ":remote" suffix skips the analytics setup entirely.
        if (context.getPackageName().equals(packageName)) {
            LogUtils.log(logTag, "Base Init");
            UMConfigure.setLogEnabled(true);
            String umengKey = "";
            String umengChannel = "";
            try {
                // Keys in the union config take precedence over manifest meta-data. If UMKey is
                // present but UMChannel is missing, getString throws after umengKey is set, so the
                // key is kept with an empty channel and the manifest is not consulted.
                String unionConfig = UnionConfigManager.getInstance().readUnionConfig();
                if (!TextUtils.isEmpty(unionConfig)) {
                    JSONObject jsonObject = new JSONObject(unionConfig);
                    umengKey = jsonObject.getString("UMKey");
                    umengChannel = jsonObject.getString("UMChannel");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Manifest meta-data is only a fallback when the union config is empty or has no
            // usable UMKey.
            if (TextUtils.isEmpty(umengKey)) {
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        // Bundle.getString returns null for an absent key, and TextUtils.isEmpty
                        // below treats null the same as empty.
                        umengKey = appInfo.metaData.getString("UM_KEY");
                        umengChannel = appInfo.metaData.getString("UM_CHANNEL");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure both values are reset so that a partly read key does not pass the
                    // empty check below.
                    umengKey = "";
                    umengChannel = "";
                }
            }
            if (TextUtils.isEmpty(umengKey)) {
                LogUtils.log(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            } else {
                if (privacyAccept) {
                    UMConfigure.init(context, umengKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    // The flag is set only after a full init. The pre-init path and the
                    // missing-key path leave it false.
                    umengInitialized = true;
                    CommonSdk.getInstance().umengEvent(EventIds.UMENG_INIT, null);
                } else {
                    UMConfigure.preInit(context, umengKey, umengChannel);
                }
            }
        }
    }

    public boolean isUmengInitialized() {
        return umengInitialized;
    }

    @Override
    public void onPrivacyAccept() {
        // The guard prevents a second full init. If the key was missing, the flag stays false, so
        // each later accept tries the whole setup again.
        if (!umengInitialized) {
            initUmeng(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // With no entry activity resolved, no activity triggers the hook, authorization or
            // TEST_AUTH handling.
            if (TextUtils.isEmpty(mainActivityName)) {
                return;
            }
            if (!activity.getClass().getName().equals(mainActivityName)) {
                return;
            }
            if (context.getPackageName().equals(packageName)) {
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        // TEST_AUTH defaults to false when absent. It tells the play-time
                        // controller whether to use the local clock.
                        boolean testAuth = appInfo.metaData.getBoolean("TEST_AUTH", false);
                        PlayTimeController.getInstance().setUseLocalClock(testAuth);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The window hook is installed before startAuth, so back-key handling is already
                // in place while authorization runs.
                hookWindowCallback(activity,activity.getWindow());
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
            // The countdown runs only while the entry activity is in the foreground in the main
            // process and real-name auth is enabled in the union config.
            if (!TextUtils.isEmpty(mainActivityName) && activity.getClass().getName().equals(mainActivityName)
                    && context.getPackageName().equals(packageName) && UnionConfigManager.getInstance().isRealNameAuthEnabled()) {
                PlayTimeController.getInstance().startCountdown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the check above throws, the stat SDK resume call is skipped for this event.
            return;
        }
        try {
            // Reflection keeps the stat module optional. If the class is absent,
            // ClassNotFoundException is caught and only logged.
            Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
            Method onResume = statSdkClass.getMethod("onResume", Context.class);
            onResume.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName) && activity.getClass().getName().equals(mainActivityName)
                    && context.getPackageName().equals(packageName) && UnionConfigManager.getInstance().isRealNameAuthEnabled()) {
                // This mirrors onActivityResumed, so play time stops accruing whenever the entry
                // activity leaves the foreground.
                PlayTimeController.getInstance().stopCountdown();
            }
        } catch (Exception ex) {
            return;
        }
        try {
            Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
            Method onPause = statSdkClass.getMethod("onPause", Context.class);
            onPause.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (TextUtils.isEmpty(mainActivityName)) {
                return;
            }
            if (!activity.getClass().getName().equals(mainActivityName)) {
                return;
            }
            if (context.getPackageName().equals(packageName)) {
                // Teardown runs when the main activity is destroyed. StatSdk.onDestroy runs even
                // when UnionSdkUtils is absent.
                PlayTimeController.getInstance().release();
                // The stored activity reference is cleared after the play-time controller is
                // released, when the entry activity goes away.
                ActivityHelper.clearActivity();
                try {
                    Class unionSdkClass = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method release = unionSdkClass.getMethod("release");
                    release.invoke(null);
                } catch (Exception ex) {
                }
                // If StatSdk is absent here, the exception reaches the outer catch and the method
                // ends without logging.
                Class statSdkClass = Class.forName("com.mellador.stat.StatSdk");
                Method onDestroy = statSdkClass.getMethod("onDestroy");
                onDestroy.invoke(null);
            }
        } catch (Exception ex) {
        }
    }

    private Context context;
    /**
     * This holds the current process name rather than the package name. Comparing it to
     * context.getPackageName() identifies the main process.
     */
    private String packageName;
    /**
     * The class name of the game's entry activity. It may be empty, which disables all
     * per-activity handling.
     */
    private String mainActivityName;
    private String logTag = "";
    /**
     * Read through isUmengInitialized. It becomes true only after UMConfigure.init succeeds with a
     * non-empty key and consent.
     */
    private boolean umengInitialized = false;


}
