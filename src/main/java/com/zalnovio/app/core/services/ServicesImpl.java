/*
 * Each call builds a fresh executor for the service name and asks it for a cache key. For
 * HIT_AND_RUN_SILENT, the call answers straight from the cache when the stored answer is still
 * fresh. Otherwise the executor runs, and its answer is stored before the caller sees it; failures
 * pass through untouched and are never cached.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.FacebookExecutor;
import com.zalnovio.app.core.services.override.ServiceExecutor;
import com.zalnovio.app.core.services.override.TwitterServiceExecutor;

import java.util.Map;

import org.json.JSONObject;

/**
 * IServices over the executors in core/services/override: the Twitter and Facebook services go to
 * their own executors, every other service to DefaultServiceExecutor (the service map). Successful
 * answers are kept in the ICacheManager under the executor's cache key.
 */
public class ServicesImpl implements IServices {

    private final Context mContext;

    public ServicesImpl(Context context) {
        mContext = context;
    }

    @Override
    public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> callback,
            Map<String, Object> postParams, ExecType execType, String overrideUrl) {
        ServiceExecutor executor = createExecutor(serviceName, params, postParams, overrideUrl);
        final String cacheKey = executor.getCacheKey();
        final ICacheManager cache = Injector.getInstance().inject(ICacheManager.class);

        // FORCE_NETWORK skips only this lookup, and its answers are still stored below. A null key
        // turns off both the lookup and the storing.
        if (execType == ExecType.HIT_AND_RUN_SILENT && cacheKey != null) {
            JSONObject cached = cache.get(cacheKey);
            // Freshness comes from the cached answer's own maxAge in seconds. With maxAge 60 and a
            // save 30 s ago, 30000 < 60000 and the cache answers; with no maxAge the limit is 0,
            // so the network is always asked.
            if (cached != null && System.currentTimeMillis() - cache.getSaveTime(cacheKey)
                    < cached.optInt("maxAge", 0) * 1000L) {
                callback.success(cached);
                return;
            }
        }

        executor.executeService(new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                if (cacheKey != null && result != null) {
                    cache.put(cacheKey, result);
                }
                callback.success(result);
            }

            @Override
            public void fail(String errorMsg) {
                callback.fail(errorMsg);
            }
        });
    }

    private ServiceExecutor createExecutor(String serviceName, JSONObject params, Map<String, Object> postParams,
            String overrideUrl) {
        // Names are matched exactly; a null or unknown name falls through to
        // DefaultServiceExecutor.
        if ("CMS_TWITTER_QUERY_GET".equals(serviceName)) {
            return new TwitterServiceExecutor(mContext, serviceName, params, postParams, overrideUrl, null, null);
        }
        if ("CMS_FACEBOOK_DATA_GET".equals(serviceName) || "CMS_FACEBOOK_COMMENTS_GET".equals(serviceName)
                || "CMS_FACEBOOK_LIKES_GET".equals(serviceName)) {
            return new FacebookExecutor(mContext, serviceName, params, postParams, overrideUrl, null, null);
        }
        return new DefaultServiceExecutor(mContext, serviceName, params, postParams, overrideUrl, null, null);
    }
}
