/*
 * Declares the application-wide data contract: app id and link, the ordered page list with lookups
 * by index or page id, module lookup by id, header and brand descriptions, label, icon, background
 * image, RTL flag, and the page controller currently in focus. setData takes a JSONObject as
 * input.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONObject;

public interface IAppData 
{
	String getAppId();
	void setAppId(String appId);

	IMapDisplay getMapDisplayer();

	void setCurrentPageControllerInFoucs(IController pc);
	IController getCurrentPageControllerInFoucs();
    LinkedList<IPageData> getPages();
	String getApplicationLink();

	public static interface IHeader
	{
		/**
		 * Header content kinds returned by getType: text, image, or both.
		 */
		public static final int HEADER_TYPE_TEXT = 0;
		public static final int HEADER_TYPE_IMAGE = 1;
		public static final int HEADER_TYPE_TEXT_IMAGE = 2;
					      	 
		/**
		 * Values for getDisplay; the navigation base implementation defaults to
		 * HEADER_DISPLAY_APP_HEADER and home-page navigations default to
		 * HEADER_DISPLAY_PAGE_TITLE.
		 */
		public static final int HEADER_DISPLAY_APP_HEADER = 0;
		public static final int HEADER_DISPLAY_PAGE_TITLE = 1;
					 
		int getType();
		int getDisplay();
		String getContent();
		String getImageUrl();
	}
	
    public interface IBrand
    {
    	String getBrandName();
    	String getBrandLink();
    	boolean showBrandLinks();
    	String getRedirectUrl();
    	String getEulaText();
    	String getEulaType();
    	String getImageUrl();
    }

    IHeader getApplicationHeader();

    IBrand getApplicationBrand();

    String getApplicationLabel();

    String getApplicationIcon();

    String getBackgroundImage();

    String getAmsVersion();

    int getPageIndexWithPageId(String pageId);

    IModule getModuleByID(String id);

    void setData(JSONObject ans);

    boolean isRtl();

    IPageData getPageData(int pageIndex);

    IPageData getPageData(String pageId);
}
