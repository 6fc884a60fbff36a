/*
 * Stores SDK settings as typed key/value pairs in an app-private SharedPreferences file named
 * after the package, committing each write synchronously. Every setter and getter first asks
 * isEncryptedKey whether the key belongs to the secure path; as written it answers false for each
 * key, so all reads and writes go to the preferences. The secure path keeps a RealNameAuth record
 * as Base64-encoded JSON in a file called ra.log in a per-package subfolder of the public
 * Downloads folder. It goes through MediaStore on scoped-storage devices and plain file I/O
 * otherwise, with LOCK serializing reads and writes.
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

/**
 * Preferences
 */
public class SpStorage {
  //////////////////////////////////////////////////////////////////////
  //                          配置信息                                 //
  ////////////////////////////////////////////////////////////////////
  public static final String PLANS_CACHE = "PLANS_CACHE";// 方案缓存
  //////////////////////////////////////////////////////////////////////
  //                          游戏防沉迷信息                           //
  ////////////////////////////////////////////////////////////////////
  public static final String PRIVACY_KEY = "PRIVACY_KEY";
  public static final String CONFIG_CACHE = "CONFIG_CACHE";// 配置缓存
  public static final String FIRST_PLAY = "FIRST_PLAY";// 是否首次玩的标记

  /**
   * These seven keys, through WONDER_SDK_RECHARGE_MONTHLY, are the ones getSecureValue maps to
   * RealNameAuth fields; other keys such as FIRST_PLAY or CONFIG_CACHE fall back to the caller's
   * default there.
   */
  public static final String COUNT_TIME_DAILY = "COUNT_TIME_DAILY";// 计时积累[每天]
  public static final String COUNT_TIME_TOTAL = "COUNT_TIME_TOTAL";// 计时累积[总计]
  public static final String REAL_NAME_AUTH = "REAL_NAME_AUTH";// 实名认证
  public static final String USER_IDENTIFIED = "USER_IDENTIFIED";// 用户标记
  public static final String AUTH_USER_NAME = "AUTH_USER_NAME";// 实名认证用户名
  public static final String FIRST_ENTER_TIPS = "FIRST_ENTER_TIPS";// 首次进入游戏提示弹窗
  public static final String WONDER_SDK_RECHARGE_MONTHLY = "WONDER_SDK_RECHARGE_MONTHLY";// 月充值
  //////////////////////////////////////////////////////////////////////
  //                          安装信息                                 //
  ////////////////////////////////////////////////////////////////////

