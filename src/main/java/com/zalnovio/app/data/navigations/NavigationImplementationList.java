/*
 * Selects the list form of the home screen by handing the shared HomePageNavigationFragment the
 * list container and row layouts. The base home-page navigation handles everything else.
 */
package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/** A home screen listing the pages one per row. */
public class NavigationImplementationList extends NavigationProviderImpl.NavigationImplementationHomePage {

    public NavigationImplementationList(int navType, JSONObject content) {
        super(navType, content);
    }

    @Override
    protected HomePageNavigationFragment getHomeFragment(FragmentActivity context, NavigationListener listener) {
        // Rows use list_item_view_ltr and are filled by the default bindItem, so the row layout
        // needs R.id.title and R.id.icon.
        return new HomePageNavigationFragment(R.layout.list_layout, R.layout.list_item_view_ltr, listener);
    }
}
