/*
 * Stand-in for the FLAC add-on of the BASS audio library, which no registry serves. It has no
 * decoder of its own: it opens what the BASS stand-in reads, and gives 0 for the rest.
 */
package com.un4seen.bass;

public class BASSFLAC {
    public static int BASS_FLAC_StreamCreateFile(String file, long offset, long length, int flags) {
        return BASS.BASS_StreamCreateFile(file, offset, length, flags);
    }
}
