/*
 * Stores key-value pairs: most keys go to an app-private SharedPreferences file, and a fixed set
 * of authentication and play-time keys go to one shared record file. Each put or get method first
 * asks isAuthKey. Matching keys go through saveAuthValue or readAuthValue, which load the whole
 * RealNameAuth record with readAuthFile, change or pick one field, and for writes save the record
 * back with writeAuthFile. The record is Base64-encoded JSON in ra.log, inside a package-named
 * subfolder of the public Downloads folder. On Android 10 and later with scoped storage it is
 * reached through MediaStore, otherwise through plain files, and both readAuthFile and
 * writeAuthFile hold the single LOCK object.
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
import com.mellador.common.CommonSdk;
import com.mellador.common.bean.RealNameAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 存储键值对
 */
public class PrefsStore {

    public static final String KEY_PRIVACY = "PRIVACY_KEY";

    /**
     * Keys without a matching check in isAuthKey are stored as ordinary SharedPreferences entries
     * under these exact strings.
     */
    public static final String KEY_PLANS_CACHE = "PLANS_CACHE";
    public static final String KEY_CONFIG_CACHE = "CONFIG_CACHE";
    public static final String KEY_FIRST_PLAY = "FIRST_PLAY";

    public static final String KEY_COUNT_TIME_DAILY = "COUNT_TIME_DAILY";           // 已经过去了多少时间
    public static final String KEY_COUNT_TIME_TOTAL = "COUNT_TIME_TOTAL";           // 总共过去了多少时间
    public static final String KEY_REAL_NAME_AUTH = "REAL_NAME_AUTH";               // 实名认证
    public static final String KEY_USER_IDENTIFIED = "USER_IDENTIFIED";             // 实名认证的用户标识
    public static final String KEY_AUTH_USER_NAME = "AUTH_USER_NAME";               // 实名认证的用户名
    public static final String KEY_FIRST_ENTER_TIPS = "FIRST_ENTER_TIPS";           // 第一次进入游戏的提示
    public static final String KEY_WONDER_SDK_RECHARGE_MONTHLY = "WONDER_SDK_RECHARGE_MONTHLY"; //一月内的充值金额
    public static final String KEY_WONDER_SDK_INSTALL = "WONDER_SDK_INSTALL";        //是否安装
    public static final String KEY_WONDER_SDK_FIRST_ENTER_GAME = "WONDER_SDK_FIRST_ENTER_GAME";     // 第一次进入游戏

