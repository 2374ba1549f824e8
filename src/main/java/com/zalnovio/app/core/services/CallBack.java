package com.zalnovio.app.core.services;

/**
 * Result of an asynchronous call: exactly one of the two methods is called, on the main thread.
 */
public interface CallBack<T> {
    void success(T result);

    /**
     * The reason is readable text, such as "Network error: HTTP 404".
     */
    void fail(String errorMsg);
}
