package com.zalnovio.app.core.services.override;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.stubs.StubRouting;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Twitter and Facebook executors, reached through IServices as PageFeedImpl calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialExecutorsTest {

    @Before
    public void setUp() throws Exception {
        // Routing is set up before the services are registered and the map is loaded.
        StubRouting.routeGraphAndTwitterTo(18087);
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    /** The answer, or {"failed":reason}. */
    private JSONObject run(String service, String params) throws Exception {
        // Defaults to HIT_AND_RUN_SILENT with no override URL.
        return run(service, params, IServices.ExecType.HIT_AND_RUN_SILENT, null);
    }

    private JSONObject run(String service, String params, IServices.ExecType execType, String overrideUrl)
            throws Exception {
        JSONObject[] outcome = new JSONObject[1];
        Injector.getInstance().inject(IServices.class).executeService(service, new JSONObject(params),
                new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                        outcome[0] = result;
                    }

                    @Override
                    public void fail(String errorMsg) {
                        outcome[0] = new JSONObject(Collections.singletonMap("failed", errorMsg));
                    }
                }, null, execType, overrideUrl);
        TestBackend.await(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void twitterQueryGivesLinkedTweetsAndRefusalFails() throws Exception {
        // The executor wraps hashtags, mentions and URLs in anchors. The hashtag links to
        // "#pasta", the mention to "@chefana" and a URL to itself. formattedDatetime is relative,
        // and icon is the user's avatar.
        JSONObject result = run("CMS_TWITTER_QUERY_GET", "{\"query\":\"pasta\",\"skip\":0,\"take\":25}");
        assertTrue(result.getBoolean("success"));
        JSONArray tweets = result.getJSONArray("tweets");
        assertEquals(2, tweets.length());
        assertEquals("Fresh <a href=\"#pasta\">#pasta</a> class tonight with <a href=\"@chefana\">@chefana</a> "
                + "<a href=\"https://kitchen.example/pasta\">https://kitchen.example/pasta</a>",
                tweets.getJSONObject(0).getString("formattedDescription"));
        assertTrue(tweets.getJSONObject(0).getString("formattedDatetime").endsWith(" ago"));
        assertEquals("https://media.example/avatars/kitchenclub.png", tweets.getJSONObject(0).getString("icon"));

        // A blank query fails with the reason "Failed".
        assertEquals("Failed", run("CMS_TWITTER_QUERY_GET", "{\"query\":\" \"}").getString("failed"));

        // A tweet's own text is shown as text, not as markup.
        TestBackend.serve("{\"tweets\":[{\"id\":1,\"user\":\"ana\",\"created_at\":\"Mon Jan 05 10:00:00 +0000 2026\","
                + "\"text\":\"Salt & pepper <3 #pasta\"}]}");
        // "&" and "<" in the tweet come out as &amp; and &lt;, while the hashtag still becomes a
        // link.
        assertEquals("Salt &amp; pepper &lt;3 <a href=\"#pasta\">#pasta</a>", run("CMS_TWITTER_QUERY_GET",
                "{\"query\":\"pasta\"}").getJSONArray("tweets").getJSONObject(0).getString("formattedDescription"));
    }

    @Test
    public void facebookPageWithPostsCommentsAndLikes() throws Exception {
        // extraInfo is a JSON string nested inside the parameters, and it asks for posts.
        JSONObject page = run("CMS_FACEBOOK_DATA_GET",
                "{\"pageName\":\"kitchenclub\",\"skip\":0,\"take\":25,\"extraInfo\":\"{\\\"type\\\":\\\"posts\\\"}\"}")
                .getJSONObject("result");
        assertEquals("2001", page.getString("id"));
        assertEquals("Kitchen Club", page.getString("name"));
        assertEquals(1520, page.getInt("likes"));
        assertTrue(page.getString("picture").startsWith("https://graph.facebook.com/2001/picture"));
        JSONArray posts = page.getJSONArray("data");
        assertEquals(2, posts.length());
        JSONObject first = posts.getJSONObject(0);
        assertEquals("Pasta class tonight at 7.", first.getString("message"));
        assertEquals(3, first.getInt("likesCount"));
        assertTrue(first.getBoolean("likesPlusSign"));
        assertEquals(2, first.getInt("commentCount"));
        assertEquals(false, first.getBoolean("commentsPlusSign"));
        assertEquals("Kitchen Club added 3 new photos.", posts.getJSONObject(1).getString("message"));

        // take 1 limits data to one comment, while total_comments_count still reports 2.
        JSONObject comments = run("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"2001_1\",\"take\":1}").getJSONObject("result");
        assertEquals(2, comments.getInt("total_comments_count"));
        assertEquals("See you there!", comments.getJSONArray("data").getJSONObject(0).getString("message"));
        assertEquals(5, run("CMS_FACEBOOK_LIKES_GET", "{\"postId\":\"2001_1\"}").getJSONObject("result")
                .getInt("total_likes_count"));

        // An unknown page name fails.
        assertTrue(run("CMS_FACEBOOK_DATA_GET", "{\"pageName\":\"nosuchpage\"}").has("failed"));

        // A comment with no "from" fails the comments instead of never answering.
        TestBackend.serve("{\"facebook\":{\"kitchenclub\":{\"id\":\"2001\",\"name\":\"Kitchen Club\",\"posts\":[{\"id\":\"2001_1\","
                + "\"comments\":[{\"message\":\"Hi\",\"created_time\":\"2026-01-05T10:20:00+0000\"}]}]}}}");
        assertTrue(run("CMS_FACEBOOK_COMMENTS_GET", "{\"postId\":\"2001_1\"}").has("failed"));
    }

    @Test
    public void facebookNextPageIsCachedApartFromTheFirst() throws Exception {
        String params = "{\"pageName\":\"kitchenclub\",\"skip\":0,\"take\":2}";
        // The first page, with take 2, carries a paging.next URL.
        String next = run("CMS_FACEBOOK_DATA_GET", params).getJSONObject("result").getJSONObject("paging").getString("next");
        // As PageFeedImpl asks for the next page, then for the first page again.
        assertEquals("Made this at home after the class", run("CMS_FACEBOOK_DATA_GET", params, IServices.ExecType.FORCE_NETWORK,
                next).getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("message"));
        // Asking again for the first page returns its own posts, which shows the next page was not
        // stored under the first page's cache entry.
        assertEquals("Pasta class tonight at 7.", run("CMS_FACEBOOK_DATA_GET", params).getJSONObject("result")
                .getJSONArray("data").getJSONObject(0).getString("message"));
    }
}
