/*
 * Reads the server's current time from the HTTP Date header of a storage URL, either as a
 * formatted local-time string or as epoch milliseconds. The two FutureTask variants make the
 * request on a new thread but still block the caller until it finishes, and they return null if
 * waiting fails. getServerDate instead delegates to HttpRequester.httpGet for a versioned
 * date.json.
 */
package com.mellador.common.utils;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DateUtils {

  public static String fetchServerDate() {
    try {
      URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
      URLConnection conn = url.openConnection();
      //发送请求
      conn.connect();
      // 取得网站日期时间
      long time = conn.getDate();
      // time comes from getDate, the Date header in epoch milliseconds, or 0 when the header is
      // absent, so a missing header yields the epoch formatted in the device's default time zone.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);// 使用取得的日期数值
      return df.format(calendar.getTime());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // URL and network errors end here with an empty string.
    return "";
  }
  public static String fetchServerDateBlocking() {
    final FutureTask<String> future = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        try {
          URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
          URLConnection conn = url.openConnection();
          //发送请求
          conn.connect();
          // 取得网站日期时间
          long time = conn.getDate();
          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(time);// 使用取得的日期数值
          return df.format(calendar.getTime());
        } catch (Exception e) {
          e.printStackTrace();
        }
        return "";
      }
    });
    Thread thread = new Thread(future);
    thread.start();
    String data = null;
    try {
      // Blocks until the worker thread finishes; an interrupt or execution failure leaves data
      // null.
      data = future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }
  public static Long fetchServerTimestamp() {
    final FutureTask<Long> future = new FutureTask<Long>(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        try {
          URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
          URLConnection conn = url.openConnection();
          //发送请求
          conn.connect();
          // 取得网站日期时间
          long time = conn.getDate();
          return time;
        } catch (Exception e) {
          e.printStackTrace();
        }
        // 0L marks a failed request, distinct from the null returned when get itself fails.
        return 0L;
      }
    });
    Thread thread = new Thread(future);
    thread.start();
    Long data = null;
    try {
      data = future.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }
  public static String getServerDate() {
    return HttpRequester.getInstance().httpGet("https://sdk-storage.example/union_sdk/v1.1/date.json");
  }
}
