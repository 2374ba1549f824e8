/*
 * Describes Facebook page data as nested feeds: a page holds feeds, each feed has a header and
 * posts, and each post has comments. Posts and comments share like state through
 * IFacebookLikeableItem.
 */
package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Public interface for Facebook page data
 */
public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {

	/**
	 * A feed is also page data whose contents are its posts, so it can be handled as a page of
	 * posts.
	 */
	public interface IFacebookFeedData extends IPageFeedData<IFacebookHeader, IFacebookFeedItemData>, IPageData<IFacebookFeedItemData> {
		IUser getUser();
	}
	
	public interface IFacebookHeader {
		String getCategory();
		int getLikesCount();
		IUser getUser();
		String getTitle();
		String getPicture();
	}
	
	/**
	 * A post is itself a feed, with the post as header and its comments as items.
	 */
	public interface IFacebookFeedItemData extends IPageFeedData<IFacebookFeedItemData, IFacebookCommentData>, IFacebookLikeableItem {
		public interface LikesCallback {
			public void updateLikes(int likes);
		}
		String getObjectId();
		String getType();
		long getTimeInMilliSeconds();
		IUser getUser();
		String getName();
		String getMessage();
		String getDescription();
		String getLink();
		boolean getIsLikeable();
		boolean getIsCommentable();
		/**
		 * Unlike the inherited getLikesCount(), this overload hands the count to the callback
		 * instead of returning it.
		 */
		void getLikesCount(LikesCallback callback);
		int getCommentsCount();
		String getPicture();
		String getVideoUrl();
		SocialInfo getShareInfo();
		public void setLikesPlusSign(Boolean plusSign);
		public boolean getLikesPlusSign();
		public void setCommentsPlusSign(Boolean plusSign);
		public boolean getCommentsPlusSign();
		void updateComment();
	}
	
	public interface IFacebookCommentData extends IFacebookLikeableItem {
		String getFromName();
		String getObjectId();
		long getTime();
		String getFromPicture();
		String getCommentMessage();
	}
	
	public interface IFacebookLikeableItem {
		boolean wasLiked();
		int getLikesCount();
		void setWasLiked(boolean like);
	}

}
