/*
 * Picks one navigation strategy from the app's JSON settings and forwards most provider calls to
 * it. setNavigation takes the layout type from a nested navigation object or a top-level
 * layoutType, forces type 4 on tablets, builds the implementation, and applies meta exit and
 * animation values over its defaults. applicationShown uses a stored preference to decide whether
 * to animate. Home-page implementations pair that animation with fragment creation so that either
 * call may happen first.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.navigations.NavigationImplementationDynamicGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationList;
import com.zalnovio.app.data.navigations.NavigationImplementationSlidingMenu;
import com.zalnovio.app.data.navigations.NavigationImplementationTab;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class NavigationProviderImpl implements INavigationProvider
{
	public static final String KEY_NAVIGATION = "navigation";
	public static final String KEY_TYPE = "type";
	private static final String NAV_TYPE_KEY = "layoutType";
	public static final String KEY_META = "meta";
	private static final String KEY_EXIT = "exitMethod";
	
	private static final String TAG = NavigationProviderImpl.class.getSimpleName();

	private static final String KEY_ANIMATION = "animation";
	/**
	 * Current strategy; the constructor sets a bottom-tab default so delegating calls have a
	 * target before setNavigation replaces it.
	 */
	private NavigationImplementation mNavigationHandler;
	/**
	 * Animation mode read in setNavigation: 1 animates once per navigation type, 2 animates on
	 * every applicationShown, and any other value does nothing.
	 */
	private int mNavigationAnimationType;
	
	private NavigationProviderImpl(Context context)
	{
		mNavigationHandler = getNavigationHandler(0, null);
	}

	/**
	 * Maps a layout type to its implementation: 1 top tabs, 2 list, 3 grid, 4 sliding menu, 5
	 * dynamic grid. Any other value, including 0, builds bottom tabs constructed with type 0
	 * instead of the requested value.
	 */
	private static NavigationImplementation getNavigationHandler(int navigationType, JSONObject navigationData)
	{
		NavigationImplementation navImpl = null;
		switch(navigationType)
		{
		case 1:
			navImpl = new NavigationImplementationTab(navigationType, navigationData, R.id.top_tabs_container);
			break;
        case 2:
			navImpl = new NavigationImplementationList(navigationType, navigationData);
			break;
		case 3:
			navImpl = new NavigationImplementationGrid(navigationType, navigationData);
			break;
		case 4:
			navImpl = new NavigationImplementationSlidingMenu(navigationType, navigationData);
			break;
		case 5:
			navImpl = new NavigationImplementationDynamicGrid(navigationType, navigationData);
			break;
		default:
			// unknown types fall back to bottom tabs
			navImpl = new NavigationImplementationTab(0, navigationData, R.id.bottom_tabs_container);
			break;
		}
		Utils.Log.v(TAG, "new navigation: type - " + navImpl.getClass().getSimpleName());
		return navImpl;
	}

	@Override
	public void setNavigation(JSONObject settings)
	{
		// Two input shapes are accepted: {"navigation":{"type":3,"meta":{...}}} yields a grid
		// built with the meta object, while {"layoutType":2} with no navigation object yields a
		// list built with null data.
		JSONObject navigationData = settings.optJSONObject(KEY_NAVIGATION);
		int navigationType = 0;
		if (navigationData == null)
		{
			navigationType = settings.optInt(NAV_TYPE_KEY, navigationType);
		}
		else
		{
			navigationType = navigationData.optInt(KEY_TYPE, navigationType);
			// From here navigationData is the meta object, or null when meta is missing, so the
			// exit and animation overrides below come only from meta.
			navigationData = navigationData.optJSONObject(KEY_META);
		}
		// Tablets ignore the configured type and always get the sliding-menu implementation.
		if(DeviceSettings.isTablet())
			navigationType = 4;
		mNavigationHandler = getNavigationHandler(navigationType, navigationData);

		// Defaults come from the chosen implementation and are then overridden by meta, so the
		// handler must be built first.
		int navigationExit = mNavigationHandler.getDefaultExitMethod();
		mNavigationAnimationType = mNavigationHandler.getDefaultAnimationMethod();
		
		if (navigationData != null)
		{
			navigationExit = navigationData.optInt(KEY_EXIT, navigationExit);
			mNavigationAnimationType = navigationData.optInt(KEY_ANIMATION, mNavigationAnimationType);
		}
		mNavigationHandler.setExitMethod(navigationExit);
	}

	@Override
	public int getNavigationType()
	{
		return mNavigationHandler.getNavigationType();
	}

	@Override
	public void createNavigationLayout(FragmentActivity context, NavigationListener listener, int containerId)
	{
		mNavigationHandler.createNavigationLayout(context, listener, containerId);
	}

	@Override
	public void onConfigurationChange(FragmentActivity context, Configuration newConfig)
	{
		mNavigationHandler.onConfigurationChange(context, newConfig);
	}
	
	@Override
	public int getDefaultHeaderDisplayType()
	{
		return mNavigationHandler.getDefaultHeaderDisplayType();
	}

	@Override
	public void handleBackIcon(ImageView view, int backstackCount)
	{
		mNavigationHandler.handleBackIcon(view, backstackCount);
	}

	@Override
	public boolean handleBackPressed(Context context)
	{
		return mNavigationHandler.handleBackPressed(context);
	}

	@Override
	public void onPageRendered(int pageIndex)
	{
		mNavigationHandler.onPageRendered(pageIndex);
	}

	@Override
	public boolean hasHomePage()
	{
		return mNavigationHandler.hasHomeView();
	}

	@Override
	public void applicationLoaded()
	{	
		mNavigationHandler.applicationLoaded();
	}	
	
	@Override
	public void applicationShown()
	{
		Utils.Log.i(TAG, "applicationShown: " + mNavigationHandler);

		// Case 1 compares the stored type of the last animated navigation and falls through to
		// case 2 only when it differs. Example: with 3 stored and a grid active, it returns; after
		// a switch to type 4 it animates and stores 4. The type is stored even when
		// performNavigationAnimation only marks the animation as pending.
		switch(mNavigationAnimationType)
		{
		case 1:
			// animate only if this navigation type has not been animated before
			int lastAnimatedNav = PreferencesWrapper.getIntValue("navigation_animation_for_type", -1);
			if (lastAnimatedNav == mNavigationHandler.getNavigationType())
			{
				return;
			}
			// no break;
		case 2:
			mNavigationHandler.performNavigationAnimation();
			PreferencesWrapper.saveInt("navigation_animation_for_type", mNavigationHandler.getNavigationType(), true);
			break;
		}
	}
	
	private interface NavigationImplementation
	{
		int getNavigationType();
		void createNavigationLayout(FragmentActivity context, NavigationListener listener, int containerId);
		void onConfigurationChange(FragmentActivity context, Configuration newConfig);
		int getDefaultHeaderDisplayType();
		void handleBackIcon(ImageView view, int backstackCount);
		boolean handleBackPressed(Context context);
		
		void onPageRendered(int pageIndex);
		boolean hasHomeView();
		void applicationLoaded();
		boolean performNavigationAnimation();
		int getDefaultExitMethod();
		int getDefaultAnimationMethod();
		void setExitMethod(int navigationExit);
	}
	
	/**
	 * Defaults shared by the strategies: no home view, app header display, no animation, a back
	 * icon shown only with a back stack, and optional double-press exit.
	 */
	public abstract static class NavigationImplementationBase implements NavigationImplementation
	{
		public static final int TOAST_DELAY = 2000;
		private int mNavigationType;
		/**
		 * Exit mode: 0 never intercepts back; 1 requires a second press within TOAST_DELAY
		 * milliseconds.
		 */
		protected int mExitMethod;
		
		public NavigationImplementationBase(int navType, JSONObject content)
		{
			mNavigationType = navType;
			setExitMethod(0);
		}
		
		@Override
		public int getNavigationType()
		{
			return mNavigationType;
		}
		
		@Override
		public void onConfigurationChange(FragmentActivity context, Configuration newConfig)
		{
		}
		
		@Override
		public int getDefaultHeaderDisplayType()
		{
			return IAppData.IHeader.HEADER_DISPLAY_APP_HEADER;
		}
		
		@Override
		public void handleBackIcon(ImageView view, int backstackCount)
		{
			view.setVisibility(backstackCount == 0 ? View.GONE : View.VISIBLE);
		}
		
		@Override
		public void onPageRendered(int pageIndex)
		{
		}

		/**
		 * Time of the last intercepted back press; starting at 0 makes the first press always show
		 * the toast.
		 */
		private long mLastBackPressed = 0;
		@Override
		public boolean handleBackPressed(Context activityContext)
		{
			// exit method 1: back must be pressed twice within TOAST_DELAY to exit
			if (mExitMethod == 1)
			{
				long time = System.currentTimeMillis();
				// Example: a press at 10000 ms shows the toast and returns true to consume it. A
				// press at 11500 is 1500 ms later, not above 2000, so it returns false and the
				// caller proceeds. The timestamp moves only on intercepted presses.
				if (time - mLastBackPressed > TOAST_DELAY)
				{
					mLastBackPressed = time;
					Toast.makeText(activityContext, LocalizationManager.getInstance().getTranslatedString("AndroidBackToExitApp", null, null), Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int getDefaultExitMethod()
		{
			return 0;
		}

		@Override
		public void setExitMethod(int navigationExit)
		{
			// Values other than 0 and 1 fall out of the switch and keep the previous mode, which
			// the constructor set to 0.
			switch(navigationExit)
			{
			case 0:
			case 1:
				mExitMethod = navigationExit;
			}
		}

		@Override
		public boolean hasHomeView()
		{
			return false;
		}

		@Override
		public void applicationLoaded()
		{
			//do nothing
		}

		@Override
		public boolean performNavigationAnimation()
		{
			return false; //no animation performed
		}

		@Override
		public int getDefaultAnimationMethod()
		{
			return 0;
		}
	}
	
	public abstract static class NavigationImplementationHomePage extends NavigationImplementationBase
	{
		private static final String TAG = "NavigationImplementationHomePage";
		/**
		 * Fragment kept for a later performNavigationAnimation; it is weak so the fragment can
		 * still be collected, and it is cleared once animated.
		 */
		private WeakReference<HomePageNavigationFragment> mHomeFragment = null;
		/**
		 * Set when animation is requested before the home fragment exists; it is consumed by the
		 * next createNavigationLayout.
		 */
		private boolean mShouldAnimate = false;
		
		public NavigationImplementationHomePage(int navType, JSONObject content)
		{
			super(navType, content);
		}

		@Override
		public boolean hasHomeView()
		{
			return true;
		}
		
		@Override
		public int getDefaultHeaderDisplayType()
		{
			return IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE;
		}
		
		protected abstract HomePageNavigationFragment getHomeFragment(FragmentActivity context, NavigationListener listener);
		
		@Override
		public void createNavigationLayout(FragmentActivity context, NavigationListener listener, int containerId)
		{
			HomePageNavigationFragment homePage = getHomeFragment(context, listener);
			if (homePage != null)
			{
				FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(containerId, homePage, "home_fragment");
				fragmentTransaction.commit();
				
				Utils.Log.v(TAG, "createNavigationLayout: animation - " + mShouldAnimate);
				// A pending request animates the new fragment right away and is cleared; otherwise
				// the fragment is remembered so a later performNavigationAnimation can animate it.
				if(mShouldAnimate)
				{
					homePage.animate();
					mShouldAnimate = false;
				}
				else
				{
					mHomeFragment = new WeakReference<HomePageNavigationFragment>(homePage);
				}
			}
		}
		
		@Override
		public boolean performNavigationAnimation()
		{
			boolean result = false;
			// Returns the fragment's animate result and drops the reference, so a second call only
			// sets the pending flag. Without a live fragment it returns false.
			if (mHomeFragment != null && mHomeFragment.get() != null)
			{
				Utils.Log.v(TAG, "performNavigationAnimation: has homeFragment");
				result = mHomeFragment.get().animate();
				mHomeFragment = null;
			}
			else
			{
				// home fragment not created yet; animate once it is
				Utils.Log.v(TAG, "performNavigationAnimation: no homeFragment");
				mShouldAnimate = true;
			}
			return result;
		}
	}
}
