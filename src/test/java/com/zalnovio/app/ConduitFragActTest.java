package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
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
        assertEquals(Arrays.asList("Coupons", "Videos", "About us", "Links", "Loyalty cards", "Bakery card", "Shop"), texts(tabs, new ArrayList<String>()));
        IAppData app = Injector.getInstance().inject(IAppData.class);
        assertEquals("Coupons", app.getCurrentPageControllerInFoucs().getIPageData().getLabel());
        assertTrue(tabs.getChildAt(0).isSelected());

        tabs.getChildAt(1).performClick();
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.app_content) != null);
        assertEquals("Videos", app.getCurrentPageControllerInFoucs().getIPageData().getLabel());
        assertTrue(tabs.getChildAt(1).isSelected());
    }

    @Test
    public void exitMethodOneNeedsTwoBackPresses() throws Exception {
        ConduitFragAct activity = TestBackend.startApp(null);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back once more to leave Kitchen Club", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
