package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Services.MediaScannerService;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

import java.util.ArrayList;

/**
 * Lists all tracks, or only those matching the search, through loader 0. A tap plays the whole
 * list starting at the tapped track.
 */
public class MusicLibraryTitlesFragment extends TalranorAndroidBaseSupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{
	private MusicLibraryAlphabeticTracksCursorAdapter mAdapter;
	private String mSearch = null;

	// Called By The OS To Create The Contents Of The Fragment.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Setup the ListView.
		ListView rootView = (ListView) inflater.inflate(R.layout.fragment_listview, container, false);
		rootView.setFastScrollEnabled(true);
		mAdapter = new MusicLibraryAlphabeticTracksCursorAdapter(getActivity(), null);

		// Set up the fragment.
		rootView.setAdapter(mAdapter);
		rootView.setOnItemClickListener(this);
		rootView.setOnItemLongClickListener(this);
		mAdapter.setOnAccessoryButtonCLickListener(this);
		// initLoader reuses an existing loader 0 when the view is recreated, so a finished query
		// is delivered again instead of being rerun.
		getLoaderManager().initLoader(0, null, this);

		return rootView;
	}

	/*
	 * Called By The OS After The Fragment Becomes A Part Of The Activity's Hierarchy And Then Determines If The View Is Being Displayed To The User Or Not.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		
		super.setUserVisibleHint(isVisibleToUser);
		
		// Check If The Fragment Is Visible.
		if(isVisibleToUser)
		{
			// Refresh The Loader.
			if(isAdded())
			{
				// restartLoader drops the current query and starts a new one, so the list is read
				// again each time the fragment is shown.
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}
	
	
	/*
	 * Called By The OS When The Fragment Becomes Visible & Must Do Work If It Hasn't Happened Yet.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Register a broadcast receiver to get notified of when the database is updated.
		IntentFilter databaseServiceFilter = new IntentFilter(MediaScannerService.BROADCAST_ACTION);
		// Paired with the unregister in onStop. Registration must happen exactly once per start,
		// because unregistering a receiver that is not registered throws.
		getActivity().registerReceiver(mDatabaseUpdateBroadcastReceiver, databaseServiceFilter);

		// Update the adapter data.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Unregister the broadcast receiver.
		getActivity().unregisterReceiver(mDatabaseUpdateBroadcastReceiver);
	}

	@Override
	public void onMediaPlayerChangedSong()
	{
		super.onMediaPlayerChangedSong();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Gets the current search string for the fragment.
	 * 
	 * @return The current search string. If null, there is no active search.
	 */
	public String getSearchString()
	{
		return mSearch;
	}

	/**
	 * Sets the search string to query the database with.
	 * 
	 * @param search
	 *            The new search string. Null or an empty String searches for all tracks.
	 */
	public void setSearchString(String search)
	{
		// Set the new search string.
		if (search == null || search.length() == 0)
			mSearch = null;
		else
			mSearch = search;

		// Restart the loader so it queries the database with the new search string.
		if (isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	/********** The Following Methods Implement The Android LoaderCallbacks<Cursor> Interface************/
	// Create A New Loader.
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// mSearch is null both for no search and for an empty one, because setSearchString stores
		// an empty string as null. It must be set before restartLoader runs, since restartLoader
		// calls this method.
		return (mSearch == null) ? new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_TRACKS) : new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_TRACKS, mSearch);
	}

	// Update The Adapter.
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// swapCursor does not close the previous cursor. The loader owns that cursor and closes
		// it.
		mAdapter.swapCursor(cursor);
	}

	// When The Loader Is Reset, Tell The Adapter To Forget The Cursor.
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed cursor.
		mAdapter.swapCursor(null);
	}

	/********** The Following Methods Implement The Android AdapterView.OnItemClickListener Interface************/
	// Implements AdapterView.OnItemClickListener.onItemClick().
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (id != 0)
		{
			// Play the track.
			Cursor c = mAdapter.getCursor();
			// Walks the whole cursor and leaves it past the last row. CursorAdapter moves it back
			// to each position when binding.
			if (c.moveToFirst())
			{
				ArrayList<String> paths = new ArrayList<String>();
				int playbackPosition = -1;
				int colID = c.getColumnIndex("_id");
				int colPath = c.getColumnIndex("Path");
				do
				{
					paths.add(c.getString(colPath));
					// Records only the first row with the tapped id. For example, if that is the
					// third row, playbackPosition is 2. If no row matches, it stays -1.
					if (playbackPosition == -1 && c.getLong(colID) == id)
						playbackPosition = paths.size() - 1;
				}
				while (c.moveToNext());

				if (paths.size() > 0)
				{
					// The service receives every track path in list order, so playback continues
					// past the tapped track.
					Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), paths.toArray(new String[0]));
					intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, playbackPosition);
					getActivity().startService(intent);

					// Launch the Now Playing activity.
					Intent nowPlayingIntent = new Intent(getActivity(), NowPlayingActivity.class);
					startActivity(nowPlayingIntent);
				}
			}
		}
	}

	// Implements AdapterView.OnItemLongClickListener.onItemLongClick().
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (id >= 0)
		{
			DialogFragment optionsDialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[] { id }, 0, 0, 0);
			optionsDialog.show(getFragmentManager(), "OptionsDialog");
		}

		// Returning true consumes the long press, so onItemClick does not fire as well.
		return true;
	}

	// Implements OnAccessoryButtonClickListener.onAccessoryButtonClick().
	public void onAccessoryButtonClick(int position, long id)
	{
		DialogFragment optionsDialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[] { id }, 0, 0, 0);
		optionsDialog.show(getFragmentManager(), "OptionsDialog");
	}

	/********** The following inner class represents the broadcast receiver used to get notified of when the database is updated. ************/
	private BroadcastReceiver mDatabaseUpdateBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// Broadcasts that arrive while the fragment is hidden are ignored. setUserVisibleHint
			// reloads the list when it is shown again.
			if(getUserVisibleHint() && isAdded())
			{
				getLoaderManager().restartLoader(0, null, MusicLibraryTitlesFragment.this);
			}
		}
	};
}
