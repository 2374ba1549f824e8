/*
 * Tests VideoPageDataImpl against the TestBackend, using a page with one channel item. Before any
 * videos load, the channel's getImage answers asynchronously with one thumbnail. Loading the feed
 * then gives a header with eight videos, all eight items, and hasMore false. After that, getImage
 * returns six thumbnails, so its answer depends on what the feed has loaded.
 */
package com.zalnovio.app.pages.video.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoHeader;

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
public class VideoPageDataImplTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void loadsVideosUpToTheTotalAndShowsSixThumbnails() throws Exception {
        IVideoFeedData feed = new VideoPageDataImpl(new JSONObject("{\"id\":\"v\",\"type\":\"video\",\"meta\":{\"items\":"
                + "[{\"id\":\"k\",\"title\":\"Kitchen\",\"params\":{\"url\":\"https://media.example/channel/kitchen\"}}]}}"))
                .getContent(0);
        IChannel channel = feed.getChannel();
        assertEquals("Kitchen", channel.getTitle());
        // One-element holder that the lambda can fill.
        String[][] images = new String[1][];
        channel.getImage(result -> images[0] = result);
        // The first answer comes asynchronously, so the test waits for it.
        TestBackend.await(() -> images[0] != null);
        assertArrayEquals(new String[] {"https://media.example/thumbs/kitchen1.jpg"}, images[0]);

        // Holds header, items and hasMore. hasMore is assigned last, so a non-null value at index
        // 2 signals that the whole result has arrived.
        Object[] loaded = new Object[3];
        feed.getFeedInitialItems(new IPageFeedCallback<IVideoHeader, IVideoFeedItemData>() {
            @Override
            public void getFeedItemsResult(IVideoHeader header, List<IVideoFeedItemData> items, boolean hasMore) {
                loaded[0] = header;
                loaded[1] = items;
                loaded[2] = hasMore;
            }
        });
        TestBackend.await(() -> loaded[2] != null);
        // The total of 8 equals the number of items loaded, which is why hasMore is false.
        assertEquals(8, ((IVideoHeader) loaded[0]).getNumberOfVideos());
        assertEquals(8, ((List<?>) loaded[1]).size());
        assertFalse((Boolean) loaded[2]);
        IVideoFeedItemData second = feed.getFeedItem(1);
        assertEquals("2:12", second.getVideoDuration());
        assertEquals(240, second.getNumberOfViews());

        // No await here: images[0] still holds the earlier one-element array. The length check on
        // the next line passes only if getImage has answered again before it returns. The six
        // thumbnails out of eight end with the sixth video's.
        channel.getImage(result -> images[0] = result);
        assertEquals(6, images[0].length);
        assertEquals("https://media.example/thumbs/kitchen6.jpg", images[0][5]);
    }
}
