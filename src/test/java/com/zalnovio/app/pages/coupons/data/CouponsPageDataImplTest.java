/*
 * Exercises CouponsPageDataImpl's feeds directly against the stub backend, with no views involved.
 * load passes a Result callback to the initial or next-page request and polls its done flag until
 * the answer arrives. The page JSON has two feeds, picked by index in getContent: "spring" with
 * list params and "No list" without any. Tests check paging of 25 then 7 items, answers from
 * memory once the backend is gone, parsing of each coupon type, a coupon missing its discount
 * block, and a feed that cannot load.
 */
package com.zalnovio.app.pages.coupons.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsFeedData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsFeedItemData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsOpeningHours;
import com.zalnovio.app.pages.data.IPageData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouponsPageDataImplTest {

    private static final String PAGE = "{\"id\":\"p1\",\"type\":\"coupons\",\"label\":\"Coupons\",\"meta\":{\"items\":["
            + "{\"id\":\"f1\",\"title\":\"Spring\",\"params\":{\"listId\":\"spring\",\"type\":\"store\"}},"
            + "{\"id\":\"f2\",\"title\":\"No list\"}]}}";

    /** What a page feed callback received. */
    static class Result<H, I> implements IPageData.IPageFeedData.IPageFeedCallback<H, I> {
        boolean done;
        List<I> items;
        boolean hasMore;

        @Override
        public void getFeedItemsResult(H header, List<I> itemsList, boolean more) {
            done = true;
            items = itemsList;
            hasMore = more;
        }
    }

    private ICouponsFeedData mFeed;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // Index 0 is the "spring" feed with list params; refusedLoadReportsNoItemsAndNoMore swaps
        // in index 1.
        mFeed = new CouponsPageDataImpl(new JSONObject(PAGE)).getContent(0);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private Result<Void, ICouponsFeedItemData> load(boolean next) throws Exception {
        Result<Void, ICouponsFeedItemData> result = new Result<Void, ICouponsFeedItemData>();
        // The next-page request continues after the items already loaded, so load(true) only makes
        // sense after load(false).
        if (next) {
            mFeed.getFeedNextItems(result);
        } else {
            mFeed.getFeedInitialItems(result);
        }
        TestBackend.await(() -> result.done);
        return result;
    }

    @Test
    public void loadsPageByPageThenAnswersFromMemory() throws Exception {
        Result<Void, ICouponsFeedItemData> first = load(false);
        assertEquals(25, first.items.size());
        assertTrue(first.hasMore);

        Result<Void, ICouponsFeedItemData> next = load(true);
        // 25 on the first page plus 7 on the second makes 32 items, the last with id "c32".
        assertEquals(7, next.items.size());
        assertFalse(next.hasMore);
        assertEquals(32, mFeed.getFeedItemsCount());
        assertEquals("c32", mFeed.getFeedItem(31).getId());

        // With the backend stopped, the initial request is answered from the items kept in memory,
        // and the callback runs before getFeedInitialItems returns, which is why no await is used.
        TestBackend.stop();
        Result<Void, ICouponsFeedItemData> again = new Result<Void, ICouponsFeedItemData>();
        mFeed.getFeedInitialItems(again);
        assertTrue(again.done);
        assertEquals(32, again.items.size());
    }

    @Test
    public void parsesEachCouponType() throws Exception {
        List<ICouponsFeedItemData> items = load(false).items;

        ICouponsFeedItemData percent = items.get(0);
        assertEquals(ICouponsFeedItemData.COUPON_TYPE_DISCOUNT, percent.getType());
        assertEquals(ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT, percent.getDiscountType());
        assertEquals(10.0, percent.getDiscount(), 0);
        assertEquals(10.0, percent.getPrice(), 0);
        assertEquals(ICouponsFeedItemData.COUPON_OFFER_TYPE_DISCOUNT, percent.getDiscountOfferType());
        assertEquals("EUR", percent.getCurrency());
        assertEquals(1798761600, percent.getValidUntil());
        assertEquals("While stocks last.", percent.getCouponDisclaimer());
        assertEquals("Bakery deal 1", percent.getShareInfo().getTitle());
        ICouponsOpeningHours weekdays = percent.getOpeningDates().getOpeningHours().get(0);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), weekdays.getDays());
        assertEquals("09:00", weekdays.getStartHour());
        assertEquals("18:00", weekdays.getEndHour());

        assertEquals(ICouponsFeedItemData.COUPON_TYPE_CUSTOM_OFFER, items.get(1).getType());
        // A custom offer without an icon gives an empty string rather than null, and a coupon
        // without opening dates gives null.
        assertEquals("", items.get(1).getIconImage());
        assertNull(items.get(1).getOpeningDates());
        assertEquals(ICouponsFeedItemData.COUPON_TYPE_BUY_AND_GET, items.get(2).getType());
        assertEquals("Buy 3, get one free", items.get(2).getOfferTitle());
        assertEquals(ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY, items.get(3).getDiscountType());
        assertEquals(5.0, items.get(3).getDiscount(), 0);
    }

    @Test
    public void aDiscountCouponWithoutItsDiscountKeepsTheFeed() throws Exception {
        // c4 without its "productDiscount"
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8);
        // Drops c4's whole productDiscount block, including its trailing comma so the JSON stays
        // valid.
        TestBackend.serve(data.replace("\"productDiscount\":{\"offerType\":1,\"price\":14.5,\"discountType\":1,\"discount\":5,"
                + "\"currency\":\"EUR\",\"currencySymbol\":\"€\"},", ""));
        List<ICouponsFeedItemData> items = load(false).items;
        assertEquals(25, items.size());
        // c4 still parses as a discount coupon with price 0, and the coupons after it keep their
        // places, as "Cinema deal 5" at index 4 shows.
        assertEquals(ICouponsFeedItemData.COUPON_TYPE_DISCOUNT, items.get(3).getType());
        assertEquals(0.0, items.get(3).getPrice(), 0);
        assertEquals("Cinema deal 5", items.get(4).getTitle());
    }

    @Test
    public void refusedLoadReportsNoItemsAndNoMore() throws Exception {
        // The "No list" feed has no params; its load calls back with null items and no more pages,
        // and the feed reports missing data.
        mFeed = new CouponsPageDataImpl(new JSONObject(PAGE)).getContent(1);
        Result<Void, ICouponsFeedItemData> result = load(false);
        assertNull(result.items);
        assertFalse(result.hasMore);
        assertTrue(mFeed.isMissingData());
    }
}
