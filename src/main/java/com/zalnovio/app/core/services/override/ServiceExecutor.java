package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one call of one service. ServicesImpl builds a new executor per call through the
 * constructor below, asks getCacheKey() first, then executeService() when the cache has no fresh
 * answer.
 */
public abstract class ServiceExecutor {

    protected Context mContext;
    protected String mServiceName;
    /** The values the service takes (its URL template's placeholders). */
    protected JSONObject mGetParams;
    /** The body of a POST service, or null. */
    protected Map<String, Object> mPostParams;
    /** A URL that replaces the service's own (a paging URL), or null. */
    protected String mOverrideUrl;
    /**
     * Request headers, or null for none.
     */
    protected Map<String, String> mHeaders;
    /** Milliseconds, or null for the default. */
    protected Integer mTimeout;

    /**
     * All fields are kept exactly as given; ServicesImpl passes null headers and a null timeout.
     */
    public ServiceExecutor(Context context, String serviceName, JSONObject get, Map<String, Object> post,
            String overrideUrl, Map<String, String> headers, Integer timeout) {
        mContext = context;
        mServiceName = serviceName;
        mGetParams = get;
        mPostParams = post;
        mOverrideUrl = overrideUrl;
        mHeaders = headers;
        mTimeout = timeout;
    }

    /**
     * Must call resultCb exactly once, with success or fail; ServicesImpl caches a non-null
     * success under getCacheKey().
     */
    public abstract void executeService(CallBack<JSONObject> resultCb);

    /** The key the answer is cached under; null when the answer is not to be cached. */
    public abstract String getCacheKey();
}
