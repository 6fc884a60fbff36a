package com.mellador.common;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 2 offline: the network alert stays while offline and start-up runs when the network returns. */
@Config(application = Application.class)
public class NetworkAlertTest extends PhoneTestBase {

    @Test
    public void offlineStartShowsTheAlertUntilTheNetworkComesBack() {
        phone.offline();
        meta("GAME_ENTRY", CommonAgentTest.AgentGame.class.getName());
        phone.start(new Intent(app, CommonAgentTest.AgentGame.class));
        waitFor("network alert", () -> dialogText().contains("网络异常"));

        phone.tap("button2");
        phone.settle(300);
        assertTrue("retry keeps the alert while offline", dialogText().contains("网络异常"));

        phone.online();
        waitFor("start-up after the network returns", () -> phone.top() instanceof PrivacyActivity);
        assertTrue(phone.activities().stream().noneMatch(a -> a instanceof AuthDialogActivity));
    }
}
