/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * One request: its method, URL and parameters (the query of a GET, the form body of a POST).
 */
public class RequestParams {

    public enum RequestType {
        GET, POST
    }

    private final RequestType type;
    private final String url;
    private final Map<String, String> params;

    private RequestParams(Builder builder) {
        this.type = builder.type;
        this.url = builder.url;
        this.params = new LinkedHashMap<>(builder.params);
    }

    public RequestCall buildCall() {
        return new RequestCall(this);
    }

    Request toRequest() {
        if (type == RequestType.POST) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return new Request.Builder().url(url).post(form.build()).build();
        }
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new Request.Builder().url(httpUrl.build()).get().build();
    }

    public static class Builder {
        private final RequestType type;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder(RequestType type) {
            this.type = type;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestParams build() {
            return new RequestParams(this);
        }
    }
}
