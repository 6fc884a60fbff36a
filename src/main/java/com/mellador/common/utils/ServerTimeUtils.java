/*
 * Takes the server's current time from the HTTP Date response header of one fixed URL and formats
 * it as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. formatServerDate does the fetch
 * on the calling thread. fetchServerDateText and fetchServerTime run the same fetch on a new
 * thread and block until it finishes. isAllowed instead reads that URL's body through
 * HttpRequester and checks the given channel against it as a JSON array of strings.
 */
package com.mellador.common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * method, get server time;
 */
public class ServerTimeUtils {
    /**
     * 从服务器线程获取时间
     */
    public static String formatServerDate() {
        String formatDate = "";
        try {
            URL url = new URL("https://cdn.example/union_sdk/date.json");
            URLConnection connection = url.openConnection();
            // On the Android main thread the network call throws NetworkOnMainThreadException
            // under the default thread policy; it is caught here and the method returns "".
            connection.connect();
            // getDate returns 0 when the response has no Date header, so the text becomes the
            // epoch in local time, e.g. "1970-01-01 00:00:00" in UTC.
            long millis = connection.getDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            Date date = calendar.getTime();
            formatDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    /**
     * 从服务器线程查询时间
     */
    public static String fetchServerDateText() {
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                String dateFormat = "";
                try {
                    URL url = new URL("https://cdn.example/union_sdk/date.json");
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    long millis = connection.getDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(millis);
                    Date date = calendar.getTime();
                    dateFormat = sdf.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return dateFormat;
            }
        });
        new Thread(futureTask).start();
        String dateText = null;
        try {
            // Blocks the caller; the task itself returns "" on failure, so null appears only when
            // get() throws.
            dateText = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateText;
    }

    /**
     * 从服务器线程获取时间
     */
    public static Long fetchServerTime() {
        FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {
            @Override
            public Long call() {
                long millis = 0;
                try {
                    URL url = new URL("https://cdn.example/union_sdk/date.json");
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // Stays 0 on any failure or a missing Date header, so callers cannot tell 0
                    // apart from an epoch timestamp.
                    millis = connection.getDate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return millis;
            }
        });
        new Thread(futureTask).start();
        Long millis = null;
        try {
            millis = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * 查询渠道是否在服务器返回的列表中，请求结果为空时视为允许
     */
    public static boolean isAllowed(String channel) {
        HttpRequester requester = HttpRequester.getInstance();
        final String dateJsonText = requester.httpGet("https://cdn.example/union_sdk/date.json");
        // httpGet gives null when its wait fails and "" on a non-200 status or an error; both
        // count as allowed.
        if (TextUtils.isEmpty(dateJsonText)) {
            return true;
        }

        Gson gson = new Gson();
        // The body must be a JSON array of strings; any other shape makes fromJson throw, and that
        // exception is not caught here.
        String[] allowedChannels = gson.fromJson(dateJsonText, String[].class);
        for (String channelElement : allowedChannels) {
            // Exact, case-sensitive match; the first equal element allows the channel.
            if (channelElement.equals(channel)) {
                return true;
            }
        }

        return false;
    }

}
