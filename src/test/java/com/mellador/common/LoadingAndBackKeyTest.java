/*
 * Covers two start-up behaviours of a game. When the config server answers late, a loading dialog
 * of AuthDialogActivity is shown until the config arrives and the privacy screen replaces it. When
 * back is pressed on a running game, an exit dialog appears, and its two buttons either keep the
 * game or close it. With the W_EXIT_DIALOG meta-data set to false, nothing wraps the window and
 * back shows no dialog.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.utils.SharedStorage;

import org.junit.Test;

import java.lang.reflect.Proxy;

/** The loading screen while the config is slow, and the back key on the game. */
public class LoadingAndBackKeyTest extends PhoneTestBase {

    @Test
    public void slowConfigShowsTheLoadingScreenUntilItArrives() {
        // A 4.5 s delay on the config reply keeps start-up waiting long enough for the loading
        // screen to show.
        System.setProperty("stub.configDelayMs", "4500");
        startGame();
        waitFor("loading screen", () -> phone.top() instanceof AuthDialogActivity
                && ((AuthDialogActivity) phone.top()).getDialogType() == AuthDialogActivity.DialogType.loading
                && shows("ProgressBar"));
        waitFor("config", () -> phone.top() instanceof PrivacyActivity);
        // When the config arrives, the loading dialog is finished as well as covered.
        assertTrue(phone.activities().stream().noneMatch(a -> a instanceof AuthDialogActivity));
    }

    private Activity quietGame() {
        returningPlayer("example_game_no_auth");
        Activity game = startGame();
        waitFor("game flow", () -> statEvent("enter_game|"));
        return game;
    }

    @Test
    public void backOnTheGameAsksBeforeExiting() {
        quietGame();
        phone.back();
        phone.settle(50);
        // In this dialog button2 confirms the exit and button1 cancels it, which the taps below
        // rely on.
        assertEquals("    [message] 即将退出游戏\n    [button2] 确定\n    [button1] 取消\n", dialogText());
        phone.tap("button1");
        phone.settle(50);
        assertEquals(1, phone.activities().size());
        phone.back();
        phone.settle(50);
        phone.tap("button2");
        phone.settle(50);
        assertTrue(phone.activities().isEmpty());
    }

    @Test
    public void exitDialogOffLeavesTheBackKeyAlone() {
        meta("W_EXIT_DIALOG", false);
        Activity game = quietGame();
        // Turning the switch off means the game's window callback is not a dynamic proxy, so
        // nothing stands between the window and the back key.
        assertFalse(Proxy.isProxyClass(game.getWindow().getCallback().getClass()));
        phone.back();
        phone.settle(50);
        assertNull(phone.dialog());
    }
}
