package com.zalnovio.app.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fills the {name} placeholders of a service URL template from the call's values.
 */
public final class UrlGenerator {

    /**
     * Names are word characters only, so "{a-b}" or "{}" stays in the URL unchanged.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

    private static UrlGenerator sInstance;

    private UrlGenerator() {
    }

    public static synchronized UrlGenerator getInstance() {
        if (sInstance == null) {
            sInstance = new UrlGenerator();
        }
        return sInstance;
    }

    /**
     * Each placeholder gets its value URL-encoded; one without a value (or with a JSON null) is
     * left empty. For example "a?id={id}&q={q}" with {"id":7} gives "a?id=7&q=".
     */
    public String generateUrl(String urlTemplate, JSONObject params) {
        Matcher matcher = PLACEHOLDER.matcher(urlTemplate);
        StringBuffer url = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // optString gives the text of numbers and booleans, for example 7 becomes "7".
            String value = (params == null || params.isNull(name)) ? "" : params.optString(name);
            try {
                // Encoding turns a space into "+" and "/" into "%2F", so a value cannot add path
                // segments.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
            // The value is inserted literally, not read as a replacement pattern.
            matcher.appendReplacement(url, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(url);
        return url.toString();
    }
}
