/*
 * Drives AdManagerImpl through JSON ad settings and checks provider choice, banner delivery and
 * full-screen ads. The test class is itself the manager's delegate: it supplies the activity and
 * collects the banners it is handed. Analytics is swapped for RecordingAnalytics, so each
 * full-screen ad shown appears as one record in sRecords. setAds wraps an ads object in the
 * settings shape that setData reads, then idles the main looper so work the manager posts has run
 * before any assertion.
 */
package com.zalnovio.app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerImplTest implements IAdManager.ManagerDelegate {

    /** Full-screen ads shown, counted through the analytics record each one sends. */
    static final List<AnalyticsBuilderObject> sRecords = new ArrayList<AnalyticsBuilderObject>();

    /**
     * The Injector creates this class itself rather than the test, so it records into the static
     * list, which setUp clears before each test.
     */
    static class RecordingAnalytics implements IAnalytics {
        @Override
        public void addGlobalAnalyticsRecord(AnalyticsBuilderObject record) {
            sRecords.add(record);
        }
    }

    private Activity mActivity;
    private final List<View> mBanners = new ArrayList<View>();
    private IAdManager mAds;

    @Override
    public Activity getActivityContext() {
        return mActivity;
    }

    @Override
    public void displayBannerAd(View banner) {
        mBanners.add(banner);
    }

    @Before
    public void setUp() {
        // Each test gets a fresh activity, which getActivityContext hands to the manager.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        sRecords.clear();
        Injector.getInstance().registerInjection(IAnalytics.class, RecordingAnalytics.class, true);
        Injector.getInstance().registerInjection(IAdManager.class, AdManagerImpl.class, true);
        mAds = Injector.getInstance().inject(IAdManager.class);
        // The delegate is set before any setData, since banners are delivered to it.
        mAds.setAdsDelegate(this);
    }

    private void setAds(String ads) throws Exception {
        mAds.setData(new JSONObject("{\"settings\":{\"ads\":" + ads + "}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksOnlyEnabledProvidersByWeight() throws Exception {
        // The choice is weighted, so it is repeated 20 times. A provider at 0 percent, or one that
        // is disabled, must never be picked on any run.
        for (int i = 0; i < 20; i++) {
            setAds("{\"enabled\":true,\"providers\":[{\"id\":2,\"trafficPercentage\":100},{\"id\":9,\"trafficPercentage\":0}]}");
            // Provider 2 at 100 percent gives WRAP_CONTENT; provider 9 at 100 percent gives a
            // height of 0.
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, mAds.getAdsHeight());
            setAds("{\"enabled\":true,\"providers\":[{\"id\":2,\"trafficPercentage\":0},{\"id\":9,\"trafficPercentage\":100}]}");
            assertEquals(0, mAds.getAdsHeight());
            // The disabled provider is skipped even at 100 percent, which leaves provider 9 at 1
            // percent and a height of 0.
            setAds("{\"enabled\":true,\"providers\":[{\"id\":2,\"enabled\":false,\"trafficPercentage\":100},{\"id\":9,\"trafficPercentage\":1}]}");
            assertEquals(0, mAds.getAdsHeight());
        }
    }

    @Test
    public void adMobBannerReachesTheDelegateAndOtherIdsShowNone() throws Exception {
        // the provider entries take the banner settings from the ads object
        setAds("{\"enabled\":true,\"barAdEnabled\":true,\"meta\":{\"adUnitID\":\"unit-1\"},\"providers\":[{\"id\":2,\"trafficPercentage\":100}]}");
        // Provider 2 delivers one AdView banner holding one child.
        assertEquals(1, mBanners.size());
        assertTrue(mBanners.get(0) instanceof AdView);
        assertEquals(1, ((ViewGroup) mBanners.get(0)).getChildCount());

        // With provider 7 no further banner arrives and the height is 0.
        setAds("{\"enabled\":true,\"barAdEnabled\":true,\"meta\":{\"adUnitID\":\"unit-1\"},\"providers\":[{\"id\":7,\"trafficPercentage\":100}]}");
        assertEquals(1, mBanners.size());
        assertEquals(0, mAds.getAdsHeight());
    }

    @Test
    public void fullScreenAdOnListedPagesOnly() throws Exception {
        // Top-level id 2 with full-screen ads enabled. setData alone already shows one ad, which
        // gives one record before any page change.
        setAds("{\"enabled\":true,\"id\":2,\"fullAdEnabled\":true,\"fullAdPages\":[\"coupons\"],\"meta\":{\"adUnitID\":\"unit-2\"}}");
        assertEquals(1, sRecords.size());

        // A page that is not in fullAdPages shows nothing.
        mAds.onPageChanged("catalogs");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sRecords.size());

        // A listed page shows another ad, so the count reaches 2.
        mAds.onPageChanged("coupons");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sRecords.size());
    }

    @Test
    public void fullScreenAdLoadsAfterRotatingToTheOnlyConfiguredOrientation() throws Exception {
        // Only slot 4 is configured, and in the default configuration no ad is loaded, so there
        // are no records.
        setAds("{\"enabled\":true,\"id\":2,\"fullAdEnabled\":true,\"fullAdPages\":[\"coupons\"],"
                + "\"meta\":{\"slots\":[{\"slot\":4,\"adUnitID\":\"unit-land\"}]}}");
        assertEquals(0, sRecords.size());

        // After switching to landscape qualifiers and building a new activity, which the delegate
        // now returns, the next listed page loads the ad.
        RuntimeEnvironment.setQualifiers("+land");
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAds.onPageChanged("coupons");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sRecords.size());
    }
}
