/*
 * Keeps a process-wide Context, Activity and detected game engine in static fields, and routes SDK
 * callbacks into whichever engine is running. getActivity fills the cached Activity by reflection,
 * first from the Unity player's static currentActivity and then from the Cocos activity's static
 * sContext. Each lookup records its engine in `engine` once it has read the field. sendCallback
 * uses that engine to send a named function either through UnitySendMessage or as JavaScript run
 * on the Cocos GL thread. The other static helpers query the package manager for the launcher
 * activity, the current process name and the class name of the game's entry activity.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ActivityHolder {

    /**
     * Stored by setAppContext and returned unchanged by getAppContext; nothing here sets it
     * otherwise, so it stays null until a caller sets it.
     */
    private static Context appContext;

    public enum Engine {
        Unity,
        CocosCreator
    }

    /**
     * Null until findUnityActivity or findCocosActivity reads its static field; sendCallback
     * chooses the callback path from this value.
     */
    private static Engine engine;

    /**
     * Set directly, through setActivity, or lazily by getActivity; setting it this way leaves
     * `engine` unchanged.
     */
    public static Activity activity;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getActivity() {
        // Lookups run only while nothing is cached, so a found Activity is kept until
        // clearActivity or setActivity replaces it.
        if (activity == null) {
            activity = findUnityActivity();
        }
        // Reached when the Unity class or field is missing or its currentActivity is still null;
        // if the Cocos lookup then succeeds, `engine` is switched to CocosCreator.
        if (activity == null) {
            activity = findCocosActivity();
        }
        return activity;
    }

    public static Activity getCurrentActivity() {
        // Returns the cached value without any lookup, so it may be null where getActivity would
        // find an Activity.
        return activity;
    }

    public static void setActivity(Activity activity) {
        ActivityHolder.activity = activity;
    }

    public static void clearActivity() {
        ActivityHolder.activity = null;
    }

    /**
     * 获取当前平台渠道名称，当前始终返回空字符串
     *
     * @param context context
     * @return 空字符串
     */
    public static String getChannelName(Context context) {
        return "";
    }

    /**
     * 通过包名获取启动Activity名称
     *
     * @param packageName 包名
     * @return main activity name
     */
    public static String getLauncherActivityName(String packageName, Context context) {
        PackageInfo packageInfo = null;
        try {
            // An unknown package throws NameNotFoundException; it is only printed, so packageInfo
            // stays null and the method returns null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            return null;
        }

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        // Lists the package's MAIN/LAUNCHER activities; when there are several, the first entry in
        // the returned list is used.
        List<ResolveInfo> resolveinfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        if (resolveinfoList.isEmpty()) {
            return null;
        }
        ResolveInfo resolveinfo = resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            return resolveinfo.activityInfo.name;
        }
        return null;
    }

    /**
     * 获取当前进程名称
     *
     * @param context context
     * @return 当前进程名称
     */
    public static String getCurrentProcessName(Context context) {
        String currentProcessName = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Keeps the name of the process whose pid matches this one; any exception from the
            // lookup is printed and leaves the result as the empty string.
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    currentProcessName = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentProcessName;
    }

    /**
     * Unity游戏引擎接入联运sdk，在Androidmanifest文件Application标签的meta-data设置启动类名称
     *
     * @param context context
     * @return game entry
     */
    public static String getGameEntryActivity(Context context) {
        String gameEntry = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // getString yields null when GAME_ENTRY is absent; TextUtils.isEmpty treats null
                // and "" alike, so both fall through to detecting the engine.
                gameEntry = applicationInfo.metaData.getString("GAME_ENTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameEntry = "";
        }

        if (!TextUtils.isEmpty(gameEntry)) {
            return gameEntry;
        }

        Class<?> unity;
        try {
            unity = Class.forName("com.unity3d.player.UnityPlayer");
        } catch (ClassNotFoundException e) {
            unity = null;
        }

        // 优先判断Unity引擎是否存在
        if (unity != null) {
            // Prefers the app's own UnityPlayerActivity subclass. For package p,
            // "p.UnityPlayerActivity" is used if that class loads; otherwise the stock Unity
            // activity name is used. This branch always leaves gameEntry non-empty.
            gameEntry = context.getPackageName() + ".UnityPlayerActivity";
            try {
                Class.forName(gameEntry);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                gameEntry = "com.unity3d.player.UnityPlayerActivity";
            }
        }

        // Only empty here when the Unity player class is absent, so a Cocos game is checked only
        // after Unity.
        if (TextUtils.isEmpty(gameEntry)) {
            Class cocosActivity = null;
            try {
                cocosActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                gameEntry = "";
            }
            if (cocosActivity != null) {
                gameEntry = "org.cocos2dx.javascript.AppActivity";
            }
        }

        if (TextUtils.isEmpty(gameEntry)) {
            // Last fallback; it can return null when the package has no launcher activity.
            gameEntry = getLauncherActivityName(context.getPackageName(), context);
        }
        return gameEntry;
    }

    /**
     * Joins lines with their line breaks dropped, so "a\nb" becomes "ab"; decodes with the
     * platform default charset and does not close the stream, which stays with the caller.
     */
    public static String readStreamToString(InputStream inputStream) throws Exception {
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader bin = new BufferedReader(in);
        StringBuffer buffer = new StringBuffer("");
        String temp;
        while ((temp = bin.readLine()) != null) {
            buffer.append(temp);
        }
        return buffer.toString();
    }

    private static Activity findUnityActivity() {
        try {
            Class<?> unity = Class.forName("com.unity3d.player.UnityPlayer");
            Field activityField = unity.getDeclaredField("currentActivity");
            // currentActivity is a static field, so the argument passed to get is ignored.
            Activity currentActivity = (Activity) activityField.get(unity);
            // Set only after the field read and cast succeed, but even when the field holds null,
            // so `engine` can become Unity while this returns null.
            engine = Engine.Unity;
            return currentActivity;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return null;
    }

    private static Activity findCocosActivity() {
        try {
            Class<?> cocosActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field contextField = cocosActivityClass.getDeclaredField("sContext");
            // Needed to read sContext when it is not public; without it, get throws
            // IllegalAccessException and the lookup returns null.
            contextField.setAccessible(true);
            Activity currentActivity = (Activity) contextField.get(cocosActivityClass);
            // Comes after the cast, so a context that is not an Activity throws
            // ClassCastException, is swallowed by the Throwable catch, and leaves `engine`
            // unchanged.
            engine = Engine.CocosCreator;
            return currentActivity;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return null;
    }

    private static boolean sendUnityMessage(String gameObject, String function, String args) {
        // Sends nothing and returns false unless an Activity is cached or the Unity field
        // currently holds one.
        if (activity == null && findUnityActivity() == null) {
            return false;
        }
        try {
            Class<?> unity = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unity.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so the receiver is ignored; the call passes the target
            // object name, the method name and a string argument.
            unitySendMessage.invoke(unity, new Object[]{gameObject, function, args});
            LogUtils.log("unity callback", "gameObj:" + gameObject + "，function:" + function + ",args:" + args);
            // True once the invoke returns; every reflective or runtime failure returns false
            // instead of throwing.
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void sendCocosMessage(final String value) {
        if (ActivityHolder.activity == null && findCocosActivity() == null) {
            return;
        }
        LogUtils.log("cocos callback", "value：" + value);
        try {
            Class<?> cocosActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field contextField = cocosActivityClass.getDeclaredField("sContext");
            contextField.setAccessible(true);
            // This object is the receiver for runOnGLThread below, so the evaluation is queued on
            // the engine's GL thread and not run on the caller's thread.
            Object context = contextField.get(cocosActivityClass);

            Class<?> bridge = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalString = bridge.getMethod("evalString", String.class);
            // 在游戏线程执行以下代码
            Method runOnGLThreadMethod = cocosActivityClass.getDeclaredMethod("runOnGLThread", Runnable.class);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // evalString is static, hence the null receiver; errors inside the script
                        // call are printed on the GL thread and never reach the caller.
                        evalString.invoke(null, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            runOnGLThreadMethod.invoke(context, runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendCallback(String function, Object... args) {
        // An activity set by the host skips the lookups that find the engine: look it up here.
        if (engine == null) {
            findUnityActivity();
        }
        if (engine == null) {
            findCocosActivity();
        }
        // unity引擎回调
        if (engine == Engine.Unity) {
            // Calls `function` on the Unity object "commonSdkCallback" with an empty string
            // argument; the varargs are not forwarded.
            sendUnityMessage("commonSdkCallback", function, "");
        }
        // cocos引擎回调
        else if (engine == Engine.CocosCreator) {
            // Builds a JavaScript call, e.g. function "onLogin" becomes
            // "commonSdkCallback.onLogin()". If no engine was found, nothing is sent.
            sendCocosMessage("commonSdkCallback." + function + "()");
        }
    }
}
