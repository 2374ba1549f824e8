/*
 * Loads a content's feed items page by page from a service and keeps them in memory. The initial,
 * refresh and next entry points each set a LoadingState and call getFeedItemsInner with skip/take
 * values and a CacheMethod. ServicesResultHandler parses the service result off the main thread
 * with the subclass's IResponseHandler. Its onPostExecute then merges the parsed page into mItems,
 * mHeaderData and mPagingNextUrl, calls the caller's callback, and only after that sets the state
 * back to Idle. getFeedInitialItems skips the request when items were fetched within
 * getMemoryCacheTime.
 */
package com.zalnovio.app.pages.data;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageFeedImpl<T, I> extends PageContentImpl implements
        IPageData.IPageFeedData<T, I> {

    protected static final int INITIAL_TAKE = 25;
    private static final String PARAM_SKIP = "skip";
    private static final String PARAM_TAKE = "take";
    protected static final String KEY_PAGING = "paging";
    protected static final String KEY_NEXT = "next";
    protected static final String KEY_NEXT_URL = "nextUrl";

    /**
     * Time the last initial or refresh request was sent, not when it completed; 0 means never.
     */
    private long mLastCacheTime = 0;

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final int MEMORY_CACHE_TIME = 2 * 60 * 1000; // in msec (2 mins)

    private final String TAG = getClass().getSimpleName();

    private List<I> mItems; // all items, including loaded pages
    protected T mHeaderData;

    protected int mCurrentItemIndex;

    /**
     * Idle between requests; set to Initial, Refresh or Next when a request starts and reset by
     * finishLoading.
     */
    private LoadingState mLoadingState;
    /**
     * Next-page address from the last parsed response; null means there is no further page, which
     * callbacks report as hasMore false.
     */
    private String mPagingNextUrl;

    /**
     * Replace clears the list before adding the new page, Append adds to the end, and NoCache
     * leaves both the list and the loading state untouched.
     */
    protected enum CacheMethod {
        NoCache,
        Append,
        Replace
    }

    /**
     * parseResult runs on a background thread and gets the current header so it can build on it;
     * isResponsePagingValid decides whether the response's paging URL is kept.
     */
    protected abstract static class IResponseHandler<T, I> {
        protected boolean isResponsePagingValid(T header, List<I> responseData) {
            return true;
        }

        protected abstract Pair<T, List<I>> parseResult(JSONObject serviceResult, T currentHeader);
    }

    /**
     * Starts with an empty list and no header, so the first getFeedInitialItems always sends a
     * request.
     */
    public PageFeedImpl(JSONObject data) {
        super(data);
        this.mLastCacheTime = 0;
        mItems = new ArrayList<I>();
        mHeaderData = null;
        mCurrentItemIndex = IPageData.INVALID_INDEX;
        mLoadingState = LoadingState.Idle;
    }

    @Override
    public T getHeader() {
        return mHeaderData;
    }

    @Override
    public int getFeedItemsCount() {
        return (null == mItems) ? 0 : mItems.size();
    }

    @Override
    public I getFeedItem(int itemIndex) {
        return (IPageData.INVALID_INDEX < itemIndex && null != mItems && mItems.size() > itemIndex)
                ? mItems.get(itemIndex)
                : null;
    }

    @Override
    public I getCurrentFeedItem() {
        return getFeedItem(getCurrentItemIndex());
    }

    @Override
    public LoadingState getLoadingState() {
        return mLoadingState;
    }

    /**
     * An unset index becomes 0 once items exist; an empty list forces INVALID_INDEX.
     */
    @Override
    public int getCurrentItemIndex() {
        if (null == mItems || 0 == mItems.size()) {
            mCurrentItemIndex = IPageData.INVALID_INDEX;
        } else {
            if (IPageData.INVALID_INDEX == mCurrentItemIndex) {
                mCurrentItemIndex = 0;
            }
        }
        return mCurrentItemIndex;
    }

    @Override
    public void setCurrentItemIndex(int itemIndex) {
        if (null == mItems) {
            mCurrentItemIndex = IPageData.INVALID_INDEX;
        } else {
            // Out-of-range indexes are ignored and the previous index is kept.
            if (IPageData.INVALID_INDEX < itemIndex && mItems.size() > itemIndex) {
                mCurrentItemIndex = itemIndex;
            }
        }
    }

    protected int getTakeSize() {
        return INITIAL_TAKE;
    }

    protected int getMemoryCacheTime() {
        return MEMORY_CACHE_TIME;
    }

    @Override
    public void getFeedInitialItems(IPageFeedCallback<T, I> callback) {
        final String functionName = "getFeedInitialItems";
        Utils.Log.v(TAG, functionName + ": start");
        boolean useMemoryCache = true;
        // Make sure we have data, and if not, issue a request
        long timeStamp = System.currentTimeMillis();

        // Example with the 120000 ms window: a last request at 100000 and a current time of 200000
        // give 100000 > 80000, so memory is used; at 230000, 100000 > 110000 fails and a new
        // request replaces the list.
        if (null == mItems || 0 == mItems.size()) {
            // We don't have any items, send a request
            useMemoryCache = false;
        } else if ((mLastCacheTime) > (timeStamp - getMemoryCacheTime())) {
            // Our data is not older than MEMORY_CACHE_TIME, use saved values...
            // note that NEXT_URL is probably already set correctly, so we don't touch it
            useMemoryCache = true;
        } else {
            // Our data is old, try to recreate it
            useMemoryCache = false;
        }

        if (useMemoryCache) {
            Utils.Log.v(TAG, functionName + ": Using memory cache items");
            // The callback runs synchronously here with the whole stored list, and hasMore
            // reflects the stored next URL.
            callback.getFeedItemsResult(mHeaderData, mItems, (null != getNextUrl()));
        } else {
        	Utils.Log.v(TAG, functionName + ": Running service request (may return network cache results)");
            mLoadingState = LoadingState.Initial;
            getFeedItemsInner(callback, 0, getTakeSize(), false, false, CacheMethod.Replace);
            // Stamped when the request is sent, so a failed request still counts as fresh for the
            // window while a non-empty list stays as it was.
            mLastCacheTime = timeStamp;
            Utils.Log.v(TAG, functionName + ": finish");
        }
    }

    /**
     * Will try to get items from the beginning of the total list (and replace current list)
     * @param callback
     */
    @Override
    public void refreshFeedItems(IPageFeedCallback<T, I> callback) {
        long timeStamp = System.currentTimeMillis();
        mLoadingState = LoadingState.Refresh;
        // Forces the network, starts again from skip 0 and replaces the list.
        getFeedItemsInner(callback, 0, getTakeSize(), true, false, CacheMethod.Replace);
        mLastCacheTime = timeStamp;
    }

    @Override
    public void getFeedNextItems(IPageFeedCallback<T, I> callback) {
        mLoadingState = LoadingState.Next;
        // Skips what is already loaded and passes the stored next URL; with 25 items loaded this
        // sends skip 25 and take 25, then appends the result.
        getFeedItemsInner(callback, mItems.size(), getTakeSize(), true, true, CacheMethod.Append);
    }

    protected final String getNextUrl() {
        return mPagingNextUrl;
    }

    /**
     * Reads paging.next, falls back to paging.nextUrl when that yields null, and returns null when
     * paging is absent.
     */
    private static String parsePagingUrl(JSONObject feedJson) {
        String result = null;

        if (null != feedJson) {
            JSONObject pagingObj = feedJson.optJSONObject(KEY_PAGING);
            if (null != pagingObj) {
                // First of all try NEXT key
                result = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT, null);
                // if not exists, try NEXT_URL key
                if (null == result) {
                    result = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT_URL, null);
                }
            }
        }

        return result;
    }

    /**
     * A JSONException while building the params is swallowed, so the request goes out with
     * whatever was put before it. forceNetwork picks FORCE_NETWORK over HIT_AND_RUN_SILENT, and
     * the next URL is passed only when useOverrideUrl is set.
     */
    protected final void getFeedItemsInner(final IPageFeedCallback<T, I> callback, int skip,
            int take, boolean forceNetwork, boolean useOverrideUrl, final CacheMethod cacheMethod) {
        Utils.Log.i(TAG, "getFeedItemsInner: Start");
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_TAKE, take);
            params.put(PARAM_SKIP, skip);

            putParams(params);
        } catch (JSONException ignored) {
        }

        try {
            Injector.getInstance().inject(IServices.class).executeService(getServiceMapKey(), params, new CallBack<JSONObject>() {

                @Override
                public void success(JSONObject result) {
                    if (null != result) {
                        // The callback and the state reset for this case happen later, in
                        // onPostExecute.
                        startAsyncTaskInParallel(new ServicesResultHandler(callback, cacheMethod), result);
                    } else {
                        // No results from network, just return with empty results
                        callback.getFeedItemsResult(null, null, (null != getNextUrl()));
                        finishLoading(cacheMethod);
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    Utils.Log.i(TAG, "getFeedItemsInner: network request finished in error - " + System.currentTimeMillis());
                    // A failed request leaves the list alone and reports the current header, no
                    // items and hasMore false.
                    callback.getFeedItemsResult(getHeader(), null, false);
                    finishLoading(cacheMethod);
                }
            }, null, forceNetwork ? IServices.ExecType.FORCE_NETWORK : IServices.ExecType.HIT_AND_RUN_SILENT, (useOverrideUrl ? getNextUrl() : null));
        } catch (Exception ignored) {
            // If the service lookup or call throws, the caller still gets a callback with nulls,
            // and the state returns to Idle for Append and Replace.
            callback.getFeedItemsResult(null, null, false);
            finishLoading(cacheMethod);
        }
        Utils.Log.i(TAG, "getFeedItemsInner: Finish");
    }

    /** A request that appends or replaces items is over; NoCache requests keep their loading state. */
    private void finishLoading(CacheMethod cacheMethod) {
        switch (cacheMethod) {
            case Append:
            case Replace:
                mLoadingState = LoadingState.Idle;
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startAsyncTaskInParallel(PageFeedImpl<T, I>.ServicesResultHandler task, JSONObject networkResult) {
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor lets several parses run at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            task.execute(networkResult);
        else
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, networkResult);
    }

    /**
     * May throw JSONException, which getFeedItemsInner ignores.
     */
    protected abstract void putParams(JSONObject params) throws JSONException;

    protected abstract String getServiceMapKey();

    /**
     * Called from the background thread; returning null makes the parse produce no result.
     */
    public abstract IResponseHandler<T, I> getResponseHandler();

    /**
     * doInBackground only parses; the writes to the list, header and next URL happen in
     * onPostExecute on the main thread.
     */
    private class ServicesResultHandler  extends AsyncTask<JSONObject, Void, ServicesResultHandler.NetworkResult> {
        public class NetworkResult {
            public T header;
            public List<I> itemsList;
            public String nextUrl;

            private NetworkResult() {
            }
        }

        private final IPageFeedCallback<T, I> mCallback;
        private final CacheMethod mCacheMethod;

        public ServicesResultHandler(IPageFeedCallback<T, I> callback, CacheMethod cacheMethod) {
            mCallback = callback;
            mCacheMethod = cacheMethod;
        }

        @Override
        protected NetworkResult doInBackground(JSONObject... params) {
            Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request finished success");
            JSONObject jsonResult = null;
            if (null != params && params.length > 0) {
                jsonResult = params[0];
            }

            IResponseHandler<T, I> responseHandler = getResponseHandler();
            NetworkResult resultObj = null;

            if ((null != jsonResult) && (null != responseHandler)) {
                JSONObject data = jsonResult;

                // unwrap the "data" level when the response holds only "data" and "dataSource"
                if ((2 == data.length()) && (data.has("data") && data.has("dataSource"))) {
                    // If "data" is not an object, this gives null and parseResult receives null;
                    // only a NullPointerException from the parser is caught, which leaves the
                    // result null.
                    data = jsonResult.optJSONObject("data");
                }

                Pair<T, List<I>> parsedResult = null;
                Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request. parsing start");
                try {
                    parsedResult = responseHandler.parseResult(data, mHeaderData);
                } catch (NullPointerException ex) {
                    Utils.Log.w(TAG, "Error while parsing: ", ex);
                }
                Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request. parsing ends");

                if (parsedResult != null) {
                    resultObj = new NetworkResult();
                    resultObj.header = parsedResult.first;
                    resultObj.itemsList = parsedResult.second;

                    // When the handler rejects paging, nextUrl is null, which ends paging after
                    // this page.
                    if (responseHandler.isResponsePagingValid(resultObj.header, resultObj.itemsList)) {
                        resultObj.nextUrl = parsePagingUrl(data);
                    } else {
                        resultObj.nextUrl = null;
                    }
                } else {
                    resultObj = null;
                }
            }
            Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request finished success");
            return resultObj;
        }

        @Override
        protected void onPostExecute(ServicesResultHandler.NetworkResult networkResult) {
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: start");
            super.onPostExecute(networkResult);

            // Prepare the data to local cache
            switch (mCacheMethod) {
                case Replace:
                    // Clear array
                    if ((null != networkResult) && (null != networkResult.itemsList)) {
                        // Clears only when a new list arrived, so a failed parse keeps the old
                        // items.
                        mItems.clear();
                    }
                    // Lack of 'break' is intentional
                case Append:
                    // Add items from networkResult
                    if (null != networkResult) {
                        // Overwritten even with null, so a response without paging ends further
                        // loading; the header is replaced only by a non-null one.
                        mPagingNextUrl = networkResult.nextUrl;
                        if (null != networkResult.header) {
                            mHeaderData = networkResult.header;
                        }
                        if (null != networkResult.itemsList) {
                            mItems.addAll(networkResult.itemsList);
                        }
                    }
                    break;
            }

            // Handle callback now
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: before calling callback - " + System.currentTimeMillis());
            // The callback gets just this page's items, not the merged list, plus hasMore from the
            // updated next URL.
            if (null == networkResult) {
            	mCallback.getFeedItemsResult(null, null, (null != getNextUrl()));
            } else {
            	mCallback.getFeedItemsResult(networkResult.header, networkResult.itemsList, (null != getNextUrl()));
            }
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: after calling callback - " + System.currentTimeMillis());
            
            // Handle loading state
            finishLoading(mCacheMethod);
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: finish");
        }
    }

    @Override
    public boolean isMissingData() {
        // Judged by the loaded feed items, so it stays true until a response adds items.
        return (null == mItems || 0 == mItems.size());
    }

    @Override
    public int getItemIndex(I feedItem) {
        // indexOf gives -1 for an item not in the list.
        return (null == mItems) ? 0 : mItems.indexOf(feedItem);
    }
}
