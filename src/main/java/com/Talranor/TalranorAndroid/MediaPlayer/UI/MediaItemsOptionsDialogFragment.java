/*
 * Shows a dialog of queue actions for one or more media items passed in as a parcelable array,
 * with an optional title. onCreate reads the arguments and registers the dialog as metadata
 * listener on each item; onCreateView finds the views, wires the buttons and sets their
 * visibility. The player service is bound in onStart and unbound in onStop, and each queue action
 * runs only while mBound is true. Metadata changes and the service connecting both refresh title
 * and artwork, so the views fill in whichever happens last.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.YouTubeMediaItem;

import java.util.Arrays;

public class MediaItemsOptionsDialogFragment extends DialogFragment implements MediaItem.OnMetadataChangedListener {
	
	/**
	 * Argument keys read back in onCreate; EXTRA_TITLE is optional and, when present, overrides
	 * the computed title.
	 */
	public static final String EXTRA_ITEMS = "MediaItemsOptionsDialogFragment.MediaItems";
	public static final String EXTRA_TITLE = "MediaItemsOptionsDialogFragment.Title";
	private ImageView mImageView;
	private TextView mTextView;
	private TextView mDetailTextView;
	private Button mPlayNowButton, mPlayNextButton;
	private Button mAddToPlayqueueButton, mReplacePlayqueueButton;
	private Button mPlaylistButton, mDeletePlaylistButton;
	private MediaItem[] mItems;
	private String mTitle;
	private MediaPlayerService mPlayerService;
	/**
	 * True from onServiceConnected until onServiceDisconnected; every click handler and
	 * updateButtonVisibility check it before touching mPlayerService.
	 */
	private boolean mBound = false;

	public static MediaItemsOptionsDialogFragment newInstance(MediaItem[] items) {
		MediaItemsOptionsDialogFragment fragment = new MediaItemsOptionsDialogFragment();
		
		Bundle args = new Bundle();
		args.putParcelableArray(EXTRA_ITEMS, items);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public static MediaItemsOptionsDialogFragment newInstance(String title, MediaItem[] items) {
		MediaItemsOptionsDialogFragment fragment = new MediaItemsOptionsDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putParcelableArray(EXTRA_ITEMS, items);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception while reading the arguments, such as a missing items array, is only
		// printed, so mItems may be left null.
		try {
			mTitle = getArguments().getString(EXTRA_TITLE);
			Parcelable[] items = getArguments().getParcelableArray(EXTRA_ITEMS);
			mItems = new MediaItem[items.length];
			
			for (int i = 0; i < items.length; i++) {
				mItems[i] = (MediaItem)items[i];
				// Registering on every item lets a late metadata update on any one of them refresh
				// the dialog.
				mItems[i].setMetadataChangedListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_track_options, container, false);
			
		mImageView = (ImageView)view.findViewById(R.id.imageView);
		mTextView = (TextView)view.findViewById(R.id.textView);
		mDetailTextView = (TextView)view.findViewById(R.id.detailTextView);
		mPlayNowButton = (Button)view.findViewById(R.id.playNowButton);
		mPlayNextButton = (Button)view.findViewById(R.id.playNextButton);
		mAddToPlayqueueButton = (Button)view.findViewById(R.id.addToPlayqueueButton);
		mReplacePlayqueueButton = (Button)view.findViewById(R.id.replacePlayqueueButton);
		mPlaylistButton = (Button)view.findViewById(R.id.playlistButton);
		mDeletePlaylistButton = (Button)view.findViewById(R.id.deletePlaylistButton);
			
		bindView();
			
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the window title bar so only the inflated layout is shown.
		dialog.requestWindowFeature (android.view.Window.FEATURE_NO_TITLE);
		return dialog;		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Intent intent = new Intent(getActivity(), MediaPlayerService.class);
		// Binding is asynchronous; the service is only usable once mPlayerServiceConnection's
		// onServiceConnected sets mBound.
		getActivity().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unbindService(mPlayerServiceConnection);
	}
	
	public void updateButtonVisibility() {
		// The mPlayNowButton check skips the update when the service connects before the view
		// exists; bindView calls this again after the buttons are found.
		if (mBound && mPlayNowButton != null) {
			// With an empty queue, or while the current item is infinite, only Play Now stays
			// visible.
			if (mPlayerService.getItems().length == 0 || (mPlayerService.getCurrentItem() != null && mPlayerService.getCurrentItem().isInfinite() == true)) {
				mPlayNextButton.setVisibility(View.GONE);
				mAddToPlayqueueButton.setVisibility(View.GONE);
				mReplacePlayqueueButton.setVisibility(View.GONE);
			} else {
				mPlayNextButton.setVisibility(View.VISIBLE);
				mAddToPlayqueueButton.setVisibility(View.VISIBLE);
				mReplacePlayqueueButton.setVisibility(View.VISIBLE);
			}
			
			// The playlist buttons are hidden in both cases.
			mPlaylistButton.setVisibility(View.GONE);
			mDeletePlaylistButton.setVisibility(View.GONE);
		}
	}
	
	public void loadArtwork() {
		if (mImageView != null) {
			// Artwork comes from the first item only; a null preview leaves the image unchanged.
			Bitmap bitmap = mItems[0].getArtworkPreview();
			if (bitmap != null)
				mImageView.setImageBitmap(bitmap);
		}
	}
	
	public void loadTitle() {
		// Called from metadata and service callbacks that can fire before onCreateView.
		if (mTextView == null || mDetailTextView == null)
			return;
		
		if (mTitle != null) {
			mTextView.setText(mTitle);
			mDetailTextView.setText("");
		} else if (mItems.length == 1) {
			mTextView.setText(mItems[0].getTitle());
			mDetailTextView.setText(mItems[0].getArtist());
		} else if (mItems.length > 1) {
			String album = mItems[0].getAlbum();
			String artist = mItems[0].getArtist();
			// Each flag stays true only if the first item's value is non-null and every other
			// item's value equals it; for three items all on album "A", the title reads "3" plus
			// the songs string and the detail reads "A".
			boolean isMultipleAlbums = (album != null);
			boolean isMultipleArtists = (artist != null);
			
			for (int i = 1; i < mItems.length; i++) {
				if (album != null && !album.equals(mItems[i].getAlbum()))
					isMultipleAlbums = false;
				
				if (artist != null && !artist.equals(mItems[i].getArtist()))
					isMultipleArtists = false;
			}
			
			int count = mItems.length;
			mTextView.setText(Integer.toString(count) + " " + getResources().getString(count == 1 ? R.string.string_song : R.string.string_songs));
			
			// A shared album is preferred over a shared artist; with neither, the detail is
			// cleared.
			if (isMultipleAlbums)
				mDetailTextView.setText(album);
			else if (isMultipleArtists)
				mDetailTextView.setText(artist);
			else
				mDetailTextView.setText("");
		}

		// An empty detail line is hidden rather than left as a blank row.
		if (mDetailTextView.getText() == null || mDetailTextView.getText().length() == 0) {
			mDetailTextView.setVisibility(View.GONE);
		} else {
			mDetailTextView.setVisibility(View.VISIBLE);
		}
	}
	
	public void bindView() {
		mPlayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				if (mBound) {
					// Uses the current item's index in the queue as the position, falling back to
					// 0 when there is no current item or it isn't in the queue; with queue [a, b,
					// c] playing b, the position is 1.
					int tracks = Arrays.asList(mPlayerService.getItems()).indexOf(mPlayerService.getCurrentItem());
					if (tracks < 0)
						tracks = 0;
					
					// Only the first item gets this flag, and only when it is a YouTube item.
					if (mItems.length > 0 && mItems[0] instanceof YouTubeMediaItem)
						((YouTubeMediaItem)mItems[0]).setSecondTryEnabled(true);
					
					Intent intent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), mItems, tracks);
					getActivity().startService(intent);
					dismiss();
					// The dialog is dismissed first, then the now-playing screen is opened.
					Intent nowPladingIntent = new Intent(getActivity(), NowPlayingActivity.class);
					startActivity(nowPladingIntent);
				}
		    }
	    });
		
		mPlayNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				if (mBound) {	
					int tracks = Arrays.asList(mPlayerService.getItems()).indexOf(mPlayerService.getCurrentItem());
					
					// Places the items one past the current item, e.g. after b at index 1 the
					// position is 2; with no current item it falls back to 0.
					if (tracks < 0)
						tracks = 0;
					else
						tracks++;
					
					Intent intent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), mItems, tracks);
					getActivity().startService(intent);
					dismiss();
				}
		    }
	    });
		
		mAddToPlayqueueButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				if (mBound) {	
					// The queue length as the position puts the items after the last entry.
					Intent intent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), mItems, mPlayerService.getItems().length);
					getActivity().startService(intent);
					dismiss();
				}
		    }
	    });
		
		mReplacePlayqueueButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				if (mBound) {	
					if (mItems.length > 0 && mItems[0] instanceof YouTubeMediaItem)
						((YouTubeMediaItem)mItems[0]).setSecondTryEnabled(true);
					
					// Unlike the add actions, this passes no position, only the items.
					Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), mItems);
					getActivity().startService(intent);
					dismiss();
					Intent nowPladingIntent = new Intent(getActivity(), NowPlayingActivity.class);
					startActivity(nowPladingIntent);
				}
		    }
	    });
		
		mPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				
		    }
	    });
		
		mDeletePlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				
		    }
	    });
		
		updateButtonVisibility();
	}
	
	/**
	 * Each load method checks its own views for null, so this is harmless before the view exists.
	 */
	@Override
	public void onMetadataChanged(MediaItem mediaItem) {
		loadArtwork();
		loadTitle();
	}
	
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// Relies on the service returning its MediaPlayerServiceBinder from onBind.
			MediaPlayerService.MediaPlayerServiceBinder binder = (MediaPlayerService.MediaPlayerServiceBinder)service;
			mPlayerService = binder.getPlayerService();			
			mBound = true;
			// Refreshes everything now that mBound is true, because the view may have been built
			// before the service was available.
			loadTitle();
			loadArtwork();
			updateButtonVisibility();
		}
	};
}
