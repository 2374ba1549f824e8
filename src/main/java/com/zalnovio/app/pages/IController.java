package com.zalnovio.app.pages;

import com.zalnovio.app.pages.data.IPageData;

/**
 * What a page's fragments know of the controller that made them.
 */
public interface IController {
    /**
     * The page whose fragments this controller builds.
     */
    IPageData getIPageData();
}
