/*
 * Tests the coupons page by building CouponsController directly from a page JSON, without starting
 * the full app. setUp registers analytics and app data in the Injector, pins the default time zone
 * to UTC so asserted date texts don't depend on the machine, and gives a bare FragmentActivity a
 * FrameLayout with id app_content to host the page's fragments. open must run before row and
 * details, since it sets mController and mList and waits until more than 20 rows are available.
 * row binds a fresh list row, while details sets the feed's current index and opens the details
 * fragment, so assertions read views the way the page itself binds them. Tests cover discount and
 * price formatting, claiming, expired stamps, fragments the system recreates and the week order of
 * opening hours.
 */
package com.zalnovio.app.pages.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsImpl;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.coupons.data.CouponsPageDataImpl;
import com.zalnovio.stubs.BackendStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The coupons page of the stand-in's example data (feed "spring"/"store": c1 10% off, c3 an offer
 * title, c4 5 off and claimable with hours, c5 final price at 25%, c6 expired, c8 a custom icon,
 * c10 final price 5 off) shown through CouponsController in an activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouponsPageTest {

    /**
     * The %s sits at the start of meta so open can insert members before "items"; each inserted
     * member must end with a comma, e.g. open("\"a\":1,") gives meta {"a":1,"items":[...]}. The
     * only feed points at list "spring" of type "store".
     */
    private static final String PAGE = "{\"id\":\"p1\",\"type\":\"coupons\",\"label\":\"Coupons\",\"meta\":{%s"
            + "\"items\":[{\"id\":\"f1\",\"title\":\"Spring\",\"params\":{\"listId\":\"spring\",\"type\":\"store\"}}]}}";

    private FragmentActivity mActivity;
    private CouponsController mController;
    private ListView mList;
    /**
     * Captured when the test object is made, before setUp changes the default, so tearDown can put
     * the JVM's zone back for other tests.
     */
    private TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Both implementations are registered before anything injects IAnalytics or IAppData; the
        // claim test reads the analytics records the backend receives.
        Injector.getInstance().registerInjection(IAnalytics.class, AnalyticsImpl.class, true, app);
        Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true, app);
        // App data is set before any controller is built, with a left-to-right layout and a link.
        Injector.getInstance().inject(IAppData.class).setData(new JSONObject("{\"rtl\":false,\"link\":\"http://localhost/app\"}"));
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(mActivity);
        // The controller places its fragments into R.id.app_content, so the activity's content
        // view must carry that id.
        content.setId(R.id.app_content);
        mActivity.setContentView(content);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        TestBackend.stop();
    }

    /** Shows the coupons page, its page meta starting with the given JSON members. */
    private void open(String meta) throws Exception {
        // A new controller and page data are built on every call, so the second open in the hours
        // test parses meta again with its override.
        mController = new CouponsController(new CouponsPageDataImpl(new JSONObject(String.format(PAGE, meta))));
        mController.doFragmentTransition(mActivity, mController.getPageFragment());
        // Runs the posted fragment transaction so the list view exists before the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        // The assignment inside the condition keeps the list once found; more than 20 rows ensures
        // row(19) and every index used later are bound.
        TestBackend.await(() -> (mList = (ListView) mActivity.findViewById(R.id.list_view)) != null
                && mList.getAdapter().getCount() > 20);
    }

    /** A new list row bound to the feed's item at the index. */
    private View row(int index) {
        // Passing a null convertView makes the adapter inflate a new row, so nothing from an
        // earlier binding carries over; the recycling test passes a used row on purpose.
        return mList.getAdapter().getView(index, null, mList);
    }

    /** Opens the details of the feed's item at the index; returns their view. */
    private View details(int index) {
        // The details shown are those of the active feed's current item, so the index has to be
        // set before the fragment opens.
        mController.getActiveFeed().setCurrentItemIndex(index);
        mController.openDetailsFragment(mActivity, mController.getPageDetailFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void listsTheStandInCouponsAndOpensOneOnTap() throws Exception {
        open("");
        View first = row(0);
        assertEquals("Bakery deal 1", text(first, R.id.title));
        assertEquals("Offer", text(first, R.id.offer_text));
        assertEquals("01/01/2026", text(first, R.id.valid_from_text));
        assertEquals("01/01/2027", text(first, R.id.valid_until_text));
        assertEquals("Gym deal 20", text(row(19), R.id.title));

        // Position 2 is the feed's third coupon, c3, whose details show the offer title in the
        // discount field.
        mList.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        View details = mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
        assertEquals("Bookstore deal 3", text(details, R.id.title));
        assertEquals("Buy 3, get one free", text(details, R.id.discount_percent));
    }

    @Test
    public void claimIsKeptAndReported() throws Exception {
        open("");
        // Index 3 is c4, the claimable coupon.
        View details = details(3);
        TextView claim = (TextView) details.findViewById(R.id.coupon_claim_text_button);
        assertEquals("Claim", claim.getText().toString());
        claim.performClick();
        assertEquals(View.GONE, claim.getVisibility());
        assertEquals("You have claimed this coupon", text(details, R.id.coupon_claim_text));
        // The claim is stored under the coupon's id, which is what makes the details opened again
        // below show it as claimed.
        assertTrue(PreferencesWrapper.getBooleanValue("c4"));
        // The analytics report arrives asynchronously, so the test waits until the backend has
        // recorded one before reading it.
        TestBackend.await(() -> !BackendStub.ANALYTICS_RECORDS.isEmpty());
        assertEquals("c4", BackendStub.ANALYTICS_RECORDS.get(0).getString("couponId"));
        assertEquals(10, BackendStub.ANALYTICS_RECORDS.get(0).getInt("action"));

        View again = details(3);
        // Reopening reads the stored claim: the button stays hidden and the claimed text is shown.
        assertEquals(View.GONE, visibility(again, R.id.coupon_claim_text_button));
        assertEquals(View.VISIBLE, visibility(again, R.id.coupon_claim_text));
    }

    /**
     * Compares all six texts in one list so a failure shows the whole row: original price on the
     * left, new price or discount in the middle, saving on the right.
     */
    private static void assertColumns(View details, String original, String middle, String middleLabel, String saving) {
        assertEquals(Arrays.asList(original, "Original price", middle, middleLabel, saving, "Saving"),
                Arrays.asList(text(details, R.id.left_top), text(details, R.id.left_bottom), text(details, R.id.center_top),
                        text(details, R.id.center_bottom), text(details, R.id.right_top), text(details, R.id.right_bottom)));
    }

    @Test
    public void discountAndSavingFollowOfferAndDiscountTypes() throws Exception {
        open("");
        // Offer type 1 shows the discount (percent or money), 2 the final price, 4 the icon.
        View percentOff = row(0);
        assertEquals("10%", text(percentOff, R.id.discount_percent));
        assertEquals("off", text(percentOff, R.id.discount_sub_title));
        assertEquals("€5", text(row(3), R.id.discount_percent));
        // c5 has a final-price offer of 25% off 80, so the list shows 80 × 0.75 = 60.
        assertEquals("60", text(row(4), R.id.discount_percent));
        // c10 is a final price 5 off 23.5, giving 23.5 - 5 = 18.5.
        assertEquals("18.5", text(row(9), R.id.discount_percent));
        View icon = row(7);
        assertEquals(View.GONE, visibility(icon, R.id.discount_percent));
        assertEquals(View.VISIBLE, visibility(icon, R.id.icon_image));

        // c1 is 10% off €10: new price €9, saving €1.
        assertColumns(details(0), "€10", "€9", "New price", "€1");
        // c4 is €5 off €14.5: new price €9.5, and the saving 5 / 14.5 ≈ 34.48% is shown as a whole
        // 34%.
        assertColumns(details(3), "€14.5", "€9.5", "New price", "34%");
        View finalPrice = details(4);
        // For a final-price offer the middle column shows the discount itself (25%) and the saving
        // is the money amount, 80 × 0.25 = €20.
        assertColumns(finalPrice, "€80", "25%", "Discount", "€20");
        assertEquals("60", text(finalPrice, R.id.discount_percent));
        // c10's saving 5 / 23.5 ≈ 21.28% is shown as 21%.
        assertColumns(details(9), "€23.5", "€5", "Discount", "21%");
        View customIcon = details(7);
        // A custom-icon coupon swaps the price columns for the large icon layout.
        assertEquals(View.GONE, visibility(customIcon, R.id.coupon_details_layout));
        assertEquals(View.VISIBLE, visibility(customIcon, R.id.icon_image_large_layout));
    }

    @Test
    public void finalPriceOfAPercentDiscountKeepsItsCents() throws Exception {
        // c5 at 80.5 instead of 80, 25% off
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8);
        // Serves c5 at 80.5; the final price 80.5 × 0.75 = 60.375 and the saving 80.5 × 0.25 =
        // 20.125 are shown with all their decimals, not rounded to cents.
        TestBackend.serve(data.replace("\"offerType\":2,\"price\":80,", "\"offerType\":2,\"price\":80.5,"));
        open("");
        assertEquals("60.375", text(row(4), R.id.discount_percent));
        View details = details(4);
        assertColumns(details, "€80.5", "25%", "Discount", "€20.125");
        assertEquals("60.375", text(details, R.id.discount_percent));
    }

    @Test
    public void fragmentsTheSystemMakesShowThePageInFocus() throws Exception {
        open("");
        // Fragments made by Fragment.instantiate get no controller, so the test marks mController
        // as the page in focus in IAppData before creating them.
        Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(mController);
        mController.doFragmentTransition(mActivity, Fragment.instantiate(mActivity, CouponsListFragment.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated list fragment loads its rows again, so the test waits for more than 20
        // once more.
        TestBackend.await(() -> ((ListView) mActivity.findViewById(R.id.list_view)).getAdapter().getCount() > 20);
        mController.getActiveFeed().setCurrentItemIndex(2);
        mController.openDetailsFragment(mActivity, Fragment.instantiate(mActivity, CouponsDetailsFragment.class.getName()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bookstore deal 3", text(mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView(), R.id.title));
    }

    @Test
    public void expiredAndClaimedStampsNeverShowTogether() throws Exception {
        // Claims are stored before open so the rows are bound with them from the start.
        PreferencesWrapper.saveBoolean("c4", true, true);
        PreferencesWrapper.saveBoolean("c6", true, true);
        open("");
        // c6 is claimed and claimable but expired; the same row, recycled, then shows c4.
        View row = row(5);
        assertEquals(View.VISIBLE, visibility(row, R.id.expiredContainer));
        assertEquals("Expired", text(row, R.id.expiredTextView));
        assertEquals(View.GONE, visibility(row, R.id.coupon_claim_layout));
        // Rebinding the used row for c4 checks that the adapter resets both stamps on a recycled
        // view instead of only ever setting them.
        mList.getAdapter().getView(3, row, mList);
        assertEquals(View.GONE, visibility(row, R.id.expiredContainer));
        assertEquals(View.VISIBLE, visibility(row, R.id.coupon_claim_layout));
        assertEquals("Claimed", text(row, R.id.coupon_claim_text));

        View expired = details(5);
        assertEquals(View.VISIBLE, visibility(expired, R.id.expiredContainer));
        assertEquals(View.GONE, visibility(expired, R.id.coupon_claim_layout));
        // The details follow the same rule as the rows: an expired coupon hides its claim stamp
        // even though it was claimed.
        View claimed = details(3);
        assertEquals(View.GONE, visibility(claimed, R.id.expiredContainer));
        assertEquals(View.VISIBLE, visibility(claimed, R.id.coupon_claim_layout));
    }

    /**
     * One string per day row, days then hours, e.g. "Mon 08:00 - 18:00".
     */
    private static List<String> hours(View details) {
        ViewGroup days = (ViewGroup) details.findViewById(R.id.hours_layout);
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < days.getChildCount(); i++) {
            result.add(text(days.getChildAt(i), R.id.days_text) + " " + text(days.getChildAt(i), R.id.hours_text));
        }
        return result;
    }

    @Test
    public void openingHoursStartTheWeekAtFirstDayOfWeek() throws Exception {
        // c4 opens on days 1-5 (Mon-Fri) and 6, 7, 0 (Sat, Sun as 7 and as 0).
        String weekday = " 08:00 - 18:00";
        String weekend = " 09:30 - 13:00";
        open("");
        assertEquals(Arrays.asList("Mon" + weekday, "Tue" + weekday, "Wed" + weekday, "Thu" + weekday, "Fri" + weekday,
                "Sat" + weekend, "Sun" + weekend), hours(details(3)));
        // With _firstDayOfWeek set to "0" the week starts on Sunday; Sunday, given in the data as
        // both 7 and 0, still appears only once.
        open("\"overrideTranslation\":{\"_firstDayOfWeek\":\"0\"},");
        assertEquals(Arrays.asList("Sun" + weekend, "Mon" + weekday, "Tue" + weekday, "Wed" + weekday, "Thu" + weekday,
                "Fri" + weekday, "Sat" + weekend), hours(details(3)));
    }
}
