// Stand-in for the old Facebook Android SDK (not served by any registry): runs Facebook.request
// on a thread of its own and tells the listener. Only what FacebookRequest calls.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class AsyncFacebookRunner {

    private final Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    /** An answer holding an "error" object reaches onFacebookError, any other onComplete. */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = mFacebook.request(graphPath, parameters, httpMethod);
                    // This stub sorts out answers holding an "error" object itself, unlike the
                    // Facebook SDK's runner, which hands every answer to onComplete.
                    JSONObject error = new JSONObject(response.startsWith("{") ? response : "{}").optJSONObject("error");
                    if (error != null) {
                        listener.onFacebookError(new FacebookError(error.optString("message")), state);
                    } else {
                        listener.onComplete(response, state);
                    }
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                } catch (org.json.JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), state);
                }
            }
        }).start();
    }
}
