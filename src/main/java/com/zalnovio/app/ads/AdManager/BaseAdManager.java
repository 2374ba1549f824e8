package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;
import android.view.View;

import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;

import java.util.List;

/**
 * BaseAdManager
 * 
 * the base implementation of all Ad Manager. each ad manager need to extend this class
 * 
 *
 */
public abstract class BaseAdManager {
	
	/**
	 * A timestamp set at the moment we start to load the full ad in order to determine
	 * of the elapsed time is too long.
	 */
	protected long mFullAdLoadingStart;
	
	/**
	 * Indicates whether Full ad is currently being loaded
	 */
	protected boolean mCurrentlyDisplaying = false;
	
	/**
	 * The full screen ad that is ready to be presented
	 */
	protected Object mFullAd;
	
	/**
	 * The view of the banner ad that is ready to be presented
	 */
	protected View mBannerView;
	
	/**
	 * The Delegate for the Ad manager to communicate with its host activity throughout it's life cycle
	 */
	protected IAdManager.ManagerDelegate mDelegate;
	
	/**
	 * Must not be null: the constructor calls isEnabled on it without a check.
	 */
	protected AdsConfiguration mConfiguration;

	/**
	 * The subclass hooks run inside this constructor, before subclass constructors and field
	 * initializers finish.
	 */
	public BaseAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		mDelegate = delegate;
		mConfiguration = configuration;
		// Must come before the load calls, which read state set up by the hook.
		additionalInitialization();
		
		// Full and banner ads are each loaded once here; later full loads come from
		// onPageSelected.
		if(mConfiguration.isEnabled()) {
			if(mConfiguration.isFullAdEnabled()) {
				//cause full to be loaded
				loadFullScreenAd();
			}
			
			if(mConfiguration.isBarAdEnabled()) {
				//cause top/bottom ads to be loaded
				loadBannerAds();
			}
		}
	}
	
	protected void additionalInitialization() {};

	/**
	 * Load/Get full Screen ads for the application.
	 * The result of this call should be stored in the 
	 * {@link BaseAdManager#mFullAd} field.
	 * 
	 * Subclasses should be responsible for thread safety
	 * and avoid double insertion into the considation layer
	 * as well as implement the correct flows of posting the ads.
	 */
	protected abstract void loadFullScreenAd();
	
	/**
	 * Load/Get banner ads for the application.
	 * The result of this call should be stored in the 
	 * {@link BaseAdManager#mBannerView} field.
	 * 
	 * Subclasses should be responsible for thread safety
	 * and avoid double insertion into the considation layer
	 * as well as implement the correct flows of posting the ads.
	 */
	protected abstract void loadBannerAds();
	
	
	/**
	 * Determines what is the height of the top-bottom banner.
	 * Use {@link LayoutParams#WRAP_CONTENT} or {@link LayoutParams#FILL_PARENT} to define the height.
	 * @return the height of the banner ads to be displayed. 
	 */
	public abstract int getHeight();
	
	/**
	 * Called when the owning {@link IAdManager} wants to resume ads.
	 * Ads shall be resumed at all times they are currently NOT being displayed (full view).
	 */
	public abstract void resume();
	
	
	/**
	 * This lifecycle call is called when the owning {@link IAdManager} is paused.
	 * The AdManager shall pause and stop all running processes in it and wait
	 * for a resume call before continuing.
	 */
	public abstract void pause();
	
	/**
	 * This lifecycle call is called when the owning {@link IAdManager} is stopped, therefore
	 * the AdManager should stop and release all data that it holds.
	 */
	public abstract void stop();
	
	/**
	 * This lifecycle call is called when the device orientation changes, allowing the Ad manager to 
	 * adjust it's display.
	 * @param configuration The new device configuration
	 */
	public abstract void onConfigurationChange(Configuration configuration);
	
	/**
	 * Called to notify the Ad Manager that the selected page has changed
	 * 
	 * Extended implementations should override this method when over-writing, call this method and return it's 
	 * value to ensure proper flow of ad management.
	 * 
	 * @param pageName The new page which has been selected.
	 * @return True if successfully started a Full Ad show flow, False otherwise.
	 */
	public boolean onPageSelected(String pageName) {
		
		// A false result covers no configuration, full ads disabled, no page list, or a page not
		// in the list.
		boolean successfulTransaction = false;
		
		if(mConfiguration != null && mConfiguration.isFullAdEnabled()) {
			List<String> pages = mConfiguration.getFullAdSupportedPages();
			if(pages != null) {
				// Exact list match on the page name; a null name matches only if the list holds
				// null.
				successfulTransaction = pages.contains(pageName);
				if(successfulTransaction) {
					loadFullScreenAd();
				}
			}
		}
		
		return successfulTransaction;
	}
}
