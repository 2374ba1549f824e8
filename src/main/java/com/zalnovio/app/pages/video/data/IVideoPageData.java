/*
 * Declares the read-only shape of a video page: a header with a title and a video count, per-video
 * display items, and the feed type that joins the two.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

public interface IVideoPageData extends IPageData<IVideoPageData.IVideoFeedData> {

	public interface IVideoHeader {
		public String getTitle();
		public int getNumberOfVideos();
	}

    public interface IVideoFeedItemData {

    	public String getVideoImage();

		public String getVideoTitle();

		public String getVideoDescription();

		public String getVideoUrl();

		public String getVideoDuration();

		public String getVideoUploader();

		public int getVideoDurationInt();

		public long getVideoTime();

    	public int getNumberOfViews();

        public SocialInfo getSocialInfo();
    }

    /**
     * Binds the generic page feed to this header type and item type.
     */
    public interface IVideoFeedData extends IPageFeedData<IVideoHeader, IVideoFeedItemData> {
    }
}
