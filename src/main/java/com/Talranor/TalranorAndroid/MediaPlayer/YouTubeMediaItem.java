/*
 * Plays one YouTube video inside a YouTubePlayerFragment that is placed into the view supplied by
 * the item's video surface provider. Focus drives the lifecycle: onGainFocus makes a fresh
 * fragment, play adds it, initializes the player with the API key and loads the video, and
 * onLoseFocus pauses the player and removes the fragment. When no surface is available, play
 * either ends the item or, with second try enabled, retries once after five seconds. Player errors
 * and the video's end both call onPlaybackFinished. Artwork is fetched lazily, first as a snippet
 * request and then as a thumbnail download on a thread, and stored as a file in the cache
 * directory that onRemove deletes.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.YouTube.YouTubeServiceHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class YouTubeMediaItem extends MediaItem implements YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {
	private String mVideoId;
	private String mTitle;
	private String mChannel;
	private Thread mArtworkLoaderThread;
	private boolean mLoadingArtwork;
	/**
	 * Bound to the main looper; used to post callbacks from background threads and to schedule the
	 * delayed retry.
	 */
	private Handler mHandler=new Handler(Looper.getMainLooper());
	private boolean mShouldPlay;
	private long mAddTimestamp;
	private int mDuration;
	private YouTubePlayerFragment mPlayerFragment;
	/**
	 * mSecondTryEnabled travels in the parcel, while mSecondTry marks that the retry for the
	 * current focus has been used and is reset by onGainFocus.
	 */
	private boolean mSecondTryEnabled=false;
	private boolean mSecondTry=false;
	/**
	 * False from the moment play attaches the fragment until player initialization succeeds or
	 * fails; allowsSkipping reports it.
	 */
	private boolean mAllowSkipping=true;
	private boolean mDidShowInfoToast;
	/**
	 * Path of the cached thumbnail, null until a download decodes as a bitmap; the artwork getters
	 * read the file each time.
	 */
	private String mTempPath;
	
	/* Creation */
	public YouTubeMediaItem(Context context,String videoId,String videoTitle,String channelName,int videoDuration) {
		super(context);
		mVideoId=videoId;
		mTitle=videoTitle;
		mChannel=channelName;
		mDuration=videoDuration;
		
		/* Can't be downloaded */
		onDownloadProgress(100);
	}
	
	@Override
	public void onRefreshBass() {}
	
	/**
	 * Probes the player with a call; if the call throws, the reference is dropped, so callers get
	 * null instead of a dead player. All player access in this class goes through here.
	 */
	public YouTubePlayer getPlayer() {
		if(mPlayer!=null) {
			try {
				mPlayer.getDurationMillis();
			}
			catch(Exception e) {
				mPlayer=null;
			}
		}
		
		return mPlayer;
	}
	
	private YouTubeMediaItem(Parcel in) {
		super(null);
		mVideoId=in.readString();
		mTitle=in.readString();
		mChannel=in.readString();
		mDuration=in.readInt();
		// Reads values in the order writeToParcel writes them, with the flag stored as one byte.
		mSecondTryEnabled=in.readByte()>0;
		
		/* Can't be downloaded */
		onDownloadProgress(100);
	}
	
	public void setSecondTryEnabled(boolean isEnabled) {mSecondTryEnabled=isEnabled;}
	
	/* Lifecycle */
	private YouTubePlayer mPlayer=null;
	
	public void onAdd() {
		super.onAdd();
		mAddTimestamp=System.currentTimeMillis();
	}
	public void onRemove() {
		super.onRemove();
		// Interrupting makes the loader abort before it writes any file.
		if(mArtworkLoaderThread!=null)
			mArtworkLoaderThread.interrupt();
		if(mTempPath!=null) {
			try {
				new File(mTempPath).delete();
			}
			catch(Exception e) {}
		}
	}
	public void onGainFocus() {
		super.onGainFocus();
		
		Log.d("YouTube","YouTube - "+mTitle+": gaining focus");
		
		/* Add new fragment */
		mSecondTry=false;
		mPlayer=null;
		// A new fragment is needed on each focus gain because onLoseFocus removes the old one and
		// nulls the field; play dereferences it, so play must follow onGainFocus.
		mPlayerFragment=YouTubePlayerFragment.newInstance();
	}
	public void onLoseFocus() {
		super.onLoseFocus();
		
		Log.d("YouTube","YouTube - "+mTitle+": losing focus");

		/* Pause player */
		pause();
		mPlayer=null;
		
		/* Remove fragment */
		if(mPlayerFragment.getActivity()!=null && mPlayerFragment.getView()!=null) {
			FragmentTransaction transaction=mPlayerFragment.getFragmentManager().beginTransaction();
			try {
				transaction.remove(mPlayerFragment);
			} catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// commitAllowingStateLoss avoids the exception that commit throws after the
				// activity has saved its state.
				transaction.commitAllowingStateLoss();
			}
		}
		mPlayerFragment=null;
	}
	
	@Override
	public void setVideoSurfaceProvider(VideoSurfaceProvider provider) {
		super.setVideoSurfaceProvider(provider);
		// If the surface goes away while a play request is pending, the video can no longer be
		// shown.
		if(provider==null && mShouldPlay) {
			/* Player detached while it was trying to play,
			 * so move on to the next item right away */
			mHandler.post(new Runnable() {public void run() {
				onPlaybackFinished();
			}});
		}
	}
	
	/* Metadata */
	public String getTitle() {return mTitle;}
	public String getAlbum() {return "YouTube";}
	public String getArtist() {return mChannel;}
	/**
	 * The first call returns null and starts the load; onMetadataChanged, posted once the file is
	 * written, tells callers to ask again.
	 */
	public Bitmap getArtwork() {
		Bitmap result=null;
		
		if(mTempPath!=null)
			result=BitmapFactory.decodeFile(mTempPath);
		else if(!mLoadingArtwork)
			loadArtwork();
		
		return result;
	}
	
	public Bitmap getArtworkPreview() {
		Bitmap result=null;
		// Scales the preview to 256 pixels wide while keeping the aspect ratio: a 480x360 image
		// has ratio 1.333 and gives 256x192.
		if(mTempPath!=null) {
			Bitmap bmp=BitmapFactory.decodeFile(mTempPath);
			float ratio=(float)bmp.getWidth()/(float)bmp.getHeight();
			result=Bitmap.createScaledBitmap(bmp,256,(int)((float)256/ratio),true);
		}
		else if(!mLoadingArtwork)
			loadArtwork();
		
		return result;
	}
	
	private void loadArtwork() {
		// Set before the request so repeated getter calls do not start parallel loads; each path
		// shown clears it again, so a failed load can be retried.
		mLoadingArtwork=true;
		final YouTubeServiceHelper ytHelper=YouTubeServiceHelper.getInstance(getContext());
		
		try {
			YouTube.Videos.List videoList=ytHelper.getYouTube().videos().list("snippet");
			videoList.setId(mVideoId);
			
			ytHelper.executeRequest(videoList, new YouTubeServiceHelper.OnRequestExecutionListener<VideoListResponse>() {
				public void requestFinished(VideoListResponse result) {
					// A deleted or private video comes back as an empty list.
					if(result!=null && !result.getItems().isEmpty()) {
						final Video video=result.getItems().get(0);
						final String thumbnailUrl=video.getSnippet().getThumbnails().getHigh().getUrl();
						mArtworkLoaderThread=new Thread(new Runnable() {public void run() {
							InputStream is=null;
							try {
								URL url=new URL(thumbnailUrl);
								ByteArrayOutputStream byteArrOut=new ByteArrayOutputStream();
								is=url.openStream();
								byte[] buffer=new byte[1024*2];
								
								int len=is.read(buffer);
								while(len>0) {
									// An interrupt from onRemove throws here; the empty catch
									// swallows it and no file is written.
									if(Thread.interrupted())
										throw new Exception("Thread interrupted");
									byteArrOut.write(buffer,0,len);
									len=is.read(buffer);
								}
								
								/* Set artwork */
								byte[] bytes=byteArrOut.toByteArray();
								Bitmap bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								// Only data that decodes as a bitmap is saved, and the downloaded
								// bytes are written unchanged.
								if(bitmap!=null) {
									mTempPath=getContext().getCacheDir().getAbsolutePath()+"/"+((long)(Math.random()*9.9999999E7))+".img";
									FileOutputStream out=new FileOutputStream(mTempPath);
									try {out.write(bytes);} finally {out.close();}
									
									mHandler.post(new Runnable() {public void run() {
										onMetadataChanged();
									}});
								}
							} catch (Exception e1) {
							} finally {
								/* Clean up */
								if(is!=null) {
									try {is.close();} catch(Exception e) {}
								}
								mLoadingArtwork=false;
								mArtworkLoaderThread=null;
							}
						}});
						mArtworkLoaderThread.start();
					} else
						mLoadingArtwork=false;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			mLoadingArtwork=false;
		}
	}
	
	public int getSamplerate() {return 0;}
	public int getBitrate() {return 0;}
	/**
	 * Integer division drops the milliseconds before widening: 125500 ms becomes 125.0. Without a
	 * live player, the constructor's duration is returned.
	 */
	public double getDuration() {return getPlayer()!=null?getPlayer().getDurationMillis()/1000:mDuration;}
	public double getPosition() {return getPlayer()!=null?getPlayer().getCurrentTimeMillis()/1000:0;}
	public void setPosition(double position) {
		if(getPlayer()!=null)
			getPlayer().seekToMillis(((int)position)*1000);
	}
	
	/* Playback control */
	public void play(final boolean fromStart) {
		Log.d("YouTube","YouTube - "+mTitle+": play");
		
		mShouldPlay=true;
		
		// A fragment without an activity has not been added yet since focus was gained, so the
		// player must be attached and initialized first.
		if(mPlayerFragment.getActivity()==null) {
			if(getVideoSurfaceProvider()!=null) {
				/* Set up video layout */
				Log.d("YouTube","YouTube - "+mTitle+": adding fragment");
				mAllowSkipping=false;
				FragmentTransaction transaction=getVideoSurfaceProvider()
						.getCorrespondingFragmentManager().beginTransaction();
				transaction.remove(mPlayerFragment);
				transaction.add(getVideoSurfaceProvider().getVideoSurface().getId(),mPlayerFragment);
				transaction.commitAllowingStateLoss();
				
				/* Enable player */
				YouTubeServiceHelper ytHelper=YouTubeServiceHelper.getInstance(getContext());
				mPlayerFragment.initialize(ytHelper.getYouTubeApiKey(), new YouTubePlayer.OnInitializedListener() {
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restore) {
						try {
							player.setPlaybackEventListener(YouTubeMediaItem.this);
							player.setPlayerStateChangeListener(YouTubeMediaItem.this);
							// mPlayer is assigned only after both listeners are set, so getPlayer
							// never returns a player whose events would be missed.
							mPlayer=player;
							player.setManageAudioFocus(false);
							player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
							
							/* Resize view */
							View view=mPlayerFragment.getView();
							android.view.ViewGroup.LayoutParams params=view.getLayoutParams();
							if(params!=null) {
								params.width=ViewGroup.LayoutParams.MATCH_PARENT;
								params.height=ViewGroup.LayoutParams.MATCH_PARENT;
								view.setLayoutParams(params);
							}
							
							// loadVideo starts the video from the beginning, so fromStart has no
							// effect on this path.
							player.loadVideo(mVideoId);
						} catch(Exception e) {
							e.printStackTrace();
						}
						finally {mAllowSkipping=true;}
					}
					
					@Override
					public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
						mAllowSkipping=true;
						onPlaybackFinished();
					}
				});
			}
			else if(!mSecondTryEnabled || mSecondTry) {
				Log.d("YouTube","YouTube - "+mTitle+": finishing up");
				if(!mDidShowInfoToast) {
					Toast.makeText(getContext(), R.string.string_youtube_no_background, Toast.LENGTH_SHORT).show();
					mDidShowInfoToast=true;
				}
				onPlaybackFinished();
			} else {
				Log.d("YouTube","YouTube - "+mTitle+": trying again");
				// The retry runs with fromStart true after mSecondTry is set, so it either
				// attaches the fragment or ends the item.
				mHandler.postDelayed(new Runnable() {public void run() {
					// Skipped when the item lost focus meanwhile, which drops the fragment.
					if(mPlayerFragment==null)
						return;
					mSecondTry=true;
					play(true);
				}}, 5000);
			}
		}
		else if(getPlayer()!=null) {
			// The fragment is attached and the player alive, so playback resumes, rewinding first
			// when fromStart is set.
			if(fromStart)
				getPlayer().seekToMillis(0);
			getPlayer().play();
		}
		else {
			// The fragment is attached but the player is not ready or was dropped, so nothing
			// happens and mShouldPlay stays true.
			Log.d("YouTube","YouTube - "+mTitle+": player null");
		}
	}
	
	public void pause() {
		mShouldPlay=false;
		if(getPlayer()!=null)
			getPlayer().pause();
	}
	
	/**
	 * Player calls may throw, so the requested state is returned as a fallback.
	 */
	public boolean isPlaying() {
		try {
			if(getPlayer()!=null)
				return getPlayer().isPlaying();
		} catch(Exception e) {}
		return mShouldPlay;
	}
	
	/* Parcel stuff */
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mVideoId);
		dest.writeString(mTitle);
		dest.writeString(mChannel);
		dest.writeInt(mDuration);
		// Field order must match the Parcel constructor.
		dest.writeByte((byte) (mSecondTryEnabled?1:0));
	}

	public static final Parcelable.Creator<YouTubeMediaItem> CREATOR =
			new Parcelable.Creator<YouTubeMediaItem>(){
				public YouTubeMediaItem createFromParcel(Parcel in) {
					return new YouTubeMediaItem(in);
				}
	
				public YouTubeMediaItem[] newArray(int size) {
					return new YouTubeMediaItem[size];
				}
			};
	
	/* PlaybackEventListener */
	@Override
	public void onBuffering(boolean isBuffering) {}

	@Override
	public void onPaused() {
		// The fragment is gone once the item has lost focus.
		if(mPlayerFragment==null || mPlayerFragment.getView()==null)
			return;
		int fragmentWidth=mPlayerFragment.getView().getWidth();
		int fragmentHeight=mPlayerFragment.getView().getHeight();
		
		/* Log the player size in dp */
		float xdpi=getContext().getResources().getDisplayMetrics().xdpi;
		float ydpi=getContext().getResources().getDisplayMetrics().ydpi;
		// Converts pixels to dp as px/(dpi/160): 1080 px at 480 xdpi gives 1080/3 = 360 dp.
		int xdp=Math.round((float)fragmentWidth/(xdpi/(float)DisplayMetrics.DENSITY_DEFAULT));
		int ydp=Math.round((float)fragmentHeight/(ydpi/(float)DisplayMetrics.DENSITY_DEFAULT));
		Log.d("YouTube","width: "+xdp+"  height: "+ydp);
	}

	@Override
	public void onPlaying() {}

	@Override
	public void onSeekTo(int millis) {}

	@Override
	public void onStopped() {}
	
	public boolean allowsSkipping() {return mAllowSkipping;}
	
	/* PlayerStateChangeListener */
	@Override
	public void onAdStarted() {}

	@Override
	public void onError(YouTubePlayer.ErrorReason err) {
		// Any player error ends the item so playback can move on.
		Log.d("YoutubeMediaItem",err.toString());
		
		/* Move to next track */
		onPlaybackFinished();
	}

	@Override
	public void onLoaded(String videoId) {}

	@Override
	public void onLoading() {}

	@Override
	public void onVideoEnded() {onPlaybackFinished();}

	@Override
	public void onVideoStarted() {}
}
