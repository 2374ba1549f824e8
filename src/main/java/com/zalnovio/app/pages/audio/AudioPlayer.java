package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.zalnovio.app.Utils;

import java.io.IOException;

/**
 * One track at a time on the platform MediaPlayer, prepared asynchronously. Every state it enters
 * is reported to the listener, on the thread that made the call or on the main thread for the
 * player's own events (prepared, completed, error).
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlayerStateListener {
        void onPlayerState(int currentState);
    }

    public static final int MEDIA_NONE = 0;
    /** Loading: the track is being prepared and starts once ready. */
    public static final int MEDIA_STARTING = 1;
    public static final int MEDIA_RUNNING = 2;
    public static final int MEDIA_PAUSED = 3;
    /** Stopped by stopPlaying or at the end of the track. */
    public static final int MEDIA_STOPPED = 4;
    public static final int MEDIA_ERROR = 5;

    private static final String TAG = "AudioPlayer";

    private final PlayerStateListener mListener;
    /**
     * One MediaPlayer serves for the object's whole life and is reset between tracks; after
     * destroy releases it, this object must not be used.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private int mState = MEDIA_NONE;
    /**
     * True only between onPrepared and the next reset or error; start, seek, position and duration
     * rely on it.
     */
    private boolean mPrepared;
    private String mUrl;

    public AudioPlayer(Context context, PlayerStateListener listener) {
        mListener = listener;
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Goes on from the pause when paused on the same URL, otherwise loads the URL from its start.
     * Returns false (in the error state) when the URL cannot be set.
     */
    public boolean startPlaying(String url) {
        // Resumes only a pause on the same URL; url must not be null while paused.
        if (mState == MEDIA_PAUSED && url.equals(mUrl)) {
            // Paused while still loading: it goes back to STARTING, and onPrepared then starts it.
            if (mPrepared) {
                mPlayer.start();
            }
            setState(mPrepared ? MEDIA_RUNNING : MEDIA_STARTING);
            return true;
        }
        // setDataSource is valid only on an idle player, so any track that was loaded is dropped
        // first.
        mPlayer.reset();
        mPrepared = false;
        mUrl = url;
        try {
            mPlayer.setDataSource(url);
        } catch (IOException e) {
            Utils.Log.e(TAG, "cannot load " + url, e);
            setState(MEDIA_ERROR);
            return false;
        }
        // Returns at once; onPrepared starts playback only if the state is still STARTING, so a
        // pause or stop in between keeps it silent.
        mPlayer.prepareAsync();
        setState(MEDIA_STARTING);
        return true;
    }

    /** Pauses a running or loading track (a loaded one then waits for startPlaying). */
    public boolean pausePlaying() {
        if (mState == MEDIA_RUNNING) {
            mPlayer.pause();
        } else if (mState != MEDIA_STARTING) {
            return false;
        }
        setState(MEDIA_PAUSED);
        return true;
    }

    public void stopPlaying() {
        // In NONE, STOPPED or ERROR this does nothing and reports no state.
        if (mState == MEDIA_STARTING || mState == MEDIA_RUNNING || mState == MEDIA_PAUSED) {
            mPlayer.reset();
            // The next startPlaying reloads from the start, even for the same URL, because the
            // state is not PAUSED.
            mPrepared = false;
            setState(MEDIA_STOPPED);
        }
    }

    public boolean seekToPlaying(int ms) {
        // Seeking is valid only on a prepared player.
        if (!mPrepared) {
            return false;
        }
        mPlayer.seekTo(ms);
        return true;
    }

    public int getState() {
        return mState;
    }

    /** In milliseconds; 0 while no track is loaded. */
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * In seconds, the seek bar's unit; 0 while no track is loaded.
     *
     * @param player the player to measure, null for this one's
     */
    public float getDuration(MediaPlayer player) {
        MediaPlayer measured = player != null ? player : mPrepared ? mPlayer : null;
        // MediaPlayer gives milliseconds: 183500 ms becomes 183.5 s.
        return measured == null ? 0 : measured.getDuration() / 1000f;
    }

    public void destroy() {
        mPlayer.release();
        mPrepared = false;
        setState(MEDIA_NONE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // Paused or stopped while loading: the track stays prepared and does not start.
        if (mState == MEDIA_STARTING) {
            mp.start();
            setState(MEDIA_RUNNING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mPrepared stays true, so position and seek still work; startPlaying reloads from the
        // start.
        setState(MEDIA_STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Utils.Log.e(TAG, "cannot play " + mUrl + ": " + what + "/" + extra);
        mPrepared = false;
        setState(MEDIA_ERROR);
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void setState(int state) {
        mState = state;
        // Every call is reported, even one that repeats the current state.
        mListener.onPlayerState(state);
    }
}
