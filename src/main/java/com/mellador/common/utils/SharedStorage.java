/*
 * Key-value persistence for the SDK. Each public put/get pair reads or writes the app's private
 * SharedPreferences file, named after the package, through ActivityHelper's application Context,
 * so setAppContext must have run first. Every accessor first asks isRemoteKey, which returns false
 * for every key, so the branch to storeRemote or to the real-name record is not taken as the code
 * stands. That record is a RealNameAuth serialized with Gson, Base64-encoded and kept as ra.log
 * under the shared Downloads directory. It is reached through MediaStore under scoped storage on
 * Android 10+ and through direct file paths otherwise, with one lock ordering its reads and
 * writes.
 */
package com.mellador.common.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.mellador.common.bean.RealNameAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SharedStorage {


    public static final String privacyKey = "PRIVACY_KEY";
    public static final String plansCacheKey = "PLANS_CACHE";
    public static final String configCacheKey = "CONFIG_CACHE";

    public static final String firstPlayKey = "FIRST_PLAY";

    // 共享
    public static final String countTimeDailyKey = "COUNT_TIME_DAILY";
    /**
     * These key values, together with countTimeDailyKey, are the literals matched in
     * getAuthField's switch. Changing one here without changing its case label sends that key to
     * the default branch.
     */
    public static final String countTimeTotalKey = "COUNT_TIME_TOTAL";
    public static final String realNameAuthKey = "REAL_NAME_AUTH";
    public static final String userIdentifiedKey = "USER_IDENTIFIED";
    public static final String authUserNameKey = "AUTH_USER_NAME";
    public static final String firstEnterTipsKey = "FIRST_ENTER_TIPS";
    public static final String monthlyRechargeKey = "WONDER_SDK_RECHARGE_MONTHLY";
    public static final String userNonageStatusKey = "USER_NONAGE_STATUS"; //未成年用户状态

    /**
     * 标记初始化SDK
     */
    public static final String sdkInstalledKey = "WONDER_SDK_INSTALL";

    public static final String firstEnterGameKey = "WONDER_SDK_FIRST_ENTER_GAME";

    /**
     * Serializes saveRealNameAuth and loadRealNameAuth within this process, so a load never
     * interleaves with a write from another thread. It does not coordinate with other processes.
     */
    private static Object lock = new Object();

    /**
     * Builds a fresh SharedPreferences lookup on each call, and throws NullPointerException if the
     * app context has not been set.
     */
    private static SharedPreferences getPrefs() {
        return ActivityHelper.getAppContext().getSharedPreferences(ActivityHelper.getAppContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns false for any key, so every getter and putter below uses SharedPreferences.
     */
    private static boolean isRemoteKey(String key) {
        return false;
    }

    /**
     * Stores nothing and reports false.
     */
    private static boolean storeRemote(String key, Object value) {
        return false;
    }

    private static void saveRealNameAuth(RealNameAuth realNameAuth) {
        synchronized (lock) {
            // The NO_WRAP option keeps the Base64 output on one line. String.getBytes uses the
            // platform default charset.
            String data = new Gson().toJson(realNameAuth);
            data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            // The MediaStore path is used only on Android 10+ when the app is not in legacy
            // external-storage mode; every other case writes a plain file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                Uri uri = null;
                // Matches the display name exactly. If several rows match, the loop keeps the id
                // of the last one.
                Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        null,
                        "_display_name = 'ra.log'",
                        null,
                        null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
                        if (fileName.equals("ra.log")) {
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                            uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    id);
                        }
                    }
                    cursor.close();
                }

                // With no existing entry, a new ra.log is inserted under Downloads/<package>/ and
                // its URI is used for the write.
                if (uri == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, "ra.log");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator);
                    uri = ActivityHelper.getAppContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }

                OutputStream os = null;
                try {
                    // Mode "wt" truncates the file, so a shorter record leaves none of the
                    // previous bytes behind.
                    os = ActivityHelper.getAppContext().getContentResolver().openOutputStream(uri, "wt");
                    byte[] bytes = data.getBytes();
                    os.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // 兼容Android 10版本
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator
                        + ActivityHelper.getAppContext().getPackageName()
                        + File.separator;


                // Legacy path: the Downloads/<package>/ directory is created if it is absent
                // before ra.log is written into it.
                File file = new File(dirPath);
                //如果文件夹不存在，则创建新的的文件夹
                if (!file.exists()) {
                    file.mkdirs();
                }

                dirPath += "ra.log";
                File configFile = new File(dirPath);
                OutputStream os = null;
                try {
                    // FileOutputStream without the append flag replaces any previous content.
                    os = new FileOutputStream(configFile);
                    byte[] bytes = data.getBytes();
                    os.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns a new default RealNameAuth when nothing is stored, when the content is empty, or
     * when Base64 decoding fails. Otherwise it returns whatever Gson parses, or a new default
     * object if parsing throws.
     */
    private static RealNameAuth loadRealNameAuth() {
        synchronized (lock) {
            String data = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                // The LIKE pattern is wider than the save's exact match, so names that only begin
                // with ra.log, such as ra.log1, are also read. Every matching row is read in turn
                // and data is overwritten each time, so the last row read wins.
                Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        null,
                        "_display_name like 'ra.log%'",
                        null,
                        null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
                        if (!fileName.startsWith("ra.log")) {
                            continue;
                        }
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                id);

                        try (InputStream is = ActivityHelper.getAppContext().getContentResolver().openInputStream(uri);
                             BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                            StringBuilder buffer = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) {
                                // A newline follows each line read, so a one-line record comes
                                // back with a trailing newline.
                                buffer.append(line).append('\n');
                            }
                            data = buffer.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    cursor.close();
                }
            } else {
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator
                        + ActivityHelper.getAppContext().getPackageName()
                        + File.separator;
                File file = new File(dirPath);
                //如果文件夹不存在，则创建新的的文件夹
                if (!file.exists()) {
                    // The directory is created even on a read, although only an existing ra.log is
                    // read below.
                    file.mkdirs();
                }
                dirPath += "ra.log";
                File configFile = new File(dirPath);
                // With no file, data stays empty and a default RealNameAuth is returned.
                if (configFile.exists()) {
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(configFile);
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        StringBuilder buffer = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            buffer.append(line).append('\n');
                        }
                        data = buffer.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(data)) {
                return new RealNameAuth();
            } else {
                try {
                    // Malformed Base64 raises IllegalArgumentException, which is mapped to an
                    // empty string and so to a default record.
                    data = new String(Base64.decode(data, Base64.NO_WRAP));
                } catch (IllegalArgumentException e) {
                    data = "";
                }
                if (TextUtils.isEmpty(data)) {
                    return new RealNameAuth();
                } else {
                    Gson gson = new Gson();
                    RealNameAuth realNameAuth = null;
                    try {
                        realNameAuth = gson.fromJson(data, RealNameAuth.class);
                    } catch (Exception e) {
                        realNameAuth = new RealNameAuth();
                    } finally {
                        // Returning from finally yields the parsed object, or the default set in
                        // the catch block when Gson threw.
                        return realNameAuth;
                    }
                }
            }
        }
    }


    /**
     * Reloads the whole record from storage on every call, and returns def for any key not listed.
     * The value comes back as Object, and the typed getters cast it to their own type.
     */
    private static Object getAuthField(String key, Object def) {
        RealNameAuth authInfo = loadRealNameAuth();
        switch (key) {
            case "COUNT_TIME_DAILY":
                return authInfo.countTimeDaily;
            case "COUNT_TIME_TOTAL":
                return authInfo.countTimeTotal;
            case "AUTH_USER_NAME":
                return authInfo.authUserName;
            case "REAL_NAME_AUTH":
                return authInfo.realNameAuth;
            case "USER_IDENTIFIED":
                return authInfo.userIdentified;
            case "FIRST_ENTER_TIPS":
                return authInfo.firstEntryTips;
            case "WONDER_SDK_RECHARGE_MONTHLY":
                return authInfo.monthRecharge;
            default:
                return def;
        }
    }

    /**
     * commit() writes synchronously on the calling thread. Its success flag is ignored here and in
     * the other put methods.
     */
    public static void putLong2(String key, long value) {
        if (isRemoteKey(key)) {
            storeRemote(key, value);
            return;
        }
        getPrefs().edit().putLong(key, value).commit();
    }

    public static void putString2(String key, String value) {
        if (isRemoteKey(key)) {
            storeRemote(key, value);
            return;
        }
        getPrefs().edit().putString(key, value).commit();
    }

    public static void putFloat2(String key, float value) {
        if (isRemoteKey(key)) {
            storeRemote(key, value);
            return;
        }
        getPrefs().edit().putFloat(key, value).commit();
    }

    public static void putInt2(String key, int value) {
        if (isRemoteKey(key)) {
            storeRemote(key, value);
            return;
        }
        getPrefs().edit().putInt(key, value).commit();
    }

    public static void putBoolean2(String key, boolean value) {
        if (isRemoteKey(key)) {
            storeRemote(key, value);
            return;
        }
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public static String getString2(String key, String def) {
        if (isRemoteKey(key)) {
            // The cast requires the record field for this key to be a String, or null.
            return (String) getAuthField(key, def);
        } else {
            return getPrefs().getString(key, def);
        }
    }

    public static boolean getBoolean2(String key, boolean def) {
        if (isRemoteKey(key)) {
            // Unboxing the Object needs a non-null Boolean. A field of another type would raise
            // ClassCastException.
            return (boolean) getAuthField(key, def);
        } else {
            return getPrefs().getBoolean(key, def);
        }
    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored as another type, for
     * example written with putInt2 and read here.
     */
    public static long getLong2(String key, long def) {
        if (isRemoteKey(key)) {
            return (long) getAuthField(key, def);
        } else {
            return getPrefs().getLong(key, def);
        }
    }

    /**
     * The same type rule applies: a value stored under this key by another put method cannot be
     * read as a float.
     */
    public static float getFloat2(String key, float def) {
        if (isRemoteKey(key)) {
            return (float) getAuthField(key, def);
        } else {
            return getPrefs().getFloat(key, def);
        }
    }

    /**
     * The remote branch unboxes to int, so the record field for the key must hold an Integer.
     */
    public static int getInt2(String key, int def) {
        if (isRemoteKey(key)) {
            return (int) getAuthField(key, def);
        } else {
            return getPrefs().getInt(key, def);
        }
    }
}
