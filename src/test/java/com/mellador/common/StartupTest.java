/*
 * Starts the game activity and follows the SDK's start-up screens in order (privacy, permission
 * request, first-enter tips), checking at each step the calls and events recorded by StatSdk and
 * UnionSdkUtils. The second test switches UNION_APP_ID and BMS_CONFIG_APP_NAME to a configuration
 * without privacy or real-name and grants permissions first, so the game goes straight to ads and
 * the enter-game report.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.utils.ConfigManager;
import com.mellador.common.utils.SharedStorage;
import com.mellador.stat.StatSdk;
import com.mellador.unionsdk.UnionSdkUtils;

import org.junit.Test;

import java.lang.reflect.Proxy;

/** Start-up on the game activity of a host whose application is BaseApplication. */
public class StartupTest extends PhoneTestBase {

    @Test
    public void gameStartRunsConfigPrivacyUmengPermissionsAndTheRealNameGate() {
        Activity game = startGame();
        waitFor("privacy screen", () -> phone.top() instanceof PrivacyActivity);
        // The game window's callback has been swapped for a dynamic proxy.
        assertTrue(Proxy.isProxyClass(game.getWindow().getCallback().getClass()));
        assertTrue(UnionSdkUtils.calls.contains("initStat:30"));
        assertTrue(statEvent("config_state|下发配置状态-实名认证:正式接口:跳过按钮|{tab1=ON:ON:OFF}"));
        // Before privacy is agreed, WONDER_SDK_INSTALL is stored false and getUmInitialized is
        // still false.
        assertFalse(SharedStorage.getBoolean2("WONDER_SDK_INSTALL", true));
        assertFalse(((BaseApplication) app).getUmInitialized());

        // The check box must be ticked before sure; agreeing stores PRIVACY_KEY, runs initInternal
        // and sets getUmInitialized, and then the permission request appears.
        phone.tap("cb_privacy");
        phone.tap("union_btn_sure");
        waitFor("permission request", () -> phone.top() instanceof RequestActivity
                && shadowOf(phone.top()).getLastRequestedPermission() != null);
        assertTrue(SharedStorage.getBoolean2("PRIVACY_KEY", false));
        assertTrue(StatSdk.calls.contains("initInternal"));
        assertTrue(((BaseApplication) app).getUmInitialized());

        // Granting both permissions leads to the first-enter tips in an AuthDialogActivity, with
        // real-name auth on from the config.
        phone.answerPermissions(true, true);
        waitFor("first-enter tips", () -> phone.top() instanceof AuthDialogActivity && dialogText().contains("温馨提示"));
        assertTrue(ConfigManager.getInstance().isRealNameAuth());
    }

    @Test
    public void withoutPrivacyAndRealNameTheGameGetsAdsAndTheEnterReport() {
        meta("UNION_APP_ID", "10002");
        meta("BMS_CONFIG_APP_NAME", "example_game_no_auth");
        grantPermissions();
        startGame();
        waitFor("enter-game report", () -> statEvent("enter_game|用户进入游戏|{tab1=首次}"));
        assertTrue(UnionSdkUtils.calls.contains("initAdv"));
        assertTrue(UnionSdkUtils.calls.contains("initStat:40"));
        // Only the game activity is open: no SDK screen stands in front of it.
        assertEquals(1, phone.activities().size());
        assertFalse(ConfigManager.getInstance().isRealNameAuth());
    }

    @Test
    public void aGameConfigThatIsNoJsonStillStartsTheSdk() {
        meta("UNION_APP_ID", "10003");
        startGame();
        waitFor("privacy screen", () -> phone.top() instanceof PrivacyActivity);
    }
}
