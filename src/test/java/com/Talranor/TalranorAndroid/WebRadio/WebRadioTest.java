/*
 * Covers the web radio screens and favourites using the app's station list and a local HTTP
 * stream. The first test walks countries, a country's stations, the genre page and search,
 * comparing only enabled rows because section headers are disabled, and checks the fast-scroll
 * sections. The second serves a generated WAV from an in-process HttpServer, lists one station
 * built from a string array, toggles it as a favourite with the row's accessory button, plays it
 * and queues a file in its place. It then plays and removes the station from the favourites
 * screen, and stops the server in finally.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SearchView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.CyberdriveZeus.TestAudio;
import com.Talranor.TalranorAndroid.Favorites.FavoritesActivity;
import com.Talranor.TalranorAndroid.Favorites.FavoritesHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.WebRadioMediaItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class WebRadioTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The rows of a list that are not section headers. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        List<String> texts = AppHost.texts(list, R.id.textView);
        // Headers are told apart by the adapter's isEnabled, so the texts must line up one to one
        // with adapter positions.
        for (int i = 0; i < texts.size(); i++)
            if (list.getAdapter().isEnabled(i))
                rows.add(texts.get(i));
        return rows;
    }

    @Test
    public void countriesGenresStationsAndSearchComeFromTheStationList() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_WEB_RADIO);
        WebRadioActivity radio = host.openStarted(main, WebRadioActivity.class);

        ListView countries = AppHost.find(radio.findViewById(R.id.pager), ListView.class);
        assertEquals(Arrays.asList("Austria", "Germany", "Switzerland"), rows(countries));
        // the fast scroller shows a row's own letter
        SectionIndexer index = (SectionIndexer) countries.getAdapter();
        // Position 1 is Austria, the first row after the A header, so its section letter is A.
        assertEquals("A", index.getSections()[index.getSectionForPosition(1)]);
        // The tap uses the position of Germany's text, which counts the header rows.
        AppHost.tap(countries, AppHost.texts(countries, R.id.textView).indexOf("Germany"));
        WebRadioStationsActivity stations = host.openStarted(radio, WebRadioStationsActivity.class);
        assertEquals(Arrays.asList("Berlin Classics", "Harbour Rock", "Rhine Pop"), rows(stations.findViewById(R.id.listView)));
        // a station without a name is listed under "#"
        WebRadioStation unnamed = new WebRadioStation(new String[] {"8", "", "Here", "", "Nowhere", "mp3", "http://127.0.0.1:9/", "", "Test"});
        // A separate stations screen gets only this station through EXTRA_STATIONS, so its first
        // and only section belongs to the unnamed station.
        ListView unnamedList = Robolectric.buildActivity(WebRadioStationsActivity.class, new Intent(radio, WebRadioStationsActivity.class)
                .putExtra(WebRadioStationsActivity.EXTRA_STATIONS, new WebRadioStation[] {unnamed})).setup().get().findViewById(R.id.listView);
        assertEquals("#", ((SectionIndexer) unnamedList.getAdapter()).getSections()[0]);

        // the second page: its tab in the strip selects it
        ViewGroup tabs = (ViewGroup) ((ViewGroup) radio.findViewById(R.id.pageIndicator)).getChildAt(0);
        // The first child of the page indicator holds one view per tab; clicking the second
        // selects page 1.
        tabs.getChildAt(1).performClick();
        host.run();
        View screen = radio.getWindow().getDecorView();
        // The window is measured and laid out at 480 by 800 so the pager's children get positions;
        // the loop keeps the last child whose left edge is past zero, which is not the first page.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        ViewGroup pager = radio.findViewById(R.id.pager);
        ListView genres = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() > 0)
                genres = AppHost.find(pager.getChildAt(i), ListView.class);
        assertEquals(1, ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        assertEquals(Arrays.asList("Classical", "Jazz", "Pop", "Rock"), rows(genres));

        // search narrows as it is typed
        shadowOf(radio).clickMenuItem(R.id.searchItem);
        WebRadioSearchActivity search = host.openStarted(radio, WebRadioSearchActivity.class);
        SearchView field = AppHost.find(search.getWindow().getDecorView(), SearchView.class);
        ListView found = search.findViewById(R.id.listView);
        // With submit false, setQuery only changes the text, so the results show filtering as it
        // is typed: "r" matches four names and "rock" two, regardless of case.
        field.setQuery("r", false);
        assertEquals(Arrays.asList("Berlin Classics", "Harbour Rock", "Rhine Pop", "Zurich Rock"), AppHost.texts(found, R.id.textView));
        field.setQuery("rock", false);
        assertEquals(Arrays.asList("Harbour Rock", "Zurich Rock"), AppHost.texts(found, R.id.textView));
    }

    @Test
    public void aStationPlaysAndIsMarkedAndPlayedAsAFavourite() throws Exception {
        AppHost host = new AppHost();
        // A generated 22050 Hz WAV is read into memory so every request to /live is served the
        // same bytes, and that samplerate is checked later on the player.
        byte[] wav = Files.readAllBytes(TestAudio.wav(new File(folder.getRoot(), "stream.wav"), 20, 22050, 1, false).toPath());
        // Port 0 lets the system pick a free port, read back from getAddress when the URL is
        // built; the second 0 uses the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            // The known length is sent as Content-Length, and exceptions while writing are
            // swallowed so a closed connection does not surface from the handler.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            } catch (Exception ignored) {
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            WebRadioStation station = new WebRadioStation(new String[] {"9", "Loop Radio", "Here", "", "Nowhere", "mp3", url, "", "Test"});
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            host.run();
            WebRadioStationsActivity stations = Robolectric.buildActivity(WebRadioStationsActivity.class,
                    new Intent(main, WebRadioStationsActivity.class).putExtra(WebRadioStationsActivity.EXTRA_STATIONS, new WebRadioStation[] {station}))
                    .setup().visible().get();
            host.run();
            ListView list = stations.findViewById(R.id.listView);

            // the row's button marks and unmarks a favourite
            View row = list.getAdapter().getView(1, null, list);
            row.findViewById(R.id.accessoryButton).performClick();
            assertTrue(new FavoritesHelper(main).containsRadioStationUrl(url));
            row.findViewById(R.id.accessoryButton).performClick();
            assertFalse(new FavoritesHelper(main).containsRadioStationUrl(url));
            row.findViewById(R.id.accessoryButton).performClick();

            // Tapping the row opens now playing with a WebRadioMediaItem, which once playing
            // reports the stream's 22050 samplerate.
            AppHost.tap(list, 1);
            host.openStarted(stations, NowPlayingActivity.class);
            MediaPlayerService player = host.service(MediaPlayerService.class);
            assertTrue(player.getCurrentItem() instanceof WebRadioMediaItem);
            host.waitFor(player::isPlaying, 10000);
            assertEquals(22050, player.getCurrentItem().getSamplerate());
            // songs added while a station plays take its place, even when added after it
            File song = TestAudio.wav(new File(folder.getRoot(), "song.wav"), 1, 22050, 1, false, "TIT2", "Song");
            host.app.startService(MediaPlayerService.getAddToPlayQueueIntent(host.app, new String[] {song.getPath()}, 1));
            host.run();
            // Afterwards the queue holds only the added song, with the station gone from it.
            assertEquals(Arrays.asList("Song"), AppHost.queue(player));

            // the favourites screen lists the station, plays it and removes it
            player.pause();
            shadowOf(main).clickMenuItem(MainActivity.MENU_FAVORITES);
            FavoritesActivity favorites = host.openStarted(main, FavoritesActivity.class);
            ListView favoriteList = favorites.findViewById(R.id.listView);
            assertEquals(Arrays.asList("Loop Radio"), rows(favoriteList));
            // Position 1 again, after the header row.
            AppHost.tap(favoriteList, 1);
            host.run();
            host.waitFor(player::isPlaying, 10000);
            assertEquals("Loop Radio", player.getCurrentItem().getTitle());

            // The accessory button on the favourites list removes the station, leaving no saved
            // radio stations.
            favoriteList.getAdapter().getView(1, null, favoriteList).findViewById(R.id.accessoryButton).performClick();
            host.run();
            assertEquals(0, new FavoritesHelper(main).getRadioStations().length);
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
