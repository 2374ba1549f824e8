package com.zalnovio.app.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsImplTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // The registration takes the application context; inject() later in the test returns the
        // implementation registered here.
        Injector.getInstance().registerInjection(IAnalytics.class, AnalyticsImpl.class, true,
                RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void recordsAreKeptUntilOneIsToBeSentAtOnce() throws Exception {
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(7).build());
        // Runs pending main-looper work and then waits 300 ms, so a record that went out without
        // being held would have reached the stub by now; the empty list afterwards shows it was
        // kept.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(BackendStub.ANALYTICS_RECORDS.isEmpty());

        analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(10)
                .couponId("c-1").shouldDispatchImmediate(true).build());
        // Polls until both records have arrived. The held action-7 record at index 0 shows that
        // the queued record goes out ahead of the one that triggered the dispatch. The "demo-app"
        // appId was never set on the builder, so it is added on the sending side.
        TestBackend.await(() -> BackendStub.ANALYTICS_RECORDS.size() == 2);
        assertEquals(7, BackendStub.ANALYTICS_RECORDS.get(0).getInt("action"));
        assertEquals("c-1", BackendStub.ANALYTICS_RECORDS.get(1).getString("couponId"));
        assertEquals("demo-app", BackendStub.ANALYTICS_RECORDS.get(1).getString("appId"));
    }
}
