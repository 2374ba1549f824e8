/*
 * Sets up process-wide singletons when the application starts. It fixes the environment,
 * initializes preferences, device settings and data migration, loads translations, registers
 * implementations with the Injector, chooses the download folder and finally starts the AppEngine.
 * The order matters because later steps read what earlier ones set: shouldSaveToStorage is asked
 * only after the environment is stored, and setAppId needs IAppData registered above. It also
 * holds an activity class for resuming audio, which other components set and read through the
 * application object.
 */
package com.zalnovio.app;

import android.app.Application;
import android.os.Environment;

import com.zalnovio.app.Analytics.AnalyticsImpl;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Location.LocationManagerImpl;
import com.zalnovio.app.ads.AdManagerImpl;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.MigrationManager;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.data.initialization.AppEngine;

import java.io.File;

public class ConduitApplication extends Application {

    /**
     * Set only through setAudioResumeActivityClass, so it stays null until some caller stores a
     * class.
     */
    private Class<?> mAudioResumeActivityClass;

    @Override
    public void onCreate() {
        super.onCreate();

        // The environment value comes from an integer resource and must be stored before
        // shouldSaveToStorage is queried further down.
        int env = getResources().getInteger(R.integer.environment);

        EnvironmentSettings.getInstance().setEnvironment(env);

        /**
         * Initialize preferences and DeviceSettings
         */
        PreferencesWrapper.init(this);
        DeviceSettings.init(this);
        //check for data migration
        MigrationManager.migrate(this, getString(R.string.app_version));

        Utils.init(this);

        // read translation
        LocalizationManager.getInstance().readTranslation(this);

        // ILocation is registered and then injected at once, so a current-location request is made
        // during startup.
        Injector.getInstance().registerInjection(ILocation.class,
                LocationManagerImpl.class, true, this);
        Injector.getInstance().inject(ILocation.class).getCurrentLocation();

        Injector.getInstance().registerInjection(IAppData.class,
                AppDataImpl.class, true, this);

        Injector.getInstance().registerInjection(ICacheManager.class, SharedPreferencesCacheManager.class, true, this);
        Injector.getInstance().registerInjection(IServiceMap.class, ServiceMapImpl.class, true, this);
        Injector.getInstance().registerInjection(IServices.class, ServicesImpl.class, true, this);
        // Unlike the other registrations, this one passes no Context.
        Injector.getInstance().registerInjection(IAdManager.class, AdManagerImpl.class, true);
        Injector.getInstance().registerInjection(INavigationProvider.class, NavigationProviderImpl.class, true, this);
        Injector.getInstance().registerInjection(IAnalytics.class, AnalyticsImpl.class, true, this);

        File downloadLocation;

        // When storage saving is on, downloads go to a folder named after app_name under the
        // external storage root, created if missing, and the result of mkdir is not checked.
        // Otherwise the private cache directory is used.
        if (EnvironmentSettings.getInstance().shouldSaveToStorage()) {
            String folderName = "/" + getString(R.string.app_name);
            File extDirectory = Environment.getExternalStorageDirectory();
            downloadLocation = new File(extDirectory, folderName);

            if (!downloadLocation.exists()) {
                downloadLocation.mkdir();
            }
        } else {
            downloadLocation = getCacheDir();
        }

        // DownloadTask keeps this folder statically, and it is set before the AppEngine is
        // initialized below.
        DownloadTask.setDownloadFolder(downloadLocation);

        Injector.getInstance().inject(IAppData.class).setAppId(getString(R.string.app_id));

        initialAppEngine();
    }

    /**
     * Protected so a subclass can replace how the engine starts; it passes the application
     * context, the app version and the service-map URL from string resources.
     */
    protected void initialAppEngine() {
        AppEngine.getInstance().initialAppEngine(getApplicationContext(),
                getString(R.string.app_version), getString(R.string.servicemap_url));
    }

    public void setAudioResumeActivityClass(Class<?> activity) {
        mAudioResumeActivityClass = activity;
    }

    public Class<?> getAudioResumeActivityClass() {
        return mAudioResumeActivityClass;
    }

}
