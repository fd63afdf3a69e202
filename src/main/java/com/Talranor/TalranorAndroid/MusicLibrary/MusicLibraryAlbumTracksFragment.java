/*
 * Fragment form of the album track list: it reads the album ID from its arguments bundle, inflates
 * its own header with a back button, title and song count, and feeds a
 * MusicLibraryTracksCursorAdapter from loader 0. Row taps replace the player queue with all loaded
 * tracks and open the now-playing screen. Long presses and accessory taps open the track options
 * dialog for that track. The back button pops this fragment through the base class, and the list
 * is rebound on onStart and whenever the base class reports a song change.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

public class MusicLibraryAlbumTracksFragment extends TalranorAndroidBaseSupportFragment
	implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{		
	public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
	
	private MusicLibraryTracksCursorAdapter mAdapter;
	private long mAlbumID;
	
	/**
	 * Header and list views, found in onCreateView and written by bindHeader; they stay null until
	 * the view has been created.
	 */
	ImageButton mBackButton;
	TextView mTitleView;
	TextView mSubtitleView;
	ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		// The creator must supply an arguments bundle; one without this key gives album ID 0.
		mAlbumID = arguments.getLong(MusicLibraryAlbumTracksFragment.EXTRA_ALBUM_ID, 0);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_music_library_album_tracks, container, false);
		
		mAdapter = new MusicLibraryTracksCursorAdapter(getActivity(), null);
		mAdapter.setOnAccessoryButtonCLickListener(this);
		
		mListView = (ListView)view.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		
		mBackButton = (ImageButton)view.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				nss_popFragment();
			}
		});
		
		mTitleView = (TextView)view.findViewById(R.id.textView);
		mSubtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
		
		// initLoader reuses a loader already registered under ID 0, so when the view is rebuilt
		// the adapter created just above is filled again through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		
		// Must come after mTitleView and mSubtitleView are found, since bindHeader writes into
		// them.
		bindHeader();
		
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The adapter exists only once onCreateView has run; notifyDataSetChanged makes the list
		// bind its visible rows again.
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onMediaPlayerChangedSong()
	{
		super.onMediaPlayerChangedSong();
		
		// Rebinds the visible rows after the song change reported by the base class.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same album query as the activity's header, but this header has no artwork view or accessory
	 * button, so the Path column is read without being used; with no matching row the title and
	 * subtitle keep their layout text.
	 */
	private void bindHeader()
	{
		//query the database for info about the selected album
		String query =	"SELECT aTbl.AlbumID _id, aTbl.AlbumName, aTbl.SongCount, tTbl.Path, tTbl.HasArtwork " +
						"FROM AlbumsTable as aTbl " +
						"INNER JOIN (SELECT AlbumID, Path, HasArtwork FROM TracksTable ORDER BY HasArtwork DESC, Title) as tTbl ON aTbl.AlbumID = tTbl.AlbumID " +
						"WHERE aTbl.AlbumID = ? " +
						"GROUP BY aTbl.AlbumName";
		
		MusicDatabaseHelper databaseHelper = MusicDatabaseHelper.getInstance(getActivity());
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{Long.toString(mAlbumID)});
		
		if(cursor.moveToFirst())
		{
			cursor.getString(cursor.getColumnIndex("Path"));
			String albumTitle = cursor.getString(cursor.getColumnIndex("AlbumName"));
			long numberOfSongs = cursor.getLong(cursor.getColumnIndex("SongCount"));
			
			mTitleView.setText(albumTitle);
			
			String numberOfSongsString = Long.toString(numberOfSongs) + " ";
			// SongCount 1 gives "1 " plus string_song; any other count, 0 included, takes
			// string_songs.
			if(numberOfSongs == 1)
			{
				numberOfSongsString += getResources().getString(R.string.string_song);
			}
			else
			{
				numberOfSongsString += getResources().getString(R.string.string_songs);
			}
			mSubtitleView.setText(numberOfSongsString);
		}
		cursor.close();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		//return an instance of the custom Loader class
		MusicLibraryCursorLoader cursorLoader = new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ALBUM_TRACKS, mAlbumID);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		//build the array of tracks and finally fire the intents
		int numberOfTracks = mAdapter.getCursor().getCount();
		// The queue holds every loaded row in list order, so position doubles as the start index:
		// tapping the first row starts at trackPaths[0].
		String[] trackPaths = new String[numberOfTracks];
		for(int trackIndex = 0; trackIndex < numberOfTracks; trackIndex++)
		{
			// getItem repositions the adapter's shared cursor before each read.
			Cursor cursor = (Cursor)mAdapter.getItem(trackIndex);
			String path = cursor.getString(cursor.getColumnIndex("Path"));
			trackPaths[trackIndex] = path;
		}
		Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), trackPaths);
		intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, position);
		// The service is started through the host activity with the replace-queue intent and start
		// position before the now-playing activity launches.
		getActivity().startService(intent);
		
		intent = new Intent(getActivity(), NowPlayingActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning true consumes the long press so onItemClick does not run; the dialog is shown
		// on the fragment manager this fragment belongs to.
		DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{id}, 0, 0, 0);
		fragment.show(getFragmentManager(), "OptionsDialog");
		
		return true;
	}
	
	@Override
	public void onAccessoryButtonClick(int position, long id)
	{
		// Accessory taps give the same track dialog as a long press.
		DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{id}, 0, 0, 0);
		fragment.show(getFragmentManager(), "OptionsDialog");
	}
}
