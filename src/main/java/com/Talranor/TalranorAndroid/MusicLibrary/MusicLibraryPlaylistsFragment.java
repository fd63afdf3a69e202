/*
 * Lists the playlists held by the default PlaylistManager and lets the user create, open and
 * delete them. refresh copies the manager's current array into the inner adapter. It runs when the
 * view is created, when the fragment becomes visible, and after each add or remove. The plus
 * button swaps in an inline name editor. Its OK button adds a playlist only if the name is
 * non-empty and unused, and it always closes the editor. Tapping a non-empty playlist pushes a
 * tracks fragment onto the navigation stack, and the accessory button offers a single delete
 * option.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;

public class MusicLibraryPlaylistsFragment extends TalranorAndroidBaseSupportFragment implements AdapterView.OnItemClickListener, OnAccessoryButtonClickListener
{
	/**
	 * Assigned in onCreateView, so it is null until the view has been created.
	 */
	private MusicLibraryPlaylistsAdapter mAdapter;
	/**
	 * The plus button shows while browsing. The name field and the OK and Cancel buttons show only
	 * while creating, and createPlaylist and cancelEditing swap the two sets.
	 */
	private ImageButton mPlusButton, mOkButton, mCancelButton;
	private EditText mPlaylistNameEditText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_music_library_playlists, container, false);

		// Instantiate the playlists view.
		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		mAdapter = new MusicLibraryPlaylistsAdapter(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mAdapter.setOnAccessoryButtonCLickListener(this);

		// Ref the UI components.
		mPlusButton = (ImageButton) rootView.findViewById(R.id.plusButton);
		mPlaylistNameEditText = (EditText) rootView.findViewById(R.id.playlistNameEditText);
		mOkButton = (ImageButton) rootView.findViewById(R.id.okButton);
		mCancelButton = (ImageButton) rootView.findViewById(R.id.cancelButton);

		// Configure the UI action buttons.
		mPlusButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				createPlaylist();
			}
		});

		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String playlistName = mPlaylistNameEditText.getText().toString();

				if (playlistName.length() > 0)
				{
					PlaylistManager man = PlaylistManager.getDefaultInstance(getActivity());
					// A name that already exists shows the playlist_exists toast and leaves the
					// manager unchanged.
					if (man.getPlaylistWithName(playlistName) == null)
					{
						man.addPlaylist(playlistName);
						refresh();
					}
					else
						Toast.makeText(getActivity(), R.string.playlist_exists, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getActivity(), R.string.invalid_playlist_name, Toast.LENGTH_LONG).show();

				// Runs on every outcome, so the editor also closes after a rejected name. Opening
				// it again resets the text to the default name.
				cancelEditing();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				cancelEditing();
			}
		});

		refresh();

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Visibility hints can arrive before the fragment is attached. At that point getActivity
		// and the adapter are not usable, so refresh runs only once the fragment is added.
		if (isVisibleToUser && isAdded())
			refresh();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Redraws the rows so the now-playing highlight matches the player after the fragment was
		// stopped. The null check covers a view that was never created.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMediaPlayerChangedSong()
	{
		super.onMediaPlayerChangedSong();
		// A song change can change which row's id equals NP_ListID, so every row is rebound.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refresh()
	{
		PlaylistManager man = PlaylistManager.getDefaultInstance(getActivity());
		// setPlaylists replaces the whole array, so list positions index into the manager's latest
		// snapshot.
		mAdapter.setPlaylists(man.getPlaylists());
		mAdapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The id passed in is the row position, because the inner adapter's getItemId returns it.
		// For example, the third row puts 2 in EXTRA_PLAYLIST_ID.
		final Playlist p = (Playlist) mAdapter.getItem(position);
		// An empty playlist opens nothing, and only a size above zero pushes the tracks fragment.
		if (p.size() > 0)
		{
			// Create a new MusicLibraryPlaylistTracksFragment to show the tracks in the selected playlist.
			Fragment f = new MusicLibraryPlaylistTracksFragment(p);
			Bundle args = new Bundle();
			args.putString(MusicLibraryPlaylistTracksFragment.EXTRA_PLAYLIST_NAME, p.getName());
			args.putLong(MusicLibraryPlaylistTracksFragment.EXTRA_PLAYLIST_ID, id);
			f.setArguments(args);
			nss_pushFragment(f);
		}
	}

	// Called After An OnAccessoryButtonClickListener Is Fired.
	public void onAccessoryButtonClick(int position, long id)
	{
		final Playlist p = (Playlist) mAdapter.getItem(position);
		// The name is captured now because deletion happens later, when the option is chosen, and
		// the manager removes playlists by name.
		final String fPlaylistName = p.getName();

		// Create and show the popup menu.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog);
		String[] options = { getResources().getString(R.string.delete_playlist) };
		// options has one entry, so any choice in the dialog deletes the playlist and then
		// refreshes the list.
		builder.setItems(options, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PlaylistManager man = PlaylistManager.getDefaultInstance(getActivity());
				man.removePlaylist(fPlaylistName);
				refresh();
			}
		});
		builder.show();
	}

	// Cancel the create playlist UI.
	private void cancelEditing()
	{
		mPlusButton.setVisibility(View.VISIBLE);
		mPlaylistNameEditText.setVisibility(View.GONE);
		mOkButton.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);

		// Hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the editor's window token to close the keyboard that createPlaylist requested.
		imm.hideSoftInputFromWindow(mPlaylistNameEditText.getWindowToken(), 0);
	}

	// Change activity from viewing the playlists to creating a new playlist.
	private void createPlaylist()
	{
		mPlusButton.setVisibility(View.GONE);
		mPlaylistNameEditText.setVisibility(View.VISIBLE);
		// Pre-fills the default name each time the editor opens.
		mPlaylistNameEditText.setText(R.string.my_playlist);
		mPlaylistNameEditText.setTextColor(getResources().getColor(R.color.color_text));
		// Posting defers focus and the keyboard request until after this visibility change has
		// been processed, so the field is shown before it takes focus.
		mPlaylistNameEditText.post(new Runnable()
		{
			public void run()
			{
				mPlaylistNameEditText.requestFocus();

				// Popup the soft keyboard.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mPlaylistNameEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		mOkButton.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);
	}

	// Basic ListView adapter.
	private class MusicLibraryPlaylistsAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;
		private OnAccessoryButtonClickListener mAccessoryListener;
		/**
		 * Null until setPlaylists is called. getCount then reports 0, so the list requests no
		 * rows.
		 */
		private Playlist[] mPlaylists;

		// Constructor.
		public MusicLibraryPlaylistsAdapter(Context ctx)
		{
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
		}

		// Sets the OnAccessoryButtonClickListener.
		public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener)
		{
			mAccessoryListener = listener;
		}

		// Sets the playlists displayed in the adapter.
		public void setPlaylists(Playlist[] playlists)
		{
			mPlaylists = playlists;
			notifyDataSetChanged();
		}

		// Implements BaseAdapter.getCount()
		public int getCount()
		{
			return (mPlaylists != null) ? mPlaylists.length : 0;
		}

		// Implements BaseAdapter.getItem().
		public Object getItem(int position)
		{
			// position must be within the array. When the array is null the result is null.
			return (mPlaylists != null) ? mPlaylists[position] : null;
		}

		// Implements BaseAdapter.getItemId().
		public long getItemId(int position)
		{
			// Row ids are plain positions, which is the id onItemClick receives.
			return position;
		}

		// Implements BaseAdapter.getView().
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			// Reuses the recycled cell when one is given, and otherwise inflates the same artist
			// cell layout.
			if (convertView == null)
				view = mInflater.inflate(R.layout.cell_artist, parent, false);
			else
				view = convertView;

			// Configure the cell.
			Playlist p = mPlaylists[position];
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.ic_playlist);

			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(p.getName());

			TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
			int nSongs = p.size();
			subtitleTextView.setText(new StringBuilder(Integer.toString(nSongs)).append(" ").append(mContext.getResources().getString((nSongs == 1) ? R.string.string_song : R.string.string_songs)).toString());

			ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);
			// This id is the playlist name's hashCode widened to long. It is what the accessory
			// listener receives and what is compared against NP_ListID, unlike the positional id
			// from getItemId.
			final long id = p.getName().hashCode();
			final int fPosition = position;
			accessoryButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mAccessoryListener != null)
						mAccessoryListener.onAccessoryButtonClick(fPosition, id);
				}
			});

			// Check if we need to highlight the cell.
			ImageView nowPlayingIndicator = (ImageView) view.findViewById(R.id.nowPlayingIndicator);
			// Both branches reset the indicator and the color, because a recycled cell keeps the
			// state of its previous playlist.
			if (MediaPlayerService.NP_ListID == id)
			{
				nowPlayingIndicator.setVisibility(View.VISIBLE);
				textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
			}
			else
			{
				nowPlayingIndicator.setVisibility(View.GONE);
				textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
			}

			return view;
		}
	}
}
