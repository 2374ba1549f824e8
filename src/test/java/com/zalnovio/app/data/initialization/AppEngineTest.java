/*
 * Runs AppEngine's load against a backend started fresh for each test and checks the resulting app
 * data and the failure messages. setUp starts the backend and puts the resource app id on the
 * injected IAppData before any load. load() starts the engine, registers a listener, waits for the
 * first outcome, then removes the listener. The success test inspects the parsed pages and a
 * translated string; the failure test checks the message prefix for a refused app id and for an
 * unreachable service map.
 */
package com.zalnovio.app.data.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.catalogs.data.CatalogsPageDataImpl;
import com.zalnovio.app.pages.coupons.data.CouponsPageDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.WebTemplateDataImpl;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.pages.video.data.VideoPageDataImpl;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEngineTest {

    /**
     * The Robolectric application, used both for string resources and as the context the engine is
     * started with.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // Each test starts from the resource app id; the failure test replaces it before loading.
        Injector.getInstance().inject(IAppData.class).setAppId(mApp.getString(R.string.app_id));
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    /** Starts the engine as ConduitApplication does and returns how loading ended. */
    private String load() throws Exception {
        return load(mApp.getString(R.string.servicemap_url));
    }

    private String load(String servicemapUrl) throws Exception {
        // Gathers "loaded" or "failed: <message>" entries; only the first one is returned.
        final List<String> outcome = new ArrayList<String>();
        AppEngine.LoadListener listener = new AppEngine.LoadListener() {
            @Override
            public void onAppLoaded() {
                outcome.add("loaded");
            }

            @Override
            public void onAppLoadFailed(String message) {
                outcome.add("failed: " + message);
            }
        };
        // The listener is added after the engine is started; the success test shows that a
        // listener added after loading is told at once.
        AppEngine.getInstance().initialAppEngine(mApp, mApp.getString(R.string.app_version), servicemapUrl);
        AppEngine.getInstance().addLoadListener(listener);
        TestBackend.await(() -> !outcome.isEmpty());
        // Removing the listener keeps it from appending to this list on a later load, and the
        // failure test loads twice.
        AppEngine.getInstance().removeLoadListener(listener);
        return outcome.get(0);
    }

    @Test
    public void loadsTheAppDataFromTheBackend() throws Exception {
        assertEquals("loaded", load());

        IAppData app = Injector.getInstance().inject(IAppData.class);
        assertEquals("Kitchen Club", app.getApplicationLabel());
        List<String> pages = new ArrayList<String>();
        for (IPageData page : app.getPages()) {
            pages.add(page.getId() + ":" + page.getClass().getSimpleName());
        }
        // Page ids in load order, each with the data class it was parsed into; both loyalty pages
        // map to LoyaltyCardsPageDataImpl.
        assertEquals("[p-coupons:" + CouponsPageDataImpl.class.getSimpleName()
                + ", p-video:" + VideoPageDataImpl.class.getSimpleName()
                + ", p-about:" + WebTemplateDataImpl.class.getSimpleName()
                + ", p-links:" + WebModulePageDataImpl.class.getSimpleName()
                + ", p-loyalty:" + LoyaltyCardsPageDataImpl.class.getSimpleName()
                + ", p-bakery-card:" + LoyaltyCardsPageDataImpl.class.getSimpleName()
                + ", p-catalogs:" + CatalogsPageDataImpl.class.getSimpleName() + "]", pages.toString());
        // The index is zero-based, so p-about, third in the list, is at 2.
        assertEquals(2, app.getPageIndexWithPageId("p-about"));
        // The translated string includes the app label from the loaded data, which shows that
        // localization was filled in by the load.
        assertEquals("Press back once more to leave Kitchen Club",
                LocalizationManager.getInstance().getTranslatedString("{$AndroidBackToExitApp}", null, null));

        // a listener that comes after loading is told at once
        final boolean[] told = new boolean[1];
        AppEngine.getInstance().addLoadListener(new AppEngine.LoadListener() {
            @Override
            public void onAppLoaded() {
                told[0] = true;
            }

            @Override
            public void onAppLoadFailed(String message) {
            }
        });
        // Checked straight after addLoadListener with no wait, so the callback has to run
        // synchronously inside that call.
        assertTrue(told[0]);
    }

    @Test
    public void failsWhenTheBackendIsUnreachableOrRefuses() throws Exception {
        Injector.getInstance().inject(IAppData.class).setAppId("no-such-app");
        // An unknown app id still gets past the service map, and the failure message names the app
        // data step.
        String refused = load();
        assertTrue(refused, refused.startsWith("failed: App data"));

        // A URL that no test server answers, so loading stops at the service map step, before app
        // data.
        String unreachable = load("http://localhost:9/servicemap");
        assertTrue(unreachable, unreachable.startsWith("failed: Service map"));
    }
}
