/*
 * Callback through which a loading screen passes the loaded feed and the activity that should show
 * it.
 */
package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;

public interface ILoadingWait {
	public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData data);
}
