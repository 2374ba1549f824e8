/*
 * Stand-in for Google's mobile ads SDK (no ad network): an ad request, built by AdRequest.Builder.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    /** The error code reported when the request cannot be served (here: no ad unit id). */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    /**
     * Answers the request on the main thread: loaded when there is an ad unit id, failed when not.
     * The listener is read when the answer comes, so it may be set after loading began.
     */
    static void answer(final String adUnitId, final Runnable onLoaded, final ListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.listener();
                // An unset ad unit id is reported as a failed load here, while the SDK's loadAd
                // throws IllegalStateException instead.
                if (adUnitId == null || adUnitId.trim().length() == 0) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                onLoaded.run();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** Gives the listener current at the time of the answer. */
    interface ListenerSource {
        AdListener listener();
    }

    public static final class Builder {
        /** Test devices matter only to a real ad network; with none here every device is one. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
