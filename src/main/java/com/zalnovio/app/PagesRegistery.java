/*
 * Maps page and module type strings to implementation classes declared in XML resources, and
 * builds page data, page controllers and module data for those types by reflection. registerPages
 * must run before the create methods, because they only recognize types read from the XML. Unknown
 * page types fall back to built-in web page classes, while unknown module types yield null. A page
 * is built by calling createPageData on the raw JSON and then getPageController on the resulting
 * data. getInstance gives a shared instance, though the public constructor also allows separate
 * ones.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.data.IWebModulePageData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PagesRegistery {

    /**
     * Page type that gets special handling in createPageData and getPageController when it is not
     * registered in XML.
     */
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";
    private static final String PAGE_TYPE_KEY = "type";

    private static PagesRegistery sInstance;

    /**
     * Page type mapped to its controller class name, data class name and orientation hints, filled
     * by registerPagesByPackage.
     */
    private HashMap<String, PageEntry> mPages;

    /**
     * Module type mapped to its data class name.
     */
    private HashMap<String, ModuleEntry> mModules;

    public static PagesRegistery getInstance() {
        if (sInstance == null) {
            sInstance = new PagesRegistery();
        }

        return sInstance;
    }

    public PagesRegistery() {
        mPages = new HashMap<String, PageEntry>();
        mModules = new HashMap<String, ModuleEntry>();
    }
    
    /**
     * The files are read in this order, so a type declared in both keeps the conduit_settings
     * entry, because the later put replaces the earlier one.
     */
    public void registerPages(Context context) {
        registerPagesByPackage(context, "base_conduit_settings");
        registerPagesByPackage(context, "conduit_settings");
    }
    
    private void registerPagesByPackage(Context context, String fileName) {
        // getIdentifier returns 0 when no such XML resource exists, which equals
        // Resources.ID_NULL, and the file is then skipped.
        int settingsFileId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());

        if (settingsFileId != Resources.ID_NULL) {
            XmlResourceParser settings = context.getResources().getXml(settingsFileId);

            try {
                int eventType = settings.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {

                        String tagName = settings.getName();

                        // Each page tag registers its controller-class, data-class and optional
                        // orientation attributes under its type; a missing orientation defaults to
                        // ORIENTATION_NOT_SPECIFIED.
                        if (tagName.equals("page")) {
                            String type = settings.getAttributeValue(null, "type");
                            String controllerClassName = settings.getAttributeValue(null, "controller-class");
                            String dataClassName = settings.getAttributeValue(null, "data-class");
                            int orientationHandset = settings.getAttributeIntValue(null, "orientation-handset", IPageData.ORIENTATION_NOT_SPECIFIED);
                            int orientationTablet = settings.getAttributeIntValue(null, "orientation-tablet", IPageData.ORIENTATION_NOT_SPECIFIED);
                    
                            mPages.put(type, new PageEntry(controllerClassName, dataClassName, orientationHandset, orientationTablet));
                        } else if (tagName.equals("module")) {
                            String type = settings.getAttributeValue(null, "type");
                            String dataClassName = settings.getAttributeValue(null, "data-class");
                            
                            mModules.put(type, new ModuleEntry(dataClassName));
                        }
                    }
                    
                    // For the next iteration
                    eventType = settings.next();
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }

            // Reached after a normal end and after a parse or read error; after an error, entries
            // added before it stay registered.
            settings.close();
        }
    }
    
    public IPageData createPageData(JSONObject dataSrc) {
        // A missing or null type becomes "", which falls to the default branch unless "" was
        // registered.
        String type = ParseUtils.getStringValueNotNull(dataSrc, PAGE_TYPE_KEY);
        
        Class<?> pageDataClass = null;

        if (mPages.containsKey(type)) {
            try {
                pageDataClass = Class.forName(mPages.get(type).mDataClassName);

                // When the XML gave an orientation, it is written into dataSrc at
                // meta.layout.meta, creating any missing level, so the caller's JSON is changed
                // before the data object reads it.
                if (mPages.get(type).mOrientationHandset != IPageData.ORIENTATION_NOT_SPECIFIED || mPages.get(type).mOrientationTablet != IPageData.ORIENTATION_NOT_SPECIFIED) {
                    // add orientation data to meta.layout
                    JSONObject meta = dataSrc.optJSONObject("meta");
                    if (meta == null) {
                        meta = new JSONObject();
                        dataSrc.putOpt("meta", meta);
                    }
                    
                    JSONObject layoutMeta = meta.optJSONObject("layout");
                    if (layoutMeta == null) {
                        layoutMeta = new JSONObject();
                        meta.putOpt("layout", layoutMeta);
                    }

                    meta = layoutMeta.optJSONObject("meta");
                    if (meta == null) {
                        meta = new JSONObject();
                        layoutMeta.putOpt("meta", meta);
                    }

                    if (mPages.get(type).mOrientationHandset != IPageData.ORIENTATION_NOT_SPECIFIED) {
                        meta.putOpt(IPageData.KEY_ORIENTATION_HANDSET, mPages.get(type).mOrientationHandset);
                    }
 
                    if (mPages.get(type).mOrientationTablet != IPageData.ORIENTATION_NOT_SPECIFIED) {
                        meta.putOpt(IPageData.KEY_ORIENTATION_TABLET, mPages.get(type).mOrientationTablet);
                    }
                }
            } catch (Exception ex) {
            }
        } else if (MENU_TYPE.equals(type)) {
            // An unregistered menu type uses the web-module data class, and any other unregistered
            // type uses the web template data class; both are loaded by name.
            try {
                pageDataClass = Class.forName("com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl");
            } catch (Exception ex) {
            }
        } else {
            try {
                pageDataClass = Class.forName("com.zalnovio.app.pages.data.WebTemplateDataImpl");
            } catch (Exception ex) {
            }
        }
        
        if (pageDataClass != null) {
            try {
                // Every data class needs a public constructor taking a JSONObject; any reflection
                // failure is logged and null is returned.
                Constructor<?> ctor = pageDataClass.getConstructor(JSONObject.class);
                return (IPageData)ctor.newInstance(dataSrc);
            } catch (Exception ex) {
                Utils.Log.v(getClass().getName(), ex.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Controller classes need a public constructor taking IPageData. A registered type whose
     * controller cannot be built is logged and falls through to WebPageController, as does any
     * unregistered type.
     */
    public BasePageController getPageController(IPageData data) {
        String type = data.getType();
        
        if (mPages.containsKey(type)) {
            try {
                Class<?> clazz = Class.forName(mPages.get(type).mControllerClassName);
                Constructor<?> ctor = clazz.getConstructor(IPageData.class);
                return (BasePageController)ctor.newInstance(data);
            } catch (Exception e) {
                Utils.Log.e("PagesRegistry", "Error while creating controller: ", e);
            }
        } else if (MENU_TYPE.equals(type)) {
            // For the menu type the data is cast to IWebModulePageData, which matches what
            // createPageData builds; only a first content item of type "menulink" selects
            // WebModuleController.
            IWebModulePageData menu = (IWebModulePageData) data;
            if (menu.getContent(0) != null && "menulink".equals(menu.getContent(0).getType())) {
                return new WebModuleController(data);
            }
        }
        
        return new WebPageController(data);
    }
    
    /**
     * Only types declared with a module tag are built; unregistered types and reflection failures
     * return null without logging.
     */
    public IModule createModuleData(JSONObject dataSrc) {
        String type = ParseUtils.getStringValueNotNull(dataSrc, PAGE_TYPE_KEY);
        
        if (mModules.containsKey(type)) {
            Class<?> moduleDataClass = null;

            try {
                moduleDataClass = Class.forName(mModules.get(type).mDataClassName);
                Constructor<?> ctor = moduleDataClass.getConstructor(JSONObject.class);
                return (IModule)ctor.newInstance(dataSrc);
            } catch (Exception ex) {
            }
        }
        
        return null;
    }

    /**
     * Holds one page tag's attributes, set once in the constructor.
     */
    private static class PageEntry {
        private String mControllerClassName;
        private String mDataClassName;
        private int mOrientationHandset;
        private int mOrientationTablet;
        
        
        private PageEntry(String controllerClassName, String dataClassName, int orientationHandset,
                int orientationTablet) {
            super();
            mControllerClassName = controllerClassName;
            mDataClassName = dataClassName;
            mOrientationHandset = orientationHandset;
            mOrientationTablet = orientationTablet;
        }
    }

    /**
     * Holds one module tag's data-class attribute.
     */
    private class ModuleEntry {
        private String mDataClassName; 
        
        private ModuleEntry(String dataClassName) {
            mDataClassName = dataClassName;
        }
    }
}
