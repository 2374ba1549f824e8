package com.zalnovio.app.core.services;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the backend's services by their service-map name.
 */
public interface IServices {

    /**
     * HIT_AND_RUN_SILENT uses the cache only when the executor gives a cache key; a cached answer
     * without maxAge is never fresh, so the network is asked.
     */
    enum ExecType {
        /** Always asks the network. */
        FORCE_NETWORK,
        /** Answers from the cache while the cached answer is younger than its maxAge. */
        HIT_AND_RUN_SILENT
    }

    /**
     * @param serviceName the service-map name of the service
     * @param params      the values the service's URL template takes
     * @param callback    gets the whole answer, or the failure
     * @param postParams  the body of a POST service, or null
     * @param execType    where the answer may come from
     * @param overrideUrl a URL that replaces the service's own (a paging URL), or null
     */
    void executeService(String serviceName, JSONObject params, CallBack<JSONObject> callback,
            Map<String, Object> postParams, ExecType execType, String overrideUrl);
}
