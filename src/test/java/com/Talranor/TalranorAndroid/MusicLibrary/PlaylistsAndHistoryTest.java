/*
 * Tests playlists and the play history through the library screens. One test creates a playlist
 * and fills it from the titles tab's track options. It then reorders and deletes entries in edit
 * mode, plays from the playlist and deletes it. The other test plays three tracks, replays one
 * from the history, and removes history entries both by hand and by deleting a track's file. Drags
 * are driven by a touch on a row's move handle followed by a drop or location event passed
 * straight to the list's drag listener.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class PlaylistsAndHistoryTest {


    /** Adds a titles row to the playlist from the track options' "add to playlist". */
    static void addToPlaylist(Library library, int row) {
        // Switching to the titles tab first lets the helper work from whichever screen was open
        // before.
        ListView titles = library.tab(R.id.titleButton);
        titles.getOnItemLongClickListener().onItemLongClick(titles, null, row, titles.getAdapter().getItemId(row));
        library.host.run();
        // The options dialog's playlist button opens a second dialog listing the playlists; row 0
        // is the only playlist in this test.
        ShadowDialog.getLatestDialog().findViewById(R.id.playlistButton).performClick();
        library.host.run();
        ListView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        AppHost.tap(playlists, 0);
        library.host.run();
    }

    /** The list's drag listener, to which the system hands drag events. */
    static View.OnDragListener dropTarget(ListView list) {
        // ListenerInfo is a private field of View that holds its listeners, so both lookups go by
        // field name.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
    }

    /** Drags a row of the playlist by its handle and drops it on another row. */
    static void drag(Library library, ListView tracks, int from, int onto) {
        // Called before the children are indexed; the returned texts are not used.
        AppHost.texts(tracks, R.id.textView);
        long now = SystemClock.uptimeMillis();
        // A down touch on the row's move handle starts the drag; the drop then goes to the
        // listener at x 1, one pixel below the target row's top.
        tracks.getChildAt(from).findViewById(R.id.moveButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View target = tracks.getChildAt(onto);
        dropTarget(tracks).onDrag(tracks, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(1).setY(target.getTop() + 1).build());
        library.host.run();
    }

    @Test
    public void aPlaylistIsMadeFilledEditedPlayedAndDeleted() throws Exception {
        Library library = new Library();
        // Opening the playlists tab, pressing plus and confirming with OK creates a playlist under
        // its default name.
        library.main.findViewById(R.id.playlistButton).performClick();
        library.host.run();
        View tab = library.main.findViewById(R.id.switcher);
        tab.findViewById(R.id.plusButton).performClick();
        library.host.run();
        tab.findViewById(R.id.okButton).performClick();
        library.host.run();
        assertEquals(Arrays.asList("My playlist"), AppHost.texts(library.list(), R.id.textView));

        // Rows 1, 3, 5 and 1 are Apple Song, Bridge, Cloud and Apple Song again; the playlist
        // keeps the duplicate.
        addToPlaylist(library, 1);
        addToPlaylist(library, 3);
        addToPlaylist(library, 5);
        addToPlaylist(library, 1);

        AppHost.tap(library.tab(R.id.playlistButton), 0);
        library.host.run();
        ListView tracks = library.list();
        // Position 0 is a header row with no text, so the playlist's entries start at position 1.
        assertEquals(Arrays.asList(null, "Apple Song", "Bridge", "Cloud", "Apple Song"), AppHost.texts(tracks, R.id.textView));

        // edit: drag Cloud by its handle up onto Apple Song's row, then back down onto Bridge's
        // (a track lands before the row it is dropped on), then delete Apple Song
        shadowOf(library.main).clickMenuItem(1);
        library.host.run();
        // a drag held near the list's lower edge scrolls it down; held mid-list it scrolls nothing
        View.OnDragListener dropTarget = dropTarget(tracks);
        // The first child's top is recorded so that a scroll shows up as that child moving up.
        int top = tracks.getChildAt(0).getTop();
        // A location 10 px above the list's bottom must scroll it; a later one at mid height must
        // leave the first child where that scroll put it.
        dropTarget.onDrag(tracks, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(1).setY(tracks.getHeight() - 10).build());
        library.host.run();
        int scrolled = tracks.getChildAt(0).getTop();
        assertTrue(scrolled < top);
        dropTarget.onDrag(tracks, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(1).setY(tracks.getHeight() / 2).build());
        library.host.run();
        assertEquals(scrolled, tracks.getChildAt(0).getTop());
        // setSelection(0) brings the list back to the top so that child indexes match positions
        // again for the drags.
        tracks.setSelection(0);
        // Child 3 (Cloud) is dropped on child 1 (Apple Song), so Cloud lands before Apple Song.
        drag(library, tracks, 3, 1);
        assertEquals(Arrays.asList(null, "Cloud", "Apple Song", "Bridge", "Apple Song"), AppHost.texts(tracks, R.id.textView));
        // Child 1, now Cloud, is dropped on child 3, Bridge, which puts Cloud between Apple Song
        // and Bridge.
        drag(library, tracks, 1, 3);
        assertEquals(Arrays.asList(null, "Apple Song", "Cloud", "Bridge", "Apple Song"), AppHost.texts(tracks, R.id.textView));
        // Child 1 is the first Apple Song; the later duplicate stays.
        tracks.getChildAt(1).findViewById(R.id.deleteButton).performClick();
        library.host.run();
        assertEquals(Arrays.asList(null, "Cloud", "Bridge", "Apple Song"), AppHost.texts(tracks, R.id.textView));
        shadowOf(library.main).clickMenuItem(2);
        library.host.run();

        // Row 2 is Bridge, so the queue is the whole edited playlist with Bridge current.
        AppHost.tap(tracks, 2);
        library.host.openStarted(library.main, NowPlayingActivity.class);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        assertEquals(Arrays.asList("Cloud", "Bridge", "Apple Song"), AppHost.queue(player));
        assertEquals("Bridge", player.getCurrentItem().getTitle());

        library.main.findViewById(R.id.backButton).performClick();
        library.host.run();
        ListView playlists = library.list();
        // getView builds a fresh row for position 0; the first item of the alert dialog its
        // accessory button opens deletes the playlist, leaving the adapter empty.
        playlists.getAdapter().getView(0, null, playlists).findViewById(R.id.accessoryButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        library.host.run();
        assertEquals(0, playlists.getAdapter().getCount());
    }

    @Test
    public void historyPlaysFromAnEntryAndRemovesOne() throws Exception {
        Library library = new Library();
        AppHost.tap(library.tab(R.id.titleButton), 1);
        library.host.run();
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        // Two next calls from Apple Song play Bridge and then Cloud, so the history holds three
        // entries, the latest first.
        player.next();
        player.next();
        library.host.run();

        ListView history = library.tab(R.id.historyButton);
        assertEquals(Arrays.asList("Cloud", "Bridge", "Apple Song"), AppHost.texts(history, R.id.textView));

        // Row 2 of the history is Apple Song; playing it rebuilds the queue in the history's
        // listed order with Apple Song current.
        AppHost.tap(history, 2);
        library.host.openStarted(library.main, NowPlayingActivity.class);
        assertEquals(Arrays.asList("Cloud", "Bridge", "Apple Song"), AppHost.queue(player));
        assertEquals("Apple Song", player.getCurrentItem().getTitle());

        history = library.tab(R.id.historyButton);
        assertEquals(Arrays.asList("Apple Song", "Cloud", "Bridge"), AppHost.texts(history, R.id.textView));
        // Row 1 is Cloud, so its delete leaves Apple Song and Bridge.
        history.getAdapter().getView(1, null, history).findViewById(R.id.deleteButton).performClick();
        library.host.run();
        assertEquals(Arrays.asList("Apple Song", "Bridge"), AppHost.texts(library.tab(R.id.historyButton), R.id.textView));

        // a played track's file is deleted: its entry is gone when History opens again
        assertTrue(library.bridge.delete());
        // Opening the titles tab between the deletion and the check makes History open again.
        library.tab(R.id.titleButton);
        assertEquals(Arrays.asList("Apple Song"), AppHost.texts(library.tab(R.id.historyButton), R.id.textView));
    }
}
