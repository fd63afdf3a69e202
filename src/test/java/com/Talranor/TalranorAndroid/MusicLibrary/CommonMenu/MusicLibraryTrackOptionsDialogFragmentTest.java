/*
 * Checks the track options dialog that a long press on the titles list opens. It checks which
 * buttons the dialog shows for a track. Play-next must insert the track right after the current
 * one without changing the current track. Replace-queue must leave only the chosen track, made
 * current.
 */
package com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class MusicLibraryTrackOptionsDialogFragmentTest {

    /** Long-presses a row of the titles list and gives the options dialog that opens. */
    static Dialog options(Library library, ListView titles, int position) {
        // The listener is called directly rather than through a touch, with a null view, so it
        // gets only the position and the adapter's id for that row.
        titles.getOnItemLongClickListener().onItemLongClick(titles, null, position, titles.getAdapter().getItemId(position));
        library.host.run();
        // host.run lets the dialog show first, so the latest dialog is the options one.
        return ShadowDialog.getLatestDialog();
    }


    @Test
    public void playNextPutsTheTrackAfterTheCurrentOneAndReplaceQueueReplacesIt() throws Exception {
        Library library = new Library();
        ListView titles = library.tab(R.id.titleButton);
        // rows: A, Apple Song, B, Bridge, C, Cloud
        AppHost.tap(titles, 1);
        library.host.run();
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(player));

        // Row 5 is Cloud; it goes in at index 1, after Apple Song, so the queue now holds Cloud
        // twice.
        Dialog dialog = options(library, titles, 5);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.playNextButton).getVisibility());
        // The delete-playlist button is hidden for a plain track row.
        assertEquals(View.GONE, dialog.findViewById(R.id.deletePlaylistButton).getVisibility());
        dialog.findViewById(R.id.playNextButton).performClick();
        library.host.run();
        assertEquals(Arrays.asList("Apple Song", "Cloud", "Bridge", "Cloud"), AppHost.queue(player));
        assertEquals("Apple Song", player.getCurrentItem().getTitle());

        // Row 3 is Bridge; replacing the queue leaves just that track.
        dialog = options(library, titles, 3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.replacePlayqueueButton).getVisibility());
        dialog.findViewById(R.id.replacePlayqueueButton).performClick();
        library.host.run();
        assertEquals(Arrays.asList("Bridge"), AppHost.queue(player));
        assertEquals("Bridge", player.getCurrentItem().getTitle());
    }
}
