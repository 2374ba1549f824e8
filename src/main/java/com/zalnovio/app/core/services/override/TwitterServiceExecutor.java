/*
 * Runs a Twitter search through twitter4j for the CMS_TWITTER_QUERY_GET service and returns a JSON
 * list of tweets. The search runs on an AsyncTask background thread, and the callback is invoked
 * from onPostExecute. Each tweet is reduced to the profile image URL, HTML-formatted text and a
 * relative time string.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterServiceExecutor extends ServiceExecutor {
	Twitter mTwitter = null;
	
	public TwitterServiceExecutor(Context context, String serviceName,
			JSONObject get, Map<String, Object> post, String overrideUrl, Map<String,String> headers, Integer timeout) {
		super(context, serviceName, get, post, overrideUrl, headers, timeout);
		  
		// One client is built per executor from the OAuth consumer and access credentials set
		// here, and every search reuses it.
		ConfigurationBuilder configBuilder = new ConfigurationBuilder();
		
		configBuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
			  .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
			  .setOAuthAccessToken("YOUR_TWITTER_ACCESS_TOKEN")
			  .setOAuthAccessTokenSecret("YOUR_TWITTER_ACCESS_TOKEN_SECRET");

		mTwitter = new TwitterFactory(configBuilder.build()).getInstance();
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb) {
		
		// Any other service name leaves resultCb uncalled.
		if (mServiceName.equals("CMS_TWITTER_QUERY_GET")) {
			try {
				// The query is copied into a new JSONObject passed as params[0]. If mGetParams
				// lacks a string "query", getString throws before the task starts, and the outer
				// catch reports "Failed".
				new AsyncTask<JSONObject, Integer, JSONObject>() {

					@Override
					protected JSONObject doInBackground(JSONObject... params) {
						JSONObject result = new JSONObject();
						JSONArray tweetsArr = new JSONArray();
						
						try {
							// Both JSON and search errors produce {"success":false} instead of
							// throwing, so onPostExecute always receives an object.
							Query query = new Query(params[0].getString("query"));
							QueryResult queryResult = mTwitter.search(query);
							
							for (twitter4j.Status tweet : queryResult.getTweets()) {
								JSONObject tweetObj = new JSONObject();
								
								tweetObj.put("icon", tweet.getUser().getProfileImageURL());
								tweetObj.put("formattedDescription", formatTweetText(tweet.getText(), tweet.getURLEntities()));
								tweetObj.put("formattedDatetime", Utils.DateTime.toTimeAgo(tweet.getCreatedAt(), null));
								tweetsArr.put(tweetObj);
							}
							
							result.put("success", true);
							result.put("tweets", tweetsArr);
						} catch (JSONException e) {
							try {
								result.put("success", false);
							} catch (JSONException e1) {
								
							}
						} catch (TwitterException e) {
							try {
								result.put("success", false);
							} catch (JSONException e1) {
								
							}
						}
						return result;
					}

					@Override
					protected void onPostExecute(JSONObject jsonObject) {
						try {
							if (jsonObject.getBoolean("success")) {
								resultCb.success(jsonObject);
							} else {
								resultCb.fail("Failed");
							}
						} catch (JSONException e) {
							
						}
					}
					
				}.execute(new JSONObject().put("query", mGetParams.getString("query")));
			} catch (JSONException e) {
				resultCb.fail("Failed");
			}
		}		
	}

	private String formatTweetText(String tweet, URLEntity[] urls) {
		// The text is escaped first, so markup in a tweet shows as text. The escapes contain no @
		// or #, so the link pass below does not touch them.
		String html = tweet.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String pattern = "([@#]\\w*)";
		String linkReplacement = "<a href=\"$1\">$1</a>"; 
		
		// Each @ or # token becomes a link whose href is the token itself. For example, "hi @bob"
		// becomes hi <a href="@bob">@bob</a>.
		html = html.replaceAll(pattern, linkReplacement);
		
		// Each URL entity's short URL is used as a regular expression and wrapped in a link to
		// itself.
		for (URLEntity urlEntity : urls) {
			pattern = "(" + urlEntity.getURL() + ")";			
			html = html.replaceAll(pattern, linkReplacement);
		}
		
		return html;
	}
	
	@Override
	public String getCacheKey() {
		// No cache key is produced for any Twitter request.
		return null;
	}

}
