/*
 * Covers the network handling in two layers. The first test starts an AgentGame host while
 * offline: the network alert shows and a retry keeps it up, and once the network returns start-up
 * goes on to the privacy screen. The second test works with NetworkMonitor directly. It registers
 * two listeners and removes one, then sends connectivity callbacks through Robolectric's
 * ConnectivityManager shadow. It checks that only the remaining listener hears of real changes,
 * and that a capability change on an unvalidated extra network causes no event.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.NetworkObserver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Offline start-up: the network alert stays while offline and start-up runs when the network returns. */
@Config(application = Application.class)
public class NetworkAlertTest extends PhoneTestBase {

    @Test
    public void offlineStartShowsTheAlertUntilTheNetworkComesBack() {
        phone.offline();
        meta("GAME_ENTRY", CommonAgentTest.AgentGame.class.getName());
        phone.start(new Intent(app, CommonAgentTest.AgentGame.class));
        waitFor("network alert", () -> dialogText().contains("网络异常"));

        // This button retries. While the phone is still offline, the retry must leave the alert
        // showing.
        phone.tap("button2");
        phone.settle(300);
        assertTrue("retry keeps the alert while offline", dialogText().contains("网络异常"));

        phone.online();
        waitFor("start-up after the network returns", () -> phone.top() instanceof PrivacyActivity);
        // Once start-up has gone on, no loading or alert dialog activity is left behind.
        assertTrue(phone.activities().stream().noneMatch(a -> a instanceof AuthDialogActivity));
    }

    /**
     * Each callback appends the listener's name and the event to the shared list, so the list
     * records both who heard and in what order.
     */
    private static NetworkObserver.NetworkListener listener(String name, List<String> heard) {
        return new NetworkObserver.NetworkListener() {
            @Override
            public void onConnected() {
                heard.add(name + " connected");
            }

            @Override
            public void onDisconnected() {
                heard.add(name + " disconnected");
            }
        };
    }

    @Test
    public void eachListenerHearsOfRealChangesUntilItLeaves() {
        // No start-up runs in this test, so the application context is set here before the monitor
        // is used.
        ActivityHelper.setAppContext(app);
        List<String> heard = new ArrayList<>();
        NetworkObserver.NetworkListener first = listener("first", heard);
        NetworkObserver.NetworkListener second = listener("second", heard);
        NetworkMonitor.getInstance().addObserver(app, first);
        NetworkMonitor.getInstance().addObserver(app, second);
        // The first listener leaves before any change, so it must hear nothing from here on.
        NetworkMonitor.getInstance().removeObserver(app, first);
        phone.online();
        assertEquals(Arrays.asList("second connected"), heard);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network working = connectivity.getAllNetworks()[0];
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // A new network with empty capabilities is not validated, so neither connected nor
            // disconnected may be reported for it.
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), ShadowNetworkCapabilities.newInstance());
        }
        assertEquals("an unvalidated second network", Arrays.asList("second connected"), heard);
        phone.offline();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // The loss is reported for the network that was working, after the phone has gone
            // offline, so the remaining listener hears disconnected exactly once.
            callback.onLost(working);
        }
        assertEquals(Arrays.asList("second connected", "second disconnected"), heard);
        // The monitor is shared through getInstance, so the listener is removed to keep it out of
        // later tests.
        NetworkMonitor.getInstance().removeObserver(app, second);
    }
}
