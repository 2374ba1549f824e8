package com.zalnovio.app.pages.catalogs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.catalogs.data.CatalogsPageDataImpl;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Controller of a catalogs page: the catalog's list is the page; an item's details replace it,
 * on a tablet beside the list of the catalog's items (CatalogMultiDetailsFragment). Search results
 * and a category's entries are lists of their own, each over a page holding just that feed.
 */
public class CatalogsController extends BaseCmsPageController<ICatalogsPageData, ICatalogsFeedData> implements ICatalogsController {

    /**
     * Builds the controller over the given page data; the controllers for search results and a
     * category's entries are made this way too, over pages holding one feed.
     */
    public CatalogsController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // The page's own list; the search results' list passes true instead.
        return new CatalogsListFragment(this, false);
    }

    /** The current item's details; a category shows as the list of its own entries. */
    @Override
    public Fragment getPageDetailFragment() {
        ICatalogsFeedItemData entry = getActiveFeed().getCurrentFeedItem();
        if (entry != null && !entry.isItem()) {
            // A category gets a controller of its own whose active feed is the category's, so taps
            // in that list move that feed's current item and not this page's.
            return new CatalogsListFragment(new CatalogsController(new CatalogsPageDataImpl(mPageData, getActiveFeed(), entry)), false);
        }
        return DeviceSettings.isTablet() ? new CatalogMultiDetailsFragment(this) : new CatalogsDetailsFragment(this);
    }

    /**
     * The results get their own controller over a page holding only the search feed, so their
     * details show the results' items while this page keeps its own feed.
     */
    @Override
    public void openSearchFeed(FragmentActivity activity, ICatalogsFeedData feed, String searchText) {
        CatalogsController searchController = new CatalogsController(new CatalogsPageDataImpl(mPageData, feed, searchText));
        // True adds the list to the back stack, so Back returns to the page's own list.
        openDetailsFragment(activity, new CatalogsListFragment(searchController, true), true);
    }
}
