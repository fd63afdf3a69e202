/*
 * Stand-in for the YouTube Android Player API's player fragment, which no registry serves. It
 * renders no video (a plain dark view); its player reads the video's length from the YouTube Data
 * API through the app's YouTubeServiceHelper, keeps the playing time, seeks, and calls the
 * listeners as a player would: loading, loaded, started, playing, paused, ended, or an error.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Talranor.TalranorAndroid.YouTube.YouTubeServiceHelper;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoListResponse;

import java.time.Duration;

/**
 * initialize answers on the main thread with a Player bound to that thread's Handler, and the
 * Player keeps time with SystemClock uptime. mPlayingSince marks when play began, and pause and
 * seekToMillis fold the elapsed time into mPositionMillis. mEnd is posted for the remaining
 * milliseconds to report the end, and loadVideo fetches the duration before it starts playing.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (developerKey == null || developerKey.length() == 0)
                    listener.onInitializationFailure(YouTubePlayerFragment.this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
                else
                    listener.onInitializationSuccess(YouTubePlayerFragment.this, new Player(handler), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private final Handler mHandler;
        private PlaybackEventListener mPlaybackListener;
        private PlayerStateChangeListener mStateListener;
        private String mVideoId;
        private int mDurationMillis;
        private int mPositionMillis;
        private long mPlayingSince = -1;
        private final Runnable mEnd = new Runnable() {
            public void run() {
                mPositionMillis = mDurationMillis;
                mPlayingSince = -1;
                if (mStateListener != null) mStateListener.onVideoEnded();
            }
        };

        Player(Handler handler) {
            mHandler = handler;
        }

        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        /**
         * Does nothing in this stub, whereas the YouTube player requests and releases audio focus
         * while playing when asked to manage it.
         */
        public void setManageAudioFocus(boolean manage) {
        }

        /**
         * Ignored here; in the YouTube player the style picks which controls are shown (default,
         * minimal or chromeless).
         */
        public void setPlayerStyle(PlayerStyle style) {
        }

        public void loadVideo(final String videoId) {
            pause();
            mVideoId = videoId;
            mPositionMillis = 0;
            if (mStateListener != null) mStateListener.onLoading();
            try {
                YouTubeServiceHelper helper = YouTubeServiceHelper.getInstance(getActivity());
                YouTube.Videos.List request = helper.getYouTube().videos().list("contentDetails");
                request.setId(videoId);
                helper.executeRequest(request, new YouTubeServiceHelper.OnRequestExecutionListener<VideoListResponse>() {
                    public void requestFinished(VideoListResponse response) {
                        if (!videoId.equals(mVideoId)) return;
                        if (response == null || response.getItems() == null || response.getItems().isEmpty()) {
                            if (mStateListener != null)
                                mStateListener.onError(response == null ? ErrorReason.NETWORK_ERROR : ErrorReason.NOT_PLAYABLE);
                            return;
                        }
                        mDurationMillis = (int) Duration.parse(response.getItems().get(0).getContentDetails().getDuration()).toMillis();
                        if (mStateListener != null) mStateListener.onLoaded(videoId);
                        play();
                        if (mStateListener != null) mStateListener.onVideoStarted();
                    }
                });
            } catch (Exception e) {
                if (mStateListener != null) mStateListener.onError(ErrorReason.INTERNAL_ERROR);
            }
        }

        public void play() {
            if (mPlayingSince >= 0 || mDurationMillis == 0) return;
            mPlayingSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEnd, mDurationMillis - mPositionMillis);
            if (mPlaybackListener != null) mPlaybackListener.onPlaying();
        }

        public void pause() {
            if (mPlayingSince < 0) return;
            mPositionMillis = getCurrentTimeMillis();
            mPlayingSince = -1;
            mHandler.removeCallbacks(mEnd);
            if (mPlaybackListener != null) mPlaybackListener.onPaused();
        }

        public boolean isPlaying() {
            return mPlayingSince >= 0;
        }

        public void seekToMillis(int millis) {
            boolean playing = isPlaying();
            mHandler.removeCallbacks(mEnd);
            mPositionMillis = Math.max(0, Math.min(millis, mDurationMillis));
            if (playing) {
                mPlayingSince = SystemClock.uptimeMillis();
                mHandler.postDelayed(mEnd, mDurationMillis - mPositionMillis);
            }
            if (mPlaybackListener != null) mPlaybackListener.onSeekTo(mPositionMillis);
        }

        public int getDurationMillis() {
            return mDurationMillis;
        }

        public int getCurrentTimeMillis() {
            if (mPlayingSince < 0) return mPositionMillis;
            return (int) Math.min(mDurationMillis, mPositionMillis + SystemClock.uptimeMillis() - mPlayingSince);
        }
    }
}
