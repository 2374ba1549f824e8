/*
 * Shows one web address, read from the launching intent, in a WebView with JavaScript on and a
 * progress bar that hides once loading reaches 100. Unless the intent turns it off, a bar of back,
 * forward and reload buttons, labelled from the translation dictionary, steps through the
 * WebView's own history. The system back key walks that history too before it closes the screen.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's own browser: a web page in a WebView, with an optional back / forward / reload bar.
 */
public class InternalBrowserAct extends Activity {

    public static final String EXTRA_URL = "url";
    /**
     * Read with a default of true, so an intent without this extra shows the bar.
     */
    public static final String EXTRA_NAVIGATION_BAR = "navigationBar";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_browser);
        mWebView = (WebView) findViewById(R.id.internal_browser_webView);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.internal_browser_progress_bar);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the links the page follows inside this WebView instead of
        // handing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // Example: at 40 the bar shows 40 and stays visible; at 100 it is removed from the
                // layout until the next load reports progress.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        if (getIntent().getBooleanExtra(EXTRA_NAVIGATION_BAR, true)) {
            label(R.id.internal_browser_back_button, "ButtonBack");
            label(R.id.internal_browser_forward_button, "ButtonForward");
            label(R.id.internal_browser_refresh_button, "ButtonReload");
            findViewById(R.id.internal_browser_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            });
            findViewById(R.id.internal_browser_forward_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                }
            });
            findViewById(R.id.internal_browser_refresh_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.reload();
                }
            });
        } else {
            // Hiding the whole bar also hides the three buttons, which then get neither labels nor
            // listeners.
            findViewById(R.id.internal_browser_navigation_bar).setVisibility(View.GONE);
        }
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Sets a button's text to the dictionary string for key, with no override translation and no
     * parameters.
     */
    private void label(int buttonId, String key) {
        ((TextView) findViewById(buttonId)).setText(LocalizationManager.getInstance().getTranslatedString(key, null, null));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
