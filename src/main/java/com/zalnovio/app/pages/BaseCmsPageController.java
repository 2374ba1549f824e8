package com.zalnovio.app.pages;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * Controller of a page whose contents are feeds loaded from the backend.
 */
public abstract class BaseCmsPageController<P extends IPageData<F>, F extends IPageData.IPageFeedData>
        extends BasePageController<P> implements IFragmentListController<P, F> {

    public BaseCmsPageController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public F getActiveFeed() {
        // Without page data there is no active feed, where it would otherwise throw.
        return mPageData == null ? null : mPageData.getCurrentContent();
    }
}
