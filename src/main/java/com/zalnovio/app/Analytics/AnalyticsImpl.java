/*
 * Queues usage records as JSON and posts them through the injected IServices under SERVICE_NAME. A
 * record is appended first and then decides whether the whole queue goes out, either because it
 * asks to be sent at once or because the queue has reached BATCH_SIZE. Each post carries the app
 * id and the queued records as one JSON array string, after which the queue starts empty.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the records and posts them to the backend's analytics service: at once for a record that
 * asks for it, otherwise when BATCH_SIZE records are waiting.
 */
public class AnalyticsImpl implements IAnalytics {

    private static final String TAG = "AnalyticsImpl";

    /** The service-map name of the service that receives the records. */
    public static final String SERVICE_NAME = "ANALYTICS_POST";

    /**
     * Example: nine records are waiting and a tenth is added, so length() is 10 and all ten are
     * posted.
     */
    private static final int BATCH_SIZE = 10;

    private final String mAppId;
    /**
     * Replaced by a new array at each dispatch rather than emptied, so the posted string stays as
     * it was when built.
     */
    private JSONArray mRecords = new JSONArray();

    private AnalyticsImpl(Context context) {
        // Read once from resources and sent with every batch.
        mAppId = context.getString(R.string.app_id);
    }

    @Override
    public void addGlobalAnalyticsRecord(AnalyticsBuilderObject record) {
        mRecords.put(record.toJSON());
        // An immediate record goes out together with every record queued before it.
        if (record.shouldDispatchImmediate() || mRecords.length() >= BATCH_SIZE) {
            dispatch();
        }
    }

    private void dispatch() {
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("appId", mAppId);
        // The records travel as the string form of the JSON array, not as nested objects.
        post.put("records", mRecords.toString());
        // Cleared before the post is made, so records added while it is under way begin the next
        // batch.
        mRecords = new JSONArray();
        // FORCE_NETWORK is passed for every post; success needs no action.
        Injector.getInstance().inject(IServices.class).executeService(SERVICE_NAME, new JSONObject(),
                new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                    }

                    @Override
                    public void fail(String errorMsg) {
                        // A failure is only logged; the batch already taken from the queue is not
                        // added back.
                        Utils.Log.w(TAG, "analytics records not sent: " + errorMsg);
                    }
                }, post, IServices.ExecType.FORCE_NETWORK, null);
    }
}
