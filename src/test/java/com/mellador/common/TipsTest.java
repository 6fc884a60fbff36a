/*
 * Checks the first-enter tips shown to the player prepared by returningPlayer with the test-mode
 * configuration, and where their confirm button leads. Without stored real-name data it opens the
 * real-name dialog and stores FIRST_ENTER_TIPS as false; with REAL_NAME_AUTH true and an adult
 * identity stored, it goes on to the ads and leaves no dialog.
 */
package com.mellador.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.mellador.common.utils.SharedStorage;
import com.mellador.unionsdk.UnionSdkUtils;

import org.junit.Before;
import org.junit.Test;

/** The first-enter tips, then the real-name dialog (or the ads when already authenticated). */
public class TipsTest extends PhoneTestBase {

    @Before
    public void firstGameStart() {
        returningPlayer("example_game_test_mode");
    }

    @Test
    public void tipsComeFirstAndTheirConfirmOpensTheRealNameDialog() {
        startGame();
        waitFor("first-enter tips", () -> dialogText().contains("（一）实行网络游戏用户账号实名注册制度"));
        phone.tap("btn_sure");
        waitFor("real-name dialog", () -> shows("btn_submit"));
        assertFalse(SharedStorage.getBoolean2("FIRST_ENTER_TIPS", true));
    }

    @Test
    public void anAuthenticatedPlayerGoesOnToTheAds() {
        SharedStorage.putBoolean2("REAL_NAME_AUTH", true);
        SharedStorage.putString2("USER_IDENTIFIED", PlayTimeTest.ADULT);
        startGame();
        waitFor("first-enter tips", () -> shows("btn_sure"));
        phone.tap("btn_sure");
        waitFor("ads", () -> UnionSdkUtils.calls.contains("initAdv"));
        assertTrue(phone.dialog() == null);
    }
}
