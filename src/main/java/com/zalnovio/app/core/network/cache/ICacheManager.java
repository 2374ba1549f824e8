package com.zalnovio.app.core.network.cache;

import org.json.JSONObject;

/**
 * Keeps service answers under their cache keys, with the time each was stored.
 */
public interface ICacheManager {

    /** Stores the answer, replacing the one kept under the key, stamped with the time now. */
    void put(String key, JSONObject value);

    /** The answer kept under the key, or null. */
    JSONObject get(String key);

    /** When the answer under the key was stored (ms since the epoch), or 0 when there is none. */
    long getSaveTime(String key);
}
