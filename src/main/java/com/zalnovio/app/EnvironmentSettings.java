package com.zalnovio.app;

/**
 * The environment the build targets (R.integer.environment): production, QA or development.
 */
public class EnvironmentSettings {

    public static final int ENV_PRODUCTION = 0;
    public static final int ENV_QA = 1;
    public static final int ENV_DEV = 2;

    private static EnvironmentSettings sInstance;

    /**
     * Starts as production, so downloads stay private until setEnvironment is called.
     */
    private int mEnvironment = ENV_PRODUCTION;

    public static synchronized EnvironmentSettings getInstance() {
        if (sInstance == null) {
            sInstance = new EnvironmentSettings();
        }
        return sInstance;
    }

    /**
     * Any value other than ENV_PRODUCTION, including an unknown one, counts as non-production in
     * shouldSaveToStorage.
     */
    public void setEnvironment(int environment) {
        mEnvironment = environment;
    }

    /**
     * Builds for QA and development keep their downloads on external storage, where they can be
     * looked at; production keeps them private.
     */
    public boolean shouldSaveToStorage() {
        return mEnvironment != ENV_PRODUCTION;
    }
}
