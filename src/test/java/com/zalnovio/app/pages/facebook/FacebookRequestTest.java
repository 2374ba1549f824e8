/*
 * Checks FacebookRequest against a local Graph stub as the running app uses it. startApp routes
 * the app's Graph and Twitter calls to port 18087 before starting the app, and graph() reads JSON
 * from that same port so each test can compare like counts or comments before and after a request.
 * Listener collects the asynchronous answer or failure; its await waits for either and fails the
 * test on any failure. The like test clears the access token first, so the like has to pass
 * through sign-in before it is sent; the comment test types into the dialog's text field and
 * checks the posted message.
 */
package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.cplugins.ConnectPluginBridge;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.stubs.BackendStub;
import com.zalnovio.stubs.StubRouting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** FacebookRequest as a caller in the running app uses it, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRequestTest {

    /** A caller's listener: keeps the answer or the failure. */
    static class Listener implements RequestListener {
        /**
         * volatile because the request callbacks set these while the test thread polls them in
         * await.
         */
        volatile String mResponse;
        volatile Object mState;
        volatile Exception mFailure;

        @Override
        public void onComplete(String response, Object state) {
            // State is written before the response, so once await sees the response the volatile
            // ordering makes mState visible too.
            mState = state;
            mResponse = response;
        }

        @Override
        public void onIOException(IOException e, Object state) {
            mFailure = e;
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            mFailure = e;
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            mFailure = e;
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            // A null error is still recorded as a failure, so await stops and the test fails.
            mFailure = e == null ? new Exception("no Facebook object") : e;
        }

        void await() throws Exception {
            TestBackend.await(() -> mResponse != null || mFailure != null);
            // The answer and the failure are both checked after the wait, so any failure fails the
            // test even when a response also arrived.
            assertNull(mFailure);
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

    private static ConduitFragAct startApp() throws Exception {
        // Routing happens before the app starts, so its Graph calls go to the stub on the same
        // port graph() reads.
        StubRouting.routeGraphAndTwitterTo(18087);
        return TestBackend.startApp(null);
    }

    private static JSONObject graph(String path) throws Exception {
        try (InputStream in = new URL("http://localhost:18087" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void likeBeforeSignInIsReplayedAfterItAndUnlikeRemovesIt() throws Exception {
        ConduitFragAct activity = startApp();
        FacebookRequest request = FacebookRequest.getInstance();
        // Without a token the like has to sign in first, which is what the access_token checks
        // around it observe.
        ConnectPluginBridge.getInstance().getFacebookObject().setAccessToken(null);
        // The count before liking comes from the stub itself, so the +1 check does not depend on
        // its seed data.
        int likes = graph("/2001_2/likes?summary=true").getJSONObject("summary").getInt("total_count");
        assertNull(PreferencesWrapper.getStringValue("access_token"));

        Listener like = new Listener();
        RequestEntry entry = new RequestEntry("2001_2", RequestEntry.TYPE_LIKE);
        request.likeItem("2001_2", like, entry, activity);
        like.await();
        assertEquals(entry, like.mState);
        // The RequestEntry passed in comes back as the callback's state, and sign-in has saved an
        // access token.
        assertNotNull(PreferencesWrapper.getStringValue("access_token"));
        assertEquals(likes + 1, graph("/2001_2/likes?summary=true").getJSONObject("summary").getInt("total_count"));

        Listener unlike = new Listener();
        request.unlikeItem("2001_2", unlike, new RequestEntry("2001_2", RequestEntry.TYPE_UNLIKE), activity);
        unlike.await();
        // Unliking brings the count back to where it was before the like.
        assertEquals(likes, graph("/2001_2/likes?summary=true").getJSONObject("summary").getInt("total_count"));
    }

    @Test
    public void commentDialogPostsTheTypedComment() throws Exception {
        ConduitFragAct activity = startApp();
        Listener comment = new Listener();
        RequestEntry entry = new RequestEntry("2001_1", RequestEntry.TYPE_COMMENT);
        FacebookRequest.getInstance().showDialog("2001_1", comment, entry, activity);

        // showDialog shows an AlertDialog; the text field is the first child of its custom view.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Write a comment", shadowOf(dialog).getTitle().toString());
        EditText text = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        text.setText("Can I bring a friend?");
        // The positive button sends the typed text, and the entry records it as its comment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        comment.await();
        assertEquals("Can I bring a friend?", entry.getComment());

        JSONArray comments = graph("/2001_1/comments").getJSONArray("data");
        // The new comment is expected at the end of the stub's comment list.
        assertEquals("Can I bring a friend?", comments.getJSONObject(comments.length() - 1).getString("message"));
    }
}
