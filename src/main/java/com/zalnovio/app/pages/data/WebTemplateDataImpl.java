/*
 * Builds a web page's contents as WebContent links. Each content JSON is read by PageContentImpl
 * for its id and title, and this subclass adds the link's type and URL on top.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.webmodule.data.IWebModulePageData.IWebModuleContent;

import org.json.JSONObject;

/**
 * A web page: each content is a link {"id","title","type","url"} that WebPageController shows.
 */
public class WebTemplateDataImpl extends PageDataImpl<IWebModuleContent> {

    public WebTemplateDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
    }

    @Override
    protected IWebModuleContent buildContentData(JSONObject contentJson) {
        // A null content JSON gives a null content instead of a WebContent.
        return contentJson == null ? null : new WebContent(contentJson);
    }

    private static class WebContent extends PageContentImpl implements IWebModuleContent {
        private final String mType;
        private final String mUrl;

        WebContent(JSONObject data) {
            super(data);
            // Type and URL are read once here, next to the id and title that the superclass
            // constructor reads.
            mType = ParseUtils.getStringValueNotNull(data, "type");
            mUrl = ParseUtils.getStringValueNotNull(data, "url");
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }
}
