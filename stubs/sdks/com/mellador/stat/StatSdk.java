/*
 * Stand-in for the maker's stat SDK (com.mellador.stat.StatSdk), which is not published and which
 * the SDK reaches by reflection: it keeps and logs what it is given, and sends nothing.
 */
package com.mellador.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatSdk {
    /** Every call, in order, as "method" or "method:argument". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        calls.add(call);
        System.out.println("[stat-sdk] " + call);
    }

    public static void preInit(Context context, int statInterval) {
        record("preInit:" + statInterval);
    }

    public static void initInternal(Context context) {
        record("initInternal");
    }

    public static void init(Context context) {
        record("init");
    }

    public static void onResume(Context context) {
        record("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause:" + context.getClass().getSimpleName());
    }

    public static void onDestroy() {
        record("onDestroy");
    }

    public static void release() {
        record("release");
    }

    static void sendImmediately() {
        record("sendImmediately");
    }
}