    /**
     * The preferences file is named after the package and opened in private mode; it is fetched
     * again on every call rather than cached.
     */
    private static SharedPreferences getPrefs() {
        return ActivityHelper.getAppContext().getSharedPreferences(ActivityHelper.getAppContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Serialises readAuthFile, writeAuthFile and the read-modify-write in saveAuthValue; Java
     * monitors are reentrant, so saveAuthValue can hold it while calling the other two. It orders
     * threads within this process only.
     */
    private static Object LOCK = new Object();

    // 这些键不存入 SharedPreferences，而是以 Base64 编码的 JSON 保存在下载目录的 ra.log 中
    private static boolean isAuthKey(String key) {
        // KEY_COUNT_TIME_DAILY counts as an auth key only while CommonSdk reports daily time as
        // shared, and otherwise stays in SharedPreferences; values are not copied between the two
        // stores when that flag changes.
        if((CommonSdk.getInstance().isDailyTimeShared() && key.equals(KEY_COUNT_TIME_DAILY))
                || key.equals(KEY_COUNT_TIME_TOTAL)
                || key.equals(KEY_REAL_NAME_AUTH)
                || key.equals(KEY_USER_IDENTIFIED)
                || key.equals(KEY_AUTH_USER_NAME)
                || key.equals(KEY_WONDER_SDK_RECHARGE_MONTHLY)){
            return true;
        }
        return false;
    }

    /**
     * Returns false without touching the file for keys outside the auth set; the public setters
     * call it only after isAuthKey has already passed.
     */
    private static boolean saveAuthValue(String key, Object value){
        if((CommonSdk.getInstance().isDailyTimeShared() && key.equals(KEY_COUNT_TIME_DAILY))
                || key.equals(KEY_COUNT_TIME_TOTAL)
                || key.equals(KEY_REAL_NAME_AUTH)
                || key.equals(KEY_USER_IDENTIFIED)
                || key.equals(KEY_AUTH_USER_NAME)
                || key.equals(KEY_WONDER_SDK_RECHARGE_MONTHLY)){

            synchronized (LOCK){
                // Loads the full record first so the write below replaces one field and keeps the
                // rest, e.g. setting KEY_AUTH_USER_NAME leaves countTimeTotal and realNameAuth as
                // they were on disk.
                RealNameAuth auth = readAuthFile();
                // Each cast must match the record field's type: countTimeTotal takes a Long,
                // realNameAuth and firstEntryTips a Boolean, the others a String; a mismatched
                // boxed value throws ClassCastException before anything is written.
                switch (key){
                    case KEY_COUNT_TIME_DAILY:
                        auth.countTimeDaily = (String) value;
                        break;
                    case KEY_COUNT_TIME_TOTAL:
                        // For example putLong2(KEY_COUNT_TIME_TOTAL, 3600) boxes 3600 to a Long,
                        // sets countTimeTotal to 3600 and writes the whole record back.
                        auth.countTimeTotal = (Long) value;
                        break;
                    case KEY_REAL_NAME_AUTH:
                        auth.realNameAuth = (Boolean) value;
                        break;
                    case KEY_USER_IDENTIFIED:
                        auth.userIdentified = (String) value;
                        break;
                    case KEY_AUTH_USER_NAME:
                        auth.authUserName = (String) value;
                        break;
                    case KEY_FIRST_ENTER_TIPS:
                        auth.firstEntryTips = (Boolean) value;
                        break;
                    case KEY_WONDER_SDK_RECHARGE_MONTHLY:
                        auth.monthRecharge = (String) value;
                        break;
                }
                writeAuthFile(auth);
            }
            return true;
        }

        return false;
    }

    private static void writeAuthFile(RealNameAuth auth){
        synchronized (LOCK){
            Gson gson = new Gson();
            // Serialises the whole record to JSON and Base64-encodes it without line breaks, so
            // the file holds a single line; getBytes uses the platform default charset, the same
            // one readAuthFile reads with.
            String base64 = Base64.encodeToString(gson.toJson(auth).getBytes(), Base64.NO_WRAP);

            String fileName = "ra.log";
            // From Android 10 with scoped storage, the public Downloads folder is reached through
            // MediaStore rather than File paths; legacy storage and older versions take the else
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                Uri fileUri = null;
                String selection = MediaStore.Downloads.DISPLAY_NAME;
                // Finds an existing ra.log by exact display name; if several rows match, the loop
                // keeps the last one's URI.
                Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        null,
                        selection + " = '" + fileName + "'",
                        null,
                        null
                );
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                        String name = cursor.getString(nameIndex);
                        if (name.equals(fileName)) {
                            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                            long id = cursor.getLong(idIndex);
                            fileUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        }
                    }
                    cursor.close();
                }
                // With no existing entry, a new Downloads row is inserted under
                // Download/<package>/, the same folder the legacy branch writes to directly.
                if(fileUri == null){
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator);
                    fileUri = ActivityHelper.getAppContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }
                OutputStream os = null;
                try {
                    // Mode "wt" truncates, so a shorter record leaves no bytes of the previous one
                    // behind.
                    os = ActivityHelper.getAppContext().getContentResolver().openOutputStream(fileUri, "wt");
                    byte[] bytes = base64.getBytes();
                    os.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    // Write errors are only printed; saveAuthValue still returns true.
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
            }else{
                // Legacy path: the folder is created if missing, and FileOutputStream replaces the
                // file's contents on each write.
                String rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator;
                File dir = new File(rootDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String path = rootDir + fileName;
                File file = new File(path);
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    byte[] bytes = base64.getBytes();
                    os.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if(os != null){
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

    private static RealNameAuth readAuthFile(){
        synchronized (LOCK){
            String content = "";
            String fileName = "ra.log";
            // This query matches any name starting with ra.log, wider than the exact match in
            // writeAuthFile; each matching row is read in turn and overwrites content, so the last
            // readable row wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                String selection = MediaStore.Downloads.DISPLAY_NAME;
                Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        null,
                        selection + " like '" + fileName + "%'",
                        null,
                        null
                );
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                        String name = cursor.getString(nameIndex);
                        if (name.startsWith(fileName)) {
                            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                            long id = cursor.getLong(idIndex);
                            Uri fileUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                            try (InputStream is = ActivityHelper.getAppContext().getContentResolver().openInputStream(fileUri);
                                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                                StringBuilder builder = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // Lines are rejoined with '\n', so the single Base64 line
                                    // written by writeAuthFile comes back with a trailing newline.
                                    builder.append(line).append('\n');
                                }
                                content = builder.toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }
            }else{
                String rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator;
                File dir = new File(rootDir);
                // Even a read creates the folder when it is missing.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String path = rootDir + fileName;
                File file = new File(path);

                if(file.exists()){
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append('\n');
                        }
                        content = builder.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        if(is != null){
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }

            // A missing or empty file, bad Base64 or empty decoded text all fall through to a
            // fresh RealNameAuth, so an unreadable file yields a new record rather than an error.
            if(!TextUtils.isEmpty(content)){
                String realContent;
                try {
                    // Decode errors surface as IllegalArgumentException and are treated like an
                    // empty file.
                    realContent = new String(Base64.decode(content, Base64.NO_WRAP));
                } catch (IllegalArgumentException e) {
                    realContent = "";
                }
                if(!TextUtils.isEmpty(realContent)){
                    Gson gson = new Gson();
                    RealNameAuth auth = null;
                    try {
                        // Malformed JSON is replaced by a fresh record; the return in finally
                        // hands back whichever record was produced and discards any exception.
                        auth = gson.fromJson(realContent,RealNameAuth.class);
                    } catch (Exception e) {
                        auth = new RealNameAuth();
                    }finally {
                        return auth;
                    }
                }
            }
            return new RealNameAuth();
        }
    }

    /**
     * Every key that isAuthKey accepts has a case here, so for those keys defaultValue is not
     * returned: a fresh record's field value reaches the caller instead of the getter's defVal.
     */
    private static Object readAuthValue(String key,Object defaultValue){
        RealNameAuth auth = readAuthFile();
        switch (key){
            case KEY_COUNT_TIME_DAILY:
                return auth.countTimeDaily;
            case KEY_COUNT_TIME_TOTAL:
                return auth.countTimeTotal;
            case KEY_REAL_NAME_AUTH:
                return auth.realNameAuth;
            case KEY_USER_IDENTIFIED:
                return auth.userIdentified;
            case KEY_AUTH_USER_NAME:
                return auth.authUserName;
            case KEY_FIRST_ENTER_TIPS:
                return auth.firstEntryTips;
            case KEY_WONDER_SDK_RECHARGE_MONTHLY:
                return auth.monthRecharge;
        }
        return defaultValue;
    }

    /**
     * Each setter checks isAuthKey first; auth keys go to the record file and skip
     * SharedPreferences. commit() writes synchronously on the calling thread, and its boolean
     * result is ignored.
     */
    public static void putLong2(String key, long val) {
        if(isAuthKey(key)){
            saveAuthValue(key,val);
            return;
        }
        getPrefs().edit().putLong(key, val).commit();
    }

    /**
     * For an auth key the value must target a String field: KEY_COUNT_TIME_DAILY,
     * KEY_USER_IDENTIFIED, KEY_AUTH_USER_NAME or KEY_WONDER_SDK_RECHARGE_MONTHLY.
     */
    public static void putString2(String key, String val) {
        if(isAuthKey(key)){
            saveAuthValue(key,val);
            return;
        }
        getPrefs().edit().putString(key, val).commit();
    }

    /**
     * No record field holds a Float, so an auth key here fails the cast in saveAuthValue.
     */
    public static void putFloat2(String key, float val) {
        if(isAuthKey(key)){
            saveAuthValue(key,val);
            return;
        }
        getPrefs().edit().putFloat(key, val).commit();
    }

    /**
     * No record field holds an Integer, so an auth key here fails the cast in saveAuthValue.
     */
    public static void putInt2(String key, int val) {
        if(isAuthKey(key)){
            saveAuthValue(key,val);
            return;
        }

        getPrefs().edit().putInt(key, val).commit();
    }

    /**
     * Of the auth keys, only KEY_REAL_NAME_AUTH holds a Boolean.
     */
    public static void putBoolean2(String key, boolean val) {
        if(isAuthKey(key)){
            saveAuthValue(key,val);
            return;
        }

        getPrefs().edit().putBoolean(key, val).commit();
    }

    /**
     * Auth keys reread the whole file on each call with no cache, so every such get costs a
     * MediaStore query or a file read.
     */
    public static String getString2(String key, String defVal) {
        if(isAuthKey(key)){
            return (String) readAuthValue(key,defVal);
        }

        return getPrefs().getString(key, defVal);
    }

    /**
     * The cast unboxes the record's Boolean, which fits KEY_REAL_NAME_AUTH.
     */
    public static boolean getBoolean2(String key, boolean defVal) {
        if(isAuthKey(key)){
            return (boolean) readAuthValue(key,defVal);
        }

        return getPrefs().getBoolean(key, defVal);
    }

    /**
     * Only KEY_COUNT_TIME_TOTAL maps to a Long field; e.g. after putLong2(KEY_COUNT_TIME_TOTAL,
     * 3600) this returns 3600, read back from ra.log.
     */
    public static long getLong2(String key, long defVal) {
        if(isAuthKey(key)){
            return (long)readAuthValue(key,defVal);
        }
        return getPrefs().getLong(key, defVal);
    }

    public static float getFloat2(String key, float defVal) {
        if(isAuthKey(key)){
            return (float) readAuthValue(key,defVal);
        }

        return getPrefs().getFloat(key, defVal);
    }

    /**
     * For auth keys the cast needs an Integer, which no record field holds, so this suits ordinary
     * keys only.
     */
    public static int getInt2(String key, int defVal) {
        if(isAuthKey(key)){
            return (int) readAuthValue(key,defVal);
        }
        return getPrefs().getInt(key, defVal);
    }

}
