/*
 * Loads the tracks of one artist from the music database, either as one flat list or as one list
 * per album, optionally narrowed by an extra SQL condition on the tracks table. Both shapes are
 * driven by the same albums cursor: for each album holding a matching track, a second query
 * fetches that album's tracks by the artist, sorted by disc, track number and title.
 * queryPlainTracks does the work on the calling thread. The two start methods run it on a new
 * thread and post the result through a main-looper Handler to whatever OnQueryFinishHandler is set
 * when the result arrives.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;

import java.util.ArrayList;

// This class queries for all the tracks using the specified ArtistID ...
public class MusicLibraryArtistTracksUtilities
{
    /**
     * Bound to every ArtistID placeholder in both the album query and the per-album track queries.
     */
    private final long mArtistId;
    /**
     * Raw SQL condition spliced into a subquery over TracksTable; null means no filter, so every
     * track is considered.
     */
    private final String mWhere;

    private final Context mContext;

    /**
     * Tied to the main looper so the posted callbacks run on the UI thread, whichever worker
     * thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnQueryFinishHandler mFinishHandler;

    /** This is the ONLY constructor! ** */
    public MusicLibraryArtistTracksUtilities(Context context, long artistId, String where)
    {
        // The application context is kept so the background thread holds no Activity; it is only
        // used to reach the database helper.
        mContext = context.getApplicationContext();
        mArtistId = artistId;
        mWhere = where;
    }

    /** Returns the OnQueryFinishHandler. */
    public synchronized OnQueryFinishHandler getOnQueryFinishHandler()
    {
        return mFinishHandler;
    }

    /** Sets the handler that receives the query results. It may be left unset. */
    public synchronized void setOnQueryFinishHandler(OnQueryFinishHandler newVal)
    {
        // Synchronized together with the getter, so the listener can be replaced while a query
        // runs; it is read only when results are delivered, so a listener set after a start call
        // still receives them.
        mFinishHandler = newVal;
    }

    /**
     * Runs every query on the calling thread and returns all tracks flattened in album-cursor
     * order, each album's tracks sorted; returns an empty list when the artist has no albums.
     */
    public ArrayList<ContentValues> queryPlainTracks()
    {
        Cursor cursor = getAlbumsCursor();
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        while(cursor.moveToNext())
        {
            // Iterate through albums and find individual tracks
            long albumId = cursor.getLong(0);
            String tableName = "TracksTable";
            if(mWhere != null)
            {
                // Wrapping the filter in a subquery makes the joins and the ORDER BY see only the
                // filtered track rows.
                tableName = "(SELECT * FROM TracksTable WHERE " + mWhere + ")";
            }

            // The OR keeps both the artist's own tracks on albums credited to others and every
            // track on albums credited to the artist. Casting to INTEGER sorts track "10" after
            // "2"; compared as text, "10" would come first.
            String query = "SELECT * FROM " + tableName + " as tTbl"
                    + " INNER JOIN AlbumsTable as aTbl ON tTbl.AlbumID = aTbl.AlbumID"
                    + " INNER JOIN ArtistsTable as arTbl ON tTbl.ArtistID = arTbl.ArtistID"
                    + " WHERE tTbl.AlbumID = ? AND (tTbl.ArtistID = ? OR aTbl.ArtistID = ?)"
                    + " ORDER BY CAST(tTbl.DiscNumber AS INTEGER), CAST(tTbl.TrackNumber AS INTEGER), tTbl.Title COLLATE NOCASE";

            SQLiteDatabase db = MusicDatabaseHelper.getInstance(mContext).getReadableDatabase();
            // Values in the order of the ? placeholders: album, then the artist id twice.
            String params[] = {Long.toString(albumId), Long.toString(mArtistId), Long.toString(mArtistId)};
            Cursor someSongsCursor = db.rawQuery(query, params);

            while(someSongsCursor.moveToNext())
            {
                ContentValues cv = new ContentValues();
                // Columns are found by name because SELECT * over three joined tables makes
                // positions hard to predict; AlbumID has the same value in both tables because the
                // join equates them.
                cv.put("TrackID", someSongsCursor.getLong(someSongsCursor.getColumnIndex("TrackID")));
                cv.put("Title", someSongsCursor.getString(someSongsCursor.getColumnIndex("Title")));
                cv.put("Duration", someSongsCursor.getLong(someSongsCursor.getColumnIndex("Duration")));
                cv.put("TrackNumber", someSongsCursor.getString(someSongsCursor.getColumnIndex("TrackNumber")));
                cv.put("Path", someSongsCursor.getString(someSongsCursor.getColumnIndex("Path")));
                cv.put("SortKey", someSongsCursor.getString(someSongsCursor.getColumnIndex("SortKey")));
                cv.put("AlbumID", someSongsCursor.getLong(someSongsCursor.getColumnIndex("AlbumID")));
                cv.put("AlbumName", someSongsCursor.getString(someSongsCursor.getColumnIndex("AlbumName")));
                cv.put("ArtistID", someSongsCursor.getString(someSongsCursor.getColumnIndex("ArtistID")));
                cv.put("ArtistName", someSongsCursor.getString(someSongsCursor.getColumnIndex("ArtistName")));
                data.add(cv);
            }
            // Each per-album cursor is closed before the next album is queried.
            someSongsCursor.close();
        }
        cursor.close();
        return data;
    }

    /** Fetches all the tracks in all the albums by the artist, performs the query on a background thread, then executes the handler. */
    public void startPlainTracksQuery()
    {
        // Run the query on a new thread, then post the result to the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<ContentValues> list = queryPlainTracks();

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The listener is checked at delivery time; if none is set, the result is
                        // dropped.
                        if(getOnQueryFinishHandler() != null)
                            getOnQueryFinishHandler().OnPlainTrackQueryFinished(list);
                    }
                });
            }
        }).start();
    }

    /** Fetches all the tracks in all the albums by the artist, grouped by album, performs the query on a background thread, then executes the handler. */
    public void startAlbumsTracksQuery()
    {
        // Run the query on a new thread, then post the result to the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Cursor cursor = getAlbumsCursor();
                // Inner list i holds the tracks of the i-th row of the albums cursor.
                final ArrayList<ArrayList<ContentValues>> data = new ArrayList<ArrayList<ContentValues>>();
                while(cursor.moveToNext())
                {
                    // Iterate through albums and find individual tracks
                    final long albumId = cursor.getLong(0);
                    // The list is added before querying, so an album whose query returns no rows
                    // still gets an empty entry and the indices stay aligned.
                    data.add(new ArrayList<ContentValues>());

                    String tableName = "TracksTable";
                    if(mWhere != null)
                    {
                        tableName = "(SELECT * FROM TracksTable WHERE " + mWhere + ")";
                    }

                    final String query = "SELECT * FROM " + tableName + " as tTbl"
                            + " INNER JOIN AlbumsTable as aTbl ON tTbl.AlbumID = aTbl.AlbumID"
                            + " INNER JOIN ArtistsTable as arTbl ON tTbl.ArtistID = arTbl.ArtistID"
                            + " WHERE tTbl.AlbumID = ? AND (tTbl.ArtistID = ? OR aTbl.ArtistID = ?)"
                            + " ORDER BY CAST(tTbl.DiscNumber AS INTEGER), CAST(tTbl.TrackNumber AS INTEGER), tTbl.Title COLLATE NOCASE";

                    SQLiteDatabase db = MusicDatabaseHelper.getInstance(mContext).getReadableDatabase();
                    String params[] = {Long.toString(albumId), Long.toString(mArtistId), Long.toString(mArtistId)};
                    Cursor someSongsCursor = db.rawQuery(query, params);

                    while(someSongsCursor.moveToNext())
                    {
                        ContentValues cv = new ContentValues();
                        cv.put("TrackID", someSongsCursor.getLong(someSongsCursor.getColumnIndex("TrackID")));
                        cv.put("Title", someSongsCursor.getString(someSongsCursor.getColumnIndex("Title")));
                        cv.put("Duration", someSongsCursor.getLong(someSongsCursor.getColumnIndex("Duration")));
                        cv.put("TrackNumber", someSongsCursor.getString(someSongsCursor.getColumnIndex("TrackNumber")));
                        cv.put("Path", someSongsCursor.getString(someSongsCursor.getColumnIndex("Path")));
                        cv.put("SortKey", someSongsCursor.getString(someSongsCursor.getColumnIndex("SortKey")));
                        cv.put("AlbumID", someSongsCursor.getLong(someSongsCursor.getColumnIndex("AlbumID")));
                        cv.put("AlbumName", someSongsCursor.getString(someSongsCursor.getColumnIndex("AlbumName")));
                        cv.put("ArtistID", someSongsCursor.getString(someSongsCursor.getColumnIndex("ArtistID")));
                        cv.put("ArtistName", someSongsCursor.getString(someSongsCursor.getColumnIndex("ArtistName")));
                        // getPosition equals the index of the list added for this album, because
                        // exactly one list is added per album row; for example, the third album is
                        // at position 2, so its tracks go to data.get(2).
                        data.get(cursor.getPosition()).add(cv);
                    }
                    someSongsCursor.close();
                }
                cursor.close();

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(getOnQueryFinishHandler() != null)
                            getOnQueryFinishHandler().OnAlbumsTracksQueryFinished(data);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns distinct AlbumID and AlbumName pairs for albums that have at least one track in the
     * (filtered) track set and are credited to the artist or hold one of the artist's tracks.
     * Callers read AlbumID as column 0 and must close the cursor.
     */
    private Cursor getAlbumsCursor()
    {
        String tableName = "TracksTable";
        if(mWhere != null)
        {
            tableName = "(SELECT * FROM TracksTable WHERE + " + mWhere + ")";
        }

        // Query the database for albums the artist is in
        String query = "SELECT DISTINCT aTbl.AlbumID, aTbl.AlbumName"
                    + " FROM AlbumsTable as aTbl"
                    + " INNER JOIN " + tableName + " as tTbl ON aTbl.AlbumID = tTbl.AlbumID"
                    + " WHERE (aTbl.ArtistID = ? OR tTbl.ArtistID = ?)";


        SQLiteDatabase db = MusicDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String params[] = {Long.toString(mArtistId), Long.toString(mArtistId)};
        Cursor cursor = db.rawQuery(query, params);
        return cursor;
    }

    /** Receives the results of the track queries. */
    public interface OnQueryFinishHandler
    {
        /**
         * Called on the main thread with the flattened track list.
         */
        public abstract void OnPlainTrackQueryFinished(ArrayList<ContentValues> data);
        /**
         * Called on the main thread with one inner list per album, in albums-cursor order.
         */
        public abstract void OnAlbumsTracksQueryFinished(ArrayList<ArrayList<ContentValues>> data);
    }
}
