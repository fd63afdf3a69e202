/*
 * Tests the music library screens over a Library fixture of three tracks on two albums by two
 * artists. It covers the scan filling the titles, albums and artists tabs and a rescan after a
 * file is deleted. It also covers section headers and search in the titles tab, and playing from
 * an album or opening an artist. library.tab is used to switch tabs and get their lists, and
 * library.list to read whatever list is shown after a tap or rescan.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SearchView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.PathMediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class MusicLibraryTest {

    @Test
    public void scanFillsTheListsAndASecondScanDropsADeletedFile() throws Exception {
        Library library = new Library();
        // the titles tab shows the scan's rows as soon as the start screen is back
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), titles(library.list()));
        assertEquals(Arrays.asList("Shores", "Skies"), AppHost.texts(library.tab(R.id.albumButton), R.id.textView));
        assertEquals(Arrays.asList("Lake Band", "River"), AppHost.texts(library.tab(R.id.artistButton), R.id.textView));

        library.cloud.delete();
        // Deleting the Cloud file and scanning again must drop its row, leaving Lake Band as the
        // only artist.
        library.scan();
        // so is the artists tab, the one shown when Settings was opened
        library.host.waitFor(() -> library.list().getAdapter().getCount() == 1, 10000);
        assertEquals(Arrays.asList("Lake Band"), AppHost.texts(library.list(), R.id.textView));
        assertEquals(Arrays.asList("Apple Song", "Bridge"), titles(library.tab(R.id.titleButton)));
    }

    @Test
    public void titlesHaveSectionHeadersAndSearchNarrowsThem() throws Exception {
        Library library = new Library();
        ListView titles = library.tab(R.id.titleButton);
        // Each letter header comes before its tracks and is a row of its own, which is why row 1
        // is the first track.
        assertEquals(Arrays.asList("A", "Apple Song", "B", "Bridge", "C", "Cloud"), AppHost.texts(titles, R.id.textView));

        shadowOf(library.main).clickMenuItem(R.id.startSearchItem);
        ((SearchView) library.main.getActionBar().getCustomView()).setQuery("bri", true);
        library.host.waitFor(() -> library.list().getAdapter().getCount() == 2, 10000);
        assertEquals(Arrays.asList("B", "Bridge"), AppHost.texts(library.list(), R.id.textView));
    }

    @Test
    public void albumsTabOpensAnAlbumAndPlaysFromItsSecondTrack() throws Exception {
        Library library = new Library();
        // Row 0 is the first album, Shores, whose tracks are Apple Song and Bridge.
        AppHost.tap(library.tab(R.id.albumButton), 0);
        ListView tracks = library.list();
        assertEquals(Arrays.asList("Apple Song", "Bridge"), AppHost.texts(tracks, R.id.textView));

        // Row 1 is Bridge, so the queue holds the album's two tracks with Bridge current.
        AppHost.tap(tracks, 1);
        library.host.openStarted(library.main, NowPlayingActivity.class);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        assertEquals(2, player.getItems().length);
        assertEquals(library.bridge.getPath(), ((PathMediaItem) player.getCurrentItem()).getPath());
    }

    @Test
    public void artistsTabShowsAnArtistsAlbumsAndAllSongs() throws Exception {
        Library library = new Library();
        AppHost.tap(library.tab(R.id.artistButton), 0);
        ListView details = library.list();
        // the "All songs" header row, then the artist's album
        assertEquals(Arrays.asList("All songs", "Shores"), AppHost.texts(details, R.id.textView));

        // Tapping the All songs row lists the artist's tracks.
        AppHost.tap(details, 0);
        assertEquals(Arrays.asList("Apple Song", "Bridge"), AppHost.texts(library.list(), R.id.textView));
    }

    /** The track rows of the titles list, without its section headers. */
    private static java.util.List<String> titles(ListView list) {
        // Keeps only the rows the adapter reports as enabled, which the headers are not; the texts
        // are read again on each pass, so their indexes follow the adapter's.
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().isEnabled(i))
                titles.add(AppHost.texts(list, R.id.textView).get(i));
        return titles;
    }
}
