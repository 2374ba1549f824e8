/*
 * Logs a user in to LinkedIn through OAuth, keeps the resulting access token in preferences, and
 * reads the user's profile with it. The constructor restores a saved token. login starts
 * LinkedinLoginAct with a request token's authorization url, and onActivityResult trades the
 * returned verifier for an access token. onActivityResult relies on mRequestToken, mLoginCbContext
 * and mLoginHandler, and only login sets them. The access token and the client are set and cleared
 * together, so isAccessTokenExist also tells whether getUserInfo can run.
 */
package com.zalnovio.app.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.PreferencesWrapper;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInSocialProvider extends SocialProvider {
	private static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
	private static final String OAUTH_CALLBACK_HOST = "litestcalback";
	/**
	 * Sent with the request token and also handed to the login activity, so both use the same
	 * redirect target.
	 */
	private static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	
	private static final String CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	
	/**
	 * Set in login and answered in onActivityResult; a result that arrives without a prior login
	 * would find it null.
	 */
	private ProviderCallbackContext mLoginCbContext;
	
	private static final int LOGIN_REQUEST_CODE = 3;
	
	public static final String EXTRA_OAUTH_TOKEN_URL = "oAuthTokenUrl";
	public static final String EXTRA_OAUTH_CALLBACK_URL = "oAuthCallBackUrl";

	private Context mContext;
	
	private LinkedInOAuthService mOAuthService;
	
	private LinkedInApiClientFactory mFactory;
	
	private LinkedInRequestToken mRequestToken;
	
	private LinkedInAccessToken mAccessToken;

	private LinkedInApiClient mClient;
	
	/**
	 * Created in login on the calling thread, so the token exchange that onActivityResult posts
	 * runs on that thread's looper.
	 */
	private Handler mLoginHandler;
	
	public LinkedInSocialProvider(Context context) {
		super(context);
		mContext = context;
		mOAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);
		mFactory = LinkedInApiClientFactory.newInstance(CONSUMER_KEY, CONSUMER_SECRET);
		// Only the token key decides whether a session is restored; the secret is read as it is,
		// even if absent.
		String token = PreferencesWrapper.getStringValue("LinkedInToken");
		if (token != null) {
			String tokenSecret  = PreferencesWrapper.getStringValue("LinkedInTokenSecret");
			mAccessToken = new LinkedInAccessToken(token, tokenSecret);
	        mClient = mFactory.createLinkedInApiClient(mAccessToken);			
		}

	}

	@Override
	public void login(ProviderCallbackContext providerCallbackContext) {
		
		// An existing token ends the flow at once with a bare success, whereas a fresh login
		// reports {"result": true}.
		if (isAccessTokenExist()) {
			providerCallbackContext.success();
		} else {
			mLoginHandler = new Handler();
			mLoginCbContext = providerCallbackContext;
			ConduitFragAct.registerLinkedInProvider(this);
			// Kept in a field because onActivityResult needs this same request token to exchange
			// the verifier.
			mRequestToken = mOAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
			Intent intent = new Intent(mContext, LinkedinLoginAct.class);
			intent.putExtra(EXTRA_OAUTH_TOKEN_URL, mRequestToken.getAuthorizationUrl());
			intent.putExtra(EXTRA_OAUTH_CALLBACK_URL, OAUTH_CALLBACK_URL);
			providerCallbackContext.startActivityForResult(intent, LOGIN_REQUEST_CODE);
		}
	}

	@Override
	public void logout(ProviderCallbackContext providerCallbackContext) {
		// Clears stored and in-memory credentials and reports success whether or not anyone was
		// logged in.
		PreferencesWrapper.removeValue("LinkedInToken", false);
		PreferencesWrapper.removeValue("LinkedInTokenSecret", false);
		PreferencesWrapper.commit();
		mAccessToken = null;
		mClient = null;
		providerCallbackContext.success();
	}

	@Override
	public void getLoginStatus(ProviderCallbackContext providerCallbackContext) {
		JSONObject json = new JSONObject();
		try {
			// Reports {"result": true|false}; putting a boolean under a non-null key does not
			// throw, so the exception is ignored.
			json.put("result", isAccessTokenExist());
		} catch (JSONException e) {}
		providerCallbackContext.success(json);
	}

	@Override
	public void getUserInfo(ProviderCallbackContext providerCallbackContext) {
		JSONObject result = new JSONObject();
		JSONObject profile = new JSONObject();
		// Without a client, that is before any login or after logout, the caller gets an error.
		if (mClient == null) {
			providerCallbackContext.error();
			return;
		}
		final Person personProfile = mClient.getProfileForCurrentUser(EnumSet.of(ProfileField.FIRST_NAME, ProfileField.LAST_NAME, ProfileField.PICTURE_URL, 
                ProfileField.ID, ProfileField.HEADLINE, ProfileField.INDUSTRY, ProfileField.CURRENT_STATUS, ProfileField.SUMMARY, ProfileField.NUM_RECOMMENDERS));
		
		try {
			// Only seven of the requested fields are copied, and they are sent as {"profile":
			// {...}}.
			profile.put("firstName", personProfile.getFirstName());
	        profile.put("lastName", personProfile.getLastName());
	        profile.put("pictureUrl", personProfile.getPictureUrl());
	        profile.put("id", personProfile.getId());
	        profile.put("headline", personProfile.getHeadline());
	        profile.put("industry", personProfile.getIndustry());
	        profile.put("currentStatus", personProfile.getCurrentStatus());
	        result.put("profile", profile);
			providerCallbackContext.success(result);
		} catch (JSONException e) {
		}
	}
	
	public boolean isAccessTokenExist() {
		return mAccessToken != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored; a cancelled or failed login activity reports an error.
		if (requestCode == LOGIN_REQUEST_CODE) {
			if (resultCode  == Activity.RESULT_OK) {
				// The login activity is expected to return the OAuth verifier in the "verifier"
				// extra; a missing verifier is reported as an error.
				Bundle extras = data.getExtras();
				final String verifier = extras.getString("verifier");
				if (verifier != null) {
					mLoginHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Exchanges the saved request token and the verifier for an access
							// token, then stores both of its parts so the constructor can restore
							// the session next time.
							mAccessToken = mOAuthService.getOAuthAccessToken(mRequestToken, verifier);
							mClient = mFactory.createLinkedInApiClient(mAccessToken);
							PreferencesWrapper.saveString("LinkedInToken", mAccessToken.getToken(), false);
							PreferencesWrapper.saveString("LinkedInTokenSecret", mAccessToken.getTokenSecret(), false);
							PreferencesWrapper.commit();
							JSONObject result = new JSONObject();
							try {
								result.put("result", true);
							} catch (JSONException e) {
							}
							mLoginCbContext.success(result);
						}
					});
				} else {
					mLoginCbContext.error();
				}
				
			} else {
				mLoginCbContext.error();			
			}
		} 
	}

}
