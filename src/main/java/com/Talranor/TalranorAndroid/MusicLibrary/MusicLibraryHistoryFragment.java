/*
 * Shows the playback history kept in a private playlist named history, creating that playlist if
 * it does not exist. reloadData fetches the playlist into mHistory and, once the adapter exists,
 * refreshes the list; it runs on view creation, on later starts and whenever the player changes
 * song. Tapping a row replaces the play queue with all history paths and opens the now-playing
 * screen. The accessory button opens track options for the row's database track, and the delete
 * button removes the row and saves the playlist.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;
import com.Talranor.TalranorAndroid.Playlist.PathPlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;

import java.io.File;
import java.util.ArrayList;

public class MusicLibraryHistoryFragment extends TalranorAndroidBaseSupportFragment implements
        AdapterView.OnItemClickListener, OnAccessoryButtonClickListener {
	public MusicLibraryHistoryFragment() {
		super();
	}

	private Playlist mHistory;
	private HistoryAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView rootView = (ListView) inflater.inflate(R.layout.fragment_listview, container, false);
		// mAdapter is still null at this point, so reloadData only loads mHistory; the adapter
		// created next reads that field directly.
		reloadData();

		mAdapter = new HistoryAdapter(getActivity());
		mAdapter.setOnAccessoryButtonCLickListener(this);

		rootView.setOnItemClickListener(this);
		rootView.setAdapter(mAdapter);

		return rootView;
	}

	@Override
	public void onMediaPlayerChangedSong() {
		// Reloading rebinds the rows so the highlight follows the new MediaPlayerService.NP_Path.
		super.onMediaPlayerChangedSong();

		reloadData();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Skips the first start, where onCreateView has just loaded the data; later starts reload
		// it in case the history changed while the fragment was stopped.
		if (mAdapter != null && getView() != null) {
			reloadData();
		}
	}

	/**
	 * A new PlaylistManager is built on each call over the Private_Playlists folder in the app's
	 * files directory.
	 */
	private void reloadData() {
		PlaylistManager man = new PlaylistManager(getActivity().getFilesDir()
		        + File.separator + "Private_Playlists", "playlist");

		mHistory = man.getPlaylistWithName("history");
		if (mHistory == null) {
			mHistory = man.addPlaylist("history");
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Builds the queue from path items only and maps the clicked row to its index in that
		// filtered list: with rows [path A, other item, path C] and position 2, the list is [A, C]
		// and currentPosition is 1.
		int currentPosition = 0;
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < mHistory.size(); ++i) {
			PlaylistItem item = mHistory.get(i);

			if (item instanceof PathPlaylistItem) {
				list.add(((PathPlaylistItem) item).getPath());
			}

			if (i == position) {
				currentPosition = list.size() - 1;
			}
		}

		// The service intent replaces the whole play queue and starts at currentPosition; the
		// now-playing activity is opened right after, without waiting for the service.
		Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(),
		        list.toArray(new String[] {}));
		intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, currentPosition);
		getActivity().startService(intent);

		// start NP activity
		Intent in = new Intent(getActivity(), NowPlayingActivity.class);
		getActivity().startActivity(in);
	}

	@Override
	public void onAccessoryButtonClick(int index, long id) {
		// Non-path items get no dialog. For a path, the track ID is looked up by exact path in
		// TracksTable; if no row matches, nothing is shown, and the cursor is closed either way.
		PlaylistItem item = (PlaylistItem) mAdapter.getItem(index);

		if (item instanceof PathPlaylistItem) {
			MusicDatabaseHelper dbHelper = MusicDatabaseHelper.getInstance(getActivity());
			final String query = "SELECT TrackID FROM TracksTable WHERE Path = ?";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(query,
			        new String[] { ((PathPlaylistItem) item).getPath() });

			DialogFragment optionsDialog;

			if (c.moveToFirst()) {
				// Only the found TrackID is passed; the other three arguments are zero.
				optionsDialog = MusicLibraryTrackOptionsDialogFragment.newInstance(
				        new long[] { c.getLong(0) }, // TrackID
				        0,
				        0,
				        (long) 0
				        );

				optionsDialog.show(getFragmentManager(), "OptionsDialog");
			}

			c.close();
		}
	}

	/**
	 * The adapter reads mHistory on every call rather than holding its own copy, so replacing
	 * mHistory in reloadData and calling notifyDataSetChanged is enough to refresh it. Item IDs
	 * are the row positions.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		private OnAccessoryButtonClickListener m_listener;

		public HistoryAdapter(Context ctx) {
			this.mContext = ctx;

			mInflater = LayoutInflater.from(ctx);
		}

		public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener) {
			m_listener = listener;
		}

		@Override
		public int getCount() {
			return mHistory.size();
		}

		@Override
		public Object getItem(int i) {
			return mHistory.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.cell_history, parent, false);
			} else {
				view = convertView;
			}

			// history entries are path based; the artwork is loaded
			// asynchronously with a placeholder shown meanwhile
			PlaylistItem item = mHistory.get(position);
			// Every row is treated as a path item; the path drives the artwork, the now-playing
			// check and, through the position, the options and delete actions.
			String path = ((PathPlaylistItem) item).getPath();

			DSAsyncImageView imageView = (DSAsyncImageView) view.findViewById(R.id.imageView);
			if (imageView.setAudioFileArtworkPathAsync(path)) {
				imageView.setImageResource(R.drawable.dummyalbumsmall);
			}

			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(item.getTitle());

			TextView subtitleView = (TextView) view.findViewById(R.id.subtitleTextView);
			subtitleView.setText(item.getArtist());

			// set the correct text coloring
			ImageView nowPlayingIndicator = (ImageView) view
			        .findViewById(R.id.nowPlayingIndicator);

			if (path.equals(MediaPlayerService.NP_Path)) {
				nowPlayingIndicator.setVisibility(View.VISIBLE);
				textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
			} else {
				nowPlayingIndicator.setVisibility(View.GONE);
				textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
			}

			// The position is captured at bind time and passed to the listener as both index and
			// id; deletes call reloadData, which notifies the adapter, so rows are bound again
			// with current positions.
			final int fPosition = position;
			ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);
			accessoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_listener != null) {
						m_listener.onAccessoryButtonClick(fPosition, fPosition);
					}
				}
			});
			ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal is by position, and the playlist is saved before reloadData fetches
					// it again through a new PlaylistManager.
					mHistory.remove(fPosition);
					mHistory.save();
					reloadData();
				}
			});

			return view;
		}
	}
}
