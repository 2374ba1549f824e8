package com.zalnovio.app.fragments.nav.modules;

/**
 * An app module from the app data's "modules", built by PagesRegistery.createModuleData.
 */
public interface IModule {
    /**
     * Identifies the module among the app data's modules.
     */
    String getId();
}
