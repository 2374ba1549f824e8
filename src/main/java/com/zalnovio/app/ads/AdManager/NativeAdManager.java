package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;

import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;

/**
 * The manager for a provider with no manager of its own: it loads no third-party ads and takes no
 * room on the screen.
 */
public class NativeAdManager extends BaseAdManager {

    public NativeAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
        super(delegate, configuration);
    }

    /**
     * These overrides are empty, so whatever the base class triggers loads nothing.
     */
    @Override
    protected void loadFullScreenAd() {
    }

    @Override
    protected void loadBannerAds() {
    }

    @Override
    public int getHeight() {
        // Zero height means no screen room is reserved for ads.
        return 0;
    }

    /**
     * Nothing is loaded, so the lifecycle and configuration calls have nothing to do.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
    }
}
