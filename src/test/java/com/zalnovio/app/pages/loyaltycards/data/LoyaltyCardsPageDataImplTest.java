/*
 * Tests the loyalty cards page data against the TestBackend. page() builds the page JSON for a
 * list id, and load() fetches a feed's first items and blocks until its callback has run. The
 * tests cover several cases: stamping with the right code until the card is full, stamps surviving
 * a fresh load, wrong, empty or null codes being rejected, and a feed whose parser yields nothing
 * going back to Idle. LoyaltyCardsControllerTest also calls page() to build its controllers.
 */
package com.zalnovio.app.pages.loyaltycards.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyCardsPageDataImplTest {

    /** A loyalty page of the given list's cards, as the app JSON holds it. */
    public static JSONObject page(String listId) throws Exception {
        // listId is pasted into the JSON text as it stands, so it must be a plain id with no quote
        // or backslash. The page holds one feed, with id f, whose params carry the listId.
        return new JSONObject("{\"id\":\"lp\",\"type\":\"loyaltycards\",\"label\":\"Cards\",\"meta\":{\"items\":["
                + "{\"id\":\"f\",\"title\":\"Cards\",\"params\":{\"listId\":\"" + listId + "\"}}]}}");
    }

    /** Loads the page's feed from the backend stand-in. */
    static ILoyaltyCardsFeedData load(IPageData<ILoyaltyCardsFeedData> pageData) throws Exception {
        // Index 0 is the only feed that page() declares.
        final ILoyaltyCardsFeedData feed = pageData.getContent(0);
        // A one-element array, because the anonymous callback cannot assign a captured local
        // variable.
        final boolean[] done = new boolean[1];
        feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyCardsFeedItemData>() {
            @Override
            public void getFeedItemsResult(Void header, List<ILoyaltyCardsFeedItemData> items, boolean hasMore) {
                done[0] = true;
            }
        });
        // Returns only after the callback has fired, so the caller can read items straight away
        // with getFeedItem.
        TestBackend.await(() -> done[0]);
        return feed;
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void rightCodeStampsNextSlotAndKeepsIt() throws Exception {
        // Index 1 of the cafe list is the Sandwich card, with five slots and no stamps yet.
        ILoyaltyCardsFeedItemData sandwich = load(new LoyaltyCardsPageDataImpl(page("cafe"))).getFeedItem(1);
        assertEquals("Sandwich", sandwich.getTitle());
        assertEquals(5, sandwich.getSlotsArray().size());
        assertEquals(0, sandwich.getStampedCount());
        // Four right codes each return true. That leaves 4 of 5 stamps, and the remaining slot is
        // the freebie slot.
        for (int i = 0; i < 4; i++) {
            assertTrue(sandwich.stamp("5678"));
        }
        assertEquals(4, sandwich.getStampedCount());
        assertEquals("freebie", sandwich.getNextSlotToProcess().getSlotType());
        assertEquals("a free sandwich", sandwich.getNextSlotToProcess().getFreebieName());

        // A fresh load of the page reads the stamps back from the device
        ILoyaltyCardsFeedItemData reloaded = load(new LoyaltyCardsPageDataImpl(page("cafe"))).getFeedItem(1);
        assertEquals(4, reloaded.getStampedCount());
        // The fifth stamp fills the card. After that there is no next slot (null), a further stamp
        // returns false, and the count stays at 5.
        assertTrue(reloaded.stamp("5678"));
        assertNull(reloaded.getNextSlotToProcess());
        assertFalse(reloaded.stamp("5678"));
        assertEquals(5, reloaded.getStampedCount());
    }

    @Test
    public void feedIsIdleAgainWhenItsAnswerParsesToNothing() throws Exception {
        // A minimal feed that calls the same service key with listId cafe, but whose parseResult
        // returns null. The test needs the callback to fire anyway, and the loading state to go
        // back to Idle afterwards.
        PageFeedImpl<Void, Object> feed = new PageFeedImpl<Void, Object>(new JSONObject("{\"id\":\"f\"}")) {
            @Override
            protected void putParams(JSONObject params) throws JSONException {
                params.put("listId", "cafe");
            }

            @Override
            protected String getServiceMapKey() {
                return "CMS_LOYALTY_CARDS_GET";
            }

            @Override
            public IResponseHandler<Void, Object> getResponseHandler() {
                return new IResponseHandler<Void, Object>() {
                    @Override
                    protected Pair<Void, List<Object>> parseResult(JSONObject result, Void header) {
                        return null;
                    }
                };
            }
        };
        final boolean[] done = new boolean[1];
        // A lambda works here because the feed callback has a single method to implement.
        feed.getFeedInitialItems((header, items, hasMore) -> done[0] = true);
        TestBackend.await(() -> done[0]);
        assertEquals(IPageData.IPageFeedData.LoadingState.Idle, feed.getLoadingState());
    }

    @Test
    public void wrongOrEmptyCodeStampsNothing() throws Exception {
        ILoyaltyCardsFeedData feed = load(new LoyaltyCardsPageDataImpl(page("cafe")));
        ILoyaltyCardsFeedItemData coffee = feed.getFeedItem(0);
        // 5678 belongs to Sandwich, not Coffee. An empty or null code also returns false instead
        // of throwing, and the first slot stays a punch slot.
        assertFalse(coffee.stamp("5678"));
        assertFalse(coffee.stamp(""));
        assertFalse(coffee.stamp(null));
        assertEquals(0, coffee.getStampedCount());
        assertEquals("punch", coffee.getNextSlotToProcess().getSlotType());
        // Another card's stamps are its own
        assertTrue(feed.getFeedItem(1).stamp("5678"));
        assertEquals(0, coffee.getStampedCount());
    }
}
