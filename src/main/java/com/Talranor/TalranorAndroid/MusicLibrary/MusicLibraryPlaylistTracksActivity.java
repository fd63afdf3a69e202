/*
 * Shows the tracks of one database playlist in a single-section list and switches between a browse
 * mode and an edit mode. A cursor loader keyed by the playlist ID from the launching intent feeds
 * onLoadFinished. That callback copies each row into mList, which the adapter reads for rows and
 * bindHeader reads for the name and count. In browse mode a tap replaces the play queue with every
 * track's path, starting at the tapped row, and opens the now-playing screen. A long press opens
 * the track options dialog. In edit mode rows get a delete button and can be dragged, and each
 * delete or move writes to the database and restarts loader 0, so mList is rebuilt from fresh rows
 * rather than edited in place.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.CategoryAdapter.CategoryAdapter;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

import java.util.ArrayList;

public class MusicLibraryPlaylistTracksActivity extends TalranorAndroidBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{
	private CategoryAdapter mAdapter;
	/**
	 * Holds one cursor row per entry under fixed keys; with a single section, an item index from
	 * the adapter is used directly as an index into this list.
	 */
	private ArrayList<ContentValues> mList = new ArrayList<ContentValues>();
	/**
	 * Stays 0 when the intent carries no EXTRA_PLAYLIST_ID.
	 */
	private long mPlaylistID;
	/**
	 * Chooses the cell layout, whether rows can be dragged, and which menu item is offered.
	 */
	private boolean mIsEditing = false;
	
	private class PlaylistTracksCategoryAdapter extends CategoryAdapter
	{
		public PlaylistTracksCategoryAdapter(Context c)
		{
			super(c);
		}
		
		/**
		 * Track rows report their TrackID, so the id handed to onItemLongClick is a track ID; rows
		 * whose path[1] is -1 fall back to the raw position.
		 */
		@Override
		public long getItemId(int position)
		{
			int[] path = this.getIndexPathFromPosition(position);
			return path[1] != -1 ? mList.get(path[1]).getAsLong("TrackID") : position;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Rows that map to no item (path[1] == -1) are disabled so they take no clicks.
		 */
		public boolean isEnabled(int position)
		{
			int[] path = this.getIndexPathFromPosition(position);

			if(path[1] == -1)
			{
				return false;
			}

			return true;
		}

		@Override
		public int getNumberOfSections()
		{
			return 1;
		}

		@Override
		public int getNumberOfItemsInSection(int section)
		{
			return mList.size();
		}

		@Override
		public View getHeaderInSection(LayoutInflater inflater, int section)
		{
			// The only section gets an empty view as its header.
			return new View(this.getContext());
		}

		@Override
		public View getViewForSectionAndPosition(LayoutInflater inflater, int section, final int position)
		{
			ContentValues cv = mList.get(position);
			
			View view;
			TextView textView;
			TextView subtitleView;
			
			if(mIsEditing)
			{
				view = inflater.inflate(R.layout.cell_track_edit, null, false);
				textView = (TextView)view.findViewById(R.id.textView);
				subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
				
				ImageButton deleteButton = (ImageButton)view.findViewById(R.id.deleteButton);
				
				// Deletion is keyed by the stored PlaylistPosition, not by the row's index in
				// mList.
				final long fPlaylistPosition = cv.getAsLong("PlaylistPosition");
				
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MusicDatabaseHelper.getInstance(PlaylistTracksCategoryAdapter.this.getContext()).deleteTrackFromPlaylist(mPlaylistID, fPlaylistPosition);
						// mList stays stale until the restarted loader delivers new rows to
						// onLoadFinished.
						getSupportLoaderManager().restartLoader(0, null, MusicLibraryPlaylistTracksActivity.this);
					}
				});
			}
			else
			{
				view = inflater.inflate(R.layout.cell_track, null, false);
				textView = (TextView)view.findViewById(R.id.textView);
				subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
				
				ImageButton accessoryButton = (ImageButton)view.findViewById(R.id.accessoryButton);
				accessoryButton.setVisibility(View.GONE);
			}
			
			textView.setText(cv.getAsString("Title"));
			
			long duration = cv.getAsLong("Duration");
			// Duration is formatted as seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as
			// "2:05".
			subtitleView.setText(String.format("%d:%02d", duration / 60, duration % 60));
			
			return view;
		}
		
		@Override
		public boolean canDragViewForSectionAndPosition(int section, int position)
		{
			return mIsEditing;
		}


		@Override
		public void didDragAndDropView(int fromSection, int fromPosition, int toSection, int toPosition)
		{
			// The in-section positions from the drag are passed unchanged; the reload then shows
			// the order the database now holds.
			MusicDatabaseHelper.getInstance(this.getContext()).moveTrackInPlaylist(mPlaylistID, fromPosition, toPosition);
			getSupportLoaderManager().restartLoader(0, null, MusicLibraryPlaylistTracksActivity.this);
		}

		@Override
		public void didClickViewForSectionAndPosition(int section, int position, View view)	{}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only the current mode's item is added, and the findItem check keeps repeated prepares
		// from adding it twice.
		if(mIsEditing)
		{
			if(menu.findItem(MENU_FINISH_EDITING) == null)
			{
				menu.add(0, MENU_FINISH_EDITING, 0, R.string.finish_editing).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		else
		{
			if(menu.findItem(MENU_EDIT) == null)
			{
				menu.add(0, MENU_EDIT, 0, R.string.edit_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		
		super.onPrepareOptionsMenu(menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if(item.getItemId() == android.R.id.home)
		{
			// The action bar's up button behaves like back.
			onBackPressed();
		}
		else if(item.getItemId() == MENU_FINISH_EDITING)
		{
			// The flag is set first so updateEditingState and the rebinding of rows both see the
			// new mode; invalidating the menu then re-runs onPrepareOptionsMenu.
			mIsEditing = false;
			updateEditingState();
			
			mAdapter.notifyDataSetChanged();
			
			invalidateOptionsMenu();
		}
		else if(item.getItemId() == MENU_EDIT)
		{
			mIsEditing = true;
			updateEditingState();

			mAdapter.notifyDataSetChanged();
			
			invalidateOptionsMenu();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
	
	private static final int MENU_EDIT = 1;
	private static final int MENU_FINISH_EDITING = 2;
	
	/**
	 * Clears mList first so each load replaces rather than appends; with an empty cursor the list
	 * stays empty and the title and header keep their old text.
	 */
	private void reloadData(Cursor cursor)
	{
		mList.clear();
		
		if(cursor.moveToFirst())
		{
			do
			{
				ContentValues cv = new ContentValues();
				
				cv.put("PlaylistTrackID", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				cv.put("PlaylistPosition", cursor.getLong(cursor.getColumnIndex("PlaylistPosition")));
				cv.put("TrackID", cursor.getLong(cursor.getColumnIndex("TrackID")));
				cv.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
				cv.put("Duration", cursor.getLong(cursor.getColumnIndex("Duration")));
				cv.put("Path", cursor.getString(cursor.getColumnIndex("Path")));
				cv.put("PlaylistName", cursor.getString(cursor.getColumnIndex("PlaylistName")));
				
				mList.add(cv);
			} while(cursor.moveToNext());
			
			// Every row carries the playlist name, so the first one supplies the title.
			this.setTitle(mList.get(0).getAsString("PlaylistName"));
			
			this.bindHeader();
		}
		
		// Reapplies the listeners for the current mode after every load, since the loader can
		// finish in either mode.
		updateEditingState();

		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_library_playlist_tracks);
		
		mPlaylistID = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, 0);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAdapter = new PlaylistTracksCategoryAdapter(this);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this); // Listening for item clicks in this case.
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(mAdapter);
		
		// Places the compact now-playing bar in its container.
		SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);

		// Start the loader
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Fills the header views in the activity layout from mList; with 1 track the subtitle reads "1
	 * Song", with 3 it reads "3 Songs". The accessory button opens the options dialog for the
	 * whole playlist, passing only mPlaylistID.
	 */
	private void bindHeader()
	{
		TextView textView = (TextView)findViewById(R.id.textView);
		TextView subtitleView = (TextView)findViewById(R.id.subtitleTextView);
		ImageButton accessoryButton = (ImageButton)findViewById(R.id.accessoryButton);
		
		if(mList.size() > 0)
		{
			int songCount = mList.size();
			
			textView.setText(mList.get(0).getAsString("PlaylistName"));
			subtitleView.setText(Long.toString(songCount) + (songCount == 1 ? " Song" : " Songs"));
			
			accessoryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(null, 0, 0, mPlaylistID);
		    		dialog.show(getSupportFragmentManager(), "OptionsDialog");
				}
			});
		}
	}
	
	/**
	 * Edit mode hands the list to the adapter's drag-and-drop support; browse mode clears the drag
	 * listener and reattaches this activity's click and long-click listeners.
	 */
	private void updateEditingState()
	{
		ListView listView = (ListView)findViewById(R.id.listView);
		
		if(mIsEditing)
		{
			mAdapter.enableDragAndDropForListView(listView);
		}
		else
		{
			listView.setOnDragListener(null);
			listView.setOnItemClickListener(this); // Listening for item clicks in this case.
			listView.setOnItemLongClickListener(this);
		}
	}

	public Loader<Cursor> onCreateLoader(int tag, Bundle bundle)
	{
		return new MusicLibraryCursorLoader(this, MusicLibraryCursorLoader.MODE_PLAYLIST_TRACKS, mPlaylistID);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		this.reloadData(cursor);
	}

	public void onLoaderReset(Loader<Cursor> cursor)
	{
	}

	/**
	 * Long press opens options only in browse mode, for the track ID supplied by getItemId;
	 * returning false in edit mode leaves the event unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(!mIsEditing)
		{
			DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[] { id }, 0, 0, 0);
    		dialog.show(this.getSupportFragmentManager(), "OptionsDialog");
    		
    		return true;
		}
		
		return false;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{		
		int[] path = mAdapter.getIndexPathFromPosition(position);
		
		// Only item rows start playback.
		if(path[1] >= 0)
		{
			// The queue holds every track in list order, so path[1] is the tapped track's queue
			// index: tapping the third track starts at 2.
			String[] tracks = new String[mList.size()];
			
			for(int i=0; i<mList.size(); i++)
			{
				tracks[i] = mList.get(i).getAsString("Path");
			}
			
			Intent intent = MediaPlayerService.getReplacePlayQueueIntent(this, tracks);
			intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, path[1]);
			this.startService(intent);
			
			Intent nowPlayingIntent = new Intent(this, NowPlayingActivity.class);
			this.startActivity(nowPlayingIntent);
		}
	}

	@Override
	public void onAccessoryButtonClick(int position, long id)
	{
		// Replaces the queue with just this track and, unlike a row tap, does not open the
		// now-playing screen.
		int[] path = mAdapter.getIndexPathFromPosition(position);
		
		if(path[1] >= 0)
		{
			ContentValues cv = mList.get(path[1]);
			String filePath = cv.getAsString("Path"); 
			
			Intent intent = MediaPlayerService.getReplacePlayQueueIntent(this, new String[] { filePath });
			this.startService(intent);
		}
	}
}
