package com.mellador.common.utils;

import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Reads time from the Date header of a CDN file, falling back to the device clock.
 */
public class ServerTime {

    public static String getServerTimeText() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return fetchServerDateText();
            }
        });
        // The fetch runs on its own thread and is waited on for at most 2000 ms; on timeout that
        // thread is left running.
        new Thread(task).start();
        String result = null;
        try {
            result = task.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // Device time is used only on timeout or interruption; a fetch that fails in time
            // yields "".
            result = format.format(System.currentTimeMillis());
        }
        return result;
    }

    public static String fetchServerDateText() {
        long date = 0;
        URLConnection conn = null;
        try {
            URL url = new URL("https://cdn.example/union_sdk/date.json");
            conn = url.openConnection();
            conn.connect();
            // getDate returns 0 without a Date header, which formats as the epoch in the device
            // time zone, e.g. 1970-01-01 08:00:00 at UTC+8.
            date = conn.getDate();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            return format.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    public static Long getServerTimeMillis() {
        FutureTask<Long> task = new FutureTask<>(new Callable<Long>() {
            @Override
            public Long call() {
                long date = 0;
                URLConnection conn = null;
                try {
                    URL url = new URL("https://cdn.example/union_sdk/date.json");
                    conn = url.openConnection();
                    conn.connect();
                    date = conn.getDate();
                    return date;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0L;
                }
            }
        });
        // Same 2000 ms limit: a timeout gives device millis, while a fast failure gives 0.
        new Thread(task).start();
        Long result = null;
        try {
            result = task.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            result = System.currentTimeMillis();
        }
        return result;
    }

    public static String fetchDateConfig() {
        return HttpUtils.getInstance().syncGet("https://cdn.example/union_sdk/v1.1/date.json");
    }
}
