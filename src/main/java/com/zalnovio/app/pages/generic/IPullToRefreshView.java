package com.zalnovio.app.pages.generic;

public interface IPullToRefreshView {
	
	/**
	 * Upper bound shared by pull-to-refresh views.
	 */
	public static final int PULL_TO_REFRESH_MAX_VALUE = 50;
	
	public interface PullToRefreshListener {
		/**
		 * Receives the size of a refresh for tracking.
		 */
		public void trackRefresh(int size);
	}

	/**
	 * set an object to listen to refresh
	 */
	public void setPullToRefreshListener(PullToRefreshListener listener);
}
