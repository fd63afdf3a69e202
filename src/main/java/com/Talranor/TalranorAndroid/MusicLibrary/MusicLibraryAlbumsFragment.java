/*
 * Backs the album list with loader 0 in album mode, with the search string when there is one. A
 * tap pushes the album's tracks onto the tab's stack; a long press or the row's accessory button
 * opens the options dialog for that album. The adapter is rebound whenever the fragment starts and
 * whenever the player changes song, so each row's now-playing state stays right.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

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

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

// Shows a list of all the albums in the library...

public class MusicLibraryAlbumsFragment extends TalranorAndroidBaseSupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAccessoryButtonClickListener
{
    // Members
    private MusicLibraryAlbumsCursorAdapter mAdapter;
    /**
     * null means no search; read by onCreateLoader.
     */
    private String mSearch = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_listview, container, false);

        mAdapter = new MusicLibraryAlbumsCursorAdapter(getActivity(), null);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Accessory taps come back through onAccessoryButtonClick, as long presses do.
        mAdapter.setOnAccessoryButtonCLickListener(this);

        // The loader reads the albums again when a scan ends.
        getLoaderManager().initLoader(0, null, this);

        return listView;
    }

    @Override
    public void onStart()
    {
        // Song changes are heard only while started, so rows are rebound here in case one was
        // missed.
        super.onStart();

        if(mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaPlayerChangedSong()
    {
        super.onMediaPlayerChangedSong();

        // Rebinding rows moves the now-playing indicator to the new album.
        mAdapter.notifyDataSetChanged();
    }

    public String getSearchString()
    {
        return mSearch;
    }

    public void setSearchString(String newVal)
    {
        // An empty string is treated the same as no search.
        if(newVal == null || newVal.length() == 0)
            mSearch = null;
        else
            mSearch = newVal;

        // The loader manager needs an attached fragment; before that, onCreateView's initLoader
        // picks up the new value.
        if(isAdded())
        {
            // Restarting builds a new loader through onCreateLoader with the current mSearch.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if(mSearch == null)
        {
            return new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ALBUMS);
        }
        return new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ALBUMS, mSearch);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor leaves the old cursor open; the loader closes it after delivering the new
        // one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Lets go of the cursor that the loader closes on reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id)
    {
        // Show the tracks of the tapped album in this tab's stack.
        Fragment fragment = new MusicLibraryAlbumTracksFragment();

        Bundle args = new Bundle();
        // The row id is the loader's _id column, which is the AlbumID.
        args.putLong(MusicLibraryAlbumTracksFragment.EXTRA_ALBUM_ID, id);
        fragment.setArguments(args);

        nss_pushFragment(fragment);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> view, View v, int position, long id)
    {
        onAccessoryButtonClick(position, id);
        // Consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onAccessoryButtonClick(int position, long id)
    {
        // Only the album id is passed; the other arguments are null and -1.
        DialogFragment fragment = MusicLibraryTrackOptionsDialogFragment.newInstance(null, -1, id, -1);
        fragment.show(getFragmentManager(), "OptionsDialog");
    }
}
