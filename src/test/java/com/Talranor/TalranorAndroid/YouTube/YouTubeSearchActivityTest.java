/*
 * Runs a YouTube search from MainActivity's menu and checks the listed titles, channels and parsed
 * duration, and that asking for a deleted video's artwork returns null. It then opens a result's
 * options dialog and plays the video on the now-playing screen, where the service must report it
 * playing with its title and duration.
 */
package com.Talranor.TalranorAndroid.YouTube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.YouTubeMediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class YouTubeSearchActivityTest {

    @Test
    public void searchListsTheMatchingVideosAndOneIsPlayedFromItsOptions() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_YOUTUBE_SEARCH);
        YouTubeSearchActivity search = host.openStarted(main, YouTubeSearchActivity.class);

        // the search field in the action bar
        SearchView searchView = AppHost.find(search.getWindow().getDecorView(), SearchView.class);
        // Submitting the query with true starts the search; results arrive asynchronously, hence
        // the wait for two rows.
        searchView.setQuery("harbour", true);
        ListView list = search.findViewById(R.id.listView);
        host.waitFor(() -> list.getAdapter().getCount() == 2, 10000);

        assertEquals(Arrays.asList("Harbour Lights Live", "Harbour Drums"), AppHost.texts(list, R.id.textView));
        assertEquals(Arrays.asList("Coast Sessions", "Coast Sessions"), AppHost.texts(list, R.id.subtitleTextView));
        // Duration is in seconds: 1 h 3 min 20 s is 3600 + 180 + 20 = 3800.
        assertEquals(3600 + 3 * 60 + 20, ((VideoItem) list.getAdapter().getItem(0)).getDuration());
        // a video deleted since it was listed has no artwork, and asking for it does no harm
        YouTubeMediaItem deleted = new YouTubeMediaItem(host.app, "vid99999999", "Gone", "Nobody", 60);
        assertNull(deleted.getArtwork());
        // The artwork load runs in the background; the private mLoadingArtwork flag is polled
        // until it clears, so the failed lookup finishes inside the test.
        host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(deleted, "mLoadingArtwork"), 10000);

        // Tapping the second result opens an options dialog titled with that video.
        AppHost.tap(list, 1);
        host.run();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Harbour Drums", ((TextView) options.findViewById(R.id.textView)).getText().toString());

        // played on the now-playing screen, whose view holds the player
        host.run();
        options.findViewById(R.id.playNowButton).performClick();
        host.openStarted(search, NowPlayingActivity.class);
        // Advances the main looper's clock six seconds so delayed main-thread work on the
        // now-playing screen runs before the service is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        MediaPlayerService player = host.service(MediaPlayerService.class);
        host.waitFor(player::isPlaying, 10000);
        assertEquals("Harbour Drums", player.getCurrentItem().getTitle());
        // 2 min 45 s is 165 seconds, compared as a double within 0.001.
        assertEquals(2 * 60 + 45, player.getCurrentItem().getDuration(), 0.001);
    }
}
