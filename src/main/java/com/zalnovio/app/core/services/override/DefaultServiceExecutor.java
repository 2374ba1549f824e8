/*
 * Runs a network request for a service whose HTTP method and URL template come from the injected
 * service map, and hands the outcome to a JSON callback. getCacheKey must run before
 * executeService: it stores the URL that the GET and POST paths send to, built either from the
 * override URL or from the map entry's URL plus the GET parameters. A response counts as success
 * only when its success field is true. A successful response without maxAge gets the entry's
 * reload interval added before it is passed on.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServiceExecutor extends ServiceExecutor {

	public static final String HTTP_GET = "GET";
	private static final String HTTP_POST = "POST";

	private IServiceMap.IServiceMapEntry mServiceMapEntry;
	
	/**
	 * Written only by getCacheKey and read by both request methods, so it stays null until
	 * getCacheKey has run.
	 */
	private String mGeneratedUrl;

	public static final String KEY_SUCCESS = "success";
	public static final String KEY_RESULT = "result";	
	
	public static final String VALUE_FAILED = "failed";

	public DefaultServiceExecutor(Context context, String serviceName, JSONObject get, Map<String, Object> post,
			String overrideUrl, Map<String, String> headers, Integer timeout) {

		super(context, serviceName, get, post, overrideUrl, headers, timeout);
		// Resolved once at construction; it is null when the service name has no map entry, and
		// executeService then fails at once.
		mServiceMapEntry = Injector.getInstance().inject(IServiceMap.class)
				.getServiceEntry(mServiceName);
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb) {

		if (mServiceMapEntry == null) {
			resultCb.fail("Service name is not in the service map!");
		} else {
			String httpMethod = mServiceMapEntry.getMethod();
			// The method name is matched case-insensitively, so "get" and "Post" both work. Any
			// value other than GET or POST leaves resultCb uncalled.
			if (HTTP_GET.equalsIgnoreCase(httpMethod)) {
				performGetRequest(resultCb);
			} else if (HTTP_POST.equalsIgnoreCase(httpMethod)) {
				performPostRequest(resultCb);
			}
		}
	}

	/**
	 * Sends mPostParams as the body, with the shared headers and timeout. Transport errors pass
	 * straight to resultCb, and a response goes through processNetworkResult.
	 */
	private void performPostRequest(final CallBack<JSONObject> resultCb) {
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);
		ajaxCallback.ajax(mGeneratedUrl, mPostParams, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				processNetworkResult(resultCb, result);
			}

			@Override
			public void fail(String errorMsg) {
				resultCb.fail(errorMsg);
			}
		}, mHeaders, mTimeout);
	}

	/**
	 * Same flow as the POST path but with no body; any GET parameters are already part of
	 * mGeneratedUrl.
	 */
	private void performGetRequest(final CallBack<JSONObject> resultCb) {
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);
		ajaxCallback.ajax(mGeneratedUrl, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				processNetworkResult(resultCb, result);
			}

			@Override
			public void fail(String errorMsg) {
				resultCb.fail(errorMsg);
			}
		}, mHeaders, mTimeout);
	}

	private void processNetworkResult(CallBack<JSONObject> resultCb, JSONObject result) {
		// Logic to be done by the publisher:
		// 1) If the received result has a field success set to true, then
		// the result of the executor should be this whole result of the
		// response.
		// 2) Else if the result doesn't have success = true, the executor
		// should notify the caller that an error occurred.
		
		
		boolean success = result.optBoolean(KEY_SUCCESS, false);

		if (success) {

			// -1 is the fallback for a missing maxAge, so {"success":true} gains "maxAge" set to
			// the reload interval. An explicit -1 is replaced the same way. putOpt adds nothing
			// when the interval is null.
			int maxAge = result.optInt("maxAge", -1);
			if (-1 == maxAge) {
				try {
					result.putOpt("maxAge", mServiceMapEntry.getReloadInterval());
				} catch (JSONException e) {
				}
			}
			
			resultCb.success(result);
			
		} else {

			// The failure text comes from ParseUtils reading KEY_RESULT, with VALUE_FAILED passed
			// as its third argument.
			String failString = ParseUtils.getStringValueNotNull(result, KEY_RESULT, VALUE_FAILED);
			resultCb.fail(failString);
		}
	}

	@Override
	public String getCacheKey() {
		String cacheKey = null;
		// With no override, the key is the generated service URL, or null when the service is
		// unmapped. Each call also refreshes mGeneratedUrl to the value returned.
		if (mOverrideUrl == null) {
			//Generate the service URL normally
			cacheKey = mServiceMapEntry == null ? null : UrlGenerator.getInstance().generateUrl(mServiceMapEntry.getUrl(), mGetParams);
			mGeneratedUrl = cacheKey;
		} else {
			//Use the override URL
			cacheKey = mOverrideUrl;
			mGeneratedUrl = mOverrideUrl;
		}
		return cacheKey; 
	}

}
