/*
 * Stand-in for the maker's union/ad SDK (com.mellador.unionsdk.utils.Utils), reached by
 * reflection: it keeps the context and activity it is given.
 */
package com.mellador.unionsdk.utils;

import android.app.Activity;
import android.content.Context;

public class Utils {
    public static Context context;
    public static Activity activity;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void findAct() {
        System.out.println("[union-sdk] findAct: " + activity);
    }

    public static void setActivity(Activity act) {
        activity = act;
        System.out.println("[union-sdk] setActivity: " + act.getClass().getName());
    }
}
