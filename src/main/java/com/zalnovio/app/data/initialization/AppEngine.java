/*
 * Loading runs in two steps, each waiting on the previous callback. First the service map is
 * fetched; then APP_DATA_GET is run with the current app id, and its answer is passed to the app
 * data, navigation, ad manager, settings, layout and localization. Every end, whether success or
 * either failure, goes through finish, which records the outcome and tells each listener. mDone
 * and mFailure let listeners that register later hear the same outcome.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.Settings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the app at start: the service map, then the app's own data (APP_DATA_GET), which it hands
 * to the parts that read it before telling its listeners, on the main thread, how loading ended.
 */
public class AppEngine {

    private static final String TAG = "AppEngine";
    private static final String APP_DATA_SERVICE = "APP_DATA_GET";

    public interface LoadListener {
        void onAppLoaded();

        void onAppLoadFailed(String message);
    }

    private static AppEngine sInstance;

    private final ArrayList<LoadListener> mListeners = new ArrayList<LoadListener>();
    private boolean mDone;
    /** Why loading failed, or null when it succeeded. */
    private String mFailure;

    public static synchronized AppEngine getInstance() {
        if (sInstance == null) {
            sInstance = new AppEngine();
        }
        return sInstance;
    }

    /**
     * Starts loading; the listeners hear how it ended. The backend keeps one version of the app
     * data, so appVersion is not sent.
     */
    public void initialAppEngine(final Context context, String appVersion, String servicemapUrl) {
        // Reset first so that, during a reload, a listener added before it ends waits instead of
        // hearing the old outcome.
        mDone = false;
        mFailure = null;
        ((ServiceMapImpl) Injector.getInstance().inject(IServiceMap.class)).load(servicemapUrl, new CallBack<Void>() {
            @Override
            public void success(Void result) {
                loadAppData(context);
            }

            @Override
            public void fail(String errorMsg) {
                finish("Service map: " + errorMsg);
            }
        });
    }

    private void loadAppData(final Context context) {
        JSONObject params = new JSONObject();
        try {
            // The app id is read from IAppData at this moment. If setAppId has not run, it is null
            // and put leaves the key out.
            params.put("appId", Injector.getInstance().inject(IAppData.class).getAppId());
        } catch (JSONException e) {
            // a string value always goes in
        }
        // FORCE_NETWORK means the app data is always fetched anew, never taken from the cache.
        Injector.getInstance().inject(IServices.class).executeService(APP_DATA_SERVICE, params, new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject app) {
                try {
                    // Pages are registered before setData, since AppDataImpl builds its pages and
                    // modules through PagesRegistery.
                    PagesRegistery.getInstance().registerPages(context);
                    Injector.getInstance().inject(IAppData.class).setData(app);
                    Injector.getInstance().inject(INavigationProvider.class).setNavigation(app);
                    Injector.getInstance().inject(IAdManager.class).setData(app);
                    Settings.getInstance().setData(app);
                    LayoutApplier.getInstance().setData(app);
                    // The translation is set first and saved after, so saveTranslation writes the
                    // new one.
                    LocalizationManager.getInstance().setLocalizationData(app.optJSONObject("translation"));
                    LocalizationManager.getInstance().saveTranslation(context);
                    finish(null);
                } catch (JSONException e) {
                    // A JSONException from any step above ends loading as a failure, and the steps
                    // before it keep what they were given.
                    finish("App data: " + e.getMessage());
                }
            }

            @Override
            public void fail(String errorMsg) {
                finish("App data: " + errorMsg);
            }
        }, null, IServices.ExecType.FORCE_NETWORK, null);
    }

    private void finish(String failure) {
        Utils.Log.i(TAG, failure == null ? "app loaded" : failure);
        mDone = true;
        mFailure = failure;
        // Iterates a copy so a listener may add or remove listeners from its callback without
        // breaking the loop.
        for (LoadListener listener : new ArrayList<LoadListener>(mListeners)) {
            tell(listener);
        }
    }

    private void tell(LoadListener listener) {
        if (mFailure == null) {
            listener.onAppLoaded();
        } else {
            listener.onAppLoadFailed(mFailure);
        }
    }

    /** A listener added after loading ended is told at once. */
    public void addLoadListener(LoadListener listener) {
        // Added even when loading has ended, so the listener also hears how a later reload ends.
        mListeners.add(listener);
        if (mDone) {
            tell(listener);
        }
    }

    public void removeLoadListener(LoadListener listener) {
        mListeners.remove(listener);
    }
}
