/*
 * Holds the texts and URL used for sharing, created from a JSON object, from a ShareInfo, or from
 * one string used as both title and URL. Channel-specific getters fall back to a general field
 * when their own is null. Email subject and Twitter title fall back to the title, while email body
 * and Facebook description fall back to the short description. The dialog title falls back to the
 * translated TitleShareVia string.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

public class SocialInfo
{
	private String title;
	private String shortDesc;
	private String dialogTitle;
	private String imageUrl;
	private String url;
	private String emailSubject;
	private String emailBody;
	private String twitterTitle;
	private String twitterFrom;
	private String fbDesc;	
	
	public static final String TITLE_KEY = "title";
	public static final String SHORT_DESC_KEY = "shortDesc";
	public static final String DIALOG_TITLE_KEY = "dialogTitle";
	public static final String IMAGE_URL_KEY = "imageUrl";
	public static final String URL_KEY = "url";
	public static final String EMAIL_SUBJECT_KEY = "emailSubject";
	public static final String EMAIL_BODY_KEY = "emailBody";
	public static final String TWITTER_TITLE_KEY = "twitterTitle";
	public static final String TWITTER_FROM_KEY = "twitterFrom";
	public static final String FB_DESC_KEY = "fbDesc";
	
	/**
	 * Returns null for a null object; otherwise reads each of the ten keys with a null default.
	 */
	public static SocialInfo build(JSONObject socialInfo)
	{
		SocialInfo result = null;
		if (socialInfo != null)
		{			
			result = new SocialInfo();
			
            // The title read here is also the fallback for emailSubject and twitterTitle, so a
            // missing twitterTitle key still yields a Twitter title when a title is present.
            result.title = ParseUtils.getStringValueNotNull(socialInfo, TITLE_KEY, null);
            result.shortDesc = ParseUtils.getStringValueNotNull(socialInfo, SHORT_DESC_KEY, null);
            result.dialogTitle = ParseUtils.getStringValueNotNull(socialInfo, DIALOG_TITLE_KEY, null);
            result.imageUrl = ParseUtils.getStringValueNotNull(socialInfo, IMAGE_URL_KEY, null);
            result.url = ParseUtils.getStringValueNotNull(socialInfo, URL_KEY, null);
            result.emailSubject = ParseUtils.getStringValueNotNull(socialInfo, EMAIL_SUBJECT_KEY, null);
            result.emailBody = ParseUtils.getStringValueNotNull(socialInfo, EMAIL_BODY_KEY, null);
            result.twitterTitle = ParseUtils.getStringValueNotNull(socialInfo, TWITTER_TITLE_KEY, null);
            result.twitterFrom = ParseUtils.getStringValueNotNull(socialInfo, TWITTER_FROM_KEY, null);
            result.fbDesc = ParseUtils.getStringValueNotNull(socialInfo, FB_DESC_KEY, null);
		}
		return result;
	}

	public SocialInfo(String titleAndUrl)
	{
		// Sets title and url; dialogTitle stays null and so falls back to the translated default.
		this.title = this.url = titleAndUrl;
	}

	/**
	 * imageUrl is not taken from ShareInfo, so shares built this way have no image.
	 */
	public SocialInfo(ShareInfo shareInfo)
	{	
		this.title = shareInfo.getTitle();
		this.shortDesc = shareInfo.getShortDescription();
		this.dialogTitle = shareInfo.getDialogTitle();
		this.imageUrl = null;
		this.url = shareInfo.getUrl();
		this.emailSubject = shareInfo.getEmailSubject();
		this.emailBody = shareInfo.getEmailBody();
		this.twitterTitle = shareInfo.getTwitterTitle();
		this.twitterFrom = shareInfo.getTwitterFrom();
		this.fbDesc = shareInfo.getFacebookDescription();
	}
	
	public SocialInfo()
	{
	}
	
	public String getTwitterFrom()
	{
		return twitterFrom;
	}

	public String getTitle()
	{
		return title;
	}

	public String getEmailBody()
	{
		// Example: with emailBody null and shortDesc "New menu", this returns "New menu"; when
		// both are null the result is null.
		return emailBody == null ? shortDesc : emailBody;
	}

	public String getTwitterTitle()
	{
		return twitterTitle == null ? title : twitterTitle;
	}
	
	public String getFbDesc()
	{
		return fbDesc == null ? shortDesc : fbDesc;
	}

	public String getEmailSubject()
	{
		return  emailSubject == null ? title : emailSubject;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * imageUrl has no setter and is filled only by build.
	 */
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	/**
	 * stringsOverride is passed to the localization lookup only when no dialog title was set; a
	 * set title is returned as is.
	 */
	public String getDialogTitle(JSONObject stringsOverride)
	{
		return dialogTitle == null ? LocalizationManager.getInstance().getTranslatedString("TitleShareVia", stringsOverride, null) : dialogTitle;
	}

	public String getShortDesc()
	{
		return shortDesc;
	}

	/**
	 * Setters store raw values, and the fallbacks apply at read time, so setting a field back to
	 * null restores its fallback.
	 */
	public void setTwitterFrom(String twitterFrom)
	{
		this.twitterFrom = twitterFrom;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setEmailBody(String emailBody)
	{
		this.emailBody = emailBody;
	}

	public void setTwitterTitle(String twitterTitle)
	{
		this.twitterTitle = twitterTitle;
	}

	public void setFbDesc(String fbDesc)
	{
		this.fbDesc = fbDesc;
	}

	public void setEmailSubject(String emailSubject)
	{
		this.emailSubject = emailSubject;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}


	public void setDialogTitle(String dialogTitle)
	{
		this.dialogTitle = dialogTitle;
	}

	public void setShortDesc(String shortDesc)
	{
		this.shortDesc = shortDesc;
	}
}
