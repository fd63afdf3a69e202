/*
 * Plays an internet radio station by having BASS open the station URL as a decode-only stream and
 * feeding its 16-bit PCM output into an AudioTrack. onRefreshBass starts loadStream on a loader
 * thread, and play does the same when no stream is open. Once the stream opens, a play request
 * left pending by play starts a second, audio-priority thread that pulls data and writes it to the
 * track. pause stops that thread, releases the track and frees the stream, so the next play
 * reconnects from scratch. BASS sync callbacks post end and metadata handling to the main looper,
 * and a parcel carries only the name, URL and station JSON.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import com.Talranor.CyberdriveZeus.R;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class WebRadioMediaItem extends MediaItem {
	private AudioTrack mAudioTrack;
	/**
	 * Volatile because pause writes it while the audio thread reads it in its catch block to tell
	 * whether it is still the current player.
	 */
	private volatile Thread mAudioThread;
	/**
	 * BASS stream handle, where 0 means no open stream; play treats 0 as a request to reload
	 * through onRefreshBass.
	 */
	private int mDecodingStream=0;
	private String mName,mUrlString,mStationJSON;
	/**
	 * mLoadingStream keeps onRefreshBass from starting a second loader thread, and mShouldPlay
	 * holds a play request made while loading so loadStream can honour it.
	 */
	private boolean mLoadingStream=false,mShouldPlay=false;
	private int mEndSync;
	
	/* BASS callback functions */
	private BASS.DOWNLOADPROC mDownloadProc=new BASS.DOWNLOADPROC() {
    	public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {}
    };
    
    /**
     * BASS invokes sync procedures off the main thread, so each one posts its work to the main
     * looper instead of touching item state directly.
     */
    private BASS.SYNCPROC mEndSyncProc=new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			Handler handler=new Handler(getContext().getMainLooper());
			handler.post(new Runnable() {public void run() {
	        	onPlaybackFinished();
	        }});
		}
    };
    
    private BASS.SYNCPROC mMetaSyncProc=new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			Handler handler=new Handler(getContext().getMainLooper());
			handler.post(new Runnable() {public void run() {
	        	updateMetadata();
	        }});
		}
    };
    
    /* Creation */
	public WebRadioMediaItem(Context context,String name,String urlString,String stationJSONString) {
		super(context);
		mName=name;
		mUrlString=urlString;
		mStationJSON=stationJSONString;
		
		/* Can't be downloaded */
		onDownloadProgress(100);
		
		/* Allow URLs */
		BASS.BASS_SetConfig(21,1);
		
		/* Set net timeout to 15 seconds */
		BASS.BASS_SetConfig(11,15000);
	}
	
	/**
	 * Reads the three strings in the same order writeToParcel writes them.
	 */
	private WebRadioMediaItem(Parcel in) {
		super(null);
		
		mName=in.readString();
		mUrlString=in.readString();
		mStationJSON=in.readString();
		
		/* Can't be downloaded */
		onDownloadProgress(100);
		
		/* Allow URLs */
		BASS.BASS_SetConfig(21,1);
		
		/* Set net timeout to 15 seconds */
		BASS.BASS_SetConfig(11,15000);
		
	}
	
	public String getStationUrl() {return mUrlString;}
	public String getStationJSON() {return mStationJSON;}
	
	/**
	 * Runs on the loader thread started by onRefreshBass, so connecting to the URL does not block
	 * the caller; with the decode flag, audio comes out only when the audio thread calls
	 * BASS_ChannelGetData.
	 */
	private void loadStream() {
		mDecodingStream=BASS.BASS_StreamCreateURL(mUrlString, 0,
				BASS.BASS_STREAM_BLOCK|BASS.BASS_STREAM_STATUS|BASS.BASS_STREAM_DECODE, mDownloadProc, null);
		BASS.BASS_ErrorGetCode();
		// A zero handle means the stream could not be created, so the item reports itself
		// finished.
		if(mDecodingStream==0) {
			mLoadingStream=false;
			Handler handler=new Handler(getContext().getMainLooper());
			handler.post(new Runnable() {public void run() {
	        	onPlaybackFinished();
	        }});
		}
		else {
			mEndSync=BASS.BASS_ChannelSetSync(mDecodingStream, BASS.BASS_SYNC_END,0,mEndSyncProc,null);
			BASS.BASS_ChannelSetSync(mDecodingStream, BASS.BASS_SYNC_META,0,mMetaSyncProc,null);
			BASS.BASS_ChannelSetSync(mDecodingStream, BASS.BASS_SYNC_OGG_CHANGE,0,mMetaSyncProc,null);
			
			// mDecodingStream is now non-zero, so play starts the audio thread instead of
			// reloading again.
			if(mShouldPlay)
				play(false);
			// Cleared only after play, so isPlaying reports the pending request until this point.
			mLoadingStream=false;
			Handler handler=new Handler(getContext().getMainLooper());
			handler.post(new Runnable() {public void run() {
	        	onMetadataChanged();
	        }});
		}
	}
	
	@Override
	public void onRefreshBass() {
		// Frees any open stream first, so a refresh always reconnects to the URL.
		if(mDecodingStream!=0) {
			BASS.BASS_StreamFree(mDecodingStream);
			mDecodingStream=0;
		}
		
		
		// When a load is already running, no second thread starts, because that load will supply
		// the new handle.
		if(!mLoadingStream) {
			mLoadingStream=true;
			(new Thread(new Runnable() {public void run() {
				loadStream();
			}})).start();
		}
	}
	
	@Override
	public void onRemove() {
		pause();
		BASS.BASS_StreamFree(mDecodingStream);
		mDecodingStream=0;
	}
	
	/* Get information */
	public String getTitle() {return mName;}
	public String getAlbum() {return "";}
	public String getArtist() {return "";}
	public Bitmap getArtwork() {
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.webradio_big);
	}
	public Bitmap getArtworkPreview() {
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.webradio);
	}
	
	public int getSamplerate() {
		BASS.BASS_CHANNELINFO info=new BASS.BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(mDecodingStream, info);
		return info.freq;
	}
	
	/**
	 * Integer division happens before the multiplication by 1000: for example, 16000 bytes and a
	 * config value of 500 give 16000*8/500 = 256, which is returned as 256000.
	 */
	public int getBitrate() {
		int netbytes=(int)BASS.BASS_StreamGetFilePosition(mDecodingStream, BASS.BASS_FILEPOS_END);
		int bitrate = netbytes*8/BASS.BASS_GetConfig(12);
		return 1000*bitrate;
	}
	
	/**
	 * A live stream has no length or seek position, matching isInfinite.
	 */
	public double getDuration() {return 0;}
	public double getPosition() {return 0;}
	public void setPosition(double position) {}
	
	public boolean isInfinite() {return true;}
	
	/* Playback control */
	public void play(boolean fromStart) {
		// Set first so that a stream still loading starts playback when it opens.
		mShouldPlay=true;
		
		/* Resurrect stream if needed */
		if(mDecodingStream==0)
			onRefreshBass();
		else {
			/* Start audio player */
			if(mAudioThread==null && mDecodingStream!=0) {
				// Only one audio thread runs at a time; pause clears the field so the next play
				// can start a fresh thread.
				mAudioThread=new Thread(new Runnable() {public void run() {
					/* Set player thread priority */
					Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
					
					/* Run decoding loop */
					try {
						/* See what kind of buffer to create */
						BASS.BASS_CHANNELINFO info=new BASS.BASS_CHANNELINFO();
						BASS.BASS_ChannelGetInfo(mDecodingStream, info);
						
						/* Create buffer */
						int channelConfig=AudioFormat.CHANNEL_OUT_STEREO;
			    		// A one-channel stream gets a mono track, and any other channel count is
			    		// played as stereo.
			    		if(info.chans==1)
			    			channelConfig=AudioFormat.CHANNEL_OUT_MONO;
						
			    		int minBufSize=AudioTrack.getMinBufferSize(
								info.freq,channelConfig,
								AudioFormat.ENCODING_PCM_16BIT);
			    		// The doubled size is used both for the track buffer and for each read, so
			    		// one read fills at most one buffer's worth of the track.
			    		minBufSize*=2;
			    		mAudioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,info.freq,channelConfig,
			    				AudioFormat.ENCODING_PCM_16BIT,minBufSize,AudioTrack.MODE_STREAM);
			    		mAudioTrack.play();
			    		
			    		/* Start decoding */
			    		boolean interrupted=false;
			    		ByteBuffer buf=ByteBuffer.allocate(minBufSize);
						// BASS_ChannelGetData returns the number of bytes written into buf, or -1
						// on error or end, so the loop stops at 0 or below.
						int bytesRead=BASS.BASS_ChannelGetData(mDecodingStream,buf,minBufSize);
						while(bytesRead>0) {
							// Checked before each write, so no data goes to a track that pause has
							// just released; interrupted() also clears the flag.
							interrupted=Thread.interrupted();
							if(interrupted)
								break;
							mAudioTrack.write(buf.array(), 0, bytesRead);
							
							bytesRead=BASS.BASS_ChannelGetData(mDecodingStream,buf,minBufSize);
						}
						
						/* Stop? */
						// pause() interrupts before it frees the stream, so a read that failed on
						// the freed stream also stops here.
						if(interrupted || Thread.interrupted())
							return;
						
					} catch (Exception e) {
						/* AudioTrack may be null if it fails to initialize */
						// After pause() and play() the field holds the next thread's track.
						if(mAudioThread==Thread.currentThread() && mAudioTrack!=null) {
							mAudioTrack.release();
							mAudioTrack=null;
						}
						return;
					}
					
					/* Phew, we are finished playing this song */
					// A stream that ended is reported by the end sync, so only a failed read is
					// reported here.
					if(BASS.BASS_ErrorGetCode()!=BASS.BASS_ERROR_ENDED)
		        		onPlaybackFinished();
				}});
				mAudioThread.start();
			}
		}		
	}
	
	/**
	 * Interrupts the thread before freeing the stream, so the thread's next read fails and its
	 * loop ends; afterwards the stream and track are both gone, and play must reload.
	 */
	public void pause() {
		mShouldPlay=false;
		if(mAudioThread!=null) {
			mAudioThread.interrupt();
			mAudioThread=null;
		}
		if(mAudioTrack!=null) {
			mAudioTrack.pause();
			mAudioTrack.flush();
			mAudioTrack.release();
			mAudioTrack=null;
		}
		
		if(mDecodingStream!=0) {
			BASS.BASS_StreamFree(mDecodingStream);
			mDecodingStream=0;
		}
	}
	
	/**
	 * While loading, no track exists yet, so the pending request stands in for the play state.
	 */
	public boolean isPlaying() {
		if(mLoadingStream)
			return mShouldPlay;
		else
			return mAudioTrack!=null && mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING;
	}
	
	/* Metadata */
	private void updateMetadata() {
		BASS.BASS_ChannelGetTags(mDecodingStream, BASS.BASS_TAG_META);
	}
	
	/* Parcel stuff */
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mUrlString);
		dest.writeString(mStationJSON);
	}

	public static final Parcelable.Creator<WebRadioMediaItem> CREATOR =
			new Parcelable.Creator<WebRadioMediaItem>(){
				public WebRadioMediaItem createFromParcel(Parcel in) {
					return new WebRadioMediaItem(in);
				}
	
			public WebRadioMediaItem[] newArray(int size) {
				return new WebRadioMediaItem[size];
			}
	};
}
