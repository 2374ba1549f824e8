/*
 * Turns a coupons page's JSON into typed read-only data. buildContentData wraps the feed object in
 * a CouponsFeedDataImpl, which reads listId and type from the feed's "params" object and writes
 * them back into each request under the CMS_COUPONS_GET service key. Responses go through one
 * lazily created handler shared by every feed instance. That handler maps each entry of the
 * response's "items" array through parseItem into a getter-only CouponsFeedItemDataImpl. parseItem
 * fills the common fields, picks the discount fields by the numeric couponType, and builds opening
 * hours from the "validity" object.
 */
package com.zalnovio.app.pages.coupons.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsPageDataImpl extends PageDataImpl<ICouponsPageData.ICouponsFeedData> implements ICouponsPageData {

    public CouponsPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
    }

    @Override
    protected ICouponsFeedData buildContentData(JSONObject feedJson) {
        // A null feed object yields no feed data at all rather than an empty feed.
        return feedJson == null ? null : new CouponsFeedDataImpl(feedJson);
    }

    private static class CouponsFeedDataImpl extends PageFeedImpl<Void, ICouponsFeedItemData> implements ICouponsFeedData {

        private static final String COUPONS_SERVICE_NAME = "CMS_COUPONS_GET";

        /**
         * Static, so one parser is built on the first getResponseHandler call and reused by all
         * coupon feeds. This works because parseItem reads no fields of the feed instance that
         * happened to create it.
         */
        private static IResponseHandler<Void, ICouponsFeedItemData> sParseHandler = null;

        private static final String FEED_PARAMS_KEY = "params";
        private static final String PARAM_LIST_ID = "listId";
        private static final String PARAM_TYPE = "type";

        /**
         * Both stay null unless the feed JSON has a "params" object; putParams copies them into
         * every request.
         */
        private String mListId = null;
        private String mCouponType = null;


        /**
         * "params" is read once here, so later changes to the JSON object do not reach the request
         * parameters.
         */
        public CouponsFeedDataImpl(JSONObject feedJson) {
            super(feedJson);
            if (feedJson != null) {
                JSONObject params = feedJson.optJSONObject(FEED_PARAMS_KEY);
                if (params != null) {
                    mCouponType = ParseUtils.getStringValueNotNull(params, PARAM_TYPE, mCouponType);
                    mListId = ParseUtils.getStringValueNotNull(params, PARAM_LIST_ID, mListId);
                }
            }
        }

        @Override
        protected String getServiceMapKey() {
            // Every coupon feed returns this same key, whatever its listId or type.
            return COUPONS_SERVICE_NAME;
        }

        @Override
        protected void putParams(JSONObject params) throws JSONException {
            // JSONObject.put with a null value removes the key, so a feed built without "params"
            // sends a request with neither listId nor type.
            params.put(PARAM_LIST_ID, mListId);
            params.put(PARAM_TYPE, mCouponType);
        }

        @Override
        public IResponseHandler<Void, ICouponsFeedItemData> getResponseHandler() {
            // Checked without locking; once set, every later call from any feed returns the same
            // instance.
            if (sParseHandler == null) {
                sParseHandler = new IResponseHandler<Void, ICouponsFeedItemData>() {

                    @Override
                    protected Pair<Void, List<ICouponsFeedItemData>> parseResult(JSONObject result, Void previousHeader) {
                        // Stays null when the response has no "items" array, so callers get null
                        // rather than an empty list; an empty array gives an empty list.
                        List<ICouponsFeedItemData> feedItemsList = null;
                        JSONArray itemsJsonArr = result.optJSONArray("items");
                        if (itemsJsonArr != null) {
                            int itemsArrLength = itemsJsonArr.length();
                            feedItemsList = new LinkedList<ICouponsFeedItemData>();
                            for (int i = 0; i < itemsArrLength; ++i) {
                                // Each array index adds exactly one item in array order, even an
                                // entry that is not an object, which becomes an item with default
                                // values; three entries always give three items.
                                feedItemsList.add(parseItem(itemsJsonArr.optJSONObject(i), ParseUtils.getStringValueNotNull(result, "title")));
                            }
                        }

                        // The header type is Void, so the header is always null and previousHeader
                        // is ignored.
                        return new Pair<Void, List<ICouponsFeedItemData>>(null, feedItemsList);
                    }
                };
            }

            return sParseHandler;
        }

        /**
         * Always returns an item; for a null itemJson every field keeps its Java default (null
         * strings, 0 numbers, false flags, type 0).
         */
        private ICouponsFeedItemData parseItem(JSONObject itemJson, String feedTitle) {
            CouponsFeedItemDataImpl parsedItem = new CouponsFeedItemDataImpl();
            if (itemJson != null) {
                parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, "id");
                parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, "title");
                parsedItem.mImage = ParseUtils.getStringValueNotNull(itemJson, "imageUrl");
                parsedItem.mDescription = ParseUtils.getStringValueNotNull(itemJson, "description");
                parsedItem.mUrl = ParseUtils.getStringValueNotNull(itemJson, "linkUrl");
                // claim falls back to false when the key is absent.
                parsedItem.mClaim = itemJson.optBoolean("claim", false);
                parsedItem.mDealDetails = ParseUtils.getStringValueNotNull(itemJson, "dealDetails");
                parsedItem.mDisclaimer = ParseUtils.getStringValueNotNull(itemJson, "disclaimer");

                JSONObject shareInfoJson = itemJson.optJSONObject("socialInfo");
                if (shareInfoJson != null) {
                    // A new Gson is made for each item, and the socialInfo object is serialized
                    // back to a string so Gson can map it onto SocialInfo; without it mShareInfo
                    // stays null.
                    Gson gson = new Gson();
                    parsedItem.mShareInfo = gson.fromJson(shareInfoJson.toString(), SocialInfo.class);
                }

                JSONObject discountJson = itemJson.optJSONObject("productDiscount");
                if (discountJson == null) {
                    // Substituting an empty object lets the case branches call the opt getters
                    // without null checks, so each discount field falls back to its default.
                    discountJson = new JSONObject();
                }
                // A missing couponType gives 0, which matches no case: mType stays 0 and nothing
                // from productDiscount is read. For example, couponType 3 reads only offerTitle,
                // while couponType 1 reads price, discount, currency and the rest.
                int couponType = itemJson.optInt("couponType", 0);

                switch (couponType) {
                    // For each known type, a missing "productDiscount" object leaves the discount
                    // fields at their defaults.
                    case ICouponsFeedItemData.COUPON_TYPE_DISCOUNT: {
                        parsedItem.mType = ICouponsFeedItemData.COUPON_TYPE_DISCOUNT;
                        parsedItem.mDiscountOfferType = discountJson.optInt("offerType", 0);
                        parsedItem.mPrice = discountJson.optDouble("price", 0.0);
                        parsedItem.mIconImage = ParseUtils.getStringValueNotNull(discountJson, "imageUrl");
                        // No fallback is given, so a missing discountType becomes 0, which equals
                        // COUPON_DISCOUNT_TYPE_PERCENT.
                        parsedItem.mDiscountType = discountJson.optInt("discountType");
                        parsedItem.mCurrencySymbol = ParseUtils.getStringValueNotNull(discountJson, "currencySymbol");
                        parsedItem.mDiscount = discountJson.optDouble("discount", 0.0);
                        parsedItem.mCurrency = ParseUtils.getStringValueNotNull(discountJson, "currency");
                        break;
                    }
                    case ICouponsFeedItemData.COUPON_TYPE_CUSTOM_OFFER: {
                        parsedItem.mType = ICouponsFeedItemData.COUPON_TYPE_CUSTOM_OFFER;
                        // This imageUrl comes from productDiscount and is kept apart from the
                        // item's own imageUrl in mImage.
                        parsedItem.mIconImage = ParseUtils.getStringValueNotNull(discountJson, "imageUrl");
                        break;
                    }
                    case ICouponsFeedItemData.COUPON_TYPE_BUY_AND_GET: {
                        parsedItem.mType = ICouponsFeedItemData.COUPON_TYPE_BUY_AND_GET;
                        parsedItem.mOfferTitle = ParseUtils.getStringValueNotNull(discountJson, "offerTitle");
                        break;
                    }
                }

                JSONObject validityObject = itemJson.optJSONObject("validity");
                if (validityObject != null) {
                    // Both default to 0 when absent, and also stay 0 when there is no validity
                    // object.
                    parsedItem.mValidFrom = validityObject.optInt("validFrom", 0);
                    parsedItem.mValidUntil = validityObject.optInt("validUntil", 0);
                    JSONArray hours = validityObject.optJSONArray(CouponsFeedItemDataImpl.CouponsDates.HOURS_KEY);
                    // Opening dates exist only when "hours" is an array, and alwaysOpen is read
                    // only then. A validity object with alwaysOpen true but no hours therefore
                    // leaves getOpeningDates returning null.
                    if (hours != null) {
                        parsedItem.mCouponsDates = new CouponsFeedItemDataImpl.CouponsDates(hours);
                        parsedItem.mCouponsDates.mAlwaysOpen = validityObject.optBoolean(CouponsFeedItemDataImpl.CouponsDates.ALWAYS_OPEN_KEY, false);
                    }
                }
            }

            return parsedItem;
        }

        /**
         * Plain holder whose private fields parseItem assigns directly. The getters return the
         * stored values as they are, and lists are handed out without copying.
         */
        private static class CouponsFeedItemDataImpl implements ICouponsFeedItemData{

            /**
             * Opening hours built from the "hours" array; parseItem sets the alwaysOpen flag from
             * the same validity object.
             */
            private static class CouponsDates implements ICouponsOpeningDates {
                private static final String ALWAYS_OPEN_KEY = "alwaysOpen";
                private static final String HOURS_KEY = "hours";

                private List<ICouponsOpeningHours> mOpeningHours;
                private boolean mAlwaysOpen;

                /**
                 * A null array leaves mOpeningHours null, although parseItem only passes non-null
                 * arrays. mAlwaysOpen is not set here; parseItem assigns it right after
                 * construction.
                 */
                public CouponsDates(JSONArray jsonArray) {

                    if (jsonArray != null) {
                        mOpeningHours = new LinkedList<ICouponsOpeningHours>();
                        int itemsCount = jsonArray.length();
                        for (int i = 0; i < itemsCount; ++i) {
                            // One OpeningHoursImpl per array element, in array order.
                            mOpeningHours.add(new OpeningHoursImpl(jsonArray.optJSONObject(i)));
                        }
                    }
                }

                @Override
                public boolean isAlwaysOpen() {
                    return mAlwaysOpen;
                }

                @Override
                public List<ICouponsOpeningHours> getOpeningHours() {
                    return mOpeningHours;
                }

                private static class OpeningHoursImpl implements ICouponsOpeningHours {
                    private static final String DAYS_KEY = "days";
                    private static final String START_HOUR_KEY = "startHour";
                    private static final String END_HOUR_KEY = "endHour";

                    private List<Integer> mDays;
                    private String mStartHour;
                    private String mEndHour;

                    public OpeningHoursImpl(JSONObject jsonObject) {
                        // days stays null when "days" is missing; each element is read with
                        // optInt, so a non-numeric entry becomes 0.
                        JSONArray days = jsonObject.optJSONArray(DAYS_KEY);
                        if (days != null) {
                            mDays = new LinkedList<Integer>();
                            int size = days.length();
                            for (int i = 0; i < size; ++i) {
                                mDays.add(days.optInt(i));
                            }
                        }
                        // Hours are kept as strings and are not parsed or checked for order.
                        mStartHour = ParseUtils.getStringValueNotNull(jsonObject,START_HOUR_KEY);
                        mEndHour = ParseUtils.getStringValueNotNull(jsonObject,END_HOUR_KEY);
                    }

                    @Override
                    public List<Integer> getDays() {
                        return mDays;
                    }

                    @Override
                    public String getStartHour() {
                        return mStartHour;
                    }

                    @Override
                    public String getEndHour() {
                        return mEndHour;
                    }
                }
            }

            private String mId;
            private String mTitle;
            private String mImage;
            private String mDescription;
            private String mDisclaimer;
            private String mUrl;
            /**
             * Copied straight from validity.validFrom and validUntil; nothing here interprets
             * their unit.
             */
            private int mValidFrom;
            private int mValidUntil;
            private CouponsDates mCouponsDates;
            private String mDealDetails;
            private boolean mClaim;
            private SocialInfo mShareInfo;

            //discount
            private int mType;
            /**
             * Filled only for COUPON_TYPE_DISCOUNT; mDiscountType says whether it is read as a
             * percent or as money.
             */
            private double mDiscount;
            private int mDiscountType;
            private String mCurrencySymbol;
            private String mCurrency;

            //custom image
            private String mIconImage;

            //offer
            private int mDiscountOfferType;
            private String mOfferTitle;

            /**
             * Read only for COUPON_TYPE_DISCOUNT, like mDiscountOfferType; for any other type it
             * stays 0.0.
             */
            private double mPrice;

            @Override
            public String getId() {
                return mId;
            }

            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public String getCouponImage() {
                return mImage;
            }

            @Override
            public String getCouponDescription() {
                return mDescription;
            }

            @Override
            public String getCouponDisclaimer() {
                return mDisclaimer;
            }

            @Override
            public int getValidFrom() {
                return mValidFrom;
            }

            @Override
            public int getValidUntil() {
                return mValidUntil;
            }

            @Override
            public ICouponsOpeningDates getOpeningDates() {
                // Null unless the item's validity object had an "hours" array.
                return mCouponsDates;
            }

            @Override
            public String getDealDetails() {
                return mDealDetails;
            }

            @Override
            public String getUrl() {
                return mUrl;
            }

            /**
             * Returns one of the COUPON_TYPE_ constants, or 0 when couponType was absent or
             * matched none of them.
             */
            @Override
            public int getType() {
                return mType;
            }

            @Override
            public boolean getClaim() {
                return mClaim;
            }

            @Override
            public SocialInfo getShareInfo() {
                return mShareInfo;
            }

            @Override
            public String getOfferTitle() {
                return mOfferTitle;
            }

            @Override
            public int getDiscountOfferType() {
                return mDiscountOfferType;
            }

            @Override
            public double getPrice() {
                return mPrice;
            }

            @Override
            public double getDiscount() {
                return mDiscount;
            }

            @Override
            public String getIconImage() {
                return mIconImage;
            }

            @Override
            public String getCurrencySymbol() {
                return mCurrencySymbol;
            }

            @Override
            public String getCurrency() {
                return mCurrency;
            }

            @Override
            public int getDiscountType() {
                return mDiscountType;
            }
        }
    }
}
