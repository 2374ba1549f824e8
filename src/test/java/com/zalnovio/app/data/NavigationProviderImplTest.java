/*
 * Checks that each navigation type builds its own layout in a new activity, that tapping the
 * second page's label in that layout reports page index 1, and that list and grid layouts animate
 * according to the "animation" meta value. Once per class TestBackend.startStandIn starts the
 * backend, and each test then waits until AppEngine reports a load before injecting the provider.
 * show() feeds the provider a navigation JSON, builds the layout with a listener that records
 * indexes into mSelected, and idles the main looper. placeAndTap then finds the label, taps it and
 * reports which kind of container held it.
 */
package com.zalnovio.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.stubs.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The navigations of the app's pages (loaded from the stand-in), each in a fresh activity. */
@RunWith(RobolectricTestRunner.class)
public class NavigationProviderImplTest {

    /**
     * Page indexes the show() listener receives, in order; the first test clears the list per type
     * so each check sees only its own tap.
     */
    private final List<Integer> mSelected = new ArrayList<Integer>();
    private INavigationProvider mNavigation;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @Before
    public void loadApp() throws Exception {
        // A one-element array lets the anonymous listener set a flag that the await lambda reads,
        // since captured locals must be effectively final.
        final boolean[] loaded = new boolean[1];
        AppEngine.getInstance().addLoadListener(new AppEngine.LoadListener() {
            @Override
            public void onAppLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onAppLoadFailed(String message) {
            }
        });
        // Blocks until onAppLoaded sets the flag; the failure callback sets nothing, so a failed
        // load never satisfies this condition.
        TestBackend.await(() -> loaded[0]);
        mNavigation = Injector.getInstance().inject(INavigationProvider.class);
    }

    /** A new screen with the navigation of this type and meta built in it. */
    private FragmentActivity show(int type, String meta) throws Exception {
        // The meta text is spliced in raw, so it must be valid JSON; type 2 with {"animation":1}
        // gives {"navigation":{"type":2,"meta":{"animation":1}}}.
        mNavigation.setNavigation(new JSONObject("{\"navigation\":{\"type\":" + type + ",\"meta\":" + meta + "}}"));
        // setup() takes the activity through create, start and resume before the content view is
        // set.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The main layout supplies the R.id.app_content container passed below, along with the ids
        // that the helpers look up.
        activity.setContentView(R.layout.main);
        mNavigation.createNavigationLayout(activity, new NavigationListener() {
            @Override
            public void onNavigationItemSelected(int pageIndex) {
                mSelected.add(pageIndex);
            }
        }, R.id.app_content);
        mNavigation.applicationShown();
        // Runs the work that the layout and applicationShown posted, so the views exist before the
        // test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals the
     * given string, or null; the root itself is checked before its children.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof check sits in the loop condition, so a plain View skips the loop and
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Where the label of the second page shows (after opening a menu), and taps it. */
    private String placeAndTap(FragmentActivity activity) {
        View menuButton = activity.findViewById(R.id.more);
        // Only some navigation types have this button; when it is there, it is clicked and the
        // looper idled so the menu's views are attached before the search.
        if (menuButton != null) {
            menuButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View label = find(activity.getWindow().getDecorView(), "Videos");
        assertNotNull(label);
        String place = null;
        // Walks up from the label and stops at the first recognised ancestor; if there is none,
        // place stays null and the caller's assertEquals fails.
        for (View view = label; place == null && view.getParent() instanceof View; view = (View) view.getParent()) {
            View parent = (View) view.getParent();
            if (parent.getId() == R.id.top_tabs_container || parent.getId() == R.id.bottom_tabs_container) {
                ((ViewGroup) view.findViewById(R.id.tabs_container)).getChildAt(1).performClick();
                place = activity.getResources().getResourceEntryName(parent.getId());
            } else if (parent instanceof AdapterView) {
                ((AdapterView<?>) parent).performItemClick(view, 1, 1);
                // A GridView row holding R.id.image, with no menu button, gives "GridView of
                // pictures"; a ListView reached after clicking the menu button gives "ListView
                // opened by a menu button".
                place = parent.getClass().getSimpleName() + (view.findViewById(R.id.image) != null ? " of pictures" : "")
                        + (menuButton != null ? " opened by a menu button" : "");
            }
        }
        return place;
    }

    @Test
    public void eachTypeBuildsItsOwnNavigationThatOpensPages() throws Exception {
        // The expected place for each type index from 0 to 6; type 6 ends in bottom tabs, just as
        // type 0 does.
        String[] places = {"bottom_tabs_container", "top_tabs_container", "ListView", "GridView",
                "ListView opened by a menu button", "GridView of pictures", "bottom_tabs_container"};
        for (int type = 0; type < places.length; type++) {
            mSelected.clear();
            assertEquals("type " + type, places[type], placeAndTap(show(type, "{}")));
            // Each type must report exactly one selection, with index 1, the page that was tapped.
            assertEquals("type " + type, List.of(1), mSelected);
        }
    }

    private static boolean animated(FragmentActivity activity) {
        // The cast assumes adapter_view is a ListView or GridView, which holds for types 2 and 3,
        // the only types this is called with.
        return ((AbsListView) activity.findViewById(R.id.adapter_view)).getLayoutAnimation() != null;
    }

    @Test
    public void homePageAnimatesOncePerTypeWithAnimationOneAndAlwaysWithTwo() throws Exception {
        // Clears the stored per-type record so that the first shows of type 2 and type 3 count as
        // first times.
        PreferencesWrapper.removeValue("navigation_animation_for_type", true);
        boolean[] seen = {
            animated(show(2, "{\"animation\":1}")), animated(show(2, "{\"animation\":1}")),
            animated(show(3, "{\"animation\":1}")),
            animated(show(3, "{\"animation\":2}")), animated(show(3, "{\"animation\":2}")),
            animated(show(3, "{\"animation\":0}"))};
        // Traced: animation 1 animates the first show of type 2 but not the second, and the first
        // show of type 3; animation 2 animates type 3 on both shows even after it has been seen;
        // animation 0 does not animate.
        assertEquals("[true, false, true, true, true, false]", Arrays.toString(seen));
    }
}
