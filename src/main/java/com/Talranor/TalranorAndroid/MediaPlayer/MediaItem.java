package com.Talranor.TalranorAndroid.MediaPlayer;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

/**
 * Base class for playable items, either local file paths or URLs.
 */

public abstract class MediaItem implements Parcelable
{
	/**
	 * Listener callbacks are posted here so they always run on the main thread, whatever thread
	 * raises the event.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Context mContext;

	private boolean mHasFocus = false;

	private int mProgress;

	/**
	 * Only the application context is kept, so an item never holds an Activity. null is allowed
	 * and leaves mContext null.
	 */
	public MediaItem(Context context) {
		if (context != null)
			mContext = context.getApplicationContext();
	}

	public void setContext(Context context) {
		if (context != null)
			mContext = context.getApplicationContext();
		else
			mContext = null;
	}

	public Handler getMainHandler() {
		return mMainHandler;
	}

	public Context getContext() {
		return mContext;
	}

	// Listeners notified on the main thread, and the video surface provider.
	private OnDownloadProgressListener mDownloadProgressListener = null;
	private OnMetadataChangedListener mMetadataChangedListener = null;
	private OnPlaybackFinishedListener mPlaybackFinishedListener = null;
	private OnPlaybackStalledListener mPlaybackStalledListener = null;
	private VideoSurfaceProvider mVideoSurfaceProvider = null;

	/**
	 * Returns the listener notified about download progress of the item.
	 */
	public OnDownloadProgressListener getDownloadProgressListener() {
		return mDownloadProgressListener;
	}

	/**
	 * Sets the listener notified about download progress of the item.
	 */
	public void setDownloadProgressListener(OnDownloadProgressListener listener) {
		mDownloadProgressListener = listener;
	}

	public OnMetadataChangedListener getMetadataChangedListener() {
		return mMetadataChangedListener;
	}

	public void setMetadataChangedListener(OnMetadataChangedListener listener) {
		mMetadataChangedListener = listener;
	}

	public OnPlaybackFinishedListener getPlaybackFinishedListener() {
		return mPlaybackFinishedListener;
	}

	public void setPlaybackFinishedListener(
			OnPlaybackFinishedListener playbackFinishedListener) {
		mPlaybackFinishedListener = playbackFinishedListener;
	}

	public OnPlaybackStalledListener getPlaybackStalledListener() {
		return mPlaybackStalledListener;
	}

	public void setPlaybackStalledListener(
			OnPlaybackStalledListener playbackStalledListener) {
		mPlaybackStalledListener = playbackStalledListener;
	}

	public VideoSurfaceProvider getVideoSurfaceProvider() {
		return mVideoSurfaceProvider;
	}

	public void setVideoSurfaceProvider(VideoSurfaceProvider provider) {
		mVideoSurfaceProvider = provider;
	}

	// The notification methods should be called by subclasses to provide new
	// values for the respective param
	public void onPlaybackFinished() {
		// The listener is read when the runnable runs, not when it is posted, so a listener set in
		// between gets the call.
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (getPlaybackFinishedListener() != null)
					getPlaybackFinishedListener().onPlaybackFinished(MediaItem.this);
			}
		});

	}

	public void onPlaybackStalled() {
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (getPlaybackStalledListener() != null)
					getPlaybackStalledListener()
							.onPlaybackStalled(MediaItem.this);
			}
		});
	}

	/**
	 * The item has been added.
	 */
	public void onAdd() {
	}

	/**
	 * The item has been removed.
	 */
	public void onRemove() {
	}

	/**
	 * The item has gained focus.
	 */
	public void onGainFocus() {
		mHasFocus = true;
	}

	/**
	 * The item has lost focus.
	 */
	public void onLoseFocus() {
		mHasFocus = false;
	}

	public boolean getHasFocus() {
		return mHasFocus;
	}

	public void onMetadataChanged() {
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mMetadataChangedListener != null)
					mMetadataChangedListener.onMetadataChanged(MediaItem.this);
			}
		});
	}

	public void onDownloadProgress(int progress) {
		// Stored before posting, and the runnable reads the field when it runs. With rapid
		// updates, several callbacks can all deliver the latest value.
		mProgress = progress;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadProgressListener != null)
					mDownloadProgressListener.onDownloadProgress(MediaItem.this,
							mProgress);
			}
		});
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Returns the artist of the item.
	 */
	public abstract String getArtist();
	
	public abstract Bitmap getArtwork();
	
	public abstract Bitmap getArtworkPreview();

	/**
	 * Returns the album name of the item.
	 */
	public abstract String getAlbum();

	/**
	 * Returns the name of the item.
	 */
	public abstract String getTitle();

	/**
	 * Returns the current position in seconds.
	 */
	public abstract double getPosition();

	/**
	 * Returns the maximum playable position in seconds.
	 */
	public abstract double getDuration();

	/**
	 * Returns the samplerate of the item in Hz. This might be 0 if the samplerate
	 * is unknown.
	 */
	public abstract int getSamplerate();

	/**
	 * Returns the bitrate of the item. This might be 0 if the bitrate is unknown.
	 */
	public abstract int getBitrate();

	/**
	 * PathMediaItem rebuilds its BASS decoding streams here.
	 */
	public abstract void onRefreshBass();

	/**
	 * Sets the current position of the item in seconds.
	 */
	public abstract void setPosition(double newPosition);

	public abstract void play(boolean flush);

	public abstract void pause();

	/**
	 * Returns true if the item is playing.
	 */
	public abstract boolean isPlaying();

	/**
	 * Tells whether or not playback of this item can be skipped.
	 */
	public boolean allowsSkipping() {
		// Default for all items; subclasses override to block skipping.
		return true;
	}
	
	public boolean isInfinite() {
		return false;
	}

	/**
	 * Broadcasts download progress of the current item.
	 */
	public interface OnDownloadProgressListener {
		void onDownloadProgress(MediaItem sender, int progress);
	}

	/**
	 * Broadcasts the retrieval of new metadata for the current item.
	 */
	public interface OnMetadataChangedListener {
		void onMetadataChanged(MediaItem sender);
	}

	/**
	 * Broadcasts the end of playback for the current item.
	 */
	public interface OnPlaybackFinishedListener {
		void onPlaybackFinished(MediaItem sender);
	}

	/**
	 * Broadcasts a stalling playback.
	 */
	public interface OnPlaybackStalledListener {
		void onPlaybackStalled(MediaItem sender);
	}

	/**
	 * Used by MediaItems that provide video content so the player can get the
	 * proper details.
	 */
	public interface VideoSurfaceProvider {
		View getVideoSurface();

		FragmentManager getCorrespondingFragmentManager();
	}

	public static MediaItem from(Context context, String item) {
		// Any string containing either scheme anywhere becomes a UriMediaItem, and everything else
		// is treated as a file path. A null item throws NullPointerException.
		if(!item.contains("http://") && !item.contains("https://")) {
			return new PathMediaItem(context, item);
		}
		return new UriMediaItem(context, item);
	}
}
