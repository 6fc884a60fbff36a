/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

/**
 * Why a request failed: the answer's code and msg, or the HTTP status (-1 for an I/O error).
 */
public class FailResponse<T> {
    public final int code;
    public final String msg;

    FailResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
