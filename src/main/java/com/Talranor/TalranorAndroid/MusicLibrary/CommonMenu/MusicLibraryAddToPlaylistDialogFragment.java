/*
 * Shows a title-less dialog that lists the saved playlists and adds a fixed set of track IDs to
 * the one the user picks, or to a new playlist named at a prompt. The IDs come from the arguments
 * bundle written by newInstance and read back in onCreate, so the fragment must be built through
 * newInstance. Both paths run addTracksToPlaylist, which resolves each ID in the music database,
 * appends the found tracks and saves once. Both then dismiss the dialog and show a toast built
 * from a template with placeholders.
 */
package com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MusicLibrary.OnAccessoryButtonClickListener;
import com.Talranor.TalranorAndroid.Playlist.PathPlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;

public class MusicLibraryAddToPlaylistDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Track IDs read from the "trackIDs" argument; both the pick-existing path and the create-new
     * path add exactly these.
     */
    private long[] mTrackIDs;
    private PlaylistsAdapter mAdapter;

    /**
     * Putting the IDs in the arguments bundle lets the framework restore them when it recreates
     * the fragment, and onCreate reads them back under the same key.
     */
    public static MusicLibraryAddToPlaylistDialogFragment newInstance(long[] trackIDs) {
        MusicLibraryAddToPlaylistDialogFragment f = new MusicLibraryAddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        args.putLongArray("trackIDs", trackIDs);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set through newInstance; a fragment built another way has no
        // "trackIDs" entry to read.
        mTrackIDs = getArguments().getLongArray("trackIDs");
        mAdapter = new PlaylistsAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_to_playlist, container, false);

        Button newPlaylistButton = (Button)view.findViewById(R.id.newButton);
        newPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlaylist();
            }
        });

        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);

        // Playlists are fetched each time the view is created, so the list shows the playlists
        // present when the dialog opens.
        reloadData();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list holds the adapter's array in order, so the clicked position indexes the chosen
        // playlist directly.
        Playlist p = (Playlist)mAdapter.getItem(position);
        addTracksToPlaylist(p, mTrackIDs);
        dismiss();

        String success = getResources().getString(R.string.playlist_add_success);
        // The count is the number of requested IDs, and one ID picks the singular word. For
        // example, 3 IDs added to "Road" fill "<num>" with "3", "<song>" with the plural string
        // and "<name>" with "Road".
        success = success.replace("<num>", Integer.toString(mTrackIDs.length));
        success = success.replace("<song>", mTrackIDs.length == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs));
        success = success.replace("<name>", p.getName());
        Toast.makeText(getActivity(), success, Toast.LENGTH_LONG).show();
    }

    public void reloadData() {
        PlaylistManager man = PlaylistManager.getDefaultInstance(getActivity());
        mAdapter.setPlaylists(man.getPlaylists());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before the dialog gets its content, so it is
        // set here, before onCreateView's layout is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * For each ID, joins the track with its album and artist rows. Because the joins are inner
     * joins, an ID with no track row, or whose album or artist row is missing, yields no row and
     * is skipped without notice. The playlist is saved once after the loop, even if nothing was
     * added.
     */
    private void addTracksToPlaylist(Playlist playlist, long[] trackIDs) {
        MusicDatabaseHelper helper = MusicDatabaseHelper.getInstance(getActivity());
        for (long id : trackIDs) {
            String rawQuery = "SELECT tTbl.Path, tTbl.Title, alTbl.AlbumName, arTbl.ArtistName " +
                    "FROM TracksTable AS tTbl " +
                    "INNER JOIN AlbumsTable AS alTbl ON tTbl.AlbumID = alTbl.AlbumID " +
                    "INNER JOIN ArtistsTable AS arTbl ON tTbl.ArtistID = arTbl.ArtistID " +
                    "WHERE tTbl.TrackID = ?";
            // The ID is bound as a query argument rather than concatenated into the SQL.
            Cursor result = helper.getReadableDatabase().rawQuery(rawQuery, new String[] {Long.toString(id)});
            if (result.moveToFirst()) {
                // Columns are read by index in the SELECT order: path, title, album name, artist
                // name.
                playlist.add(new PathPlaylistItem(result.getString(0), result.getString(1), result.getString(2), result.getString(3)));
            }
            // Closing each cursor inside the loop keeps one open cursor at a time, however many
            // IDs there are.
            result.close();
        }
        playlist.save();
    }

    /**
     * Opens a name prompt prefilled with the default playlist name. Cancel leaves the list dialog
     * open. OK with an empty name shows the invalid-name toast and also leaves it open.
     */
    private void createPlaylist() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.enter_playlist_name);

// Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setText(R.string.my_playlist);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String playlistName = input.getText().toString();
                if (playlistName.length() > 0) {
                    PlaylistManager man = PlaylistManager.getDefaultInstance(getActivity());
                    Playlist p = man.addPlaylist(playlistName);
                    // A null playlist means the name could not be used; nothing is added.
                    if (p == null) {
                        Toast.makeText(getActivity(), R.string.invalid_playlist_name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    addTracksToPlaylist(p, mTrackIDs);
                    dismiss();

                    String success = getResources().getString(R.string.playlist_add_success);
                    success = success.replace("<num>", Integer.toString(mTrackIDs.length));
                    success = success.replace("<song>", mTrackIDs.length == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs));
                    // The message uses the typed text, not a name read back from the playlist as
                    // the pick-existing path does.
                    success = success.replace("<name>", playlistName);
                    Toast.makeText(getActivity(), success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_playlist_name, Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Read-only adapter over a playlist array. A null array is treated as empty, and item IDs are
     * simply positions.
     */
    private class PlaylistsAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private Playlist[] mPlaylists;
        /**
         * Stored by the setter; nothing in this adapter reads it.
         */
        private OnAccessoryButtonClickListener mAccessoryListener;

        public PlaylistsAdapter(Context ctx) {
            super();
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener) {
            mAccessoryListener = listener;
        }

        public void setPlaylists(Playlist[] playlists) {
            mPlaylists = playlists;
            // Setting the array already notifies the list, so callers see the new rows without a
            // separate call.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPlaylists != null ? mPlaylists.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mPlaylists != null ? mPlaylists[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is; only its text is replaced below.
            if (view == null)
                view = mInflater.inflate(R.layout.cell_dialog_text, parent, false);

            Playlist p = mPlaylists[position];

            TextView textView = (TextView)view.findViewById(R.id.textView);
            textView.setText(p.getName());

            return view;
        }
    }
}
