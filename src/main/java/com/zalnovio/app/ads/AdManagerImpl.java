package com.zalnovio.app.ads;

import android.content.res.Configuration;

import com.zalnovio.app.ads.AdManager.AdMobAdManager;
import com.zalnovio.app.ads.AdManager.BaseAdManager;
import com.zalnovio.app.ads.AdManager.NativeAdManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdManagerImpl
 * 
 * This class manages the lifecycle of an ad manager (implementation of the abstract based class).
 * @see BaseAdManager
 */
public class AdManagerImpl implements IAdManager {
	
	/**
	 * Required JSON parsing keys
	 */
	
	private static final String TAG = "AdManagerImpl";
	
	private static final String APP_SETTINGS_KEY = "settings";
	private static final String ADS_KEY = "ads";	//the key for the ads object
	private static final String PROVIDERS_KEY = "providers";
	
	/**
	 * Mapping between the provider id to it's corresponding AdManager implementation.
	 */
	private static final Map<Integer, String> MANAGER_CLASS_NAMES = new HashMap<Integer, String>();
	static {
		// Provider id 2 is the only one mapped here; any other id gives a null class name,
		// Class.forName throws, and getManager falls back to NativeAdManager.
		MANAGER_CLASS_NAMES.put(2, AdMobAdManager.class.getName());
	}
	
	private AdsConfiguration mConfiguration = null;				//Configuration to use for the the current AdManager
	private BaseAdManager mAdManager;							//The current AdManager
	private ManagerDelegate mDelegate;							//The delegate for the manager to communicate with
	
	private AdManagerImpl() {
	}

	/**
	 * Returns null when either the configuration or the delegate is missing, so callers must
	 * null-check the result.
	 */
	private static BaseAdManager getManager(final AdsConfiguration config, final ManagerDelegate delegate) {
		
		BaseAdManager manager = null;
		
		if(config != null && delegate != null) {
			try {
				// Reflection lets MANAGER_CLASS_NAMES hold class names only; the class must expose a
				// public (ManagerDelegate, AdsConfiguration) constructor.
				Class<?> managerClass = Class.forName(MANAGER_CLASS_NAMES.get(config.getId()));
				Constructor<?> ctor = managerClass.getConstructor(ManagerDelegate.class, AdsConfiguration.class);
				// Any failure here, including exceptions thrown from the constructor's own
				// loading, is swallowed and ends in the native fallback.
				manager = (BaseAdManager) ctor.newInstance(delegate, config);	
			} catch (Throwable e) {
				//fall back to the native manager below
			}
			
			if(manager == null) {
				manager = new NativeAdManager(delegate, config);
			}
		}
		
		return manager;
	}
	
	/**
	 * Initiates the Ad manager by parsing all the necessary data.
	 * If a JSONArray containing {@link AdsConfiguration} is provided in the initial data object,
	 * this method will select one of the configurations into the {@link AdManagerImpl#mConfiguration} field.
	 * 
	 * The method selected the configuration based on their percentage of traffic (which is the sum of all traffic percentage),
	 * and iterating over all the possible configurations until the relative "sum" of traffic percentage reaches the randomly generated
	 * number between [0, sum_of_traffic_percentage].
	 * 
	 * The configuration data is than used to create the corresponding {@link BaseAdManager} using it's {@link ManagerDelegate}.
	 * 
	 * The method then calls {@link AdManagerImpl#getAds()} method to create the ad manager.
	 * @param appData The data from which the method extracts the configurations from.
	 * @see AdsConfiguration
	 */
	@Override
	public void setData(JSONObject appData) {
		// Stopping and clearing the manager and its configuration first lets getAds below build a
		// fresh one for the new data only, instead of keeping the old instance.
		stop();
		mAdManager = null;
		mConfiguration = null;
		
		JSONObject settings = appData.optJSONObject(APP_SETTINGS_KEY);
		
		if(settings != null) {
			JSONObject data = settings.optJSONObject(ADS_KEY);
			if(data != null) {
				// The top-level ads object is kept as the default; it stays selected if no
				// provider is enabled or none has positive traffic.
				mConfiguration = new AdsConfiguration(data);
				JSONArray providers = data.optJSONArray(PROVIDERS_KEY);
				if(mConfiguration.isEnabled() && providers != null) {
					float totalPercentage = 0;
					int size = providers.length();
					AdsConfiguration[] configs = new AdsConfiguration[size];
					for(int i = 0; i < size; ++i) {
						// Each provider config is built on top of the top-level one, so provider
						// entries can leave shared fields out.
						configs[i] = new AdsConfiguration(mConfiguration, providers.optJSONObject(i));
						if(configs[i].isEnabled()) {
							// Disabled providers add nothing to the total, so they can never be
							// picked below.
							totalPercentage += configs[i].getTrafficPercentage();
						}
					}
	
					if(totalPercentage > 0) {
						Random random = new Random(System.currentTimeMillis());
						// Weighted pick. Example: enabled weights 30 and 70 give total 100; rand
						// 45 skips the first (45 > 30), drops to 15 and picks the second.
						float rand = random.nextFloat();	//generate a random number between 0 and 1					
						rand *= totalPercentage;
						
						for(int i = 0; i < size; ++i) {
							if(configs[i].isEnabled()) {
								// Using >= means a draw equal to a weight picks that provider.
								if(configs[i].getTrafficPercentage() >= rand) {
									mConfiguration = configs[i];
									break;
								} else {
									rand -= configs[i].getTrafficPercentage();
								}
							}
						}
					}
				}
			}
		}
		
		// Without a delegate yet, no manager is built; setAdsDelegate builds it later, so the two
		// calls can come in either order.
		getAds();
	}
	
	private void getAds() {
		// A manager that already exists is kept; only setData clears it.
		if(mAdManager == null) {
			mAdManager = getManager(mConfiguration, mDelegate);
		}
	}

	@Override
	public void onPageChanged(String pageType) {
		if(mAdManager != null) {
			mAdManager.onPageSelected(pageType);
		}
	}
	
	@Override
	public void setAdsDelegate(ManagerDelegate delegate) {
		// Calling this again after a manager exists changes the stored delegate but not the one
		// the running manager holds.
		mDelegate = delegate;
		getAds();
	}

	@Override
	public void start() {
		if(mAdManager != null) {
			mAdManager.resume();
		}
	}

	@Override
	public void pause() {
		if(mAdManager != null) {
			mAdManager.pause();
		}		
	}

	@Override
	public void stop() {
		if(mAdManager != null) {
			mAdManager.stop();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mAdManager != null) {
			mAdManager.onConfigurationChange(newConfig);
		}
	}

	@Override
	public int getAdsHeight() {
		// Zero means no ad area while there is no manager.
		return mAdManager == null ? 0 : mAdManager.getHeight();
	}
}
