/*
 * Robolectric tests for BrowserActivity. With a url extra, it loads that URL in its WebView, shows
 * a ProgressBar until the page finishes, and closes when the ImageView is tapped. Without the
 * extra, its content view has no children.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellador.common.activity.BrowserActivity;

import org.junit.Test;

/** The browser screen. */
public class BrowserTest extends PhoneTestBase {

    @Test
    public void showsTheUrlBehindALoadingOverlayAndBackCloses() {
        phone.start(new Intent(app, BrowserActivity.class).putExtra("url", "https://sdk-storage.example/legal/terms.html"));
        WebView web = (WebView) phone.find("WebView");
        assertEquals("https://sdk-storage.example/legal/terms.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shows("ProgressBar"));
        // Calls the activity's WebViewClient directly to simulate the page finishing, which hides
        // the overlay.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sdk-storage.example/legal/terms.html");
        assertFalse(shows("ProgressBar"));
        phone.tap("ImageView");
        phone.settle(50);
        // After the tap and a short settle, no activity is left.
        assertTrue(phone.activities().isEmpty());
    }

    @Test
    public void withoutUrlItStaysBlank() {
        BrowserActivity browser = (BrowserActivity) phone.start(new Intent(app, BrowserActivity.class));
        // A content view with no child means the activity set no layout when the url extra is
        // absent.
        assertEquals(0, ((ViewGroup) browser.findViewById(android.R.id.content)).getChildCount());
    }
}
