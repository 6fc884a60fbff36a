/*
 * Stand-in for the Unity engine's UnityPlayer (not served by a registry), on the class path only
 * of the runs that play a Unity host: it holds the current activity and keeps the messages the
 * SDK sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message as "gameObject.method(argument)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        messages.add(gameObject + "." + method + "(" + argument + ")");
        System.out.println("[unity] " + gameObject + "." + method + "(" + argument + ")");
    }
}
