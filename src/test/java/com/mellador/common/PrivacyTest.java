/*
 * Covers the privacy screen. The first test opens it through WonderSdkLauncher.showPrivacy and
 * follows both links to the browser. It then checks that agreeing without the ticked box stores
 * nothing, and that the Highlight view ticks the box and hides itself. Agreeing afterwards stores
 * PRIVACY_KEY, runs the stat SDK's internal init and moves on to the permission screen. The other
 * tests check that cancelling asks first and then closes everything, and that stored consent skips
 * the screen.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellador.common.activity.BrowserActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.utils.SharedStorage;
import com.mellador.stat.StatSdk;

import org.junit.Test;

/** The privacy screen. */
public class PrivacyTest extends PhoneTestBase {

    @Test
    public void linksOpenTheBrowserTheBoxMustBeTickedAndAgreeGoesOn() {
        WonderSdkLauncher.getInstance().showPrivacy("https://a.example/privacy", "https://a.example/terms");
        waitFor("privacy screen", () -> phone.top() instanceof PrivacyActivity);
        TextView msg = (TextView) phone.find("msg");
        // The message holds two clickable spans: the first opens the terms link and the second the
        // privacy link, whatever order the two were passed in.
        ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
        links[0].onClick(msg);
        phone.settle(50);
        assertTrue(phone.top() instanceof BrowserActivity);
        assertEquals("https://a.example/terms", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();
        links[1].onClick(msg);
        phone.settle(50);
        assertEquals("https://a.example/privacy", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();
        phone.settle(50);

        // The box is not ticked yet, so agreeing must leave PRIVACY_KEY unset.
        phone.tap("union_btn_sure");
        phone.settle(50);
        assertFalse(SharedStorage.getBoolean2("PRIVACY_KEY", false));
        phone.tap("Highlight");
        phone.settle(50);
        assertTrue(((CheckBox) phone.find("cb_privacy")).isChecked());
        // After the tap the screen's root is still there and the Highlight view is hidden, so only
        // the hint went away.
        assertTrue(phone.top().findViewById(R.id.act_root) != null && !shows("Highlight"));

        phone.tap("union_btn_sure");
        waitFor("permission screen", () -> phone.top() instanceof RequestActivity);
        assertTrue(SharedStorage.getBoolean2("PRIVACY_KEY", false));
        assertTrue(StatSdk.calls.contains("initInternal"));
    }

    @Test
    public void cancelAsksThenExitsTheScreenAndTheGame() {
        startGame();
        waitFor("privacy screen", () -> phone.top() instanceof PrivacyActivity);
        phone.tap("union_btn_cancel");
        phone.settle(50);
        assertTrue(dialogText().contains("您确定要拒绝吗"));
        // Confirming the refusal closes the privacy screen and the game together, and no consent
        // is stored.
        phone.tap("button2");
        phone.settle(100);
        assertTrue(phone.activities().isEmpty());
        assertFalse(SharedStorage.getBoolean2("PRIVACY_KEY", false));
    }

    @Test
    public void storedConsentSkipsTheScreen() {
        // With consent already stored, showPrivacy goes straight on to the permission screen and
        // the stat init.
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        WonderSdkLauncher.getInstance().showPrivacy("https://a.example/privacy", "https://a.example/terms");
        waitFor("permission screen", () -> phone.top() instanceof RequestActivity);
        assertTrue(StatSdk.calls.contains("initInternal"));
    }
}
