/*
 * Shows the items of one Playlist object in a single-section list under a header with its name and
 * song count, with the same browse and edit modes. The playlist comes from the constructor or, in
 * onCreate, is looked up by name from the fragment arguments through PlaylistManager. Each edit
 * changes mPlaylist, saves it, and calls reloadData. reloadData loads the playlist again, rebinds
 * the header, reapplies the mode's listeners and refreshes the rows, and it pops the fragment once
 * the playlist is empty. A tap replaces the play queue with the playlist's paths and tags it with
 * the name's hashCode. The adapter compares that tag and the playing path with
 * MediaPlayerService's NP_ fields to mark the playing row.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.CategoryAdapter.CategoryAdapter;
import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.Playlist.PathPlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;

import java.util.ArrayList;

public class MusicLibraryPlaylistTracksFragment extends TalranorAndroidBaseSupportFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private CategoryAdapter mAdapter;
	/**
	 * Shared by the adapter and every handler, all of which assume it is non-null once onCreate
	 * has run.
	 */
	private Playlist mPlaylist;
	private ListView mListView;
	private TextView mTitleView;
	private TextView mSubtitleView;
	private boolean mIsEditing = false;
		
	/**
	 * Leaves the playlist null; onCreate then looks it up from the EXTRA_PLAYLIST_NAME argument.
	 */
	public MusicLibraryPlaylistTracksFragment()
	{
		mPlaylist = null;
	}
	
	public MusicLibraryPlaylistTracksFragment(Playlist p)
	{
		mPlaylist = p;
	} 
	
	private class PlaylistTracksCategoryAdapter extends CategoryAdapter
	{
		public PlaylistTracksCategoryAdapter(Context c)
		{
			super(c);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Row ids are plain positions.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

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
			return mPlaylist.size();
		}

		@Override
		public View getHeaderInSection(LayoutInflater inflater, int section)
		{
			return new View(this.getContext());
		}

		@Override
		public View getViewForSectionAndPosition(LayoutInflater inflater, int section, final int position)
		{
			// With one section, position indexes straight into the playlist.
			PlaylistItem item = mPlaylist.get(position);
			
			View view;
			DSAsyncImageView imageView;
			TextView textView;
			TextView subtitleView;
			ImageView nowPlayingIndicator;
			
			if(mIsEditing)
			{
				view = inflater.inflate(R.layout.cell_track_edit, null, false);
				imageView = (DSAsyncImageView)view.findViewById(R.id.imageView);
				textView = (TextView)view.findViewById(R.id.textView);
				subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
				nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
				
				// Captured so the move button's touch handler can hand the whole row to the drag
				// session.
				final View cell = view;
				
				ImageButton moveButton = (ImageButton)view.findViewById(R.id.moveButton);
				moveButton.setOnTouchListener(new View.OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// The drag starts on press-down; returning true consumes every touch on
						// the move button.
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							mAdapter.startDragSessionForCell(cell);
						}
						
						return true;
					}
				});
				
				ImageButton deleteButton = (ImageButton)view.findViewById(R.id.deleteButton);
				
				// The index is fixed when the row is bound; reloadData rebinds all rows after each
				// delete, so later rows get their shifted indices.
				final int fPlaylistPosition = position;
				
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPlaylist.remove(fPlaylistPosition);
						// Saving comes before reloadData, which calls load on the playlist and
						// rebuilds the rows from it.
						mPlaylist.save();
						reloadData();
					}
				});
			}
			else
			{
				view = inflater.inflate(R.layout.cell_track, null, false);
				imageView = (DSAsyncImageView)view.findViewById(R.id.imageView);
				textView = (TextView)view.findViewById(R.id.textView);
				subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
				nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
				
				ImageButton accessoryButton = (ImageButton)view.findViewById(R.id.accessoryButton);
				accessoryButton.setVisibility(View.GONE);
			}
			
			// The cast requires every item to be a PathPlaylistItem.
			String path = ((PathPlaylistItem)item).getPath();
			// When the async artwork call returns true, the placeholder image is shown.
			if(imageView.setAudioFileArtworkPathAsync(path))
			{
				imageView.setImageResource(R.drawable.dummyalbumsmall);
			}
			
			textView.setText(item.getTitle());
			subtitleView.setText(item.getArtist());

			// A row counts as playing only when the queue was started from this playlist (name
			// hashCode, as onItemClick sends it) and its path equals the playing path.
			if(MediaPlayerService.NP_ListID == mPlaylist.getName().hashCode() && path.equals(MediaPlayerService.NP_Path))
			{
				nowPlayingIndicator.setVisibility(View.VISIBLE);
				textView.setTextColor(getActivity().getResources().getColor(R.color.color_text_highlight));
			}
			else
			{
				nowPlayingIndicator.setVisibility(View.GONE);
				textView.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			}
			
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
			// Moving down: in [A,B,C,D,E], from 1 to 4 removes B to give [A,C,D,E], toPosition
			// drops to 3, and inserting yields [A,C,D,B,E]; moving up, say from 3 to 0, needs no
			// adjustment.
			PlaylistItem item = mPlaylist.get(fromPosition);
			mPlaylist.remove(fromPosition);

			// move below requires we remove first, yes the two lines above cannot be consolidated
			if(toPosition > fromPosition)
			{
				--toPosition;
			}

			mPlaylist.insert(toPosition, item);
			
			mPlaylist.save();
			reloadData();
		}

		@Override
		public void didClickViewForSectionAndPosition(int section, int position, View view)	{}
	}
	
	public static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
	public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
	
	private static final int MENU_EDIT = 1;
	private static final int MENU_FINISH_EDITING = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The lookup by name runs only when no playlist came through the constructor.
		if(mPlaylist == null && this.getArguments().containsKey(MusicLibraryPlaylistTracksFragment.EXTRA_PLAYLIST_NAME))
		{
			PlaylistManager man = PlaylistManager.getDefaultInstance(this.getActivity());
			mPlaylist = man.getPlaylistWithName(this.getArguments().getString(MusicLibraryPlaylistTracksFragment.EXTRA_PLAYLIST_NAME));
		}

		// Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_music_library_playlist_tracks, container, false);
		
		mAdapter = new PlaylistTracksCategoryAdapter(this.getActivity());

		mListView = (ListView)rootView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this); // Listening for item clicks in this case.
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		
		ImageButton backButton = (ImageButton)rootView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nss_popFragment();
			}
		});
		
		mTitleView = (TextView)rootView.findViewById(R.id.textView);
		mSubtitleView = (TextView)rootView.findViewById(R.id.subtitleTextView);
		
		// Fills the header as soon as the views exist, before onStart reloads.
		this.bindHeader();

		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// mAdapter is null until onCreateView; after that the playlist is reloaded each time the
		// fragment starts.
		if(mAdapter != null)
		{
			this.reloadData();
		}
	}
	
	@Override
	public void onMediaPlayerChangedSong()
	{
		super.onMediaPlayerChangedSong();
		
		// Rebinds rows so the now-playing mark follows the new song.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// Only the current mode's item is added; the findItem check prevents duplicates.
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
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		// Setting the flag before updateEditingState and rebinding keeps both in the new mode;
		// invalidating the menu then swaps the offered item.
		if(item.getItemId() == MENU_FINISH_EDITING)
		{
			mIsEditing = false;
			this.updateEditingState();
			
			mAdapter.notifyDataSetChanged();
			
			this.getActivity().invalidateOptionsMenu();
		}
		else if(item.getItemId() == MENU_EDIT)
		{
			mIsEditing = true;
			this.updateEditingState();

			mAdapter.notifyDataSetChanged();
			
			this.getActivity().invalidateOptionsMenu();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private void reloadData()
	{
		// Reads the saved playlist back before the header and rows are rebuilt from it.
		mPlaylist.load();
		
		if(mPlaylist.size() > 0)
		{
			this.bindHeader();
		}
		else
		{
			// playlist is empty, close it
			this.nss_popFragment();
		}
		
		this.updateEditingState();

		mAdapter.notifyDataSetChanged();
	}
	
	private void bindHeader()
	{
		if(mPlaylist.size() > 0)
		{
			mTitleView.setText(mPlaylist.getName());
			
			int songCount = mPlaylist.size();
			mSubtitleView.setText(Long.toString(songCount) + (songCount == 1 ? " Song" : " Songs"));
		}
	}
	
	private void updateEditingState()
	{
		// Edit mode attaches drag-and-drop to the list.
		if(mIsEditing)
		{
			mAdapter.enableDragAndDropForListView(mListView);
		}
		else
		{
			// Passing null turns drag-and-drop off, and the long-click listener is removed, so
			// long presses do nothing in browse mode.
			mAdapter.enableDragAndDropForListView(null);
			mListView.setOnDragListener(null);
			mListView.setOnItemClickListener(this); // Listening for item clicks in this case.
			mListView.setOnItemLongClickListener(null);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return false;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{		
		int[] path = mAdapter.getIndexPathFromPosition(position);
		
		if(path[1] >= 0)
		{
			// Only path items are queued; path[1] matches a queue index when every item is a
			// PathPlaylistItem, as the adapter's cast already requires.
			ArrayList<String> paths = new ArrayList<String>();
			
			for(int i=0; i<mPlaylist.size(); i++)
			{
				PlaylistItem item = mPlaylist.get(i);
				
				if(item instanceof PathPlaylistItem)
				{
					paths.add(((PathPlaylistItem)item).getPath());
				}
			}
			
			Intent intent = MediaPlayerService.getReplacePlayQueueIntent(this.getActivity(), paths.toArray(new String[0]));
			intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, path[1]);
			// The adapter compares this list ID, the name's hashCode widened to long, with
			// NP_ListID to mark the playing row.
			intent.putExtra(MediaPlayerService.EXTRA_LIST_ID, (long)mPlaylist.getName().hashCode());
			
			this.getActivity().startService(intent);
			
			Intent nowPlayingIntent = new Intent(this.getActivity(), NowPlayingActivity.class);
			this.getActivity().startActivity(nowPlayingIntent);
		}
	}
}
