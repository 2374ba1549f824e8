package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.pages.data.WebTemplateDataImpl;

import org.json.JSONObject;

/**
 * A menu page; its contents are read as a web page's links, each with its type.
 */
public class WebModulePageDataImpl extends WebTemplateDataImpl implements IWebModulePageData {

    public WebModulePageDataImpl(JSONObject pageDataJson) {
        // WebTemplateDataImpl parses the links from this JSON.
        super(pageDataJson);
    }

    /** The menu lists its links itself, so no strip of its contents shows above it. */
    @Override
    protected int getDefaultFeedNavigation() {
        return FEED_NAVIGATION_NONE;
    }
}
