package com.Talranor.CyberdriveZeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;

import com.Talranor.TalranorAndroid.Favorites.FavoritesActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.Settings.SettingsActivity;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;
import com.Talranor.TalranorAndroid.WebRadio.WebRadioActivity;
import com.Talranor.TalranorAndroid.YouTube.YouTubeSearchActivity;
import com.Talranor.TalranorAndroid.YouTube.YouTubeTopFragment;

import com.google.api.client.util.DateTime;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * AppTestRunner leaves the tag reader uninstrumented and pauses the player after the test, so
 * playback cannot post into a later test.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheLibraryTabsAndTheMenuOpensEachScreen() throws Exception {
        // The host must exist before the activity: it clears the app's singletons and points the
        // YouTube root URL at loopback before MainActivity reads them.
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the service starts that the activity's creation queued, so the player service
        // has run before its samplerate is read.
        host.run();

        assertEquals("Titles", ((Button) main.findViewById(R.id.titleButton)).getText().toString());
        assertEquals("Folders", ((Button) main.findViewById(R.id.folderButton)).getText().toString());
        assertEquals("History", ((Button) main.findViewById(R.id.historyButton)).getText().toString());
        assertNotNull(main.findViewById(R.id.slimNowPlayingContainer));
        // the player service was started and set up at the persisted samplerate
        assertEquals(44100, MediaPlayerService.getPersistedSamplerate(main));

        // Each click must be followed by its openStarted, because openStarted takes the next
        // started activity from main's shadow; two clicks in a row would compare the wrong intent.
        shadowOf(main).clickMenuItem(MainActivity.MENU_WEB_RADIO);
        assertNotNull(host.openStarted(main, WebRadioActivity.class).findViewById(R.id.pager));
        shadowOf(main).clickMenuItem(MainActivity.MENU_FAVORITES);
        host.openStarted(main, FavoritesActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.MENU_YOUTUBE_SEARCH);
        host.openStarted(main, YouTubeSearchActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        host.openStarted(main, SettingsActivity.class);

        // The top and preferences entries both start MainActivity again, telling them apart only
        // by the fragment placed in android.R.id.content.
        shadowOf(main).clickMenuItem(MainActivity.MENU_YOUTUBE_TOP);
        MainActivity top = host.openStarted(main, MainActivity.class);
        assertTrue(top.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof YouTubeTopFragment);
        // the top videos of the last year, as the stand-in's catalogue holds them
        int lastYear = 0;
        // A fixed number would drift with the clock, so every catalogue entry whose publishedAt
        // lies within 365*24*3600*1000 = 31,536,000,000 ms of now is counted.
        JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/standin/youtube/catalogue.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < catalogue.length(); i++)
            if (DateTime.parseRfc3339(catalogue.getJSONObject(i).getString("publishedAt")).getValue() > System.currentTimeMillis() - 365L * 24 * 3600 * 1000)
                lastYear++;
        // Copied into a final local so that the lambda below can use it.
        int expected = lastYear;
        // The list fills from background work, so waitFor keeps running the host until the adapter
        // holds exactly that many rows, for up to 10 s.
        host.waitFor(() -> ((ListView) top.findViewById(R.id.listView)).getAdapter().getCount() == expected, 10000);

        shadowOf(main).clickMenuItem(MainActivity.MENU_PREFERENCES);
        MainActivity preferences = host.openStarted(main, MainActivity.class);
        // The fragment is looked up through the platform fragment manager, not the support one
        // used for the top list.
        assertTrue(preferences.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
    }
}
