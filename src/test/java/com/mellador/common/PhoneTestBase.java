package com.mellador.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellador.common.utils.ActivityHelper;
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
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        phone = new Phone(System.out);
        StatAgent.events.clear();
        StatSdk.calls.clear();
        UnionSdkUtils.calls.clear();
    }

    @After
    public void closeSdk() {
        CommonSdk.initialize();
        ActivityHelper.clearActivity();
        System.clearProperty("stub.now");
        System.clearProperty("stub.configDelayMs");
    }

    /** Sets (or with null removes) a meta-data value of the host's manifest. */
    protected void meta(String key, Object value) {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else if (value instanceof Boolean) {
            metaData.putBoolean(key, (Boolean) value);
        } else {
            metaData.putString(key, value.toString());
        }
    }

    protected Activity startGame() {
        return phone.start(new Intent(app, GameActivity.class));
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        if (!phone.until(condition, 20000)) {
            throw new AssertionError("timed out waiting for " + what + "; screens: " + phone.windows());
        }
    }

    protected boolean onTop(Class<? extends Activity> type) {
        return phone.top() != null && type.isInstance(phone.top()) && phone.dialog() == null;
    }

    protected String dialogText() {
        Dialog dialog = phone.dialog();
        return dialog == null ? "" : Phone.texts(dialog);
    }

    protected boolean statEvent(String prefix) {
        synchronized (StatAgent.events) {
            for (String event : StatAgent.events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String text(String idName) {
        return ((TextView) phone.find(idName)).getText().toString();
    }

    protected boolean shows(String idName) {
        try {
            return phone.find(idName).getVisibility() == View.VISIBLE;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
