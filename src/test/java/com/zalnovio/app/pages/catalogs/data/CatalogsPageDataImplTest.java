package com.zalnovio.app.pages.catalogs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogHeader;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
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
public class CatalogsPageDataImplTest {

    static final String PAGE = "{\"id\":\"p3\",\"type\":\"catalogs\",\"label\":\"Shop\",\"meta\":{\"items\":["
            + "{\"id\":\"f1\",\"title\":\"Garden\",\"params\":{\"catalogId\":\"garden\"}}]}}";

    private CatalogsPageDataImpl mPage;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mPage = new CatalogsPageDataImpl(new JSONObject(PAGE));
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private static List<String> load(ICatalogsFeedData feed) throws Exception {
        final List<String> names = new ArrayList<>();
        final boolean[] done = new boolean[1];
        feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<ICatalogHeader, ICatalogsFeedItemData>() {
            @Override
            public void getFeedItemsResult(ICatalogHeader header, List<ICatalogsFeedItemData> items, boolean hasMore) {
                for (ICatalogsFeedItemData item : items) {
                    names.add(item.getName());
                }
                done[0] = true;
            }
        });
        TestBackend.await(() -> done[0]);
        return names;
    }

    @Test
    public void loadsTheCatalogsHeaderAndEntries() throws Exception {
        ICatalogsFeedData feed = mPage.getContent(0);
        assertEquals(List.of("Tools", "Watering can", "Garden gloves", "Plants", "Terracotta pot", "Seed catalogue"), load(feed));
        assertEquals("Garden shop", feed.getHeader().getName());
        assertFalse(feed.getFeedItem(0).isItem());
        ICatalogsFeedItemData can = feed.getFeedItem(1);
        assertTrue(can.isItem());
        assertEquals(24.99, can.getPriceValue(), 0);
        assertEquals("https://media.example/catalog/can1.jpg", can.getMainImage());
        assertEquals("https://media.example/catalog/can3.jpg", can.getMain3Image());
        assertTrue(Double.isNaN(feed.getFeedItem(5).getPriceValue()));
        assertEquals("", feed.getFeedItem(5).getStoreLink());
    }

    @Test
    public void searchFeedHoldsOnlyTheMatchingEntries() throws Exception {
        ICatalogsFeedData search = new CatalogsPageDataImpl(mPage, mPage.getContent(0), "POT").getContent(0);
        assertEquals(List.of("Plants", "Potted basil", "Terracotta pot"), load(search));
        assertEquals("Garden shop", search.getHeader().getName());
        assertEquals(List.of(), load(new CatalogsPageDataImpl(mPage, mPage.getContent(0), "piano").getContent(0)));
    }
}
