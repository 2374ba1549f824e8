/*
 * Holds one usage record that a Builder fills in and that AnalyticsImpl turns into JSON. Fields
 * are final once built, and the time is taken when build() is called.
 */
package com.zalnovio.app.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One usage record: what happened (category and action codes), to which coupon if any, and when.
 */
public class AnalyticsBuilderObject {

    /**
     * Codes whose meanings are not defined here; a builder that never sets them leaves 0.
     */
    private final int mCategory;
    private final int mAction;
    private final String mCouponId;
    /**
     * Read by AnalyticsImpl to send the pending batch without waiting for it to fill up.
     */
    private final boolean mShouldDispatchImmediate;
    private final long mTime;

    private AnalyticsBuilderObject(Builder builder) {
        mCategory = builder.mCategory;
        mAction = builder.mAction;
        mCouponId = builder.mCouponId;
        mShouldDispatchImmediate = builder.mShouldDispatchImmediate;
        // The record's time is the moment build() runs, in milliseconds since the epoch.
        mTime = System.currentTimeMillis();
    }

    public boolean shouldDispatchImmediate() {
        return mShouldDispatchImmediate;
    }

    /** The record as the analytics service receives it. */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("category", mCategory).put("action", mAction).put("time", mTime);
            // putOpt adds nothing for a null coupon id, so records without a coupon have no
            // couponId key.
            json.putOpt("couponId", mCouponId);
        } catch (JSONException e) {
            // only numbers and strings go in
        }
        return json;
    }

    public static class Builder {
        /**
         * Unset builder fields stay 0, null or false, and build() copies them as they are.
         */
        private int mCategory;
        private int mAction;
        private String mCouponId;
        private boolean mShouldDispatchImmediate;

        public Builder category(int category) {
            mCategory = category;
            return this;
        }

        public Builder action(int action) {
            mAction = action;
            return this;
        }

        public Builder couponId(String couponId) {
            mCouponId = couponId;
            return this;
        }

        public Builder shouldDispatchImmediate(boolean immediate) {
            mShouldDispatchImmediate = immediate;
            return this;
        }

        /**
         * Each call makes a new record with its own time, so one builder can produce several
         * records.
         */
        public AnalyticsBuilderObject build() {
            return new AnalyticsBuilderObject(this);
        }
    }
}
