package com.zalnovio.app.fragments.nav;

/**
 * Told by the navigation when the user picks a page.
 */
public interface NavigationListener {
    /** The page at this index of IAppData.getPages() was chosen. */
    void onNavigationItemSelected(int pageIndex);
}
