package com.zalnovio.app.core.services;

/**
 * The backend's services by name: how each is called and how long its answers stay fresh.
 */
public interface IServiceMap {

    /**
     * One service; ServiceMapImpl fills missing fields with GET, an empty URL and 0.
     */
    interface IServiceMapEntry {
        /** "GET" or "POST". */
        String getMethod();

        /** The URL template, with {name} placeholders that UrlGenerator fills. */
        String getUrl();

        /** Seconds an answer stays fresh. */
        int getReloadInterval();
    }

    /** Null when the map has no such service. */
    IServiceMapEntry getServiceEntry(String serviceName);
}
