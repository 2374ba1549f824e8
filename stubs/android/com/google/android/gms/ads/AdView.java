/*
 * Stand-in for Google's mobile ads SDK (no ad network): a banner view. Loading puts a plain
 * coloured "Ad" label into it and reports onAdLoaded on the main thread. Only the members the app
 * calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize mAdSize = AdSize.SMART_BANNER;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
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
                showBanner();
            }
        }, new AdRequest.ListenerSource() {
            @Override
            public AdListener listener() {
                return mAdListener;
            }
        });
    }

    private void showBanner() {
        float density = getResources().getDisplayMetrics().density;
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x1E, 0x63, 0xB4));
        label.setGravity(Gravity.CENTER);
        int width = mAdSize.mWidth == AdSize.FULL_WIDTH ? LayoutParams.MATCH_PARENT : (int) (mAdSize.mWidth * density);
        // AUTO_HEIGHT always gives 50 dp here, whereas Google's smart banner picks 32, 50 or 90 dp
        // from the screen height.
        int height = (int) ((mAdSize.mHeight == AdSize.AUTO_HEIGHT ? 50 : mAdSize.mHeight) * density);
        removeAllViews();
        addView(label, new LayoutParams(width, height));
    }
}
