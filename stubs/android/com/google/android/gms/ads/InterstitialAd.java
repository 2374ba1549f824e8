/*
 * Stand-in for Google's mobile ads SDK (no ad network): a full-screen ad. Loading reports
 * onAdLoaded on the main thread; showing reports onAdOpened and then, on the main thread,
 * onAdClosed. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(mAdUnitId, new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
            }
        }, new AdRequest.ListenerSource() {
            @Override
            public AdListener listener() {
                return mAdListener;
            }
        });
    }

    /** Does nothing until an ad has loaded; each loaded ad shows once. */
    public void show() {
        // Without a listener a loaded ad never shows here; the SDK shows it whether or not a
        // listener is set.
        if (!mLoaded || mAdListener == null) {
            return;
        }
        mLoaded = false;
        final AdListener listener = mAdListener;
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
