/*
 * Builds loyalty-card page data from page JSON. buildContentData turns each feed JSON into a feed.
 * The feed sends its list id under the service key CMS_LOYALTY_CARDS_GET, and its response handler
 * turns the result's items array into card objects. Each card keeps its slots in JSON order and
 * stores only its stamp count in the preferences, under a prefix plus the card id. The count
 * therefore outlives the card objects and is shared by all cards with the same id. stamp and
 * getStampedCount both work through that stored value, capped at the slot total.
 */
package com.zalnovio.app.pages.loyaltycards.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data for a loyalty cards page: each content is a feed of cards from the
 * CMS_LOYALTY_CARDS_GET service. Stamps are kept on the device, per card id.
 */
public class LoyaltyCardsPageDataImpl extends PageDataImpl<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> implements ILoyaltyCardsPageData {

    public LoyaltyCardsPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
    }

    @Override
    protected ILoyaltyCardsFeedData buildContentData(JSONObject feedJson) {
        // A null feed JSON yields a null feed rather than an empty one.
        return feedJson == null ? null : new LoyaltyCardsFeedDataImpl(feedJson);
    }

    /** One feed of cards: sends the feed's list id to the service and parses the cards. */
    private static class LoyaltyCardsFeedDataImpl extends PageFeedImpl<Void, ILoyaltyCardsFeedItemData> implements ILoyaltyCardsFeedData {

        private static final String SERVICE_NAME = "CMS_LOYALTY_CARDS_GET";
        private static final String PARAM_LIST_ID = "listId";

        private final String mListId;

        public LoyaltyCardsFeedDataImpl(JSONObject feedJson) {
            super(feedJson);
            JSONObject params = feedJson.optJSONObject("params");
            // Without a params object, or without a listId in it, mListId is null. In that case
            // putParams' put with a null value leaves listId out of the request.
            mListId = params == null ? null : ParseUtils.getStringValueNotNull(params, PARAM_LIST_ID, null);
        }

        @Override
        protected String getServiceMapKey() {
            return SERVICE_NAME;
        }

        @Override
        protected void putParams(JSONObject params) throws JSONException {
            params.put(PARAM_LIST_ID, mListId);
        }

        @Override
        public IResponseHandler<Void, ILoyaltyCardsFeedItemData> getResponseHandler() {
            return new IResponseHandler<Void, ILoyaltyCardsFeedItemData>() {
                @Override
                protected Pair<Void, List<ILoyaltyCardsFeedItemData>> parseResult(JSONObject result, Void previousHeader) {
                    // items stays null when the result has no items array, so the handler then
                    // reports null rather than an empty list; an empty array gives an empty list.
                    List<ILoyaltyCardsFeedItemData> items = null;
                    JSONArray itemsJson = result.optJSONArray("items");
                    if (itemsJson != null) {
                        items = new ArrayList<ILoyaltyCardsFeedItemData>();
                        for (int i = 0; i < itemsJson.length(); ++i) {
                            JSONObject card = itemsJson.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, so the card list can
                            // be shorter than the array.
                            if (card != null) {
                                items.add(new LoyaltyCardFeedItemDataImpl(card));
                            }
                        }
                    }
                    // The header half of the pair is always null because this feed's header type
                    // is Void.
                    return new Pair<Void, List<ILoyaltyCardsFeedItemData>>(null, items);
                }
            };
        }
    }

    /**
     * One card. The stamped count is read from, and saved to, the preferences under the card id.
     */
    public static class LoyaltyCardFeedItemDataImpl implements ILoyaltyCardsFeedItemData {

        private static final String STAMPS_PREF_PREFIX = "loyalty_stamps_";

        public static class LoyaltyCardsFeedItemSlot implements ILoyaltyCardsFeedItemSlot {
            private final String mType;
            private final String mFreebieName;

            LoyaltyCardsFeedItemSlot(JSONObject slotJson) {
                // A slot without a type counts as a plain punch.
                mType = ParseUtils.getStringValueNotNull(slotJson, "type", SLOT_PUNCH);
                mFreebieName = ParseUtils.getStringValueNotNull(slotJson, "freebieName");
            }

            @Override
            public String getSlotType() {
                return mType;
            }

            @Override
            public String getFreebieName() {
                return mFreebieName;
            }
        }

        private final String mId;
        private final String mTitle;
        private final String mImage;
        private final String mStampCode;
        /**
         * Slots stay in JSON order. The stamped count works as an index into this list: slot i is
         * stamped when i is below the count.
         */
        private final List<ILoyaltyCardsFeedItemSlot> mSlots = new ArrayList<ILoyaltyCardsFeedItemSlot>();

        LoyaltyCardFeedItemDataImpl(JSONObject cardJson) {
            // mId forms the preference key, so cards with the same id share one stamp count.
            mId = ParseUtils.getStringValueNotNull(cardJson, "id");
            mTitle = ParseUtils.getStringValueNotNull(cardJson, "title");
            mImage = ParseUtils.getStringValueNotNull(cardJson, "imageUrl");
            mStampCode = ParseUtils.getStringValueNotNull(cardJson, "stampCode");
            JSONArray slots = cardJson.optJSONArray("slots");
            for (int i = 0; slots != null && i < slots.length(); ++i) {
                JSONObject slot = slots.optJSONObject(i);
                if (slot != null) {
                    mSlots.add(new LoyaltyCardsFeedItemSlot(slot));
                }
            }
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getImage() {
            return mImage;
        }

        @Override
        public List<ILoyaltyCardsFeedItemSlot> getSlotsArray() {
            return mSlots;
        }

        @Override
        public int getStampedCount() {
            // The stored value is capped at the slot count, so a stored 12 on a card with 10 slots
            // reads as 10, and a missing key reads as 0.
            return Math.min(PreferencesWrapper.getIntValue(STAMPS_PREF_PREFIX + mId, 0), mSlots.size());
        }

        @Override
        public ILoyaltyCardsFeedItemSlot getNextSlotToProcess() {
            int stamped = getStampedCount();
            // The count is also the index of the first unstamped slot: 3 stamped of 10 gives the
            // slot at index 3, and 10 of 10 gives null.
            return stamped < mSlots.size() ? mSlots.get(stamped) : null;
        }

        @Override
        public boolean stamp(String code) {
            // Only the typed code is trimmed, and the compare is case-sensitive. A full card
            // returns false here, before anything is saved.
            if (Utils.Strings.isBlankString(code) || !code.trim().equals(mStampCode) || getNextSlotToProcess() == null) {
                return false;
            }
            // The full-card case has already returned, so the value written is at most the slot
            // count.
            PreferencesWrapper.saveInt(STAMPS_PREF_PREFIX + mId, getStampedCount() + 1, true);
            return true;
        }
    }
}
