package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app's backend, not part of the app. A small HTTP server on localhost that
 * serves the service map ({@code /servicemap}) and each service ({@code /services/<NAME>?...}),
 * computing every answer from a JSON data file. On the same port it starts its siblings, the Twitter
 * search stand-in (TwitterStub), the Graph stand-in (GraphStub) and the LinkedIn stand-in (LinkedInStub).
 * <p>
 * Answers are {"success":true,...}; an unknown service or a missing parameter gets
 * {"success":false,"result":"<why>"}. Lists honour skip/take and add paging.next (a full URL)
 * while items remain. To add a service: one {@link #register} line with its handler; its data
 * goes under its own top-level key of the data file.
 * <p>
 * Run alone: {@code main(port, dataFile)}, e.g. {@code 18087 stubs/data/example.json}.
 */
public final class BackendStub {

    /** Computes a service's answer (the fields besides "success") from the data file. */
    public interface Service {
        JSONObject answer(JSONObject data, Call call) throws JSONException;
    }

    /** Thrown by a service to answer {"success":false,"result":message}. */
    public static class Refusal extends RuntimeException {
        public Refusal(String message) {
            super(message);
        }
    }

    private static final Map<String, Object[]> SERVICES = new LinkedHashMap<String, Object[]>();

    /** The analytics records posted to ANALYTICS_POST since start, each with its appId; tests read them. */
    public static final List<JSONObject> ANALYTICS_RECORDS = Collections.synchronizedList(new ArrayList<JSONObject>());

    static {
        register("CMS_COUPONS_GET", "GET", 300, "listId={listId}&type={type}&skip={skip}&take={take}",
                (data, call) -> {
                    String listId = call.require("listId");
                    String type = call.require("type");
                    JSONArray all = data.optJSONArray("coupons");
                    JSONArray found = new JSONArray();
                    for (int i = 0; all != null && i < all.length(); i++) {
                        JSONObject coupon = all.getJSONObject(i);
                        if (listId.equals(coupon.optString("listId")) && type.equals(coupon.optString("type"))) {
                            found.put(coupon);
                        }
                    }
                    return call.page(found);
                });
        register("CMS_MEDIA_VIDEO_GET", "GET", 600, "url={url}&deviceType={deviceType}&params={params}&skip={skip}&take={take}",
                (data, call) -> {
                    String url = call.require("url");
                    JSONObject videos = data.optJSONObject("videos");
                    JSONArray found = videos == null ? null : videos.optJSONArray(url);
                    if (found == null) {
                        throw new Refusal("no videos at " + url);
                    }
                    return call.page(found).put("total", found.length());
                });
        register("CMS_CATALOGS_GET", "GET", 300, "catalogId={catalogId}&search={search}&skip={skip}&take={take}",
                new CatalogsService());
        register("CMS_LOYALTY_CARDS_GET", "GET", 300, "listId={listId}&skip={skip}&take={take}",
                (data, call) -> {
                    String listId = call.require("listId");
                    JSONObject lists = data.optJSONObject("loyaltyCards");
                    JSONArray found = lists == null ? null : lists.optJSONArray(listId);
                    if (found == null) {
                        throw new Refusal("no loyalty cards in " + listId);
                    }
                    return call.page(found);
                });
        register("ANALYTICS_POST", "POST", 0, "", (data, call) -> {
            JSONArray records = new JSONArray(call.require("records"));
            for (int i = 0; i < records.length(); i++) {
                ANALYTICS_RECORDS.add(records.getJSONObject(i).put("appId", call.get("appId")));
            }
            return new JSONObject().put("received", records.length());
        });
        register("APP_DATA_GET", "GET", 3600, "appId={appId}", (data, call) -> {
            String appId = call.require("appId");
            JSONObject app = data.optJSONObject("app");
            if (app == null || !appId.equals(app.optString("id"))) {
                throw new Refusal("no app " + appId);
            }
            return new JSONObject(app.toString());
        });
    }

    private static HttpServer sServer;
    private static int sPort;

    private BackendStub() {
    }

    /**
     * Adds a service to the map.
     *
     * @param query the URL query template with {param} placeholders, filled by the app
     */
    public static void register(String name, String method, int reloadSeconds, String query, Service service) {
        SERVICES.put(name, new Object[] {method, reloadSeconds, query, service});
    }

    public static synchronized void start(int port, File dataFile) throws IOException {
        final JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        sPort = port;
        ANALYTICS_RECORDS.clear();
        sServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        sServer.createContext("/servicemap", exchange -> reply(exchange, HttpURLConnection.HTTP_OK, serviceMap()));
        sServer.createContext("/services/", exchange -> reply(exchange, HttpURLConnection.HTTP_OK, runService(exchange, data)));
        TwitterStub.install(sServer, data);
        GraphStub.install(sServer, data);
        LinkedInStub.install(sServer, data);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18087;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/example.json");
        start(port, dataFile);
        System.out.println("Backend stand-in on http://localhost:" + port + "/servicemap with " + dataFile);
    }

    private static JSONObject serviceMap() {
        JSONArray services = new JSONArray();
        for (Map.Entry<String, Object[]> service : SERVICES.entrySet()) {
            Object[] entry = service.getValue();
            services.put(new JSONObject(Map.of("name", service.getKey(), "method", entry[0],
                    "reloadInterval", entry[1], "url", baseUrl() + "/services/" + service.getKey() + "?" + entry[2])));
        }
        return success(new JSONObject(Map.of("services", services)));
    }

    private static JSONObject runService(HttpExchange exchange, JSONObject data) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/services/".length());
        Object[] entry = SERVICES.get(name);
        try {
            if (entry == null) {
                throw new Refusal("unknown service " + name);
            }
            return success(((Service) entry[3]).answer(data, new Call(name, exchange.getRequestURI().getRawQuery(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } catch (Refusal | JSONException e) {
            return new JSONObject(Map.of("success", false, "result", e.getMessage()));
        }
    }

    private static JSONObject success(JSONObject answer) {
        try {
            return answer.put("success", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String baseUrl() {
        return "http://localhost:" + sPort;
    }

    /** Query parameters "a=1&b=2" decoded, in order. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One call of a service: its parameters, and the paging of list answers. */
    public static final class Call {
        private final String mName;
        private final Map<String, String> mParams;

        /** The fields of a POST's form-encoded body count as parameters too. */
        Call(String name, String rawQuery, String rawBody) {
            mName = name;
            mParams = parseQuery(rawQuery);
            mParams.putAll(parseQuery(rawBody));
        }

        /** The parameter's value, or "" when absent. */
        public String get(String param) {
            return mParams.getOrDefault(param, "");
        }

        /** The parameter's value; refuses the call when it is absent or empty. */
        public String require(String param) {
            String value = get(param);
            if (value.isEmpty()) {
                throw new Refusal("missing parameter " + param);
            }
            return value;
        }

        /**
         * {"items":[the skip/take slice]}, with paging.next (this call's URL at the next skip)
         * while items remain. No take means all.
         */
        public JSONObject page(JSONArray all) throws JSONException {
            int skip = get("skip").isEmpty() ? 0 : Integer.parseInt(get("skip"));
            int take = get("take").isEmpty() ? all.length() : Integer.parseInt(get("take"));
            JSONArray items = new JSONArray();
            for (int i = skip; i < Math.min(all.length(), skip + take); i++) {
                items.put(all.get(i));
            }
            JSONObject answer = new JSONObject().put("items", items);
            if (skip + take < all.length()) {
                Map<String, String> next = new LinkedHashMap<String, String>(mParams);
                next.put("skip", String.valueOf(skip + take));
                next.put("take", String.valueOf(take));
                StringBuilder url = new StringBuilder(baseUrl() + "/services/" + mName);
                for (Map.Entry<String, String> param : next.entrySet()) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                }
                answer.put("paging", new JSONObject().put("next", url.toString()));
            }
            return answer;
        }
    }
}
