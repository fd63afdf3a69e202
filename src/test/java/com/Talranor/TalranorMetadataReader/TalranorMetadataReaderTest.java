/*
 * Checks TalranorMetadataReader on generated files: a tagged WAV with artwork, an untagged WAV,
 * and an AU file written with javax.sound.sampled. Each test reads a file's path into a
 * TalranorMetadataObject and asserts its public fields.
 */
package com.Talranor.TalranorMetadataReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.TestAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(AppTestRunner.class)
public class TalranorMetadataReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTagsSplitsTrackNumberAndReadsArtwork() throws Exception {
        // Tags are given as frame id and value pairs; TRCK "3/12" must split into track number 3
        // and total 12.
        File file = TestAudio.wav(folder.newFile("song.wav"), 2, 44100, 2, true,
                "TIT2", "Morning", "TPE1", "Lake Band", "TALB", "Shores", "TRCK", "3/12", "TCON", "Jazz");

        TalranorMetadataObject data = new TalranorMetadataReader().readMetadataOfFileAtPath(file.getPath());

        assertEquals("Morning", data.title);
        assertEquals("Lake Band", data.artist);
        assertEquals("Shores", data.album);
        assertEquals("Jazz", data.genre);
        assertEquals("3", data.trackNumber);
        assertEquals("12", data.totalTrackNumber);
        assertEquals(44100, data.samplerate);
        // Duration is in whole seconds and matches the length argument 2.
        assertEquals(2, data.duration);
        assertEquals("wav", data.fileType);
        assertNotNull(data.artwork);
        assertNotNull(data.getArtwork());
    }

    @Test
    public void fileWithoutTagsGivesEmptyTextAndStreamValues() throws Exception {
        File file = TestAudio.wav(folder.newFile("plain.wav"), 1, 22050, 1, false);

        TalranorMetadataObject data = new TalranorMetadataReader().readMetadataOfFileAtPath(file.getPath());

        // Missing tags read as empty strings rather than null, while artwork stays null.
        assertEquals("", data.title);
        assertEquals("", data.artist);
        assertEquals("", data.trackNumber);
        assertEquals(22050, data.samplerate);
        assertEquals(16, data.resolution);
        assertNull(data.artwork);
    }

    @Test
    public void fileTagLibCannotReadTakesItsSamplerateFromTheStream() throws Exception {
        File file = folder.newFile("plain.au");
        // 32000 Hz, 16-bit, mono, signed, big-endian: 64000 bytes are 32000 two-byte frames, which
        // is one second and matches the expected duration of 1.
        AudioFormat format = new AudioFormat(32000, 16, 1, true, true);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[64000]), format, 32000),
                AudioFileFormat.Type.AU, file);

        // For this AU file, the samplerate and duration must still be read from the audio stream.
        TalranorMetadataObject data = new TalranorMetadataReader().readMetadataOfFileAtPath(file.getPath());

        assertEquals(32000, data.samplerate);
        assertEquals(1, data.duration);
    }
}
