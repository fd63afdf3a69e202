/*
 * Shows the library's artists in a list fed by a cursor loader in artist mode, optionally narrowed
 * by a search string. Loader 0 is restarted when the fragment becomes visible, resumes while
 * visible, gets a media-scanner broadcast while visible, or the search changes, so the list
 * follows the database. Tapping a row pushes the artist details fragment for that artist's id. A
 * long press or the accessory callback opens the track options dialog for the artist. A
 * now-playing change only rebinds the rows and does not reload them.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

// Shows a list of all the artists in the library...

public class MusicLibraryArtistsFragment extends TalranorAndroidBaseSupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{
    // Members
    private MusicLibraryArtistsCursorAdapter mAdapter;
    /**
     * Null means no filter; setSearchString turns an empty string into null, so the unfiltered
     * loader constructor is chosen.
     */
    private String mSearch = null;

    /**
     * Registered only between onStart and onStop. Pages that are hidden skip the reload and pick
     * up changes through setUserVisibleHint when shown.
     */
    private BroadcastReceiver mDatabaseUpdateBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Database has updated! Is this fragment visible?
            if(getUserVisibleHint())
            {
                // This fragment is visible to the user
                if(isAdded())
                {
                    getLoaderManager().restartLoader(0, null, MusicLibraryArtistsFragment.this);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate view
        View v = inflater.inflate(R.layout.fragment_listview, container, false);

        // Set list view data using adapter
        ListView listView = (ListView) v;

        // Starts with no cursor; rows appear once onLoadFinished swaps in the loader's result.
        mAdapter = new MusicLibraryArtistsCursorAdapter(getActivity(), null);
        listView.setAdapter(mAdapter);

        // Set listener
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        mAdapter.setOnAccessoryButtonCLickListener(this);

        // Start the loader
        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser)
        {
            // The visibility hint can arrive before the fragment is attached, when
            // getLoaderManager cannot be used, so the restart is skipped then.
            if(isAdded())
            {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Put some receivers
        IntentFilter databaseServiceFilter = new IntentFilter(MediaScannerService.BROADCAST_ACTION);
        // Paired with the unregister in onStop, so each registration is matched once per start and
        // stop cycle.
        getActivity().registerReceiver(mDatabaseUpdateBroadcastReceiver, databaseServiceFilter);

        // Update!
        if(mAdapter != null)
        {
            // Rebinding refreshes the now-playing highlight, which may have changed while the
            // fragment was stopped.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        getActivity().unregisterReceiver(mDatabaseUpdateBroadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(getUserVisibleHint())
        {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onMediaPlayerChangedSong()
    {
        super.onMediaPlayerChangedSong();

        // The adapter's bindView compares each row's _id with MediaPlayerService.NP_ArtistID, so
        // rebinding is enough to move the highlight.
        mAdapter.notifyDataSetChanged();
    }

    public String getSearchString()
    {
        return mSearch;
    }

    public void setSearchString(String newVal)
    {
        if(newVal == null || newVal.length() == 0)
            mSearch = null;
        else
            mSearch = newVal;

        // The value is kept even when the fragment is detached, because onCreateLoader reads
        // mSearch whenever a loader is next created.
        if(!isAdded())
        {
            return;
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The search is read only when the loader is created, which is why every change restarts
        // the loader instead of reusing it.
        if(mSearch == null)
        {
            return new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ARTISTS);
        }
        return new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ARTISTS, mSearch);
    }

    /**
     * swapCursor leaves the old cursor open; the loader owns it and closes it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Switch Cursor
        mAdapter.swapCursor(data);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Reset Cursor
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id)
    {
        // Display a fragment showing all the albums / details pertaining to this artist ...

        // Manually populate this fragment using the ID correlating to the ArtistID.
        Fragment fragment = new MusicLibraryArtistDetailsFragment();

        // Set Arguments
        Bundle args = new Bundle();
        // For a CursorAdapter, the id is the row's _id column, which here is the artist id.
        args.putLong(MusicLibraryArtistDetailsFragment.EXTRA_ARTIST_ID, id);

        fragment.setArguments(args);

        // Push
        nss_pushFragment(fragment);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> view, View v, int position, long id)
    {
        // Initialize DialogFragment w/ artistID
        DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(null, id, -1, -1);

        // Show fragment
        fragment.show(getFragmentManager(), "OptionsDialog");

        // Returning true consumes the press, so no click follows the long press.
        return true;
    }

    @Override
    public void onAccessoryButtonClick(int position, long id)
    {
        // ArtistID correlating to position

        // Initialize DialogFragment w/ artistID
        DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(null, id, -1, -1);

        // Show fragment
        fragment.show(getFragmentManager(), "OptionsDialog");
    }
}
