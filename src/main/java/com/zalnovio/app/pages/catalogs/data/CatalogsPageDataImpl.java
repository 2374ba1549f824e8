/*
 * Turns a page's contents into catalog feeds and builds pages that hold a single feed derived from
 * an existing one. buildContentData makes one CatalogsFeedDataImpl per content JSON, taking the
 * catalog id from that content's "params". The two copying constructors reuse an existing feed's
 * JSON with a search text or a category's id in place of the whole catalog. Each feed sends
 * catalogId and an optional search to CMS_CATALOGS_GET, and the shared PARSE_HANDLER turns the
 * answer into a header plus CatalogsFeedItemDataImpl entries. Those entries derive a numeric price
 * and a list picture from the strings they read.
 */
package com.zalnovio.app.pages.catalogs.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data of a catalogs page. Each content is a catalog feed loaded from the CMS_CATALOGS_GET
 * service, which answers a catalog's header and its entries (or only those matching a search).
 */
public class CatalogsPageDataImpl extends PageDataImpl<ICatalogsPageData.ICatalogsFeedData> implements ICatalogsPageData {

    public CatalogsPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
    }

    /**
     * A page like the given one holding a single feed: the entries of the feed's catalog that
     * match the search text.
     */
    public CatalogsPageDataImpl(IPageData page, ICatalogsFeedData feed, String searchText) {
        super(page);
        // The cast holds only for feeds built by this class; any other ICatalogsFeedData
        // implementation throws ClassCastException here.
        CatalogsFeedDataImpl catalog = (CatalogsFeedDataImpl) feed;
        // The copy keeps the original content JSON and catalog id, so the search runs inside that
        // same catalog.
        addFeed(new CatalogsFeedDataImpl(catalog.mFeedJson, catalog.mCatalogId, searchText));
    }

    /** A page like the given one holding a single feed: the entries of the feed's category. */
    public CatalogsPageDataImpl(IPageData page, ICatalogsFeedData feed, ICatalogsFeedItemData category) {
        super(page);
        // A category's id goes in as the catalogId with no search, so the service is asked for the
        // category as though it were a catalog. Both casts need objects built by this class.
        addFeed(new CatalogsFeedDataImpl(((CatalogsFeedDataImpl) feed).mFeedJson, ((CatalogsFeedItemDataImpl) category).mId, null));
    }

    @Override
    protected ICatalogsFeedData buildContentData(JSONObject feedJson) {
        // A null content gives a null feed rather than a feed with an empty id.
        return feedJson == null ? null
                : new CatalogsFeedDataImpl(feedJson, ParseUtils.getStringValueNotNull(feedJson.optJSONObject("params"), "catalogId"), null);
    }

    private static class CatalogsFeedDataImpl extends PageFeedImpl<ICatalogHeader, ICatalogsFeedItemData> implements ICatalogsFeedData {

        private static final String CATALOGS_SERVICE_NAME = "CMS_CATALOGS_GET";
        private static final String PARAM_CATALOG_ID = "catalogId";
        private static final String PARAM_SEARCH = "search";

        /**
         * One stateless handler is shared by every feed, since parseResult depends only on its
         * arguments.
         */
        private static final IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> PARSE_HANDLER =
                new IResponseHandler<ICatalogHeader, ICatalogsFeedItemData>() {
            @Override
            protected Pair<ICatalogHeader, List<ICatalogsFeedItemData>> parseResult(JSONObject result, ICatalogHeader currentHeader) {
                JSONObject headerJson = result.optJSONObject("header");
                // An answer without "header" keeps the header the feed already had, so a header
                // read earlier is not replaced by null.
                ICatalogHeader header = headerJson == null ? currentHeader : new CatalogHeaderImpl(headerJson);
                List<ICatalogsFeedItemData> items = new ArrayList<>();
                JSONArray itemsJson = result.optJSONArray("items");
                // A missing "items" array yields an empty list, not null.
                for (int i = 0; itemsJson != null && i < itemsJson.length(); i++) {
                    items.add(new CatalogsFeedItemDataImpl(itemsJson.optJSONObject(i)));
                }
                return new Pair<>(header, items);
            }
        };

        /**
         * Kept so that derived pages can build sibling feeds over the same content JSON.
         */
        private final JSONObject mFeedJson;
        /** The catalog's or category's id. */
        private final String mCatalogId;
        /** Null for the whole catalog. */
        private final String mSearchText;

        CatalogsFeedDataImpl(JSONObject feedJson, String catalogId, String searchText) {
            super(feedJson);
            mFeedJson = feedJson;
            mCatalogId = catalogId;
            mSearchText = searchText;
        }

        @Override
        protected String getServiceMapKey() {
            return CATALOGS_SERVICE_NAME;
        }

        @Override
        protected void putParams(JSONObject params) throws JSONException {
            params.put(PARAM_CATALOG_ID, mCatalogId);
            // putOpt adds "search" only when mSearchText is non-null, so a whole-catalog or
            // category request carries no search key at all.
            params.putOpt(PARAM_SEARCH, mSearchText);
        }

        @Override
        public IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> getResponseHandler() {
            return PARSE_HANDLER;
        }
    }

    private static class CatalogHeaderImpl implements ICatalogHeader {
        private final String mName;
        private final String mDescription;
        private final String mHeaderImage;

        CatalogHeaderImpl(JSONObject json) {
            mName = ParseUtils.getStringValueNotNull(json, "name");
            mDescription = ParseUtils.getStringValueNotNull(json, "description");
            mHeaderImage = ParseUtils.getStringValueNotNull(json, "headerImage");
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getHeaderImage() {
            return mHeaderImage;
        }
    }

    /**
     * An entry of the service's "items": {"type":"item"|"category", "id", "name", "description",
     * "price", "currencySign", "image", "images":[up to three], "storeLink", "email", "webLink",
     * "details"}. The list picture is "image", else the first of "images".
     */
    private static class CatalogsFeedItemDataImpl implements ICatalogsFeedItemData {
        /** A category's id, asked for as a catalog to list its entries. */
        private final String mId;
        private final String mName;
        private final String mDescription;
        /**
         * Only the exact, case-sensitive type "item" counts as an item; "category", any other
         * value or a missing type all make a category.
         */
        private final boolean mIsItem;
        private final String mPrice;
        private final double mPriceValue;
        private final String mCurrencySign;
        /**
         * Always three slots, one per details picture, whether or not the answer sends that many.
         */
        private final String[] mImages = new String[3];
        private final String mMainImage;
        private final String mStoreLink;
        private final String mEmail;
        private final String mWebLink;
        private final String mDetails;

        CatalogsFeedItemDataImpl(JSONObject json) {
            mId = ParseUtils.getStringValueNotNull(json, "id");
            mName = ParseUtils.getStringValueNotNull(json, "name");
            mDescription = ParseUtils.getStringValueNotNull(json, "description");
            mIsItem = "item".equals(ParseUtils.getStringValueNotNull(json, "type"));
            mPrice = ParseUtils.getStringValueNotNull(json, "price");
            // The numeric price is derived once from the raw string, which stays available
            // unchanged through getPrice.
            mPriceValue = parsePrice(mPrice);
            mCurrencySign = ParseUtils.getStringValueNotNull(json, "currencySign");
            // A null entry JSON is tolerated here, leaving every slot empty.
            JSONArray images = json == null ? null : json.optJSONArray("images");
            for (int i = 0; i < mImages.length; i++) {
                // Missing positions become "", so an "images" array of ["a.jpg"] gives {"a.jpg",
                // "", ""}.
                mImages[i] = images == null ? "" : images.optString(i, "");
            }
            // When "image" is absent, the first of "images" becomes the list picture; with
            // neither, the value is the empty first slot.
            mMainImage = ParseUtils.getStringValueNotNull(json, "image", mImages[0]);
            mStoreLink = ParseUtils.getStringValueNotNull(json, "storeLink");
            mEmail = ParseUtils.getStringValueNotNull(json, "email");
            mWebLink = ParseUtils.getStringValueNotNull(json, "webLink");
            mDetails = ParseUtils.getStringValueNotNull(json, "details");
        }

        /**
         * Blank text and anything Double.parseDouble rejects both become NaN. For example " 12.50
         * " gives 12.5, while "12,50" or "free" gives NaN.
         */
        private static double parsePrice(String price) {
            if (Utils.Strings.isBlankString(price)) {
                return Double.NaN;
            }
            try {
                return Double.parseDouble(price.trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public boolean isItem() {
            return mIsItem;
        }

        @Override
        public double getPriceValue() {
            return mPriceValue;
        }

        @Override
        public String getPrice() {
            return mPrice;
        }

        @Override
        public String getCurrencySign() {
            return mCurrencySign;
        }

        @Override
        public String getMainImage() {
            return mMainImage;
        }

        @Override
        public String getMain1Image() {
            return mImages[0];
        }

        @Override
        public String getMain2Image() {
            return mImages[1];
        }

        @Override
        public String getMain3Image() {
            return mImages[2];
        }

        @Override
        public String getStoreLink() {
            return mStoreLink;
        }

        @Override
        public String getEmail() {
            return mEmail;
        }

        @Override
        public String getWebLink() {
            return mWebLink;
        }

        @Override
        public String getDetails() {
            return mDetails;
        }
    }
}
