/*
 * Drives the app's catalogs page end to end under Robolectric. The class starts the stub backend
 * once, and each test starts the app through TestBackend, opens the page from the navigation, then
 * taps rows, searches and presses back, asserting on whatever view the fragment manager holds in
 * R.id.app_content. All view helpers read the shared mActivity field, so openShop (or a test
 * setting mActivity) must run before shown, content, tap or back. serveExampleWith waits for the
 * first load and then serves edited example JSON, and the @After hook restarts the backend so
 * those edits never reach the next test. The tablet tests use sw600dp qualifiers to get the
 * two-pane layout, where a tap updates the same view instead of replacing it.
 */
package com.zalnovio.app.pages.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PhotoGalleryAct;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.stubs.BackendStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example app's catalogs page ("Shop") over the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogsControllerTest {

    /**
     * Set by openShop and read by every view helper; it stays null until a test opens the shop.
     */
    private ConduitFragAct mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once for the whole class; every app started by a test loads its data from this
        // backend.
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @After
    public void serveTheExampleAgain() throws IOException {
        // Stopping and starting again drops any data swapped in by serveExampleWith, so each test
        // begins with the plain example file.
        BackendStub.stop();
        TestBackend.startStandIn();
    }

    /**
     * Serves the example data with each text replaced by the one after it, once the app has its
     * data from the first server (it starts loading before the test).
     */
    private static void serveExampleWith(String... replacements) throws Exception {
        // A one-element array lets the anonymous listener set a flag that the lambda below polls,
        // since a plain local boolean cannot be assigned from an inner class.
        final boolean[] loaded = new boolean[1];
        AppEngine.LoadListener listener = new AppEngine.LoadListener() {
            @Override
            public void onAppLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onAppLoadFailed(String message) {
                // Turns a failed app load into an AssertionError carrying the app's message,
                // rather than leaving the loaded flag false.
                throw new AssertionError(message);
            }
        };
        AppEngine.getInstance().addLoadListener(listener);
        // Replacing the data only after the first load completes keeps the swap from racing the
        // app's initial request.
        TestBackend.await(() -> loaded[0]);
        AppEngine.getInstance().removeLoadListener(listener);
        // The path is relative, so it resolves against the JVM's working directory; the tests must
        // run from the directory that holds stubs/data.
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8);
        // Arguments come in (old, new) pairs, e.g. ("\"price\":\"12\"", "\"price\":\"11.999\"")
        // replaces every occurrence of the first text with the second; an odd count throws
        // ArrayIndexOutOfBoundsException on replacements[i + 1].
        for (int i = 0; i < replacements.length; i += 2) {
            // Fails with the missing text as the message, so a change to example.json cannot
            // quietly turn a replacement into a no-op.
            assertTrue(replacements[i], data.contains(replacements[i]));
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        // Callers run openShop after this, and the app it starts fetches the edited data.
        TestBackend.serve(data);
    }

    private View openShop() throws Exception {
        mActivity = TestBackend.startApp(null);
        // Keeps the view on screen before navigating, so shown can tell when the catalogs fragment
        // has replaced it.
        View coupons = content();
        // Looks up the navigation index of the page whose id is "p-catalogs" and selects it as a
        // user's tap on that entry would.
        mActivity.onNavigationItemSelected(Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId("p-catalogs"));
        return shown(coupons);
    }

    /** The page's view once a fragment other than the previous one shows (with its list loaded). */
    private View shown(final View previous) throws Exception {
        // Ready once a different fragment's view is attached and, if it has a list_view, at least
        // one catalogs entry is bound; a details view without a list passes on the first two
        // checks alone.
        TestBackend.await(() -> {
            View view = content();
            return view != null && view != previous
                    && (view.findViewById(R.id.list_view) == null || !rows(view).isEmpty());
        });
        return content();
    }

    private View content() {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Only ICatalogsFeedItemData rows are named, so header views are skipped and an index here is
     * an entry index, not a list position.
     */
    private static List<String> rows(View view) {
        ListView list = (ListView) view.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ICatalogsFeedItemData) {
                names.add(((ICatalogsFeedItemData) list.getItemAtPosition(i)).getName());
            }
        }
        return names;
    }

    /** Taps the row showing the entry; returns the page then shown. */
    private View tap(View view, String name) throws Exception {
        ListView list = (ListView) view.findViewById(R.id.list_view);
        // performItemClick takes a list position that counts header views, so the header count is
        // added, e.g. with one header the entry at index 0 is clicked at position 1; a name not in
        // the list gives indexOf -1 and clicks position headerCount - 1.
        list.performItemClick(null, rows(view).indexOf(name) + list.getHeaderViewsCount(), 0);
        // Runs the main-looper work the click queued, such as the fragment transaction that opens
        // the details.
        shadowOf(Looper.getMainLooper()).idle();
        // In the two-pane layout the tapped page already holds the details name view and is
        // returned as is; otherwise the helper waits for a new fragment to replace it.
        return view.findViewById(R.id.catalog_item_details_name) != null ? view : shown(view);
    }

    private View back() {
        mActivity.onBackPressed();
        // Lets the back-stack pop finish before content() reads the fragment now on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void listsTheCatalogsEntriesAndACategorysOwn() throws Exception {
        View page = openShop();
        assertEquals(List.of("Tools", "Watering can", "Garden gloves", "Plants", "Terracotta pot", "Seed catalogue"), rows(page));
        assertEquals("Garden shop", text(page, R.id.catalog_name));
        assertEquals("Search in Garden shop", ((EditText) page.findViewById(R.id.catalog_search_text)).getHint().toString());

        View tools = tap(page, "Tools");
        assertEquals(List.of("Steel spade", "Pruning shears"), rows(tools));
        assertEquals("Tools", text(tools, R.id.catalog_name));
    }

    @Test
    public void searchListsOnlyTheMatchesWithoutTheHeaderPicture() throws Exception {
        View page = openShop();
        // The header picture is loaded on the page itself, so the null check after the search
        // tells the results view apart from the catalog page.
        assertNotNull(((ImageView) page.findViewById(R.id.catalog_image)).getDrawable());
        ((EditText) page.findViewById(R.id.catalog_search_text)).setText("pot");
        page.findViewById(R.id.catalog_search_btn_layout).performClick();

        View results = shown(page);
        assertEquals(List.of("Plants", "Potted basil", "Terracotta pot"), rows(results));
        assertNull(((ImageView) results.findViewById(R.id.catalog_image)).getDrawable());
    }

    @Test
    public void detailsShowTheWholePriceAndTheCentsApart() throws Exception {
        View page = openShop();
        // Each row holds the entry name, the expected whole part and the expected cents; "Garden
        // gloves" expects empty cents, so a whole price shows no cents text. For the watering can
        // the assertion builds "€24|99" from currency, value, "|" and cents.
        String[][] prices = {{"Watering can", "24", "99"}, {"Terracotta pot", "8", "05"}, {"Garden gloves", "12", ""}};
        for (String[] price : prices) {
            View details = tap(page, price[0]);
            assertEquals(price[0], "€" + price[1] + "|" + price[2], text(details, R.id.catalog_item_details_price_currency)
                    + text(details, R.id.catalog_item_details_price_value) + "|" + text(details, R.id.catalog_item_details_price_cents));
            // back() returns the list page now shown, and the next tap must run against that view.
            page = back();
        }
        View noPrice = tap(page, "Seed catalogue");
        // An entry without a price keeps its price layout's space (INVISIBLE) but removes the
        // price-and-buy row entirely (GONE).
        assertEquals(View.INVISIBLE, visibility(noPrice, R.id.catalog_item_details_price_layout));
        assertEquals(View.GONE, visibility(noPrice, R.id.catalog_details_price_and_buy_layout));
    }

    @Test
    public void detailsRoundThePriceToWholeCents() throws Exception {
        // 11.999 rounds to 12.00, and the expected "12|" shows that zero cents after rounding are
        // left blank just as for a whole price.
        serveExampleWith("\"price\":\"12\"", "\"price\":\"11.999\"");
        View details = tap(openShop(), "Garden gloves");
        assertEquals("12|", text(details, R.id.catalog_item_details_price_value) + "|" + text(details, R.id.catalog_item_details_price_cents));
    }

    @Test
    public void detailsTheSystemMakesAndRebuildsShowTheEntryWithEachPictureOnce() throws Exception {
        tap(openShop(), "Watering can");
        // Fragment.instantiate passes no arguments, as when the system recreates a fragment, so
        // the details must find the entry without them.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.app_content, Fragment.instantiate(mActivity, CatalogsDetailsFragment.class.getName())).commit();
        // Putting an empty fragment on the back stack makes back() pop to the details fragment and
        // build its view a second time.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.app_content, new Fragment()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        View rebuilt = back();
        assertEquals("Watering can", text(rebuilt, R.id.catalog_item_details_name));
        rebuilt.findViewById(R.id.catalog_item_details_image).performClick();
        // The watering can has three pictures; a rebuild that added them again would raise this
        // count.
        assertEquals(3, shadowOf(mActivity).getNextStartedActivity().getStringArrayExtra(PhotoGalleryAct.EXTRA_IMAGES).length);
    }

    @Test
    public void detailsHideTheButtonsOfMissingLinks() throws Exception {
        View all = tap(openShop(), "Watering can");
        // The buy button opens the entry's store link, passed in the "url" extra, and the email
        // view starts an activity whose data is a mailto URI.
        all.findViewById(R.id.catalog_item_details_btn_layout).performClick();
        assertEquals("https://shop.example/watering-can", shadowOf(mActivity).getNextStartedActivity().getStringExtra("url"));
        all.findViewById(R.id.catalog_item_details_email).performClick();
        assertEquals("mailto:orders@shop.example", shadowOf(mActivity).getNextStartedActivity().getDataString());

        View storeOnly = tap(back(), "Garden gloves");
        // With only a store link the buy button stays and the email and link rows are removed;
        // with only an email the buy button becomes INVISIBLE, keeping its space.
        assertEquals(View.VISIBLE, visibility(storeOnly, R.id.catalog_item_details_btn_layout));
        assertEquals(View.GONE, visibility(storeOnly, R.id.catalog_item_details_email));
        assertEquals(View.GONE, visibility(storeOnly, R.id.catalog_item_details_link));

        View emailOnly = tap(back(), "Seed catalogue");
        assertEquals(View.INVISIBLE, visibility(emailOnly, R.id.catalog_item_details_btn_layout));
        assertEquals(View.VISIBLE, visibility(emailOnly, R.id.catalog_item_details_email));
        assertEquals(View.GONE, visibility(emailOnly, R.id.catalog_item_details_link));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h640dp")
    public void tabletListsTheItemsBesideTheDetailsOfTheTappedOne() throws Exception {
        View twoPane = tap(openShop(), "Seed catalogue");
        // On a tablet the list holds only item entries, no categories, beside the details of the
        // tapped one.
        assertEquals(List.of("Watering can", "Garden gloves", "Terracotta pot", "Seed catalogue"), rows(twoPane));
        assertEquals("Seed catalogue", text(twoPane, R.id.catalog_item_details_name));

        // the rows skip the categories: the third row is the feed's fifth entry
        tap(twoPane, "Terracotta pot");
        assertEquals("Terracotta pot", text(twoPane, R.id.catalog_item_details_name));
        // The "05" cents confirm the details belong to the terracotta pot and not to the entry at
        // the same list position in the full feed.
        assertEquals("05", text(twoPane, R.id.catalog_item_details_price_cents));

        tap(twoPane, "Garden gloves");
        assertEquals("Garden gloves", text(twoPane, R.id.catalog_item_details_name));
        assertEquals(View.GONE, visibility(twoPane, R.id.catalog_item_details_email));
        // the first entry shown had no store link; this one's buy button opens its own
        twoPane.findViewById(R.id.catalog_item_details_btn_layout).performClick();
        assertEquals("https://shop.example/gloves", shadowOf(mActivity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h640dp")
    public void tabletRoundsThePriceAndOpensTheGalleryOnTheTappedPicture() throws Exception {
        // Besides the rounded price, the watering can's first picture is replaced by an empty
        // string, and the trailing comma in both texts keeps the JSON array valid.
        serveExampleWith("\"price\":\"12\"", "\"price\":\"11.999\"", "\"https://media.example/catalog/can1.jpg\",", "\"\",");
        View twoPane = tap(openShop(), "Garden gloves");
        assertEquals("12|", text(twoPane, R.id.catalog_item_details_price_value) + "|" + text(twoPane, R.id.catalog_item_details_price_cents));

        // without its first picture the watering can's third is the second in the gallery
        tap(twoPane, "Watering can");
        // Selecting the third thumbnail first makes the click on the main image open the gallery
        // at that picture rather than at the start.
        twoPane.findViewById(R.id.catalog_item_details_main3_image).performClick();
        twoPane.findViewById(R.id.catalog_item_details_image).performClick();
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        // A missing EXTRA_INDEX gives the default -1, which throws ArrayIndexOutOfBoundsException
        // on the array and fails the test.
        assertEquals("https://media.example/catalog/can3.jpg",
                gallery.getStringArrayExtra(PhotoGalleryAct.EXTRA_IMAGES)[gallery.getIntExtra(PhotoGalleryAct.EXTRA_INDEX, -1)]);
    }
}
