/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The answer to one request. By default onResponse reads the body as {code, msg, data}: code 0
 * gives onSuccess with data read as T, any other code (or a body that is not such JSON) gives
 * onFail. Callbacks run on the main thread when the Result is made with true, else on the HTTP
 * thread.
 */
public abstract class Result<T> {
    private int retryCount = 0;
    private final boolean mainThread;
    private RequestParams requestParams;

    public Result() {
        this(false);
    }

    public Result(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }

    public void onResponse(String response) {
        FailResponse<T> fail;
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            int code = json.get("code").getAsInt();
            String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
            if (code == 0) {
                T data = new Gson().fromJson(json.get("data"), dataType());
                onSuccess(new SuccessResponse<T>(code, msg, data));
                return;
            }
            fail = new FailResponse<T>(code, msg);
        } catch (RuntimeException e) {
            fail = new FailResponse<T>(-1, String.valueOf(e));
        }
        onFail(fail);
    }

    public abstract void onSuccess(SuccessResponse<T> response);

    public abstract void onFail(FailResponse<T> response);

    int retries() {
        return retryCount;
    }

    void fail(final int code, final String msg) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFail(new FailResponse<T>(code, msg));
            }
        });
    }

    void deliver(Runnable callback) {
        if (mainThread) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            callback.run();
        }
    }

    private Type dataType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return JsonElement.class;
    }
}
