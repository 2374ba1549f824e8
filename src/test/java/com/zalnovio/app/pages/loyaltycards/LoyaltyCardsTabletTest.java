package com.zalnovio.app.pages.loyaltycards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example app's loyalty cards page on a tablet: the list of cards beside the chosen card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
public class LoyaltyCardsTabletTest {

    /**
     * Set by the test from startApp, since each test starts the app itself.
     */
    private ConduitFragAct mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        TestBackend.stop();
    }

    private Fragment shown(int pane) {
        // Idles the main looper so queued commits have run before the pane is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(pane);
    }

    /** The stamps count in the list's second row (the Sandwich card). */
    private String secondRow() {
        ListView list = (ListView) shown(R.id.app_content).getView().findViewById(R.id.list_view);
        return list.getChildCount() < 2 ? "" : ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void aStampShowsInTheListAndBackFromSuccessShowsTheCard() throws Exception {
        mActivity = TestBackend.startApp(null);
        // Navigates by the index that the app data gives for the page id p-loyalty.
        mActivity.onNavigationItemSelected(Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId("p-loyalty"));
        // Waits for both the list fragment and its second row reading 0 of 5 stamps, so the clicks
        // below start from a known count.
        TestBackend.await(() -> shown(R.id.app_content) instanceof LoyaltyCardsListFragment && secondRow().equals("0 of 5 stamps"));
        ListView list = (ListView) shown(R.id.app_content).getView().findViewById(R.id.list_view);

        // Tapping position 1 opens the Sandwich card in the detail pane, and its OK button opens
        // the stamp screen. 5678 is the Sandwich code, the same one LoyaltyCardsPageDataImplTest
        // uses.
        list.performItemClick(list.getChildAt(1), 1, 0);
        shown(R.id.detail_content).getView().findViewById(R.id.button_ok).performClick();
        ((EditText) shown(R.id.detail_content).getView().findViewById(R.id.password)).setText("5678");
        shown(R.id.detail_content).getView().findViewById(R.id.button_ok).performClick();
        assertTrue(shown(R.id.detail_content) instanceof LoyaltyCardsSuccessFragment);
        // The list pane, still shown beside the success screen, already reads the new count.
        assertEquals("1 of 5 stamps", secondRow());

        // Back from the success screen lands on the card details, not on the stamp screen.
        mActivity.onBackPressed();
        Fragment card = shown(R.id.detail_content);
        assertTrue(card instanceof LoyaltyCardsDetailsFragment);
        TextView firstSlot = (TextView) ((ViewGroup) ((ViewGroup) card.getView().findViewById(R.id.punchesContainer)).getChildAt(0)).getChildAt(0);
        assertEquals("\u2713", firstSlot.getText().toString());
    }
}
