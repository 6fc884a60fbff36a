package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.mellador.common.utils.SharedStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 12 in a Unity host (run with the Unity stand-in on the class path): no GAME_ENTRY, no callback. */
@Config(application = UnityHostTest.UnityGame.class)
public class UnityHostTest extends PhoneTestBase {

    /** A Unity game's application: BaseApplication, and a manifest without GAME_ENTRY. */
    public static class UnityGame extends BaseApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData.remove("GAME_ENTRY");
            super.onCreate();
        }
    }

    @Test
    public void theSplashOpensUnitysActivityAndCallbacksGoToUnity() throws Exception {
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        SharedStorage.putBoolean2("FIRST_ENTER_TIPS", false);
        meta("UNION_APP_ID", "10002");
        meta("BMS_CONFIG_APP_NAME", "example_game_test_mode");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.launch();
        waitFor("real-name dialog", () -> shows("btn_not_auth"));
        assertEquals("com.unity3d.player.UnityPlayerActivity", phone.activities().get(0).getClass().getName());
        phone.tap("btn_not_auth");
        phone.settle(100);
        assertEquals("[commonSdkCallback.onAuthCancel(), commonSdkCallback.onAuthDialogDismiss()]", 
                Class.forName("com.unity3d.player.UnityPlayer").getField("messages").get(null).toString());
    }
}
