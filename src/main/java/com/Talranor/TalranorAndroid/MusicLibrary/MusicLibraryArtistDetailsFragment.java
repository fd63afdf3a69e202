/*
 * Shows one artist's albums as a list with an extra "all songs" row on top, and opens a track list
 * fragment for whichever row is tapped. The artist ID comes from the fragment arguments in
 * onCreate. onCreateView reads the artist's name and song count from the database for the header
 * and builds an adapter whose album groups arrive asynchronously from
 * MusicLibraryArtistTracksUtilities. Between onStart and onStop a receiver listens for media
 * scanner broadcasts and rebuilds the adapter, and each song change in the player refreshes the
 * rows so the highlight follows the now-playing album.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Services.MediaScannerService;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MusicLibraryArtistDetailsFragment extends TalranorAndroidBaseSupportFragment implements AdapterView.OnItemClickListener {

	public static final String EXTRA_ARTIST_ID = "EXTRA_ARTIST_ID";

	private long mArtistID;
	private String mArtistName = "";
	ImageButton mBackButton;
	TextView mTitleView;
	TextView mSubtitleView;
	private ArtistAlbumsAdapter mAdapter;
	ListView mListView;
	private LinearLayout mHeaderCellLayout;

	/**
	 * Building a new adapter re-runs the album query, so albums added or removed by a finished
	 * scan appear. The receiver acts only while the fragment is attached and visible to the user;
	 * otherwise the broadcast is ignored until the next refresh.
	 */
	private BroadcastReceiver mDatabaseUpdateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getUserVisibleHint() && isAdded()) {
				mAdapter = new ArtistAlbumsAdapter(getActivity(), mArtistID);
				mListView.setAdapter(mAdapter);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the arguments
		Bundle appData = getArguments();
		// Defaults to 0 when the argument is absent; getArguments must not return null, so the
		// fragment has to be created with an arguments bundle.
		mArtistID = appData.getLong(EXTRA_ARTIST_ID, 0);

	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_music_library_artist_details, container, false);

		// The adapter starts its query in its constructor, so rows appear only once that query
		// reports back.
		mAdapter = new ArtistAlbumsAdapter(getActivity(), mArtistID);

		mListView = (ListView) rootView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);

		mBackButton = (ImageButton) rootView.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nss_popFragment();
			}
		});

		mTitleView = (TextView) rootView.findViewById(R.id.textView);
		mSubtitleView = (TextView) rootView.findViewById(R.id.subtitleTextView);
		// bindHeader writes into mTitleView and mSubtitleView, so it must run after both lookups
		// above.
		bindHeader();

		// Add Header
		mHeaderCellLayout = (LinearLayout) inflater.inflate(R.layout.cell_track, mListView, false);
		((ImageView) mHeaderCellLayout.findViewById(R.id.imageView)).setImageResource(R.drawable.dummyartistsmall);
		((TextView) mHeaderCellLayout.findViewById(R.id.textView)).setText(R.string.all_songs);
		mHeaderCellLayout.findViewById(R.id.subtitleTextView).setVisibility(View.GONE);
		mHeaderCellLayout.findViewById(R.id.accessoryButton).setVisibility(View.GONE);
		mHeaderCellLayout.findViewById(R.id.nowPlayingIndicator).setVisibility(View.GONE);
		// The header takes list position 0, which shifts every album row down by one; onItemClick
		// relies on this offset.
		mListView.addHeaderView(mHeaderCellLayout);
		// Before Android 4.4 a header can only be added before the adapter is set.
		mListView.setAdapter(mAdapter);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Register a BroadcastReceiver to update content when the database changes
		IntentFilter databaseServiceFilter = new IntentFilter(MediaScannerService.BROADCAST_ACTION);
		// Registration here is undone in onStop, so the receiver is live only while the fragment
		// is started.
		getActivity().registerReceiver(mDatabaseUpdateBroadcastReceiver, databaseServiceFilter);
		// Redrawing the rows lets the now-playing indicator catch up with any song change that
		// happened while the fragment was stopped.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregister for broadcast when we leave this fragment
		getActivity().unregisterReceiver(mDatabaseUpdateBroadcastReceiver);
	}

	@Override
	public void onMediaPlayerChangedSong() {
		super.onMediaPlayerChangedSong();

		// getView compares each album's ID with MediaPlayerService.NP_AlbumID, so redrawing moves
		// the highlight to the new song's album.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * One row per album: each element of mList holds the track records of one album, as delivered
	 * by the utilities query. Until that query finishes mList is empty and the list shows only the
	 * header row.
	 */
	private class ArtistAlbumsAdapter extends BaseAdapter {

		// Our custom data members
		private ArrayList<ArrayList<ContentValues>> mList = new ArrayList<ArrayList<ContentValues>>();
		private MusicLibraryArtistTracksUtilities mUtilities;

		// Inflater and context for inflating and accessing members later
		private final LayoutInflater mInflater;
		private Context mContext;
		private final MediaImageCache mCache;

		public ArtistAlbumsAdapter(Context context, long artistID) {
			super();
			mInflater = LayoutInflater.from(context);
			mContext = context.getApplicationContext();
			mCache = new MediaImageCache(mContext);
			mUtilities = new MusicLibraryArtistTracksUtilities(mContext, artistID, null);
			mUtilities.setOnQueryFinishHandler(new MusicLibraryArtistTracksUtilities.OnQueryFinishHandler() {

				@Override
				public void OnPlainTrackQueryFinished(ArrayList<ContentValues> result) {
				}

				@Override
				public void OnAlbumsTracksQueryFinished(ArrayList<ArrayList<ContentValues>> result) {
					// The result replaces the whole list instead of being merged, so each
					// completion shows exactly that query's albums.
					mList = result;
					notifyDataSetChanged();

				}
			});

			mUtilities.startAlbumsTracksQuery();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			ArrayList<ContentValues> albumList = mList.get(position);
			// An empty album group yields 0; otherwise the ID is the AlbumID of the group's first
			// track.
			return (albumList.size() > 0) ? albumList.get(0).getAsLong("AlbumID") : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = convertView;

			if (retView == null) {
				retView = mInflater.inflate(R.layout.cell_artist, parent, false);
			}

			ArrayList<ContentValues> albumList = mList.get(position);
			// Every album group is expected to hold at least one track; its first track supplies
			// the artwork path, album name and album ID for the row.
			ContentValues item = albumList.get(0);
			String path = item.getAsString("Path");

			// Album Artwork Async Loading
			DSAsyncImageView artworkImageView = (DSAsyncImageView) retView.findViewById(R.id.imageView);
			if (artworkImageView.setAudioFileArtworkPathAsync(path)) {
				artworkImageView.setImageResource(R.drawable.dummyalbumsmall);
			}

			TextView titleTextView = (TextView) retView.findViewById(R.id.textView);
			titleTextView.setText(item.getAsString("AlbumName"));

			TextView subtitleTextView = (TextView) retView.findViewById(R.id.subtitleTextView);
			int itemCount = albumList.size();
			// For example, a one-track album reads "1 " plus string_song, and a three-track album
			// reads "3 " plus string_songs.
			subtitleTextView.setText(new StringBuilder().append(Integer.toString(itemCount)).append(" ").append(mContext.getResources().getString((itemCount == 1) ? R.string.string_song : R.string.string_songs)).toString());

			ImageButton accessoryButton = ((ImageButton) retView.findViewById(R.id.accessoryButton));
			accessoryButton.setVisibility(View.GONE);

			// Update now playing indicator
			final long albumID = item.getAsLong("AlbumID");
			ImageView nowPlayingIndicatorImageView = (ImageView) retView.findViewById(R.id.nowPlayingIndicator);
			// Both branches set visibility and text color because a recycled cell may still carry
			// the previous row's highlight.
			if (MediaPlayerService.NP_AlbumID == albumID) {
				nowPlayingIndicatorImageView.setVisibility(View.VISIBLE);
				titleTextView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
			} else {
				nowPlayingIndicatorImageView.setVisibility(View.GONE);
				titleTextView.setTextColor(mContext.getResources().getColor(R.color.color_text));
			}

			return retView;
		}
	}

	/**
	 * Looks up the artist by ID, fills the title and subtitle, and keeps the name in mArtistName
	 * for the titles built in onItemClick. If no row matches, the views keep their layout text and
	 * mArtistName stays as initialized.
	 */
	private void bindHeader() {

		// Create Query String
		String query = "SELECT ArtistID _id, ArtistName, SongCount FROM ArtistsTable WHERE ArtistID = ?";

		// Query the DB
		SQLiteDatabase db = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		// The ID is bound as a query argument, converted to its decimal string form.
		Cursor cursor = db.rawQuery(query, new String[]{Long.toString(mArtistID)});

		// Proceed if Success
		if (cursor.moveToFirst()) {
			// Grab our data from Cursor
			mArtistName = cursor.getString(cursor.getColumnIndex("ArtistName"));
			long songCount = cursor.getLong(cursor.getColumnIndex("SongCount"));

			mTitleView.setText(mArtistName);
			mSubtitleView.setText(new StringBuilder().append(Long.toString(songCount)).append(" ").append(songCount == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs)).toString());
		}

		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Grab the list of songs to show (could be a single album or all songs from the artist)
		ArrayList<ContentValues> songList;
		String title;
		// Position 0 is the header added in onCreateView; adapter rows start at position 1.
		if (position == 0) {
			// The header was clicked: all of the songs of the artist
			songList = new ArrayList<ContentValues>();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				ArrayList<ContentValues> albumList = (ArrayList<ContentValues>) mAdapter.getItem(i);
				songList.addAll(albumList);
			}
			// Tracks from every album group are merged and then ordered by their SortKey strings,
			// so the result follows SortKey rather than album order.
			Collections.sort(songList, new Comparator<ContentValues>() {
				public int compare(ContentValues first, ContentValues second) {
					return first.getAsString("SortKey").compareTo(second.getAsString("SortKey"));
				}
			});

			// The title is the artist name, a slash, and the all_songs string.
			title = new StringBuilder().append(mArtistName).append("/").append(getResources().getString(R.string.all_songs)).toString();
		} else {
			// An album was clicked: just the songs of that album
			songList = (ArrayList<ContentValues>) mAdapter.getItem(position - 1);
			title = new StringBuilder().append(mArtistName).append("/").append(songList.get(0).getAsString("AlbumName")).toString();
		}

		// Setup the track list fragment
		MusicLibraryTracklistFragment trackListFragment = new MusicLibraryTracklistFragment();

		Bundle extras = new Bundle();
		extras.putString(MusicLibraryTracklistFragment.EXTRA_TITLE, title);
		// ContentValues is Parcelable, so the track records travel to the new fragment inside its
		// arguments bundle.
		extras.putParcelableArrayList(MusicLibraryTracklistFragment.EXTRA_TRACK_CONTENT_VALUES, songList);

		trackListFragment.setArguments(extras);

		// Launch the Fragment
		nss_pushFragment(trackListFragment);
	}

}
