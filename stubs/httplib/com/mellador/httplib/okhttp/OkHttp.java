/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs requests asynchronously. A failed request (I/O error or an HTTP status other than 2xx) is
 * sent again as often as the Result's retryCount says; then onFail is called. A 2xx body goes to
 * Result.onResponse.
 */
public class OkHttp {
    private static final OkHttp INSTANCE = new OkHttp();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttp getInstance() {
        return INSTANCE;
    }

    OkHttpClient client() {
        return client;
    }

    public void executeGet(RequestParams params, Result<?> result) {
        execute(client, params, result);
    }

    public void executePost(RequestParams params, Result<?> result) {
        execute(client, params, result);
    }

    void execute(OkHttpClient httpClient, RequestParams params, Result<?> result) {
        result.setRequestParams(params);
        send(httpClient, params.toRequest(), result, result.retries());
    }

    private void send(final OkHttpClient httpClient, final Request request, final Result<?> result, final int retriesLeft) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(-1, String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } finally {
                    response.close();
                }
                if (response.isSuccessful()) {
                    result.deliver(new Runnable() {
                        @Override
                        public void run() {
                            result.onResponse(body);
                        }
                    });
                } else {
                    failed(response.code(), body);
                }
            }

            private void failed(int code, String msg) {
                if (retriesLeft > 0) {
                    send(httpClient, request, result, retriesLeft - 1);
                } else {
                    result.fail(code, msg);
                }
            }
        });
    }
}
