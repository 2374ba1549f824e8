/*
 * setData takes the whole app JSON and rebuilds everything from it. Header and brand become views
 * that read their sub-objects on each call, and pages and modules are built into new lists through
 * PagesRegistery. The getters then read mApp or these built objects. Page lookups go by id or by
 * position in the page list, and the focused page controller is only held for whoever sets it.
 */
package com.zalnovio.app.data;

import android.content.Context;

import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own data, read from the app JSON that AppEngine loads. Pages and modules are built
 * through PagesRegistery, in the JSON's order; entries it cannot build are left out.
 */
public class AppDataImpl implements IAppData {

    private String mAppId;
    private JSONObject mApp = new JSONObject();
    private IHeader mHeader;
    private IBrand mBrand;
    private LinkedList<IPageData> mPages = new LinkedList<IPageData>();
    private LinkedList<IModule> mModules = new LinkedList<IModule>();
    private IController mControllerInFocus;

    /** Until the app JSON is set, the data of an empty one. */
    public AppDataImpl(Context context) {
        // Going through setData with an empty object leaves header, brand and both lists non-null
        // before any app JSON arrives.
        setData(mApp);
    }

    @Override
    public void setData(JSONObject ans) {
        mApp = ans;
        // Captured by the anonymous classes below, so their getters read these objects on every
        // call rather than copying values now.
        final JSONObject header = optObject(ans, "header");
        final JSONObject brand = optObject(ans, "brand");
        mHeader = new IHeader() {
            public int getType() { return header.optInt("type"); }
            // without a display of its own, the navigation's default one
            public int getDisplay() { return header.optInt("display", Injector.getInstance().inject(INavigationProvider.class).getDefaultHeaderDisplayType()); }
            public String getContent() { return ParseUtils.getStringValueNotNull(header, "content"); }
            public String getImageUrl() { return ParseUtils.getStringValueNotNull(header, "imageUrl"); }
        };
        mBrand = new IBrand() {
            public String getBrandName() { return ParseUtils.getStringValueNotNull(brand, "name"); }
            public String getBrandLink() { return ParseUtils.getStringValueNotNull(brand, "link"); }
            public boolean showBrandLinks() { return brand.optBoolean("showLinks"); }
            public String getRedirectUrl() { return ParseUtils.getStringValueNotNull(brand, "redirectUrl"); }
            public String getEulaText() { return ParseUtils.getStringValueNotNull(brand, "eulaText"); }
            public String getEulaType() { return ParseUtils.getStringValueNotNull(brand, "eulaType"); }
            public String getImageUrl() { return ParseUtils.getStringValueNotNull(brand, "imageUrl"); }
        };

        // Each list is built fresh and assigned only when complete, so a getter never sees a
        // half-built list. A missing array leaves the list empty, and a null from PagesRegistery
        // drops that entry while later ones keep their order.
        LinkedList<IPageData> pages = new LinkedList<IPageData>();
        JSONArray pagesJson = ans.optJSONArray("pages");
        for (int i = 0; pagesJson != null && i < pagesJson.length(); i++) {
            IPageData page = PagesRegistery.getInstance().createPageData(pagesJson.optJSONObject(i));
            if (page != null) {
                pages.add(page);
            }
        }
        mPages = pages;

        LinkedList<IModule> modules = new LinkedList<IModule>();
        JSONArray modulesJson = ans.optJSONArray("modules");
        for (int i = 0; modulesJson != null && i < modulesJson.length(); i++) {
            IModule module = PagesRegistery.getInstance().createModuleData(modulesJson.optJSONObject(i));
            if (module != null) {
                modules.add(module);
            }
        }
        mModules = modules;
    }

    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        // A missing or non-object value gives an empty object, so the header and brand views
        // always have an object to read.
        return value == null ? new JSONObject() : value;
    }

    @Override
    public String getAppId() {
        // Null until setAppId is called; setData does not touch it.
        return mAppId;
    }

    @Override
    public void setAppId(String appId) {
        mAppId = appId;
    }

    /** No page kind of this app shows a map, so there is no displayer. */
    @Override
    public IMapDisplay getMapDisplayer() {
        return null;
    }

    @Override
    public void setCurrentPageControllerInFoucs(IController pc) {
        // The controller is only held here; nothing in this class clears it.
        mControllerInFocus = pc;
    }

    @Override
    public IController getCurrentPageControllerInFoucs() {
        return mControllerInFocus;
    }

    @Override
    public LinkedList<IPageData> getPages() {
        return mPages;
    }

    @Override
    public String getApplicationLink() {
        return ParseUtils.getStringValueNotNull(mApp, "link");
    }

    @Override
    public IHeader getApplicationHeader() {
        return mHeader;
    }

    @Override
    public IBrand getApplicationBrand() {
        return mBrand;
    }

    @Override
    public String getApplicationLabel() {
        return ParseUtils.getStringValueNotNull(mApp, "label");
    }

    @Override
    public String getApplicationIcon() {
        return ParseUtils.getStringValueNotNull(mApp, "icon");
    }

    @Override
    public String getBackgroundImage() {
        return ParseUtils.getStringValueNotNull(mApp, "bgImage");
    }

    @Override
    public String getAmsVersion() {
        return ParseUtils.getStringValueNotNull(mApp, "version");
    }

    @Override
    public int getPageIndexWithPageId(String pageId) {
        // Linear search in page-list order that returns the first match. equals is called on the
        // stored page's id, so a null pageId simply matches nothing.
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getId().equals(pageId)) {
                return i;
            }
        }
        return IPageData.INVALID_INDEX;
    }

    @Override
    public IModule getModuleByID(String id) {
        // Returns the first built module whose id matches, in JSON order, or null when none does.
        for (IModule module : mModules) {
            if (module.getId().equals(id)) {
                return module;
            }
        }
        return null;
    }

    @Override
    public boolean isRtl() {
        // A missing "rtl" reads as false.
        return mApp.optBoolean("rtl");
    }

    @Override
    public IPageData getPageData(int pageIndex) {
        // Bounds are checked here, so a negative or too-large index gives null rather than an
        // exception.
        return pageIndex >= 0 && pageIndex < mPages.size() ? mPages.get(pageIndex) : null;
    }

    @Override
    public IPageData getPageData(String pageId) {
        // An unknown id yields IPageData.INVALID_INDEX, which the bounds check above turns into
        // null when it lies outside the list.
        return getPageData(getPageIndexWithPageId(pageId));
    }
}
