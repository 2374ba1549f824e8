package com.zalnovio.app.pages.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.InternalBrowserAct;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.stubs.BackendStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example app's Videos page over the backend stand-in (channel "kitchen", eight videos). */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheChannelsVideosAndOpensTheTappedOnesUrl() throws Exception {
        ConduitFragAct activity = TestBackend.startApp(null);
        activity.onNavigationItemSelected(Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId("p-video"));
        // findViewById returns null until the page's views exist, so that check comes before the
        // adapter count is read.
        TestBackend.await(() -> activity.findViewById(R.id.list_view) != null
                && ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount() == 8);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Builds the row straight from the adapter, at position 1 with no view to reuse, so the
        // check does not depend on the list being laid out.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Fresh pasta", text(second, R.id.title));
        assertEquals("2:12", text(second, R.id.duration));
        assertEquals("Kitchen channel", text(second, R.id.sub_title));

        // Passes no view; position 1 alone picks the second video.
        list.performItemClick(null, 1, 0);
        // getNextStartedActivity returns the intent the tap started, without launching the browser
        // activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternalBrowserAct.class.getName(), started.getComponent().getClassName());
        assertEquals("https://media.example/watch/kitchen2", started.getStringExtra(InternalBrowserAct.EXTRA_URL));
    }
}
