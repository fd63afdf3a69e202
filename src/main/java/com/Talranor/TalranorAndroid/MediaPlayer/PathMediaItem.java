/*
 * Plays a local audio file by decoding it with BASS and writing the PCM to an AudioTrack from a
 * worker thread. The file is opened as a decode-only source stream, trying DSD first and then the
 * generic loader. That source is added to a stereo decode mixer at the rate MediaPlayerService
 * recommends, and the Equalizer is attached to the source. The streams exist only while the item
 * has focus: onGainFocus builds them and onLoseFocus frees them, so play() does nothing before
 * focus. Metadata is read lazily, and a parcel carries only the path.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorMetadataReader.TalranorMetadataObject;
import com.Talranor.TalranorMetadataReader.TalranorMetadataReader;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSDSD;
import com.un4seen.bass.BASSmix;

import java.nio.ByteBuffer;

public class PathMediaItem extends MediaItem 
{
	private AudioTrack mAudioTrack;
	/**
	 * volatile so the worker sees pause() clearing it. The worker compares this field with itself
	 * to learn whether it has been stopped or replaced.
	 */
	private volatile Thread mAudioThread;
	/**
	 * Byte offset in the source stream where the next play() starts. It is updated after each
	 * buffer written and by setPosition, and reset to 0 on gaining focus.
	 */
	private long mDecodingPosition = 0;
	private int mMixerStream, mMixerSourceStream;
	
	private String mAlbum, mArtist, mTitle;
	private int mBitrate;
	
	private String mPath;
	
	public PathMediaItem(Context context, String path) {
		super(context);

		mPath = path;
		
		// A local file is fully available, so progress is reported as complete at once.
		onDownloadProgress(100);
		
		// Focus is still false here, so this call only clears state; the streams are built in
		// onGainFocus.
		onRefreshBass();
	}
	
	public String getPath() {
		return mPath;
	}
	
	@Override
	public void onGainFocus() {
		super.onGainFocus();
		
		mDecodingPosition = 0;
		
		if(mMixerStream == 0)
			onRefreshBass();
	}
	
	@Override
	public void onLoseFocus() {
		super.onLoseFocus();
		
		if(mMixerStream != 0) {
			BASS.BASS_StreamFree(mMixerStream);
			BASS.BASS_StreamFree(mMixerSourceStream);
			mMixerStream = 0;
			mMixerSourceStream = 0;
		}
	}
	
	public String getFileType() {
		// Returns the text after the last dot, so "/music/song.flac" gives "flac". A path with no
		// dot returns the whole path.
		String[] split = mPath.split("\\.");
		
		return split[split.length-1];
	}
	
	
	
	@Override
	public void onRefreshBass() {
		if(mMixerStream != 0) {
			BASS.BASS_StreamFree(mMixerStream);
			BASS.BASS_StreamFree(mMixerSourceStream);
			mMixerStream = 0;
			mMixerSourceStream = 0;
		}
		
		if(mPath == null || !getHasFocus()) {
			return;
		}
		
		// Falls back to the generic loader when the DSD loader returns 0. 96000 is the rate
		// argument passed for DSD streams.
		mMixerSourceStream = BASSDSD.BASS_DSD_StreamCreateFile(mPath, 0, 0, BASS.BASS_STREAM_DECODE, 96000);
		if(mMixerSourceStream == 0) {
			mMixerSourceStream = BASS.BASS_StreamCreateFile(mPath, 0, 0, BASS.BASS_STREAM_DECODE);
		}
		
		// Must follow source creation, because getSamplerate reads the source stream and returns 0
		// if both loaders failed.
		int sampleRate = getSamplerate();
		
		sampleRate = MediaPlayerService.getRecommendedOutputSamplerate(sampleRate, getContext());
		
		// A decode-only stereo mixer. Its data is pulled with BASS_ChannelGetData in play(); it
		// ends with its source.
		mMixerStream = BASSmix.BASS_Mixer_StreamCreate(sampleRate, 2, BASS.BASS_STREAM_DECODE | BASSmix.BASS_MIXER_END);

		BASSmix.BASS_Mixer_StreamAddChannel(mMixerStream, mMixerSourceStream, BASSmix.BASS_MIXER_NORAMPIN);
		
		// The EQ runs on the source before the mixer converts it to the output rate.
		Equalizer.SetEQStream(mMixerSourceStream);
	}
	
	@Override
	public void onRemove() {
		// Stop decoding before the streams are freed.
		pause();
		
		BASS.BASS_StreamFree(mMixerStream);
		BASS.BASS_StreamFree(mMixerSourceStream);
	}

	private void loadMetadata() {
		TalranorMetadataReader reader = new TalranorMetadataReader();
		TalranorMetadataObject metadata = reader.readMetadataOfFileAtPath(mPath);

		// With no metadata the fields stay null, so each getter tries the read again on its next
		// call.
		if(metadata == null)
			return;
		
		String title = metadata.title;
		String artist = metadata.artist;
		String album = metadata.album;
		
		if(title == null || title.length() == 0){
			// The fallback title is the file name without its extension, so "/music/song.mp3"
			// gives "song". A name like ".hidden" has its dot at 0 and is kept whole.
			title = mPath.substring(mPath.lastIndexOf("/") + 1);
			int dotPos = title.lastIndexOf(".");
			if(dotPos > 0) {
				title = title.substring(0, dotPos);
			}
		}
		

		if(artist == null || artist.length() == 0){
			// Needs a context. An item rebuilt from a parcel has none until setContext is called.
			artist = getContext().getResources().getString(R.string.string_unknown_artist);
		}
		
		if(album == null || album.length() == 0){
			album = getContext().getResources().getString(R.string.string_unknown_album);
		}

		mTitle = title;
		mAlbum = album;
		mArtist = artist;
		mBitrate = (int) metadata.bitrate;
	}

	@Override
	public String getTitle() {
		if(mTitle == null)
			loadMetadata();
		
		return mTitle;
	}

	@Override
	public String getAlbum() {
		if(mAlbum == null)
			loadMetadata();
		
		return mAlbum;
	}

	@Override
	public String getArtist() {
		if(mArtist == null)
			loadMetadata();
		
		return mArtist;
	}
	@Override
	public Bitmap getArtwork() {
		// Reads the file again on every call; nothing is cached.
		TalranorMetadataReader reader = new TalranorMetadataReader();
		TalranorMetadataObject metadata = reader.readMetadataOfFileAtPath(mPath);
		return metadata.getArtwork();
	}
	
	@Override
	public Bitmap getArtworkPreview() {
		MediaImageCache imageCache = new MediaImageCache(getContext());
		// The preview comes from the image cache keyed by path, not from the file.
		return imageCache.cachedBitmapForPath(mPath);
	}

	@Override
	public int getSamplerate() {
		if(mMixerSourceStream != 0) {
			BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
			BASS.BASS_ChannelGetInfo(mMixerSourceStream, info);
			return info.freq;
		}
		else {
			return 0;
		}
	}

	@Override
	public int getBitrate() {
		return mBitrate;
	}
	
	@Override
	public double getDuration() {
		return BASS.BASS_ChannelBytes2Seconds(mMixerSourceStream, BASS.BASS_ChannelGetLength(mMixerSourceStream, BASS.BASS_POS_BYTE));
	}

	@Override
	public double getPosition() {
		return BASS.BASS_ChannelBytes2Seconds(mMixerSourceStream, BASSmix.BASS_Mixer_ChannelGetPosition(mMixerSourceStream, BASS.BASS_POS_BYTE));
	}

	@Override
	public void setPosition(double newPosition) {
		// Targets outside [0, duration) are ignored. The offset is also stored because play()
		// seeks there first.
		if(newPosition >= 0.0 && newPosition < getDuration()) {
			long seekPosition = BASS.BASS_ChannelSeconds2Bytes(mMixerSourceStream, newPosition);
			BASSmix.BASS_Mixer_ChannelSetPosition(mMixerSourceStream, seekPosition, BASS.BASS_POS_BYTE);
			mDecodingPosition = seekPosition;
		}
	}
	
	@Override
	public void play(boolean flush) {
		// Only one worker runs at a time, and none runs before focus has built the mixer.
		if(mAudioThread != null || mMixerStream == 0)
			return;
		
		mAudioThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// High priority so we don't skip
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                
                try {
                	
    		        BASSmix.BASS_Mixer_ChannelSetPosition(mMixerSourceStream, mDecodingPosition, BASS.BASS_POS_BYTE);

    		        BASS.BASS_CHANNELINFO channelinfo = new BASS.BASS_CHANNELINFO();
    			    BASS.BASS_ChannelGetInfo(mMixerStream, channelinfo);
    			    
    			    // The mixer was created with 2 channels, so this takes the stereo branch.
    			    int channelConfig = (channelinfo.chans == 1) ? AudioFormat.CHANNEL_OUT_MONO : 
    			    		AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
    			    
    			    // Twice the platform minimum for 16-bit PCM, used both as the track buffer and
    			    // as the size of each read.
    			    int minBufferSize = AudioTrack.getMinBufferSize(channelinfo.freq, channelConfig, 
    			    		AudioFormat.ENCODING_PCM_16BIT) * 2;
    			    
    			    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, channelinfo.freq, channelConfig, 
    			    		AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    			    mAudioTrack.play();
    		        

    				boolean stop = false;
    				
    				ByteBuffer b = ByteBuffer.allocate(minBufferSize);
    				// The returned byte count drives the loop; a value of -1 at end or on error
    				// stops it.
    				int l = BASS.BASS_ChannelGetData(mMixerStream, b, minBufferSize);
    				while(l > 0)
    				{
    					// interrupted() clears the flag. It is checked before writing so output
    					// stops soon after pause().
    					stop = Thread.interrupted();
    					
    					if(stop)
    						break;
    					
    					mAudioTrack.write(b.array(), 0, l);
    					
    					// Saved after each write so that pause() followed by play() resumes near
    					// this point.
    					mDecodingPosition = BASSmix.BASS_Mixer_ChannelGetPosition(mMixerSourceStream, BASS.BASS_POS_BYTE);
    					
    					l = BASS.BASS_ChannelGetData(mMixerStream, b, minBufferSize);
    				}
    				
    				// An interrupted thread returns without reporting the end of playback, as does
    				// one whose read failed because pause() or onRemove freed the streams.
    				if(stop || mAudioThread != Thread.currentThread())
    					return;
                }
                catch(Exception e) {
                	// Handle internal audio track error here. After pause() and play() the field
                	// holds the next thread's track.
                	if(mAudioThread == Thread.currentThread() && mAudioTrack != null) {
                		mAudioTrack.release();
                		mAudioTrack = null;
                	}
                	return;
                }

                // Reached only when the data ran out without interruption; the listener is then
                // called on the main thread.
                onPlaybackFinished();

			}
		});
		mAudioThread.start();
	}

	@Override
	public void pause() {
		if(mAudioThread != null) {
			// Clearing the field lets play() start a new worker at once and marks the old one as
			// replaced.
			mAudioThread.interrupt();
			mAudioThread = null;
		}
		
		if(mAudioTrack != null) {
			// Flushing drops audio still queued in the track; mDecodingPosition is kept for
			// resuming.
			mAudioTrack.pause();
			mAudioTrack.flush();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	@Override
	public boolean isPlaying() {
		// Based on the track state, so it returns false until the worker has created and started
		// the track.
		if(mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			return true;
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private PathMediaItem(Parcel source) {
		// There is no context here; the owner must call setContext before the metadata getters
		// need resources.
		super(null);
		mPath = source.readString();
		
		onDownloadProgress(100);
		
		onRefreshBass();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the path is written; listeners, focus and position start fresh on unparceling.
		dest.writeString(mPath);
	}	
	
	
	public static final Parcelable.Creator<PathMediaItem> CREATOR = new Parcelable.Creator<PathMediaItem>() {
		public PathMediaItem createFromParcel(Parcel source) {
			return new PathMediaItem(source);
		}

		public PathMediaItem[] newArray(int size) {
			return new PathMediaItem[size];
		}
	};
}
