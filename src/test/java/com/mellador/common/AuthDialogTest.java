/*
 * Robolectric tests that drive the real-name dialog through PhoneTestBase's phone helper. Before
 * each test, the FIRST_ENTER_TIPS flag is set to false and a callback is registered that records
 * auth events in order. Each test enters the game and waits for the submit button. The tests cover
 * local validation tips, test-mode acceptance with a minor's curfew notice, the formal-mode check
 * behind a spinner, and the skip button's callbacks.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.common.utils.SharedStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The real-name dialog, shown when an unauthenticated player enters the game. */
public class AuthDialogTest extends PhoneTestBase {
    /**
     * A CopyOnWriteArrayList lets waitFor and the assertions read the list while callbacks add to
     * it, whichever thread they run on.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void unauthenticatedPlayer() {
        SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
        CommonSdk.getInstance().registerCommonCallback(new CommonSdkCallback() {
            public void onAuthSuccess() {
                callbacks.add("onAuthSuccess");
            }

            public void onAuthCancel() {
                callbacks.add("onAuthCancel");
            }

            public void onAuthDialogDismiss() {
                callbacks.add("onAuthDialogDismiss");
            }
        });
    }

    /**
     * The bmsApp value picks the mode: the "_test_mode" id checks locally, and the plain id goes
     * to the check service.
     */
    private void enterGame(String bmsApp) {
        returningPlayer(bmsApp);
        startGame();
        waitFor("real-name dialog", () -> shows("btn_submit"));
    }

    private void submit(String name, String id) {
        ((EditText) phone.find("et_name")).setText(name);
        ((EditText) phone.find("et_id")).setText(id);
        phone.tap("btn_submit");
    }

    @Test
    public void wrongNameOrIdShowsItsTipAndStoresNothing() {
        enterGame("example_game_test_mode");
        // The ASCII name is rejected locally, and only the name tip is shown.
        submit("Tom", PlayTimeTest.ADULT);
        assertTrue(shows("tv_name_input_tips"));
        assertFalse(shows("tv_id_input_tips"));
        // A one-character Chinese name is still rejected.
        submit("张", PlayTimeTest.ADULT);
        assertTrue(shows("tv_name_input_tips"));
        // A well-formed ID that fails the ID check swaps the tips: the ID tip appears and the name
        // tip goes away.
        submit("张三", "110101199003071234");
        assertTrue(shows("tv_id_input_tips"));
        assertFalse(shows("tv_name_input_tips"));
        // None of the rejected submissions stores an auth flag or fires a callback.
        assertFalse(SharedStorage.getBoolean2("REAL_NAME_AUTH", false));
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void testModePassesLocallyAndAMinorGetsTheCurfewNotice() {
        // The server time is fixed before entering, because the notice shown after success depends
        // on it.
        PlayTimeTest.serverTime("2026-12-16T15:00:00");
        enterGame("example_game_test_mode");
        submit("王小明", PlayTimeTest.MINOR);
        assertTrue(SharedStorage.getBoolean2("REAL_NAME_AUTH", false));
        // Test mode stores the submitted ID as the identified user.
        assertEquals(PlayTimeTest.MINOR, SharedStorage.getString2("USER_IDENTIFIED", ""));
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        waitFor("curfew notice", () -> dialogText().contains("仅在周五、周六、周日和法定节假日每日的20时至21时"));
        assertTrue(callbacks.contains("onAuthSuccess"));
    }

    @Test
    public void formalModeAsksTheIdCheckServiceBehindASpinnerAndOnlyItsYesPasses() {
        enterGame("example_game");
        assertFalse("no skip button unless the config allows it", shows("btn_not_auth"));
        submit("李四", PlayTimeTest.ADULT);
        // This is checked right after the tap, before the service answers.
        assertTrue("spinner over the dialog", phone.dialog() != null && shows("ProgressBar"));
        // The service rejects the first name, and the stored flag stays false.
        waitFor("answer", () -> "实名认证失败，请确认信息".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SharedStorage.getBoolean2("REAL_NAME_AUTH", false));

        // The same ID with another name is accepted, and the name is stored.
        submit("张三", PlayTimeTest.ADULT);
        waitFor("success", () -> SharedStorage.getBoolean2("REAL_NAME_AUTH", false));
        assertEquals("张三", SharedStorage.getString2("AUTH_USER_NAME", ""));
        assertTrue(callbacks.contains("onAuthSuccess"));
    }

    @Test
    public void skipButtonCancelsAndTheDismissalIsReported() {
        enterGame("example_game_test_mode");
        assertEquals(View.VISIBLE, phone.find("btn_not_auth").getVisibility());
        phone.tap("btn_not_auth");
        phone.settle(100);
        // The order matters: the cancel is reported before the dismissal.
        assertEquals("[onAuthCancel, onAuthDialogDismiss]", callbacks.toString());
        assertFalse(SharedStorage.getBoolean2("REAL_NAME_AUTH", false));
        // Skipping leaves only one activity running.
        assertEquals(1, phone.activities().size());
    }
}
