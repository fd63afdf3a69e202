/*
 * A dialog lists the media player service's play queue in one section and lets the user start a
 * track, reorder or delete tracks in edit mode, clear the queue, or pass the queue's tracks to the
 * add-to-playlist dialog. onStart binds to MediaPlayerService and registers a broadcast receiver,
 * and onStop undoes both. Until onServiceConnected sets mBound, the adapter reports no rows and
 * the clear and playlist buttons do not call the service. The service connection, the receiver and
 * the adapter's delete and drag callbacks all refresh the list and the "current / total" title.
 * mIsEditing is shared with the nested adapter and decides whether rows show delete buttons and
 * can be dragged.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.CategoryAdapter.CategoryAdapter;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.PathMediaItem;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryAddToPlaylistDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayqueueDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Created in onCreate so it already exists when onCreateView attaches it to the list view.
	 */
	private PlayqueueCategoryAdapter mAdapter;
	private MediaPlayerService mPlayerService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; the adapter and button
	 * handlers check it before reading mPlayerService.
	 */
	private boolean mBound = false;
	private boolean mIsEditing = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new PlayqueueCategoryAdapter(getActivity());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
    	// Inflate layout
        View rootView = inflater.inflate(R.layout.fragment_playqueue, container, false);
        
        // Connect list view
        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        
        // Connect other views
        Button clearButton = (Button)rootView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        Button editButton = (Button)rootView.findViewById(R.id.editButton);
        editButton.setOnClickListener(this);
        Button closeButton = (Button)rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        Button playlistButton = (Button)rootView.findViewById(R.id.playlistButton);
        playlistButton.setOnClickListener(this);
        
        return rootView;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
    	// Removes the system title bar; the layout shows its own title text view, which
    	// updateTitle fills.
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	return dialog;
    }
    
    // **************************************************
    // Overrides
    // **************************************************
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Set up service connection to MediaPlayerService
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        // Binding is asynchronous, so mPlayerService stays unusable until
        // mPlayerServiceConnection.onServiceConnected runs; BIND_AUTO_CREATE starts the service if
        // it is not already running.
        getActivity().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Set up MediaPlayerService broadcast receiver
        IntentFilter playerServiceFilter = new IntentFilter(MediaPlayerService.BROADCAST_ACTION);
        getActivity().registerReceiver(mMediaPlayerBroadcastReceiver, playerServiceFilter);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Remove broadcast receivers and service connection
        getActivity().unbindService(mPlayerServiceConnection);
        // The flag is cleared here because onServiceDisconnected is not called when the client
        // unbinds itself.
        mBound = false;
        getActivity().unregisterReceiver(mMediaPlayerBroadcastReceiver);
    }
    
    private void setEditing(boolean editing)
    {
    	// The flag is set first so that updateEditingState and the row rebuild triggered by
    	// notifyDataSetChanged both see the new mode; the rebuild shows or hides each row's delete
    	// button.
    	mIsEditing = editing;
    	updateEditingState();
    	mAdapter.notifyDataSetChanged();
    }
    
    private void updateEditingState()
    {
    	// Uses getView(), so it is only valid after onCreateView has run.
    	ListView listView = (ListView)getView().findViewById(R.id.listView);
    	Button editButton = (Button)getView().findViewById(R.id.editButton);
    	if (mIsEditing)
    	{
    		mAdapter.enableDragAndDropForListView(listView);
    		editButton.setText(R.string.finish_editing);
    	}
    	else
    	{
    		// Leaving edit mode removes the drag listener and makes this fragment the item-click
    		// listener again, so a tap once more starts playback.
    		listView.setOnDragListener(null);
    		listView.setOnItemClickListener(this);
    		editButton.setText(R.string.edit);
    	}
    }
    
    private void updateTitle()
    {
    	// Update title bar
		if (mBound && getView() != null)
		{
			TextView titleView = (TextView)getView().findViewById(R.id.titleTextView);
			if (titleView != null)
			{
				// indexOf compares with equals() and returns -1 when there is no current item,
				// which shows as "0 / n"; for the third of 10 items the index is 2 and the title
				// reads "3 / 10".
				int currentPosition = Arrays.asList(mPlayerService.getItems()).indexOf(mPlayerService.getCurrentItem());
				titleView.setText(String.format("%d / %d", currentPosition + 1, mPlayerService.getItems().length));
			}
		}
    }

	// **************************************************
	// Member methods
	// **************************************************

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.playlistButton:
			onPlaylistClicked();
			break;
		case R.id.clearButton:
			onClearClicked();
			break;
		case R.id.editButton:
			onEditClicked();
			break;
		case R.id.closeButton:
			onCloseClicked();
			break;
		}
	}
	
	private void onClearClicked()
	{
		if (mBound)
		{
			// Replacing the queue with an empty path array clears it; the dialog is dismissed even
			// when the service is not bound.
			Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), new String[] { });
			getActivity().startService(intent);
		}
		dismiss();
	}
	
	private void onEditClicked()
	{
		setEditing(!mIsEditing);
	}
	
	private void onCloseClicked()
	{
		dismiss();
	}
	
	private void onPlaylistClicked()
	{
		if (mBound)
		{
			// Collect track IDs of all path items
			ArrayList<Long> idList = new ArrayList<Long>();
			// Only PathMediaItem entries are looked up, by exact path in TracksTable; items of
			// other types, or paths with no matching row, are skipped, so the id array can be
			// shorter than the queue.
			for (MediaItem item : mPlayerService.getItems())
			{
				if (item instanceof PathMediaItem)
				{
					// Look up ID of track in database
					String path = ((PathMediaItem)item).getPath();
					SQLiteDatabase db = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
					String[] columns = { "TrackID" };
					String where = "Path = ?";
					String[] whereArgs = { path };
					Cursor cursor = db.query("TracksTable", columns, where, whereArgs, null, null, null);
					// Only the first matching row is used if several tracks share a path.
					if (cursor.moveToFirst())
					{
						long trackID = cursor.getLong(0);
						idList.add(trackID);
					}
					cursor.close();
				}
			}
	        // Unboxes the list into the primitive array that the playlist dialog's factory takes.
	        long[] ids = new long[idList.size()];
	        for (int i = 0; i < idList.size(); i++)
	        	ids[i] = idList.get(i);
	        
			// Show playlist window and add tracks
			DialogFragment playlistDialogFragment = MusicLibraryAddToPlaylistDialogFragment.newInstance(ids);
			// The playlist dialog is shown before this dialog dismisses itself, so the two dialogs
			// hand over in that order.
			playlistDialogFragment.show(getFragmentManager(), "PlaylistDialog");
			dismiss();
		}
	}
	
	// **************************************************
	// Item click callback
	// **************************************************

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id)
	{
		// The adapter maps a flat list position to a {section, position} pair; with a single
		// section, index 1 is the queue index.
		final int[] sectionAndPosition = mAdapter.getIndexPathFromPosition(position);
		
		// Start playback of the clicked item after a delay
		Handler handler = new Handler(Looper.getMainLooper());
		// The runnable is posted to the main looper and runs 1000 ms after this dialog has already
		// been dismissed on the next line.
		handler.postDelayed(new Runnable() {
			public void run() {
				mPlayerService.playItemAtIndex(sectionAndPosition[1]);
			}
		}, 1000);
		dismiss();
	}

	// **************************************************
	// Nested category adapter class
	// **************************************************
	
	private class PlayqueueCategoryAdapter extends CategoryAdapter
	{
		@SuppressWarnings("deprecation")
		public PlayqueueCategoryAdapter(Context c) { super(c); }

		/**
		 * The whole queue is one section, so section arguments are ignored throughout this
		 * adapter.
		 */
		@Override
		public int getNumberOfSections() { return 1; }

		@Override
		public int getNumberOfItemsInSection(int section)
		{
			// Reports zero rows while unbound, which is why onServiceConnected calls
			// notifyDataSetChanged once the service arrives.
			return mBound ? mPlayerService.getItems().length : 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getHeaderInSection(LayoutInflater inflater, int section)
		{
			// An empty view is returned, so the single section has no visible header.
			return new View(getContext());
		}

		@SuppressLint("InflateParams")
		@Override
		public View getViewForSectionAndPosition(LayoutInflater inflater,
			int section, final int position)
		{
			// A fresh row is inflated on every call, so the highlight and the hidden delete button
			// never carry over from a reused view.
			View view = inflater.inflate(R.layout.cell_playqueue_item, null, false);
			
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			TextView textView = (TextView)view.findViewById(R.id.textView);
			TextView subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
			Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
			
			if (mBound)
			{
				MediaItem item = mPlayerService.getItems()[position];
				Bitmap bitmap = item.getArtworkPreview();
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
				textView.setText(item.getTitle());
				// Builds "Artist - Album", adding the separator only when both are present; artist
				// "X" with no album gives "X", and both null gives an empty subtitle.
				subtitleView.setText(String.format("%s%s%s", item.getArtist() != null ? item.getArtist() : "",
					(item.getArtist() != null && item.getAlbum() != null) ? " - " : "",
					item.getAlbum() != null ? item.getAlbum() : ""));

				// Highlight the current track
				if (item == mPlayerService.getCurrentItem())
				{
					view.setBackgroundColor(PlayqueueDialogFragment.this.getResources().getColor(R.color.color_background_dark));
					textView.setTextColor(PlayqueueDialogFragment.this.getResources().getColor(R.color.color_text_highlight));
				}
				
				// The current item gets no delete handler and its button is hidden, so the playing
				// track cannot be removed; outside edit mode every row's button is hidden.
				if (mIsEditing && item != mPlayerService.getCurrentItem())
				{
					final int fIndex = position;
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							if (mBound)
							{
								// The item is fetched again by index when the button is clicked,
								// and after removal the list and title counter are refreshed
								// because positions have shifted.
								mPlayerService.removeItem(mPlayerService.getItems()[fIndex]);
								mAdapter.notifyDataSetChanged();
								updateTitle();
							}
						}
					});
				}
				else
				{
					deleteButton.setVisibility(View.GONE);
				}
			}
			
			return view;
		}

		@Override
		public boolean canDragViewForSectionAndPosition(int section,
			int position)
		{
			// Only allow dragging while in edit mode and for other tracks
			if (mBound && mIsEditing)
			{
				// Dragging follows the same rule as deleting: only in edit mode, and never for the
				// current item.
				MediaItem item = mPlayerService.getItems()[position];
				return item != mPlayerService.getCurrentItem();
			}
			else
				return false;
		}

		@Override
		public void didDragAndDropView(int fromSection,
			int fromPosition, int toSection, int toPosition)
		{
			if (mBound)
			{
				// Positions are passed straight to the service because list positions equal queue
				// indices in the single section; the title is refreshed since the current item's
				// index can change.
				mPlayerService.moveItem(fromPosition, toPosition);
				mAdapter.notifyDataSetChanged();
				updateTitle();
			}
		}

		/**
		 * Left empty because taps are handled by the list view's onItemClick.
		 */
		@Override
		public void didClickViewForSectionAndPosition(int section,
			int position, View view)
		{
		}
	}
	
	// **************************************************
	// MediaPlayerService connection
	// **************************************************
	
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The connection has been closed
            mBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Keep reference to the service
            MediaPlayerService.MediaPlayerServiceBinder binder = (MediaPlayerService.MediaPlayerServiceBinder)service;
            // The binder cast relies on the service returning its MediaPlayerServiceBinder from
            // onBind.
            mPlayerService = binder.getPlayerService();
            mBound = true;
            // updateTitle does nothing when the view does not exist yet, so an early connection is
            // handled.
            updateTitle();
            // The list counted no rows while unbound.
            mAdapter.notifyDataSetChanged();
        }
    };
    
    // **************************************************
    // Broadcast receivers
    // **************************************************
    
    private BroadcastReceiver mMediaPlayerBroadcastReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only song and metadata changes refresh the view; other messages, including
			// playback-state changes and the default 0, are ignored.
			if (intent.getAction().equals(MediaPlayerService.BROADCAST_ACTION))
			{
				// Process message
				int message = intent.getIntExtra(MediaPlayerService.BROADCAST_MESSAGE, 0);
				
				// Refresh list and title for these messages only
				if (message == MediaPlayerService.MESSAGE_CHANGED_SONG
					|| message == MediaPlayerService.MESSAGE_CHANGED_METADATA)
				{
					mAdapter.notifyDataSetChanged();
					updateTitle();
				}
			}
		}
    };
}
