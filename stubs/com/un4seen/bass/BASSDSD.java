/*
 * Stand-in for the DSD add-on of the BASS audio library, which no registry serves. There is no
 * DSD decoder here: every file gives 0 with a format error, so callers fall back to BASS.
 */
package com.un4seen.bass;

public class BASSDSD {
    public static int BASS_DSD_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        return BASS.error(BASS.BASS_ERROR_FILEFORM);
    }
}
