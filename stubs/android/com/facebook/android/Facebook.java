// Stand-in for the old Facebook Android SDK (not served by any registry). authorize signs in at
// once with a new session token; request calls the Graph stand-in, whose base URL is the system
// property facebook.graphBaseUrl (default the real Graph URL). Only what FacebookRequest calls.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {

    /** How long a session from authorize lasts. */
    private static final long SESSION_MS = 60L * 60 * 1000;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /**
     * A null app id is accepted here and fails only later, in authorize; the SDK's constructor
     * throws IllegalArgumentException for it.
     */
    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** A token that has not expired (an expiry of 0 never expires). */
    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Signs in at once: a new session token for the app id, then onComplete with it. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (mAppId == null) {
            listener.onError(new DialogError("no app id"));
            return;
        }
        mAccessToken = mAppId + "-" + UUID.randomUUID();
        mAccessExpires = System.currentTimeMillis() + SESSION_MS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(SESSION_MS / 1000));
        listener.onComplete(values);
    }

    /** Nothing to finish: authorize never leaves the app. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * Calls the Graph path with the parameters (and the session token) as a query for GET and as
     * a form otherwise; returns the answer's text, also for an error status.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws MalformedURLException, IOException {
        StringBuilder query = new StringBuilder();
        Bundle params = new Bundle(parameters);
        if (isSessionValid()) {
            params.putString("access_token", mAccessToken);
        }
        for (String key : params.keySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        String method = httpMethod.toUpperCase();
        String url = System.getProperty("facebook.graphBaseUrl", "https://graph.facebook.com")
                + (graphPath.startsWith("/") ? "" : "/") + graphPath;
        boolean inUrl = method.equals("GET") || method.equals("DELETE");
        HttpURLConnection connection = (HttpURLConnection) new URL(inUrl ? url + "?" + query : url).openConnection();
        connection.setRequestMethod(method);
        if (!inUrl) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        connection.disconnect();
        return answer.toString("UTF-8");
    }
}
