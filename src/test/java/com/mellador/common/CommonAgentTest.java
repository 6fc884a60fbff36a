/*
 * Drives a host that keeps the plain Android Application, so the SDK is reached only through the
 * CommonAgent calls that AgentGame forwards from its lifecycle callbacks. The test names AgentGame
 * as the game entry and starts it. It then checks that start-up reaches the privacy screen, that
 * the union SDK is initialised with the config ConfigManager reads, and that the resume is
 * reported to the stat SDK. Once the box is ticked and agreed, the permission request follows and
 * the stat SDK's internal init has run.
 */
package com.mellador.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.stat.StatSdk;
import com.mellador.unionsdk.UnionSdkUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A host without BaseApplication that calls CommonAgent from its game activity. */
@Config(application = Application.class)
public class CommonAgentTest extends PhoneTestBase {

    /** A game activity of such a host. */
    public static class AgentGame extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each callback calls super first and then hands this activity to the shared
            // CommonAgent instance, so the agent sees the same lifecycle order the activity goes
            // through.
            CommonAgent.getInstance().onCreate(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            CommonAgent.getInstance().onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            CommonAgent.getInstance().onPause(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            CommonAgent.getInstance().onDestroy(this);
        }
    }

    @Test
    public void commonAgentRunsTheSameStartUp() {
        // The manifest meta-data has to name AgentGame as GAME_ENTRY before the start, because
        // this host has no BaseApplication to supply one.
        meta("GAME_ENTRY", AgentGame.class.getName());
        phone.start(new Intent(app, AgentGame.class));
        waitFor("privacy screen", () -> phone.top() instanceof PrivacyActivity);
        assertTrue(UnionSdkUtils.calls.contains("init:" + com.mellador.common.utils.ConfigManager.getInstance().readUnionConfig()));
        assertTrue(StatSdk.calls.contains("onResume:AgentGame"));
        // The box is ticked before agreeing; PrivacyTest shows that agreeing with it unticked
        // stores no consent.
        phone.tap("cb_privacy");
        phone.tap("union_btn_sure");
        waitFor("permission request", () -> phone.top() instanceof RequestActivity
                && shadowOf(phone.top()).getLastRequestedPermission() != null);
        assertTrue(StatSdk.calls.contains("initInternal"));
    }
}
