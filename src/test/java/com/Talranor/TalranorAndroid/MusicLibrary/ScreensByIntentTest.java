/*
 * Drives the music-library track screens in Robolectric, each opened by an intent that carries an
 * album, artist or playlist id, and checks the rows they list and the title the player service
 * takes up after a tap. Ids come from the app's database through id. playFrom does the shared
 * work: it starts the screen, waits until the list holds the expected number of rows, compares
 * their texts, taps one row, follows the started now-playing screen and reads the service's
 * current item. The last test instead walks the playlists screen, after the playlist manager has
 * been fetched while storage was unmounted.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.Playlist.PathPlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class ScreensByIntentTest {

    /**
     * Runs a one-value query with name bound to its single placeholder and returns the first
     * column of the first row as a long. DatabaseUtils.longForQuery throws when no row matches, so
     * a wrong fixture name fails the test here.
     */
    static long id(Library library, String query, String name) {
        return DatabaseUtils.longForQuery(MusicDatabaseHelper.getInstance(library.host.app).getReadableDatabase(), query, new String[] {name});
    }

    /** Opens the screen with the intent, waits for its list, taps the row and gives the title that then plays. */
    static <T extends Activity> String playFrom(Library library, Class<T> screen, Intent intent, int row, String... rows) {
        // The intent is given the screen as its target class, so callers pass only the extras;
        // setup and visible carry the activity through creation and resume and attach its window.
        T activity = Robolectric.buildActivity(screen, intent.setClass(library.main, screen)).setup().visible().get();
        ListView list = activity.findViewById(R.id.listView);
        // Rows are filled asynchronously, so this waits up to ten seconds for the adapter count to
        // equal the number of expected texts before they are compared.
        library.host.waitFor(() -> list.getAdapter().getCount() == rows.length, 10000);
        assertEquals(Arrays.asList(rows), AppHost.texts(list, R.id.textView));
        // row is an adapter position, so any header or textless rows are counted too.
        AppHost.tap(list, row);
        // The tap must have started NowPlayingActivity; the current item is read only after that
        // screen is opened.
        library.host.openStarted(activity, NowPlayingActivity.class);
        return library.host.service(MediaPlayerService.class).getCurrentItem().getTitle();
    }

    @Test
    public void albumTracksScreenListsAndPlays() throws Exception {
        Library library = new Library();
        // The album id is looked up by name rather than written in, and the screen lists the
        // album's two tracks, so position 1 is Bridge.
        long album = id(library, "SELECT AlbumID FROM AlbumsTable WHERE AlbumName = ?", "Shores");
        assertEquals("Bridge", playFrom(library, MusicLibraryAlbumTracksActivity.class,
                new Intent().putExtra(MusicLibraryAlbumTracksActivity.EXTRA_ALBUM_ID, album), 1, "Apple Song", "Bridge"));
    }

    @Test
    public void artistTracksScreenListsAndPlays() throws Exception {
        Library library = new Library();
        // Position 0 is the Shores album header and positions 1 and 2 are its tracks, so position
        // 1 plays Apple Song.
        long artist = id(library, "SELECT ArtistID FROM ArtistsTable WHERE ArtistName = ?", "Lake Band");
        assertEquals("Apple Song", playFrom(library, MusicLibraryArtistTracksActivity.class,
                new Intent().putExtra(MusicLibraryArtistTracksActivity.EXTRA_ARTIST_ID, artist), 1, "Shores", "Apple Song", "Bridge"));
        // with a second album, its header starts the artist's queue at that album's first track,
        // even where the album's id is also the id of a track before it (Skies and Bridge here)
        MusicDatabaseHelper.getInstance(library.host.app).getWritableDatabase().execSQL(
                "UPDATE TracksTable SET ArtistID = ? WHERE Title = ?", new Object[] {artist, "Cloud"});
        // After the update, Skies becomes a second header at position 3, and tapping it must play
        // Cloud, its first track.
        assertEquals("Cloud", playFrom(library, MusicLibraryArtistTracksActivity.class,
                new Intent().putExtra(MusicLibraryArtistTracksActivity.EXTRA_ARTIST_ID, artist), 3, "Shores", "Apple Song", "Bridge", "Skies", "Cloud"));
    }

    @Test
    public void playlistTracksScreenListsADatabasePlaylistAndPlays() throws Exception {
        Library library = new Library();
        MusicDatabaseHelper db = MusicDatabaseHelper.getInstance(library.host.app);
        // A playlist held in the database, unlike the PlaylistManager playlist of the last test;
        // Cloud is added before Apple Song and the screen keeps that order.
        long playlist = db.createPlaylistWithName("Evening");
        db.addTracksToPlaylist(playlist, new long[] {
                id(library, "SELECT TrackID FROM TracksTable WHERE Title = ?", "Cloud"),
                id(library, "SELECT TrackID FROM TracksTable WHERE Title = ?", "Apple Song")});
        // Position 0 is a row without text, so position 2 is the second track, Apple Song.
        assertEquals("Apple Song", playFrom(library, MusicLibraryPlaylistTracksActivity.class,
                new Intent().putExtra(MusicLibraryPlaylistTracksActivity.EXTRA_PLAYLIST_ID, playlist), 2, null, "Cloud", "Apple Song"));
    }

    @Test
    public void playlistsScreenOpensAPlaylistAndPlays() throws Exception {
        Library library = new Library();
        Playlist playlist = PlaylistManager.getDefaultInstance(library.host.app).addPlaylist("Morning");
        // Each path item points at a fixture file and carries its title, album and artist.
        playlist.add(new PathPlaylistItem(library.bridge.getPath(), "Bridge", "Shores", "Lake Band"));
        playlist.add(new PathPlaylistItem(library.cloud.getPath(), "Cloud", "Skies", "River"));
        playlist.save();
        // loaded while the storage is away, the playlist keeps the tracks it cannot see
        File music = new File(library.host.storage, "Music"), away = new File(library.host.storage, "Away");
        // The Music folder is renamed away and storage reported unmounted while getDefaultInstance
        // runs; both are restored before the screen opens, so it must still list both tracks.
        music.renameTo(away);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PlaylistManager.getDefaultInstance(library.host.app);
        away.renameTo(music);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MusicLibraryPlaylistsActivity screen = Robolectric.buildActivity(MusicLibraryPlaylistsActivity.class).setup().visible().get();
        // host.run lets pending work finish before the list is read.
        library.host.run();
        // The list is looked up again after each tap because opening a playlist replaces what
        // R.id.content holds.
        ListView playlists = AppHost.find(screen.findViewById(R.id.content), ListView.class);
        assertEquals(Arrays.asList("Morning"), AppHost.texts(playlists, R.id.textView));
        AppHost.tap(playlists, 0);
        library.host.run();
        ListView tracks = AppHost.find(screen.findViewById(R.id.content), ListView.class);
        // A textless first row comes before the tracks, so position 2 taps Cloud.
        assertEquals(Arrays.asList(null, "Bridge", "Cloud"), AppHost.texts(tracks, R.id.textView));
        AppHost.tap(tracks, 2);
        library.host.openStarted(screen, NowPlayingActivity.class);
        assertEquals("Cloud", library.host.service(MediaPlayerService.class).getCurrentItem().getTitle());
    }
}
