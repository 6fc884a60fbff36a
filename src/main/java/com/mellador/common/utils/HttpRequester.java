/*
 * Performs blocking HTTP GET and POST requests and returns the response body as a string. Each
 * method wraps the request in a FutureTask, starts it on a new thread and then waits on get(), so
 * the calling thread is held until the request ends or times out. Both methods join the body lines
 * without line breaks. A non-200 status or any exception inside the request gives an empty string.
 * Null comes back only when get() itself fails, such as on interruption or when closing the reader
 * throws.
 */
package com.mellador.common.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequester {

    /**
     * Eagerly created shared instance; the class has no fields of its own, so any number of
     * callers can share it.
     */
    public static HttpRequester instance = new HttpRequester();

    public static HttpRequester getInstance() {
        return instance;
    }

    public String httpGet(final String url) {
        // Filled by the worker thread and read only after get() returns, so the caller sees the
        // finished body.
        final StringBuilder builder = new StringBuilder();

        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                BufferedReader reader = null;

                try {
                    URL requestUrl = new URL(url);
                    connection = (HttpURLConnection) requestUrl.openConnection();
                    connection.setRequestMethod("GET");
                    // Each timeout is 8000 ms: one limits the connect and one limits each blocking
                    // read, not the whole request.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    int responseCode = connection.getResponseCode();
                    // Other status codes skip the body, leaving builder empty, so the caller gets
                    // "" and not the error body.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        // An IOException here escapes call() and surfaces in get() as an
                        // ExecutionException, which makes the method return null.
                        reader.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return builder.toString();
            }
        });
        new Thread(futureTask).start();
        String response = null;
        try {
            // Blocks the calling thread until the worker finishes.
            response = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public String httpPost(final String url, final Map<String, String> requestParams, final String authorization) {
        final StringBuilder builder = new StringBuilder();

        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpsURLConnection connection = null;
                BufferedReader reader = null;

                try {
                    URL requestUrl = new URL(url);
                    // The cast needs an https URL; a plain http connection throws
                    // ClassCastException, which is caught and gives an empty result.
                    connection = (HttpsURLConnection) requestUrl.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Sent verbatim as given.
                    connection.setRequestProperty("Authorization", authorization);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    StringBuilder sb = new StringBuilder();
                    // Builds "key=value&" per entry with only the value URL-encoded and a trailing
                    // "&" left in. For example {a: "x y"} gives "a=x+y&". A null value or a null
                    // map throws, which is caught and gives "".
                    for (String key : requestParams.keySet()) {
                        sb.append(key).append("=").append(URLEncoder.encode(requestParams.get(key), "UTF-8")).append("&");
                    }
                    // writeBytes writes the low byte of each char, which matches the ASCII that
                    // URLEncoder produces for values.
                    out.writeBytes(sb.toString());
                    out.flush();
                    // The body must be written and closed before getResponseCode, which sends the
                    // request and reads the status.
                    out.close();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return builder.toString();
            }
        });
        new Thread(futureTask).start();
        String response = null;
        try {
            // The caller waits here, as in httpGet; a failure of get() itself returns null.
            response = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
