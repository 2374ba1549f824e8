/*
 * Robolectric tests that drive a LoyaltyCardsController inside a bare FragmentActivity, with the
 * TestBackend serving the cards. setUp starts the backend, prepares DeviceSettings and the app
 * data, then gives the activity a FrameLayout with the id R.id.app_content, which is the container
 * that show() fills and shown() reads. open() builds a controller from a page JSON made by
 * LoyaltyCardsPageDataImplTest.page and shows its first fragment, which is a loading screen. Each
 * test then waits with TestBackend.await until the controller has swapped in the screen that fits
 * the loaded cards. From there the tests click through the stamp flow or call executeShare
 * directly.
 */
package com.zalnovio.app.pages.loyaltycards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImplTest;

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
 * The plain android.app.Application is used, so setUp registers by hand the app data that the code
 * under test injects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyCardsControllerTest {

    /**
     * The host activity, rebuilt in setUp for each test.
     */
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The backend is started before any page data loads and stopped in tearDown, so each test
        // gets its own backend.
        TestBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        DeviceSettings.init(app);
        // Binds IAppData to AppDataImpl in the Injector, so that inject(IAppData.class) on the
        // next line returns that implementation.
        Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true, app);
        // This link is what the share texts end with in shareTextsFollowTheNextSlot, where it
        // appears twice.
        Injector.getInstance().inject(IAppData.class).setData(new JSONObject("{\"link\":\"https://kitchen.example/app\"}"));
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(mActivity);
        content.setId(R.id.app_content);
        mActivity.setContentView(content);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private void show(Fragment fragment) {
        // commit only queues the replace. The transaction runs when the main looper idles, as in
        // shown(), or when executePendingTransactions is called.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.app_content, fragment).commit();
    }

    /** A loyalty page of the list's cards, its first fragment shown. */
    private LoyaltyCardsController open(String listId) throws Exception {
        // Each call makes a new controller and new page data. A second open in the same test
        // therefore replaces the first one's fragment in the same container.
        LoyaltyCardsController controller = new LoyaltyCardsController(new LoyaltyCardsPageDataImpl(LoyaltyCardsPageDataImplTest.page(listId)));
        Fragment first = controller.getPageFragment();
        // The loading fragment is the precondition each test starts from, before any items have
        // arrived.
        assertTrue(first instanceof LoadingFragment);
        show(first);
        return controller;
    }

    private Fragment shown() {
        // Idles the main looper so that queued fragment commits and posted callbacks run before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.app_content);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
    }

    @Test
    public void loadsThenShowsTheOnlyCardOrTheList() throws Exception {
        LoyaltyCardsController bakery = open("bakery");
        TestBackend.await(() -> shown() instanceof LoyaltyCardsDetailsFragment);
        assertEquals("Bread", text(R.id.titleTextView));
        assertTrue(bakery.getPageFragment() instanceof LoyaltyCardsDetailsFragment);

        LoyaltyCardsController cafe = open("cafe");
        TestBackend.await(() -> shown() instanceof LoyaltyCardsListFragment);
        assertTrue(cafe.getPageFragment() instanceof LoyaltyCardsListFragment);
    }

    @Test
    public void leavingBeforeTheCardsArriveKeepsTheScreenLeftFor() throws Exception {
        LoyaltyCardsController cafe = open("cafe");
        // Runs the loading fragment's commit first, so that the replace by other on the next lines
        // truly takes its place before the cafe cards arrive.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        Fragment other = new Fragment();
        show(other);
        mActivity.getSupportFragmentManager().executePendingTransactions();
        TestBackend.await(() -> cafe.getActiveFeed().getFeedItemsCount() == 3);
        // The cards have loaded by now, yet the screen the user moved to must stay shown and must
        // not be replaced by the controller's list.
        assertSame(other, shown());
    }

    @Test
    public void stampScreenRefusesWrongCodeAndStampsWithTheRightOne() throws Exception {
        LoyaltyCardsController bakery = open("bakery");
        TestBackend.await(() -> shown() instanceof LoyaltyCardsDetailsFragment);
        // The same card object is checked after each attempt, so its stamp count shows what each
        // attempt did.
        ILoyaltyCardsFeedItemData card = bakery.getActiveFeed().getCurrentFeedItem();
        // button_ok on the details screen opens the stamp screen.
        click(R.id.button_ok);
        assertTrue(shown() instanceof LoyaltyCardsStampFragment);

        ((EditText) shown().getView().findViewById(R.id.password)).setText("9999");
        // 9999 is not the Bread card's code: the stamp screen stays, shows the error text, and the
        // count stays 0.
        click(R.id.button_ok);
        assertTrue(shown() instanceof LoyaltyCardsStampFragment);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.error).getVisibility());
        assertEquals("Wrong code: no stamp was added", text(R.id.error));
        assertEquals(0, card.getStampedCount());

        ((EditText) shown().getView().findViewById(R.id.password)).setText("4321");
        // 4321 is accepted. After one stamp out of five, the next slot to process becomes the
        // mid-freebie slot that the success text names.
        click(R.id.button_ok);
        assertTrue(shown() instanceof LoyaltyCardsSuccessFragment);
        assertEquals("Stamp 1 of 5 added to your Bread card", text(R.id.title));
        assertEquals("You earned a free croissant!", text(R.id.freebie_name));
        assertEquals("mid-freebie", card.getNextSlotToProcess().getSlotType());

        // back goes to the card (the stamp screen was replaced), its first slot now marked
        mActivity.getSupportFragmentManager().popBackStack();
        // shown() idles the looper, so the pop has run before this check.
        assertTrue(shown() instanceof LoyaltyCardsDetailsFragment);
        TextView firstSlot = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) shown().getView()
                .findViewById(R.id.punchesContainer)).getChildAt(0)).getChildAt(0);
        // The first slot view of the first row in punchesContainer now shows a check mark.
        assertEquals("\u2713", firstSlot.getText().toString());
    }

    /**
     * Runs executeShare and returns the intent wrapped inside the chooser. getNextStartedActivity
     * removes the intent it returns, so each call sees only its own chooser.
     */
    private Intent share(LoyaltyCardsController controller, ILoyaltyCardsFeedItemData card, boolean milestone) {
        controller.executeShare(mActivity, card, milestone);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextsFollowTheNextSlot() throws Exception {
        LoyaltyCardsController bakery = open("bakery");
        TestBackend.await(() -> shown() instanceof LoyaltyCardsDetailsFragment);
        ILoyaltyCardsFeedItemData card = bakery.getActiveFeed().getCurrentFeedItem();

        // With no stamps yet, both the subject and the text are the plain ones.
        Intent punch = share(bakery, card, false);
        assertEquals("A stamp on my Bread card", punch.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I got a stamp on my Bread card with Zalnovio: https://kitchen.example/app https://kitchen.example/app",
                punch.getStringExtra(Intent.EXTRA_TEXT));

        card.stamp("4321");
        // After one stamp, a milestone share names the croissant of the mid-freebie slot.
        assertEquals("I earned a free croissant", share(bakery, card, true).getStringExtra(Intent.EXTRA_SUBJECT));
        // not a completed milestone: the plain texts
        assertEquals("A stamp on my Bread card", share(bakery, card, false).getStringExtra(Intent.EXTRA_SUBJECT));

        // Three more stamps bring the card to 4 of 5, and the milestone share then names the free
        // loaf.
        for (int i = 0; i < 3; i++) {
            card.stamp("4321");
        }
        assertEquals("I won a free loaf", share(bakery, card, true).getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
