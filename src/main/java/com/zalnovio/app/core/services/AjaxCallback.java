/*
 * Each call gets its own named thread, which opens the connection, checks the status and reads the
 * whole body as UTF-8. It then posts the outcome to a handler on the main looper. Both ajax
 * overloads meet in start, and a null POST body is what makes request send a GET.
 */
package com.zalnovio.app.core.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP call whose answer is a JSON object. The call runs on a background thread; the callback
 * gets the parsed answer, or the reason it failed (no connection, an HTTP error status, a body
 * that is no JSON object), on the main thread.
 */
public class AjaxCallback {

    /**
     * Milliseconds, used for the connect timeout and again for the read timeout, so a slow call
     * can wait up to about twice this.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private final Handler mMainHandler;

    public AjaxCallback(Context context) {
        // Bound to the main looper whatever thread builds this object, so callbacks always land on
        // the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /** GET. headers and timeout (ms) may be null. */
    public void ajax(String url, CallBack<JSONObject> callback, Map<String, String> headers, Integer timeout) {
        start(url, null, callback, headers, timeout);
    }

    /** POST of the values form-encoded. headers and timeout (ms) may be null. */
    public void ajax(String url, Map<String, Object> post, CallBack<JSONObject> callback,
            Map<String, String> headers, Integer timeout) {
        // Built even when post is null, so this overload always sends a POST, with an empty body
        // in that case.
        StringBuilder body = new StringBuilder();
        if (post != null) {
            try {
                for (Map.Entry<String, Object> entry : post.entrySet()) {
                    // The separator goes before every pair but the first. For example {"a":"x
                    // y","b":2} gives "a=x+y&b=2", with the map's own order deciding the pair
                    // order, and a null value is sent as the text "null".
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            } catch (IOException e) {
                // UTF-8 is always there
            }
        }
        start(url, body.toString(), callback, headers, timeout);
    }

    private void start(final String url, final String postBody, final CallBack<JSONObject> callback,
            final Map<String, String> headers, final Integer timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                String error;
                try {
                    // A body that is a JSON array or plain text throws JSONException here and
                    // becomes a failure, not a success.
                    result = new JSONObject(request(url, postBody, headers, timeout == null ? DEFAULT_TIMEOUT : timeout));
                    error = null;
                } catch (IOException e) {
                    error = "Network error: " + e.getMessage();
                } catch (JSONException e) {
                    error = "Not a JSON answer: " + e.getMessage();
                }
                // Copied into final locals because the anonymous Runnable can only capture final
                // variables; error is null exactly when result is set.
                final JSONObject answer = result;
                final String reason = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.success(answer);
                        } else {
                            callback.fail(reason);
                        }
                    }
                });
            }
        }, "AjaxCallback").start();
    }

    private static String request(String url, String postBody, Map<String, String> headers, int timeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (postBody != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299 becomes an IOException, so for a 404 the callback sees
            // "Network error: HTTP 404".
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
