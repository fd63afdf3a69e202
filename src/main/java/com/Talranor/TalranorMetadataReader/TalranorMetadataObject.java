/*
 * Holds one audio file's tags and stream properties as public fields, with string tags defaulting
 * to empty and numbers to zero, and decodes the raw artwork bytes into a Bitmap on request.
 */
package com.Talranor.TalranorMetadataReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class TalranorMetadataObject {
	public String album = "";
    public String albumArtist = "";
    public String artist = "";
	public long bitrate;
    public String bpm = "";
    public String comments = "";
    public String composer = "";
    public String discNumber = "";
	public int duration;
    public String fileType = "";
    public String genre = "";
	public int resolution;
	public int samplerate;	
	public String title = "";
    public String totalDiscNumber = "";
    public String totalTrackNumber = "";
	public String trackNumber = "";
    public String year = "";
    public byte[] artwork;
    public long filesize;
	
	public Bitmap getArtwork() {
		Bitmap b = null;
		if (artwork != null) {
			b = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
		}
		
		return b;
	}
	
	/**
	 * Decodes again on each call and scales to 192 pixels wide, keeping the aspect ratio: 600x400
	 * gives ratio 1.5 and a height of 128.
	 */
	public Bitmap getPreviewArtwork() {
		Bitmap b = getArtwork();
		if (b != null) {
			double ratio = ((double)b.getWidth())/((double)b.getHeight());
			int width = 192;
			int height =  (int)(width / ratio);
			
			b = Bitmap.createScaledBitmap(b, width, height, true);
		}
		
		return b;
	}
}
