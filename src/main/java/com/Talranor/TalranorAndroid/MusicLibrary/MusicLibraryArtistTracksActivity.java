/*
 * Lists one artist's tracks grouped by album, with each album header followed by its tracks, and
 * starts playback or opens option dialogs from those rows. The artist ID arrives as an intent
 * extra and drives both the title query in bindHeader and the MusicLibraryArtistTracksAdapter,
 * which loads its sections asynchronously. A tap sends every track of the artist to
 * MediaPlayerService as a new play queue, starting at the tapped album or track, then opens the
 * now playing screen. Long taps and the adapter's accessory callbacks open the track options
 * dialog for either an album or a single track.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

import java.util.ArrayList;

public class MusicLibraryArtistTracksActivity extends TalranorAndroidBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MusicLibraryArtistTracksAdapter.OnHeaderAccessoryClickListener, MusicLibraryArtistTracksAdapter.OnItemAccessoryClickListener {

	public static final String EXTRA_ARTIST_ID = "EXTRA_ARTIST_ID";

	private long mArtistID;
	private MusicLibraryArtistTracksAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_library_artist_tracks);

		// 0 is used when the extra is missing.
		mArtistID = getIntent().getLongExtra(EXTRA_ARTIST_ID, 0);

		bindHeader();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Passing null adds no extra filter to the artist's track query; both listeners are set
		// before the list can show any rows.
		mAdapter = new MusicLibraryArtistTracksAdapter(this, mArtistID, null);
		mAdapter.setOnHeaderAccessoryClickListener(this);
		mAdapter.setOnItemAccessoryClickListener(this);
		listView.setAdapter(mAdapter);

		// Setup our SlimNowPlayingFragment
		SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
	}

	/**
	 * Sets the activity title to the artist's name. GROUP BY collapses the join to at most one row
	 * per artist name, and only ArtistName from that row ends up in the title; with no match the
	 * title stays unchanged.
	 */
	private void bindHeader() {
		// Create Query String
		String query = "SELECT aTbl.ArtistID _id, aTbl.ArtistName, aTbl.SongCount, tTbl.Path, tTbl.HasArtwork FROM ArtistsTable as aTbl INNER JOIN (SELECT ArtistID, Path, HasArtwork FROM TracksTable ORDER BY HasArtwork, Title) as tTbl ON aTbl.ArtistID = tTbl.ArtistID WHERE aTbl.ArtistID = ? GROUP BY aTbl.ArtistName";

		// Query the DB
		SQLiteDatabase db = MusicDatabaseHelper.getInstance(this).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{Long.toString(mArtistID)});

		// Proceed if Success
		if (cursor.moveToFirst()) {
			// Grab our data from Cursor
			cursor.getString(cursor.getColumnIndex("Path"));
			String artistName = cursor.getString(cursor.getColumnIndex("ArtistName"));
			cursor.getLong(cursor.getColumnIndex("SongCount"));

			setTitle(artistName);
		}

		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Records come back flattened in section order with header rows excluded, so an index in
		// pathArray is a track's place in the whole artist queue, not a list position.
		ContentValues[] rawItems = mAdapter.getRawItems();
		ArrayList<String> pathArray = new ArrayList<String>();
		// Stays -1 if no record matches the tapped id.
		int playbackPosition = -1;

		// The user can click on the album header, or a track, so we need to account for both avenues
		int[] sectionAndIndex = mAdapter.getSectionAndIndexForPosition(position);
		// The first match wins. For example, with album A holding two tracks followed by album B,
		// tapping B's header matches the record at index 2, so playback starts at B's first track.
		for (ContentValues item : rawItems) {

			pathArray.add(item.getAsString("Path"));

			// Determine the correct playback position using the trackID if it's a Track & AlbumID if it's an Album
			if (playbackPosition == -1) {
				// The album header was clicked
				if (sectionAndIndex[1] == 0 && item.getAsLong("AlbumID") == id)
					playbackPosition = pathArray.size() - 1;
				else if (sectionAndIndex[1] > 0 && item.getAsLong("TrackID") == id)
					playbackPosition = pathArray.size() - 1;
			}
		}

		// Play the request
		if (pathArray.size() > 0) {

			Intent intent = MediaPlayerService.getReplacePlayQueueIntent(this, pathArray.toArray(new String[0]));
			// The queue holds every track of the artist, so the tapped row only chooses the
			// starting point.
			intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, playbackPosition);
			startService(intent);

			// Start Intent
			Intent openIntent = new Intent(this, NowPlayingActivity.class);
			startActivity(openIntent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Handle the long click by getting the AlbumID or the TrackID depending on if it's the first item or 2nd+
		boolean eventHasBeenHandled = false;
		if (mAdapter != null) {
			// Figures out if they clicked on an Album (first item) or a Track (2nd+ item)
			int[] sectionAndIndex = mAdapter.getSectionAndIndexForPosition(position);
			// Index -1 means the position lies past the last section; no dialog opens, yet the
			// event is still reported as handled.
			if (sectionAndIndex[0] >= 0) {
				if (sectionAndIndex[1] == 0) {
					// For a header the id is an AlbumID, passed in the album argument; for a track
					// it is wrapped as a one-element track ID array.
					DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(null, 0, id, 0);
					dialog.show(getSupportFragmentManager(), "OptionsDialog");
				} else {
					DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{id}, 0, 0, 0);
					dialog.show(getSupportFragmentManager(), "OptionsDialog");
				}
			}
			eventHasBeenHandled = true;
		}

		return eventHasBeenHandled;
	}

	@Override
	public void onAccessoryButtonClick(int section, int index, long trackID) {

		DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[]{trackID}, 0, 0, 0);
		dialog.show(getSupportFragmentManager(), "OptionsDialog");
	}

	@Override
	public void onHeaderAccessoryButtonClick(int section, long albumID) {

		// Same album options as a long tap on a header row, with the album ID taken from the
		// adapter's callback.
		DialogFragment dialog = MusicLibraryTrackOptionsDialogFragment.newInstance(null, 0, albumID, 0);
		dialog.show(getSupportFragmentManager(), "OptionsDialog");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean addEventHasBeenHandled;
		switch (item.getItemId()) {
			// The action bar's Up button behaves like Back.
			case android.R.id.home:
				onBackPressed();
				addEventHasBeenHandled = true;
				break;
			default:
				addEventHasBeenHandled = super.onOptionsItemSelected(item);
				break;
		}
		return addEventHasBeenHandled;
	}

}
