package com.zalnovio.app.core.services;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service map, read from the backend. It is empty until {@link #load(String, CallBack)} has
 * succeeded: the app engine calls {@code load(servicemapUrl, callback)} with the URL it was given
 * (R.string.servicemap_url) before anything calls a service, and goes on in the callback. The
 * answer is {@code {"success":true,"services":[{"name","method","url","reloadInterval"},...]}};
 * each load replaces the entries.
 */
public class ServiceMapImpl implements IServiceMap {

    private final Context mContext;
    /**
     * load() replaces this map as a whole and never changes it in place.
     */
    private Map<String, IServiceMapEntry> mEntries = new HashMap<String, IServiceMapEntry>();

    public ServiceMapImpl(Context context) {
        mContext = context;
    }

    /** Fetches the map; the callback (main thread) gets success(null) or the reason it failed. */
    public void load(String servicemapUrl, final CallBack<Void> callback) {
        // No headers and the default timeout; the answer arrives on the main thread.
        new AjaxCallback(mContext).ajax(servicemapUrl, new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                JSONArray services = result.optJSONArray("services");
                // A failed answer keeps the previous entries; the reason comes from the "result"
                // field and is empty when that field is absent.
                if (!result.optBoolean("success", false) || services == null) {
                    callback.fail("No service map: " + result.optString("result"));
                    return;
                }
                Map<String, IServiceMapEntry> entries = new HashMap<String, IServiceMapEntry>();
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.optJSONObject(i);
                    // Items that are not objects are skipped, a service without a name is stored
                    // under "", and a later duplicate name replaces the earlier one.
                    if (service != null) {
                        entries.put(service.optString("name"), new Entry(service.optString("method", "GET"),
                                service.optString("url"), service.optInt("reloadInterval", 0)));
                    }
                }
                // Swapped in only after the whole list has been read.
                mEntries = entries;
                callback.success(null);
            }

            @Override
            public void fail(String errorMsg) {
                callback.fail(errorMsg);
            }
        }, null, null);
    }

    @Override
    public IServiceMapEntry getServiceEntry(String serviceName) {
        return mEntries.get(serviceName);
    }

    private static class Entry implements IServiceMapEntry {
        private final String mMethod;
        private final String mUrl;
        private final int mReloadInterval;

        Entry(String method, String url, int reloadInterval) {
            mMethod = method;
            mUrl = url;
            mReloadInterval = reloadInterval;
        }

        @Override
        public String getMethod() {
            return mMethod;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public int getReloadInterval() {
            return mReloadInterval;
        }
    }
}
