package com.zalnovio.app.pages.generic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

import org.json.JSONObject;

/**
 * Placeholder shown while a feed's first items load. Once they arrive it removes itself and hands
 * the feed to the listener.
 */
public class LoadingFragment extends ConduitFragment {

	private final IController mController;
	private final ILoadingWait mListener;

	public LoadingFragment(IController controller, ILoadingWait listener) {
		mController = controller;
		mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = null;
		JSONObject customTranslation = null;
		
		IPageData cmsPageData = mController.getIPageData();
		if (cmsPageData != null) {
			// Only the first content entry of the page is checked.
			final IPageData.IPageContent cmsPageContent = cmsPageData.getContent(0);
			customTranslation = cmsPageData.getCustomTranslation();
			if(cmsPageContent instanceof IPageData.IPageFeedData) {
				// The feed's own translation replaces the page-level one when the content is a
				// feed.
				customTranslation = cmsPageContent.getCustomTranslation();
				root = inflater.inflate(R.layout.page_empty_view, container, false);
				final IPageData.IPageFeedData feedData = (IPageData.IPageFeedData)cmsPageContent;
				// The callback may fire after this view has been returned, so the empty view stays
				// on screen until then.
				feedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback() {
					
					@Override
					public void getFeedItemsResult(Object header, List items, boolean hasMore) {
						// getActivity() returns null once the fragment is detached: the user has left
						// the page, so there is nothing to replace.
						FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}
						
						// Start a transaction that removes the loading fragment.
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						// The transaction is only begun and given a remove. It is never committed
						// here.
						fragmentTransaction.remove(LoadingFragment.this);
						
						// Go to next fragment
						mListener.dataFinishedLoading(activity, feedData);
					}
				});
			}
		}
		// root is still null when there is no page data or the first content is not a feed.
		if (root == null) {
			// No feed content: show the "no items" view instead
			View noResults = inflater.inflate(R.layout.event_no_results, container, false);
			AQuery noResultsAq = new AQuery(noResults);
			// customTranslation may be null here, or the page-level translation if the content was
			// not a feed.
			noResultsAq.id(R.id.title).text(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextNoItemsTitle}", customTranslation, null));
			noResultsAq.id(R.id.icon).gone();
			root = noResults;
		}
		LayoutApplier.getInstance().applyColors(root);
		return root;		
	}
}
