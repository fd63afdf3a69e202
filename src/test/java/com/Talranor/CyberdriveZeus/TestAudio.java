/*
 * Builds RIFF/WAVE files in memory for the library tests: a 440 Hz sine as 16-bit little-endian
 * PCM, wrapped in "fmt " and "data" chunks. An optional "id3 " chunk holds an ID3v2.3 tag of text
 * frames and a PNG cover. chunk frames every RIFF part, id3 assembles the tag from frames built by
 * frame, and wav writes the outer RIFF header last, once the body size is known.
 */
package com.Talranor.CyberdriveZeus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Writes test audio: 16-bit PCM WAV files with an optional ID3v2.3 tag chunk. */
public class TestAudio {

    /** A WAV of a sine tone; tags are ID3 frame id and value pairs ("TIT2", "Title", ...). */
    public static File wav(File file, double seconds, int rate, int channels, boolean artwork, String... tags) throws IOException {
        // Example: 3 s at 44100 Hz gives 132300 frames; in stereo that is 132300*2*2 = 529200
        // bytes of PCM.
        int frames = (int) (seconds * rate);
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Each channel gets the same sample at amplitude 8000, well inside the 16-bit range.
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // PCM format 1, then byte rate (44100*2*2 = 176400 for stereo), block align of channels*2,
        // and 16 bits per sample.
        fmt.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        chunk(body, "fmt ", fmt.array());
        chunk(body, "data", pcm.array());
        // The tag chunk is added only when there is something to put in it.
        if (tags.length > 0 || artwork)
            chunk(body, "id3 ", id3(artwork, tags));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size counts the body after this 8-byte header, starting with "WAVE".
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size()).array());
            body.writeTo(out);
        }
        return file;
    }

    /** A small PNG of one colour. */
    public static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                image.setRGB(x, y, 0x3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.write(data);
        // RIFF chunks start on even offsets, so an odd-length chunk gets one pad byte that its
        // size field leaves out.
        if (data.length % 2 == 1)
            out.write(0);
    }

    private static byte[] id3(boolean artwork, String... tags) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Ids and values come in pairs; a trailing unpaired id is skipped.
        for (int i = 0; i + 1 < tags.length; i += 2) {
            byte[] text = tags[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            // The leading zero byte is the ID3 text encoding, ISO-8859-1.
            byte[] value = new byte[text.length + 1];
            System.arraycopy(text, 0, value, 1, text.length);
            frame(frames, tags[i], value);
        }
        if (artwork) {
            ByteArrayOutputStream apic = new ByteArrayOutputStream();
            // APIC body: encoding 0, MIME type ended by a zero, picture type 3 (front cover), an
            // empty description ended by a zero, then the image.
            apic.write(0);
            apic.write("image/png".getBytes(StandardCharsets.US_ASCII));
            apic.write(0);
            apic.write(3);
            apic.write(0);
            apic.write(png());
            frame(frames, "APIC", apic.toByteArray());
        }
        int size = frames.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        // In ID3v2.3 frame sizes are plain big-endian (ByteBuffer's default order), followed by
        // two zero flag bytes.
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(new byte[] {0, 0});
        out.write(data);
    }
}
