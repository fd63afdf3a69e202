/*
 * Builds one SQL query for the chosen mode, runs it on a background thread and hands the cursor to
 * the list. The loader keeps the last cursor it delivered, shows it again on each start, and
 * closes a cursor once it is replaced, cancelled or reset. From the first start until reset it
 * listens for the scanner's broadcast and marks its content changed, so a finished scan brings a
 * new load. Reset unregisters that receiver and closes the kept cursor.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.Services.MediaScannerService;

import java.util.ArrayList;

/**
 * Loads one of the library's lists off the main thread. Modes: 1 artists, 2 an album's tracks,
 * 3 all tracks in alphabetical order, 4 a playlist's tracks in playlist order, 5 albums. A search
 * string narrows the artists, the tracks and the albums by name.
 */
public class MusicLibraryCursorLoader extends AsyncTaskLoader<Cursor> {
    public static final int MODE_ARTISTS = 1, MODE_ALBUM_TRACKS = 2, MODE_TRACKS = 3, MODE_PLAYLIST_TRACKS = 4, MODE_ALBUMS = 5;

    private final int mMode;
    private final long mId;
    private final String mSearch;
    private Cursor mCursor;
    private BroadcastReceiver mScanReceiver;

    public MusicLibraryCursorLoader(Context context, int mode) {
        this(context, mode, 0, null);
    }

    public MusicLibraryCursorLoader(Context context, int mode, long id) {
        this(context, mode, id, null);
    }

    public MusicLibraryCursorLoader(Context context, int mode, String search) {
        this(context, mode, 0, search);
    }

    private MusicLibraryCursorLoader(Context context, int mode, long id, String search) {
        super(context);
        mMode = mode;
        mId = id;
        // An empty search counts as no search.
        mSearch = (search == null || search.length() == 0) ? null : search;
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public Cursor loadInBackground() {
        String query;
        ArrayList<String> args = new ArrayList<String>();
        // A search "bea" becomes "%bea%", which matches any name that contains it.
        String like = mSearch != null ? "%" + mSearch + "%" : null;

        switch (mMode) {
            case MODE_ARTISTS:
                // The LEFT JOIN keeps artists with no tracks; HasArtwork is 1 when any of the
                // artist's tracks has artwork, and by SQLite's rule for bare columns beside MAX,
                // Path comes from a track with that highest value.
                query = "SELECT aTbl.ArtistID _id, aTbl.ArtistName, aTbl.SongCount, MAX(IFNULL(tTbl.HasArtwork, 0)) HasArtwork, tTbl.Path" +
                        " FROM ArtistsTable AS aTbl LEFT JOIN TracksTable AS tTbl ON tTbl.ArtistID = aTbl.ArtistID" +
                        (like != null ? " WHERE aTbl.ArtistName LIKE ?" : "") +
                        " GROUP BY aTbl.ArtistID ORDER BY aTbl.ArtistName COLLATE NOCASE";
                break;
            case MODE_ALBUM_TRACKS:
                query = "SELECT tTbl.TrackID _id, tTbl.Title, aTbl.ArtistName, tTbl.Path" +
                        " FROM TracksTable AS tTbl LEFT JOIN ArtistsTable AS aTbl ON tTbl.ArtistID = aTbl.ArtistID" +
                        " WHERE tTbl.AlbumID = ?" +
                        " ORDER BY CAST(tTbl.DiscNumber AS INTEGER), CAST(tTbl.TrackNumber AS INTEGER), tTbl.Title COLLATE NOCASE";
                args.add(Long.toString(mId));
                break;
            case MODE_TRACKS:
                query = "SELECT tTbl.TrackID _id, tTbl.Title, aTbl.ArtistName, tTbl.Path, tTbl.SortKeyNoNumbers" +
                        " FROM TracksTable AS tTbl LEFT JOIN ArtistsTable AS aTbl ON tTbl.ArtistID = aTbl.ArtistID" +
                        (like != null ? " WHERE tTbl.Title LIKE ?" : "") +
                        " ORDER BY tTbl.SortKeyNoNumbers";
                break;
            case MODE_PLAYLIST_TRACKS:
                // Inner joins leave out entries whose track or playlist row is gone.
                query = "SELECT ptTbl.PlaylistTrackID _id, ptTbl.TrackID, ptTbl.PlaylistPosition, tTbl.Title, tTbl.Duration, tTbl.Path, pTbl.PlaylistName" +
                        " FROM PlaylistTracksTable AS ptTbl" +
                        " INNER JOIN TracksTable AS tTbl ON ptTbl.TrackID = tTbl.TrackID" +
                        " INNER JOIN PlaylistsTable AS pTbl ON ptTbl.PlaylistID = pTbl.PlaylistID" +
                        " WHERE ptTbl.PlaylistID = ? ORDER BY ptTbl.PlaylistPosition";
                args.add(Long.toString(mId));
                break;
            case MODE_ALBUMS:
                query = "SELECT alTbl.AlbumID _id, alTbl.AlbumName, alTbl.SongCount, MAX(IFNULL(tTbl.HasArtwork, 0)) HasArtwork, tTbl.Path" +
                        " FROM AlbumsTable AS alTbl LEFT JOIN TracksTable AS tTbl ON tTbl.AlbumID = alTbl.AlbumID" +
                        (like != null ? " WHERE alTbl.AlbumName LIKE ?" : "") +
                        " GROUP BY alTbl.AlbumID ORDER BY alTbl.AlbumName COLLATE NOCASE";
                break;
            default:
                // Any mode other than the five constants fails the load.
                throw new IllegalArgumentException("Unknown mode " + mMode);
        }
        // Only the artist, track and album queries have a LIKE placeholder, so the other two modes
        // ignore a search.
        if (like != null && mMode != MODE_ALBUM_TRACKS && mMode != MODE_PLAYLIST_TRACKS)
            args.add(like);

        Cursor cursor = MusicDatabaseHelper.getInstance(getContext()).getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
        // Fills the cursor window here, off the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no taker and is closed at once.
        if (isReset()) {
            if (cursor != null)
                cursor.close();
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        // A stopped loader keeps the cursor without delivering it; the next start delivers it.
        if (isStarted())
            super.deliverResult(cursor);
        // The old cursor is closed only after the new one went out, and not when the same cursor
        // is delivered again from onStartLoading.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
            oldCursor.close();
    }

    @Override
    protected void onStartLoading() {
        // A scan that ends while the list is stopped marks the content changed, so the list's
        // next start loads again.
        if (mScanReceiver == null) {
            mScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            getContext().registerReceiver(mScanReceiver, new IntentFilter(MediaScannerService.BROADCAST_ACTION));
        }
        // Shows the kept cursor at once, before any new load finishes.
        if (mCursor != null)
            deliverResult(mCursor);
        // Loads on the first start or when a scan ended since the last load.
        if (takeContentChanged() || mCursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // A load cancelled here ends in onCanceled instead of deliverResult.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled result is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops any running load before the kept cursor is closed.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        mCursor = null;
        // Unregisters the receiver registered in onStartLoading; it is registered again if the
        // loader starts after this.
        if (mScanReceiver != null)
            getContext().unregisterReceiver(mScanReceiver);
        mScanReceiver = null;
    }
}
