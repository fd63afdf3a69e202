/*
 * Opens the play-queue dialog from the now-playing screen and edits the queue through it. In edit
 * mode a drop moves a track and a row's delete button removes one. Each change is checked on the
 * player service's queue. The dialog's list has a header row at position 0, so queue entry i sits
 * at list child i + 1.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class PlayqueueDialogFragmentTest {


    @Test
    public void opensFromNowPlayingAndMovesAndRemovesEntries() throws Exception {
        Library library = new Library();
        AppHost.tap(library.tab(R.id.titleButton), 1);
        NowPlayingActivity nowPlaying = library.host.openStarted(library.main, NowPlayingActivity.class);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(player));

        nowPlaying.findViewById(R.id.playqueueButton).performClick();
        library.host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        // a header row, then the queue
        assertEquals(Arrays.asList(null, "Apple Song", "Bridge", "Cloud"), AppHost.texts(list, R.id.textView));

        dialog.findViewById(R.id.editButton).performClick();
        library.host.run();
        // Called before the child views are indexed; the returned texts are not checked.
        AppHost.texts(list, R.id.textView);
        // drag Cloud onto Bridge's row
        list.getChildAt(3).performLongClick();
        View target = list.getChildAt(2);
        // the system hands the drop to the list's drag listener
        View.OnDragListener dropTarget = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        dropTarget.onDrag(list, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 1).setY(target.getTop() + 1).build());
        // Cloud lands before Bridge, the row it was dropped on.
        assertEquals(Arrays.asList("Apple Song", "Cloud", "Bridge"), AppHost.queue(player));

        AppHost.texts(list, R.id.textView);
        // After the move child 3 is Bridge, so its delete removes Bridge and leaves Apple Song
        // current.
        list.getChildAt(3).findViewById(R.id.deleteButton).performClick();
        assertEquals(Arrays.asList("Apple Song", "Cloud"), AppHost.queue(player));
        assertEquals("Apple Song", player.getCurrentItem().getTitle());
    }
}
