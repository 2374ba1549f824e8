package com.zalnovio.app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.services.IServices.ExecType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServicesImplTest {

    private static final String COUPONS_URL = "http://localhost:18087/services/CMS_COUPONS_GET?listId=spring&type=online&skip=&take=";

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    /** Runs the service and returns "ok:<items count>" or "fail:<reason>". */
    private String run(String service, ExecType execType) throws Exception {
        // A one-element array lets the anonymous callback store the outcome, and await polls until
        // it is set.
        String[] outcome = new String[1];
        Injector.getInstance().inject(IServices.class).executeService(service,
                new JSONObject("{\"listId\":\"spring\",\"type\":\"online\"}"), new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                        outcome[0] = "ok:" + result.optJSONArray("items").length();
                    }

                    @Override
                    public void fail(String errorMsg) {
                        outcome[0] = "fail:" + errorMsg;
                    }
                }, null, execType, null);
        TestBackend.await(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void cachedAnswerServesWhileYoungerThanItsMaxAge() throws Exception {
        assertEquals("ok:3", run("CMS_COUPONS_GET", ExecType.FORCE_NETWORK));
        ICacheManager cache = Injector.getInstance().inject(ICacheManager.class);
        // The backend's maxAge of 300 is stored with the cached answer.
        assertEquals(300, cache.get(COUPONS_URL).getInt("maxAge"));
        TestBackend.stop();

        // A cached answer younger than its maxAge is served without the network.
        assertEquals("ok:3", run("CMS_COUPONS_GET", ExecType.HIT_AND_RUN_SILENT));
        // FORCE_NETWORK bypasses the cache and fails.
        assertTrue(run("CMS_COUPONS_GET", ExecType.FORCE_NETWORK).startsWith("fail:Network error"));
        // An entry with maxAge 0 counts as stale, so HIT_AND_RUN_SILENT goes to the network and
        // fails.
        cache.put(COUPONS_URL, new JSONObject("{\"success\":true,\"maxAge\":0,\"items\":[]}"));
        assertTrue(run("CMS_COUPONS_GET", ExecType.HIT_AND_RUN_SILENT).startsWith("fail:Network error"));
    }

    @Test
    public void serviceMissingFromTheMapFails() throws Exception {
        assertEquals("fail:Service name is not in the service map!", run("CMS_NO_SUCH_GET", ExecType.HIT_AND_RUN_SILENT));
    }
}
