/*
 * Reads AdMob ad unit IDs from the configuration's meta JSON into a map from slot number to unit
 * ID, then uses them to request interstitial and smart-banner ads on the activity's UI thread. The
 * base constructor calls additionalInitialization before the load methods, so the map is filled
 * before they read it. Full-screen loads are gated by mCurrentlyDisplaying and mFullAd, which the
 * listener resets on close, failure, leaving the app or a late load. Loaded banners are handed to
 * the delegate, and a configuration change drops and reloads the banner.
 */
package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobAdManager extends BaseAdManager {
	
	private static final String TAG = "AdMobAdManager";
	private static final String SLOTS_KEY = "slots";
	private static final String SLOT_KEY = "slot";
	private static final String AD_UNIT_ID_KEY = "adUnitID";
	
	/**
	 * Has no initializer on purpose: additionalInitialization fills it from the superclass
	 * constructor, which runs before this class's field initializers, so an explicit "= null" here
	 * would erase the parsed map.
	 */
	private Map<Integer, String> mUnitIds;

	public AdMobAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		super(delegate, configuration);
	}

	@Override
	protected void additionalInitialization() {
		if(mConfiguration != null && mConfiguration.getMeta() != null) {
			JSONObject meta = mConfiguration.getMeta();
			// Two meta formats are accepted: a "slots" array giving a unit ID per slot number, or
			// one top-level adUnitID shared by every enabled slot.
			JSONArray slots = meta.optJSONArray(SLOTS_KEY);
			
			if(slots != null) {
				int size = slots.length();
				JSONObject slot;
				mUnitIds = new HashMap<Integer, String>();
				for(int i = 0; i < size; ++i) {
					slot = slots.optJSONObject(i);
					try {
						if(slot != null) {
							// isNull is also true for a missing key, giving -1, which the check
							// below rejects; a non-numeric slot makes getInt throw, and the catch
							// skips only that entry. For example, {"slot":4,"adUnitID":"u"} maps 4
							// to "u".
							int slotID = slot.isNull(SLOT_KEY) ? -1 : slot.getInt(SLOT_KEY); 
							String id = ParseUtils.getStringValueNotNull(slot, AD_UNIT_ID_KEY, null);								
							if(id != null && slotID >= 0) {
								mUnitIds.put(slotID, id);
							}
						}
					} catch (JSONException e) {
						
					}
				}
			} else {
				// With a single ID, the banner takes slot 1 and full-screen ads take both slots 2
				// and 4, so either orientation finds it.
				String id = ParseUtils.getStringValueNotNull(meta, AD_UNIT_ID_KEY, null);								
				if(!Utils.Strings.isBlankString(id)) {
					mUnitIds = new HashMap<Integer, String>();
					if(mConfiguration.isBarAdEnabled()) {
						mUnitIds.put(AdsUtils.SLOT_BOTTOM_BANNER, id);						
					}					
					
					if(mConfiguration.isFullAdEnabled()) {
						mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_PORTRAIT, id);
						mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_LANDSCAPE, id);
					}
				}
			}
		}
	}


	@Override
	protected void loadFullScreenAd() {
		Utils.Log.w(TAG, "should load full ad: "+!mCurrentlyDisplaying+" id: "+this);
		// mCurrentlyDisplaying is set before the UI-thread post, so a second call that arrives
		// before mFullAd is set still returns early.
		if(mUnitIds != null && mFullAd == null && !mCurrentlyDisplaying) {
			// Landscape devices look up slot 4 first; if it has no ID, the portrait slot 2 ID is
			// used instead.
			String unitId = mUnitIds.get(AdsUtils.getFullScreenSlot(mDelegate.getActivityContext()));
			if(Utils.Strings.isBlankString(unitId)) {
				//in case there is no unit id for the landscape ads, use the default one
				unitId = mUnitIds.get(AdsUtils.SLOT_FULL_SCREEN_PORTRAIT);
			}
			
			if(!Utils.Strings.isBlankString(unitId)) {				
				mCurrentlyDisplaying = true;
				final String fullUnitId = unitId;
				
				// Start time for the staleness check in onAdLoaded.
				mFullAdLoadingStart = System.currentTimeMillis();
				
				mDelegate.getActivityContext().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Utils.Log.w(TAG, "loading full ad: "+mCurrentlyDisplaying);
						final InterstitialAd fullAd = new InterstitialAd(mDelegate.getActivityContext());
						fullAd.setAdUnitId(fullUnitId);
						AdRequest adRequest = new AdRequest.Builder().addTestDevice("ED79DB195444FE543A52E5E5662F3EC6").build();
						fullAd.loadAd(adRequest);
						fullAd.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								Utils.Log.w(TAG, "full ad received: "+mFullAdLoadingStart);
								// A slow load is dropped rather than shown late; with a 5000 ms
								// timespan, an ad loaded after 3000 ms is shown, one after 7000 ms
								// is discarded.
								boolean shouldBeDisplayed = System.currentTimeMillis() - mFullAdLoadingStart < mConfiguration.getFullAdShowTimespan();
								
								if(shouldBeDisplayed) {
									if(mDelegate != null) {
										mDelegate.getActivityContext().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Utils.Log.w(TAG, "full ad will be shown");
												fullAd.show();											
											}
										});
									}
								} else {
									Utils.Log.w(TAG, "full ad will not be shown. too much time past");
									mFullAd = null;
									// Clearing both flags lets the next supported page selection
									// start a new load.
									mCurrentlyDisplaying = false;
								}
							}
							
							@Override
							public void onAdClosed() {
								// Each way the ad can end clears both flags, so only one
								// interstitial is loading or showing at a time.
								mFullAd = null;
								mCurrentlyDisplaying = false;
							}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								Utils.Log.w(TAG, "error while trying to load full ad, error code: "+errorCode);
								mFullAd = null;
								mCurrentlyDisplaying = false;
							}

							@Override
							public void onAdLeftApplication() {
								mFullAd = null;
								mCurrentlyDisplaying = false;
							}

							@Override
							public void onAdOpened() {	
								Utils.Log.w(TAG, "presenting full ad");
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
										new AnalyticsBuilderObject.Builder().category(0).action(7).build());
							}
						});
						
						// Set on the UI thread after the post, so mFullAd stays null until this
						// runnable has run.
						mFullAd = fullAd;
					}
				});
			}
		}
	}

	@Override
	protected void loadBannerAds() {
		// A non-null mBannerView makes repeat calls return early; onConfigurationChange clears it
		// to force a rebuild.
		if(mUnitIds != null && mBannerView == null) {
			final String unitId = mUnitIds.get(AdsUtils.SLOT_BOTTOM_BANNER);
			if(!Utils.Strings.isBlankString(unitId)) {
				mDelegate.getActivityContext().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Utils.Log.w(TAG, "loading banners");
						AdView bannerView = new AdView(mDelegate.getActivityContext());
						bannerView.setAdSize(AdSize.SMART_BANNER);
						bannerView.setAdUnitId(unitId);
						// Stored before loading so later calls on this thread see a banner already
						// exists.
						mBannerView = bannerView;
						AdRequest adRequest = new AdRequest.Builder().addTestDevice("ED79DB195444FE543A52E5E5662F3EC6").build();
						bannerView.loadAd(adRequest);
						
						bannerView.setAdListener(new AdListener() {
							
							@Override
							public void onAdClosed() {}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								Utils.Log.w(TAG, "error while trying to load banner ad, error code: "+errorCode);
							}

							@Override
							public void onAdLeftApplication() {}

							@Override
							public void onAdOpened() {
								Utils.Log.w(TAG, "presenting banner ad");
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
										new AnalyticsBuilderObject.Builder().category(0).action(7).build());
							}

							@Override
							public void onAdLoaded() {
								mDelegate.getActivityContext().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Utils.Log.w(TAG, "displaying banner ads");
										// The delegate gets the banner that loaded, even when a
										// later reload has already replaced mBannerView.
										mDelegate.displayBannerAd(bannerView);										
									}
								});
							}
						});
					}
				});
			}
		}
	}

	@Override
	public int getHeight() {
		// WRAP_CONTENT lets the host size the bar to the smart banner's content.
		return AdView.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * The lifecycle calls do nothing here; loaded ads keep their state.
	 */
	@Override
	public void resume() {}

	@Override
	public void pause() {}

	@Override
	public void stop() {}

	@Override
	public void onConfigurationChange(Configuration configuration) {
		if(mConfiguration != null && mConfiguration.isEnabled() && mConfiguration.isBarAdEnabled()) {			
			// Clearing the field is what lets loadBannerAds pass its null check and build a new
			// banner after the change.
			mBannerView = null;
			loadBannerAds();
		}
	}
}
