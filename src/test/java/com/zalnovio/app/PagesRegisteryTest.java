/*
 * Checks how PagesRegistery maps page JSON to a controller class, and that the web controllers
 * load the right URL. registerPages must run before createPageData and getPageController; each
 * test calls it on its own registry. show commits a controller's fragment into the app_content
 * frame of a plain FragmentActivity, then idles the main looper so the asynchronous commit has run
 * before anything is asserted.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.coupons.CouponsController;
import com.zalnovio.app.pages.webmodule.WebModuleController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesRegisteryTest {

    /**
     * A page template with a fixed type string and two items. %s sets the first item's type, and
     * the second item is always a "menulink" to the contact URL.
     */
    private static final String MENU = "{\"id\":\"m\",\"type\":\"8901e95e-4dc9-411f-835a-0f18a7872122\",\"meta\":{\"items\":["
            + "{\"type\":\"%s\",\"title\":\"Hours\",\"url\":\"https://kitchen.example/hours\"},"
            + "{\"type\":\"menulink\",\"title\":\"Contact\",\"url\":\"https://kitchen.example/contact\"}]}}";

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh registry.
     */
    private final PagesRegistery mRegistry = new PagesRegistery();

    private BasePageController controllerOf(String pageJson) throws Exception {
        // Builds the page data from the JSON first, then asks the registry for that data's
        // controller.
        return mRegistry.getPageController(mRegistry.createPageData(new JSONObject(pageJson)));
    }

    @Test
    public void picksTheControllerByTypeAndFirstContent() throws Exception {
        mRegistry.registerPages(RuntimeEnvironment.getApplication());

        assertEquals(CouponsController.class, controllerOf("{\"id\":\"c\",\"type\":\"coupons\"}").getClass());
        assertEquals(WebPageController.class, controllerOf("{\"id\":\"a\",\"type\":\"website\"}").getClass());
        // For the menu page the first item decides: "menulink" gives WebModuleController and
        // "page" gives WebPageController.
        assertEquals(WebModuleController.class, controllerOf(String.format(MENU, "menulink")).getClass());
        assertEquals(WebPageController.class, controllerOf(String.format(MENU, "page")).getClass());
    }

    private static void show(FragmentActivity activity, BasePageController page) {
        // replace removes the previous page's fragment from the frame. The commit is asynchronous,
        // hence the idle.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.app_content, page.getPageFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webPageShowsItsUrlAndMenuOpensTheChosenLink() throws Exception {
        mRegistry.registerPages(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        // The frame takes the id that the fragment transaction targets.
        content.setId(R.id.app_content);
        activity.setContentView(content);
        show(activity, controllerOf("{\"type\":\"website\",\"meta\":{\"items\":[{\"url\":\"https://kitchen.example/about\"}]}}"));
        // The WebView shadow records the last URL loaded. A website page loads the URL of its
        // first item.
        assertEquals("https://kitchen.example/about",
                shadowOf((WebView) content.findViewById(R.id.web_module_web_view)).getLastLoadedUrl());

        show(activity, controllerOf(String.format(MENU, "menulink")));

        // the support library wraps a fragment's view
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The adapter holds both item titles, with "Contact" at index 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Contact", list.getAdapter().getItem(1));
        // Clicking row 1 loads that item's URL in the web view once the looper has run.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://kitchen.example/contact",
                shadowOf((WebView) content.findViewById(R.id.web_module_web_view)).getLastLoadedUrl());
    }
}
