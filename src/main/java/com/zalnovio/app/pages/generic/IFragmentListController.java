package com.zalnovio.app.pages.generic;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The controller of a page whose fragments show one feed of the page.
 */
public interface IFragmentListController<P extends IPageData, F extends IPageData.IPageFeedData> extends IController {
    /** The page's current content. */
    F getActiveFeed();

    /**
     * Narrows IController's page data to this page's type P.
     */
    @Override
    P getIPageData();
}
