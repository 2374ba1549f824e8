package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.stubs.BackendStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests: starts the backend stand-in on the app's port with the example data, registers the
 * services as ConduitApplication does and loads the service map as the app engine does.
 */
public final class TestBackend {

    /**
     * Only static helpers; this class is never created.
     */
    private TestBackend() {
    }

    public static void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        PreferencesWrapper.init(app);
        LocalizationManager.getInstance().readTranslation(app);
        startStandIn();
        Injector.getInstance().registerInjection(ICacheManager.class, SharedPreferencesCacheManager.class, true, app);
        Injector.getInstance().registerInjection(IServiceMap.class, ServiceMapImpl.class, true, app);
        Injector.getInstance().registerInjection(IServices.class, ServicesImpl.class, true, app);
        // A one-element array lets the anonymous callback set a flag, since a captured local must
        // be effectively final.
        final boolean[] loaded = new boolean[1];
        ((ServiceMapImpl) Injector.getInstance().inject(IServiceMap.class))
                .load(app.getString(R.string.servicemap_url), new CallBack<Void>() {
                    @Override
                    public void success(Void result) {
                        loaded[0] = true;
                    }

                    @Override
                    public void fail(String errorMsg) {
                        throw new AssertionError(errorMsg);
                    }
                });
        await(() -> loaded[0]);
    }

    /** Starts only the backend stand-in, on the app's port with the example data. */
    public static void startStandIn() throws IOException {
        // Uses the port the app's URLs point to; ServicesImplTest reaches it as localhost:18087.
        BackendStub.start(18087, new File("stubs/data/example.json"));
    }

    /** Restarts the backend stand-in on the given data (JSON text) in place of the example's. */
    public static void serve(String data) throws IOException {
        // The temporary file is removed when the JVM exits.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        BackendStub.stop();
        BackendStub.start(18087, file);
    }

    /** ConduitFragAct started as the start command starts it, once the app has loaded. */
    public static ConduitFragAct startApp(Intent intent) throws InterruptedException {
        final ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        // The loading view turns GONE once the app has loaded its data.
        await(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return activity;
    }

    public static void stop() {
        BackendStub.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline 10 000 ms. Idling runs work posted to the main looper on this thread, and the
        // sleep gives background threads time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the deadline, so one met at the last moment
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
