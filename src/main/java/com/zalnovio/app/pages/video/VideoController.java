package com.zalnovio.app.pages.video;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData;

/**
 * Controller of a video page: the list of its feed's videos. A video has no details page; its
 * row opens the video's URL in the in-app browser.
 */
public class VideoController extends BaseCmsPageController<IVideoPageData, IVideoPageData.IVideoFeedData> {

    public VideoController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // A new list fragment is made on each call, bound to this controller.
        return new VideoListFragment(this);
    }
}
