/*
 * Builds a row of tabs, one per page from the app data, inside the container whose id was fixed at
 * construction, not the pages' container passed in. Each tab reports its page index to the
 * listener when tapped. onPageRendered marks only the child at that index as selected, so tab
 * order must match getPages() order. mTabs is filled in createNavigationLayout and read by
 * onPageRendered, which does nothing while it is still null.
 */
package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * A row of tabs, one per page, in the activity's tab container (bottom or top); the shown page's
 * tab is selected.
 */
public class NavigationImplementationTab extends NavigationProviderImpl.NavigationImplementationBase {

    private final int mTabsContainerId;
    /**
     * The inflated tabs_container. Child i is the tab of page i.
     */
    private ViewGroup mTabs;

    public NavigationImplementationTab(int navType, JSONObject content, int tabsContainerId) {
        super(navType, content);
        mTabsContainerId = tabsContainerId;
    }

    /** The tabs go into the container given at construction; containerId is the pages'. */
    @Override
    public void createNavigationLayout(FragmentActivity context, final NavigationListener listener, int containerId) {
        ViewGroup container = (ViewGroup) context.findViewById(mTabsContainerId);
        // Clearing first lets createNavigationLayout run again without stacking a second tab row.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attach true returns the container itself, so the tab row is looked up
        // inside it.
        mTabs = (ViewGroup) inflater.inflate(R.layout.tabs_layout, container, true).findViewById(R.id.tabs_container);
        List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
        for (int i = 0; i < pages.size(); i++) {
            // Copied to a final local on each pass so every click listener keeps its own page
            // index.
            final int pageIndex = i;
            View tab = inflater.inflate(R.layout.tab_view_item, mTabs, false);
            ((TextView) tab.findViewById(R.id.tabsText)).setText(pages.get(i).getLabel());
            ImageLoader.getInstance().loadImage((ImageView) tab.findViewById(R.id.tabsIcon), pages.get(i).getIcon());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNavigationItemSelected(pageIndex);
                }
            });
            mTabs.addView(tab);
        }
        // The container is made visible and coloured only after all tabs have been added.
        container.setVisibility(View.VISIBLE);
        LayoutApplier.getInstance().applyColors(container);
    }

    @Override
    public void onPageRendered(int pageIndex) {
        for (int i = 0; mTabs != null && i < mTabs.getChildCount(); i++) {
            // With three tabs and pageIndex 1, tab 1 is selected and tabs 0 and 2 are cleared. An
            // index outside the range clears every tab.
            mTabs.getChildAt(i).setSelected(i == pageIndex);
        }
    }
}
