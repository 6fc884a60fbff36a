/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * A request with its own timeouts (milliseconds), run by execute.
 */
public class RequestCall {
    private final RequestParams params;
    private final OkHttpClient.Builder client;

    RequestCall(RequestParams params) {
        this.params = params;
        this.client = OkHttp.getInstance().client().newBuilder();
    }

    public RequestCall connTimeOut(long millis) {
        client.connectTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        client.writeTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public RequestCall readTimeOut(long millis) {
        client.readTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public void execute(Result<?> result) {
        OkHttp.getInstance().execute(client.build(), params, result);
    }
}
