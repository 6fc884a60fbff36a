/*
 * Opens the URL passed in the "url" intent extra in a full-screen WebView that is built in code.
 * It covers the page with a loading overlay that hides once loading finishes, and draws a back
 * button in the top-left corner that closes the activity. If the extra is missing or empty,
 * nothing is added, and the activity shows an empty window.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.mellador.common.R;

public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Other callers must put the address under the "url" key; an empty string is treated
            // the same as a missing extra.
            String url = getIntent().getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                WebView webView = new WebView(this);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // No content view is set, so the views are added straight to the window's content
                // frame, and later additions draw on top of earlier ones.
                ViewGroup container = findViewById(android.R.id.content);
                container.addView(webView);
                webView.getSettings().setSupportMultipleWindows(false);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From API 21 on, pages loaded over HTTPS may also pull in HTTP resources
                    // instead of having them blocked.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                // Together with the disabled app cache, every visit fetches the page again from
                // the network.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadUrl(url);
                final FrameLayout loadingOverlay = new FrameLayout(this);
                loadingOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Inflated without a parent, so the centering comes only from the parameters
                // passed to addView below.
                View loadingView = LayoutInflater.from(this).inflate(R.layout.utils_loading, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                    loadingOverlay.addView(loadingView, params);
               // Added after the WebView so it covers the page until loading ends.
               container.addView(loadingOverlay);
                // The client is set after loadUrl has been called, but the overlay is hidden as
                // soon as the first onPageFinished callback arrives. The overlay is never shown
                // again for later pages.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        loadingOverlay.setVisibility(View.GONE);
                    }
                });
                ImageView backBtn = new ImageView(this);

                backBtn.setImageResource(R.drawable.title_back_black);
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the whole activity rather than going back in the WebView's
                        // history.
                        finish();
                    }
                });

                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins in dp: at density 2.75 the left margin is (int) (22 * 2.75) = 60 px.
                btnParams.leftMargin = (int) (22 * getResources().getDisplayMetrics().density);
                btnParams.topMargin = (int) (32 * getResources().getDisplayMetrics().density);
                btnParams.gravity = Gravity.TOP | Gravity.LEFT;
                backBtn.setLayoutParams(btnParams);
                // Added last, so the button stays above both the page and the loading overlay.
                container.addView(backBtn);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
