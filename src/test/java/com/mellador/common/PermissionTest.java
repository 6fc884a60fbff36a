/*
 * Covers the permission step in a game where consent is already stored and the real-name gate is
 * off. Before each test the game is started and four permissions are requested. The tests answer
 * that request in three ways: granted, denied, and denied with the second flag of
 * answerPermissions false. Each answer is checked through the permission_event reports the stat
 * SDK records, the rationale dialog, and the activities that remain.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mellador.common.activity.RequestActivity;
import com.mellador.common.utils.SharedStorage;
import com.mellador.stat.core.StatAgent;

import org.junit.Before;
import org.junit.Test;

/** The permission screen (a game without privacy screen or real-name gate). */
public class PermissionTest extends PhoneTestBase {

    @Before
    public void gameWithoutGates() {
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        meta("UNION_APP_ID", "10002");
        meta("BMS_CONFIG_APP_NAME", "example_game_no_auth");
        startGame();
        waitFor("permission request", () -> phone.top() instanceof RequestActivity
                && shadowOf(phone.top()).getLastRequestedPermission() != null);
        // Every start asks for the same four permissions, and the reports below count one event
        // for each of them.
        assertEquals(4, shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions.length);
    }

    private long reported(String result) {
        // Counts the permission_event reports whose parameter map ends with the given result, so
        // one call checks all four permissions.
        return StatAgent.events.stream().filter(e -> e.startsWith("permission_event|") && e.endsWith(result + "}")).count();
    }

    @Test
    public void grantedGoesToTheGameFlow() {
        phone.answerPermissions(true, true);
        waitFor("enter-game report", () -> statEvent("enter_game|"));
        phone.settle(50);
        assertEquals(4, reported("_允许"));
        // After a grant, only the game activity is left; the request screen has closed.
        assertEquals(1, phone.activities().size());
    }

    @Test
    public void deniedShowsTheRationaleAndAsksAgain() {
        // This denial differs from the one in deniedForGoodTakesTheRelaunchPath only in the second
        // flag, which here is true.
        phone.answerPermissions(false, true);
        phone.settle(50);
        assertEquals(4, reported("_禁止"));
        assertTrue(dialogText().contains("•电话：获取设备唯一标识") && dialogText().contains("•存储：游戏需要存储信息"));
        // Tapping this rationale button asks for all four permissions again.
        phone.tap("button1");
        phone.settle(50);
        assertEquals(4, shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions.length);
        phone.answerPermissions(true, true);
        waitFor("enter-game report", () -> statEvent("enter_game|"));
    }

    @Test
    public void deniedForGoodTakesTheRelaunchPath() {
        phone.answerPermissions(false, false);
        waitFor("enter-game report", () -> statEvent("enter_game|"));
        phone.settle(50);
        // After this denial no rationale dialog appears and the flow goes straight on to the game.
        assertTrue(phone.dialog() == null);
        assertEquals(1, phone.activities().size());
    }
}
