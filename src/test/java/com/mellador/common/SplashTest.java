/*
 * Drives the splash launcher through its consent screen and checks where each choice leads.
 * launchToConsent brings the splash up with its agree button shown, and the consent tests start
 * from there; the others store PRIVACY_KEY first so the consent is skipped. Agreeing stores
 * PRIVACY_KEY and leaves a GameActivity first, while cancel and cancel again close every activity.
 * The GAME_ENTRY tests change the meta-data through meta to show the fallback to the launcher, a
 * toast for a class that cannot start, and an exception when no entry exists at all.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mellador.common.activity.BrowserActivity;
import com.mellador.common.activity.SplashActivity;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.SharedStorage;
import com.mellador.example.GameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The splash launcher, its consent and the GAME_ENTRY it opens. */
public class SplashTest extends PhoneTestBase {

    /**
     * Waits until the top activity is the splash and its agree button is shown, so each test taps
     * a consent that is really on screen.
     */
    private void launchToConsent() {
        phone.launch();
        waitFor("consent in the splash", () -> phone.top() instanceof SplashActivity && shows("union_btn_sure"));
    }

    @Test
    public void consentShowsTheConfigLinksAndAgreeOpensTheGame() {
        launchToConsent();
        TextView msg = (TextView) phone.find("msg");
        // The message carries exactly two clickable spans: the first opens the terms page, the
        // second the privacy page, each in a BrowserActivity with the address in its "url" extra.
        ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(msg);
        phone.settle(100);
        assertEquals("https://sdk-storage.example/legal/terms.html", phone.top().getIntent().getStringExtra("url"));
        assertTrue(phone.top() instanceof BrowserActivity);
        // Each browser is finished before the next link is clicked, so top() then finds the new
        // browser and, at the end, the splash again.
        phone.top().finish();
        links[1].onClick(msg);
        phone.settle(100);
        assertEquals("https://sdk-storage.example/legal/privacy.html", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();
        phone.settle(100);

        phone.tap("union_btn_sure");
        phone.settle(100);
        assertTrue(SharedStorage.getBoolean2("PRIVACY_KEY", false));
        assertTrue("the splash is gone, the game opened", phone.activities().get(0) instanceof GameActivity);
    }

    @Test
    public void cancelAsksAndItsCancelExits() {
        launchToConsent();
        // The first cancel opens a confirmation dialog whose sure button only closes it and
        // returns to the consent without agreeing.
        phone.tap("union_btn_cancel");
        phone.settle(100);
        phone.tap("union_btn_sure");
        phone.settle(100);
        assertTrue("back to the consent", phone.dialog() == null && phone.top() instanceof SplashActivity);
        // Cancel on the consent and then cancel in the dialog leaves no activity open.
        phone.tap("union_btn_cancel");
        phone.settle(100);
        phone.tap("union_btn_cancel");
        phone.settle(100);
        assertTrue(phone.activities().isEmpty());
    }

    @Test
    public void storedConsentOpensTheGameAtOnce() {
        // With PRIVACY_KEY already true the consent is skipped, and a short settle is enough for
        // the game to open.
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        phone.launch();
        phone.settle(50);
        assertTrue(phone.activities().get(0) instanceof GameActivity);
    }

    @Test
    public void gameEntryComesFromMetaDataElseTheLauncherAndAnUnknownClassToasts() {
        // The host meta-data names GameActivity as GAME_ENTRY; once that entry is removed,
        // getGameEntryActivity falls back to the launcher activity, here SplashActivity.
        assertEquals(GameActivity.class.getName(), ActivityHelper.getGameEntryActivity(app));
        meta("GAME_ENTRY", null);
        assertEquals(SplashActivity.class.getName(), ActivityHelper.getGameEntryActivity(app));

        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        meta("GAME_ENTRY", "com.mellador.example.NoSuchActivity");
        // checkActivities(true) makes Robolectric refuse an activity missing from the manifest, so
        // the unknown class cannot start; the splash shows the toast and stays on top.
        shadowOf(app).checkActivities(true);
        phone.launch();
        phone.settle(50);
        assertEquals("未找到Activity，请确认包名类名是否正确", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof SplashActivity);
    }

    @Test
    public void anEmptyGameEntryIsAnError() {
        SharedStorage.putBoolean2("PRIVACY_KEY", true);
        meta("GAME_ENTRY", null);
        // With no GAME_ENTRY and SplashActivity removed from the package manager, there is no
        // launcher to fall back to either, so starting the splash throws with the message checked
        // below.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, SplashActivity.class));
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> phone.start(new Intent(app, SplashActivity.class)));
        assertEquals("GAME_ENTRY为空，请检查GAME_ENTRY配置", error.getMessage());
    }
}
