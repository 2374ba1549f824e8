package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.stubs.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app as the start command starts it: ConduitApplication, then ConduitFragAct. */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // before the test's application starts loading
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    /**
     * Depth-first and parent before children, so labels come out in on-screen tree order. Only
     * shown TextViews are collected, which leaves hidden labels out. The loop re-checks instanceof
     * on each pass, so a view that is not a group skips the loop.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void showsTheBackendsPagesAndOpensTheTappedOne() throws Exception {
        ConduitFragAct activity = TestBackend.startApp(null);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
        // The tab labels in the order of the backend's pages.
        assertEquals(Arrays.asList("Coupons", "Videos", "About us", "Links", "Loyalty cards", "Bakery card", "Shop"), texts(tabs, new ArrayList<String>()));
        IAppData app = Injector.getInstance().inject(IAppData.class);
        // The first page is in focus at start; the method name is used as it stands.
        assertEquals("Coupons", app.getCurrentPageControllerInFoucs().getIPageData().getLabel());
        assertTrue(tabs.getChildAt(0).isSelected());

        // Clicking the second tab commits a fragment into app_content; the wait lasts until that
        // fragment exists.
        tabs.getChildAt(1).performClick();
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.app_content) != null);
        assertEquals("Videos", app.getCurrentPageControllerInFoucs().getIPageData().getLabel());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals("the app header's content", "Kitchen Club", activity.getTitle().toString());
    }

    /** The list in the page's fragment, once it holds the given number of rows. */
    private static ListView awaitRows(final ConduitFragAct activity, final int rows) throws Exception {
        // Requires both that the list is present and that its count matches exactly. The list is
        // looked up again on return because the fragment, and with it the view, may have been
        // replaced.
        TestBackend.await(() -> activity.findViewById(R.id.list_view) != null
                && ((ListView) activity.findViewById(R.id.list_view)).getCount() == rows);
        return (ListView) activity.findViewById(R.id.list_view);
    }

    @Test
    public void theStripAboveAPageSwitchesBetweenItsContents() throws Exception {
        ConduitFragAct activity = TestBackend.startApp(null);
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.feed_selection_area);
        // The coupons page has two contents, so the strip shows two labels.
        assertEquals(Arrays.asList("In store", "Online"), texts(strip, new ArrayList<String>()));
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        // The second button's content yields 3 rows.
        awaitRows(activity, 3);
        // Selection moves to the clicked button and leaves the other one.
        assertTrue(((ViewGroup) strip.getChildAt(0)).getChildAt(1).isSelected());
        assertFalse(((ViewGroup) strip.getChildAt(0)).getChildAt(0).isSelected());

        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        // the store feed's first 25, and the loading row of the next
        ListView list = awaitRows(activity, 26);
        // The first row of the store feed is the item with id "c1".
        assertEquals("c1", ((ICouponsPageData.ICouponsFeedItemData) list.getItemAtPosition(0)).getId());
        assertTrue(((ViewGroup) strip.getChildAt(0)).getChildAt(0).isSelected());

        // a page with one content shows no strip
        ((ViewGroup) activity.findViewById(R.id.tabs_container)).getChildAt(1).performClick();
        // Waits for GONE rather than INVISIBLE, so the strip takes no space on the single-content
        // page.
        TestBackend.await(() -> strip.getVisibility() == View.GONE);
    }

    @Test
    public void exitMethodOneNeedsTwoBackPresses() throws Exception {
        ConduitFragAct activity = TestBackend.startApp(null);
        // The first back press only shows a toast naming the app, and the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back once more to leave Kitchen Club", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The second press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
