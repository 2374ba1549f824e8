/*
 * Selects the grid form of the home screen by giving the shared HomePageNavigationFragment the
 * grid container and cell layouts. The base home-page navigation handles everything else with the
 * navType and JSON passed through.
 */
package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/** A home screen with the pages' icons and labels in a grid. */
public class NavigationImplementationGrid extends NavigationProviderImpl.NavigationImplementationHomePage {

    public NavigationImplementationGrid(int navType, JSONObject content) {
        super(navType, content);
    }

    @Override
    protected HomePageNavigationFragment getHomeFragment(FragmentActivity context, NavigationListener listener) {
        // No subclass is needed: the default bindItem fills each grid cell's title and icon, and a
        // tap reports the cell's position as the page index.
        return new HomePageNavigationFragment(R.layout.grid_layout, R.layout.grid_item_view, listener);
    }
}
