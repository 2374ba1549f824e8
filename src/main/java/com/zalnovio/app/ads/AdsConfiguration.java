package com.zalnovio.app.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ads configuration: the app data's "settings.ads" object, or one of its "providers" entries
 * read on top of it (a provider entry takes the base's value for every key it leaves out).
 * Keys: id, enabled, trafficPercentage, fullAdEnabled, barAdEnabled, fullAdPages (page types),
 * fullAdShowTimespan (milliseconds), meta (the provider's own settings).
 */
public class AdsConfiguration {

    /** How long a full-screen ad may take to arrive and still be shown, when the data says nothing. */
    private static final long DEFAULT_FULL_AD_SHOW_TIMESPAN = 5000;

    private int mId;
    private boolean mEnabled;
    private float mTrafficPercentage;
    private boolean mFullAdEnabled;
    private boolean mBarAdEnabled;
    private List<String> mFullAdSupportedPages;
    private JSONObject mMeta;
    /**
     * The 5000 ms default holds only when neither the base nor the provider sets a timespan.
     */
    private long mFullAdShowTimespan = DEFAULT_FULL_AD_SHOW_TIMESPAN;

    public AdsConfiguration(JSONObject data) {
        this(null, data);
    }

    public AdsConfiguration(AdsConfiguration base, JSONObject provider) {
        if (base != null) {
            mId = base.mId;
            mEnabled = base.mEnabled;
            mTrafficPercentage = base.mTrafficPercentage;
            mFullAdEnabled = base.mFullAdEnabled;
            mBarAdEnabled = base.mBarAdEnabled;
            // The pages list and meta are shared with the base, not copied, until the provider
            // supplies its own.
            mFullAdSupportedPages = base.mFullAdSupportedPages;
            mMeta = base.mMeta;
            mFullAdShowTimespan = base.mFullAdShowTimespan;
        }
        // A null provider gives a copy of the base. With a null base too, every value is zero,
        // false or null, except the default timespan.
        if (provider == null) {
            return;
        }
        // Each opt call falls back to the current value, so a key that is missing or cannot be
        // converted keeps the base's value.
        mId = provider.optInt("id", mId);
        mEnabled = provider.optBoolean("enabled", mEnabled);
        mTrafficPercentage = (float) provider.optDouble("trafficPercentage", mTrafficPercentage);
        mFullAdEnabled = provider.optBoolean("fullAdEnabled", mFullAdEnabled);
        mBarAdEnabled = provider.optBoolean("barAdEnabled", mBarAdEnabled);
        mFullAdShowTimespan = provider.optLong("fullAdShowTimespan", mFullAdShowTimespan);
        // A provider's meta replaces the base's whole object; keys are not merged.
        if (provider.optJSONObject("meta") != null) {
            mMeta = provider.optJSONObject("meta");
        }
        JSONArray pages = provider.optJSONArray("fullAdPages");
        // A present "fullAdPages" array replaces the base list. An empty array gives an empty
        // list, not null.
        if (pages != null) {
            mFullAdSupportedPages = new ArrayList<String>();
            for (int i = 0; i < pages.length(); i++) {
                mFullAdSupportedPages.add(pages.optString(i));
            }
        }
    }

    public int getId() {
        return mId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public float getTrafficPercentage() {
        return mTrafficPercentage;
    }

    public boolean isFullAdEnabled() {
        return mFullAdEnabled;
    }

    public boolean isBarAdEnabled() {
        return mBarAdEnabled;
    }

    /** The page types on which a full-screen ad is shown; null when none are listed. */
    public List<String> getFullAdSupportedPages() {
        return mFullAdSupportedPages;
    }

    public JSONObject getMeta() {
        return mMeta;
    }

    public long getFullAdShowTimespan() {
        return mFullAdShowTimespan;
    }
}
