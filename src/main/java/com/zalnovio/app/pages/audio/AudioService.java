/*
 * Plays a list of tracks through one AudioPlayer and exposes control to in-process clients through
 * a single shared LocalBinder. play picks an index and stops the player when the URL changes;
 * resume then starts the player on that track and posts an ongoing notification. Player state
 * changes cancel the notification unless playing, and a STOPPED state advances to the next track
 * while one is selected. Each state change is then reported to the one registered listener. A
 * phone-state receiver pauses playback for a call and resumes it on idle if it did the pausing.
 * Setting mCurrentTrackIdx to unselected around a stop is what tells a deliberate stop from a
 * track ending.
 */
package com.zalnovio.app.pages.audio;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioService extends Service {

	/**
	 * Only one listener is held; registering another replaces it.
	 */
	public static interface AudioEventListener {
		public void onAudioEvent();
	}

	public static class Track {
		public String name;
		public String url;
	}

	public class LocalBinder extends Binder {

		public void registerEventListener(AudioEventListener listener) {
			mListener = listener;
		}

		public void setTracks(Track[] tracks) {
			mTracks = tracks;
		}

		public boolean play(int trackIdx) {
			return AudioService.this.play(trackIdx);
		}

		public boolean resume() {
			return AudioService.this.resume();
		}

		/**
		 * The listener hears about a pause only when pausePlaying reports success.
		 */
		public boolean pause() {
			if (mAudioPlayer.pausePlaying()) {
				if (mListener != null) {
					mListener.onAudioEvent();
				}
				return true;
			}
			return false;

		}

		public int getState() {
			return mAudioPlayer.getState();
		}

		public String getCurrentTrackName() {
			return mCurrentTrackName;
		}

		public long getCurrentTrackPosition() {
			return mAudioPlayer.getCurrentPosition();
		}

		/**
		 * Example: a seek bar value of 90 seeks to 90000 ms.
		 */
		public boolean setCurrentTrackPosition(int posInSec) {
			// player consider pos in ms, not in sec
			return mAudioPlayer.seekToPlaying(posInSec * 1000);
		}

		public float getCurrentTrackDuration() {
			return mAudioPlayer.getDuration(null);
		}

		/**
		 * Steps back only from index 1 or higher; at index 0 or unselected it returns false.
		 */
		public boolean prevTrack() {
			if (mTracks != null && mCurrentTrackIdx > 0) {
				play(mCurrentTrackIdx - 1);
				return true;
			}
			return false;
		}

		/**
		 * With three tracks, indexes 0 and 1 advance; index 2 or unselected returns false.
		 */
		public boolean nextTrack() {
			if (mTracks != null && mCurrentTrackIdx >= 0
					&& mCurrentTrackIdx < mTracks.length - 1) {
				play(mCurrentTrackIdx + 1);
				return true;
			}
			return false;
		}

		public void stop() {
			// The index is unselected during stopPlaying so the STOPPED callback does not
			// auto-advance, then restored so a later resume replays the same track.
			int trackIdx = mCurrentTrackIdx;
			mCurrentTrackIdx = TRACK_IDX_UNSELECTED;
			mAudioPlayer.stopPlaying();
			mCurrentTrackIdx = trackIdx;
		}

	}

	private static final String INCOMING_CALL_ACTION = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
	private static final int NOTIFICATION_ID = 1;
	private static final int TRACK_IDX_UNSELECTED = -1;

	/**
	 * Extra key put on the notification's intent so the opened activity can tell where it came
	 * from.
	 */
	public static final String EXTRA_FROM_AUDIO_NOTIFICATION = "some";

	/**
	 * Static so getBinder can hand it out without a connection; replaced each time the service is
	 * created.
	 */
	private static IBinder sBinder;

	private NotificationManager mNotificationManager;
	private AudioPlayer mAudioPlayer;
	private BroadcastReceiver mCallReceiver;
	private AudioEventListener mListener;
	private int mCurrentTrackIdx;
	private String mCurrentTrackUrl;
	private String mCurrentTrackName;
	private Track[] mTracks;
	/**
	 * Set only when the call receiver pauses playback; it holds back listener events during the
	 * call and gates the resume on idle.
	 */
	private boolean isMusicPausedForCall = false;

	@Override
	public void onCreate() {
		super.onCreate();
		sBinder = new LocalBinder();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Runs before mAudioPlayer exists here, so it only resets the index, URL and name.
		initState();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INCOMING_CALL_ACTION);
		mCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// ringing or off-hook pauses playback, idle resumes it if it
				// was paused for the call
				if (state != null) {
					if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
							|| state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// Only running or starting playback is paused and flagged, so a pause the
						// user made is not undone when the call ends.
						int audioPlayerState = mAudioPlayer.getState();
						if (audioPlayerState == AudioPlayer.MEDIA_RUNNING
								|| audioPlayerState == AudioPlayer.MEDIA_STARTING) {
							isMusicPausedForCall = true;
							mAudioPlayer.pausePlaying();
						}

					} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && isMusicPausedForCall) {
						isMusicPausedForCall = false;
						resume();
					}
				}
			}
		};
		mAudioPlayer = new AudioPlayer(this, new AudioPlayer.PlayerStateListener() {

			@Override
			public void onPlayerState(int currentState) {
				if (currentState != AudioPlayer.MEDIA_RUNNING) {
					// Removes the now-playing notification whenever the player is in any state
					// other than running.
					mNotificationManager.cancelAll();
				}

				// The end of a track with a following one in the list starts that one. A stop through
				// LocalBinder or a switch in play() also reports STOPPED, with the track unselected so
				// it does not move on.
				if (currentState == AudioPlayer.MEDIA_STOPPED && mTracks != null
						&& mCurrentTrackIdx < mTracks.length - 1 && mCurrentTrackIdx >= 0) {
					play(mCurrentTrackIdx + 1);
				}

				if (mListener != null && !isMusicPausedForCall) {
					mListener.onAudioEvent();
				}
			}
		});
		// Registered only after mAudioPlayer exists, because onReceive reads it.
		registerReceiver(mCallReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCallReceiver);
		mAudioPlayer.destroy();
	}

	private void initState() {
		mCurrentTrackIdx = TRACK_IDX_UNSELECTED;
		mCurrentTrackUrl = "";
		mCurrentTrackName = "";
		if (mAudioPlayer != null) {
			mAudioPlayer.destroy();
			mAudioPlayer = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed; the start intent carries
		// nothing used here.
		return START_STICKY;
	}

	@SuppressLint("NewApi")
	protected void notify(String text) {

		// activity to open from the notification, defaults to ConduitFragAct
		Class<?> activityClass = null;
		try {
			Application app = getApplication();
			if (app instanceof ConduitApplication) {
				activityClass = ((ConduitApplication) app).getAudioResumeActivityClass();
			}
		} catch (NullPointerException e) {
			activityClass = null;
		}
		if (activityClass == null) {
			activityClass = ConduitFragAct.class;
		}

		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.putExtra(EXTRA_FROM_AUDIO_NOTIFICATION, true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and no flags, so later notifications reuse the same pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		IAppData data = Injector.getInstance().inject(IAppData.class);

		// Looks up the drawable named icon by name; getIdentifier yields 0 if it is absent.
		int icon = this.getResources().getIdentifier("drawable/icon", null, this.getPackageName());

		Notification notification = null;
		// Notification.Builder on Honeycomb and later, the legacy constructor below that.
		if (android.os.Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT) {
			notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(data.getApplicationLabel()).setContentText(text).setSmallIcon(icon)
					.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).getNotification();

		} else {
			notification = new Notification(icon, text, System.currentTimeMillis());
			notification.setLatestEventInfo(getApplicationContext(), data.getApplicationLabel(), text, contentIntent);
		}

		// Ongoing, so the user cannot swipe it away; the fixed ID replaces any earlier
		// notification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sBinder;
	}

	/**
	 * Needs mTracks set and mCurrentTrackIdx on a valid entry, since it indexes the array
	 * directly. Running or starting returns true without restarting; paused, stopped and other
	 * states start the track again.
	 */
	public boolean resume() {
		int state = mAudioPlayer.getState();
		boolean isPlaying = false;

		if (state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_STARTING) {
			isPlaying = true;
		}

		if (!isPlaying) {
			String resolvedUrl = resolveSoundCloudUrl(mTracks[mCurrentTrackIdx].url);
			if (mAudioPlayer.startPlaying(resolvedUrl)) {

				// Name and URL are recorded only after a successful start; play compares this URL
				// to detect a track change.
				mCurrentTrackName = mTracks[mCurrentTrackIdx].name;
				mCurrentTrackUrl = mTracks[mCurrentTrackIdx].url;
				notify("Now playing: " + mCurrentTrackName);
				if (mListener != null) {
					mListener.onAudioEvent();
				}
			} else {
				return false;
			}
		}

		return true;
	}

	private String resolveSoundCloudUrl(String url) {
		// Only on API level 7 or lower, and only for URLs containing that path. It reads the
		// redirect's Location header without following it and falls back to the original URL when
		// the header is missing or an IOException occurs.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1
				&& url.contains("soundcloud/transformStream")) {
			try {
				String resolvedUrl;
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				resolvedUrl = connection.getHeaderField("Location");
				connection.disconnect();
				if (resolvedUrl != null) {
					return resolvedUrl;
				}
			} catch (IOException e) {
			}
		}
		return url;
	}

	public boolean play(int trackIdx) {
		boolean isPlaying = false;
		if (trackIdx >= 0 && mTracks != null && trackIdx < mTracks.length) {
			int state = mAudioPlayer.getState();
			// Unlike resume, paused counts as playing here, so a paused player is also stopped
			// before switching.
			if (state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_PAUSED
					|| state == AudioPlayer.MEDIA_STARTING) {
				isPlaying = true;
			}

			// stop current one only if different to prev
			if (!mCurrentTrackUrl.equals(mTracks[trackIdx].url)) {
				// Unselected while stopping, so the stop does not advance by itself.
				mCurrentTrackIdx = TRACK_IDX_UNSELECTED;

				if (isPlaying) {
					mAudioPlayer.stopPlaying();
				}
				mCurrentTrackIdx = trackIdx;
			}

			// With the same URL there is no stop, so resume simply continues the current track.
			return resume();
		}

		return false;
	}

	/**
	 * Null until the service has been created.
	 */
	public static IBinder getBinder() {
		return sBinder;
	}

}
