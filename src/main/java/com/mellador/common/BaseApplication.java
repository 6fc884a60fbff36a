/*
 * Sets up the Android application: it passes its context to helper classes, starts Umeng analytics
 * (a full init or only a pre-init, depending on a stored privacy flag) and works out the class
 * name of the game's entry activity. A lifecycle callback acts mainly on that entry activity, and
 * only in the main process. Its creation wraps the window callback for back-key handling and
 * starts SDK setup, its resume and pause drive PlayTimeController's countdown when real-name auth
 * is on, and its destruction releases the SDK pieces. SDK setup fetches a remote config by union
 * app id on PlayTimeController's handler, then finishes on WonderSdkLauncher's handler. Every
 * reflective call into optional classes catches and swallows its failure.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.mellador.common.callback.AppEventListener;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.BackKeyInterceptor;
import com.mellador.common.utils.HttpRequester;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BaseApplication extends MultiDexApplication {

    /**
     * Assigned as the first step of onCreate, before super.onCreate, and stays null until then.
     */
    private static BaseApplication instance;
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Becomes true only after initUmeng runs with initNow true in the main process and finds a
     * non-empty key; initUmengIfNeeded reads it.
     */
    private boolean umInitialized = false;
    public boolean getUmInitialized() {
        return umInitialized;
    }

    /**
     * Stays false until the config callback in initSdk sets it, so the entry activity's resume and
     * pause skip the countdown until then.
     */
    private boolean realNameAuth = false;
    public boolean getRealNameAuth() {
        return realNameAuth;
    }
    private void setRealNameAuth(boolean realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        ActivityHelper.setAppContext(this);

        try {
            // Hands the application context to an optional class by reflection; if the class or
            // method is absent, the stack trace is printed and startup continues.
            Class.forName("com.mellador.unionsdk.utils.Utils").getMethod("setContext", Context.class).invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //友盟初始化
        initUmeng(SharedStorage.getBoolean2("PRIVACY_KEY", false));
        // Runs after Umeng init; subclasses may override it, but gameEntry and the lifecycle
        // callbacks are only set up here.
        init2();
    }

    /**
     * Resolves gameEntry before registering the lifecycle callbacks, so the first
     * onActivityCreated already sees it. USE_API_AUTH and TEST_AUTH both default to false. Any
     * exception in the block resets gameEntry to "", even one thrown after getGameEntry succeeded,
     * and that turns off every entry-specific branch in the callbacks.
     */
    protected void init2() {
        try {
            gameEntry = getGameEntry();
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                boolean useApiAuth = appInfo.metaData.getBoolean("USE_API_AUTH", false);
                PlayTimeController.getInstance().setFormalInterface(useApiAuth);
                boolean testAuth = appInfo.metaData.getBoolean("TEST_AUTH", false);
                PlayTimeController.getInstance().setUseLocalClock(testAuth);
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameEntry = "";
        }

        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    //unionAppId
    private String getUnionAppId() {
        // Lookup order is the manifest's UNION_APP_ID first, then the unionSdkAppId key of
        // assets/UnionConfig.json. A missing asset, bad JSON or a missing key all end in "".
        String unionAppId = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                unionAppId = appInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(unionAppId)) {
                    return unionAppId;
                }
            }

            // readStream closes this stream once it has read it.
            InputStream inputStream = getAssets().open("UnionConfig.json");
            String jsonStr = readStream(inputStream);
            if (TextUtils.isEmpty(jsonStr)) {
                return "";
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            // JSONObject.getString throws when the key is absent, which lands in the catch and
            // returns "".
            unionAppId = jsonObject.getString("unionSdkAppId");
            if (TextUtils.isEmpty(unionAppId)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return unionAppId;
    }

    /**
     * Holds a fully qualified class name, compared with activity.getClass().getName(); "" or null
     * means no activity matches.
     */
    private String gameEntry = "";

    //region 其它配置信息
    private void loadOtherConfig(ConfigCallback callback) {
        final String unionAppId = getUnionAppId();
        // Without an app id or an auth worker handler, no request is made and a default config
        // with privacyOpen set to 1 is delivered on the main thread. If the main handler is also
        // null, the callback never runs and initSdk never reaches WonderSdkLauncher.start.
        if (TextUtils.isEmpty(unionAppId) || PlayTimeController.getInstance().getUiHandler() == null) {
            if (WonderSdkLauncher.getInstance().getHandler() != null) {
                WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        OtherConfig otherConfig = new OtherConfig();
                        otherConfig.privacyOpen = 1;
                        callback.onConfigLoaded(otherConfig);
                    }
                });
            }
            return;
        }
        // The config download runs on the PlayTimeController handler, and the result is always
        // handed back on the main handler. An empty or unreadable response falls back to a default
        // OtherConfig.
        PlayTimeController.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // The app id forms the last path segment of the config URL, followed by ".json".
                String configUrl = "https://config.example/union_sdk/v1.1/pro/game/common/" + unionAppId + ".json";
                String jsonStr = HttpRequester.getInstance().httpGet(configUrl);

                OtherConfig parsed = new OtherConfig();
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        // If parsing throws, parsed keeps the default OtherConfig created above.
                        parsed = new Gson().fromJson(jsonStr, OtherConfig.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final OtherConfig otherConfig = parsed;

                WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfigLoaded(otherConfig);
                    }
                });
            }
        });
    }
    //endregion

    private synchronized void initSdk(Activity activity) {
        // Only schedules work, so the synchronized lock covers just the posting and not the
        // callback, which runs later on the main handler with the captured activity.
        loadOtherConfig(new ConfigCallback() {
            @Override
            public void onConfigLoaded(OtherConfig otherConfig) {
                String jsonStr = "";
                try {
                    InputStream inputStream = getAssets().open("UnionConfig.json");
                    jsonStr = readStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // runs even when the config file could not be read
                    ActivityHelper.getCurrentActivity();
                    try {
                        Class.forName("com.mellador.unionsdk.utils.Utils").getMethod("findAct").invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An activity cached earlier is kept; this activity is stored, and passed to
                    // the optional Utils class, only when nothing is cached yet.
                    if (ActivityHelper.getCachedActivity() == null) {
                        ActivityHelper.setActivity(activity);
                        try {
                            Class.forName("com.mellador.unionsdk.utils.Utils").getMethod("setActivity", Activity.class).invoke(null, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // realNameAuth only becomes true when realNameAuthOpen is exactly 1. It
                    // controls whether resume and pause of the entry activity reach
                    // PlayTimeController.
                    setRealNameAuth(otherConfig.realNameAuthOpen == 1);
                    // The launcher starts only after the real-name flag is set, and logging is
                    // turned off after that.
                    WonderSdkLauncher.getInstance().start();
                    LogUtils.setEnabled(false);
                }
            }
        });
    }

    //region 监听器
    private void notifyListeners() {
        // Listeners run in HashSet order, not in the order they were added.
        for (AppEventListener listener : listeners) {
            listener.onEvent();
        }
    }

    /**
     * Being a HashSet, adding the same listener twice registers it once.
     */
    private Set<AppEventListener> listeners = new HashSet<>();
    public void addListener(AppEventListener listener) {
        listeners.add(listener);
    }
    public void removeListener(AppEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    //endregion

    private void hookExitDialog(Activity activity, Window window) {
        // Defaults to true, so the back-key interceptor is installed unless the manifest has
        // W_EXIT_DIALOG set to false.
        boolean showExitDialog = true;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey("W_EXIT_DIALOG")) {
                showExitDialog = appInfo.metaData.getBoolean("W_EXIT_DIALOG");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showExitDialog) {
            // The current callback is read before replacement so BackKeyInterceptor can forward to
            // it.
            Window.Callback callback = window.getCallback();
            BackKeyInterceptor exitDialogHandler = new BackKeyInterceptor(activity, callback);
            // The proxy receives the window's existing callback through BackKeyInterceptor, so
            // events pass through the handler before reaching the original callback.
            window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, exitDialogHandler));
        }
    }

    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                // Both an empty gameEntry and any non-entry activity stop here.
                if (TextUtils.isEmpty(gameEntry) || !activity.getClass().getName().equals(gameEntry)) {
                    return;
                }

                // getCurrentProcessName can return null, and then equals fails and the method
                // returns.
                if (!BaseApplication.this.getPackageName().equals(getCurrentProcessName(BaseApplication.this))) {
                    return;
                }

                hookExitDialog(activity, activity.getWindow());
                // Each creation of the entry activity, including a recreation, wraps the window
                // callback again and loads the config again.
                initSdk(activity);
            } catch (Exception e){}
        }
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                if (!TextUtils.isEmpty(gameEntry) && activity.getClass().getName().equals(gameEntry)){
                    if (BaseApplication.this.getPackageName().equals(getCurrentProcessName(BaseApplication.this))) {
                        // A resume that comes before the config callback finds realNameAuth false
                        // and starts no countdown.
                        if (getRealNameAuth()) {
                            PlayTimeController.getInstance().startCountdown();
                        }
                    }
                }

                try {
                    // Unlike the countdown, StatSdk receives onResume for every activity, in any
                    // process.
                    Class.forName("com.mellador.stat.StatSdk").getMethod("onResume", Context.class).invoke(null, activity);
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
                if (!TextUtils.isEmpty(gameEntry) && activity.getClass().getName().equals(gameEntry)){
                    if (BaseApplication.this.getPackageName().equals(getCurrentProcessName(BaseApplication.this))) {
                        if (getRealNameAuth()) {
                            PlayTimeController.getInstance().stopCountdown();
                        }
                    }
                }
                try {
                    // Like onResume, this is forwarded for every activity, whether or not it is
                    // the entry.
                    Class.forName("com.mellador.stat.StatSdk").getMethod("onPause", Context.class).invoke(null, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e){}
        }
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                if (TextUtils.isEmpty(gameEntry) || !activity.getClass().getName().equals(gameEntry)) {
                    return;
                } else {
                    if (!BaseApplication.this.getPackageName().equals(getCurrentProcessName(BaseApplication.this))) {
                        return;
                    }
                }

                // Runs only for the entry activity in the main process: CommonSdk is reinitialized
                // and the cached activity cleared before the SDKs release.
                CommonSdk.initialize();
                ActivityHelper.clearActivity();

                try {
                    Class.forName("com.mellador.unionsdk.UnionSdkUtils").getMethod("release").invoke(null);
                } catch (Exception e) {
                }
                // Not in its own try, so a missing StatSdk is silently swallowed by the outer
                // catch.
                Class.forName("com.mellador.stat.StatSdk").getMethod("release").invoke(null);
            } catch (Exception e){}
        }

    };

    //region 友盟初始化
    private void initUmeng(boolean initNow) {
        // Processes other than the main one skip Umeng entirely, neither pre-initializing nor
        // initializing it.
        if (getPackageName().equals(getCurrentProcessName(this))) {
            LogUtils.log(logTag, "Base Init");
            UMConfigure.setLogEnabled(true);

            String umengAppkey = "";
            String umengChannel = "";
            String jsonStr = "";
            try {
                InputStream inputStream = getAssets().open("UnionConfig.json");
                jsonStr = readStream(inputStream);
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // If UMKey exists but UMChannel is missing, getString throws after the key is
                    // set, so the manifest fallback is skipped and the channel stays "".
                    umengAppkey = jsonObject.getString("UMKey");
                    umengChannel = jsonObject.getString("UMChannel");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(umengAppkey)) {
                try {
                    // Reached only when the asset gave no key; UM_KEY and UM_CHANNEL come from the
                    // manifest metadata.
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo != null && appInfo.metaData != null) {
                        umengAppkey = appInfo.metaData.getString("UM_KEY");
                        umengChannel = appInfo.metaData.getString("UM_CHANNEL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    umengAppkey = "";
                    umengChannel = "";
                }
            }

            if (TextUtils.isEmpty(umengAppkey)) {
                LogUtils.log(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            } else {
                // initNow comes from the stored PRIVACY_KEY flag at startup; when it is false only
                // preInit runs, and initUmengIfNeeded can finish the init later.
                if (initNow) {
                    UMConfigure.init(this, umengAppkey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    umInitialized = true;

                    // The init event is reported only on the full init path.
                    CommonSdk.getInstance().umengEvent(EventIds.UMENG_INIT, null);
                } else {
                    UMConfigure.preInit(this, umengAppkey, umengChannel);
                }
            }
        }
    }

    /**
     * Once init has succeeded, further calls do nothing; while no key is found, umInitialized
     * stays false and every call tries again.
     */
    public void initUmengIfNeeded() {
        if (!umInitialized) {
            initUmeng(true);
        }
    }
    //endregion

    private String getLauncherActivity(String pkg, Context context) {
        // Returns the first LAUNCHER activity of the package, or null when the package is not
        // found or has no such activity.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return null;
        }

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);
        List<ResolveInfo> resolveinfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        // When several launcher activities match, only the first one returned by the query is
        // used.
        ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            return resolveinfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab", which still parses as JSON; the
     * stream is read with the platform default charset.
     */
    private String readStream(InputStream is) throws IOException {
        // 创建InputStreamReader
        InputStreamReader isr = new InputStreamReader(is);
        // 创建BufferedReader
        BufferedReader br = new BufferedReader(isr);
        StringBuffer strBuf = new StringBuffer("");
        String line = "";
        while ((line = br.readLine()) != null) {
            strBuf.append(line);
        }
        // Closing the BufferedReader also closes the underlying InputStream.
        br.close();
        return strBuf.toString();
    }

    private String logTag = BaseApplication.class.getName();

    /**
     * Returns null when no running process has this pid or when the lookup throws.
     */
    private String getCurrentProcessName(Context context) {
        String processName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * 收集设备信息
     */
    private static String[] collectDeviceIds(Context ctx) {
        // Index 0 holds the device id and index 1 the MAC; both stay null when ctx is null or a
        // lookup throws.
        String[] ids = new String[2];
        try {
            if (ctx != null) {
                ids[0] = DeviceConfig.getDeviceIdForGeneral(ctx);
                ids[1] = DeviceConfig.getMac(ctx);
                JSONObject json = new JSONObject();
                json.put("device_id", ids[0]);
                json.put("mac", ids[1]);
                Log.e("um test", ids[0] + "====" + ids[1] + "===" + json.toString());
            }
        } catch (Exception e) {

        }

        return ids;
    }

    /**
     * Resolution order is the manifest's GAME_ENTRY, then a Unity activity, then the Cocos2d-x
     * AppActivity, then the launcher activity; the result can be null when every step fails.
     */
    public String getGameEntry() {
        String entry = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                entry = appInfo.metaData.getString("GAME_ENTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            entry = "";
        }
        if (TextUtils.isEmpty(entry)) {
            Class unityClass = null;
            try {
                unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {

            }
            if (unityClass != null) {// unity
                // With UnityPlayer present, pkg + ".UnityPlayerActivity" is tried first; if no
                // such class exists, the entry falls back to
                // com.unity3d.player.UnityPlayerActivity.
                entry = getPackageName() + ".UnityPlayerActivity";
                try {
                    Class.forName(entry);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    entry = "com.unity3d.player.UnityPlayerActivity";
                }
            }
        }
        if (TextUtils.isEmpty(entry)) {
            try {
                Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
                // Only Cocos2dxActivity is checked for; the AppActivity name is used without
                // checking that it exists.
                entry = "org.cocos2dx.javascript.AppActivity";
            } catch (ClassNotFoundException e) {
                entry = "";
            }
        }
        if (TextUtils.isEmpty(entry)) {
            // Last resort: the launcher activity, which may be null.
            entry = getLauncherActivity(getPackageName(), this);
        }
        return entry;
    }
}
