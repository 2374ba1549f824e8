package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zalnovio.stubs.BackendStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The action bar under the example app with list navigation (a home page) and a header that gives
 * no display of its own, so the navigation's default, the page title, holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActHeaderTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/example.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("app").getJSONObject("navigation").put("type", 2);
        data.getJSONObject("app").getJSONObject("header").remove("display");
        File file = File.createTempFile("list-navigation", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        BackendStub.start(18087, file);
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    @Test
    public void theBarShowsTheShownPagesTitleAndTheHeaderOnTheHomeScreen() throws Exception {
        final ConduitFragAct activity = TestBackend.startApp(null);
        TestBackend.await(() -> activity.findViewById(R.id.adapter_view) != null);
        assertEquals("Kitchen Club", activity.getTitle().toString());

        ListView pages = (ListView) activity.findViewById(R.id.adapter_view);
        pages.performItemClick(null, 4, 4);
        TestBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("Loyalty cards", activity.getTitle().toString());

        activity.onBackPressed();
        TestBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Kitchen Club", activity.getTitle().toString());
    }
}
