/*
 * Shows a dialog of play, queue and playlist actions for a set of tracks, given either as file
 * paths or as track IDs plus artist, album or playlist IDs. When the view is created it fills the
 * title and artwork from the music database. When only an artist, album or playlist ID is given,
 * it first resolves the track IDs asynchronously (artist utilities or a cursor loader) and then
 * loads the artwork. It stays bound to MediaPlayerService from onStart to onStop: the queue
 * buttons ignore taps until the service is connected, and button visibility is rechecked when the
 * connection arrives. Track IDs are turned into file paths only when a queue button is tapped,
 * through getTrackPaths.
 */
package com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MusicLibrary.MusicLibraryArtistTracksUtilities;
import com.Talranor.TalranorAndroid.MusicLibrary.MusicLibraryCursorLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MusicLibraryTrackOptionsDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * The loader ID passed to initLoader comes back as the mode argument of onCreateLoader, which
     * picks album or playlist tracks from it.
     */
    private static final int LOADER_MODE_ALBUM = 0;
    private static final int LOADER_MODE_PLAYLIST = 1;
    
    Button mPlayNowButton;
    Button mPlayNextButton;
    Button mAddToPlayqueueButton;
    Button mReplacePlayqueueButton;
    Button mPlaylistButton;
    Button mDeletePlaylistButton;
    
    /**
     * Set only by the path-based newInstance; when non-empty, getTrackPaths returns it directly
     * instead of querying the database.
     */
    private String[] mTrackPaths;
    /**
     * Comes from the arguments, or is replaced wholesale once the artist query or the loader
     * finishes; it is then read by artwork loading, path lookup and the playlist button.
     */
    private long[] mTrackIDs = null;
    private ProgressDialog mProgressDialog;
    /**
     * Bundle.getLong returns 0 for a missing key, so path-based instances have all three IDs at 0
     * and fail every "> 0" check below.
     */
    private long mPlaylistID;
    private long mAlbumID;
    private long mArtistID;
    
    private MusicLibraryArtistTracksUtilities mArtistUtilities;
    private MediaImageCache mCache;
    
    private MediaPlayerService mPlayerService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; every queue button checks it
     * before touching mPlayerService.
     */
    private boolean mBound = false;
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.MediaPlayerServiceBinder binder = (MediaPlayerService.MediaPlayerServiceBinder) service;
            mPlayerService = binder.getPlayerService();
            mBound = true;
            // The connection arrives asynchronously after onStart, when the buttons may already be
            // on screen, so visibility is recomputed here with the service's queue state.
            updateButtonVisibility();
        }
    };
    
    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs travel
     * in the arguments Bundle set by newInstance.
     */
    public MusicLibraryTrackOptionsDialogFragment() {
    }
    
    /**
     * Stores only "trackPaths"; the title then comes from the file name, and no artwork or
     * ID-based loading happens.
     */
    public static MusicLibraryTrackOptionsDialogFragment newInstance(String[] Paths) {
        MusicLibraryTrackOptionsDialogFragment f = new MusicLibraryTrackOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putStringArray("trackPaths", Paths);
        f.setArguments(args);
        return f;
    }
    
    /**
     * A caller fills in only the IDs it has; a non-positive artist, album or playlist ID is
     * treated as absent by the checks in onCreateView and loadTitle.
     */
    public static MusicLibraryTrackOptionsDialogFragment newInstance(long[] trackIDs, long artistID, long albumID, long playlistID) {
        MusicLibraryTrackOptionsDialogFragment f = new MusicLibraryTrackOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putLongArray("trackIDs", trackIDs);
        args.putLong("artistID", artistID);
        args.putLong("albumID", albumID);
        args.putLong("playlistID", playlistID);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrackPaths = getArguments().getStringArray("trackPaths");
        mTrackIDs = getArguments().getLongArray("trackIDs");
        mArtistID = getArguments().getLong("artistID");
        mAlbumID = getArguments().getLong("albumID");
        mPlaylistID = getArguments().getLong("playlistID");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cache must exist before loadArtwork runs, either below or later in a query callback.
        mCache = new MediaImageCache(getActivity());
        View view = inflater.inflate(R.layout.fragment_track_options, container, false);
        bindView(view);
        loadTitle(view);
        // Preference order is explicit track IDs, then artist, album, playlist. Only the first
        // branch loads artwork now; the other branches load it once their tracks are known.
        if (mTrackIDs != null && mTrackIDs.length != 0) {
            loadArtwork(view);
        } else if (mArtistID > 0) {
            loadArtistTracks();
        } else if (mAlbumID > 0) {
            getLoaderManager().initLoader(LOADER_MODE_ALBUM, null, this);
        } else if (mPlaylistID > 0) {
            getLoaderManager().initLoader(LOADER_MODE_PLAYLIST, null, this);
        }
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window title is dropped because the layout's own textView shows the title, filled by
        // loadTitle.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; each bind here is paired with
        // the unbind in onStop.
        getActivity().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unbindService(mPlayerServiceConnection);
    }
    
    /**
     * The main text gets a track title, an artist, album or playlist name, a file name or a count.
     * The detail line gets "Artist - Album" only when an album row is found.
     */
    public void loadTitle(View rootView) {
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        TextView detailTextView = (TextView) rootView.findViewById(R.id.detailTextView);
        
        Cursor query = null;
        Cursor artistQuery = null;
        
        if (mTrackIDs != null && mTrackIDs.length > 0) {
            if (mTrackIDs.length == 1) {
                // If the track row is missing, these stay -1 and the album and artist lookups
                // below run with "-1" as their ID.
                long AlbumID = -1;
                long ArtistID = -1;
                Cursor mCursor = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("TracksTable", new String[] { "Title", "AlbumID", "ArtistID", "Path" }, "TrackID= ?", new String[] { Long.toString(mTrackIDs[0]) }, null, null, null);
                if (mCursor.moveToFirst()) {
                    textView.setText(mCursor.getString(0));
                    AlbumID = mCursor.getLong(1);
                    ArtistID = mCursor.getLong(2);
                }
                mCursor.close();
                // Both cursors are kept open here and are read and closed after the branch chain,
                // together with the album-only case.
                query = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("AlbumsTable", null, "AlbumID= ?", new String[] { Long.toString(AlbumID) }, null, null, null);
                artistQuery = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("ArtistsTable", null, "ArtistID= ?", new String[] { Long.toString(ArtistID) }, null, null, null);

            } else {
                int songs = mTrackIDs.length;
                textView.setText(new StringBuilder(Integer.toString(songs)).append(" ").append(getResources().getString(songs == 1 ? R.string.string_song : R.string.string_songs)).toString());
            }
        } else if (mArtistID > 0) {
            Cursor mCursor = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("ArtistsTable", new String[] { "ArtistName" }, "ArtistID= ?", new String[] { Long.toString(mArtistID) }, null, null, null);
            if (mCursor.moveToFirst()) {
                textView.setText(mCursor.getString(0));
            }
            mCursor.close();
        } else if (mAlbumID > 0) {
            long ArtistID = -1;
            Cursor mCursor = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("AlbumsTable", new String[] { "AlbumName", "ArtistID" }, "AlbumID= ?", new String[] { Long.toString(mAlbumID) }, null, null, null);
            if (mCursor.moveToFirst()) {
                textView.setText(mCursor.getString(0));
                ArtistID = mCursor.getLong(1);
            }
            mCursor.close();
            artistQuery = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("ArtistsTable", null, "ArtistID= ?", new String[] { Long.toString(ArtistID) }, null, null, null);
        } else if (mPlaylistID > 0) {
            Cursor mCursor = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("PlaylistsTable", new String[] { "PlaylistName" }, "PlaylistID= ?", new String[] { Long.toString(mPlaylistID) }, null, null, null);
            if (mCursor.moveToFirst()) {
                textView.setText(mCursor.getString(0));
            }
            mCursor.close();
        } else if (mTrackPaths != null && mTrackPaths.length == 1) {
            textView.setText(new File(mTrackPaths[0]).getName());
        } else if (mTrackPaths != null && mTrackPaths.length > 1) {
            textView.setText("Multiple Tracks");
        }
        
        String detailString = null;
        String albumName = null;
        String artistName = null;
        // Each cursor is closed whether or not it had a row.
        if (query != null) {
            if (query.moveToFirst()) {
                albumName = query.getString(query.getColumnIndex("AlbumName"));
            }
            query.close();
        }
        if (artistQuery != null) {
            if (artistQuery.moveToFirst()) {
                artistName = artistQuery.getString(artistQuery.getColumnIndex("ArtistName"));
            }
            artistQuery.close();
        }
        
        if (albumName != null) {
            // For example, artist "X" with album "Y" gives "X - Y"; with no artist row it gives
            // just "Y".
            detailString = String.format("%s%s%s", (artistName != null) ? artistName : "", (artistName != null) ? " - " : "", albumName);
            detailTextView.setText(detailString);
        }
        // Hidden when neither an album name was found nor any text was already set, so no empty
        // line remains.
        if (detailTextView.getText().length() == 0) {
            detailTextView.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Playlists always get the fixed icon. Otherwise the tracks are walked in order with one query
     * each, and the first whose path has a cached bitmap supplies the image. If none is cached,
     * the image view keeps its inflated content.
     */
    public void loadArtwork(View rootView) {
        // Load Album Artwork
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (mPlaylistID > 0) {
            imageView.setImageResource(R.drawable.ic_playlist);
        } else {
            if (mTrackIDs != null && mTrackIDs.length > 0) {
                String targetPath = null;
                for (int i = 0; i < mTrackIDs.length; i++) {
                    String mPath = null;
                    Cursor mCursor = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("TracksTable", new String[] { "Path" }, "TrackID= ?", new String[] { Long.toString(mTrackIDs[i]) }, null, null, null);
                    if (mCursor.moveToFirst()) {
                        mPath = mCursor.getString(0);
                    }
                    mCursor.close();
                    if (mCache.cachedBitmapForPath(mPath) != null) {
                        targetPath = mPath;
                        break;
                    }
                }
                if (targetPath != null) {
                    // The bitmap is fetched from the cache again by the path that matched in the
                    // loop.
                    imageView.setImageBitmap(mCache.cachedBitmapForPath(targetPath));
                }
            }
            
        }


        
    }
    
    /**
     * Looks up the six buttons, wires their actions and sets their first visibility; each queue
     * action is a no-op until the service is bound.
     */
    public void bindView(View root) {
        mPlayNowButton = (Button) root.findViewById(R.id.playNowButton);
        mPlayNextButton = (Button) root.findViewById(R.id.playNextButton);
        mAddToPlayqueueButton = (Button) root.findViewById(R.id.addToPlayqueueButton);
        mReplacePlayqueueButton = (Button) root.findViewById(R.id.replacePlayqueueButton);
        mPlaylistButton = (Button) root.findViewById(R.id.playlistButton);
        mDeletePlaylistButton = (Button) root.findViewById(R.id.deletePlaylistButton);
        
        // On click listener of buttons
        mPlayNowButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!mBound) return;
                
                // Position of the playing item in the queue. For example, with queue [a, b, c]
                // playing b this gives 1, so the new tracks are sent with position 1; if nothing
                // matches, indexOf gives -1 and 0 is used.
                int selectID = Arrays.asList(mPlayerService.getItems()).indexOf(mPlayerService.getCurrentItem());
                if (selectID < 0) {
                    selectID = 0;
                }
                
                // The NowPlayingActivity is started after dismissing, from the fragment's own
                // startActivity.
                Intent playIntent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), getTrackPaths(), selectID);
                getActivity().startService(playIntent);
                dismiss();
                
                Intent nowPlayingIntent = new Intent(getActivity(), NowPlayingActivity.class);
                startActivity(nowPlayingIntent);
            }
        });
        
        mPlayNextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!mBound) return;
                
                // One past the playing item. With [a, b, c] playing b this gives 2, right after b;
                // if there is no match it gives 0.
                int selectID = Arrays.asList(mPlayerService.getItems()).indexOf(mPlayerService.getCurrentItem());
                if (selectID < 0) {
                    selectID = 0;
                } else {
                    selectID += 1;
                }
                
                Intent playIntent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), getTrackPaths(), selectID);
                getActivity().startService(playIntent);
                dismiss();
            }
        });
        
        mAddToPlayqueueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!mBound) return;
                
                // The queue length is used as the position, for example 3 for a three-item queue,
                // which is one past its last index.
                Intent addIntent = MediaPlayerService.getAddToPlayQueueIntent(getActivity(), getTrackPaths(), mPlayerService.getItems().length);
                getActivity().startService(addIntent);
                dismiss();
            }
        });
        
        mReplacePlayqueueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!mBound) return;
                
                // Unlike the add actions, this needs no position, so it does not read the current
                // queue.
                Intent replaceIntent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), getTrackPaths());
                getActivity().startService(replaceIntent);
                dismiss();
                
                Intent nowPlayingIntent = new Intent(getActivity(), NowPlayingActivity.class);
                startActivity(nowPlayingIntent);
            }
        });
        
        mPlaylistButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The playlist dialog receives track IDs, not paths; for path-based instances the
                // button is hidden once the service connects.
                DialogFragment playlistDialog = MusicLibraryAddToPlaylistDialogFragment.newInstance(mTrackIDs);
                playlistDialog.show(getFragmentManager(), "PlaylistDialog");
                // The new dialog is shown before this one is dismissed, using the same fragment
                // manager.
                dismiss();
            }
        });
        
        mDeletePlaylistButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Deletes the whole playlist by its ID, not the individual tracks, and closes the
                // dialog.
                MusicDatabaseHelper.getInstance(getActivity()).deletePlaylist(mPlaylistID);
                dismiss();
            }
        });
        
        // May run before the service connects, in which case it does nothing and
        // onServiceConnected repeats it.
        updateButtonVisibility();
        
        // The delete button is made visible only here and only for playlists; otherwise it keeps
        // its inflated visibility.
        if (mPlaylistID > 0) {
            mDeletePlaylistButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Acts only once both the service is connected and the buttons are bound, whichever happens
     * last. It only ever hides buttons and never shows them again.
     */
    public void updateButtonVisibility() {
        if (mBound && mPlayNowButton != null) {

            if (mTrackPaths != null && mTrackPaths.length > 0) {
                mPlaylistButton.setVisibility(View.GONE);
            }
            
            // Only the buttons that need a usable queue go: while it is empty or plays an endless item.
            if (mPlayerService.getItems().length == 0 || (mPlayerService.getCurrentItem() != null && mPlayerService.getCurrentItem().isInfinite())) {
                mPlayNextButton.setVisibility(View.GONE);
                mAddToPlayqueueButton.setVisibility(View.GONE);
                mReplacePlayqueueButton.setVisibility(View.GONE);
            }
            // For a playlist every action button except delete is hidden, so delete is the only
            // action left.
            if (mPlaylistID > 0) {
                mPlaylistButton.setVisibility(View.GONE);
                mAddToPlayqueueButton.setVisibility(View.GONE);
                mPlayNowButton.setVisibility(View.GONE);
                mPlayNextButton.setVisibility(View.GONE);
                mReplacePlayqueueButton.setVisibility(View.GONE);
            }
        }
    }
    
    public void loadArtistTracks() {
        // Created at most once per fragment instance, so a recreated view does not start a second
        // artist query.
        if (this.mArtistUtilities == null) {
            this.mArtistUtilities = new MusicLibraryArtistTracksUtilities(getActivity(), mArtistID, null);
            
            this.mArtistUtilities.setOnQueryFinishHandler(new MusicLibraryArtistTracksUtilities.OnQueryFinishHandler() {
                
                @Override
                public void OnPlainTrackQueryFinished(ArrayList<ContentValues> result) {
                    // The IDs keep the order in which the artist query returned them, and the
                    // array is sized to the result, so an empty result gives an empty array.
                    mTrackIDs = new long[result.size()];
                    for (int i = 0; i < result.size(); i++) {
                        ContentValues values = result.get(i);
                        mTrackIDs[i] = values.getAsLong("TrackID");
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    
                    // The dialog may have been dismissed while the query ran.
                    if (getView() != null)
                        loadArtwork(getView());
                }
                
                @Override
                public void OnAlbumsTracksQueryFinished(ArrayList<ArrayList<ContentValues>> result) {
                }
            });
            this.mArtistUtilities.startPlainTracksQuery();
        }
    }
    
    /**
     * When there are no paths, it builds one OR query over all IDs and maps the rows back by
     * position. For example, IDs [7, 3] give "TrackID=? OR TrackID=?" with values ["7", "3"].
     * Whatever order the rows come back in, paths[0] is the path for 7 and paths[1] the path for
     * 3.
     */
    public String[] getTrackPaths() {
        if (mTrackPaths == null || mTrackPaths.length <= 0) {
            StringBuilder where = new StringBuilder("TrackID=?");
            String[] whereValue = new String[mTrackIDs.length];
            whereValue[0] = Long.toString(mTrackIDs[0]);
            for (int i = 1; i < mTrackIDs.length; i++) {
                where.append(" OR TrackID=?");
                whereValue[i] = Long.toString(mTrackIDs[i]);
            }
            Cursor c = MusicDatabaseHelper.getInstance(getActivity()).getReadableDatabase().query("TracksTable", new String[] { "TrackID", "Path" }, where.toString(), whereValue, null, null, null);
            // An ID with no matching row leaves null in its slot. Because of the break below, a
            // repeated ID fills only its first slot.
            String[] paths = new String[mTrackIDs.length];
            while (c.moveToNext()) {
                long trackID = c.getLong(0);
                String path = c.getString(1);
                for (int j = 0; j < mTrackIDs.length; j++) {
                    if (trackID == mTrackIDs[j]) {
                        paths[j] = path;
                        break;
                    }
                }
            }
            c.close();
            return paths;
        } else {
            return mTrackPaths;
        }
        
    }

    @Override
    public Loader<Cursor> onCreateLoader(int mode, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (mode == LOADER_MODE_ALBUM) {
            loader = new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_ALBUM_TRACKS, mAlbumID);
        } else if (mode == LOADER_MODE_PLAYLIST) {
            loader = new MusicLibraryCursorLoader(getActivity(), MusicLibraryCursorLoader.MODE_PLAYLIST_TRACKS, mPlaylistID);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The array is sized to the cursor count and filled in cursor order; an empty cursor
        // leaves mTrackIDs as it was.
        if (cursor.moveToFirst()) {
            mTrackIDs = new long[cursor.getCount()];
            int counter = 0;
            do {
                // Playlist cursors carry the track id in its own column, the others in "_id"
                if (((MusicLibraryCursorLoader)loader).getMode() == 4) {
                    mTrackIDs[counter] = cursor.getLong(cursor.getColumnIndex("TrackID"));
                } else {
                    mTrackIDs[counter] = cursor.getLong(cursor.getColumnIndex("_id"));
                }
                counter++;
            } while (cursor.moveToNext());
        }
        
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        // The artwork is loaded only now because onCreateView skipped it while no track IDs were
        // known.
        loadArtwork(getView());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    
}
