/*
 * Reads the current time from the Date header of a response from a fixed storage URL.
 * fetchServerDate blocks without timeouts and returns an empty string on any failure. The two
 * timed variants run the request on a new thread and wait at most 2000 ms, and fall back to the
 * device clock. fetchServerDateViaHelper instead returns whatever HttpRequester's GET gives for a
 * separate versioned URL.
 */
package com.mellador.common.utils;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ServerTime {
    public static String fetchServerDate() {
        try {
            URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
            URLConnection connection = url.openConnection();
            connection.connect();
            // getDate returns 0 when the response has no Date header, and that formats as the
            // start of 1970 in the device zone.
            long millis = connection.getDate();
            String format = "yyyy-MM-dd HH:mm:ss";
            // The pattern formats in the device's default time zone, so the same instant gives
            // different strings in different zones.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            return sdf.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as no network, gives an empty string rather than a fallback time.
            return "";
        }
    }


    public static String fetchServerDateTimed() {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        FutureTask<String> futureTask = new FutureTask(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
                    URLConnection connection = url.openConnection();
                    // Connect and read may each take up to 2000 ms, which together exceed the
                    // caller's 2000 ms wait. In that case get times out first and the device time
                    // is used.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    connection.connect();
                    long millis = connection.getDate();
                    String format = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(millis);
                    return sdf.format(cal.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing makes futureTask.get throw ExecutionException, which sends the
                    // caller to its fallback.
                    throw e;
                }
            }
        });

        // A new thread is started on each call, and it is not interrupted when get stops waiting.
        Thread thread = new Thread(futureTask);
        thread.start();
        String result;
        try {
            // On timeout, interruption or task failure, the device clock is formatted instead, so
            // this method never returns an empty string.
            result = futureTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            result = sdf.format(System.currentTimeMillis());
        }
        return result;
    }

    public static Long fetchServerTimeMillis() {
        FutureTask<Long> futureTask = new FutureTask(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                try {
                    URL url = new URL("https://sdk-storage.example/union_sdk/date.json");
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    connection.connect();
                    // These are the raw Date header millis, which are 0 if the header is missing.
                    return connection.getDate();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        });

        Thread thread = new Thread(futureTask);
        thread.start();
        Long result;
        try {
            result = futureTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is the device clock in epoch millis, so callers cannot tell it apart
            // from a server value.
            result = System.currentTimeMillis();
        }
        return result;
    }

    public static String fetchServerDateViaHelper() {
        return HttpRequester.getInstance().httpGet("https://sdk-storage.example/union_sdk/v1.1/date.json");
    }
}
