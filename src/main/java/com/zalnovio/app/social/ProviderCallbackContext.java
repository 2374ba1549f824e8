package com.zalnovio.app.social;

import android.content.Intent;

import com.zalnovio.app.ConduitFragAct;

import org.json.JSONObject;

/**
 * The callback a caller hands a SocialProvider: the caller says what success and error do, and
 * activities the provider needs are started for a result from the activity this is made with.
 */
public abstract class ProviderCallbackContext {

    private final ConduitFragAct mActivity;

    public ProviderCallbackContext(ConduitFragAct activity) {
        mActivity = activity;
    }

    public abstract void success();

    /**
     * Success carrying data, such as {"result": true} from getLoginStatus.
     */
    public abstract void success(JSONObject result);

    public abstract void error();

    /** The result comes back through ConduitFragAct.onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        // The activity given at construction starts it, so that activity receives the result. The
        // provider recognises it by requestCode.
        mActivity.startActivityForResult(intent, requestCode);
    }
}
