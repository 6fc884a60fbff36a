/*
 * Stand-in for the maker's union/ad SDK (com.mellador.unionsdk.utils.Log), reached by reflection:
 * it keeps the log switch it is given.
 */
package com.mellador.unionsdk.utils;

public class Log {
    public static boolean enabled = true;

    public static void setLogEnable(boolean enable) {
        enabled = enable;
    }
}
