/*
 * Checks the public CommonSdk calls against a game that has already started. Each test starts from
 * a returning player whose game has reported enter_game. The tests cover the privacy screens, the
 * real-name dialog and age, the recharge limits by age band and month, the monthly total store,
 * and the event and logging calls. Age and recharge checks fix the server's clock through
 * PlayTimeTest.serverTime, and they set the player by writing USER_IDENTIFIED straight into
 * SharedStorage.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.mellador.common.activity.BrowserActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;
import com.mellador.stat.StatSdk;
import com.mellador.stat.core.StatAgent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.LinkedHashMap;

/** The CommonSdk API as a running game calls it. */
public class CommonSdkApiTest extends PhoneTestBase {

    @Before
    public void runningGame() {
        returningPlayer("example_game_no_auth");
        SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
        startGame();
        waitFor("game flow", () -> statEvent("enter_game|"));
        // Gives the work queued after the enter_game report time to run before a test acts on the
        // game.
        phone.settle(50);
    }

    @Test
    public void privacyCallsOpenTheScreenOrTheContent() {
        assertTrue(CommonSdk.isPrivacyAccept());
        CommonSdk.getInstance().showPrivacyContent();
        phone.settle(50);
        assertTrue(phone.top() instanceof BrowserActivity);
        assertEquals("https://sdk-storage.example/legal/privacy.html", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();

        // Stored consent is cleared here, and isPrivacyAccept reads false at the end, so both
        // privacy calls below open the screen.
        SharedStorage.putBoolean2("PRIVACY_KEY", false);
        CommonSdk.showPrivacy("https://x.example/p", "https://x.example/t");
        phone.settle(50);
        assertTrue(phone.top() instanceof PrivacyActivity);
        assertEquals("https://x.example/t", phone.top().getIntent().getStringExtra(PrivacyActivity.TERMS_LINK_EXTRA));
        phone.top().finish();
        CommonSdk.showPrivacy();
        phone.settle(50);
        // With no links passed, showPrivacy takes the privacy link from the loaded config, the
        // same one showPrivacyContent opened.
        assertEquals("the config's link", "https://sdk-storage.example/legal/privacy.html",
                phone.top().getIntent().getStringExtra(PrivacyActivity.PRIVACY_LINK_EXTRA));
        assertFalse(CommonSdk.isPrivacyAccept());
    }

    @Test
    public void authCallsReadWhatTheDialogStoredAndAgeFollowsTheServerDate() {
        assertFalse(CommonSdk.isUserAuth());
        assertEquals(-1, CommonSdk.getUserAge());
        CommonSdk.showAuth();
        waitFor("real-name dialog", () -> shows("btn_submit"));
        ((android.widget.EditText) phone.find("et_name")).setText("张三");
        ((android.widget.EditText) phone.find("et_id")).setText(PlayTimeTest.MINOR);
        phone.tap("btn_submit");
        assertTrue(CommonSdk.isUserAuth());
        assertEquals(PlayTimeTest.MINOR, CommonSdk.getUserIdentified());
        // MINOR's birthday is 15 August 2012, so on the server date 2026-08-14 the age is 13, and
        // from the 15th it is 14.
        PlayTimeTest.serverTime("2026-08-14T12:00:00");
        assertEquals("the day before the birthday", 13, CommonSdk.getUserAge());
        PlayTimeTest.serverTime("2026-08-15T12:00:00");
        assertEquals(14, CommonSdk.getUserAge());
        // With the server unreachable, the age comes from the device date, so the expected value
        // is worked out from the same birth date with Period.between.
        System.setProperty("stub.down", "true");
        assertEquals("out of the server's reach the device's date counts",
                Period.between(LocalDate.of(2012, 8, 15), LocalDate.now()).getYears(), CommonSdk.getUserAge());
        CommonSdk.clearAuthInfo();
        assertFalse(CommonSdk.isUserAuth());
        assertEquals(-1, CommonSdk.getUserAge());
    }

    /**
     * Sets the player as the SDK sees it, skipping the real-name dialog.
     */
    private void player(String id) {
        SharedStorage.putString2("USER_IDENTIFIED", id);
    }

    /**
     * Asks the SDK whether a recharge of the given amount may go ahead, checks the tip dialog, and
     * closes any dialog so the next call starts clean.
     */
    private boolean recharge(int fen, String tip) {
        boolean allowed = CommonSdk.rechargeConfirm(fen);
        phone.settle(30);
        // If the dialog text contains the expected tip, this compares tip with tip. Otherwise the
        // whole dialog text shows in the failure message. A null tip makes the check always pass.
        assertEquals(tip, tip == null ? null : dialogText().contains(tip) ? tip : dialogText());
        if (phone.dialog() != null) {
            phone.tap("btn_sure");
        }
        return allowed;
    }

    @Test
    public void rechargeFollowsTheAgeBandsSinglePaymentFirstThenTheMonth() {
        PlayTimeTest.serverTime("2026-06-01T12:00:00");
        // No identity is stored yet, so the SDK refuses the recharge with a toast and shows no
        // dialog.
        assertFalse(CommonSdk.rechargeConfirm(100));
        assertEquals("请先完成用户实名认证", ShadowToast.getTextOfLatestToast());

        player("110101201901010012");
        assertFalse(recharge(100, "您未满8周岁，无法充值！"));
        player(PlayTimeTest.MINOR);
        assertTrue(recharge(5000, null));
        assertFalse(recharge(5001, "单次充值金额不得超过50元"));
        // The amounts are in fen, with 5000 matching the 50 yuan single limit. After 15000 fen
        // paid, a further 5000 brings the month to exactly 20000, which is still allowed. Once it
        // is paid, even 100 more goes over the 200 yuan month.
        CommonSdk.rechargeSuccess(15000);
        assertTrue(recharge(5000, null));
        CommonSdk.rechargeSuccess(5000);
        assertFalse(recharge(100, "每月充值金额累计不得超过200元"));
        // An amount of 6000 breaks both the single limit and the month limit, but the
        // single-payment tip is the one shown.
        assertFalse("single first when both are over", recharge(6000, "单次充值金额不得超过50元"));
        player("440301200901017899");
        assertTrue(recharge(10000, null));
        // For this player the single limit is 10000 fen. The month already holds 20000, so another
        // 20000 reaches the 40000 cap and then any amount is refused.
        assertFalse(recharge(10001, "您未满18周岁，单次充值金额不得超过100元"));
        CommonSdk.rechargeSuccess(20000);
        assertFalse(recharge(100, "每月充值金额累计不得超过400元"));
        player(PlayTimeTest.ADULT);
        assertTrue(recharge(1000000, null));
    }

    @Test
    public void aTipShowsOnTheGameActivityThatAsksAfterTheFirstOneClosed() {
        player("110101201901010012");
        assertFalse(recharge(100, "您未满8周岁，无法充值！"));
        phone.top().finish();
        phone.settle(100);
        // A second game activity is started after the first one has closed, and the SDK must move
        // its cached activity to it.
        Activity second = startGame();
        waitFor("the SDK on the new game activity", () -> ActivityHelper.getCachedActivity() == second);
        assertFalse(CommonSdk.rechargeConfirm(100));
        phone.settle(30);
        Context owner = phone.dialog().getContext();
        // The dialog's context can be a wrapper, so base contexts are unwrapped until the activity
        // that owns the dialog is reached.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(second, owner);
    }

    @Test
    public void theMonthlyTotalStartsAgainInANewMonth() {
        // The stored value has the form yyyyMM_total. Because the stored month is a past one, the
        // next payment replaces the total rather than adding to it, giving month_300 and not
        // 19300.
        SharedStorage.putString2("WONDER_SDK_RECHARGE_MONTHLY", "202001_19000");
        CommonSdk.rechargeSuccess(300);
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        assertEquals(month + "_300", SharedStorage.getString2("WONDER_SDK_RECHARGE_MONTHLY", ""));
        CommonSdk.rechargeSuccess(200);
        assertEquals(month + "_500", SharedStorage.getString2("WONDER_SDK_RECHARGE_MONTHLY", ""));
    }

    @Test
    public void eventsReachTheStatSdkAndLoggingFollowsTheSwitch() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tab1", "3");
        CommonSdk.getInstance().bmsStatEvent("level_up", "升级", params);
        // This name is not one of the SDK's events, so it is not reported. Known names, like
        // enter_game below, get their display name filled in.
        CommonSdk.getInstance().bmsStatEvent("not_an_sdk_event", params);
        CommonSdk.getInstance().bmsStatEvent("enter_game", params);
        assertTrue(StatAgent.events.contains("level_up|升级|{tab1=3}"));
        assertFalse(statEvent("not_an_sdk_event"));
        assertTrue(StatAgent.events.contains("enter_game|用户进入游戏|{tab1=3}"));
        StatSdk.calls.clear();
        // With the flag false there is no immediate send. With true, the event is reported and
        // StatSdk sends at once.
        CommonSdk.getInstance().logEvent("auth_show", false);
        assertFalse(StatSdk.calls.contains("sendImmediately"));
        CommonSdk.getInstance().logEvent("auth_show", true, params);
        assertTrue(StatAgent.events.contains("auth_show|实名认证弹窗显示|{tab1=3}"));
        assertTrue(StatSdk.calls.contains("sendImmediately"));
        // These two calls are only run; nothing is checked about them.
        CommonSdk.UMEvent("level_up", "{\"level\":\"3\"}");
        CommonSdk.getInstance().umengEvent("level_up", params);

        CommonSdk.setLogEnable(false);
        assertFalse(com.mellador.unionsdk.utils.Log.enabled);
        CommonSdk.setLogEnable(true);
        assertTrue(com.mellador.unionsdk.utils.Log.enabled);
        assertEquals("1.3.2.1.1", CommonSdk.getInstance().getSdkVersion());
    }
}
