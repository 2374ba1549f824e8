package com.zalnovio.app.cplugins;

/**
 * The app's link to the user's social account: holds the signed-in Facebook user's id.
 */
public class ConnectPlugin {

    private static ConnectPlugin sInstance;

    private String mUserId;

    /**
     * One shared instance, created on first use; its user id starts as null.
     */
    public static synchronized ConnectPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectPlugin();
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
