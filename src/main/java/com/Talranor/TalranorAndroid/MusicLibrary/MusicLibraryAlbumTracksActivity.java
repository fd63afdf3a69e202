/*
 * Shows one album's tracks as a list under a header with the album's cover, title and song count.
 * onCreate reads the album ID from the launching intent, fills the header from a direct database
 * query in bindHeader, wires the list to a MusicLibraryTracksCursorAdapter and starts loader 0,
 * whose MusicLibraryCursorLoader in album-tracks mode feeds the adapter through onLoadFinished.
 * Tapping a row replaces the media player's queue with every loaded track and opens the
 * now-playing screen. Long-pressing a row or tapping its accessory button opens the track options
 * dialog for that track ID. mAlbumID must be set before bindHeader and the loader run, since both
 * query by it.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

public class MusicLibraryAlbumTracksActivity extends TalranorAndroidBaseActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{		
	public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
	
	private MusicLibraryTracksCursorAdapter mAdapter;
	private long mAlbumID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_music_library_album_tracks);
		
		//obtain selected album info from the intent
		Intent intent = getIntent();
		// A missing extra yields 0, and that value then drives both the header query and the
		// loader.
		mAlbumID = intent.getLongExtra(EXTRA_ALBUM_ID, 0);
		
		// Runs after setContentView because it looks up the header views, and after mAlbumID is
		// read because the query filters on it.
		bindHeader();
		
		//configure window and action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//configure list view
		mAdapter = new MusicLibraryTracksCursorAdapter(this, null);
		// Accessory-button taps on rows come back to onAccessoryButtonClick below.
		mAdapter.setOnAccessoryButtonCLickListener(this);
		
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(mAdapter);
		
		SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
		
		// Loader 0 is created by onCreateLoader; initLoader reuses an existing loader with that ID
		// instead of creating a new one, and its cursor reaches the adapter through
		// onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Fills the header synchronously with one query on the calling thread; if no row comes back,
	 * for example for album ID 0 or an album with no tracks to satisfy the INNER JOIN, the header
	 * views keep their layout content and the accessory button gets no listener.
	 */
	private void bindHeader()
	{
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		TextView textView = (TextView)findViewById(R.id.textView);
		TextView subtitleView = (TextView)findViewById(R.id.subtitleTextView);
		ImageButton accessoryButton = (ImageButton)findViewById(R.id.accessoryButton);
		
		//query the database for info about the selected album
		String query =	"SELECT aTbl.AlbumID _id, aTbl.AlbumName, aTbl.SongCount, tTbl.Path, tTbl.HasArtwork " +
						"FROM AlbumsTable as aTbl " +
						"INNER JOIN (SELECT AlbumID, Path, HasArtwork FROM TracksTable ORDER BY HasArtwork DESC, Title) as tTbl ON aTbl.AlbumID = tTbl.AlbumID " +
						"WHERE aTbl.AlbumID = ? " +
						"GROUP BY aTbl.AlbumName";
		
		// The subquery lists the album's tracks with artwork-bearing ones first, then by title,
		// and GROUP BY collapses the join to a single row whose Path serves only as the key for
		// the cached cover image.
		MusicDatabaseHelper databaseHelper = MusicDatabaseHelper.getInstance(this);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{Long.toString(mAlbumID)});
		
		if(cursor.moveToFirst())
		{
			String albumPath = cursor.getString(cursor.getColumnIndex("Path"));
			String albumTitle = cursor.getString(cursor.getColumnIndex("AlbumName"));
			long numberOfSongs = cursor.getLong(cursor.getColumnIndex("SongCount"));
			
			setTitle(albumTitle);
			
			//set album artwork
			MediaImageCache imageCache = new MediaImageCache(this);
			Bitmap cachedArtwork = imageCache.cachedBitmapForPath(albumPath);
			// A cache miss falls back to the bundled placeholder cover.
			if(cachedArtwork != null)
			{
				imageView.setImageBitmap(cachedArtwork);
			}
			else
			{
				imageView.setImageResource(R.drawable.dummyalbumsmall);
			}
			
			textView.setText(albumTitle);
			
			String numberOfSongsString = Long.toString(numberOfSongs) + " ";
			// Exactly one song takes the singular string, so 1 gives "1 " plus string_song while 0
			// or 12 take string_songs.
			if(numberOfSongs == 1)
			{
				numberOfSongsString += getResources().getString(R.string.string_song);
			}
			else
			{
				numberOfSongsString += getResources().getString(R.string.string_songs);
			}
			subtitleView.setText(numberOfSongsString);
			
			accessoryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The header's options act on the whole album: the album ID goes in the third
					// argument and no track ID array is passed, unlike the per-row dialogs below.
					DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(null, 0, mAlbumID, 0);
					fragment.show(getSupportFragmentManager(), "OptionsDialog");
				}
			});
		}
		cursor.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds no items and does not call the superclass, but returning true still lets the menu
		// be displayed.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch(item.getItemId())
		{			
			// The up arrow enabled in onCreate behaves like Back instead of navigating to a parent
			// activity.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
		}
		
		if(!handled)
		{
			//pass message up to parent class for final processing
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		//return an instance of the custom Loader class
		MusicLibraryCursorLoader cursorLoader = new MusicLibraryCursorLoader(this, MusicLibraryCursorLoader.MODE_ALBUM_TRACKS, mAlbumID);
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
		// Dropping the cursor here stops the adapter from reading a cursor the loader is
		// releasing.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		//build the array of tracks and finally fire the intents
		int numberOfTracks = mAdapter.getCursor().getCount();
		// Every loaded track goes into the queue in list order, so the tapped position indexes
		// straight into it: tapping the third row passes position 2 and playback starts at
		// trackPaths[2].
		String[] trackPaths = new String[numberOfTracks];
		for(int trackIndex = 0; trackIndex < numberOfTracks; trackIndex++)
		{
			// getItem moves the adapter's shared cursor to that row and returns it, so the path is
			// read right after the move.
			Cursor cursor = (Cursor)mAdapter.getItem(trackIndex);
			String path = cursor.getString(cursor.getColumnIndex("Path"));
			trackPaths[trackIndex] = path;
		}
		Intent intent = MediaPlayerService.getReplacePlayQueueIntent(this, trackPaths);
		intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, position);
		// The service is handed the new queue and start position before the now-playing screen is
		// opened.
		startService(intent);
		
		intent = new Intent(this, NowPlayingActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// id is the row's _id from the loader cursor; returning true consumes the long press so
		// onItemClick does not also fire.
		DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{id}, 0, 0, 0);
		fragment.show(getSupportFragmentManager(), "OptionsDialog");
		
		return true;
	}
	
	@Override
	public void onAccessoryButtonClick(int position, long id)
	{
		// Same dialog as a long press, for the track ID the adapter passes with the accessory tap.
		DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{id}, 0, 0, 0);
		fragment.show(getSupportFragmentManager(), "OptionsDialog");
	}
}
