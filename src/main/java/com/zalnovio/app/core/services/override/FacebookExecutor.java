/*
 * Builds JSON for page data, comments or like counts by calling the public Graph HTTP API, and
 * picks the branch from the service name. The data branch fires two requests at once: page details
 * and the post list. Both callbacks write into resultJson, which finalJson holds under "result".
 * Synchronized flag methods make whichever callback finishes second report success, and failed
 * reports at most one error. The comments and likes branches make one request each and fill the
 * same shared objects. The access token and user id are read from preferences both at construction
 * and again on each execute.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookExecutor extends ServiceExecutor{


	private String accessToken;
	/**
	 * Used to convert each post's and comment's created_time through Utils.DateTime.dateToLong.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
	private Context context;
	/**
	 * Stored in finalJson under "result" during construction. org.json keeps the reference, so
	 * later writes to resultJson show up in what the callbacks deliver.
	 */
	private JSONObject resultJson;
	private JSONObject finalJson;
	private int mTake;
	/**
	 * headerFlag and dataFlag record which half of the data request finished first, and failFlag
	 * records that an error was already reported. They are only touched inside the synchronized
	 * methods.
	 */
	private boolean headerFlag;
	private boolean dataFlag;
	private boolean failFlag;
	private String mServiceName;
	private String facebookProfileName;
	private String userId;
	private CallBack<JSONObject> resultCallback;
	private String mPostSource;
	private String mPostId;
	
	/**
	 * Reads pageName, postId, take (default 25) and extraInfo from the GET parameters. extraInfo
	 * holds a JSON string whose "type" becomes mPostSource.
	 */
	public FacebookExecutor(Context context, String serviceName, JSONObject get,
			Map<String, Object> post, String overrideUrl, Map<String, String> headers, Integer timeout) {
		super(context, serviceName, get, post, overrideUrl, headers, timeout);
		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper.getStringValue("facebook_user_id", null);
		facebookProfileName = ParseUtils.getStringValueNotNull(get, "pageName");
		mPostId = ParseUtils.getStringValueNotNull(get, "postId");
		mTake = get.optInt("take", 25);
		mServiceName = serviceName;
		this.context = context;
		finalJson = new JSONObject();
		resultJson = new JSONObject();
		
		try {
			String extraInfoString = ParseUtils.getStringValueNotNull(get, "extraInfo"); 
			// When extraInfo is blank, mPostSource stays null, and getPostsData then requests the
			// feed edge.
			if (!Utils.Strings.isBlankString(extraInfoString))
			{
				mPostSource = ParseUtils.getStringValueNotNull(new JSONObject(ParseUtils.getStringValueNotNull(get, "extraInfo")), "type");
			}
			finalJson.putOpt("result", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataFlag = false;
		headerFlag = false;
	}

	@Override
	public void executeService(CallBack<JSONObject> resultCb) {
		
		// Refreshed here so that a token stored after this object was built is used in the request
		// URLs.
		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper.getStringValue("facebook_user_id", null);
		// An unrecognised service name leaves resultCb uncalled. resultCallback must be set before
		// the two requests start, because their callbacks report through it.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")){
			resultCallback = resultCb;
			getUserInfo();
			getPostsData();
		} else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")){
			getComments(resultCb);
		} else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")){
			getLikes(resultCb);
		}
	}
	
	private void getPostsData(){
		String url = mOverrideUrl;
		if (Utils.Strings.isBlankString(url))
		{
			// A non-blank override URL is used as is. Otherwise "posts" selects the posts edge and
			// any other source selects the feed edge, both limited to mTake items.
			if ("posts".equals(mPostSource)){
				url = "https://graph.facebook.com/" + facebookProfileName + "/posts?access_token=" + accessToken + "&limit="+mTake;
			} else {
				url = "https://graph.facebook.com/" + facebookProfileName + "/feed?access_token=" + accessToken + "&limit="+mTake;			
			}
		}

		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	if (json!=null)
		    	{
		    		try 
		    		{
		    			JSONArray data = new JSONArray();
		    			
		    			JSONArray jsonArray = json.optJSONArray("data");
		    			for (int i=0 ; i<jsonArray.length() ; i++)
		    			{
		    				JSONObject post = jsonArray.getJSONObject(i);
		    				JSONObject resultPost = new JSONObject();

		    				resultPost.putOpt("icon", ParseUtils.getStringValueNotNull(post, "icon"));
		    				resultPost.putOpt("likeable", true);
		    				resultPost.putOpt("commentable", true);
		    				resultPost.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(post, "created_time")));
		    				resultPost.putOpt("videoUrl", ParseUtils.getStringValueNotNull(post, "source"));
		    				resultPost.putOpt("link", ParseUtils.getStringValueNotNull(post, "link"));
		    				
		    				resultPost.putOpt("name", ParseUtils.getStringValueNotNull(post, "name"));
		    				
		    				// A like summary with "count" is used directly. Otherwise likes are
		    				// counted from the data array, and wasLiked is set when any like's id
		    				// equals userId. For example, three likes with one from the user give
		    				// likesCount 3 and wasLiked true.
		    				JSONObject likes = post.optJSONObject("likes");
		    				if (likes != null)
		    				{
		    					if (likes.has("count"))
		    					{
		    						resultPost.putOpt("likesCount", likes.optInt("count"));
		    					}
		    					else
		    					{
		    						JSONArray likesArray = likes.optJSONArray("data");
		    						if (likesArray != null)
		    						{
		    							for (int j=0 ; j<likesArray.length() ; j++)
		    							{
		    								JSONObject like = likesArray.getJSONObject(j);
		    								if (ParseUtils.getStringValueNotNull(like, "id").equals(userId))
		    									resultPost.putOpt("wasLiked", true);
		    							}
		    							resultPost.putOpt("likesCount", likesArray.length());
		    						}
		    						else
		    							resultPost.putOpt("likesCount", 0);
		    						
		    						// A "next" link in paging means more likes exist than were
		    						// counted, which the likesPlusSign flag signals.
		    						JSONObject paging = likes.optJSONObject("paging");
		    						if(paging != null && paging.has("next"))
		    							resultPost.putOpt("likesPlusSign", true);
		    						else
		    							resultPost.putOpt("likesPlusSign", false);
		    						
		    					}
		    				}
		    				
		    				JSONObject comments = post.optJSONObject("comments");
		    				if (comments != null)
		    				{
		    					// The count covers only the comments returned in this page;
		    					// commentsPlusSign marks that further pages exist.
		    					resultPost.putOpt("commentCount", comments.optJSONArray("data").length());
		    					
		    					JSONObject paging = comments.optJSONObject("paging");
		    					if (paging != null && paging.has("next"))
		    						resultPost.putOpt("commentsPlusSign", true);
		    					else
		    						resultPost.putOpt("commentsPlusSign", false);
		    				}
		    				
		    				String type = ParseUtils.getStringValueNotNull(post, "type");
	    					resultPost.putOpt("type", type);
	    					
		    				// Photos get a picture URL built from object_id. Links and videos take
		    				// the "url" query parameter of their picture URL, and only when it is
		    				// non-blank. Other types get no largeImage, because putOpt with null
		    				// adds nothing.
		    				if (type.equals("photo"))
		    				{
		    					String picture = "https://graph.facebook.com/" + ParseUtils.getStringValueNotNull(post, "object_id") + "/picture?access_token=" + accessToken;
		    					resultPost.putOpt("largeImage", picture);
		    				}
		    				else if ((type.equals("link") || type.equals("video")))
		    				{
		    					String pictureUrl = Uri.parse(ParseUtils.getStringValueNotNull(post, "picture")).getQueryParameter("url");
		    					if (!Utils.Strings.isBlankString(pictureUrl))
		    						resultPost.putOpt("largeImage", pictureUrl);
		    				}
		    				else
		    					resultPost.putOpt("largeImage", null);
		    				
		    				JSONObject socialInfo = new JSONObject();
		    				// The message defaults to null, and falls back to the story text only
		    				// when status_type is present. Posts whose message is still null are
		    				// left out of data.
		    				String message = ParseUtils.getStringValueNotNull(post, "message", null);
		    				if (message == null && post.has("status_type"))
		    						message = ParseUtils.getStringValueNotNull(post, "story");
		    				
		    				socialInfo.putOpt("shortDesc", message);
		    				socialInfo.putOpt("socialId", "Facebook:" + ParseUtils.getStringValueNotNull(post, "id"));
		    				socialInfo.putOpt("imageUrl", ParseUtils.getStringValueNotNull(post,"picture"));
		    				socialInfo.putOpt("url", ParseUtils.getStringValueNotNull(post, "link"));
		    				
		    				resultPost.putOpt("socialInfo", socialInfo);
		    				resultPost.putOpt("message", message);
		    				resultPost.putOpt("image", ParseUtils.getStringValueNotNull(post, "picture"));
		    				resultPost.putOpt("id", ParseUtils.getStringValueNotNull(post, "id"));
		    				// selected and shareInfo are put as null, which putOpt skips, so
		    				// neither key appears in the output.
		    				resultPost.putOpt("selected", null);
		    				resultPost.putOpt("items", new JSONArray());
		    				resultPost.putOpt("fromPicture", ParseUtils.getStringValueNotNull(post, "picture"));
		    				resultPost.putOpt("shareInfo", null);
		    				
		    				JSONObject fromOrigin = post.optJSONObject("from");
		    				if (fromOrigin != null)
		    				{
		    					resultPost.putOpt("fromName", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
		    					JSONObject from = new JSONObject();
		    					from.putOpt("id", ParseUtils.getStringValueNotNull(fromOrigin, "id"));
		    					from.putOpt("category", ParseUtils.getStringValueNotNull(fromOrigin, "category"));
		    					from.putOpt("name", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
		    					resultPost.putOpt("from", from);
		    				}
		    				if (message != null)
		    					data.put(resultPost);
		    			}
		    			
		    			JSONObject pagingObject = json.optJSONObject("paging");
		    			// The Graph paging object is passed through unchanged, so callers can
		    			// request the next page via the override URL.
		    			resultJson.putOpt("paging",	pagingObject);
		    			resultJson.putOpt("data", data);
		    			dataFinished();
		    		} catch (JSONException ex) {
		    			ex.printStackTrace();
		    			Utils.Log.v(getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_DATA_GET ");
		    			failed("Error when trying to retrieve feed data");
		    		}
		    	}
		    	else
		    	{
		    		Utils.Log.v(getClass().getName(), "Error when trying to retrieve feed data");
		    		failed("Error when trying to retrieve feed data");
		    	}
		    }
		});	  
	}
	
	/**
	 * Fills the page header fields of resultJson and the envelope fields of finalJson: success
	 * true, maxAge 900. The picture URL is built from the returned page id.
	 */
	private void getUserInfo()
	{
		String url = "https://graph.facebook.com/" + facebookProfileName + "?access_token=" + accessToken;
		
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	if (json!=null)
		    	{
		    		try {
		    			
		    			finalJson.putOpt("error", null);
		    			finalJson.putOpt("maxAge", 900);
		    			finalJson.putOpt("success", true);
		    			
		    			String facebookPageId = ParseUtils.getStringValueNotNull(json, "id");
		    			resultJson.putOpt("id",facebookPageId);
		    			resultJson.putOpt("category", ParseUtils.getStringValueNotNull(json, "category"));
		    			resultJson.putOpt("likes", json.optInt("likes", 0));
		    			resultJson.putOpt("name", ParseUtils.getStringValueNotNull(json, "name"));
		    			String picture = "https://graph.facebook.com/" + facebookPageId + "/picture?access_token=" + accessToken;
		    			resultJson.putOpt("picture", picture);
		    			
		    			// Only a successful parse marks the header half done. A null response goes
		    			// to failed instead.
		    			headerFinished();
		    		} catch (JSONException ex) {
		    			ex.printStackTrace();
		    			Utils.Log.v(getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_USER_GET ");
		    		}
		    	}
		    	else
		    	{
		    		Utils.Log.v(getClass().getName(), "Error when trying to retrieve user data");  
		    		failed("Error when trying to retrieve user data");
		    	}
		    }
		});	
			
	}
	
	/**
	 * Called after the posts are stored. If the header already arrived, success fires now;
	 * otherwise the flag lets headerFinished fire it later.
	 */
	private synchronized void dataFinished()
	{
		if (headerFlag)
			resultCallback.success(finalJson);
		else
			dataFlag = true;
	}
	
	private synchronized void headerFinished()
	{
		if (dataFlag)
			resultCallback.success(finalJson);
		else
			headerFlag = true;
	}
	
	/**
	 * Reports only the first error of a data request, even when both requests fail.
	 */
	private synchronized void failed(String errorMsg)
	{
		if (!failFlag)
			resultCallback.fail(errorMsg);
		failFlag = true;
	}
	
	/**
	 * The request asks for summary=true so the response carries total_count, which is copied to
	 * total_comments_count. Each comment becomes author name, author picture URL, message, id and
	 * time.
	 */
	private void getComments(CallBack<JSONObject> resultCb) {
		
		resultCallback = resultCb;
		String url;
		if (Utils.Strings.isBlankString(mOverrideUrl))
		{
			url = "https://graph.facebook.com/" + mPostId + "/comments?access_token=" + accessToken + "&limit="+mTake + "&summary=true";
		}
		else
			url = mOverrideUrl;
		
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	if (json!=null)
		    	{
		    		try {
		    			
		    			JSONArray data = new JSONArray();
		    			
		    			JSONArray jsonArray = json.optJSONArray("data");
		    			for (int i=0 ; i<jsonArray.length() ; i++)
		    			{
		    				JSONObject comment = jsonArray.getJSONObject(i);
		    				JSONObject resultComment = new JSONObject();
		    				JSONObject from = comment.getJSONObject("from");
		    				resultComment.putOpt("fromName",ParseUtils.getStringValueNotNull(from, "name"));
		    				String authorId = ParseUtils.getStringValueNotNull(from, "id");
		    				String picture = "https://graph.facebook.com/" + authorId + "/picture?access_token=" + accessToken;
		    				resultComment.putOpt("profilePicture", picture);
		    				resultComment.putOpt("message",ParseUtils.getStringValueNotNull(comment, "message"));
		    				resultComment.putOpt("objectId", ParseUtils.getStringValueNotNull(comment, "id"));
		    				resultComment.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(comment, "created_time")));
		    				data.put(resultComment);
		    			}
		    				
		    			JSONObject pagingObject = json.optJSONObject("paging");
		    			resultJson.putOpt("paging",	pagingObject);
		    			resultJson.putOpt("data", data);
		    			JSONObject summaryObject = json.optJSONObject("summary");
    					resultJson.putOpt("total_comments_count",  summaryObject.optInt("total_count"));
		    			
		    			finalJson.putOpt("error", null);
		    			finalJson.putOpt("maxAge", 900);
		    			finalJson.putOpt("success", true);
		    			
		    			resultCallback.success(finalJson);
		    		} catch (JSONException ex) {
		    			ex.printStackTrace();
		    			resultCallback.fail("Error when trying to retrieve comments data");
		    		}
		    	}
		    	else
		    	{
		    		Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");  
		    		resultCallback.fail("Error when trying to retrieve comments data");
		    	}
		    }
		});	
	}

	/**
	 * Only the summary total is returned, as total_likes_count. The list of users who liked is not
	 * copied.
	 */
	private void getLikes(CallBack<JSONObject> resultCb) {
		
		resultCallback = resultCb;
		String url = "https://graph.facebook.com/" + mPostId + "/likes?access_token=" + accessToken + "&summary=true";
		
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	if (json != null) {
		    		try {
		    			JSONObject summaryObject = json.optJSONObject("summary");
		    			resultJson.putOpt("total_likes_count",	summaryObject.optInt("total_count"));
		    			finalJson.putOpt("error", null);
		    			finalJson.putOpt("maxAge", 900);
		    			finalJson.putOpt("success", true);
		    			resultCallback.success(finalJson);
		    		} catch (JSONException ex) {
		    			ex.printStackTrace();
		    		}
		    	} else {
		    		Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");  
		    		resultCallback.fail("Error when trying to retrieve comments data");
		    	}
		    }
		});
	}
	
	/**
	 * A non-blank override URL is the key. Otherwise the key is rebuilt from the same fields as
	 * the request URL, including the current access token. Unknown service names give an empty
	 * string.
	 */
	@Override
	public String getCacheKey() {
		if (!Utils.Strings.isBlankString(mOverrideUrl))
			return mOverrideUrl;
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET"))
			return "https://graph.facebook.com/" + facebookProfileName + "/" + mPostSource + "?access_token=" + accessToken + "&limit="+mTake;
		else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET"))
			return "https://graph.facebook.com/" + mPostId + "/comments?access_token=" + accessToken + "&limit="+mTake;
		else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET"))
			return "https://graph.facebook.com/" + mPostId + "/likes?access_token=" + accessToken + "&limit="+mTake;
		else 
			return "";
	}

	
}
