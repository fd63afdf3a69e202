package com.Talranor.TalranorAndroid.Services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorMetadataReader.TalranorMetadataObject;
import com.Talranor.TalranorMetadataReader.TalranorMetadataReader;

import java.io.File;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;

/**
 * Fills the library database from the audio files on the device's storage, off the main thread:
 * new and changed files are written, rows of files that are gone are removed, and the album and
 * artist counts are brought up to date. "MediaScannerServiceBroadcastAction" tells the open lists
 * when it is done.
 */
public class MediaScannerService extends Service {
    public static final String BROADCAST_ACTION = "MediaScannerServiceBroadcastAction";

    private Thread mScanThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A scan already under way covers this request too.
        if (mScanThread == null) {
            mScanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    scan();
                    sendBroadcast(new Intent(BROADCAST_ACTION));
                    mScanThread = null;
                    stopSelf();
                }
            }, "MediaScanner");
            mScanThread.start();
        }
        return START_NOT_STICKY;
    }

    private void scan() {
        MusicDatabaseHelper helper = MusicDatabaseHelper.getInstance(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        HashSet<String> found = new HashSet<String>();

        scanFolder(Environment.getExternalStorageDirectory(), db, found);

        // Rows of files that are no longer there
        Cursor c = db.query(MusicDatabaseHelper.TABLE_TRACKS, new String[] {MusicDatabaseHelper.FIELD_TRACKS_PATH}, null, null, null, null, null);
        MediaImageCache imageCache = new MediaImageCache(this);
        while (c.moveToNext()) {
            String path = c.getString(0);
            if (!found.contains(path)) {
                db.delete(MusicDatabaseHelper.TABLE_TRACKS, MusicDatabaseHelper.FIELD_TRACKS_PATH + " = ?", new String[] {path});
                imageCache.removePathFromCache(path);
            }
        }
        c.close();

        helper.updateMetadataForAllAlbums();
        helper.updateMetadataForAllArtists();
    }

    private void scanFolder(File folder, SQLiteDatabase db, HashSet<String> found) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.getName().startsWith("."))
                continue;
            if (child.isDirectory()) {
                scanFolder(child, db, found);
            } else if (isPlayable(child)) {
                found.add(child.getAbsolutePath());
                addTrack(child.getAbsolutePath(), db);
            }
        }
    }

    /** A file whose extension the player supports. */
    public static boolean isPlayable(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && MediaPlayerService.supportedFileExtensions.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    private void addTrack(String path, SQLiteDatabase db) {
        TalranorMetadataObject metadata = new TalranorMetadataReader().readMetadataOfFileAtPath(path, true);

        // The same fallbacks as PathMediaItem: the file name for a missing title, "unknown" for
        // a missing artist or album.
        String title = metadata.title;
        if (title == null || title.length() == 0) {
            title = path.substring(path.lastIndexOf("/") + 1);
            int dotPos = title.lastIndexOf(".");
            if (dotPos > 0)
                title = title.substring(0, dotPos);
        }
        String artist = metadata.artist;
        if (artist == null || artist.length() == 0)
            artist = getResources().getString(R.string.string_unknown_artist);
        String album = metadata.album;
        if (album == null || album.length() == 0)
            album = getResources().getString(R.string.string_unknown_album);

        long artistID = artistIdForName(artist, db);
        long albumArtistID = (metadata.albumArtist != null && metadata.albumArtist.length() > 0) ? artistIdForName(metadata.albumArtist, db) : artistID;
        long albumID = albumIdFor(album, albumArtistID, db);
        boolean hasArtwork = metadata.artwork != null;

        ContentValues cv = new ContentValues();
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_ARTISTID, artistID);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_ALBUMID, albumID);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_PATH, path);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_HASARTWORK, hasArtwork ? 1 : 0);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_BITRATE, metadata.bitrate);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_BPM, metadata.bpm);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_COMMENTS, metadata.comments);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_COMPOSER, metadata.composer);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_DISCNUMBER, metadata.discNumber);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_DURATION, metadata.duration);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_FILETYPE, metadata.fileType);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_GENRE, metadata.genre);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_RESOLUTION, metadata.resolution);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_SAMPLERATE, metadata.samplerate);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_TITLE, title);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_TOTALDISCNUMBER, metadata.totalDiscNumber);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_TOTALTRACKNUMBER, metadata.totalTrackNumber);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_TRACKNUMBER, metadata.trackNumber);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_YEAR, metadata.year);
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_SORTKEY, sortKey(album, metadata.discNumber, metadata.trackNumber, title));
        cv.put(MusicDatabaseHelper.FIELD_TRACKS_SORTKEYNONUMBERS, sortKeyNoNumbers(title));

        // A known path keeps its TrackID, which playlists refer to.
        if (db.update(MusicDatabaseHelper.TABLE_TRACKS, cv, MusicDatabaseHelper.FIELD_TRACKS_PATH + " = ?", new String[] {path}) == 0)
            db.insert(MusicDatabaseHelper.TABLE_TRACKS, null, cv);

        if (hasArtwork)
            new MediaImageCache(this).addPathToCache(path);
    }

    private static long artistIdForName(String name, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(MusicDatabaseHelper.FIELD_ARTISTS_ARTISTNAME, name);
        cv.put(MusicDatabaseHelper.FIELD_ARTISTS_SONGCOUNT, 0);
        return idFor(db, MusicDatabaseHelper.TABLE_ARTISTS, MusicDatabaseHelper.FIELD_ARTISTS_ARTISTID,
                MusicDatabaseHelper.FIELD_ARTISTS_ARTISTNAME + " = ?", new String[] {name}, cv);
    }

    private static long albumIdFor(String name, long artistID, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(MusicDatabaseHelper.FIELD_ALBUMS_ALBUMNAME, name);
        cv.put(MusicDatabaseHelper.FIELD_ALBUMS_ARTISTID, artistID);
        cv.put(MusicDatabaseHelper.FIELD_ALBUMS_SONGCOUNT, 0);
        return idFor(db, MusicDatabaseHelper.TABLE_ALBUMS, MusicDatabaseHelper.FIELD_ALBUMS_ALBUMID,
                MusicDatabaseHelper.FIELD_ALBUMS_ALBUMNAME + " = ? AND " + MusicDatabaseHelper.FIELD_ALBUMS_ARTISTID + " = ?",
                new String[] {name, Long.toString(artistID)}, cv);
    }

    /** The id of the row that matches, or of a new row with the given values. */
    private static long idFor(SQLiteDatabase db, String table, String idColumn, String where, String[] args, ContentValues newRow) {
        Cursor c = db.query(table, new String[] {idColumn}, where, args, null, null, null);
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        return db.insert(table, null, newRow);
    }

    /** Orders an artist's songs by album, disc, track number and title. */
    static String sortKey(String album, String disc, String track, String title) {
        return String.format(Locale.US, "%s\u0001%04d\u0001%04d\u0001%s", album.toLowerCase(Locale.US), leadingNumber(disc), leadingNumber(track), title.toLowerCase(Locale.US));
    }

    /** The title in upper case without accents and without the digits and signs before its first letter. */
    static String sortKeyNoNumbers(String title) {
        String plain = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.US);
        int start = 0;
        while (start < plain.length() && !Character.isLetter(plain.charAt(start)))
            start++;
        return plain.substring(start);
    }

    private static int leadingNumber(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)) && n < 1000; i++)
            n = n * 10 + (s.charAt(i) - '0');
        return n;
    }
}
