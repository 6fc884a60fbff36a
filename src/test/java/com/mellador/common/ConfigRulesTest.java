/*
 * Checks what ConfigManager.loadConfig gives for different hosts, set through the UNION_APP_ID and
 * BMS_CONFIG_APP_NAME meta-data. The load helper waits for the callback and then waits longer to
 * prove it fired just once. It then returns the merged OtherConfig. The tests cover the BMS flags
 * and game links, the values a failed load turns on, and a game config the SDK cannot read as
 * JSON.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellador.common.bean.OtherConfig;
import com.mellador.common.utils.ConfigManager;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules start-up rests on: the two config loads, their flags and their failure defaults. */
public class ConfigRulesTest extends PhoneTestBase {
    /**
     * The load callback fills this list while waitFor keeps reading it, so a concurrent list is
     * used.
     */
    private final List<OtherConfig> loaded = new CopyOnWriteArrayList<>();

    private OtherConfig load() {
        ConfigManager.getInstance().loadConfig(loaded::add);
        waitFor("config", () -> !loaded.isEmpty());
        // Waiting after the first callback gives a second callback time to arrive, so the size
        // check can catch it.
        phone.settle(500);
        assertEquals("the callback fires once, when both loads are in", 1, loaded.size());
        return loaded.get(0);
    }

    @Test
    public void bmsFlagsAreInvertedAndTheGameConfigKeepsItsLinks() {
        meta("BMS_CONFIG_APP_NAME", "example_game_test_mode");
        OtherConfig config = load();
        // Across these four flags the stored values read inverted, as the test name says:
        // realNameAuthOpen and skipAuth are 1 and apiAuth is 0.
        assertEquals(1, config.realNameAuthOpen);
        assertEquals(0, config.apiAuth);
        assertEquals(1, config.skipAuth);
        assertEquals(1, config.fromServer);
        assertTrue(ConfigManager.getInstance().isRealNameAuth());
        assertEquals(1, config.privacyOpen);
        assertEquals("https://sdk-storage.example/legal/terms.html", config.termsLink);
        assertEquals(30, config.statInterval);
    }

    @Test
    public void failedLoadsTurnPrivacyAndRealNameOnWithoutApiOrSkip() {
        meta("BMS_CONFIG_APP_NAME", "unknown_game");
        meta("UNION_APP_ID", "99999");
        OtherConfig config = load();
        // When neither load succeeds, privacy and real-name checks are on and both apiAuth and
        // skipAuth are off.
        assertEquals(1, config.privacyOpen);
        assertEquals(1, config.realNameAuthOpen);
        assertEquals(0, config.apiAuth);
        assertEquals(0, config.skipAuth);
        assertTrue(ConfigManager.getInstance().isRealNameAuth());
    }

    @Test
    public void aGameConfigThatIsNoJsonTurnsPrivacyOnAsAFailedLoadDoes() {
        meta("UNION_APP_ID", "10002");
        // App 10002 loads with privacy off. App 10003, whose config is not JSON, gets privacy on
        // in the same way a failed load does.
        assertEquals(0, load().privacyOpen);
        loaded.clear();
        meta("UNION_APP_ID", "10003");
        assertEquals(1, load().privacyOpen);
    }
}
