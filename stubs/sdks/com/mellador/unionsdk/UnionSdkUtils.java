/*
 * Stand-in for the maker's union/ad SDK (com.mellador.unionsdk.UnionSdkUtils), which is not
 * published and which the SDK reaches by reflection: it keeps and logs what it is given and
 * shows no ads.
 */
package com.mellador.unionsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnionSdkUtils {
    /** Every call, in order, as "method" or "method:argument". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        calls.add(call);
        System.out.println("[union-sdk] " + call);
    }

    public static void init(String unionAppId) {
        record("init:" + unionAppId);
    }

    public static void initStat(int statInterval) {
        record("initStat:" + statInterval);
    }

    public static void initAdv() {
        record("initAdv");
    }

    public static void release() {
        record("release");
    }
}
