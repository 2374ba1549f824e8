package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Builds a page's fragments and places them in the activity: the page in R.id.app_content, its
 * details over it (or, on a tablet that the page allows it on, beside it in R.id.detail_content).
 */
public abstract class BasePageController<P extends IPageData> implements IController {

    protected P mPageData;

    @SuppressWarnings("unchecked")
    public BasePageController(IPageData pageData) {
        // Unchecked: page data of the wrong type fails at its first use as P, not here.
        mPageData = (P) pageData;
    }

    @Override
    public P getIPageData() {
        return mPageData;
    }

    /** The page's first fragment. */
    public abstract Fragment getPageFragment();

    /** The fragment that shows the current item, or null when the page has none. */
    public Fragment getPageDetailFragment() {
        return null;
    }

    /** Whether the fragment may be shown beside the page's list on a tablet. */
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        return false;
    }

    public boolean isMultiPaneDisplay(Fragment fragment) {
        // Dual pane needs both a tablet and the page's consent for this fragment.
        return DeviceSettings.isTablet() && supportDualPaneDisplay(fragment);
    }

    /**
     * Shows a details fragment: in the detail pane when it is a multi-pane display, else in place
     * of the page, and on the back stack when asked.
     */
    public void openDetailsFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (isMultiPaneDisplay(fragment)) {
            // The pane is made visible here; doFragmentTransition hides it again.
            activity.findViewById(R.id.detail_content).setVisibility(View.VISIBLE);
            transaction.replace(R.id.detail_content, fragment);
        } else {
            // On a phone, or for a fragment the page keeps single-pane, the details take the
            // page's place.
            transaction.replace(R.id.app_content, fragment);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Replaces the page's fragment, closing the detail pane. */
    public void doFragmentTransition(FragmentActivity activity, Fragment fragment) {
        View detailPane = activity.findViewById(R.id.detail_content);
        FragmentManager manager = activity.getSupportFragmentManager();
        // Under a home page the loading screen came on a back-stack entry: the page takes its place.
        boolean stacked = manager.getBackStackEntryCount() > 0;
        if (stacked) {
            // The pop is queued, like commit, so it runs before the transaction below.
            manager.popBackStack();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment detail = manager.findFragmentById(R.id.detail_content);
        if (detail != null) {
            // Otherwise the old details would stay attached in the hidden pane.
            transaction.remove(detail);
        }
        // Phone layouts may lack the detail pane.
        if (detailPane != null) {
            detailPane.setVisibility(View.GONE);
        }
        transaction.replace(R.id.app_content, fragment);
        if (stacked) {
            // The entry is added back so the stack keeps its depth under the new page.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
