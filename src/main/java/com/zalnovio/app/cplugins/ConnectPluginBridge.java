package com.zalnovio.app.cplugins;

import com.facebook.android.Facebook;

/**
 * Shares one Facebook session, and the id of the user it belongs to, between its users.
 */
public class ConnectPluginBridge {

    private static ConnectPluginBridge sInstance;

    private Facebook mFacebook;
    private String mUserId;

    /**
     * One shared instance, created on first use under the class lock.
     */
    public static synchronized ConnectPluginBridge getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectPluginBridge();
        }
        return sInstance;
    }

    /** The shared Facebook object, or null when none was set. */
    public Facebook getFacebookObject() {
        return mFacebook;
    }

    /**
     * Replaces the session for every user of the bridge; null clears it.
     */
    public void setFacebookObject(Facebook facebook) {
        mFacebook = facebook;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
