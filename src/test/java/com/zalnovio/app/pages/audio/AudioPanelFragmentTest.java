/*
 * Drives the audio bar fragment against an AudioService binder that is registered for bindService,
 * so the bar connects to it directly. The first test shows the bar when the activity is opened
 * from the audio notification or while music plays, and checks the error state for a failing
 * track, moving forward, pausing, and the bar closing after a long pause. The second test hosts
 * the fragment in a bare activity to check a tap made before connection and the tick stopping
 * after destroy. The helpers track, startService and advance come from AudioServiceTest.
 */
package com.zalnovio.app.pages.audio;

import static com.zalnovio.app.pages.audio.AudioServiceTest.advance;
import static com.zalnovio.app.pages.audio.AudioServiceTest.startService;
import static com.zalnovio.app.pages.audio.AudioServiceTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPanelFragmentTest {

    @Test
    public void showsAFailedTrackThenPlaysPausesAndClosesTheNext() {
        AudioService.Track missing = new AudioService.Track();
        missing.name = "Missing";
        missing.url = "http://localhost:18087/audio/missing.mp3";
        // ShadowMediaPlayer throws this IOException when the URL is set as the data source, so the
        // first track fails to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.url), new IOException("not found"));
        AudioService.LocalBinder binder = startService(missing, track(2), track(3));
        Application app = RuntimeEnvironment.getApplication();
        // Routes bindService calls for AudioService to this binder instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);

        // With no notification extra and nothing playing, no bar fragment is added.
        assertNull(bar(Robolectric.buildActivity(ConduitFragAct.class).setup().get()));
        // As the "Now playing" notification opens it
        Intent intent = new Intent(app, ConduitFragAct.class).putExtra(AudioService.EXTRA_FROM_AUDIO_NOTIFICATION, true);
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        // Runs the pending main-looper tasks without moving the clock.
        advance(0);
        View bar = activity.findViewById(R.id.music_info);

        // Index 0 is the missing track.
        binder.play(0);
        advance(0);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.error_image).getVisibility());
        // The track name field shows the error text rather than "Missing".
        assertEquals("error loading audio track", text(bar, R.id.track_name));

        activity.findViewById(R.id.action_forward).performClick();
        advance(0);
        // Track 2 takes 100 ms to prepare, and the progress indicator is shown during that time.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.loading_progress).getVisibility());
        // 1100 ms is 100 ms of preparation plus about 1000 ms of playback, shown as "00:01".
        advance(1100);
        assertEquals("Track 2", text(bar, R.id.track_name));
        assertEquals("00:01", text(bar, R.id.track_position));
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.error_image).getVisibility());
        // Started while music plays, the activity shows the bar too
        ConduitFragAct playing = Robolectric.buildActivity(ConduitFragAct.class).setup().get();
        assertNotNull(bar(playing));

        // Tapping play while a track runs pauses it.
        playing.findViewById(R.id.action_play).performClick();
        advance(0);
        assertEquals(AudioPlayer.MEDIA_PAUSED, binder.getState());

        // Ten seconds later the bar closes and the next track does not start
        advance(10000);
        assertEquals(AudioPlayer.MEDIA_STOPPED, binder.getState());
        assertEquals(View.GONE, playing.findViewById(R.id.music_info).getVisibility());
    }

    @Test
    public void ignoresAPlayTapBeforeItConnectsAndStopsTickingWhenDestroyed() {
        AudioService.LocalBinder binder = startService(track(1));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.music_layout_container);
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.music_layout_container, new AudioPanelFragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        // Tapped before the service has connected
        activity.findViewById(R.id.action_play).performClick();
        advance(0);
        binder.play(0);
        advance(1100);
        assertEquals("00:01", text(activity.findViewById(R.id.music_info), R.id.track_position));

        // Destroyed while playing: once the track stops nothing is left to run
        controller.pause().stop().destroy();
        binder.stop();
        advance(5000);
        // A next scheduled time of zero means no task is left on the main looper, so the bar's
        // ticking has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static Fragment bar(FragmentActivity activity) {
        // Null when no bar fragment sits in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.music_layout_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
