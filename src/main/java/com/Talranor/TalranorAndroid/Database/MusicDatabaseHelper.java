/*
 * Keeps an on-device SQLite music library of tracks, albums, artists and playlists behind one
 * shared helper returned by getInstance. onCreate builds the five tables and their indexes the
 * first time the database file is opened. The metadata methods recount songs from the Tracks table
 * and delete artists or albums that have none left. The playlist methods keep the playlist's
 * SongCount and the rows' PlaylistPosition values in step. The get methods copy table rows into
 * JSON arrays page by page, and the image methods pick a track path and map it through
 * MediaImageCache.
 */
package com.Talranor.TalranorAndroid.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database is not opened when this object is built; the first getReadableDatabase or
 * getWritableDatabase call opens or creates the file, and only then does onCreate run.
 */
public class MusicDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and handed back on every later call, so the context passed to later
     * calls is ignored.
     */
    private static MusicDatabaseHelper sharedInstance = null;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and that body is
     * empty, so existing tables keep their version-1 layout.
     */
    private static final int DATABASE_VERSION = 1;

    // Tables
    public static final String TABLE_TRACKS = "TracksTable";
    /**
     * These names are used both in the CREATE TABLE statements and in every query. Because
     * onUpgrade does nothing, renaming one would leave installed databases with the old table
     * under the old name.
     */
    public static final String TABLE_ALBUMS = "AlbumsTable";
    /**
     * Artist rows are created elsewhere; in this file they are only counted, deleted when they
     * have no songs, and read.
     */
    public static final String TABLE_ARTISTS = "ArtistsTable";
    /**
     * Playlist rows are inserted by createPlaylistWithName with a SongCount of 0.
     */
    public static final String TABLE_PLAYLISTS = "PlaylistsTable";
    /**
     * Join table with one row per entry in a playlist, so the same track can appear more than once
     * in a playlist.
     */
    public static final String TABLE_PLAYLISTTRACKS = "PlaylistTracksTable";

    // Fields

    // Tracks
    public static final String FIELD_TRACKS_TRACKID = "TrackID";
    /**
     * The same column name ArtistID appears in the tracks, albums and artists tables, so the joins
     * below alias each table (tTbl, aTbl, alTbl) to tell the columns apart.
     */
    public static final String FIELD_TRACKS_ARTISTID = "ArtistID";
    public static final String FIELD_TRACKS_ALBUMID = "AlbumID";
    /**
     * Declared UNIQUE in onCreate, so a second insert with the same path fails.
     * getTrackAlbumArtistIdsForPath looks tracks up by this value, and getTracks leaves it out of
     * its JSON.
     */
    public static final String FIELD_TRACKS_PATH = "Path";
    public static final String FIELD_TRACKS_TITLE = "Title";
    public static final String FIELD_TRACKS_DURATION = "Duration";
    public static final String FIELD_TRACKS_GENRE = "Genre";
    public static final String FIELD_TRACKS_COMPOSER = "Composer";
    public static final String FIELD_TRACKS_TRACKNUMBER = "TrackNumber";
    public static final String FIELD_TRACKS_DISCNUMBER = "DiscNumber";
    public static final String FIELD_TRACKS_YEAR = "Year";
    public static final String FIELD_TRACKS_SAMPLERATE = "Samplerate";
    public static final String FIELD_TRACKS_BITRATE = "Bitrate";
    public static final String FIELD_TRACKS_TOTALTRACKNUMBER = "TotalTrackNumber";
    public static final String FIELD_TRACKS_TOTALDISCNUMBER = "TotalDiscNumber";
    public static final String FIELD_TRACKS_BPM = "Bpm";
    public static final String FIELD_TRACKS_COMMENTS = "Comments";
    public static final String FIELD_TRACKS_FILETYPE = "Filetype";
    public static final String FIELD_TRACKS_RESOLUTION = "Resolution";
    public static final String FIELD_TRACKS_SORTKEY = "SortKey";
    public static final String FIELD_TRACKS_SORTKEYNONUMBERS = "SortKeyNoNumbers";

    /**
     * Stored as an integer; the image queries sort on it so that tracks with artwork are picked
     * first for albums.
     */
    public static final String FIELD_TRACKS_HASARTWORK = "HasArtwork";

    // Albums
    public static final String FIELD_ALBUMS_ALBUMID = "AlbumID";
    public static final String FIELD_ALBUMS_ARTISTID = "ArtistID";
    public static final String FIELD_ALBUMS_ALBUMNAME = "AlbumName";
    /**
     * Written by updateMetadataForAlbum as the number of album tracks whose artist row exists.
     */
    public static final String FIELD_ALBUMS_SONGCOUNT = "SongCount";
    /**
     * Comma-separated, alphabetically ordered list of the track artists on the album, built in
     * updateMetadataForAlbum.
     */
    public static final String FIELD_ALBUMS_ARTISTSTRING = "ArtistsString";

    // Artists
    public static final String FIELD_ARTISTS_ARTISTID = "ArtistID";
    public static final String FIELD_ARTISTS_ARTISTNAME = "ArtistName";
    public static final String FIELD_ARTISTS_ARTISTFREETEXT = "ArtistFreetext";
    /**
     * Written by updateMetadataForArtist; it counts both the artist's own tracks and the tracks on
     * albums they are album artist for.
     */
    public static final String FIELD_ARTISTS_SONGCOUNT = "SongCount";

    // Playlists
    public static final String FIELD_PLAYLISTS_PLAYLISTID = "PlaylistID";
    public static final String FIELD_PLAYLISTS_PLAYLISTNAME = "PlaylistName";
    /**
     * Kept equal to the number of entries by the add and delete methods, and used as the next free
     * PlaylistPosition when appending.
     */
    public static final String FIELD_PLAYLISTS_SONGCOUNT = "SongCount";

    public static final String FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID = "PlaylistTrackID";
    public static final String FIELD_PLAYLISTTRACKS_PLAYLISTID = "PlaylistID";
    public static final String FIELD_PLAYLISTTRACKS_TRACKID = "TrackID";
    /**
     * Zero-based order within a playlist; deleteTrackFromPlaylist and moveTrackInPlaylist rewrite
     * it so that it runs from 0 to count minus 1 with no gaps.
     */
    public static final String FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION = "PlaylistPosition";


    /**
     * Application context rather than the caller's, so the shared instance does not hold on to an
     * activity; it is later passed to MediaImageCache.
     */
    private final Context mContext;
    private static final String DATABASE_NAME = "TalranorDatabase.sqlite";

    /**
     * Synchronized so that two threads calling at the same moment cannot each build an instance;
     * the first caller's context decides which application context is stored.
     */
    public static synchronized MusicDatabaseHelper getInstance(Context ctx) {
        if (sharedInstance == null) {
            sharedInstance = new MusicDatabaseHelper(ctx);
        }

        return sharedInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain a helper.
     */
    private MusicDatabaseHelper(Context ctx) {
        super(ctx.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mContext = ctx.getApplicationContext();
    }

    /**
     * SQLiteOpenHelper runs this once, when the database file does not yet exist. Path and
     * ArtistName are UNIQUE, so duplicate inserts of either fail rather than adding a second row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create Track table
        db.execSQL("CREATE TABLE " + TABLE_TRACKS + "(" +
                        FIELD_TRACKS_TRACKID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_TRACKS_ARTISTID + " INTEGER, " +
                        FIELD_TRACKS_ALBUMID + " INTEGER, " +
                        FIELD_TRACKS_PATH + " TEXT UNIQUE, " +
                        FIELD_TRACKS_HASARTWORK + " Integer, " +
                        FIELD_TRACKS_BITRATE + " INTEGER, " +
                        FIELD_TRACKS_BPM + " TEXT, " +
                        FIELD_TRACKS_COMMENTS + " TEXT, " +
                        FIELD_TRACKS_COMPOSER + " TEXT, " +
                        FIELD_TRACKS_DISCNUMBER + " TEXT, " +
                        FIELD_TRACKS_DURATION + " INTEGER, " +
                        FIELD_TRACKS_FILETYPE + " TEXT, " +
                        FIELD_TRACKS_GENRE + " TEXT, " +
                        FIELD_TRACKS_RESOLUTION + " INTEGER, " +
                        FIELD_TRACKS_SAMPLERATE + " INTEGER, " +
                        FIELD_TRACKS_TITLE + " TEXT, " +
                        FIELD_TRACKS_TOTALDISCNUMBER + " TEXT, " +
                        FIELD_TRACKS_TOTALTRACKNUMBER + " TEXT, " +
                        FIELD_TRACKS_TRACKNUMBER + " TEXT, " +
                        FIELD_TRACKS_YEAR + " TEXT, " +
                        FIELD_TRACKS_SORTKEY + " TEXT, " +
                        FIELD_TRACKS_SORTKEYNONUMBERS + " TEXT" +
                ");");

        // Create Albums table
        db.execSQL("CREATE TABLE " + TABLE_ALBUMS + "(" +
                        FIELD_ALBUMS_ALBUMID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_ALBUMS_ARTISTID + " INTEGER, " +
                        FIELD_ALBUMS_ALBUMNAME + " TEXT, " +
                        FIELD_ALBUMS_SONGCOUNT + " INTEGER, " +
                        FIELD_ALBUMS_ARTISTSTRING + " TEXT" +
                ");");

        // Create Artists table
        db.execSQL("CREATE TABLE " + TABLE_ARTISTS + "(" +
                        FIELD_ARTISTS_ARTISTID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_ARTISTS_ARTISTNAME + " TEXT UNIQUE, " +
                        FIELD_ARTISTS_ARTISTFREETEXT + " TEXT, " +
                        FIELD_ARTISTS_SONGCOUNT + " INTEGER" +
                ");");

        // Create Playlists table
        db.execSQL("CREATE TABLE " + TABLE_PLAYLISTS + "(" +
                        FIELD_PLAYLISTS_PLAYLISTID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_PLAYLISTS_PLAYLISTNAME + " TEXT, " +
                        FIELD_PLAYLISTS_SONGCOUNT + " INTEGER" +
                ");");

        // Create PlaylistTracks table
        db.execSQL("CREATE TABLE " + TABLE_PLAYLISTTRACKS + "(" +
                        FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_PLAYLISTTRACKS_PLAYLISTID + " INTEGER, " +
                        FIELD_PLAYLISTTRACKS_TRACKID + " INTEGER, " +
                        FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION  + " INTEGER" +
                ");");

        // Create indexes
        db.execSQL("CREATE INDEX " + "IndexTracksTableTrackID ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_TRACKID + ");");
        // These indexes serve the per-artist and per-album WHERE clauses and joins in the metadata
        // and image queries below.
        db.execSQL("CREATE INDEX " + "IndexTracksTableArtistID ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_ARTISTID + ");");
        db.execSQL("CREATE INDEX " + "IndexTracksTableAlbumID ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_ALBUMID + ");");
        db.execSQL("CREATE INDEX " + "IndexTracksTablePath ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_PATH + ");");
        db.execSQL("CREATE INDEX " + "IndexTracksTableGenre ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_GENRE + ");");
        db.execSQL("CREATE INDEX " + "IndexTracksTableSortKey ON " + TABLE_TRACKS + "(" + FIELD_TRACKS_SORTKEY + ");");

        // AlbumID is already the INTEGER PRIMARY KEY, so SQLite can use it directly; the extra
        // index costs space on every write.
        db.execSQL("CREATE INDEX " + "IndexAlbumsTableAlbumID ON " + TABLE_ALBUMS + "(" + FIELD_ALBUMS_ALBUMID + ");");
        db.execSQL("CREATE INDEX " + "IndexAlbumsTableArtistID ON " + TABLE_ALBUMS + "(" + FIELD_ALBUMS_ARTISTID + ");");
        db.execSQL("CREATE INDEX " + "IndexAlbumsTableAlbumName ON " + TABLE_ALBUMS + "(" + FIELD_ALBUMS_ALBUMNAME + ");");

        // ArtistName already has an automatic index from its UNIQUE constraint.
        db.execSQL("CREATE INDEX " + "IndexArtistsTableArtistID ON " + TABLE_ARTISTS + "(" + FIELD_ARTISTS_ARTISTID + ");");
        db.execSQL("CREATE INDEX " + "IndexArtistsTableArtistName ON " + TABLE_ARTISTS + "(" + FIELD_ARTISTS_ARTISTNAME + ");");
    }

    /**
     * Empty, so a version bump changes nothing in the stored schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Recounts every artist by calling updateMetadataForArtist once per ArtistID. Each call may
     * delete the artist it is given, so the artist table can shrink while this runs.
     */
    public void updateMetadataForAllArtists() {
        Cursor c = getReadableDatabase().query(TABLE_ARTISTS,
                new String[]{FIELD_ARTISTS_ARTISTID}, null, null, null,
                null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop below
        // does not run.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            updateMetadataForArtist(c.getLong(0));
            c.moveToNext();
        }

        c.close();
    }

    /**
     * Counts every track that belongs to the artist, either directly through Tracks.ArtistID or
     * through any album whose ArtistID is this artist. The count is stored in SongCount, or the
     * artist row is deleted when the count is zero.
     */
    public void updateMetadataForArtist(long artistID) {
        // Get all albums where this is the album artist
        ArrayList<String> albumIDs = new ArrayList<String>();

        String albumArtistWhere = FIELD_ALBUMS_ARTISTID + " = ?";
        String[] albumArtistWhereArgs = new String[] {
                Long.toString(artistID)
        };

        // Selects every column but reads only AlbumID; the IDs are kept as strings because they
        // become bind arguments.
        Cursor albumArtistCursor = getReadableDatabase().query(TABLE_ALBUMS, null, albumArtistWhere, albumArtistWhereArgs, null, null, null);
        albumArtistCursor.moveToFirst();

        while (!albumArtistCursor.isAfterLast()) {
            albumIDs.add(albumArtistCursor.getString(albumArtistCursor.getColumnIndex(FIELD_ALBUMS_ALBUMID)));
            albumArtistCursor.moveToNext();
        }

        albumArtistCursor.close();

        // Adds one "AlbumID = ?" placeholder per album. For example, artist 7 owning albums 3 and
        // 9 gives "ArtistID = ? OR AlbumID = ? OR AlbumID = ?".
        StringBuilder whereBuilder = new StringBuilder(FIELD_TRACKS_ARTISTID + " = ?");
        for (int i = 0; i < albumIDs.size(); i++) {
            whereBuilder.append(" OR " + FIELD_TRACKS_ALBUMID + " = ?");
        }

        // Putting the artist ID in front lines it up with the first placeholder, so for the
        // example above the arguments are ["7", "3", "9"]. The placeholders and the arguments must
        // stay equal in number.
        albumIDs.add(0, Long.toString(artistID));

        String where = whereBuilder.toString();
        String[] whereArgs = albumIDs.toArray(new String[0]);

        // Every column of every matching track is fetched, although only the row count is used.
        Cursor results = getReadableDatabase().query(TABLE_TRACKS,
                null,
                where, whereArgs, null,
                null, null);

        results.moveToFirst();

        long songCount = results.getCount();

        // An artist with no tracks and no album tracks is removed entirely rather than left with a
        // count of 0.
        if (songCount > 0) {
            ContentValues cv = new ContentValues();
            cv.put(FIELD_ARTISTS_SONGCOUNT, results.getCount());

            getWritableDatabase().update(TABLE_ARTISTS, cv, FIELD_ARTISTS_ARTISTID + " = ?", new String[]{
                    Long.toString(artistID)
            });
        } else {
            getWritableDatabase().delete(TABLE_ARTISTS, FIELD_ARTISTS_ARTISTID + " = ?", new String[]{
                    Long.toString(artistID)
            });
        }

        results.close();
    }

    /**
     * Recounts every album by calling updateMetadataForAlbum for each AlbumID; albums left with no
     * counted tracks are deleted along the way.
     */
    public void updateMetadataForAllAlbums() {
        Cursor c = getReadableDatabase().query(TABLE_ALBUMS,
                new String[]{FIELD_ALBUMS_ALBUMID}, null, null, null,
                null, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            updateMetadataForAlbum(c.getLong(0));
            c.moveToNext();
        }

        c.close();
    }

    /**
     * Joins the album's tracks to the artists table and groups by artist name, so each result row
     * is one artist together with the number of that artist's tracks on the album. Tracks whose
     * ArtistID has no matching artist row drop out of the inner join and are not counted.
     */
    public void updateMetadataForAlbum(long albumID) {
        String query = "SELECT aTbl." + FIELD_ARTISTS_ARTISTNAME + ", " +
                "COUNT(aTbl." + FIELD_ARTISTS_ARTISTNAME + ")" +
                " FROM " + TABLE_TRACKS + " AS tTbl" +
                " INNER JOIN " + TABLE_ARTISTS + " AS aTbl" +
                " ON tTbl." + FIELD_TRACKS_ARTISTID + " = aTbl." + FIELD_ARTISTS_ARTISTID +
                " WHERE tTbl." + FIELD_TRACKS_ALBUMID + " = " + albumID +
                " GROUP BY aTbl." + FIELD_ARTISTS_ARTISTNAME +
                " ORDER BY aTbl." + FIELD_ARTISTS_ARTISTNAME + ";";

        // The album ID is concatenated straight into the SQL text; it is a long, so the text is
        // always a plain number.
        Cursor c = getReadableDatabase().rawQuery(query, null);

        c.moveToFirst();

        long count = 0;
        StringBuilder artistsBuilder = new StringBuilder();

        // For example, 3 tracks by "A" and 2 by "B" give rows ("A", 3) and ("B", 2), which build
        // "A, B, " with a count of 5.
        while (!c.isAfterLast()) {
            artistsBuilder.append(c.getString(0) + ", ");
            count += c.getLong(1);

            c.moveToNext();
        }

        c.close();

        // A count of 0 also means the builder is empty, so the substring below is only taken when
        // there is at least one ", " to strip.
        if (count > 0) {
            // Drops the trailing ", " left by the loop, turning "A, B, " into "A, B".
            String artists = artistsBuilder.substring(0, artistsBuilder.length() - 2);

            ContentValues cv = new ContentValues();
            cv.put(FIELD_ALBUMS_SONGCOUNT, count);
            cv.put(FIELD_ALBUMS_ARTISTSTRING, artists);

            getWritableDatabase().update(TABLE_ALBUMS,  cv, FIELD_ALBUMS_ALBUMID + " = ?", new String[] {
                    Long.toString(albumID)
            });
        } else {
            // Removes albums whose tracks are gone or whose artists are all missing from the
            // artists table.
            getWritableDatabase().delete(TABLE_ALBUMS, FIELD_ALBUMS_ALBUMID + " = ?", new String[] {
                    Long.toString(albumID)
            });
        }
    }

    /**
     * Inserts a playlist with SongCount 0 and returns its PlaylistID, or 0 if the row cannot be
     * read back.
     */
    public long createPlaylistWithName(String name) {
        long playlistID = 0;

        ContentValues cv = new ContentValues();
        cv.put(FIELD_PLAYLISTS_PLAYLISTNAME, name);
        cv.put(FIELD_PLAYLISTS_SONGCOUNT, 0);

        // insert returns the new rowid, or -1 on failure; with -1 the lookup below finds no row
        // and the method returns 0.
        long rowid = getWritableDatabase().insert(TABLE_PLAYLISTS, null, cv);

        // PlaylistID is declared INTEGER PRIMARY KEY, which SQLite treats as an alias of rowid, so
        // this lookup returns the same number as rowid.
        Cursor c = getReadableDatabase().query(TABLE_PLAYLISTS, new String[] {
                FIELD_PLAYLISTS_PLAYLISTID
        }, "rowid = ?", new String[] {
                Long.toString(rowid)
        }, null, null, null);

        if (c.moveToFirst()) {
            playlistID = c.getLong(0);
        }

        c.close();

        return playlistID;
    }

    /**
     * Appends one track at the end of a playlist. The position written is the current SongCount,
     * so a playlist holding 4 entries gets the new one at position 4 and its count becomes 5. If
     * the playlist does not exist, nothing is written.
     */
    public void addTrackToPlaylist(long playlistID, long trackID) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query(TABLE_PLAYLISTS, null, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[]{
                Long.toString(playlistID)
        }, null, null, null);

        if (c.moveToFirst()) {
            long currentSongCount = c.getLong(c.getColumnIndex(FIELD_PLAYLISTS_SONGCOUNT));

            // The insert and the count update share one transaction, so either both take effect or
            // neither does.
            db.beginTransaction();

            try {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTID, playlistID);
                cv.put(FIELD_PLAYLISTTRACKS_TRACKID, trackID);
                cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION, currentSongCount);

                db.insert(TABLE_PLAYLISTTRACKS, null, cv);

                currentSongCount++;

                ContentValues songCountValues = new ContentValues();
                songCountValues.put(FIELD_PLAYLISTS_SONGCOUNT, currentSongCount);

                db.update(TABLE_PLAYLISTS, songCountValues, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[] {
                        Long.toString(playlistID)
                });

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        c.close();
    }

    /**
     * Appends several tracks in array order inside one transaction. With a SongCount of 4 and
     * three IDs, the positions written are 4, 5 and 6 and SongCount becomes 7. An empty array
     * writes the unchanged count back.
     */
    public void addTracksToPlaylist(long playlistID, long[] trackIDs) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query(TABLE_PLAYLISTS, null, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[]{
                Long.toString(playlistID)
        }, null, null, null);

        if (c.moveToFirst())
        {
            long currentSongCount = c.getLong(c.getColumnIndex(FIELD_PLAYLISTS_SONGCOUNT));

            db.beginTransaction();

            try {
                for (long trackID : trackIDs) {
                    ContentValues cv = new ContentValues();
                    cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTID, playlistID);
                    cv.put(FIELD_PLAYLISTTRACKS_TRACKID, trackID);
                    cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION, currentSongCount);

                    db.insert(TABLE_PLAYLISTTRACKS, null, cv);

                    currentSongCount++;
                }

                ContentValues songCountValues = new ContentValues();
                songCountValues.put(FIELD_PLAYLISTS_SONGCOUNT, currentSongCount);

                db.update(TABLE_PLAYLISTS, songCountValues, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[] {
                        Long.toString(playlistID)
                });

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        c.close();
    }

    /**
     * Removes the playlist's entries first and then the playlist row. These are two separate
     * statements outside a transaction.
     */
    public void deletePlaylist(long playlistID) {
        getWritableDatabase().delete(TABLE_PLAYLISTTRACKS, FIELD_PLAYLISTTRACKS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        });

        getWritableDatabase().delete(TABLE_PLAYLISTS, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        });
    }

    /**
     * Deletes the entry at one position of a playlist, lowers SongCount by one and renumbers the
     * rest. For example, positions 0 to 4 with 2 removed leave 0, 1, 3, 4, which become 0, 1, 2,
     * 3.
     */
    public void deleteTrackFromPlaylist(long playlistID, long playlistPosition) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query(TABLE_PLAYLISTS, null, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        }, null, null, null);

        // Stays 0 when the playlist row is missing.
        long currentSongCount = 0;

        if (c.moveToFirst()) {
            currentSongCount = c.getLong(c.getColumnIndex(FIELD_PLAYLISTS_SONGCOUNT));
        }

        c.close();

        db.delete(TABLE_PLAYLISTTRACKS,
                  FIELD_PLAYLISTTRACKS_PLAYLISTID + "= ? AND " +
                  FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION + "= ?",
                  new String[] {
                    Long.toString(playlistID),
                    Long.toString(playlistPosition)
                  });

        currentSongCount--;
        ContentValues countValues = new ContentValues();
        countValues.put(FIELD_PLAYLISTS_SONGCOUNT, currentSongCount);

        db.update(TABLE_PLAYLISTS, countValues, FIELD_PLAYLISTS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        });

        // Reads the remaining entries ordered by their old position, so each row's cursor index is
        // its new gap-free position.
        c = db.query(TABLE_PLAYLISTTRACKS, null, FIELD_PLAYLISTTRACKS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        }, null, null, FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION);

        // Groups the renumbering updates into a single transaction so that a failure part-way
        // leaves the old positions in place.
        db.beginTransactionNonExclusive();

        try {
            if (c.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    // getPosition is the zero-based index of the row in the ordered cursor, which
                    // becomes its new PlaylistPosition.
                    cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION, c.getPosition());

                    db.update(TABLE_PLAYLISTTRACKS, cv, FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID + "= ?", new String[] {
                            c.getString(c.getColumnIndex(FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID))
                    });

                } while (c.moveToNext());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        c.close();
    }

    /**
     * Moves one entry by loading the whole playlist in order, reordering it in memory and then
     * writing position i to every entry. Both positions must be less than the number of entries,
     * otherwise nothing changes. Callers must pass non-negative positions, because the size check
     * bounds them only from above.
     */
    public void moveTrackInPlaylist(long playlistID, long playlistPositionFrom, long playlistPositionTo) {
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<ContentValues> playlist = new ArrayList<ContentValues>();

        Cursor c = db.query(TABLE_PLAYLISTTRACKS, null, FIELD_PLAYLISTTRACKS_PLAYLISTID + "= ?", new String[] {
                Long.toString(playlistID)
        }, null, null, FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION);

        // A fresh cursor sits before the first row, so moveToNext visits every row, including the
        // first.
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Copies each row into ContentValues so that the cursor can be closed before the list
            // is reordered.
            DatabaseUtils.cursorRowToContentValues(c, cv);
            playlist.add(cv);
        }

        c.close();

        if (playlist.size() > playlistPositionFrom && playlist.size() > playlistPositionTo) {
            ContentValues movingItem = playlist.get((int)playlistPositionFrom);
            playlist.remove((int)playlistPositionFrom);
            // Because the item has already been taken out, a target after the source is shifted
            // down by one. For [A,B,C,D,E], moving from 1 to 3 gives [A,C,B,D,E], and moving from
            // 3 to 1 gives [A,D,B,C,E].
            playlist.add((int)(playlistPositionTo > playlistPositionFrom ? playlistPositionTo - 1 : playlistPositionTo), movingItem);

            db.beginTransactionNonExclusive();

            try {
                // Rewrites every entry, not only the moved ones, so the positions afterwards
                // always run from 0 to size minus 1.
                for (int i = 0; i < playlist.size(); i++) {
                    long playlistTrackID = playlist.get(i).getAsLong(FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID);

                    ContentValues cv = new ContentValues();
                    cv.put(FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION, i);

                    db.update(TABLE_PLAYLISTTRACKS, cv, FIELD_PLAYLISTTRACKS_PLAYLISTTRACKID + "= ?", new String[] {
                            Long.toString(playlistTrackID)
                    });
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Appends up to limit artist rows, starting at offset, to targetArray in ArtistID order, and
     * returns true when rows remain past this page. For example, with 25 artists, offset 0 and
     * limit 10 return true, while offset 20 and limit 10 return false because 30 is not less than
     * 25.
     */
    public boolean getArtists(JSONArray targetArray, long offset, long limit) {
        SQLiteDatabase db = getWritableDatabase();

        // The total is read with a separate statement from the page query.
        long count = DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM " + TABLE_ARTISTS, null);
        // SQLite's "LIMIT ?, ?" form takes the offset first and the row count second, matching the
        // order of the arguments.
        Cursor c = db.rawQuery("SELECT * FROM " + MusicDatabaseHelper.TABLE_ARTISTS + " ORDER BY " + FIELD_ARTISTS_ARTISTID + " LIMIT ?, ?", new String[] {
                Long.toString(offset),
                Long.toString(limit)
        });

        int colCount = c.getColumnCount();

        while (c.moveToNext()) {
            JSONObject object = new JSONObject();

            for (int iter = 0; iter < colCount; iter++) {
                String colName = c.getColumnName(iter);

                try {
                    // Each column is copied with the JSON type that matches its stored SQLite
                    // type, so the same column can come out as a number in one row and a string in
                    // another.
                    switch (c.getType(iter)) {
                        case Cursor.FIELD_TYPE_NULL:
                            // org.json treats putting null as removing the key, so NULL columns
                            // are simply absent from the object.
                            object.put(colName, null);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            object.put(colName, c.getLong(iter));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            object.put(colName, c.getDouble(iter));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            object.put(colName, c.getString(iter));
                            break;

                        // BLOB columns are skipped and do not appear in the JSON.
                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            targetArray.put(object);
        }

        c.close();

        return offset + limit < count;
    }

    /**
     * Same paging and JSON conversion as getArtists, applied to the albums table in AlbumID order;
     * the returned flag compares offset plus limit with the album count.
     */
    public boolean getAlbums(JSONArray targetArray, long offset, long limit) {
        SQLiteDatabase db = getWritableDatabase();

        long count = DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM " + TABLE_ALBUMS, null);
        // Includes the derived SongCount and ArtistsString columns written by
        // updateMetadataForAlbum.
        Cursor c = db.rawQuery("SELECT * FROM " + MusicDatabaseHelper.TABLE_ALBUMS + " ORDER BY " + FIELD_ALBUMS_ALBUMID + " LIMIT ?, ?", new String[] {
                Long.toString(offset),
                Long.toString(limit)
        });

        int colCount = c.getColumnCount();

        while (c.moveToNext()) {
            JSONObject object = new JSONObject();

            for (int iter = 0; iter < colCount; iter++) {
                String colName = c.getColumnName(iter);

                try {
                    switch (c.getType(iter)) {
                        case Cursor.FIELD_TYPE_NULL:
                            object.put(colName, null);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            object.put(colName, c.getLong(iter));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            object.put(colName, c.getDouble(iter));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            object.put(colName, c.getString(iter));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            targetArray.put(object);
        }

        c.close();

        return offset + limit < count;
    }

    /**
     * Same paging and conversion as getArtists, applied to the tracks table in TrackID order,
     * except that the Path column is never copied.
     */
    public boolean getTracks(JSONArray targetArray, long offset, long limit) {
        SQLiteDatabase db = getWritableDatabase();

        // The count covers all tracks, so the flag tells whether later pages exist whatever
        // columns are left out.
        long count = DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM " + TABLE_TRACKS, null);
        Cursor c = db.rawQuery("SELECT * FROM " + MusicDatabaseHelper.TABLE_TRACKS + " ORDER BY " + FIELD_TRACKS_TRACKID + " LIMIT ?, ?", new String[] {
                Long.toString(offset),
                Long.toString(limit)
        });

        int colCount = c.getColumnCount();

        while (c.moveToNext()) {
            JSONObject object = new JSONObject();

            for (int iter = 0; iter < colCount; iter++) {
                String colName = c.getColumnName(iter);

                // Leave the file path out of the result
                if (colName.equals(FIELD_TRACKS_PATH)) { continue; }

                try {
                    switch (c.getType(iter)) {
                        case Cursor.FIELD_TYPE_NULL:
                            object.put(colName, null);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            object.put(colName, c.getLong(iter));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            object.put(colName, c.getDouble(iter));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            object.put(colName, c.getString(iter));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            targetArray.put(object);
        }

        c.close();

        return offset + limit < count;
    }

    /**
     * Matches the exact stored name; String.valueOf turns a null name into the text "null", which
     * is then compared like any other name.
     */
    public boolean playlistExists(String name) {
        SQLiteDatabase db = getWritableDatabase();
        return DatabaseUtils.queryNumEntries(db, TABLE_PLAYLISTS, FIELD_PLAYLISTS_PLAYLISTNAME + " = ?", new String[] {
                String.valueOf(name)
        }) > 0;
    }

    /**
     * Same paging and conversion as getArtists for the playlists table in PlaylistID order, with
     * each object carrying PlaylistID, PlaylistName and SongCount.
     */
    public boolean getPlaylists(JSONArray targetArray, long offset, long limit) {
        SQLiteDatabase db = getWritableDatabase();

        long count = DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM " + TABLE_PLAYLISTS, null);
        Cursor c = db.rawQuery("SELECT * FROM " + MusicDatabaseHelper.TABLE_PLAYLISTS + " ORDER BY " + FIELD_PLAYLISTS_PLAYLISTID + " LIMIT ?, ?", new String[] {
                Long.toString(offset),
                Long.toString(limit)
        });

        int colCount = c.getColumnCount();

        while (c.moveToNext()) {
            JSONObject object = new JSONObject();

            for (int iter = 0; iter < colCount; iter++) {
                String colName = c.getColumnName(iter);

                try {
                    switch (c.getType(iter)) {
                        case Cursor.FIELD_TYPE_NULL:
                            object.put(colName, null);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            object.put(colName, c.getLong(iter));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            object.put(colName, c.getDouble(iter));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            object.put(colName, c.getString(iter));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            targetArray.put(object);
        }

        c.close();

        return offset + limit < count;
    }

    /**
     * Counts the entry rows themselves rather than reading the stored SongCount, and narrows the
     * long result to int.
     */
    public int getPlaylistTrackCount(long playlistID) {
        SQLiteDatabase db = getWritableDatabase();
        return (int)DatabaseUtils.queryNumEntries(db, TABLE_PLAYLISTTRACKS, FIELD_PLAYLISTTRACKS_PLAYLISTID + " = " + playlistID);
    }

    /**
     * Appends every entry of one playlist, in PlaylistPosition order, to targetArray. There is no
     * paging here, so large playlists are returned in one call.
     */
    public void getPlaylistTracks(JSONArray targetArray, long playlistID) {
        SQLiteDatabase db = getWritableDatabase();

        long count = DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM " + TABLE_PLAYLISTS, null);
        Cursor c = db.rawQuery("SELECT * FROM " + MusicDatabaseHelper.TABLE_PLAYLISTTRACKS + " WHERE " + FIELD_PLAYLISTTRACKS_PLAYLISTID + " = ?" + " ORDER BY " + FIELD_PLAYLISTTRACKS_PLAYLISTPOSITION, new String[] {
                Long.toString(playlistID)
        });

        int colCount = c.getColumnCount();

        while (c.moveToNext()) {
            JSONObject object = new JSONObject();

            for (int iter = 0; iter < colCount; iter++) {
                String colName = c.getColumnName(iter);

                try {
                    switch (c.getType(iter)) {
                        case Cursor.FIELD_TYPE_NULL:
                            object.put(colName, null);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            object.put(colName, c.getLong(iter));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            object.put(colName, c.getDouble(iter));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            object.put(colName, c.getString(iter));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            targetArray.put(object);
        }

        c.close();
    }

    /**
     * Returns the cached image file for an artist, or null. The inner UNION lists album artists
     * through their albums' tracks, and track artists only for tracks on albums with no album
     * artist; the outer WHERE keeps the rows for this artist.
     */
    public String getImagePathForArtist(long artistID) {
        SQLiteDatabase db = getReadableDatabase();

        final String query = "SELECT " + FIELD_TRACKS_PATH + " FROM ( " +
                // This first part returns artists who are album artists for at least one album
                "SELECT" +
                " alTbl." + FIELD_ALBUMS_ARTISTID + " _id, " +
                " aTbl." + FIELD_ARTISTS_ARTISTNAME + " " + FIELD_ARTISTS_ARTISTNAME + ", COUNT(alTbl." + FIELD_ALBUMS_ARTISTID + ") " + FIELD_ALBUMS_SONGCOUNT + ", " +
                " tTbl." + FIELD_TRACKS_PATH + " " + FIELD_TRACKS_PATH + ", " +
                " tTbl." + FIELD_TRACKS_HASARTWORK + " " +
                " FROM (SELECT * FROM " + TABLE_TRACKS + " ORDER BY " + FIELD_TRACKS_HASARTWORK + ", " + FIELD_TRACKS_ALBUMID + ") as tTbl" +
                " INNER JOIN (SELECT DISTINCT " + FIELD_ALBUMS_ALBUMID + ", " + FIELD_ALBUMS_ARTISTID + " FROM " + TABLE_ALBUMS + " WHERE " + FIELD_ALBUMS_ARTISTID + " IS NOT NULL) as alTbl" +
                " ON tTbl." + FIELD_TRACKS_ALBUMID + " = alTbl." + FIELD_ALBUMS_ALBUMID +
                " INNER JOIN " + TABLE_ARTISTS + " as aTbl" +
                " ON alTbl." + FIELD_ALBUMS_ARTISTID + " = aTbl." + FIELD_ARTISTS_ARTISTID +
                " GROUP BY alTbl." + FIELD_ALBUMS_ARTISTID +

                // This second part returns artists who do not own an album (so technically they can't have the "Album Artist" role)
                " UNION " +
                " SELECT" +
                " aTbl." + FIELD_ARTISTS_ARTISTID + " _id, " +
                " aTbl." + FIELD_ARTISTS_ARTISTNAME + ", COUNT(aTbl." + FIELD_ARTISTS_ARTISTID + ") " + FIELD_ALBUMS_SONGCOUNT + ", " +
                " tTbl." + FIELD_TRACKS_PATH + " " + FIELD_TRACKS_PATH + ", " +
                " tTbl." + FIELD_TRACKS_HASARTWORK + " " +
                " FROM (SELECT * FROM " + TABLE_TRACKS + " WHERE " + FIELD_TRACKS_ALBUMID + " NOT IN (SELECT DISTINCT " + FIELD_ALBUMS_ALBUMID + " FROM " + TABLE_ALBUMS + " WHERE " + FIELD_ALBUMS_ARTISTID + " IS NOT NULL) ORDER BY " + FIELD_TRACKS_HASARTWORK + ", " + FIELD_TRACKS_ALBUMID + ") as tTbl" +
                " INNER JOIN " + TABLE_ARTISTS + " as aTbl" +
                " ON  tTbl." + FIELD_TRACKS_ARTISTID + " = aTbl." + FIELD_ARTISTS_ARTISTID +
                " GROUP BY aTbl." + FIELD_ARTISTS_ARTISTID +
                " ) WHERE _id = " + artistID;

        // The artist ID is concatenated as a long into the SQL text, so no bind arguments are
        // needed.
        Cursor c = db.rawQuery(query, null);

        String path = null;

        // Only the Path column of the first returned row is used. If the artist matches in both
        // halves of the UNION, whichever row SQLite returns first decides.
        if (c.moveToFirst()) {
            String cachedImagePath = c.getString(0);
            // A new MediaImageCache is created on every call from the stored application context,
            // and the path it returns is only handed back when that file exists on disk.
            MediaImageCache imageCache = new MediaImageCache(mContext);
            String imagePath = imageCache.cachedImagePathForPath(cachedImagePath);

            File f = new File(imagePath);

            if (f.exists()) {
                path = imagePath;
            }
        }

        c.close();

        return path;
    }

    /**
     * Returns the cached image file for one album, or null.
     */
    public String getImagePathForAlbum(long albumID) {
        SQLiteDatabase db = getReadableDatabase();

        // The inner join with a subquery sorted by HasArtwork descending is what puts tracks with
        // artwork ahead of those without for this album.
        final String query = "SELECT tTbl." + FIELD_TRACKS_PATH +
                " FROM " + TABLE_ALBUMS + " AS aTbl" +
                " INNER JOIN (SELECT * FROM " + MusicDatabaseHelper.TABLE_TRACKS + " ORDER BY " + FIELD_TRACKS_HASARTWORK + " DESC, " + FIELD_TRACKS_ALBUMID + ") as tTbl" +
                " ON aTbl." + FIELD_ALBUMS_ALBUMID + " = tTbl." + FIELD_TRACKS_ALBUMID +
                " WHERE aTbl." + FIELD_ALBUMS_ALBUMID + " = ?";

        Cursor c = db.rawQuery(query, new String[] {
                Long.toString(albumID)
        });

        String path = null;

        // Uses the first track row returned for the album, one with artwork where there is one.
        // Returns null when the album has no tracks or no cached image exists.
        if (c.moveToFirst()) {
            String cachedImagePath = c.getString(0);
            MediaImageCache imageCache = new MediaImageCache(mContext);
            String imagePath = imageCache.cachedImagePathForPath(cachedImagePath);

            File f = new File(imagePath);

            if (f.exists()) {
                path = imagePath;
            }
        }

        c.close();

        return path;
    }

    /**
     * Returns {TrackID, AlbumID, artist ID} for the track stored at path, in that order, with -1
     * in every slot when no row matches.
     */
    public long[] getTrackAlbumArtistIdsForPath(String path) {
        long[] result = new long[] {
                -1,
                -1,
                -1
        };

        SQLiteDatabase db = getReadableDatabase();

        // The inner join with the albums table means a track whose AlbumID has no album row is not
        // found, and all three values stay -1.
        final String query = "SELECT" +
                " tTbl." + FIELD_TRACKS_TRACKID + " TrackID, " +
                " tTbl." + FIELD_TRACKS_ARTISTID + " ArtistID, " +
                " tTbl." + FIELD_TRACKS_ALBUMID + " AlbumID, " +
                " aTbl." + FIELD_ALBUMS_ARTISTID + " AlbumArtistID" +
                " FROM " + TABLE_TRACKS + " as tTbl" +
                " INNER JOIN " + TABLE_ALBUMS + " as aTbl " +
                " ON tTbl." + FIELD_TRACKS_ALBUMID + " = " + "aTbl." + FIELD_ALBUMS_ALBUMID +
                " WHERE tTbl." + FIELD_TRACKS_PATH + " = ?";

        // The path is bound as an argument, so quotes or other special characters in file names do
        // not change the SQL.
        Cursor c = db.rawQuery(query, new String[] {
                path
        });

        if (c.moveToFirst()) {
            long trackID = c.getLong(0);
            long trackArtistID = c.getLong(1);
            long trackAlbumID = c.getLong(2);
            long trackAlbumArtistID = c.getLong(3);

            result[0] = trackID;
            result[1] = trackAlbumID;
            // Prefers the album's artist. An album artist of 0 or less, which includes a NULL read
            // as 0 by getLong, falls back to the track's own artist.
            result[2] = trackAlbumArtistID > 0 ? trackAlbumArtistID : trackArtistID;
        }

        c.close();

        return result;
    }
}
