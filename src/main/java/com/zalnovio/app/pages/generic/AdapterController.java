package com.zalnovio.app.pages.generic;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Fills a list's adapter from a feed: the feed's first items at once, its next ones each time the
 * list is scrolled to its end while the feed has more. A loading footer shows until the feed has
 * no more.
 */
public class AdapterController<I> implements AbsListView.OnScrollListener {

    /** The list's side: how loaded items enter the adapter, and what follows each load. */
    public interface AdapterDataSource<I> {

        interface OnDataCompletionHandler<I> {
            void handleData(ArrayAdapter<I> adapter, List<I> items, boolean clearDataBeforeAddingItems);
        }

        OnDataCompletionHandler<I> getDataHandler();

        /** Called after each load (the first one with initial true), also when it failed. */
        void onItemsLoaded(boolean initial);
    }

    private final ListView mList;
    private final ArrayAdapter<I> mAdapter;
    private final View mFooter;
    private final IPageData.IPageFeedData mFeed;
    private final AdapterDataSource<I> mSource;
    private boolean mLoading;
    /**
     * Starts false, so scrolling loads nothing until the first answer says there is more.
     */
    private boolean mHasMore;

    public AdapterController(ListView list, ArrayAdapter<I> adapter, View footer, IPageData.IPageFeedData feed, AdapterDataSource<I> source) {
        mList = list;
        mAdapter = adapter;
        mFooter = footer;
        mFeed = feed;
        mSource = source;
        // The footer goes in before setAdapter; before API 19, a footer added after the adapter
        // was set does not show.
        mList.addFooterView(mFooter, null, false);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(this);
    }

    @SuppressWarnings("unchecked")
    public void loadInitialItems() {
        // Keeps onScroll from asking for next items while the first ones are pending.
        mLoading = true;
        mFeed.getFeedInitialItems(new FeedCallback(true));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 10 first visible + 5 visible >= 15 in all means the end is reached. totalItemCount
        // counts header and footer too, so the load starts when the footer comes into view.
        if (mHasMore && !mLoading && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mFeed.getFeedNextItems(new FeedCallback(false));
        }
    }

    private class FeedCallback implements IPageData.IPageFeedData.IPageFeedCallback<Object, I> {
        private final boolean mInitial;

        FeedCallback(boolean initial) {
            mInitial = initial;
        }

        @Override
        public void getFeedItemsResult(Object header, List<I> itemsList, boolean hasMore) {
            // Cleared on every answer, failed ones included.
            mLoading = false;
            mHasMore = hasMore;
            // Null items leave the adapter as it was; onItemsLoaded is still called.
            if (itemsList != null) {
                mSource.getDataHandler().handleData(mAdapter, itemsList, mInitial);
            }
            if (!hasMore) {
                // Once there is no more, the footer goes and onScroll asks for nothing further.
                mList.removeFooterView(mFooter);
            }
            mSource.onItemsLoaded(mInitial);
        }
    }
}
