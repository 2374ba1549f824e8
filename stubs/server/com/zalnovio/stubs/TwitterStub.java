package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Twitter search API, not part of the app; BackendStub starts it on its port.
 * It answers {@code /1.1/search/tweets.json?q=...} (the path twitter4j's search() calls below its
 * REST base URL) with the stored tweets of the data file's "tweets" key whose text contains the
 * query (any case), in the JSON shape twitter4j reads: "statuses" with user and URL entities, and
 * "search_metadata". A blank query is refused with HTTP 400 and an "errors" list.
 * <p>
 * A stored tweet: {"id", "created_at" (e.g. "Mon Jan 05 10:00:00 +0000 2026"), "text", "user",
 * "name", "image"}.
 */
final class TwitterStub {

    private static final Pattern URL = Pattern.compile("https?://\\S+");

    private TwitterStub() {
    }

    static void install(HttpServer server, JSONObject data) {
        server.createContext("/1.1/search/tweets.json", exchange -> {
            String query = BackendStub.parseQuery(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "").trim();
            try {
                if (query.isEmpty()) {
                    JSONObject error = new JSONObject(Map.of("code", 25, "message", "The query is missing."));
                    BackendStub.reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("errors", new JSONArray().put(error)));
                } else {
                    BackendStub.reply(exchange, HttpURLConnection.HTTP_OK, search(data.optJSONArray("tweets"), query));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JSONObject search(JSONArray tweets, String query) throws JSONException {
        JSONArray statuses = new JSONArray();
        for (int i = 0; tweets != null && i < tweets.length(); i++) {
            JSONObject tweet = tweets.getJSONObject(i);
            String text = tweet.getString("text");
            // A plain substring match on the text, unlike Twitter's search, which also reads
            // operators such as from: and OR.
            if (!text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                continue;
            }
            JSONArray urls = new JSONArray();
            Matcher url = URL.matcher(text);
            while (url.find()) {
                urls.put(new JSONObject().put("url", url.group()).put("expanded_url", url.group())
                        .put("display_url", url.group().replaceFirst("https?://", ""))
                        .put("indices", new JSONArray().put(url.start()).put(url.end())));
            }
            JSONObject user = new JSONObject().put("id", Math.abs(tweet.getString("user").hashCode()))
                    .put("screen_name", tweet.getString("user")).put("name", tweet.optString("name"))
                    .put("profile_image_url", tweet.optString("image"));
            statuses.put(new JSONObject().put("id", tweet.getLong("id")).put("created_at", tweet.getString("created_at"))
                    .put("text", text).put("user", user).put("entities", new JSONObject().put("urls", urls)));
        }
        // The timing and ids are fixed and there is no next_results, so every match comes in one
        // reply.
        JSONObject metadata = new JSONObject().put("query", query).put("count", statuses.length())
                .put("completed_in", 0.01).put("max_id", 0).put("since_id", 0);
        return new JSONObject().put("statuses", statuses).put("search_metadata", metadata);
    }
}
