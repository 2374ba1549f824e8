package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * STAND-IN for LinkedIn's OAuth 1.0a sign-in and profile API, not part of the app; BackendStub
 * starts it on its port (runs point linkedin-j at it through the test resource
 * com/google/code/linkedinapi/client/constant/LinkedInApiUrls.properties). The signed-in person is
 * the data file's "linkedin" → "person" (fields under LinkedIn's XML names).
 * <p>
 * Paths: {@code /uas/oauth/requestToken} (remembers the oauth_callback), {@code /uas/oauth/authorize}
 * (the user signs in at once: a redirect to the callback with an oauth_verifier),
 * {@code /uas/oauth/accessToken} (for a request token and its verifier), {@code /v1/people/~:(fields)}
 * (the person's named fields as XML, for an access token given here). Anything wrong: HTTP 400/401.
 */
final class LinkedInStub {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** Request token to its callback URL, request token to the verifier given for it; access tokens given. */
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, String> mVerifiers = new ConcurrentHashMap<>();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
    private final JSONObject mPerson;

    private LinkedInStub(JSONObject data) {
        JSONObject linkedin = data.optJSONObject("linkedin");
        mPerson = linkedin == null ? new JSONObject() : linkedin.optJSONObject("person");
    }

    static void install(HttpServer server, JSONObject data) {
        LinkedInStub stub = new LinkedInStub(data);
        server.createContext("/uas/oauth/requestToken", stub::requestToken);
        server.createContext("/uas/oauth/authorize", stub::authorize);
        server.createContext("/uas/oauth/accessToken", stub::accessToken);
        server.createContext("/v1/people/~", stub::profile);
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        String callback = oauth(exchange).get("oauth_callback");
        if (callback == null) {
            send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "oauth_problem=parameter_absent");
            return;
        }
        String token = UUID.randomUUID().toString();
        mCallbacks.put(token, callback);
        send(exchange, HttpURLConnection.HTTP_OK, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
    }

    /** The user signs in at once: back to the callback URL with a verifier for the token. */
    private void authorize(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = query == null ? null : query.replaceFirst("^.*oauth_token=([^&]*).*$", "$1");
        String callback = token == null ? null : mCallbacks.get(token);
        if (callback == null) {
            send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "unknown request token");
            return;
        }
        String verifier = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000));
        mVerifiers.put(token, verifier);
        exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        send(exchange, HttpURLConnection.HTTP_MOVED_TEMP, "");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        String verifier = mVerifiers.get(String.valueOf(oauth.get("oauth_token")));
        if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
            send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "oauth_problem=token_rejected");
            return;
        }
        mVerifiers.remove(oauth.get("oauth_token"));
        mCallbacks.remove(oauth.get("oauth_token"));
        String token = UUID.randomUUID().toString();
        mAccessTokens.add(token);
        send(exchange, HttpURLConnection.HTTP_OK, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
    }

    /** The person's fields named in the path's ":(a,b,...)" (all fields when none are named). */
    private void profile(HttpExchange exchange) throws IOException {
        if (!mAccessTokens.contains(String.valueOf(oauth(exchange).get("oauth_token")))) {
            send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><status>401</status><message>invalid token</message></error>");
            return;
        }
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        int open = path.indexOf(":(");
        List<String> fields = new ArrayList<>();
        if (open < 0) {
            mPerson.keys().forEachRemaining(fields::add);
        } else {
            fields.addAll(Arrays.asList(path.substring(open + 2, path.lastIndexOf(')')).split(",")));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><person>");
        for (String field : fields) {
            if (mPerson.has(field)) {
                String value = mPerson.optString(field).replace("&", "&amp;").replace("<", "&lt;");
                xml.append('<').append(field).append('>').append(value).append("</").append(field).append('>');
            }
        }
        send(exchange, HttpURLConnection.HTTP_OK, xml.append("</person>").toString());
    }

    /** The oauth_* values of the Authorization header. */
    private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
        // Only the oauth_* values are read, and no signature, timestamp or nonce is checked here,
        // unlike LinkedIn, which rejects a request whose OAuth 1.0a signature fails.
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
