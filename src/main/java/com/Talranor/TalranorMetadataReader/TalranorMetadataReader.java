/*
 * Reads tags and stream properties of an audio file into a TalranorMetadataObject. A native
 * library, loaded when the class initializes, returns the tags as an array of strings read by
 * fixed index, and optionally the artwork bytes; both calls run under one static lock. Combined
 * "number/total" values are then split, a BASS stream fills any bitrate, sample rate, resolution
 * or duration still zero, and artwork that does not decode is dropped. Exceptions are caught and
 * printed, and whatever was filled by then is returned.
 */
package com.Talranor.TalranorMetadataReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSFLAC;
import com.un4seen.bass.BASS_AAC;
import com.un4seen.bass.BASS_ALAC;

import java.io.File;

public class TalranorMetadataReader {
	/**
	 * Both native calls synchronize on this one static object, so those reads from any instance
	 * run one at a time.
	 */
	public static Object sLock = new Object();

	static {
        System.loadLibrary("TalranorMetadataReader");
    }

    public TalranorMetadataReader() {
    }

    public native Object[] nativeMetadataOfPath(String path);
    public native byte[] nativeArtworkOfPath(String path);

    public TalranorMetadataObject readMetadataOfFileAtPath(String path, boolean retrieveArtwork) {
    	TalranorMetadataObject data = new TalranorMetadataObject();
    	
    	try {
    		// File.length() gives 0 for a missing or empty file, and the object then comes back
    		// with only its defaults.
    		long filesize = new File(path).length();
    		
    		if (filesize > 0) {
    			Object[] nativeMetadata = null;
    			// Starts as an empty array so the length check below works when artwork is not
    			// requested.
    			byte[] artwork = new byte[0];
    			
    			synchronized (sLock) {
    				nativeMetadata = nativeMetadataOfPath(path);
    				if (retrieveArtwork) {
                        artwork = nativeArtworkOfPath(path);
                    }
    			}
    			
    			int bitrate = 0;
    			int duration = 0;
    			int samplerate = 0;
    			
    			// Indexes 3, 8 and 11 hold numbers as strings; an unparsable value leaves 0, which
    			// lets the BASS step below supply it.
    			try { bitrate = Integer.parseInt((String)nativeMetadata[3]); } catch (Exception e) { }
    			try { duration = Integer.parseInt((String)nativeMetadata[8]); } catch (Exception e) { }
    			try { samplerate = Integer.parseInt((String)nativeMetadata[11]); } catch (Exception e) { }

                data.album = (String) nativeMetadata[0];
                data.albumArtist = (String) nativeMetadata[1];
                data.artist = (String) nativeMetadata[2];
                data.bitrate = bitrate;
    			data.bpm = (String) nativeMetadata[4];
                data.comments = (String) nativeMetadata[5];
                data.composer = (String) nativeMetadata[6];
                data.discNumber = (String) nativeMetadata[7];
                data.duration = duration;
    			data.fileType = (String) nativeMetadata[9];
                data.genre = (String) nativeMetadata[10];
                data.samplerate = samplerate;
                data.title = (String) nativeMetadata[12];
                data.totalDiscNumber = (String) nativeMetadata[13];
                data.totalTrackNumber = (String) nativeMetadata[14];
                data.trackNumber = (String) nativeMetadata[15];
                data.year = (String) nativeMetadata[16];
                
                if (artwork.length > 0) {
                	data.artwork = artwork;
                }

                data.filesize = filesize;

    			// Split combined values such as "3/12" into number and total
    			if (data.totalTrackNumber.length() == 0) {
    				// "3/12" splits into 3 and 12; "3" gives one part and "3 / 12" gives four with
    				// empty entries, so both stay unchanged.
    				String[] parts = data.trackNumber.split("[^0-9]");
    				if (parts.length == 2) {
                        data.trackNumber = parts[0];
                        data.totalTrackNumber = parts[1];
    				}
    			}

                if (data.totalDiscNumber.length() == 0) {
                    String[] parts = data.discNumber.split("[^0-9]");
                    if (parts.length == 2) {
                        data.discNumber = parts[0];
                        data.totalDiscNumber = parts[1];
                    }
                }
    			
                // Decoders are tried in order, generic first, then FLAC, AAC and ALAC; a handle of
                // 0 means that decoder could not open the file.
                int stream = BASS.BASS_StreamCreateFile(path, 0, 0, 0);
    	        if (stream == 0) {
                    stream = BASSFLAC.BASS_FLAC_StreamCreateFile(path, 0, 0, 0);
    	        }
                if (stream == 0) {
                    stream = BASS_AAC.BASS_AAC_StreamCreateFile(path, 0, 0, 0);
                }
                if (stream == 0) {
                    stream = BASS_ALAC.BASS_ALAC_StreamCreateFile(path, 0, 0, 0);
                }
                
    	        if (stream != 0) {
    	        	BASS.BASS_CHANNELINFO channelInfo = new BASS.BASS_CHANNELINFO();
    	            BASS.BASS_ChannelGetInfo(stream, channelInfo);

    	            double length = BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE));
    	            long streamFilePosition = BASS.BASS_StreamGetFilePosition(stream, BASS.BASS_FILEPOS_END);
    	            // End position in bytes over 125 times the seconds gives kbit/s, since 1000/8
    	            // is 125; 0.5 is added before the cast truncates, then the value is scaled to
    	            // bit/s. For 4,000,000 bytes over 250 s: 128 + 0.5, truncated to 128, gives
    	            // 128000.
    	            long calculatedBitrate = (long) ((streamFilePosition / (125 * length) + 0.5)) * 1000;
    	 
    	            if (data.bitrate == 0) {
    	            	data.bitrate = calculatedBitrate;
    	            }
    	            if (data.samplerate == 0) {
    	            	data.samplerate = channelInfo.freq;
    	            }
    	            // resolution is never set from the native tags, so only the stream supplies
    	            // it.
    	            if (data.resolution == 0) {
    	            	data.resolution = channelInfo.origres;
    	            }
    	            if (data.duration == 0) {
    	            	data.duration = (int)length;
    	            }
    	            
    	            BASS.BASS_StreamFree(stream);
    	        }
    	        
    	        // Drop artwork that cannot be decoded
    	        if (data.artwork != null) {
    	        	// The decoded bitmap only tests that the bytes are valid and is then
    	        	// discarded.
    	        	Bitmap decoded = BitmapFactory.decodeByteArray(data.artwork, 0, data.artwork.length);
        			if (decoded == null) {
        				data.artwork = null;
        			}
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return data;
    }
    
    /**
     * Reads artwork as well.
     */
    public TalranorMetadataObject readMetadataOfFileAtPath(String path) {
    	return readMetadataOfFileAtPath(path, true);
    }
}
