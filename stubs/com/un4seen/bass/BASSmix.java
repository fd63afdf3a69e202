/*
 * Stand-in for the BASSmix add-on of the BASS audio library, which no registry serves: a decoding
 * mixer with one source, converted to the mixer's rate by linear interpolation and to its channel
 * count. Only the members this app calls.
 */
package com.un4seen.bass;

import java.io.IOException;

public class BASSmix {
    public static final int BASS_MIXER_END = 0x10000;
    public static final int BASS_MIXER_NORAMPIN = 0x800000;

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        if (freq <= 0 || chans <= 0) return BASS.error(BASS.BASS_ERROR_FORMAT);
        BASS.Channel mixer = new BASS.Channel();
        mixer.freq = freq;
        mixer.chans = chans;
        mixer.origres = 16;
        mixer.flags = flags;
        return BASS.add(mixer);
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        BASS.Channel mixer = BASS.channel(handle);
        BASS.Channel source = BASS.sChannels.get(channel);
        if (mixer == null || source == null) return BASS.error(BASS.BASS_ERROR_HANDLE) != 0;
        mixer.source = source;
        mixer.sourceFrame = source.pos / source.frameSize();
        return true;
    }

    /** The source's position in its own decoded bytes. */
    public static long BASS_Mixer_ChannelGetPosition(int handle, int mode) {
        BASS.Channel source = BASS.channel(handle);
        return source == null ? -1 : source.pos;
    }

    public static boolean BASS_Mixer_ChannelSetPosition(int handle, long pos, int mode) {
        BASS.Channel source = BASS.channel(handle);
        if (source == null) return false;
        if (source.pcm == null || pos < 0 || pos > source.pcm.length) return BASS.error(BASS.BASS_ERROR_ILLPARAM) != 0;
        source.pos = pos - pos % source.frameSize();
        source.ended = false;
        for (BASS.Channel c : BASS.sChannels.values()) {
            if (c.source == source) {
                c.sourceFrame = source.pos / source.frameSize();
                BASS.resetClock(c);
            }
        }
        return true;
    }

    /** Writes up to length bytes of the mixer's output; -1 when its source has ended and it has BASS_MIXER_END. */
    static int mix(BASS.Channel mixer, byte[] out, int length) throws IOException {
        BASS.Channel src = mixer.source;
        int outFrames = length / mixer.frameSize();
        double step = (double) src.freq / mixer.freq;
        int needed = (int) Math.ceil(outFrames * step) + 2;
        long startFrame = (long) Math.floor(mixer.sourceFrame);
        // read the source frames this block needs, then rewind to the first one not used up
        src.pos = startFrame * src.frameSize();
        byte[] in = new byte[needed * src.frameSize()];
        int got = 0;
        for (int n; got < in.length && (n = src.read(in, got, in.length - got)) > 0; ) got += n;
        int inFrames = got / src.frameSize();
        if (inFrames == 0) {
            if ((mixer.flags & BASS_MIXER_END) != 0) return -1;
            // without BASS_MIXER_END the mixer never ends: it goes on with silence
            java.util.Arrays.fill(out, 0, outFrames * mixer.frameSize(), (byte) 0);
            return outFrames * mixer.frameSize();
        }
        int written = 0;
        double frame = mixer.sourceFrame - startFrame;
        while (written < outFrames && (int) frame < inFrames) {
            int i = (int) frame;
            double t = frame - i;
            for (int ch = 0; ch < mixer.chans; ch++) {
                int sc = Math.min(ch, src.chans - 1);
                double a = sample(in, i, sc, src.chans);
                double b = i + 1 < inFrames ? sample(in, i + 1, sc, src.chans) : a;
                int v = (int) Math.round(a + (b - a) * t);
                int o = (written * mixer.chans + ch) * 2;
                out[o] = (byte) v;
                out[o + 1] = (byte) (v >> 8);
            }
            written++;
            frame += step;
        }
        mixer.sourceFrame = startFrame + frame;
        if (src.pcm != null) src.pos = Math.min((long) Math.floor(mixer.sourceFrame), src.pcm.length / src.frameSize()) * src.frameSize();
        return written == 0 ? -1 : written * mixer.frameSize();
    }

    private static double sample(byte[] in, int frame, int ch, int chans) {
        int o = (frame * chans + ch) * 2;
        return (short) ((in[o] & 0xff) | (in[o + 1] << 8));
    }
}
