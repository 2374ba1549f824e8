package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/**
 * The app's navigation between its pages, as the app data sets it.
 */
public interface INavigationProvider {
    /**
     * AppEngine passes the whole app JSON here.
     */
    void setNavigation(JSONObject settings);

    int getNavigationType();

    void createNavigationLayout(FragmentActivity context, NavigationListener listener, int containerId);

    void onConfigurationChange(FragmentActivity context, Configuration newConfig);

    /**
     * AppDataImpl's header uses this when the app JSON gives no display of its own.
     */
    int getDefaultHeaderDisplayType();

    void handleBackIcon(ImageView view, int backstackCount);

    /** True when the press was used and the app stays. */
    boolean handleBackPressed(Context context);

    void onPageRendered(int pageIndex);

    boolean hasHomePage();

    void applicationLoaded();

    void applicationShown();
}
