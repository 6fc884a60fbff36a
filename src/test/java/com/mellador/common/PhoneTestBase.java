/*
 * Every test class here builds on this base and runs it under Robolectric. Before each test, it
 * starts the shared StubServer, creates a Phone that writes to System.out, and clears the static
 * call lists of the stat and union SDK classes. After each test, it releases CommonSdk, drops the
 * cached activity and removes the stub.* system properties that tests set. The helpers change the
 * host's manifest meta-data and grant permissions, launch the game, wait with a 20 s limit, and
 * read what the phone shows.
 */
package com.mellador.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.SharedStorage;
import com.mellador.example.GameActivity;
import com.mellador.example.Phone;
import com.mellador.stat.StatSdk;
import com.mellador.stat.core.StatAgent;
import com.mellador.stubs.StubServer;
import com.mellador.unionsdk.UnionSdkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Runs the example app on the Phone with the stand-in servers; the host's manifest values can be
 * changed per test through meta().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Application app;
    protected Phone phone;

    @Before
    public void bootPhone() throws Exception {
        // ensureStarted can be called before every test; the name says the server starts only the
        // first time.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        phone = new Phone(System.out);
        // These recordings live in static lists that outlast a test, so they are cleared to keep
        // earlier calls out of later asserts.
        StatAgent.events.clear();
        StatSdk.calls.clear();
        UnionSdkUtils.calls.clear();
    }

    @After
    public void closeSdk() {
        // initialize releases the SDK's state between tests; PlayTimeTest shows that it also ends
        // the play-time timer's thread.
        CommonSdk.initialize();
        ActivityHelper.clearActivity();
        // Tests set these properties to fix the server clock, delay the config reply or take the
        // server down. Clearing them gives the next test the defaults again.
        System.clearProperty("stub.now");
        System.clearProperty("stub.configDelayMs");
        System.clearProperty("stub.down");
    }

    /** Sets (or with null removes) a meta-data value of the host's manifest. */
    protected void meta(String key, Object value) {
        // This edits the package manager's own copy of the meta-data, so any later read by the SDK
        // sees the change.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else if (value instanceof Boolean) {
            metaData.putBoolean(key, (Boolean) value);
        } else {
            metaData.putString(key, value.toString());
        }
    }

    /** A player who consented before, in a game without privacy screen, permissions granted. */
    protected void returningPlayer(String bmsApp) {
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        meta("UNION_APP_ID", "10002");
        meta("BMS_CONFIG_APP_NAME", bmsApp);
        grantPermissions();
    }

    protected void grantPermissions() {
        // Granting all four permissions in advance lets start-up pass the permission screen
        // without a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An engine game's application: BaseApplication, with a manifest that names no GAME_ENTRY. */
    public static class HostWithoutGameEntry extends BaseApplication {
        @Override
        public void onCreate() {
            // The entry is removed before super.onCreate, so BaseApplication already finds no
            // GAME_ENTRY when it starts.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData.remove("GAME_ENTRY");
            super.onCreate();
        }
    }

    /** Launches an engine host from its icon up to the real-name dialog, and skips it. */
    protected Activity skipRealNameInEngineHost() {
        returningPlayer("example_game_test_mode");
        SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
        phone.launch();
        waitFor("real-name dialog", () -> shows("btn_not_auth"));
        phone.tap("btn_not_auth");
        phone.settle(100);
        return phone.activities().get(0);
    }

    protected Activity startGame() {
        return phone.start(new Intent(app, GameActivity.class));
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled for up to 20 s of phone time. On timeout the error lists the
        // open windows, to show where the flow stopped.
        if (!phone.until(condition, 20000)) {
            throw new AssertionError("timed out waiting for " + what + "; screens: " + phone.windows());
        }
    }

    protected String dialogText() {
        Dialog dialog = phone.dialog();
        // With no dialog this is the empty string, so a contains check simply fails rather than
        // throwing.
        return dialog == null ? "" : Phone.texts(dialog);
    }

    protected boolean statEvent(String prefix) {
        // The SDK can add events while this loop runs, so iteration holds the list's lock.
        synchronized (StatAgent.events) {
            for (String event : StatAgent.events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean shows(String idName) {
        try {
            return phone.find(idName).getVisibility() == View.VISIBLE;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
