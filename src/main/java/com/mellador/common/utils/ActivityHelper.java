/*
 * Finds the game engine's current Activity by reflection into Unity or Cocos2d-x classes, records
 * which engine answered, and sends SDK callbacks either to a registered CommonSdk callback object
 * or into that engine. getCurrentActivity fills the static activity cache, trying Unity before
 * Cocos. The engineType it records is what invokeCallback later uses to choose between
 * UnitySendMessage and a JavaScript string run on the Cocos GL thread. The class also holds the
 * application Context that SharedStorage reads for every preference access, and it offers lookups
 * for the process name and the game's entry Activity class name.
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

import com.mellador.common.CommonSdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class ActivityHelper {
    /**
     * Set by setAppContext. getAppContext returns null until then, and SharedStorage dereferences
     * it on every call.
     */
    private static Context appContext;

    /**
     * Assigned only as a side effect of findUnityActivity or findCocosActivity. It stays null when
     * neither engine's class can be read, and then invokeCallback with no registered callback does
     * nothing.
     */
    private static EngineType engineType;

    /**
     * Cached Activity that getCurrentActivity fills lazily. It is public and can be replaced by
     * setActivity; clearActivity empties it so the next getCurrentActivity looks it up again.
     */
    public static Activity activity;

    /**
     * Looks up only while the cache is null, so a cached Activity is returned unchanged until
     * clearActivity. Unity is tried first: if both engines' classes are present and Unity yields
     * an Activity, engineType ends as Unity and Cocos is never consulted.
     */
    public static Activity getCurrentActivity() {
        if (activity == null) {
            activity = findUnityActivity();
        }
        if (activity == null) {
            activity = findCocosActivity();
        }
        return activity;
    }

    private static Activity findUnityActivity() {
        Activity unityActivity = null;
        try {
            // No setAccessible call here, so currentActivity can be read only if it is public;
            // otherwise IllegalAccessException is printed and null is returned.
            Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = clazz.getDeclaredField("currentActivity");
            unityActivity = (Activity) field.get(clazz);
            // Reached whenever the read and cast succeed, including when the field holds null, so
            // engineType can be Unity while the returned Activity is null.
            engineType = EngineType.Unity;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return unityActivity;
    }

    private static Activity findCocosActivity() {
        Activity cocosActivity = null;
        try {
            Class clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field field = clazz.getDeclaredField("sContext");
            // sContext is opened with setAccessible(true), so it is read even when it is not
            // public.
            field.setAccessible(true);
            cocosActivity = (Activity) field.get(clazz);
            engineType = EngineType.CocosCreator;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return cocosActivity;
    }

    private static boolean sendUnityMessage(String gameObject, String method, String argument) {
        // The lookup only gates the call. Its result is not stored in the activity cache, though
        // it can still set engineType.
        if (activity == null && findUnityActivity() == null) {
            return false;
        }
        try {
            Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so the class object passed as receiver is ignored. Every
            // failure path falls through to return false.
            unitySendMessageMethod.invoke(clazz, gameObject, method, argument);
            return true;
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        } catch (Throwable e) {

        }
        return false;
    }

    private static void runCocosScript(final String script) {

        // The Cocos lookup here can set engineType but leaves the activity cache untouched.
        if (activity == null && findCocosActivity() == null) {
            return;
        }
        try {
            Class cocos2dxActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field sContextField = cocos2dxActivityClass.getDeclaredField("sContext");
            sContextField.setAccessible(true);
            // sContext is read again rather than using the cached activity, so runOnGLThread is
            // invoked on Cocos's own instance even after setActivity has cached a different one.
            Object cocosActivity = sContextField.get(cocos2dxActivityClass);


            Class javascriptJavaBridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalStringMethod = javascriptJavaBridgeClass.getMethod("evalString", String.class);
            // getDeclaredMethod finds only a runOnGLThread declared on Cocos2dxActivity itself,
            // not one it inherits.
            Method runOnGLThreadMethod = cocos2dxActivityClass.getDeclaredMethod("runOnGLThread", Runnable.class);
            // evalString is called inside the Runnable so the script is evaluated on the GL
            // thread. It is static, which is why it is invoked with a null receiver.
            Runnable evalTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        evalStringMethod.invoke(null, script);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            runOnGLThreadMethod.invoke(cocosActivity, evalTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When a callback object is registered, getMethod is given no parameter types, so only a
     * public no-argument method of that name matches, and invoke then needs obj to be empty. An
     * unknown name or argument mismatch is caught and dropped without logging.
     */
    public static void invokeCallback(String method, Object... obj) {
        LogUtils.log("callback", method);
        if (CommonSdk.getInstance().getCommonSdkCallback() != null) {
            try {
                Class clazz = Class.forName("com.mellador.common.callback.CommonSdkCallback");
                Method callbackMethod = clazz.getMethod(method);
                callbackMethod.invoke(CommonSdk.getInstance().getCommonSdkCallback(), obj);

            } catch (Exception e) {

            }
        } else {
            // The engine route passes no arguments on. For method "onPay", Unity receives
            // ("commonSdkCallback", "onPay", ""), and Cocos runs "commonSdkCallback.onPay()".
            if (engineType == EngineType.Unity) {
                sendUnityMessage("commonSdkCallback", method, "");
            } else if (engineType == EngineType.CocosCreator) {
                runCocosScript("commonSdkCallback." + method + "()");
            }
        }
    }

    private static InitStage curStage;

    public static void setCurStage(InitStage stage) {
        curStage = stage;
    }

    public static void clearActivity() {
        activity = null;
    }


    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCachedActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        ActivityHelper.activity = activity;
    }


    /**
     * Returns null when the package is not installed or declares no MAIN/LAUNCHER activity.
     */
    public static String getLauncherActivityName(String packageName, Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return null;
        }

        //创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        //通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveinfoList = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);

        Iterator<ResolveInfo> iterator = resolveinfoList.iterator();
        // If several launcher activities match, only the first one returned by the query is used.
        ResolveInfo resolveinfo = iterator.hasNext() ? iterator.next() : null;
        if (resolveinfo != null) {
            //包名 + 类名
            return resolveinfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Scans every running process for this process's pid. Any exception, for example from a
     * missing list, is printed and leaves the result as the empty string.
     */
    public static String getProcessName(Context context) {
        String processName = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    processName = process.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * Resolves the entry class in this order: the GAME_ENTRY meta-data value, then a Unity
     * activity, then the Cocos AppActivity, then the package's launcher activity. For example,
     * with no meta-data, Unity present and package com.example.game, it returns
     * com.example.game.UnityPlayerActivity if that class loads, else
     * com.unity3d.player.UnityPlayerActivity. The final launcher lookup can return null.
     */
    public static String getGameEntryActivity(Context context) {
        String entryActivity = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (appInfo != null && appInfo.metaData != null) {
                entryActivity = appInfo.metaData.getString("GAME_ENTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resets the result so that a failed metadata read falls through to the engine checks.
            entryActivity = "";
        }
        if (TextUtils.isEmpty(entryActivity)) {
            Class unityClass = null;
            try {
                unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {

            }
            if (unityClass != null) {
                entryActivity = context.getPackageName() + ".UnityPlayerActivity";
                try {
                    // Only checks that the class can be loaded; on failure the stock Unity
                    // activity name is used instead.
                    Class.forName(entryActivity);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    entryActivity = "com.unity3d.player.UnityPlayerActivity";
                }
            }
        }
        if (TextUtils.isEmpty(entryActivity)) {
            Class cocosClass = null;
            try {
                cocosClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                entryActivity = "";
            }
            if (cocosClass != null) {
                // Fixed class name; unlike the Unity branch, it is not checked with Class.forName.
                entryActivity = "org.cocos2dx.javascript.AppActivity";
            }
        }
        if (TextUtils.isEmpty(entryActivity)) {
            entryActivity = getLauncherActivityName(context.getPackageName(), context);
        }
        return entryActivity;
    }

    /**
     * Lines are concatenated without separators, so "a\nb" comes back as "ab". Reading uses the
     * platform default charset, and the stream is not closed here, so the caller still owns it.
     */
    public static String readStream(InputStream inStream) throws Exception {
        InputStreamReader isr = new InputStreamReader(inStream);
        BufferedReader br = new BufferedReader(isr);
        StringBuffer buffer = new StringBuffer("");
        String line = "";
        while ((line = br.readLine()) != null) {
            buffer.append(line);
        }

        return buffer.toString();
    }

    /**
     * Engine recorded by the Activity lookups. It decides where invokeCallback delivers when no
     * callback object is set.
     */
    public enum EngineType {
        Unity, CocosCreator;
    }
}
