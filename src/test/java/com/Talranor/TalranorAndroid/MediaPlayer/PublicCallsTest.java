/*
 * Covers player calls that are used without the library screens. MediaPlayerService plays a queue
 * built with MediaItem.from, which picks an item type from a path or an HTTP URL; the queue
 * streams one download and skips a broken one. The static Equalizer is checked for presets, custom
 * values and saved settings, and the artwork image cache for storing and removing a file's image.
 * The HTTP test runs a JDK HttpServer and a raw socket server on the loopback address and stops
 * both in a finally block, so a failed assertion does not leave them open.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.TestAudio;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class PublicCallsTest {
    /**
     * Generated WAV files go into a per-test temporary folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anHttpUrlIsDownloadedAndPlayed() throws Exception {
        AppHost host = new AppHost();
        // The file is 3 s long and carries the ID3 frames TIT2 (title) and TPE1 (artist), which
        // the assertions read back from the streamed item.
        byte[] wav = Files.readAllBytes(TestAudio.wav(new File(folder.getRoot(), "song.wav"), 3, 44100, 2, false,
                "TIT2", "Far Away", "TPE1", "Remote Band").toPath());
        // Port 0 lets the system pick a free port, which getAddress gives back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            // The full length is declared up front, while the second part of the body is held back
            // for 300 ms.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // playback starts on the first part, before the rest arrives
                out.write(wav, 0, wav.length / 4);
                out.flush();
                Thread.sleep(300);
                out.write(wav, wav.length / 4, wav.length - wav.length / 4);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        // a download whose connection breaks off
        ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = broken.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789".getBytes());
                socket.getOutputStream().flush();
                Thread.sleep(300);
                socket.setSoLinger(true, 0);
            } catch (Exception ignored) {
            }
        }).start();
        try {
            MediaItem item = MediaItem.from(host.app, "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav");
            assertTrue(item instanceof UriMediaItem);
            // A plain path gives a PathMediaItem, while the HTTP URL above gives a UriMediaItem.
            MediaItem local = MediaItem.from(host.app, "/music/song.wav");
            assertTrue(local instanceof PathMediaItem);
            MediaItem failed = MediaItem.from(host.app, "http://127.0.0.1:" + broken.getLocalPort() + "/song.wav");
            // next is a 1 s local file whose title frame is Next.
            MediaItem next = MediaItem.from(host.app, TestAudio.wav(new File(folder.getRoot(), "next.wav"), 1, 44100, 2, false, "TIT2", "Next").getPath());

            // the broken download is skipped; the song plays past the part that had arrived when
            // it started, to its end, and then the next one plays
            host.app.startService(MediaPlayerService.getReplacePlayQueueIntent(host.app, new MediaItem[] {failed, item, next}));
            MediaPlayerService player = host.service(MediaPlayerService.class);
            // Title and duration come from the streamed file's tags and header, so they are
            // checked only once playback has started.
            host.waitFor(() -> player.isPlaying() && "Far Away".equals(item.getTitle()), 10000);
            assertEquals("Remote Band", item.getArtist());
            assertEquals(3.0, item.getDuration(), 0.01);
            // The progress is expected to reach 100 once the whole body has arrived.
            assertEquals(100, item.getProgress());
            // Passing 1.5 s shows that playback went beyond the first quarter of the file, which
            // was all that had arrived when it started.
            host.waitFor(() -> item.getPosition() > 1.5, 10000);
            host.waitFor(() -> player.getCurrentItem() == next, 10000);
        } finally {
            server.stop(0);
            broken.close();
        }
    }

    @Test
    public void equalizerPresetsCustomValuesAndSavedSettings() {
        AppHost host = new AppHost();
        // Equalizer state is static. BassBoost gives ten band values falling from 100 to 50.
        Equalizer.SetEQPreset(Equalizer.EQPreset.BassBoost);
        assertEquals(Equalizer.EQPreset.BassBoost, Equalizer.CurrentPreset());
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 50, 50, 50, 50}, Equalizer.CurrentValues());

        Equalizer.SetCustomPattern(new int[] {10, 20, 30, 40, 50, 60, 70, 80, 90, 100});
        // Changing one band switches the preset to Custom, and band 0 of the pattern becomes 15.
        Equalizer.SetCustomValue(0, 15);
        assertEquals(Equalizer.EQPreset.Custom, Equalizer.CurrentPreset());
        Equalizer.SaveSettings(host.app);

        // The state is overwritten before loading, so the check below passes only if LoadSettings
        // restores what SaveSettings stored.
        Equalizer.SetCustomPattern(new int[] {50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
        Equalizer.SetEQPreset(Equalizer.EQPreset.Flat);
        Equalizer.LoadSettings(host.app);
        assertEquals(Equalizer.EQPreset.Custom, Equalizer.CurrentPreset());
        assertArrayEquals(new int[] {15, 20, 30, 40, 50, 60, 70, 80, 90, 100}, Equalizer.CurrentValues());
    }

    @Test
    public void imageCacheKeepsArtworkOfFilesThatHaveIt() throws Exception {
        AppHost host = new AppHost();
        // Unlike the other generated files, this one passes true, the case the variable name marks
        // as carrying artwork; it is 1 s long, 22050 Hz and mono.
        File withArt = TestAudio.wav(new File(folder.getRoot(), "art.wav"), 1, 22050, 1, true, "TIT2", "Art");
        MediaImageCache cache = new MediaImageCache(host.app);

        assertNotNull(cache.cachedBitmapForPath(withArt.getPath()));
        assertTrue(new File(cache.cachedImagePathForPath(withArt.getPath())).exists());

        // The cached path is kept before removal so that the file's absence can be checked once
        // the cache entry is gone.
        String cached = cache.cachedImagePathForPath(withArt.getPath());
        cache.removePathFromCache(withArt.getPath());
        assertTrue(!new File(cached).exists());
    }
}
