/*
 * Wraps the legacy Facebook SDK so the app can like, unlike and comment on Graph objects,
 * restoring a saved session or asking the user to log in when needed. One shared instance comes
 * from getInstance, which reuses the bridge's Facebook object or builds one from an app id and a
 * stored access token. Every action passes through makeAsyncRequest: with a valid session it runs
 * at once on an AsyncFacebookRunner, otherwise it is packed into a PendingRequest that
 * AuthorizeListener replays after login. The static activity set by init is read only by
 * loginToFacebook, so init must run before it. RequestEntry carries the object id, action type and
 * comment as request state.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Settings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.cplugins.ConnectPlugin;
import com.zalnovio.app.cplugins.ConnectPluginBridge;
import com.zalnovio.app.data.IAppData;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequest {
	
	/*## Constants ###############################################################	*/
	
	private static final String FACEBOOK_USER_ID = "facebook_user_id";
	private static final String FACEBOOK_ACCESS_TOKEN = "access_token";
	private static final String FACEBOOK_ACCESS_EXPIRES = "access_expires";
	private static final String FACEBOOK_APP_ID = "facebook_app_id";
	
	/**
	 * Asked for by makeAsyncRequest when it has to authorize; loginToFacebook passes its own list
	 * instead.
	 */
	private static final String[] FACEBOOK_PREMISSIONS = { "publish_actions" };
	/**
	 * Lower and upper bounds on the comment box height in text lines; MIN_LINE_NUMBER also sizes
	 * the Honeycomb container in showDialog.
	 */
	private static final int MIN_LINE_NUMBER = 3;
	private static final int MAX_LINE_NUMBER = 5;
	
	private static final String TAG = "FacebookRequest";

	/*## Statics ###############################################################	*/

	private static Activity context;
	private static FacebookRequest sInstance;
	
	/*## Public Static Methods ###############################################################*/
	
	public static void init(Activity context) {
		// Kept in a static field and read by loginToFacebook, so it must be set before a login is
		// started.
		FacebookRequest.context = context;
	}
	
	
	public static FacebookRequest getInstance() {
		// Lazily builds the shared instance on first use, which also builds or fetches the
		// Facebook object in the constructor.
		if (sInstance == null) {
			sInstance = new FacebookRequest();
		}
		return sInstance;
	}
	
	/*## Members ###############################################################	*/

	private Facebook mFacebook;
	private String mUserId;

	/*## private constructor ###############################################################	*/

	private FacebookRequest() {
		// Takes the Facebook object the bridge holds, or makes one when it holds none.
		mFacebook = ConnectPluginBridge.getInstance().getFacebookObject();
		if (mFacebook == null) {
			initFacebookObject();
		}
	}
	
	/*## private Methods ###############################################################	*/
	
	private Facebook initFacebookObject() {
		// Prefer the app id from Settings, fall back to the stored one
		String amsFacebookAppId = PreferencesWrapper.getStringValue(FACEBOOK_APP_ID, null);
		String settingsAppId = Settings.getInstance().getFacebookAppId();
		String appId = settingsAppId == null ? amsFacebookAppId : settingsAppId;
		
		// Built before any stored token is applied, so the object starts without a session until
		// the thread below sets one.
		mFacebook = new Facebook(appId);
		
		final String accessToken = PreferencesWrapper.getStringValue(FACEBOOK_ACCESS_TOKEN, null);
	    // -1 is the default when nothing is stored, and the check below treats it as having no
	    // expiry saved.
	    final Long expires = PreferencesWrapper.getLongValue(FACEBOOK_ACCESS_EXPIRES, -1L);

	    // The token is restored only when both a token and an expiry were saved; with either
	    // missing the object stays logged out.
	    if ((accessToken != null) && (expires != -1)) {
		// Facebook.request is a blocking network call, so the token restore and the /me lookup run
		// off the calling thread.
		Thread t = new Thread(new Runnable() {
		    public void run() {
			mFacebook.setAccessToken(accessToken);
			mFacebook.setAccessExpires(expires);

			try {
			    JSONObject me = new JSONObject(mFacebook.request("/me"));
			    // optString stores null when the reply has no id, and getString on the next line
			    // then throws JSONException, which skips the ConnectPlugin update.
			    setUserId(me.optString("id", null));
			    ConnectPlugin.getInstance().setUserId(me.getString("id"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    }
		});
		t.start();
	    }
		
		// Publishes the object so later constructions take it from the bridge instead of building
		// it again.
		ConnectPluginBridge.getInstance().setFacebookObject(mFacebook);
		// This runs before the thread above has fetched the id, so it passes whatever mUserId held
		// beforehand, which is often null. The id from /me only reaches ConnectPlugin, from the
		// thread above.
		ConnectPluginBridge.getInstance().setUserId(mUserId);
		return mFacebook;

	}
	
	/*## public Methods ###############################################################	*/

	public void setUserId(String id){
		mUserId = id;
	}
	
		
	
	public void setFacebookObject(Facebook facebook) {
		mFacebook = facebook;
	}
	
	public void loginToFacebook() {
		String[] permission = {"publish_stream"};
		// Does nothing when the session is already valid; otherwise it opens the login flow on the
		// activity given to init.
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(context, permission, new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Token and expiry are saved so initFacebookObject can restore the session on
					// a later start; both writes are followed by one commit call.
					PreferencesWrapper.saveString(FACEBOOK_ACCESS_TOKEN, mFacebook.getAccessToken(), false);
					PreferencesWrapper.saveLong(FACEBOOK_ACCESS_EXPIRES, mFacebook.getAccessExpires(), false);
					PreferencesWrapper.commit();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					Utils.Log.v(this.getClass().getName(), "Error when trying to login to facebook : Facebook Error");
				}

				@Override
				public void onError(DialogError e) {
					Utils.Log.v(this.getClass().getName(), "Error when trying to login to facebook");
					e.printStackTrace();
				}

				@Override
				public void onCancel() {
					
				}
				
			});
		}
	}
	
	
	/**
	 * For itemId "123" this posts to "/123/likes"; unlikeItem sends DELETE to the same path.
	 */
	public void likeItem(String itemId, RequestListener listener, Object state, Activity activity) {
		makeAsyncRequest("/" + itemId + "/likes", new Bundle(), "post", listener, itemId, state, activity);
	}

	public void commentItem(String itemId, RequestListener listener, Object state, String text, Activity activity) {
		Bundle parameters = new Bundle();
		parameters.putString("message", text);
		makeAsyncRequest("/" + itemId + "/comments", parameters, "post", listener, itemId, state, activity);
	}
	
	public void unlikeItem(String itemId, RequestListener listener ,Object state, Activity activity) {
		makeAsyncRequest("/" + itemId + "/likes", new Bundle(), "delete", listener,itemId, state, activity);
	}
	
	/**
	 * Passes the activity result back to the SDK, which is where a login started by authorize
	 * completes and calls its DialogListener.
	 */
	public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private void makeAsyncRequest(String graphPath,
			  Bundle parameters, 
			  String httpMethod,
			  RequestListener listener,
			  String objectId,  
			  Object state,
			  Activity activity) {
		// Without a Facebook object the listener is told of a failure at once, with a null error
		// and the caller's state.
		if (mFacebook != null) {
			if (mFacebook.isSessionValid()) {
				AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
				asyncFacebookRunner.request(graphPath, parameters, httpMethod, listener, state);
			} else {
				// objectId is not sent with the request; it only travels in the PendingRequest so
				// the replay gets the same arguments.
				PendingRequest pendingRequest = new PendingRequest(graphPath, parameters, httpMethod, listener, objectId, state);
				
				// Authorize on the UI thread, then replay the request
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// authorize shows login UI, which is why it is posted to the UI thread;
						// the listener replays the pending request on success.
						mFacebook.authorize(activity, FACEBOOK_PREMISSIONS, new AuthorizeListener(FacebookRequest.this, pendingRequest, activity));		
					}
				};
			
				activity.runOnUiThread(runnable);
			}
		} else {
			listener.onFacebookError(null, state);
		}
	}
	
	public void showDialog(final String objectId, final RequestListener requestListener, final Object state, final Activity activity) {
		
		// The box height stays between MIN_LINE_NUMBER and MAX_LINE_NUMBER lines, and the text is
		// aligned right or left from the app's RTL flag.
		final EditText postMessage	= new EditText(activity);

		postMessage.setMinLines(FacebookRequest.MIN_LINE_NUMBER);
		postMessage.setMaxLines(FacebookRequest.MAX_LINE_NUMBER);
        postMessage.setGravity((Injector.getInstance().inject(IAppData.class).isRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
		postMessage.setHint(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogPlaceholder", null,null));		
        
        View messageContent = postMessage;
       	
        // From Honeycomb on, the box may shrink to one line inside a padded LinearLayout whose
        // minimum height still fits three lines.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	postMessage.setMinLines(1);
        	postMessage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        	LinearLayout postContainer = new LinearLayout(activity);
        	int padding = Utils.UI.convertDpToPx(20f);
        	postContainer.setPadding(padding, padding, padding, padding);
        	// With a 40px line height, 10px top and bottom text padding and 20dp converted to
        	// 40px, the minimum height is 40*3 + 10 + 10 + 80 = 220px.
        	postContainer.setMinimumHeight(postMessage.getLineHeight()*MIN_LINE_NUMBER+postMessage.getPaddingBottom()+postMessage.getPaddingTop()+padding*2);
        	postContainer.addView(postMessage);
        	messageContent = postContainer;
        }
        
        // Create Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		builder.setIcon(R.drawable.facebook_icon)
		       .setTitle(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogTitle", null,null))
		       .setView(messageContent)
		       .setPositiveButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonOkShort",null, null),
		    		   new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {

		    				String message = postMessage.getText().toString();
		    				((RequestEntry) state).setComment(message);
		    				// Goes through the shared instance, so the comment uses the same
		    				// Facebook object and session as the other actions.
		    				FacebookRequest.getInstance().commentItem(objectId, requestListener, state, postMessage.getText().toString(), activity );
		    				dialog.dismiss();
		    			}
		    	    	   
		                         })
			.setNegativeButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonCancel",null, null),
					new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
		
		builder.create().show();
		
	}
	
	public void showResultToast(FragmentActivity activity,String toastMessage) {
		try {
			// Any exception from building or showing the toast is caught and logged rather than
			// passed to the caller.
			Toast.makeText(activity, toastMessage,Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex) {
			Utils.Log.e(TAG, "Result toast failed: ", ex);
		}

	}
	
	/**
	 * Holds every argument of a request made while logged out, so AuthorizeListener can pass them
	 * back to makeAsyncRequest after login.
	 */
	public class PendingRequest {
		
		PendingRequest(String graphPath,
			    Bundle parameters, 
			    String httpMethod,
			    RequestListener listener,
			    String objectId,
			    Object state) {
			pendingGraphPath = graphPath;	
			pendingParams = parameters;
			pendingHttpMethod = httpMethod;
			pendingRequestListener = listener;
			pendingObjectId = objectId;
			pendingState = state;
		}
		
		String pendingGraphPath;
		Bundle pendingParams; 
		String pendingHttpMethod; 
		RequestListener pendingRequestListener;
		String pendingObjectId;
		Object pendingState;
	}
	
	/**
	 * Created for each authorization that makeAsyncRequest starts, carrying the request to replay
	 * and the activity to use for it.
	 */
	class AuthorizeListener implements DialogListener {
		
		final FacebookRequest mFacebookRequest;
		final PendingRequest mPendingRequest;
		final Activity mActivity;
		
		public AuthorizeListener(FacebookRequest facebookRequest, PendingRequest pendingRequest, Activity activity) {
			this.mFacebookRequest = facebookRequest;
			this.mPendingRequest = pendingRequest;
			this.mActivity = activity;
		}
		
		@Override
		public void onComplete(Bundle values) {
			String token = mFacebookRequest.mFacebook.getAccessToken();
			long tokenExpires = mFacebookRequest.mFacebook.getAccessExpires();

			// Stores the new token and expiry under the same keys initFacebookObject reads at
			// startup.
			PreferencesWrapper.saveLong(FACEBOOK_ACCESS_EXPIRES, tokenExpires, false);
			PreferencesWrapper.saveString(FACEBOOK_ACCESS_TOKEN, token, false);
			PreferencesWrapper.commit();
			
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebookRequest.mFacebook);
			Bundle params = new Bundle();
			params.putString("fields", "id");
			// Looks up the user's id and stores it under FACEBOOK_USER_ID; this runs alongside the
			// replay below, which does not wait for it.
			asyncRunner.request("me", params, new RequestListener() {
				
				@Override
				public void onIOException(IOException e, Object state) {
					e.printStackTrace();
					
				}
				
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					e.printStackTrace();
				}
				
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					e.printStackTrace();
				}
				
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					e.printStackTrace();
				}
				
				@Override
				public void onComplete(String response, Object state) {
					try {
						JSONObject json = new JSONObject(response);
						String userId = json.optString("id");
						PreferencesWrapper.saveString(FACEBOOK_USER_ID, userId, true);
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// The session should now be valid, so this normally runs the request directly; if it
			// is not, makeAsyncRequest starts another authorization.
			makeAsyncRequest(mPendingRequest.pendingGraphPath, 
					mPendingRequest.pendingParams, 
					mPendingRequest.pendingHttpMethod, 
					mPendingRequest.pendingRequestListener, 
					mPendingRequest.pendingObjectId, 
					mPendingRequest.pendingState,
					mActivity);
	
		}
		
	
		/**
		 * Failed or cancelled logins drop the pending request without calling its listener.
		 */
		@Override
		public void onFacebookError(FacebookError e) {}
		
		@Override
		public void onError(DialogError e) {}
		
		@Override
		public void onCancel() {}
		
	}
	
	
	public static class RequestEntry {
		
		public static final int TYPE_LIKE = 0;
		public static final int TYPE_COMMENT = 1;
		public static final int TYPE_UNLIKE = 2;
		
		/**
		 * Indexed by the TYPE_ constants: TYPE_LIKE 0 gives "like", TYPE_COMMENT 1 "comment" and
		 * TYPE_UNLIKE 2 "unlike".
		 */
		public static String[] POST_ACTIONS_TEXT = {
			"like","comment","unlike"
		};
		
		public RequestEntry(String objectId ,int requestType) {
			mObjectId = objectId;
			mRequestType = requestType;
		}
		
		private final String mObjectId;
		private final int mRequestType;
		
		/**
		 * Stays null except for comments, where showDialog fills it from the dialog text before
		 * sending.
		 */
		private String mComment;
		
		
		public String getObjectId() {
			return mObjectId;
		}
		
		public int getRequestType() {
			return mRequestType;
		}
		
		public String getComment() {
			return mComment;
		}
		
		public void setComment(String comment) {
			mComment = comment;
		}
	};


}
