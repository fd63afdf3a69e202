/*
 * Lists one folder, from the path argument or the storage root when there is none, as sub-folders
 * then playable files, each group sorted by name without regard to case. Hidden entries, whose
 * names start with a dot, are left out. List positions run through mFolders first and then through
 * mFiles, and both the adapter and the click handler map a position that way. A folder tap pushes
 * a new instance for that path; a file tap replaces the play queue with the folder's files and
 * starts at the tapped one.
 */
package com.Talranor.FolderPlay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.Services.MediaScannerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The Folders tab: lists a folder of the device storage, sub-folders first, then its playable
 * files. A tapped folder is pushed onto the tab's stack; a tapped file plays the folder's files
 * from that one.
 */
public class FolderPlayFragment extends TalranorAndroidBaseSupportFragment implements AdapterView.OnItemClickListener
{
	public static final String EXTRA_FOLDER_PATH = "EXTRA_FOLDER_PATH";

	/**
	 * Read anew on each onCreateView, together with both lists.
	 */
	private File mFolder;
	private final ArrayList<File> mFolders = new ArrayList<File>();
	private final ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String path = getArguments() != null ? getArguments().getString(EXTRA_FOLDER_PATH) : null;
		mFolder = (path != null) ? new File(path) : Environment.getExternalStorageDirectory();
		readFolder();

		View rootView;
		ListView listView;
		// Only the root has no path argument.
		if (path == null)
		{
			// The storage root is the bottom of the stack, so it has no way back.
			rootView = inflater.inflate(R.layout.fragment_listview, container, false);
			listView = (ListView) rootView;
		}
		else
		{
			rootView = inflater.inflate(R.layout.fragment_music_library_tracklist, container, false);
			listView = (ListView) rootView.findViewById(R.id.listView);
			rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					nss_popFragment();
				}
			});
			((TextView) rootView.findViewById(R.id.textView)).setText(mFolder.getName());
			((TextView) rootView.findViewById(R.id.subtitleTextView)).setText(mFolder.getAbsolutePath());
		}

		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(this);
		return rootView;
	}

	private void readFolder()
	{
		mFolders.clear();
		mFiles.clear();
		// null when the folder cannot be read or is not a directory; the list then stays empty.
		File[] children = mFolder.listFiles();
		if (children == null)
			return;

		// Sorting before the split leaves folders and files each in name order.
		Arrays.sort(children, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File child : children)
		{
			if (child.getName().startsWith("."))
				continue;
			if (child.isDirectory())
				mFolders.add(child);
			else if (MediaScannerService.isPlayable(child))
				mFiles.add(child);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position < mFolders.size())
		{
			FolderPlayFragment fragment = new FolderPlayFragment();
			Bundle args = new Bundle();
			args.putString(EXTRA_FOLDER_PATH, mFolders.get(position).getAbsolutePath());
			fragment.setArguments(args);
			nss_pushFragment(fragment);
			return;
		}

		// The queue holds every file of this folder, not only the tapped one.
		String[] paths = new String[mFiles.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = mFiles.get(i).getAbsolutePath();

		Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), paths);
		// Turns a list position into a file index: with 2 folders, position 3 is mFiles index 1,
		// the second file.
		intent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, position - mFolders.size());
		getActivity().startService(intent);

		startActivity(new Intent(getActivity(), NowPlayingActivity.class));
	}

	private class FolderAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Folders take positions 0 to mFolders.size() - 1; files follow.
			return mFolders.size() + mFiles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position < mFolders.size() ? mFolders.get(position) : mFiles.get(position - mFolders.size());
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id; onItemClick works from the position alone.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = (convertView != null) ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.cell_track, parent, false);
			((TextView) view.findViewById(R.id.textView)).setText(((File) getItem(position)).getName());
			// A recycled cell_track row is reset each time, so no subtitle or accessory button
			// shows.
			view.findViewById(R.id.subtitleTextView).setVisibility(View.GONE);
			view.findViewById(R.id.accessoryButton).setVisibility(View.GONE);
			return view;
		}
	}
}
