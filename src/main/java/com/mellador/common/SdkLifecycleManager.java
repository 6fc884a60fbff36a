/*
 * Drives the SDK's startup work from activity lifecycle callbacks and the privacy-consent
 * callback. The constructor records the process name and the entry activity class name, then sets
 * up analytics at once: a full init when the stored PRIVACY_KEY flag is true, a pre-init
 * otherwise. onPrivacyAccept later upgrades a pre-init to a full init. The lifecycle hooks act on
 * the entry activity only in the process whose name equals the package name: creation wraps the
 * window callback and starts auth, resume and pause start and stop the play-time countdown, and
 * destruction releases helpers. StatSdk and UnionSdkUtils are reached by reflection, so a missing
 * class only raises a caught exception.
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
import com.mellador.common.utils.ConfigManager;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;
import com.mellador.common.utils.BackKeyInterceptor;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class SdkLifecycleManager implements Application.ActivityLifecycleCallbacks, PrivacyCallback {

    private String packageName;
    private String launchActivityName;
    private Context appContext;
    /**
     * Empty log tag passed to both LogUtils.log calls in this class.
     */
    private String tag = "";

    /**
     * Set only after UMConfigure.init has run. A pre-init leaves it false, so onPrivacyAccept can
     * still run the full init.
     */
    private boolean umengInited = false;

    public boolean isSdkInitialized() {
        return umengInited;
    }

    /**
     * The PRIVACY_KEY value read here, with false passed as the fallback, picks full init or
     * pre-init at construction time.
     */
    public SdkLifecycleManager(Context context) {
        packageName = ActivityHelper.getProcessName(context);
        launchActivityName = ActivityHelper.getGameEntryActivity(context);
        this.appContext = context;
        initUmeng(SharedStorage.getBoolean2("PRIVACY_KEY", false));
    }

    /**
     * Wraps the window callback in a proxy unless W_EXIT_DIALOG is disabled in the manifest.
     */
    private void hookWindowCallback(Activity activity, Window window) {
        // Stays true when the metadata lacks W_EXIT_DIALOG or the lookup throws, so the proxy is
        // installed by default. Only an explicit false skips it.
        boolean showExitDialog = true;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("W_EXIT_DIALOG")) {
                showExitDialog = appInfo.metaData.getBoolean("W_EXIT_DIALOG");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showExitDialog = true;
        }
        if (showExitDialog) {
            Window.Callback delegate = window.getCallback();
            BackKeyInterceptor proxy = new BackKeyInterceptor(activity, delegate);
            // The dynamic proxy implements only Window.Callback and routes each of its methods
            // through BackKeyInterceptor, which was given the original callback.
            Object newProxy = Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, proxy);
            window.setCallback((Window.Callback) newProxy);
        }
    }

    @Override
    public void onPrivacyAccept() {
        // Prevents a second UMConfigure.init when consent was already stored at construction or
        // this callback fires more than once.
        if (!umengInited) {
            initUmeng(true);
        }
    }

    /**
     * privacyAccepted means consent was given, while umengInited records that a full init
     * actually ran.
     */
    private void initUmeng(boolean privacyAccepted) {
        // packageName holds the process name, so only the process named after the package does
        // analytics setup. Other processes skip it.
        if (appContext.getPackageName().equals(packageName)) {
            LogUtils.log(tag, "Base Init");
            String umengKey = "";
            String umengChannel = "";
            try {
                // Union config is tried first. JSONObject.getString throws on a missing key, so a
                // config with UMKey but no UMChannel keeps the key with an empty channel. A config
                // without UMKey leaves both empty and falls through to the manifest.
                String unionConfig = ConfigManager.getInstance().readUnionConfig();
                if (!TextUtils.isEmpty(unionConfig)) {
                    JSONObject jsonObject = new JSONObject(unionConfig);
                    umengKey = jsonObject.getString("UMKey");
                    umengChannel = jsonObject.getString("UMChannel");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The manifest is only a fallback. An absent UM_KEY yields null, which
            // TextUtils.isEmpty treats as empty. A lookup failure resets both values, so the
            // failure log below is taken.
            if (TextUtils.isEmpty(umengKey)) {
                try {
                    ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        umengKey = appInfo.metaData.getString("UM_KEY");
                        umengChannel = appInfo.metaData.getString("UM_CHANNEL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    umengKey = "";
                    umengChannel = "";
                }
            }
            if (TextUtils.isEmpty(umengKey)) {
                LogUtils.log(tag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            } else {
                // Without consent only preInit runs with the key and channel. umengInited stays
                // false and no init event is sent.
                if (privacyAccepted) {
                    UMConfigure.init(appContext, umengKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    umengInited = true;
                    CommonSdk.getInstance().umengEvent(EventIds.UMENG_INIT, null);
                } else {
                    UMConfigure.preInit(appContext, umengKey, umengChannel);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle bundle) {
        try {
            // Compares the exact runtime class name, so a subclass of the entry activity does not
            // trigger auth.
            if (!TextUtils.isEmpty(launchActivityName) && activity.getClass().getName().equals(launchActivityName)) {
                if (appContext.getPackageName().equals(packageName)) {
                    try {
                        ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                        if (appInfo.metaData != null) {
                            // An absent TEST_AUTH counts as false. It is applied only when the
                            // manifest has metadata at all.
                            boolean testAuth = appInfo.metaData.getBoolean("TEST_AUTH", false);
                            PlayTimeController.getInstance().setUseLocalClock(testAuth);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The window callback is replaced before WonderSdkLauncher.startAuth receives
                    // the activity.
                    hookWindowCallback(activity, activity.getWindow());
                    WonderSdkLauncher.getInstance().startAuth(activity);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (!TextUtils.isEmpty(launchActivityName) && activity.getClass().getName().equals(launchActivityName)) {
                // The countdown runs only after real-name auth is recorded, and the pause hook
                // stops it, so time is counted only while the entry activity is resumed.
                if (appContext.getPackageName().equals(packageName) && ConfigManager.getInstance().isRealNameAuth()) {
                    PlayTimeController.getInstance().startCountdown();
                }
            }
            // StatSdk.onResume is looked up by name on each resume and runs for every activity.
            // Its failure is logged and does not undo the countdown step above.
            try {
                Method onResume = Class.forName("com.mellador.stat.StatSdk").getMethod("onResume", Context.class);
                onResume.invoke(null, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (!TextUtils.isEmpty(launchActivityName) && activity.getClass().getName().equals(launchActivityName)) {
                if (appContext.getPackageName().equals(packageName) && ConfigManager.getInstance().isRealNameAuth()) {
                    PlayTimeController.getInstance().stopCountdown();
                }
            }
            try {
                Method onPause = Class.forName("com.mellador.stat.StatSdk").getMethod("onPause", Context.class);
                onPause.invoke(null, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (!TextUtils.isEmpty(launchActivityName) && activity.getClass().getName().equals(launchActivityName)) {
                if (appContext.getPackageName().equals(packageName)) {
                    // The reflective calls run in order. If UnionSdkUtils.release cannot be found
                    // or throws, StatSdk.onDestroy is skipped and the outer catch ends the method.
                    PlayTimeController.getInstance().release();
                    ActivityHelper.clearActivity();
                    Class.forName("com.mellador.unionsdk.UnionSdkUtils").getMethod("release").invoke(null);
                    Class.forName("com.mellador.stat.StatSdk").getMethod("onDestroy").invoke(null);
                }
            }
        } catch (Exception e) {

        }
    }
}
