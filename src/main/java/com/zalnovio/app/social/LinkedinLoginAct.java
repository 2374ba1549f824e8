package com.zalnovio.app.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;

/**
 * Shows LinkedIn's sign-in page (extra oAuthTokenUrl). When the page sends the browser to the
 * callback URL (extra oAuthCallBackUrl), the activity ends with RESULT_OK and that URL's
 * oauth_verifier as the "verifier" extra; back ends it with the default RESULT_CANCELED.
 */
public class LinkedinLoginAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linkedin_login_layout);
        final String callbackUrl = getIntent().getStringExtra(LinkedInSocialProvider.EXTRA_OAUTH_CALLBACK_URL);
        WebView webView = (WebView) findViewById(R.id.linkedin_login_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Without a callback extra, every URL loads in the view and only back ends the
                // activity. Any URL starting with the callback counts, whatever its query.
                if (callbackUrl == null || !url.startsWith(callbackUrl)) {
                    return false;
                }
                Intent data = new Intent();
                // The verifier is null when the URL has no oauth_verifier, yet the result is still
                // RESULT_OK.
                data.putExtra("verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
                setResult(RESULT_OK, data);
                finish();
                // Returning true stops the WebView from loading the callback URL itself.
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(LinkedInSocialProvider.EXTRA_OAUTH_TOKEN_URL));
    }
}
