package com.zalnovio.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.stubs.BackendStub;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LinkedInSocialProviderTest {

    /**
     * A fresh app is started before each test, while the backend lives for the whole class.
     */
    private ConduitFragAct mActivity;

    /** A caller's callback: keeps what the provider reported. */
    static class Caller extends ProviderCallbackContext {
        JSONObject mResult;
        int mSuccesses;
        int mErrors;

        Caller(ConduitFragAct activity) {
            super(activity);
        }

        @Override
        public void success() {
            mSuccesses++;
        }

        @Override
        public void success(JSONObject result) {
            mSuccesses++;
            mResult = result;
        }

        @Override
        public void error() {
            mErrors++;
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @Before
    public void startApp() throws Exception {
        mActivity = TestBackend.startApp(null);
    }

    @Test
    public void loginStatusProfileAndLogout() throws Exception {
        LinkedInSocialProvider provider = new LinkedInSocialProvider(mActivity);
        Caller login = new Caller(mActivity);
        provider.login(login);
        // The shadow records the start-for-result instead of launching it, so the test builds the
        // activity below from that intent.
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        LinkedinLoginAct loginAct = Robolectric.buildActivity(LinkedinLoginAct.class, started.intent).setup().get();

        // The user signs in on the stand-in's page, which sends the web view to the callback URL.
        HttpURLConnection page = (HttpURLConnection) new URL(started.intent.getStringExtra("oAuthTokenUrl")).openConnection();
        // With redirects off, the Location header holds the callback URL instead of being
        // followed. Reading the header makes the request.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        WebView webView = (WebView) loginAct.findViewById(R.id.linkedin_login_web_view);
        // The web view client must take the callback URL over, returning true, rather than let the
        // web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        // Passes the login activity's result code and intent back to the main activity. The looper
        // is then idled so any posted work runs before the login result is read.
        shadowOf(mActivity).receiveResult(started.intent, shadowOf(loginAct).getResultCode(), shadowOf(loginAct).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.mResult.getBoolean("result"));
        assertTrue(status(provider));

        // The token was stored: a new provider is signed in and reads the profile.
        LinkedInSocialProvider again = new LinkedInSocialProvider(mActivity);
        assertTrue(status(again));
        Caller info = new Caller(mActivity);
        again.getUserInfo(info);
        JSONObject profile = info.mResult.getJSONObject("profile");
        assertEquals("Maya", profile.getString("firstName"));
        assertEquals("Chef and teacher", profile.getString("headline"));

        Caller logout = new Caller(mActivity);
        // Logout reports exactly one success. After it, this provider and a new one both report
        // signed out, and a profile request reports an error.
        again.logout(logout);
        assertEquals(1, logout.mSuccesses);
        assertFalse(status(again));
        assertFalse(status(new LinkedInSocialProvider(mActivity)));
        Caller infoAfter = new Caller(mActivity);
        again.getUserInfo(infoAfter);
        assertEquals(1, infoAfter.mErrors);
    }

    @Test
    public void cancelledLoginReportsError() {
        LinkedInSocialProvider provider = new LinkedInSocialProvider(mActivity);
        Caller login = new Caller(mActivity);
        provider.login(login);
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        LinkedinLoginAct loginAct = Robolectric.buildActivity(LinkedinLoginAct.class, started.intent).setup().get();
        // Backing out without signing in leaves RESULT_CANCELED. Passing that back gives one
        // error, no success, and a signed-out status.
        loginAct.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loginAct).getResultCode());
        shadowOf(mActivity).receiveResult(started.intent, shadowOf(loginAct).getResultCode(), shadowOf(loginAct).getResultIntent());
        assertEquals(1, login.mErrors);
        assertEquals(0, login.mSuccesses);
        assertFalse(status(provider));
    }

    /**
     * Uses a new Caller for each check. optBoolean gives false when the result has no result key;
     * a null mResult would throw here.
     */
    private boolean status(SocialProvider provider) {
        Caller caller = new Caller(mActivity);
        provider.getLoginStatus(caller);
        return caller.mResult.optBoolean("result");
    }
}
