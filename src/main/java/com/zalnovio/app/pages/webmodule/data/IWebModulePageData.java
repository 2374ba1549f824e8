package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A menu page: its contents are links of a type ("menulink" ones make it a list of links).
 */
public interface IWebModulePageData extends IPageData<IWebModulePageData.IWebModuleContent> {

    interface IWebModuleContent extends IPageData.IPageContent {
        String getType();

        /**
         * This URL opens in a WebView when its title is tapped.
         */
        String getUrl();
    }
}
