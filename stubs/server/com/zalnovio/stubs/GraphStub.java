package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Facebook Graph API, not part of the app; BackendStub starts it on its port,
 * answering every path its other services do not take (StubRouting sends the app's
 * https://graph.facebook.com calls here). Computed from the data file's "facebook" key:
 * pageName → {"id","name","category","likes","posts":[...]}, where a stored post holds the Graph
 * post fields plus "from" (a visitor's name; absent for the page's own posts), "likes" (names) and
 * "comments" ({"from","message","created_time"}; "from" may be left out).
 * <p>
 * Paths: {@code /<page>} (page info), {@code /<page>/posts} (the page's own posts),
 * {@code /<page>/feed} (all), {@code /<post>/comments}, {@code /<post>/likes}, {@code /me}; with an
 * access_token (its user named after it) POST and DELETE {@code /<post>/likes} like and unlike, POST
 * {@code /<post>/comments} with a message comments; lists honour
 * limit/offset with paging.next, {@code summary=true} adds summary.total_count. A post shows at most
 * {@value #INLINE} likes and comments, with paging.next when it has more. Anything else: HTTP 404
 * with an "error" object.
 */
final class GraphStub {

    private static final String GRAPH = "https://graph.facebook.com";
    private static final int INLINE = 3;

    private GraphStub() {
    }

    static void install(HttpServer server, JSONObject data) {
        server.createContext("/", exchange -> {
            try {
                JSONObject answer = answer(data.optJSONObject("facebook"), exchange);
                if (answer == null) {
                    answer = new JSONObject().put("error", new JSONObject(Map.of("type", "GraphMethodException",
                            "code", 100, "message", "Unknown object or edge " + exchange.getRequestURI().getPath())));
                    BackendStub.reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, answer);
                } else {
                    BackendStub.reply(exchange, HttpURLConnection.HTTP_OK, answer);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JSONObject answer(JSONObject pages, HttpExchange exchange) throws JSONException, IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = BackendStub.parseQuery(exchange.getRequestURI().getRawQuery());
        params.putAll(BackendStub.parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String[] parts = path.substring(1).split("/");
        String token = params.get("access_token");
        // Any token is accepted and names a made-up user, so two tokens can name the same user;
        // Graph rejects tokens it did not issue.
        String user = token == null ? null : "User " + Math.abs(token.hashCode() % 10000);
        if (parts.length == 1 && parts[0].equals("me") && user != null) {
            return person(user);
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            JSONObject post = parts.length == 2 && user != null ? findPost(pages, parts[0]) : null;
            return post == null ? null : write(post, parts[1], exchange.getRequestMethod(), user, params.get("message"));
        }
        // Page, post, like and comment reads need no access token here, while Graph refuses them
        // without one.
        JSONObject page = pages == null ? null : pages.optJSONObject(parts[0]);
        if (page != null && parts.length == 1) {
            return new JSONObject().put("id", page.get("id")).put("name", page.get("name"))
                    .put("category", page.optString("category")).put("likes", page.optInt("likes"));
        }
        if (page != null && parts.length == 2 && (parts[1].equals("posts") || parts[1].equals("feed"))) {
            JSONArray posts = new JSONArray();
            JSONArray stored = page.getJSONArray("posts");
            for (int i = 0; i < stored.length(); i++) {
                if (parts[1].equals("feed") || !stored.getJSONObject(i).has("from")) {
                    posts.put(post(page, stored.getJSONObject(i)));
                }
            }
            return list(posts, path, params);
        }
        JSONObject post = parts.length == 2 ? findPost(pages, parts[0]) : null;
        if (post == null) {
            return null;
        }
        JSONArray all = parts[1].equals("likes") ? likes(post) : parts[1].equals("comments") ? comments(post) : null;
        if (all == null) {
            return null;
        }
        JSONObject answer = list(all, path, params);
        return "true".equals(params.get("summary"))
                ? answer.put("summary", new JSONObject().put("total_count", all.length())) : answer;
    }

    /** The user's like (POST) or unlike (DELETE) of the post, or the user's comment (POST with a message). */
    private static JSONObject write(JSONObject post, String edge, String method, String user, String message)
            throws JSONException {
        if (edge.equals("likes")) {
            JSONArray names = post.optJSONArray("likes");
            if (names == null) {
                post.put("likes", names = new JSONArray());
            }
            for (int i = names.length() - 1; i >= 0; i--) {
                if (user.equals(names.getString(i))) {
                    names.remove(i);
                }
            }
            if (method.equals("POST")) {
                names.put(user);
            }
            return new JSONObject().put("success", true);
        }
        if (!edge.equals("comments") || !method.equals("POST") || message == null) {
            return null;
        }
        JSONArray comments = post.optJSONArray("comments");
        if (comments == null) {
            post.put("comments", comments = new JSONArray());
        }
        comments.put(new JSONObject().put("from", user).put("message", message)
                .put("created_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date())));
        return new JSONObject().put("id", post.getString("id") + "_" + comments.length());
    }

    private static JSONObject findPost(JSONObject pages, String id) throws JSONException {
        for (Iterator<String> names = pages == null ? null : pages.keys(); names != null && names.hasNext(); ) {
            JSONArray posts = pages.getJSONObject(names.next()).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                if (id.equals(posts.getJSONObject(i).getString("id"))) {
                    return posts.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The stored post as Graph gives it: "from" an object, likes and comments inlined. */
    private static JSONObject post(JSONObject page, JSONObject stored) throws JSONException {
        JSONObject post = new JSONObject(stored.toString());
        post.remove("likes");
        post.remove("comments");
        post.put("from", stored.has("from") ? person(stored.getString("from"))
                : person(page.getString("name")).put("id", page.get("id")).put("category", page.optString("category")));
        String path = "/" + stored.getString("id") + "/";
        Map<String, String> inline = Map.of("limit", String.valueOf(INLINE));
        if (likes(stored).length() > 0) {
            post.put("likes", list(likes(stored), path + "likes", inline));
        }
        if (comments(stored).length() > 0) {
            post.put("comments", list(comments(stored), path + "comments", inline));
        }
        return post;
    }

    private static JSONArray likes(JSONObject post) throws JSONException {
        JSONArray names = post.optJSONArray("likes");
        JSONArray likes = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++) {
            likes.put(person(names.getString(i)));
        }
        return likes;
    }

    private static JSONArray comments(JSONObject post) throws JSONException {
        JSONArray stored = post.optJSONArray("comments");
        JSONArray comments = new JSONArray();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject comment = stored.getJSONObject(i);
            comments.put(new JSONObject().put("id", post.getString("id") + "_" + (i + 1))
                    .put("from", comment.has("from") ? person(comment.getString("from")) : null).put("message", comment.getString("message"))
                    .put("created_time", comment.getString("created_time")));
        }
        return comments;
    }

    private static JSONObject person(String name) throws JSONException {
        return new JSONObject().put("id", String.valueOf(Math.abs(name.hashCode()))).put("name", name);
    }

    /** {"data":[the limit/offset slice]} with paging.next while items remain. */
    private static JSONObject list(JSONArray all, String path, Map<String, String> params) throws JSONException {
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            data.put(all.get(i));
        }
        JSONObject answer = new JSONObject().put("data", data);
        // Only paging.next is given here; Graph also gives paging.previous when earlier items
        // exist.
        if (offset + limit < all.length()) {
            StringBuilder next = new StringBuilder(GRAPH + path + "?offset=" + (offset + limit));
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getKey().equals("offset")) {
                    next.append('&').append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                }
            }
            answer.put("paging", new JSONObject().put("next", next.toString()));
        }
        return answer;
    }
}
