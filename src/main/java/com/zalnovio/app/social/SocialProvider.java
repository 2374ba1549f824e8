package com.zalnovio.app.social;

import android.content.Context;
import android.content.Intent;

/**
 * A social network the user signs in to. Each call reports to the callback context the caller
 * hands it; a provider that starts an activity for a result gets that result through
 * onActivityResult.
 */
public abstract class SocialProvider {

    public SocialProvider(Context context) {
    }

    /**
     * Reports through success or error on the given context.
     */
    public abstract void login(ProviderCallbackContext providerCallbackContext);

    public abstract void logout(ProviderCallbackContext providerCallbackContext);

    /** Reports {"result": true|false}. */
    public abstract void getLoginStatus(ProviderCallbackContext providerCallbackContext);

    /** Reports {"profile": {...}}. */
    public abstract void getUserInfo(ProviderCallbackContext providerCallbackContext);

    /**
     * A provider tells its own results apart by the requestCode it started with.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
