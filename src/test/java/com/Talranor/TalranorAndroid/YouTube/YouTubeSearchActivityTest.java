package com.Talranor.TalranorAndroid.YouTube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class YouTubeSearchActivityTest {

    @Test
    public void searchListsTheMatchingVideosAndATapOpensTheirOptions() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_YOUTUBE_SEARCH);
        YouTubeSearchActivity search = host.openStarted(main, YouTubeSearchActivity.class);

        // the search field in the action bar
        SearchView searchView = AppHost.find(search.getWindow().getDecorView(), SearchView.class);
        searchView.setQuery("harbour", true);
        ListView list = search.findViewById(R.id.listView);
        host.waitFor(() -> list.getAdapter().getCount() == 2, 10000);

        assertEquals(Arrays.asList("Harbour Lights Live", "Harbour Drums"), AppHost.texts(list, R.id.textView));
        assertEquals(Arrays.asList("Coast Sessions", "Coast Sessions"), AppHost.texts(list, R.id.subtitleTextView));
        assertEquals(3 * 60 + 20, ((VideoItem) list.getAdapter().getItem(0)).getDuration());

        AppHost.tap(list, 1);
        host.run();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Harbour Drums", ((TextView) options.findViewById(R.id.textView)).getText().toString());
    }
}
