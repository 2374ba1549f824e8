/*
 * Shows a collapsible control bar for the audio service and keeps it in step with playback.
 * onCreateView wires the buttons and seek bar to the binder, then starts and binds the service;
 * once connected, the fragment registers itself as the service's listener and draws the current
 * state. Each service event is reposted to the UI thread, where updateUI sets visibility, icons
 * and the equalizer animation. It also starts or stops a one-second position ticker and arms a
 * ten-second auto-close while nothing is playing. mBinder is null until the connection arrives and
 * after unbinding, so every handler checks it first.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

public class AudioPanelFragment extends Fragment implements
		AudioService.AudioEventListener {

	/**
	 * Period in ms of the position ticker; mUpdatePosition reposts itself at this interval.
	 */
	private static final long POS_UPDATE_INTERVAL = 1000;
	/**
	 * Delay in ms before mClosePlayer stops playback and hides the bar.
	 */
	private static final long CLOSE_PLAYER_TIMEOUT = 10000;

	private Handler mHandler = new Handler();
	/**
	 * User's expand/collapse choice; updateUI reuses it so a state refresh does not reopen
	 * collapsed controls.
	 */
	private boolean mShowControls = true;

	private View mMusicInfo;
	private TextView mTrackName;
	private TextView mTrackPosition;
	private SeekBar mSeekBar;
	private ImageView mPlayButton;
	private View mErrorImage;
	private View mLoadingProgress;
	private View mPlayingImage;
	private View mMusicControl;

	/**
	 * Set only in onServiceConnected; cleared on disconnect and in unbindService.
	 */
	private AudioService.LocalBinder mBinder;
	/**
	 * Result of bindService; unbindService unbinds only when this is true.
	 */
	private boolean mBound;
	private AnimationDrawable mEqualizerAnim;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName className) {
			mBinder = null;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			mBinder = (AudioService.LocalBinder) service;
			// Registration must come before updateUI so later events reach this fragment; updateUI
			// then draws whatever state the service is already in.
			mBinder.registerEventListener(AudioPanelFragment.this);
			updateUI();
		}
	};

	/**
	 * Self-rescheduling ticker; onAudioEvent removes it before posting, so at most one copy stays
	 * queued.
	 */
	private Runnable mUpdatePosition = new Runnable() {

		@Override
		public void run() {
			updatePosition();
			mHandler.postDelayed(mUpdatePosition, POS_UPDATE_INTERVAL);
		}

	};

	/**
	 * Posted by updateUI when playback is idle; hides both rows, which also stops updateUI from
	 * scheduling it again.
	 */
	private Runnable mClosePlayer = new Runnable() {
		@Override
		public void run() {
			mBinder.stop();
			mMusicInfo.setVisibility(View.GONE);
			mMusicControl.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page_control_bar,
				container, false);

		final ImageView openCloseImage = (ImageView) root
				.findViewById(R.id.open_close_player_image);
		mMusicControl = root.findViewById(R.id.music_control);
		openCloseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowControls = !mShowControls;
				mMusicControl.setVisibility(mShowControls ? View.VISIBLE
						: View.GONE);
				openCloseImage
						.setImageResource(mShowControls ? R.drawable.arrow_up
								: R.drawable.arrow_down);

			}
		});

		mPlayButton = (ImageView) root.findViewById(R.id.action_play);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinder == null) {
					return;
				}
				// Running pauses; paused, stopped or error resumes the current track; starting,
				// none and any other state are ignored.
				int state = mBinder.getState();
				if (state == AudioPlayer.MEDIA_RUNNING) {
					mBinder.pause();
				} else if (state == AudioPlayer.MEDIA_PAUSED
						|| state == AudioPlayer.MEDIA_STOPPED
						|| state == AudioPlayer.MEDIA_ERROR) {
					mBinder.resume();
				}
			}
		});

		ImageView backButton = (ImageView) root.findViewById(R.id.action_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinder != null) {
					mBinder.prevTrack();
				}
			}
		});

		ImageView forwardButton = (ImageView) root
				.findViewById(R.id.action_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinder != null) {
					mBinder.nextTrack();
				}
			}
		});
		mSeekBar = (SeekBar) root.findViewById(R.id.action_seek);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are forwarded, so the progress that updatePosition sets does not
				// seek back into the player. Progress is in seconds, and the service converts it
				// to ms.
				if (fromUser && mBinder != null) {
					mBinder.setCurrentTrackPosition(progress);
				}
			}
		});

		mTrackName = (TextView) root.findViewById(R.id.track_name);
		mTrackPosition = (TextView) root.findViewById(R.id.track_position);
		mErrorImage = root.findViewById(R.id.error_image);

		mMusicInfo = root.findViewById(R.id.music_info);
		mLoadingProgress = root.findViewById(R.id.loading_progress);
		mPlayingImage = root.findViewById(R.id.playing_image);
		// The playing image's background is used as the equalizer animation and must be an
		// AnimationDrawable.
		mEqualizerAnim = (AnimationDrawable) mPlayingImage.getBackground();
		LayoutApplier.getInstance().applyColors(root);

		// bindService does nothing once a binder is held.
		bindService();

		return root;
	}

	@Override
	public void onAudioEvent() {

		// Views are touched only inside this runnable, which runs on the UI thread whatever thread
		// reports the event.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mBinder != null) {
					int state = mBinder.getState();
					if (state == AudioPlayer.MEDIA_RUNNING) {
						// Removing before posting restarts the ticker at once without stacking a
						// second copy.
						mHandler.removeCallbacks(mUpdatePosition);
						mHandler.post(mUpdatePosition);
					} else {
						mHandler.removeCallbacks(mUpdatePosition);
					}

					updateUI();
				}
			}
		};

		// Once the fragment is detached there is no activity, so the event is dropped.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}

	}

	private void updateUI() {
		if (mBinder != null) {
			int state = mBinder.getState();
			boolean isRunning = state == AudioPlayer.MEDIA_RUNNING;
			boolean isStarting = state == AudioPlayer.MEDIA_STARTING;
			boolean isPaused = state == AudioPlayer.MEDIA_PAUSED;
			// MEDIA_NONE is treated like stopped.
			boolean isStopped = state == AudioPlayer.MEDIA_STOPPED || state == AudioPlayer.MEDIA_NONE;
			boolean isError = state == AudioPlayer.MEDIA_ERROR;
			
			if (isRunning || isStarting || isPaused) {
				// visibile info & control
				mMusicInfo.setVisibility(View.VISIBLE);
				mMusicControl.setVisibility(mShowControls ? View.VISIBLE
						: View.GONE);
				mErrorImage.setVisibility(View.INVISIBLE);
				
				if (isStarting) {
					// loading progress, music icon not vis
					mPlayingImage.setVisibility(View.GONE);
					mLoadingProgress.setVisibility(View.VISIBLE);
					if (mEqualizerAnim.isRunning()) {
						mEqualizerAnim.stop();
					}
				} else {

					// loading progress not vis, music icon vis
					mPlayingImage.setVisibility(View.VISIBLE);
					mLoadingProgress.setVisibility(View.GONE);
					
					//running equalizer animation
					if (isRunning && !mEqualizerAnim.isRunning()) {
						mEqualizerAnim.start();
					} else if (!isRunning && mEqualizerAnim.isRunning()) {
						mEqualizerAnim.stop();
					}
				}
				
				mPlayingImage.setVisibility(isStarting ? View.GONE
						: View.VISIBLE);
				mLoadingProgress.setVisibility(isStarting ? View.VISIBLE
						: View.GONE);
				
				//play/pause icon
				mPlayButton
						.setImageResource(isRunning ? R.drawable.audio_player_pause_selector
								: R.drawable.audio_player_play_selector);
				mTrackName.setText(mBinder.getCurrentTrackName());
				// The seek bar's maximum is the player's duration cast to int.
				mSeekBar.setMax((int) mBinder.getCurrentTrackDuration());
				
			} else if (isStopped || isError) {

				//no playing media
				mPlayButton
						.setImageResource(R.drawable.audio_player_play_selector);
				mEqualizerAnim.stop();
				mLoadingProgress.setVisibility(View.GONE);
				// INVISIBLE keeps the image's layout space, so the row does not shift when the
				// error icon toggles.
				mErrorImage.setVisibility(isError ? View.VISIBLE
						: View.INVISIBLE);
				
				if (isError) {
					// On a plain stop the last track name stays shown.
					mTrackName.setText("error loading audio track");
				}
			}

			updatePosition();

			// if page is vis, and player is paused or stopped - schedule close
			// or cancel if playing
			if (mMusicInfo.getVisibility() == View.VISIBLE) {
				if (!isRunning && !isStarting) {
					mHandler.postDelayed(mClosePlayer, CLOSE_PLAYER_TIMEOUT);
				} else {
					mHandler.removeCallbacks(mClosePlayer);
				}
			}
		}
	}

	/**
	 * Converts the player's ms position to text and to seek bar seconds. Example: 3723500 ms gives
	 * 3723 s, 3 s, 2 min and 1 h, so the text is "01:02:03" and the progress is 3723. Zero or a
	 * negative position gives "00:00".
	 */
	private void updatePosition() {
		if (mBinder != null) {
			long posInMS = mBinder.getCurrentTrackPosition();

			if (posInMS <= 0) {
				mTrackPosition.setText("00:00");
				mSeekBar.setProgress(0);
			} else {
				long seconds = posInMS / 1000;
				long secs = seconds % 60;
				long minutes = (seconds / 60) % 60;
				long hours = (seconds / 3600) % 60;

				// The hours field appears only when at least one hour has passed; otherwise the
				// text is mm:ss.
				String text = hours > 0 ? String.format("%02d:", hours) : "";
				text += String.format("%02d:%02d", minutes, secs);
				mTrackPosition.setText(text);
				mSeekBar.setProgress((int) seconds);
			}
		}
	}

	/**
	 * The service is started before binding, so as a started service it keeps running after this
	 * fragment unbinds.
	 */
	public void bindService() {
		if (mBinder == null) {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, AudioService.class);
			activity.startService(intent);
			mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * Clearing mBinder turns every click handler and the update into a no-op.
	 */
	public void unbindService() {
		if (mBound) {
			getActivity().unbindService(mConnection);
			mBound = false;
			mBinder = null;
		}
	}

	@Override
	public void onDestroy() {
		unbindService();
		// Pending runnables are removed so none touch the views or the binder after destroy.
		mHandler.removeCallbacks(mUpdatePosition);
		mHandler.removeCallbacks(mClosePlayer);
		super.onDestroy();
	}

}
