/*
 * Parses a video page's JSON into a paged feed of video items under a header. The feed reads its
 * source url and open-search flag from nested "params" and sends them back as request parameters
 * for the CMS_MEDIA_VIDEO_GET service. One handler, shared by all feeds, turns each response into
 * a fresh header and a list of items, and each item copies its fields out of the JSON when it is
 * built. The feed's channel shows up to six thumbnails, taken from loaded items, from its last
 * result, or from a fresh fetch.
 */
package com.zalnovio.app.pages.video.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPageDataImpl extends PageDataImpl<IVideoPageData.IVideoFeedData> implements IVideoPageData {
	
	public VideoPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IVideoFeedData buildContentData(JSONObject feedJson) {
		// A missing feed object yields no content data rather than an empty feed.
		return feedJson == null ? null : new VideoFeedImpl(feedJson);
	}
	
	@Override
	protected int getDefaultFeedNavigation() {
		return IPageData.FEED_NAVIGATION_PAGER;
	}
	
	public static class VideoFeedImpl extends PageFeedImpl<IVideoHeader, IVideoFeedItemData> implements IVideoFeedData {
		private static final String VIDEO_SERVICE_NAME = "CMS_MEDIA_VIDEO_GET";
		private static final String PARAM_URL = "url";
		private static final String PARAM_PARAMS = "params";
		
		private String mUrl;
		
		private boolean mIsOpenSearch;
		
		/**
		 * Static, so one parser is created lazily and reused by every VideoFeedImpl; it keeps no
		 * per-feed state and receives the previous header as an argument.
		 */
		private static IResponseHandler<IVideoHeader, IVideoFeedItemData> sParseHandler = null;

		public VideoFeedImpl(JSONObject feedJson) {
			super(feedJson);
			
			// Expects {"params": {"url": ..., "params": {"isOpenSearch": ...}}}; if the outer
			// level is missing the url stays null, and if either level is missing the flag stays
			// false.
			JSONObject paramsJson = feedJson.optJSONObject(PARAM_PARAMS);
			if (paramsJson != null) {
				mUrl = ParseUtils.getStringValueNotNull(paramsJson, PARAM_URL);
				JSONObject params = paramsJson.optJSONObject(PARAM_PARAMS);
				if (params != null) {
					mIsOpenSearch = params.optBoolean("isOpenSearch");
				}
			}

			// Seeds the header before any fetch with the inherited title and a zero count;
			// parseResult later builds a new header that carries this title forward with the
			// server total.
			VideoFeedHeader header = new VideoFeedHeader();
			header.mTitle = mTitle;
			header.mNumberOfVideo = 0;
			mHeaderData = header;
		}
		
		@Override
		protected String getServiceMapKey() {
			return VIDEO_SERVICE_NAME;
		}

		@Override
		protected void putParams(JSONObject params) throws JSONException {
			// The nested params are sent as a JSON string rather than an object, e.g.
			// "{\"isOpenSearch\":false}"; deviceType is always 2 here.
			params.put("deviceType", 2);
			params.put(PARAM_URL, mUrl);
			JSONObject extraParams = new JSONObject();
			extraParams.put("isOpenSearch", mIsOpenSearch);
			params.put(PARAM_PARAMS, extraParams.toString());
		}

		@Override
		public IResponseHandler<IVideoHeader, IVideoFeedItemData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IVideoPageData.IVideoHeader, IVideoPageData.IVideoFeedItemData>() {

					@Override
					protected Pair<IVideoHeader, List<IVideoFeedItemData>> parseResult(JSONObject result,
							IVideoHeader previousHeader) {
						VideoFeedHeader header = new VideoFeedHeader();
						// previousHeader must be non-null, because the title is taken from it and
						// only the count is read from the response.
						header.mTitle = previousHeader.getTitle();
						// A missing "total" gives 0, which makes isResponsePagingValid report that
						// there are no more pages.
						header.mNumberOfVideo = result.optInt("total", 0);
						
						List<IVideoFeedItemData> feedItemsList = null;
						
						// Without an "items" array the list stays null rather than empty; a
						// present but empty array gives an empty list.
						JSONArray itemsJsonArray = result.optJSONArray("items");
	    				if (itemsJsonArray != null) {
	    					int itemsArrLen = itemsJsonArray.length();
	    					feedItemsList = new LinkedList<IVideoPageData.IVideoFeedItemData>();
	    					for (int i = 0; i < itemsArrLen; i++) {
	    						feedItemsList.add(new VideoFeedItemDataImpl(itemsJsonArray.optJSONObject(i)));
	    					}
	    				}
						return new Pair<IVideoHeader, List<IVideoFeedItemData>>(header, feedItemsList);
					}

					@Override
					protected boolean isResponsePagingValid(IVideoHeader header,
							List<IVideoFeedItemData> items) {
						// More pages exist only when the server total exceeds the number of items
						// in this response. For example, a total of 25 with 10 items gives true,
						// and a total of 10 with 10 items gives false; no items at all always
						// gives false.
						if (items == null || items.size() == 0) {
							return false;
						}
						
						return (header.getNumberOfVideos() > items.size());
					}
				}; 
			}
			return sParseHandler;
		}

		@Override
		public boolean isMissingData() {
			// Always false: a video feed is never considered to be missing data.
			return false;
		}

		@Override
		protected IPageData.IPageContent.IChannel createChannel() {
			return new IPageData.IPageContent.IChannel() {

				// The last thumbnail set handed out, reused when no items are currently loaded.
				private String[] mImages = null;
				
				@Override
				public String getTitle() {
					return mTitle;
				}

				@Override
				public void getImage(final ImageCallback callback) {
					
					String[] images = null;
					
					// Use up to 6 images from the loaded items, or the cached ones
					int count = getFeedItemsCount();
					// Takes at most six, e.g. 9 loaded items give 6 images and 4 give 4; the
					// result also replaces the cached set.
					if (count > 0) {
						int realSize = count < 6 ? count : 6;
						images = new String[realSize];
						for (int i = 0; i < realSize; i++) {
							images[i] = getFeedItem(i).getVideoImage();
						}
						mImages = images;
					} else if (mImages != null) {
						images = mImages;
					}
					
					// Answers at once from loaded or cached images; it fetches items, bypassing
					// the cache, only when both are absent.
					if (images != null) {
						callback.success(images);
					} else {						
						getFeedItemsInner(new IPageFeedCallback<IVideoHeader, IVideoPageData.IVideoFeedItemData>() {
							
							@Override
							public void getFeedItemsResult(IVideoHeader pageFeedHeaderData,
									List<IVideoPageData.IVideoFeedItemData> feedItemsList, boolean hasMore) {
								String[] images = null;
								if (feedItemsList != null) {
									int count = feedItemsList.size();
									if (count > 0) {
										int realSize = count < 6 ? 
												count : 6;
												images = new String[realSize];
										for (int i = 0; i < realSize; i++) {
											images[i] = feedItemsList.get(i).getVideoImage();
										}
									}
								}
								// A null or empty result stores null and still calls success with
								// null, so callers must handle a null image array.
								mImages = images;
								callback.success(images);
							}
						}, 0, 1, false, false, CacheMethod.NoCache);
					}
				}
				
			};
		}
	}
	
	private static class VideoFeedHeader implements IVideoHeader {
		private String mTitle;
		
		private int mNumberOfVideo;
		
		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public int getNumberOfVideos() {
			return mNumberOfVideo;
		}
	}
	
    private static class VideoFeedItemDataImpl implements IVideoFeedItemData {
    	private String mVideoImage;
    	
    	private String mVideoTitle;
    	
    	private String mVideoDescription;
    	
    	private String mVideoUrl;
    	
    	private String mVideoDuration;
    	
    	private String mVideoUploader;
    	
    	private int mVideoDurationInt;
    	
    	private long mVideoTime;
    	
    	/**
    	 * Stays 0 when "info" or "stats" is absent, but becomes -1 when "stats" exists without a
    	 * "view" count.
    	 */
    	private int mVideoNumOfViews = 0;
    	
        private SocialInfo mSocialInfo;
    	
    	public VideoFeedItemDataImpl(JSONObject videoData) {
    		mVideoImage = ParseUtils.getStringValueNotNull(videoData, "mediumThumbnail");
    		mVideoTitle = ParseUtils.getStringValueNotNull(videoData, "title");
    		mVideoDescription = ParseUtils.getStringValueNotNull(videoData, "description");
            // -1 when "duration" is absent; the string form on the next line is derived from this
            // value.
            mVideoDurationInt = videoData.optInt("duration", -1);
    		mVideoDuration = secondsToString(mVideoDurationInt);
    		mVideoTime = videoData.optLong("time", 0);
    		mVideoUrl = ParseUtils.getStringValueNotNull(videoData, "link");
    		mVideoUploader = ParseUtils.getStringValueNotNull(videoData, "author");
    		
    		// Falls back to "stream"."url" only when "link" is blank; otherwise the stream is
    		// ignored.
    		if (Utils.Strings.isBlankString(mVideoUrl)) {
    			JSONObject stream = videoData.optJSONObject("stream");
    			if (stream != null) {
    				mVideoUrl = ParseUtils.getStringValueNotNull(stream, "url");
    			}
    		}
    		
    		JSONObject info = videoData.optJSONObject("info");
    		if (info != null) {
    			JSONObject stats = info.optJSONObject("stats");
    			if (stats != null) {
    				mVideoNumOfViews = stats.optInt("view", -1);
    			}
    		}

            mSocialInfo = SocialInfo.build(videoData.optJSONObject("socialInfo"));
    	}
    	
    	/**
    	 * Formats seconds as minutes and zero-padded seconds, e.g. 125 gives "2:05" and 3600 gives
    	 * "60:00"; hours are not split out.
    	 */
    	public String secondsToString(int time) {
    		int minutes = time / 60;
            int seconds = time % 60;
            return String.format("%d:%02d", minutes, seconds);
    	}

		@Override
		public String getVideoImage() {
			return mVideoImage;
		}

		@Override
		public String getVideoTitle() {
			return mVideoTitle;
		}

		@Override
		public String getVideoDescription() {
			return mVideoDescription;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public String getVideoDuration() {
			return mVideoDuration;
		}

		@Override
		public String getVideoUploader() {
			return mVideoUploader;
		}
		
		@Override
		public int getVideoDurationInt() {
			return mVideoDurationInt;
		}

		@Override
		public long getVideoTime() {
			return mVideoTime;
		}

		@Override
		public int getNumberOfViews() {
			return mVideoNumOfViews;
		}

        @Override
        public SocialInfo getSocialInfo() {
            return mSocialInfo;
        }
    }

}
