package com.mellador.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/** Game callbacks in a Cocos host (run with the Cocos stand-in on the class path): no GAME_ENTRY, no callback. */
@Config(application = PhoneTestBase.HostWithoutGameEntry.class)
public class CocosHostTest extends PhoneTestBase {

    @Test
    public void theSplashOpensTheCocosActivityAndCallbacksRunOnTheGlThread() throws Exception {
        List<?> scripts = (List<?>) Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge").getField("scripts").get(null);
        assertEquals("org.cocos2dx.javascript.AppActivity", skipRealNameInEngineHost().getClass().getName());
        waitFor("scripts", () -> scripts.size() == 2);
        assertEquals("[GLThread: commonSdkCallback.onAuthCancel(), GLThread: commonSdkCallback.onAuthDialogDismiss()]",
                scripts.toString());
    }
}
