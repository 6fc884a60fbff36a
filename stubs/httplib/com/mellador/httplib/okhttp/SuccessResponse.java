/*
 * Stand-in for the maker's HTTP library (com.mellador.httplib.okhttp), which is not published:
 * a small working replacement over OkHttp with only the members the SDK calls.
 */
package com.mellador.httplib.okhttp;

public class SuccessResponse<T> {
    public final int code;
    public final String msg;
    public final T data;

    SuccessResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
