package com.zalnovio.app.Analytics;

/**
 * Collects the app's usage records and sends them to the backend.
 */
public interface IAnalytics {

    /** Keeps the record; sends it, with every record kept before it, when it asks to be sent at once. */
    void addGlobalAnalyticsRecord(AnalyticsBuilderObject record);
}
