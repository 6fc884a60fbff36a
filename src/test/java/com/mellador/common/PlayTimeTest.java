/*
 * Covers the play-time timer and the curfew for minors, with a returning player who is already
 * authenticated. serverTime stores a local date-time as epoch millis in stub.now, and this file
 * and CommonSdkApiTest use it to fix the server's clock. The first test advances the phone clock
 * in 10 s steps and reads the daily and total counters from SharedStorage. It checks that counting
 * stops under another activity and that releasing the SDK ends the timer thread. The other tests
 * check when the forbidden dialog is shown and that its button exits.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.utils.SharedStorage;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** The play-time timer and the curfew for minors. */
public class PlayTimeTest extends PhoneTestBase {
    static final String ADULT = "110101199003071233";
    /**
     * CommonSdkApiTest shows that this player's birthday is 15 August 2012.
     */
    static final String MINOR = "110101201208154569";

    @Before
    public void authenticatedPlayer() {
        returningPlayer("example_game");
        SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
        SharedStorage.putBoolean2("REAL_NAME_AUTH", true);
    }

    static void serverTime(String localDateTime) {
        // The time is read in the system's default zone, so the stored millis match what a local
        // clock at that time would show.
        long millis = LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        System.setProperty("stub.now", String.valueOf(millis));
    }

    /**
     * This is true only when the top activity is the forbidden dialog type and it shows the curfew
     * text, so other dialogs of the same activity do not count.
     */
    private boolean forbidden() {
        return phone.top() instanceof AuthDialogActivity
                && ((AuthDialogActivity) phone.top()).getDialogType() == AuthDialogActivity.DialogType.forbidden
                && dialogText().contains("仅在周五、周六、周日和法定节假日每日的20时至21时");
    }

    @Test
    public void playTimeGrowsEachTickWhileInFrontAndStopsOnPause() throws Exception {
        serverTime("2026-12-16T15:00:00");
        SharedStorage.putString2("USER_IDENTIFIED", ADULT);
        // The daily record has the form date_seconds and is dated the day before. Its total of 500
        // s carries on, but the first 10 s tick on the new date starts the daily count again at
        // 10, while the total becomes 510.
        SharedStorage.putString2("COUNT_TIME_DAILY", "2026-12-15_500");
        SharedStorage.putLong2("COUNT_TIME_TOTAL", 500L);
        startGame();
        waitFor("enter-game report", () -> statEvent("enter_game|"));
        phone.advance(Duration.ofSeconds(10));
        waitFor("first tick: a new date starts the daily count again",
                () -> SharedStorage.getString2("COUNT_TIME_DAILY", "").equals("2026-12-16_10"));
        assertEquals(510L, SharedStorage.getLong2("COUNT_TIME_TOTAL", 0L));
        phone.advance(Duration.ofSeconds(10));
        waitFor("second tick", () -> SharedStorage.getString2("COUNT_TIME_DAILY", "").equals("2026-12-16_20"));
        assertEquals(520L, SharedStorage.getLong2("COUNT_TIME_TOTAL", 0L));

        CommonSdk.getInstance().showPrivacyContent();
        phone.settle(200);
        // The browser covers the game, so 30 s pass with no tick and the total stays at 520.
        phone.advance(Duration.ofSeconds(30));
        phone.settle(500);
        assertEquals("the game is paused under the browser", 520L, SharedStorage.getLong2("COUNT_TIME_TOTAL", 0L));
        phone.top().finish();
        phone.settle(100);
        phone.advance(Duration.ofSeconds(10));
        waitFor("counting again", () -> SharedStorage.getString2("COUNT_TIME_DAILY", "").equals("2026-12-16_30"));
        assertFalse(forbidden());

        // The thread is taken from the timer handler's looper before the release, because after
        // initialize the controller may no longer hold it.
        Thread timer = PlayTimeController.getInstance().getUiHandler().getLooper().getThread();
        CommonSdk.initialize();
        timer.join(2000);
        assertFalse("the release ends the timer's thread and its queued tick", timer.isAlive());
    }

    @Test
    public void aMinorOutsideTheWindowGetsTheForbiddenDialogWhoseButtonExits() {
        serverTime("2026-12-16T15:00:00");
        SharedStorage.putString2("USER_IDENTIFIED", MINOR);
        startGame();
        waitFor("forbidden dialog", this::forbidden);
        phone.tap("btn_sure");
        phone.settle(100);
        assertTrue(phone.activities().isEmpty());
    }

    @Test
    public void theCurfewWindowIsFridayToSundayAndHolidaysAt20ButNotSpecialDates() {
        SharedStorage.putString2("USER_IDENTIFIED", MINOR);
        // The game starts on Saturday 19 December at 20:30, inside the window, so enter_game is
        // reported.
        serverTime("2026-12-19T20:30:00");
        startGame();
        waitFor("enter-game report", () -> statEvent("enter_game|"));
        // Thursday 1 October is a holiday, and Sunday 20 December at 20:59 is the last minute of
        // the hour, so both are allowed.
        for (String allowed : new String[]{"2026-10-01T20:10:00", "2026-12-20T20:59:00"}) {
            serverTime(allowed);
            // startCountdown checks again against the new server time. The settle gives any
            // forbidden dialog time to appear before the assert.
            PlayTimeController.getInstance().startCountdown();
            phone.settle(1500);
            assertFalse(allowed, forbidden());
        }
        // Friday 18 December at 20:10 falls on a weekday inside the window, yet it must be
        // forbidden, as a special date.
        serverTime("2026-12-18T20:10:00");
        PlayTimeController.getInstance().startCountdown();
        waitFor("forbidden on a special date", this::forbidden);
    }
}
