/*
 * Stand-in for the BASS audio library (com.un4seen.bass), which no registry serves. It is not the
 * library: it carries only the members this app calls, and decodes with the JDK's
 * javax.sound.sampled (WAV, AIFF and AU PCM), from files and from http streams. Channels deliver
 * 16-bit little-endian PCM. Data is handed out no faster than a device would play it, so that
 * playback under Robolectric, whose AudioTrack never blocks, takes its real time.
 */
package com.un4seen.bass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Keeps every stream and mixer as a Channel in one static map, with handles from a counter that
 * also numbers syncs and effects. Each call records its error code per thread. BASS_ChannelGetData
 * reads, fires end syncs and paces the caller.
 */
public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_MEM = 1;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_DRIVER = 3;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_FORMAT = 6;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NO3D = 21;
    public static final int BASS_ERROR_DEVICE = 23;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_ENDED = 45;
    public static final int BASS_ERROR_UNKNOWN = -1;

    public static final int BASS_DEVICE_FREQ = 0x4000;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_FX_DX8_PARAMEQ = 7;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int origres;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    /** A decoding channel: 16-bit PCM, from a whole file in memory or from a network stream. */
    static class Channel {
        int freq, chans, origres, flags;
        byte[] pcm;                  // whole decoded data of a file, or null for a stream
        File file;
        AudioInputStream live;       // a network stream, read as it is played
        AudioFormat liveFormat;
        long fileBytes;              // bytes of the file, or bytes downloaded so far
        long pos;                    // byte position in the decoded data
        boolean ended;
        String meta;
        final List<Object[]> syncs = new ArrayList<Object[]>();
        // the mixer's source and resampling state
        Channel source;
        double sourceFrame;
        // pacing like a device
        long clockStart, clockBytes;

        int frameSize() { return chans * 2; }

        long length() { return pcm != null ? pcm.length : -1; }

        /** Reads up to len decoded bytes at the current position; -1 at the end. */
        int read(byte[] out, int off, int len) throws IOException {
            // like the library, a file stream ends at the file's length when it was opened
            if (pcm != null) {
                int n = (int) Math.min(len, pcm.length - pos);
                if (n <= 0) return -1;
                System.arraycopy(pcm, (int) pos, out, off, n);
                pos += n;
                return n;
            }
            int srcFrame = liveFormat.getFrameSize();
            byte[] raw = new byte[Math.max(1, len / frameSize()) * srcFrame];
            int got = 0;
            while (got < raw.length) {
                int r = live.read(raw, got, raw.length - got);
                if (r < 0) break;
                got += r;
            }
            got -= got % srcFrame;
            if (got == 0) return -1;
            byte[] converted = to16Bit(raw, got, liveFormat);
            System.arraycopy(converted, 0, out, off, converted.length);
            pos += converted.length;
            return converted.length;
        }
    }

    private static final AtomicInteger sNextHandle = new AtomicInteger(1);
    static final Map<Integer, Channel> sChannels = new ConcurrentHashMap<Integer, Channel>();
    private static final Map<Integer, BASS_DX8_PARAMEQ> sEffects = new ConcurrentHashMap<Integer, BASS_DX8_PARAMEQ>();
    private static final Map<Integer, Integer> sConfig = new ConcurrentHashMap<Integer, Integer>();
    private static final ThreadLocal<Integer> sError = ThreadLocal.withInitial(() -> BASS_OK);
    private static volatile int sDeviceFreq;
    private static final long LEAD_NANOS = 250_000_000L;

    static int error(int code) {
        sError.set(code);
        return 0;
    }

    static Channel channel(int handle) {
        Channel c = sChannels.get(handle);
        sError.set(c == null ? BASS_ERROR_HANDLE : BASS_OK);
        return c;
    }

    static int add(Channel c) {
        int handle = sNextHandle.getAndIncrement();
        sChannels.put(handle, c);
        sError.set(BASS_OK);
        return handle;
    }

    public static int BASS_ErrorGetCode() {
        return sError.get();
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        if (sDeviceFreq != 0) return error(BASS_ERROR_ALREADY) != 0;
        if (device < -1 || device > 1) return error(BASS_ERROR_DEVICE) != 0;
        if (freq < 8000 || freq > 384000) return error(BASS_ERROR_FORMAT) != 0;
        sDeviceFreq = freq;
        sError.set(BASS_OK);
        return true;
    }

    public static boolean BASS_Free() {
        if (sDeviceFreq == 0) return error(BASS_ERROR_INIT) != 0;
        // Clears only the init flag: open channels stay in sChannels with usable handles, whereas
        // the library's BASS_Free also frees every stream on the device.
        sDeviceFreq = 0;
        sError.set(BASS_OK);
        return true;
    }

    public static boolean BASS_Start() {
        if (sDeviceFreq == 0) return error(BASS_ERROR_INIT) != 0;
        sError.set(BASS_OK);
        return true;
    }

    /** Plugins hold decoders of other formats; the stand-in has none to add, so it only checks the file. */
    public static int BASS_PluginLoad(String file, int flags) {
        if (!new File(file).isFile()) return error(BASS_ERROR_FILEOPEN);
        return error(BASS_ERROR_FILEFORM);
    }

    public static boolean BASS_PluginFree(int handle) {
        sError.set(BASS_OK);
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        sConfig.put(option, value);
        sError.set(BASS_OK);
        return true;
    }

    /** Option 12 is the network buffer length in milliseconds; its default is 5000. */
    public static int BASS_GetConfig(int option) {
        Integer value = sConfig.get(option);
        // Any option never set gives 0 (12 aside) and the error code is not set, where the library
        // gives -1 with BASS_ERROR_ILLPARAM for an unknown option.
        return value != null ? value : (option == 12 ? 5000 : 0);
    }

    /**
     * offset and length are ignored, so the whole file is always decoded, unlike the library,
     * which plays only that part of the file.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        if (!f.isFile()) return error(BASS_ERROR_FILEOPEN);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
            Channel c = open(in.getFormat(), flags);
            if (c == null) return error(BASS_ERROR_FILEFORM);
            c.file = f;
            decode(c);
            return add(c);
        } catch (Exception e) {
            return error(BASS_ERROR_FILEFORM);
        }
    }

    /** Decodes all of the channel's file that is there now. */
    static void decode(Channel c) throws IOException {
        c.fileBytes = c.file.length();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(c.file)) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) raw.write(buf, 0, n);
            byte[] data = raw.toByteArray();
            int whole = data.length - data.length % in.getFormat().getFrameSize();
            c.pcm = to16Bit(data, whole, in.getFormat());
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    /**
     * offset is ignored, and proc only ever gets data blocks: the library also calls it with a
     * null buffer when the download finishes.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, final DOWNLOADPROC proc, final Object user) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int timeout = BASS_GetConfig(11);
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }
            if (connection.getResponseCode() != 200) return error(BASS_ERROR_FILEOPEN);
            final Channel[] self = new Channel[1];
            InputStream counted = new FilterInputStream(connection.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        if (self[0] != null) self[0].fileBytes += n;
                        if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(b, off, n), n, user);
                    }
                    return n;
                }
            };
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(counted));
            Channel c = open(in.getFormat(), flags);
            if (c == null) return error(BASS_ERROR_FILEFORM);
            self[0] = c;
            c.live = in;
            c.liveFormat = in.getFormat();
            c.meta = connection.getHeaderField("icy-name");
            return add(c);
        } catch (Exception e) {
            return error(BASS_ERROR_FILEOPEN);
        }
    }

    static Channel open(AudioFormat format, int flags) {
        AudioFormat.Encoding encoding = format.getEncoding();
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(encoding) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding))
            return null;
        Channel c = new Channel();
        c.freq = (int) format.getSampleRate();
        c.chans = format.getChannels();
        c.origres = format.getSampleSizeInBits();
        c.flags = flags;
        return c;
    }

    /** Converts whole frames of 8, 16, 24 or 32-bit integer PCM to 16-bit signed little-endian. */
    static byte[] to16Bit(byte[] data, int length, AudioFormat format) {
        int bytes = format.getSampleSizeInBits() / 8;
        boolean unsigned = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding());
        byte[] out = new byte[length / bytes * 2];
        for (int i = 0, o = 0; i + bytes <= length; i += bytes, o += 2) {
            int hi, lo;
            if (bytes == 1) {
                hi = unsigned ? (data[i] & 0xff) - 128 : data[i];
                lo = 0;
            } else if (format.isBigEndian()) {
                hi = data[i];
                lo = data[i + 1] & 0xff;
            } else {
                hi = data[i + bytes - 1];
                lo = data[i + bytes - 2] & 0xff;
            }
            if (unsigned && bytes > 1) hi ^= 0x80;
            out[o] = (byte) lo;
            out[o + 1] = (byte) hi;
        }
        return out;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = sChannels.remove(handle);
        if (c == null) return error(BASS_ERROR_HANDLE) != 0;
        if (c.live != null) {
            try {
                c.live.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channel(handle);
        if (c == null) return false;
        info.freq = c.freq;
        info.chans = c.chans;
        info.flags = c.flags;
        info.origres = c.origres;
        return true;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = channel(handle);
        if (c == null) return -1;
        if (c.source != null) return -1;
        return c.length();
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = channel(handle);
        if (c == null || pos < 0) return -1;
        return (double) pos / ((double) c.freq * c.frameSize());
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = channel(handle);
        if (c == null) return -1;
        long frames = (long) (pos * c.freq);
        return frames * c.frameSize();
    }

    /**
     * mode is ignored: every mode gives the file's bytes or the bytes downloaded, while the
     * library answers each mode (current, download, end and others) apart.
     */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel c = channel(handle);
        return c == null ? -1 : c.fileBytes;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channel(handle);
        // The title comes from the icy-name response header and is fixed when the stream opens;
        // the library's BASS_TAG_META holds the Shoutcast metadata sent within the stream, which
        // can change.
        if (c == null || tags != BASS_TAG_META || c.meta == null) return null;
        return "StreamTitle='" + c.meta + "';";
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channel(handle);
        if (c == null) return 0;
        int sync = sNextHandle.getAndIncrement();
        // param is ignored and the type is matched exactly, so a type with extra flags never
        // fires; only BASS_SYNC_END is ever fired, so meta and OGG-change syncs never run.
        synchronized (c.syncs) {
            c.syncs.add(new Object[] {type, proc, user, sync});
        }
        return sync;
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        if (channel(handle) == null) return 0;
        if (type != BASS_FX_DX8_PARAMEQ) return error(BASS_ERROR_ILLPARAM);
        int fx = sNextHandle.getAndIncrement();
        // The effect is only recorded: its parameters never touch the channel's data, whereas the
        // library applies the equalizer to the sound.
        sEffects.put(fx, new BASS_DX8_PARAMEQ());
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        BASS_DX8_PARAMEQ stored = sEffects.get(handle);
        if (stored == null || !(params instanceof BASS_DX8_PARAMEQ)) return error(BASS_ERROR_HANDLE) != 0;
        BASS_DX8_PARAMEQ given = (BASS_DX8_PARAMEQ) params;
        stored.fCenter = given.fCenter;
        stored.fBandwidth = given.fBandwidth;
        stored.fGain = given.fGain;
        sError.set(BASS_OK);
        return true;
    }

    /** Fills buffer from position 0 with up to length bytes; -1 when the channel has ended. */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel c = channel(handle);
        if (c == null) return -1;
        length = Math.min(length, buffer.capacity());
        length -= length % c.frameSize();
        byte[] out = buffer.hasArray() ? buffer.array() : new byte[length];
        int n;
        try {
            n = c.source != null ? BASSmix.mix(c, out, length) : c.read(out, 0, length);
        } catch (IOException e) {
            n = -1;
        }
        if (!buffer.hasArray() && n > 0) {
            buffer.clear();
            buffer.put(out, 0, n);
        }
        if (n <= 0) {
            if (!c.ended) {
                c.ended = true;
                fireSyncs(handle, c, BASS_SYNC_END);
            }
            sError.set(BASS_ERROR_ENDED);
            return -1;
        }
        pace(c, n);
        return n;
    }

    static void fireSyncs(int handle, Channel c, int type) {
        List<Object[]> syncs;
        synchronized (c.syncs) {
            syncs = new ArrayList<Object[]>(c.syncs);
        }
        for (Object[] s : syncs) {
            if ((Integer) s[0] == type) ((SYNCPROC) s[1]).SYNCPROC((Integer) s[3], handle, 0, s[2]);
        }
    }

    /** Holds the caller back while it is more than a moment ahead of real time. */
    static void pace(Channel c, int bytes) {
        long now = System.nanoTime();
        if (c.clockStart == 0) {
            c.clockStart = now;
            c.clockBytes = 0;
        }
        c.clockBytes += bytes;
        long due = c.clockStart + (long) (c.clockBytes * 1e9 / ((double) c.freq * c.frameSize()));
        long wait = due - now - LEAD_NANOS;
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void resetClock(Channel c) {
        c.clockStart = 0;
        c.ended = false;
    }
}
