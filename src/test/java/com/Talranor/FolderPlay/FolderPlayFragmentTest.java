/*
 * Drives the folder browser end to end under Robolectric. It builds a folder in the host's storage
 * holding a subfolder, two generated WAV files and a text file, opens the folder view from the
 * main screen, taps into the folder and taps the second audio row. It then checks that the player
 * service queues the folder's two audio files with the tapped one current and playing. Finally it
 * checks that the back button shows a list where the folder keeps its index. AppHost.run is called
 * after each click so queued work settles before the views are read.
 */
package com.Talranor.FolderPlay;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.CyberdriveZeus.TestAudio;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.PathMediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class FolderPlayFragmentTest {

    @Test
    public void browsesIntoAFolderAndPlaysItsFilesFromTheTappedOne() throws Exception {
        AppHost host = new AppHost();
        File folder = new File(host.storage, "Mix");
        // The subfolder and the text file test the listing: the assertion below expects the
        // subfolder listed first and notes.txt absent.
        new File(folder, "Older").mkdirs();
        File first = TestAudio.wav(new File(folder, "a.wav"), 3, 44100, 2, false);
        File second = TestAudio.wav(new File(folder, "b.wav"), 3, 44100, 2, false);
        new File(folder, "notes.txt").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.folderButton).performClick();
        host.run();
        ListView root = AppHost.find(main.findViewById(R.id.switcher), ListView.class);
        // The row is found by its text rather than a fixed index, since the root list may hold
        // other entries; the same index is compared again after going back.
        int mix = AppHost.texts(root, R.id.textView).indexOf("Mix");
        AppHost.tap(root, mix);
        host.run();

        ListView list = AppHost.find(main.findViewById(R.id.switcher), ListView.class);
        assertEquals(Arrays.asList("Older", "a.wav", "b.wav"), AppHost.texts(list, R.id.textView));
        // Row 2 is b.wav because the subfolder takes row 0, so the queue should start at a.wav
        // with b.wav current.
        AppHost.tap(list, 2);
        host.openStarted(main, NowPlayingActivity.class);

        MediaPlayerService player = host.service(MediaPlayerService.class);
        assertEquals(2, player.getItems().length);
        assertEquals(first.getPath(), ((PathMediaItem) player.getItems()[0]).getPath());
        assertEquals(second.getPath(), ((PathMediaItem) player.getCurrentItem()).getPath());
        assertEquals(true, player.isPlaying());

        // the way back
        main.findViewById(R.id.backButton).performClick();
        host.run();
        assertEquals(mix, AppHost.texts(AppHost.find(main.findViewById(R.id.switcher), ListView.class), R.id.textView).indexOf("Mix"));
    }
}