  public static final String WONDER_SDK_INSTALL = "WONDER_SDK_INSTALL";// SDK安装
  public static final String WONDER_SDK_FIRST_ENTER_GAME = "WONDER_SDK_FIRST_ENTER_GAME";// 首次进入游戏
  /////////////////////////////////////////////////////
  //////              核心支持                      ////
  /////////////////////////////////////////////////////
  private static SharedPreferences getPrefs() {
    // One preferences file per app, named after the package and private to it; ActivityHelper's
    // app context has to be available before any read or write.
    return ActivityHelper.getAppContext().getSharedPreferences(ActivityHelper.getAppContext().getPackageName(), Context.MODE_PRIVATE);
  }
  /**
   * Answers false for every key, so each setter commits to SharedPreferences and each getter reads
   * from it.
   */
  private static boolean isEncryptedKey(String key) {
    return false;
  }
  /**
   * Ignores its arguments and reports false; the setters drop that result and return right after
   * the call.
   */
  private static boolean secureWrite(String key, Object value) {
    return false;
  }
  /**
   * Monitor shared by saveRealNameAuth and loadRealNameAuth, so within this process a load cannot
   * interleave with a save of ra.log.
   */
  private static Object LOCK = new Object();
  /**
   * Serializes data to JSON, Base64-encodes it and writes it to ra.log in the Downloads folder
   * while holding LOCK.
   */
  private static void saveRealNameAuth(RealNameAuth data) {
    synchronized (LOCK) {
      String json = new Gson().toJson(data);
      // getBytes uses the platform default charset, UTF-8 on Android; NO_WRAP keeps the Base64
      // text on a single line.
      String encoded = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
      // 下载目录
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
        // Scoped storage on Android 10 and later: the record is found through MediaStore by the
        // exact name ra.log anywhere in Downloads, and if several rows match, the loop keeps the
        // Uri of the last one.
        Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, MediaStore.Downloads.DISPLAY_NAME + " = 'ra.log'", null, null);
        Uri uri = null;
        if (cursor != null) {
          while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
            if (name.equals("ra.log")) {
              long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
              Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
              uri = ContentUris.withAppendedId(contentUri, id);
            }
          }
        }
        // With no match, a new entry is inserted under Downloads/<package>/ and that Uri is
        // written to.
        if (uri == null) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Downloads.DISPLAY_NAME, "ra.log");
          values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator);
          uri = ActivityHelper.getAppContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        }
        OutputStream outputStream = null;
        try {
          // IOExceptions are printed and swallowed, so the caller learns nothing of a failed save.
          outputStream = ActivityHelper.getAppContext().getContentResolver().openOutputStream(uri);
          byte[] bytes = encoded.getBytes();
          outputStream.write(bytes, 0, bytes.length);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      } else {// 直接写入文件
        // Older or legacy-storage devices write to the same Downloads/<package>/ra.log path
        // directly, creating the folder first; FileOutputStream replaces any earlier content of
        // the file.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator;
        File file = new File(path);
        if (!file.exists()) {
          file.mkdirs();
        }
        String name = path + "ra.log";
        file = new File(name);
        FileOutputStream outputStream = null;
        try {
          outputStream = new FileOutputStream(file);
          byte[] bytes = encoded.getBytes();
          outputStream.write(bytes, 0, bytes.length);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
  /**
   * Returns the stored record, or a default RealNameAuth when nothing readable is found; LOCK is
   * held for the whole read and parse.
   */
  private static RealNameAuth loadRealNameAuth() {
    synchronized (LOCK) {
      String info = "";
      // 下载目录
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
        // Unlike the save, this query matches any display name beginning with ra.log; each match
        // is read in turn, so info ends up holding the last file that was read without an
        // exception.
        Cursor cursor = ActivityHelper.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, MediaStore.Downloads.DISPLAY_NAME + " like 'ra.log%'", null, null);
        if (cursor != null) {
          while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
            if (name.startsWith("ra.log")) {
              long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
              Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
              Uri uri = ContentUris.withAppendedId(contentUri, id);

              try {
                InputStream inputStream = ActivityHelper.getAppContext().getContentResolver().openInputStream(uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                  // Lines are re-joined with a trailing newline each, so info ends with a newline
                  // whenever the file had any text.
                  stringBuilder.append(line).append('\n');
                }
                info = stringBuilder.toString();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      } else {// 直接读取文件
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + ActivityHelper.getAppContext().getPackageName() + File.separator;
        File file = new File(path);
        // Loading also creates the package folder when it is missing; an absent ra.log leaves info
        // empty.
        if (!file.exists()) {
          file.mkdirs();
        }
        String name = path + "ra.log";
        file = new File(name);
        if (file.exists()) {
          FileInputStream inputStream = null;
          try {
            inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
              stringBuilder.append(line).append('\n');
            }
            info = stringBuilder.toString();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            if (inputStream != null) {
              try {
                inputStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
      // An empty read, or Base64 that decodes to an empty string, gives a fresh RealNameAuth with
      // default field values.
      if (!TextUtils.isEmpty(info)) {
        String decoded = new String(Base64.decode(info, Base64.NO_WRAP));
        if (!TextUtils.isEmpty(decoded)) {
          Gson gson = new Gson();
          RealNameAuth realNameAuth = null;
          // JSON that Gson rejects with an Exception yields a default RealNameAuth, while any
          // other Throwable returns realNameAuth while it is still null.
          try {
            realNameAuth = gson.fromJson(decoded, RealNameAuth.class);
          } catch (Exception e) {
            return new RealNameAuth();
          } catch (Throwable t) {
            return realNameAuth;
          }
          return realNameAuth;
        }
      }
      return new RealNameAuth();
    }
  }
  /**
   * Reads and parses ra.log again on every call, then returns the RealNameAuth field for the key;
   * keys outside the seven cases return valueDefault.
   */
  private static Object getSecureValue(String key, Object valueDefault) {
    RealNameAuth realNameAuth = loadRealNameAuth();
    switch (key) {
      case COUNT_TIME_DAILY:// 计时累积
        return realNameAuth.countTimeDaily;
      case COUNT_TIME_TOTAL:// 计时累积
        return realNameAuth.countTimeTotal;
      case REAL_NAME_AUTH:// 实名认证
        return realNameAuth.realNameAuth;
      case USER_IDENTIFIED:// 用户标记
        return realNameAuth.userIdentified;
      case AUTH_USER_NAME:// 实名认证用户名
        return realNameAuth.authUserName;
      case FIRST_ENTER_TIPS:// 首次进入游戏提示弹窗
        return realNameAuth.firstEntryTips;
      case WONDER_SDK_RECHARGE_MONTHLY:// 月充值
        return realNameAuth.monthRecharge;
    }
    return valueDefault;

  }
  /////////////////////////////////////////////////////
  //////              数据写入                      ////
  /////////////////////////////////////////////////////
  public static void setLong(String key, long value) {
    // All five setters share this shape: a secure key goes to secureWrite and returns, and any
    // other key is saved with commit(), which writes the preferences file synchronously on the
    // calling thread.
    if (isEncryptedKey(key)) {
      secureWrite(key, value);
      return;
    }
    getPrefs().edit().putLong(key, value).commit();
  }
  public static void setString(String key, String value) {
    if (isEncryptedKey(key)) {
      secureWrite(key, value);
      return;
    }
    getPrefs().edit().putString(key, value).commit();
  }

  public static void setFloat(String key, float value) {
    if (isEncryptedKey(key)) {
      secureWrite(key, value);
      return;
    }
    getPrefs().edit().putFloat(key, value).commit();
  }

  public static void setInt(String key, int value) {
    if (isEncryptedKey(key)) {
      secureWrite(key, value);
      return;
    }
    getPrefs().edit().putInt(key, value).commit();
  }

  public static void setBoolean(String key, boolean value) {
    if (isEncryptedKey(key)) {
      secureWrite(key, value);
      return;
    }
    getPrefs().edit().putBoolean(key, value).commit();
  }
  /////////////////////////////////////////////////////
  //////              数据读取                      ////
  /////////////////////////////////////////////////////
  public static String getString2(String key, String valueDefault) {
    // The getters mirror the setters. On the secure path the Object from getSecureValue is cast to
    // the requested type, so the RealNameAuth field must have that type. On the preferences path,
    // a key saved under another type makes SharedPreferences throw ClassCastException.
    if (isEncryptedKey(key)) {
      return (String) getSecureValue(key, valueDefault);
    }
    return getPrefs().getString(key, valueDefault);
  }

  public static boolean getBoolean2(String key, boolean valueDefault) {
    if (isEncryptedKey(key)) {
      return (boolean) getSecureValue(key, valueDefault);
    }
    return getPrefs().getBoolean(key, valueDefault);
  }

  public static long getLong2(String key, long valueDefault) {
    if (isEncryptedKey(key)) {
      return (long) getSecureValue(key, valueDefault);
    }
    return getPrefs().getLong(key, valueDefault);
  }

  public static float getFloat2(String key, float valueDefault) {
    if (isEncryptedKey(key)) {
      return (float) getSecureValue(key, valueDefault);
    }
    return getPrefs().getFloat(key, valueDefault);
  }

  public static int getInt2(String key, int valueDefault) {
    if (isEncryptedKey(key)) {
      return (int) getSecureValue(key, valueDefault);
    }
    return getPrefs().getInt(key, valueDefault);
  }
}
