package com.mellador.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.mellador.common.utils.SharedStorage;
import com.mellador.unionsdk.UnionSdkUtils;

import org.junit.Before;
import org.junit.Test;

/** Job 7: the first-enter tips, then the real-name dialog (or the ads when already authenticated). */
public class TipsTest extends PhoneTestBase {

    @Before
    public void firstGameStart() {
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        meta("UNION_APP_ID", "10002");
        meta("BMS_CONFIG_APP_NAME", "example_game_test_mode");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
