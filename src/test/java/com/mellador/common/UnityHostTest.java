package com.mellador.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Game callbacks in a Unity host (run with the Unity stand-in on the class path): no GAME_ENTRY, no callback. */
@Config(application = PhoneTestBase.HostWithoutGameEntry.class)
public class UnityHostTest extends PhoneTestBase {

    @Test
    public void theSplashOpensUnitysActivityAndCallbacksGoToUnity() throws Exception {
        assertEquals("com.unity3d.player.UnityPlayerActivity", skipRealNameInEngineHost().getClass().getName());
        assertEquals("[commonSdkCallback.onAuthCancel(), commonSdkCallback.onAuthDialogDismiss()]",
                Class.forName("com.unity3d.player.UnityPlayer").getField("messages").get(null).toString());
    }
}
