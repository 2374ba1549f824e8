package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of the items of the controller's active feed. Rows come from getRowViewTypesMap (a
 * left-to-right and a right-to-left layout per row type; the first type is used), are prepared
 * once by processNewRowType and filled by bindRow. A header from getHeaderViewTypesMap tops the
 * list when bindHeaderView accepts it. A tapped row becomes the feed's current item and its
 * details open through the controller, beside the list when it is a multi-pane display.
 *
 * @param <F> the feed type
 * @param <I> the item type
 */
public abstract class BaseListFragment<F extends IPageData.IPageFeedData, I> extends ConduitFragment
        implements AdapterController.AdapterDataSource<I> {

    /** Key under which rows keep their view holder (View.setTag(int, Object)). */
    public static final int VIEW_HOLDER_TAG = R.id.view_holder;

    protected IFragmentListController<?, F> mController;
    protected boolean mIsRTL;
    /** The row last chosen in each of the page's feeds, by feed index; INVALID_INDEX when none. */
    protected int[] mSelectedItemPosition;

    private ListView mListView;
    private ArrayAdapter<I> mAdapter;
    private boolean mHeaderAdded;

    @SuppressWarnings("unchecked")
    public BaseListFragment(IFragmentListController controller) {
        mController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At least one slot, so a page without contents still has slot 0 for onItemsLoaded.
        mSelectedItemPosition = new int[Math.max(1, mController.getIPageData().getNumberOfContents())];
        Arrays.fill(mSelectedItemPosition, IPageData.INVALID_INDEX);
    }

    /** The fragment's layout; it holds the list as R.id.list_view. */
    protected int getLayoutRes() {
        return R.layout.page_list_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read at each view creation; rows already inflated keep the direction they were made
        // with.
        mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        View root = inflater.inflate(getLayoutRes(), container, false);
        mListView = (ListView) root.findViewById(R.id.list_view);
        // A new list view has no header yet; reset so onItemsLoaded adds it again after the view
        // is recreated.
        mHeaderAdded = false;
        // Only the map's first entry is used, one row type for all rows; an empty map throws
        // NoSuchElementException. With several entries, which one is first depends on the map's
        // own order.
        final Pair<Integer, Integer> rowLayouts = getRowViewTypesMap().entrySet().iterator().next().getValue();
        final int rowType = getRowViewTypesMap().keySet().iterator().next();
        // Layout resource 0: getView is overridden, so the adapter never inflates it itself.
        mAdapter = new ArrayAdapter<I>(inflater.getContext(), 0, new ArrayList<I>()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row was already prepared; only new rows are inflated, coloured and
                // processed, once each.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(mIsRTL ? rowLayouts.second : rowLayouts.first, parent, false);
                    LayoutApplier.getInstance().applyColors(row);
                    processNewRowType(row, rowType);
                }
                bindRow(row, rowType, getItem(position), position, parent);
                return row;
            }
        };
        if (isMultiPaneDisplay()) {
            // Single choice keeps checked the row whose details show beside the list.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        View footer = inflater.inflate(R.layout.list_footer_loading_indicator, mListView, false);
        AdapterController<I> adapterController = new AdapterController<I>(mListView, mAdapter, footer, mController.getActiveFeed(), this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are passed without the header, as the adapter counts them: with a
                // header, a tap on the first item comes as 1 and is passed as 0.
                onItemClicked(mController.getIPageData().getCurrentContentIndex(), parent, view,
                        position - mListView.getHeaderViewsCount(), id);
            }
        });
        LayoutApplier.getInstance().applyColors(root);
        // Started last, once the list, adapter and listener are set, because the answer calls
        // onItemsLoaded, which uses them.
        adapterController.loadInitialItems();
        return root;
    }

    /** Row type to its pair of layouts (left-to-right, right-to-left). */
    public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

    /** Prepares a row just inflated (e.g. keeps its view holder under VIEW_HOLDER_TAG). */
    public abstract void processNewRowType(View rowView, int rowType);

    public abstract void bindRow(View rowView, int rowType, I item, int position, ViewGroup parent);

    /** Header type to its pair of layouts (left-to-right, right-to-left); null for no header. */
    public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
        return null;
    }

    public int getHeaderType(F feed) {
        // Must be a key of getHeaderViewTypesMap; the default 0 needs a header of type 0.
        return 0;
    }

    /** Fills the header; it is shown only when this returns true. */
    public boolean bindHeaderView(View view, F feed, int type) {
        return false;
    }

    /** Puts loaded items into the adapter: by default all of them, after clearing when asked. */
    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<I> getDataHandler() {
        return new AdapterController.AdapterDataSource.OnDataCompletionHandler<I>() {
            @Override
            public void handleData(ArrayAdapter<I> adapter, List<I> items, boolean clearDataBeforeAddingItems) {
                if (clearDataBeforeAddingItems) {
                    adapter.clear();
                }
                // Without clearing, each new page of items is appended to the rows already shown.
                adapter.addAll(items);
            }
        };
    }

    @Override
    public void onItemsLoaded(boolean initial) {
        F feed = mController.getActiveFeed();
        Map<Integer, Pair<Integer, Integer>> headers = getHeaderViewTypesMap();
        // The header is added once, after the first load whose feed has one; a feed without a
        // header yet is checked again on the next load.
        if (!mHeaderAdded && headers != null && feed.getHeader() != null) {
            int type = getHeaderType(feed);
            Pair<Integer, Integer> layouts = headers.get(type);
            View header = LayoutInflater.from(mListView.getContext()).inflate(mIsRTL ? layouts.second : layouts.first, mListView, false);
            // A rejected header view is dropped; a later load inflates a fresh one.
            if (bindHeaderView(header, feed, type)) {
                LayoutApplier.getInstance().applyColors(header);
                mListView.addHeaderView(header, null, false);
                mHeaderAdded = true;
            }
        }
        // A negative content index reads the first slot.
        int selected = mSelectedItemPosition[Math.max(0, mController.getIPageData().getCurrentContentIndex())];
        // Restored only after the first load and only when the row is already in the adapter; the
        // header shifts it, so row 2 under a header is checked at list position 3.
        if (initial && isMultiPaneDisplay() && selected != IPageData.INVALID_INDEX && selected < mAdapter.getCount()) {
            mListView.setItemChecked(selected + mListView.getHeaderViewsCount(), true);
        }
    }

    /**
     * A row was tapped (position counts rows of the adapter, without the header): it becomes the
     * feed's current item and its details open.
     */
    @SuppressWarnings("unchecked")
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
        // A feed index outside the array is not remembered, but the details still open.
        if (feedIndex >= 0 && feedIndex < mSelectedItemPosition.length) {
            mSelectedItemPosition[feedIndex] = position;
        }
        F feed = mController.getActiveFeed();
        // The item is looked up in the feed, so the feed's own index is used even where it differs
        // from the adapter position.
        feed.setCurrentItemIndex(feed.getItemIndex(mAdapter.getItem(position)));
        // The controller must be a BasePageController; another type throws ClassCastException.
        BasePageController<?> controller = (BasePageController<?>) mController;
        Fragment details = controller.getPageDetailFragment();
        boolean besideTheList = controller.isMultiPaneDisplay(details);
        // Details are told they sit beside the list only when they support it and the controller
        // places them there.
        if (details instanceof IMultiPaneSupport && besideTheList) {
            ((IMultiPaneSupport) details).setMultiPaneDisplay(true);
        }
        // beside the list, a row's details take the place of the last row's (no back stack)
        controller.openDetailsFragment(getActivity(), details, !besideTheList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfiguration(newConfig);
    }

    /** The screen's configuration changed: rows are bound again. */
    public void setConfiguration(Configuration configuration) {
        if (mAdapter != null) {
            // Rows are bound again but keep their inflated layout; mIsRTL is read only in
            // onCreateView.
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Whether the list shares the screen with the details (a tablet whose page allows it). */
    public boolean isMultiPaneDisplay() {
        return ((BasePageController<?>) mController).isMultiPaneDisplay(this);
    }

    /** Colours the row's tagged views, rounding the corners their round_edges_* tags give. */
    protected void addRoundEdges(ViewGroup viewGroup) {
        LayoutApplier.getInstance().applyColors(viewGroup);
    }

    /** Shows the text in the view (a TextView), or hides the view when the text is blank. */
    protected void setValueIfNotEmpty(View view, String value) {
        // A value that is not blank needs the view to be a TextView.
        if (Utils.Strings.isBlankString(value)) {
            view.setVisibility(View.GONE);
        } else {
            ((TextView) view).setText(value);
            view.setVisibility(View.VISIBLE);
        }
    }

    /** A translation, preferring the active feed's own strings, with {name} parameters filled. */
    protected String getFeedTranslatedString(String key, HashMap<String, String> params) {
        F feed = mController.getActiveFeed();
        // With no active feed, no custom strings are passed.
        return LocalizationManager.getInstance().getTranslatedString(key, feed == null ? null : feed.getCustomTranslation(), params);
    }
}
