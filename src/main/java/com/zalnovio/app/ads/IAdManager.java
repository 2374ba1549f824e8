package com.zalnovio.app.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import org.json.JSONObject;

/**
 * Shows the ads that the app data configures, in the activity that is its delegate.
 */
public interface IAdManager {

    /**
     * The activity side of the ads: where banners go.
     */
    interface ManagerDelegate {
        /**
         * This is the activity the ads are shown in.
         */
        Activity getActivityContext();

        /**
         * Receives each banner a manager builds, for the activity to place.
         */
        void displayBannerAd(View banner);
    }

    /** Reads the ads configuration from the app data ("settings.ads"). */
    void setData(JSONObject appData);

    /** Called with the type of each page that is shown. */
    void onPageChanged(String pageType);

    void setAdsDelegate(ManagerDelegate delegate);

    /**
     * These mirror the activity's lifecycle and are called from its matching callbacks.
     */
    void start();

    void pause();

    void stop();

    void onConfigurationChanged(Configuration newConfig);

    int getAdsHeight();
}
