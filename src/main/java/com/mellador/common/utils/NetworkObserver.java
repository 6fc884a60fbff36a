/*
 * Turns connectivity-change broadcasts into NetworkListener callbacks. register and unregister
 * check the registered flag, so repeated calls do nothing, and they restore the flag if the system
 * call throws. onReceive checks the active network on each broadcast. It calls onConnected only
 * when the state moves from not connected, but calls onDisconnected on every broadcast that finds
 * no network; connected then stores the latest result.
 */
package com.mellador.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class NetworkObserver extends BroadcastReceiver {
    private final static boolean DEBUG = false;
    private final static String TAG = NetworkObserver.class.getSimpleName();

    private boolean registered;
    private boolean connected;

    private Context context;
    private NetworkListener listener;

    public NetworkObserver(Context context, NetworkListener listener) {
        this.context = context;
        this.listener = listener;

        // Starting as not connected makes the first broadcast with a network available fire
        // onConnected.
        this.connected = false;
        this.registered = false;
    }

    public void register() {
        if (this.registered) return;
        try {

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(this, intentFilter);
            this.registered = true;
        } catch (Exception e) {
            this.registered = false;
        }
    }

    public void unregister() {
        if (!this.registered) return;
        try {
            this.context.unregisterReceiver(this);
            this.registered = false;
        } catch (Exception e) {
            this.registered = true;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network, which is treated as unavailable.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean available = isNetworkAvailable(context);
            if (available) {
                if (!this.connected) {
                    if (this.listener != null) {
                        this.listener.onConnected();
                    }
                }
                //当前连接的网络可用
            } else {
                if (this.listener != null) {
                    this.listener.onDisconnected();
                }
                //当前连接的网络不可用
            }
            // Updated after the listener calls, so the checks above compare against the state from
            // the previous broadcast.
            this.connected = available;
        }
    }

    public interface NetworkListener {

        void onConnected();

        void onDisconnected();
    }
}
