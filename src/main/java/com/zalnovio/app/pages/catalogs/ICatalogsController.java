package com.zalnovio.app.pages.catalogs;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * Controller of a catalogs page: its list, its details and the search in its catalog.
 */
public interface ICatalogsController extends IFragmentListController<ICatalogsPageData, ICatalogsFeedData> {

    /** Shows, over the page, a list of the feed's catalog entries that match the search text. */
    void openSearchFeed(FragmentActivity activity, ICatalogsFeedData feed, String searchText);
}
