/*
 * Drives AudioService through its LocalBinder, with ShadowMediaPlayer giving each track URL a
 * length and load time. The tests cover play, pause and resume, moving between tracks, automatic
 * advance at the end of a track, the ongoing notification, and pausing for a phone call.
 * startService registers the app data, creates the service and takes the binder from
 * AudioService.getBinder(). advance moves the paused main looper's clock so that preparation and
 * playback progress.
 */
package com.zalnovio.app.pages.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {

    /**
     * A binder over three tracks, created fresh for each test in setUp.
     */
    private AudioService.LocalBinder mBinder;

    /** A track on localhost: 3 s long, loading in 0.1 s. */
    static AudioService.Track track(int number) {
        AudioService.Track track = new AudioService.Track();
        track.name = "Track " + number;
        track.url = "http://localhost:18087/audio/" + number + ".mp3";
        // Registered per URL; AudioPanelFragmentTest gives a failing URL an exception instead of
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), new ShadowMediaPlayer.MediaInfo(3000, 100));
        return track;
    }

    /** The service with the tracks set, and the app data its notification reads. */
    static AudioService.LocalBinder startService(AudioService.Track... tracks) {
        // Registered before create so the service can inject IAppData when it builds its
        // notification.
        Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true, RuntimeEnvironment.getApplication());
        Robolectric.buildService(AudioService.class).create();
        AudioService.LocalBinder binder = (AudioService.LocalBinder) AudioService.getBinder();
        binder.setTracks(tracks);
        return binder;
    }

    static void advance(long ms) {
        // Moves the looper clock forward by ms, running every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        mBinder = startService(track(1), track(2), track(3));
    }

    @Test
    public void playsPausesResumesSwitchesAndAdvances() {
        assertTrue(mBinder.play(0));
        // play returns at once; the state stays STARTING until the 100 ms preparation ends.
        assertEquals(AudioPlayer.MEDIA_STARTING, mBinder.getState());
        // 100 ms of preparation plus 1000 ms of playback gives position 1000.
        advance(1100);
        assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());
        assertEquals("Track 1", mBinder.getCurrentTrackName());
        // The duration is reported in seconds (3 for 3000 ms), while the position is in
        // milliseconds.
        assertEquals(3f, mBinder.getCurrentTrackDuration(), 0.01f);
        assertEquals(1000, mBinder.getCurrentTrackPosition());
        // The ongoing notification opens ConduitFragAct with the bar
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(notification.getSmallIcon());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConduitFragAct.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(AudioService.EXTRA_FROM_AUDIO_NOTIFICATION, false));

        assertTrue(mBinder.pause());
        advance(1000);
        assertEquals(AudioPlayer.MEDIA_PAUSED, mBinder.getState());
        // Pausing removes the ongoing notification, and the position stays at 1000 through the
        // 1000 ms spent paused.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(mBinder.resume());
        assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());
        assertEquals(1000, mBinder.getCurrentTrackPosition());

        assertTrue(mBinder.nextTrack());
        assertEquals("Track 2", mBinder.getCurrentTrackName());
        assertTrue(mBinder.nextTrack());
        assertEquals("Track 3", mBinder.getCurrentTrackName());
        // nextTrack returns false at the last track and prevTrack returns false at the first,
        // leaving the current track as it was.
        assertFalse(mBinder.nextTrack());
        assertTrue(mBinder.prevTrack());
        assertEquals("Track 2", mBinder.getCurrentTrackName());
        assertTrue(mBinder.prevTrack());
        assertEquals("Track 1", mBinder.getCurrentTrackName());
        assertFalse(mBinder.prevTrack());
        // Every switch restarts preparation, so the state is STARTING again.
        assertEquals(AudioPlayer.MEDIA_STARTING, mBinder.getState());

        // The end of the first track starts the second
        advance(3200);
        assertEquals("Track 2", mBinder.getCurrentTrackName());
        assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());
    }

    @Test
    public void pausesForACallAndResumesWhenIdle() {
        mBinder.play(0);
        advance(500);
        Context context = RuntimeEnvironment.getApplication();
        // The same intent is reused; each putExtra replaces the call state that the previous
        // broadcast carried.
        Intent call = new Intent("android.intent.action.PHONE_STATE");
        context.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        advance(1000);
        assertEquals(AudioPlayer.MEDIA_PAUSED, mBinder.getState());
        context.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        advance(0);
        assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());
        // Ringing came at 500 ms, which after 100 ms of preparation is 400 ms of playback, and
        // playback resumes from there.
        assertEquals(400, mBinder.getCurrentTrackPosition());

        // Idle after a pause of the user's own resumes nothing
        mBinder.pause();
        context.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        advance(0);
        assertEquals(AudioPlayer.MEDIA_PAUSED, mBinder.getState());
    }
}
