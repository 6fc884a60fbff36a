/*
 * Stand-in for the maker's stat SDK (com.mellador.stat.core.StatAgent), which is not published
 * and which the SDK reaches by reflection: it keeps and logs the events it is given.
 */
package com.mellador.stat.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class StatAgent {
    /** Every event as "key|desc|params". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    static void storeUserActionEvent(String key, String desc, LinkedHashMap params) {
        String event = key + "|" + desc + "|" + params;
        events.add(event);
        System.out.println("[stat-agent] " + event);
    }
}
