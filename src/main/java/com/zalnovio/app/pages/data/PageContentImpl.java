/*
 * Holds one page content, with its id, title and override-translation object read once in the
 * constructor. The channel is not built then: getChannel creates it on first call through
 * createChannel and returns the same object afterwards. Subclasses can override createChannel to
 * supply a different title or image.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

/**
 * One content of a page, read from its JSON {"id","title","meta":{"overrideTranslation":{...}}}.
 */
public class PageContentImpl implements IPageData.IPageContent {

    protected String mId;
    protected String mTitle;
    private JSONObject mCustomTranslation;
    private IChannel mChannel;

    public PageContentImpl(JSONObject data) {
        mId = ParseUtils.getStringValueNotNull(data, "id");
        mTitle = ParseUtils.getStringValueNotNull(data, "title");
        // A null data object or a missing "meta" leaves the custom translation null instead of
        // throwing.
        JSONObject meta = data == null ? null : data.optJSONObject("meta");
        mCustomTranslation = meta == null ? null : meta.optJSONObject("overrideTranslation");
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isMissingData() {
        return false;
    }

    @Override
    public JSONObject getCustomTranslation() {
        return mCustomTranslation;
    }

    @Override
    public IChannel getChannel() {
        // Built on first use and cached, so createChannel runs at most once per content.
        if (mChannel == null) {
            mChannel = createChannel();
        }
        return mChannel;
    }

    /** The channel shown for this content: by default its title and no image. */
    protected IChannel createChannel() {
        return new IChannel() {
            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public void getImage(ImageCallback callback) {
                // Reports success at once with a null image, so callers get a result without
                // waiting for a load.
                callback.success(null);
            }
        };
    }
}
