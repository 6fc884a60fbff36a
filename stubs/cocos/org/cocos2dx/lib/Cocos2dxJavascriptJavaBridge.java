/*
 * Stand-in for the Cocos2d-x JavaScript bridge: it keeps the scripts it is asked to evaluate and
 * the thread each ran on.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    /** Every script as "thread: script". */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String script) {
        scripts.add(Thread.currentThread().getName() + ": " + script);
        System.out.println("[cocos] " + script);
        return 0;
    }
}
