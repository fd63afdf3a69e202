/*
 * Exercises the media player service through the library's titles list and the now-playing screen.
 * Each test starts from a Library fixture of three tracks, plays the titles list from its first
 * track, and then drives the player through buttons, direct calls, audio focus changes, a seek
 * gesture and a restart. Playback runs on an audio thread, so state that depends on it is polled
 * with host.waitFor under a timeout. State set directly by a click is asserted at once.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class MediaPlayerServiceTest {

    /** The titles list played from its first track, and the now-playing screen it opens. */
    static NowPlayingActivity playTitles(Library library) {
        // Row 0 of the titles list is a section header, so row 1 is the first track.
        AppHost.tap(library.tab(R.id.titleButton), 1);
        return library.host.openStarted(library.main, NowPlayingActivity.class);
    }

    /**
     * Both the down time and the event time are now, and the meta state is 0, so no modifier keys
     * are held.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void nowPlayingControlsThePlayer() throws Exception {
        Library library = new Library();
        NowPlayingActivity screen = playTitles(library);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(player));
        assertTrue(player.isPlaying());
        // tracks of a shared library are added to the queue, not put in its place
        library.host.app.startService(MediaPlayerService.getAddToPlayQueueIntent(library.host.app, 1, new long[] {1}, "http://127.0.0.1:1"));
        // host.run lets the service handle the intent before the queue is compared.
        library.host.run();
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(player));

        screen.findViewById(R.id.playButton).performClick();
        assertFalse(player.isPlaying());
        screen.findViewById(R.id.playButton).performClick();
        library.host.waitFor(player::isPlaying, 2000); // the audio thread starts the track
        // after another app took the audio focus for good, play asks for it again
        AudioManager audio = (AudioManager) library.host.app.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is called directly with a permanent loss, which must pause; the last
        // focus request is kept so the next play can be shown to make a new one.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        Object request = shadowOf(audio).getLastAudioFocusRequest();
        screen.findViewById(R.id.playButton).performClick();
        library.host.waitFor(player::isPlaying, 2000);
        // assertNotSame compares identity, so this only passes if play made a new request object
        // rather than reusing the first.
        assertNotSame(request, shadowOf(audio).getLastAudioFocusRequest());

        screen.findViewById(R.id.nextButton).performClick();
        assertEquals("Bridge", player.getCurrentItem().getTitle());
        screen.findViewById(R.id.prevButton).performClick();
        assertEquals("Apple Song", player.getCurrentItem().getTitle());
        // backwards from the first replays the first
        screen.findViewById(R.id.prevButton).performClick();
        assertEquals("Apple Song", player.getCurrentItem().getTitle());

        // Each click moves the repeat mode one step: all, then song, then back to none.
        screen.findViewById(R.id.repeatButton).performClick();
        assertEquals(MediaPlayerService.REPEAT_ALL, player.getRepeatMode());
        screen.findViewById(R.id.repeatButton).performClick();
        assertEquals(MediaPlayerService.REPEAT_SONG, player.getRepeatMode());
        screen.findViewById(R.id.repeatButton).performClick();
        assertEquals(MediaPlayerService.REPEAT_NONE, player.getRepeatMode());

        screen.findViewById(R.id.shuffleButton).performClick();
        assertTrue(player.getShuffleMode());
        // Turning shuffle on leaves the queue that AppHost.queue reports in its listing order.
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(player));
        screen.findViewById(R.id.shuffleButton).performClick();
        assertFalse(player.getShuffleMode());

        // a drag on the arc seeks: a quarter turn of a 3 s song is its first second
        library.host.waitFor(() -> ((SeekArc) screen.findViewById(R.id.seekArc1)).getMax() == 3, 5000);
        SeekArc arc = screen.findViewById(R.id.seekArc1);
        // The layout gives the arc a 200 by 200 size with its centre at (100, 100), so the down at
        // the top and the up at the right edge are a quarter turn apart.
        arc.layout(0, 0, 200, 200);
        touch(arc, MotionEvent.ACTION_DOWN, 100, 0);
        touch(arc, MotionEvent.ACTION_UP, 200, 100);
        double position = player.getCurrentItem().getPosition();
        // A range is checked rather than one value, and the message shows the actual position if
        // it fails.
        assertTrue("position " + position, position >= 1.0 && position < 1.5);
    }

    @Test
    public void theEndOfASongPlaysTheNextAndRepeatKeepsOrWrapsIt() throws Exception {
        Library library = new Library();
        playTitles(library);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);

        // The tracks play in order, so Bridge becoming current shows that the end of the first
        // track moved playback on.
        library.host.waitFor(() -> player.getCurrentItem().getTitle().equals("Bridge"), 8000);
        player.setRepeatMode(MediaPlayerService.REPEAT_SONG);
        MediaItem bridge = player.getCurrentItem();
        // Jumping to 2.5 s of a 3 s track puts its end half a second away; with repeat-song the
        // same item object must come back with its position below 1 s.
        player.getCurrentItem().setPosition(2.5);
        library.host.waitFor(() -> player.getCurrentItem() == bridge && player.getCurrentItem().getPosition() < 1.0, 8000);

        player.setRepeatMode(MediaPlayerService.REPEAT_ALL);
        // With repeat-all, next goes from Bridge to Cloud, the last track, whose end must wrap to
        // Apple Song.
        player.next();
        player.getCurrentItem().setPosition(2.5);
        library.host.waitFor(() -> player.getCurrentItem().getTitle().equals("Apple Song"), 8000);
    }

    @Test
    public void theQueueAndTheHistoryAreRestoredWhenThePlayerStartsAgain() throws Exception {
        Library library = new Library();
        playTitles(library);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        player.next();
        library.host.run();
        // host.run settles queued work, and the half-second sleep gives work off the main thread
        // time to finish before the restart.
        Thread.sleep(500);

        MediaPlayerService restarted = library.host.restart(MediaPlayerService.class);
        assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), AppHost.queue(restarted));
        assertEquals("Bridge", restarted.getCurrentItem().getTitle());
        // The restored current track is paused after the restart, not resumed.
        assertFalse(restarted.isPlaying());

        // the history tab lists what was played, the latest first
        assertEquals(Arrays.asList("Bridge", "Apple Song"), AppHost.texts(library.tab(R.id.historyButton), R.id.textView));
    }

    @Test
    public void theSlimBarPausesPlaysAndClearsTheQueue() throws Exception {
        Library library = new Library();
        playTitles(library);
        MediaPlayerService player = library.host.service(MediaPlayerService.class);
        library.host.run();

        View slim = library.main.findViewById(R.id.slimNowPlayingContainer);
        slim.findViewById(R.id.playPauseButton).performClick();
        assertFalse(player.isPlaying());
        slim.findViewById(R.id.playPauseButton).performClick();
        library.host.waitFor(player::isPlaying, 2000);

        slim.findViewById(R.id.clearButton).performClick();
        library.host.run();
        // Clear empties the queue entirely, so getItems returns an empty array.
        assertEquals(0, player.getItems().length);
    }
}
