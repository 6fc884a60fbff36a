/*
 * Tracks whether the device has a working internet connection and passes connect and disconnect
 * events to registered listeners. From Lollipop on, one shared ConnectivityManager callback is
 * registered when the first listener arrives and unregistered when the last one leaves. Its events
 * become onConnected or onDisconnected calls on every listener in the list. Below Lollipop the
 * work goes to a NetworkObserver instead. isNetworkAvailable scans the networks on each call, both
 * for callers and for the callback, to decide whether a loss leaves any working network.
 */
package com.mellador.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {

    /**
     * Used only below Lollipop. addObserver creates it, and removeObserver sets it back to null.
     */
    private NetworkObserver observer;

    private static NetworkMonitor instance;

    private List<NetworkObserver.NetworkListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static NetworkMonitor getInstance() {
        if(instance==null) {
            synchronized (NetworkMonitor.class) {
                if(instance==null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onUnavailable() {
            // Reports disconnection at once, without checking whether another network still works,
            // unlike onLost.
            super.onUnavailable();
            notifyNetworkUnavailable();
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Both VALIDATED and INTERNET are needed. The request has no filters, so changes on
            // every network arrive here: another change is reported as unavailable only when no
            // network is left that works.
            boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if(validated&&networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                notifyNetworkAvailable();
            } else if (!isNetworkAvailable(ActivityHelper.getAppContext())) {
                notifyNetworkUnavailable();
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            // Losing one network can leave another usable, for example mobile data still validated
            // after Wi-Fi drops. Listeners hear of the loss only if the scan finds no working
            // network.
            super.onLost(network);
            if (!isNetworkAvailable(ActivityHelper.getAppContext())) {
                notifyNetworkUnavailable();
            }
        }
    };

    private void notifyNetworkAvailable () {
        // The list is copied on write, so listeners may be added or removed from any thread,
        // also from inside these callbacks.
        for(NetworkObserver.NetworkListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void notifyNetworkUnavailable () {
        for(NetworkObserver.NetworkListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    public void addObserver (Context context, NetworkObserver.NetworkListener listener) {
        // The shared callback is registered once, with the first listener.
        boolean first = listeners.isEmpty();
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if (!first) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        } else {
            // The observer is built with the listener of the call that finds none. Later calls
            // reuse that observer and call register again.
            if(observer==null) {
                observer = new NetworkObserver(context, listener);
            }
            observer.register();
        }
    }

    public void removeObserver (Context context, NetworkObserver.NetworkListener listener) {
       if(listeners.contains(listener)) {
           listeners.remove(listener);
       }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // The shared callback stays while other listeners need it.
            if (!listeners.isEmpty()) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        } else {
            // Below Lollipop the observer is unregistered and dropped on each call, whatever
            // listeners remain in the list.
            if(observer!=null) {
                observer.unregister();
            }
            observer = null;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();
            boolean available = false;
            // 任一网络可用即视为可用
            for(Network network : networks) {
                // Capabilities can be null for a network that went away after getAllNetworks
                // returned, so such entries are skipped. With no networks at all the result stays
                // false.
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if(networkCapabilities!=null) {
                    // VALIDATED exists only from Marshmallow, so on Lollipop any network that
                    // reports INTERNET is accepted, even if it has not been checked.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)&&networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            available = true;
                        }
                    } else if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        available = true;
                    }
                }
            }
            return available;
        } else {
            // Before Lollipop only the active network counts, and it must be both available and
            // connected. Each helper fetches the active NetworkInfo on its own.
            return isNetworkInfoAvailable(context)&&isNetworkInfoConnected(context);
        }
    }

    private static NetworkInfo getActiveNetworkInfo (Context context) {
        // Uses the context as passed rather than its application context, unlike the Lollipop
        // paths.
        ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static boolean isNetworkInfoAvailable (Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if(networkInfo!=null&&networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    private static boolean isNetworkInfoConnected (Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if(networkInfo!=null&&networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
