package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.zalnovio.stubs.BackendStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app with list navigation (a home page) and a header that gives no display of its
 * own, so the navigation's default, the page title, holds in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActHeaderTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // The path is relative to the working directory, so the tests must run from the directory
        // that holds stubs/data.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/example.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("app").getJSONObject("navigation").put("type", 2);
        data.getJSONObject("app").getJSONObject("header").remove("display");
        TestBackend.serve(data.toString());
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @Test
    public void theBarShowsTheShownPagesTitleAndTheHeaderOnTheHomeScreen() throws Exception {
        final ConduitFragAct activity = TestBackend.startApp(null);
        TestBackend.await(() -> activity.findViewById(R.id.adapter_view) != null);
        // On the home screen the title is the app name taken from the data.
        assertEquals("Kitchen Club", activity.getTitle().toString());

        ListView pages = (ListView) activity.findViewById(R.id.adapter_view);
        // Row 4 of the home list opens the loyalty page in this data, as the title check after it
        // confirms.
        pages.performItemClick(null, 4, 4);
        // Opening a page pushes exactly one back-stack entry; waiting for that count avoids
        // reading the title before the transaction has run.
        TestBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("Loyalty cards", activity.getTitle().toString());

        // Back pops that entry, and the title reverts to the app name once the stack is empty.
        activity.onBackPressed();
        TestBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Kitchen Club", activity.getTitle().toString());
    }

    @Test
    public void aLoadedPageTakesTheLoadingScreensPlaceSoBackLeavesNothingOfIt() throws Exception {
        final ConduitFragAct activity = TestBackend.startApp(null);
        TestBackend.await(() -> activity.findViewById(R.id.adapter_view) != null);
        final ListView pages = (ListView) activity.findViewById(R.id.adapter_view);
        pages.performItemClick(null, 4, 4);
        // First visit: wait until one loyalty row exists, then go back until none remain.
        TestBackend.await(() -> coffeeCards(activity) == 1);
        activity.onBackPressed();
        TestBackend.await(() -> coffeeCards(activity) == 0);

        // Second visit: wait for any row, then require exactly one. A loading-screen fragment left
        // in place, or a copy from the first visit, would make this 2.
        pages.performItemClick(null, 4, 4);
        TestBackend.await(() -> coffeeCards(activity) > 0);
        assertEquals(1, coffeeCards(activity));
        activity.onBackPressed();
        TestBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // With the back stack empty, nothing of the page or its loading screen may remain in the
        // window.
        assertEquals(0, coffeeCards(activity));
    }

    /** Rows of the loyalty list in the view tree, by the Coffee card's count. */
    private static int coffeeCards(ConduitFragAct activity) {
        // The search walks the decor view, so it counts matching rows in every fragment attached
        // to the window, not only the top one.
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, "0 of 10 stamps", View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }
}
