package com.zalnovio.stubs;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN part of BackendStub, not part of the app: its CMS_CATALOGS_GET service, computed from
 * the data file's "catalogs" key, a list of catalogs {"id","name","description","headerImage",
 * "entries":[...]}. An entry is an item ({"type":"item", name, description, price, ...}) or a
 * category ({"type":"category","id", name, description, "image", "entries":[...]}); a category's
 * id may be asked for like a catalog's.
 * <p>
 * Answers {"header":{name, description, headerImage}, "items":[entries]}: the catalog's own
 * entries, or with "search" every entry at any depth whose name or description holds the text
 * (case ignored). Entries are answered without their nested "entries".
 */
final class CatalogsService implements BackendStub.Service {

    @Override
    public JSONObject answer(JSONObject data, BackendStub.Call call) throws JSONException {
        String catalogId = call.require("catalogId");
        JSONObject catalog = find(data.optJSONArray("catalogs"), catalogId);
        if (catalog == null) {
            throw new BackendStub.Refusal("no catalog " + catalogId);
        }
        String search = call.get("search").toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        collect(catalog.optJSONArray("entries"), search, found);
        JSONObject header = new JSONObject().put("name", catalog.optString("name"))
                .put("description", catalog.optString("description"))
                .put("headerImage", catalog.optString("headerImage", catalog.optString("image")));
        return call.page(found).put("header", header);
    }

    /** The catalog or category with the id, at any depth. */
    private static JSONObject find(JSONArray nodes, String id) {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            JSONObject found = id.equals(node.optString("id")) ? node : find(node.optJSONArray("entries"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the entries (all of them, or at any depth those matching a non-empty search). */
    private static void collect(JSONArray entries, String search, JSONArray found) throws JSONException {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String text = (entry.optString("name") + " " + entry.optString("description")).toLowerCase(Locale.ROOT);
            if (search.isEmpty() || text.contains(search)) {
                JSONObject copy = new JSONObject(entry.toString());
                copy.remove("entries");
                found.put(copy);
            }
            if (!search.isEmpty()) {
                collect(entry.optJSONArray("entries"), search, found);
            }
        }
    }
}
