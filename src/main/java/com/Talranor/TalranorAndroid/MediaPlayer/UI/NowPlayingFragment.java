/*
 * Shows the currently playing media item of MediaPlayerService and forwards transport commands to
 * it. onStart binds to the service, registers for its broadcasts and starts a 500 ms timer that
 * refreshes position and volume on the UI thread; onStop undoes all three. Two flags link the
 * asynchronous steps: mViewsBound is set once onCreateView has looked up the views, and mBound is
 * set once the service connects. Whichever of the two happens second calls updateStaticViews.
 * Broadcasts refresh either the play icon or the whole track display, and the seek arc stores a
 * dragged position that is sent to the current item on release.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.PathMediaItem;
import com.triggertrap.seekarc.SeekArc;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for all six buttons and as the arc listener; once connected, the
 * service is handed this fragment as its video surface provider.
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener, MediaItem.VideoSurfaceProvider, SeekArc.OnSeekArcChangeListener {
	
	/**
	 * Only ever set to true, in onCreateView, once every view field has been looked up.
	 */
	private boolean mViewsBound = false;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it gates the calls that
     * reach mPlayerService.
     */
    private boolean	mBound = false;
    /**
     * Tracks which icon the play button shows, so the timer only swaps the icon when the service
     * state differs from it.
     */
    private boolean	mPlayerPlaying = false;

    private ImageView mImageView;
    private ImageView mBackgroundView;
    private SeekArc mPositionSeekBar;
    private ImageButton mRepeatButton;
    private ImageButton mPrevButton;
    private ImageButton mPlayButton;
    private ImageButton mNextButton;
    private ImageButton mShuffleButton;
    private TextView mArtistTextView;
    private TextView mTitleTextView;
    private TextView mAlbumTextView;
    private ImageView mSourceImageView;
    private ImageView mOutputImageView;
    private ImageView mHiresImageView;
    private TextView mPositionTextView;
    private TextView mDurationTextView;
    private TextView mSampleRateTextView;
    private TextView mBitrateTextView;
    private SeekBar mVolumeSeekBar;
    private MediaPlayerService mPlayerService;
    /**
     * Set while a finger is on the seek arc, so the timer does not overwrite the arc's progress
     * during a drag.
     */
    private boolean SeekBarTouchesActive = false;
    /**
     * Last arc progress set by the user, in seconds, applied to the current item when the touch
     * ends.
     */
    private int SeekBarTouchPosition = 0;

    /**
     * A new Timer is created on each onStart and cancelled in onStop.
     */
    private Timer mUpdateTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned root itself.
        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);
        mImageView = (ImageView)rootView.findViewById(R.id.imageView);
        mBackgroundView = (ImageView)rootView.findViewById(R.id.imageView2);
        mArtistTextView = (TextView)rootView.findViewById(R.id.artistTextView);
        mTitleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
        mAlbumTextView = (TextView)rootView.findViewById(R.id.albumTextView);
        
        mSampleRateTextView = (TextView)rootView.findViewById(R.id.frequency);
        mBitrateTextView = (TextView)rootView.findViewById(R.id.code);
        
        mPositionTextView = (TextView)rootView.findViewById(R.id.positionTextView);
        mPositionSeekBar = (SeekArc)rootView.findViewById(R.id.seekArc1);
        mDurationTextView = (TextView)rootView.findViewById(R.id.durationTextView);
        mRepeatButton = (ImageButton)rootView.findViewById(R.id.repeatButton);
        mRepeatButton.setOnClickListener(this);
        mPrevButton = (ImageButton)rootView.findViewById(R.id.prevButton);
        mPrevButton.setOnClickListener(this);
        mPlayButton = (ImageButton)rootView.findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(this);
        mNextButton = (ImageButton)rootView.findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(this);
        mShuffleButton = (ImageButton)rootView.findViewById(R.id.shuffleButton);
        mShuffleButton.setOnClickListener(this);
        rootView.findViewById(R.id.playqueueButton).setOnClickListener(this);
        mVolumeSeekBar = (SeekBar)rootView.findViewById(R.id.volumeSeekBar);

        mSourceImageView = (ImageView)rootView.findViewById(R.id.sourceImageView);
        mOutputImageView = (ImageView)rootView.findViewById(R.id.outputImageView);
        mHiresImageView = (ImageView)rootView.findViewById(R.id.hiresImageView);
         
        // Set only after all lookups, so a service connection arriving later finds every view
        // field filled.
        mViewsBound = true;

        // Covers the case where the service connected before the views existed, in which case
        // onServiceConnected skipped the refresh.
        if (mBound == true) {
            updateStaticViews();

            if (mPlayerService.isPlaying())
                onIsPlaying();
            else
                onNotPlaying();
        }
        
        mPositionSeekBar.setOnSeekArcChangeListener(this);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer calls setProgress every tick, which also fires this callback; without
                // the fromUser check, each tick would write the volume back to the system.
                if (fromUser)
                {
                    AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                    // Progress maps directly to a stream volume index because
                    // updatePlaybackPosition sets the bar's max to the stream's maximum; flag 0
                    // shows no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Bind to service
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later, so
        // mBound is still false here.
        getActivity().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Register to important broadcasts
        IntentFilter playerServiceFilter = new IntentFilter(MediaPlayerService.BROADCAST_ACTION);
        getActivity().registerReceiver(mMediaPlayerBroadcastReceiver, playerServiceFilter);
        
        // Start timer that updates playback progress info every half second
        mUpdateTimer = new Timer();
        // Starts immediately and repeats every 500 ms; TimerTask runs on the timer's own thread,
        // so view work is posted with runOnUiThread.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	 getActivity().runOnUiThread(new Runnable() {
                     public void run() {
                    	 updatePlaybackPosition();
                     }
                 });
            }
        }, 0, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mUpdateTimer != null)
            mUpdateTimer .cancel();
        
        if (mBound) {
            // Detaches this fragment as the surface provider before unbinding, so the service
            // stops using this fragment's view.
            mPlayerService.setVideoSurfaceProvider(null);
        }
        
        // Unbind from service
        getActivity().unbindService(mPlayerServiceConnection);
        // Cleared by hand because unbindService does not trigger onServiceDisconnected, which the
        // platform only calls when the connection is lost.
        mBound = false;
        
        // Unregister from broadcasts
        getActivity().unregisterReceiver(mMediaPlayerBroadcastReceiver);
    }

    /**
     * Refreshes everything that changes per track (mode icons, play icon, audio details, tags,
     * badges, artwork, duration, control visibility), then ends with a position update.
     */
    private void updateStaticViews()
    {
        if (mBound == true) {
            // Repeat modes: 0 = off, 1 = all, other = once
            if (mPlayerService.getRepeatMode() == 0)
                mRepeatButton.setImageResource(R.drawable.repeat_icon);
            else if (mPlayerService.getRepeatMode() == 1)
                mRepeatButton.setImageResource(R.drawable.repeat_icon_active);
            else
                mRepeatButton.setImageResource(R.drawable.repeat_icon_once);

            if (mPlayerService.getShuffleMode() == true)
                mShuffleButton.setImageResource(R.drawable.shuffle_icon_active);
            else
                mShuffleButton.setImageResource(R.drawable.shuffle_icon);

            if (mPlayerService.isPlaying())
                onIsPlaying();
            else
                onNotPlaying();
            
		        if (mPlayerService.getCurrentItem() != null) {            	
		        	// as yields null when the current item is not a PathMediaItem; file then stays
		        	// empty and the unit stays plain "Hz".
		        	PathMediaItem item = as(PathMediaItem.class, mPlayerService.getCurrentItem());
		            String hz = "Hz";
		        	String file = "";
		        	if (item != null) {
			       		// dff and dsf files get the MHz unit and, further down, the dsd badge. For
			       		// example, type "DSF" gives the suffix "MHz (DSF)".
			       		file = item.getFileType().toLowerCase();
			       		if (file.equals("dff") || file.equals("dsf")) {
			       			hz = "MHz";
			       		} else {
			       			hz = "Hz";
			       		}	       		
			       		hz = hz + " (" + file.toUpperCase() + ")";
		        	}
		        	
		        	int samplerate = mPlayerService.getCurrentItem().getSamplerate();
		        	
		        	int bitrate = mPlayerService.getCurrentItem().getBitrate(); 
		        	// A bitrate above 400000 is treated as 0, which hides the bitrate text with
		        	// INVISIBLE so it keeps its layout space.
		        	if (bitrate > 400000)
		        		bitrate = 0;
		            
		            if (samplerate == 0)
		            	mSampleRateTextView.setVisibility(View.GONE);
		            else {
		            	mSampleRateTextView.setVisibility(View.VISIBLE);
		            	// For example, 44100 for a flac PathMediaItem reads "Samplerate: 44100 Hz
		            	// (FLAC)".
		            	mSampleRateTextView.setText(String.format("Samplerate: %s %s", samplerate, hz));
					}
		            
		            if (bitrate == 0)
		            	mBitrateTextView.setVisibility(View.INVISIBLE);
		            else {
		            	mBitrateTextView.setVisibility(View.VISIBLE);           	
		            	// mp3, m4a, aac and ogg are labelled as a kbps bitrate; every other type,
		            	// including the empty type, is labelled as a Bit resolution. For example,
		            	// 320000 for an mp3 gives "Bitrate:  320 kbps", with a double space
		            	// because the label already ends in one.
		            	String item_name = file.equals("mp3") || file.equals("m4a") || file.equals("aac") || file.equals("ogg") ?  "Bitrate: " : "Resolution: ";
		            	String postfix = file.equals("mp3") || file.equals("m4a") || file.equals("aac") || file.equals("ogg") ?  "kbps" : "Bit";
						mBitrateTextView.setText(String.format("%s %s %s", item_name, Integer.toString(bitrate / 1000), postfix));
		            }
		            
		            mArtistTextView.setText(mPlayerService.getCurrentItem().getArtist());
		            mTitleTextView.setText(mPlayerService.getCurrentItem().getTitle());
		            mAlbumTextView.setText(mPlayerService.getCurrentItem().getAlbum());
		            
		            // dff and dsf always show the hires badge; other files show it only above
		            // 48000, so 96000 shows it and 44100 hides it.
		            if (file.equals("dff") || file.equals("dsf")) {
		            	mSourceImageView.setImageResource(R.drawable.dsd);
		            	mHiresImageView.setVisibility(View.VISIBLE);
            		} else {
            			if (samplerate > 48000) {
                    		mSourceImageView.setImageResource(R.drawable.pcm);
                    		mHiresImageView.setVisibility(View.VISIBLE);
                    	} else {
                    		mSourceImageView.setImageResource(R.drawable.pcm);
                    		mHiresImageView.setVisibility(View.GONE);
                    	}
            		}

		            // Without artwork only the foreground image is reset, so the background keeps
		            // the previous bitmap.
		            Bitmap artwork = mPlayerService.getCurrentItem().getArtwork();

		            if (artwork != null) {		            	
		                mImageView.setImageBitmap(artwork);
		                mBackgroundView.setImageBitmap(artwork);
		            }
		            else
		                mImageView.setImageResource(R.drawable.player_album);

		            double duration = mPlayerService.getCurrentItem().getDuration();
		            // Duration is in seconds; the cast applies before the division, so 245.7 gives
		            // 245, which formats as "4:05".
		            mDurationTextView.setText(String.format("%d:%02d", (int)duration/60, (int)duration%60));
		            
		            // The arc's max is in whole seconds, the same unit the timer uses for its
		            // progress.
		            mPositionSeekBar.setMax((int)duration);

		            // Infinite items hide the position display and the seek, repeat, shuffle and
		            // skip controls; finite items show them again.
		            if (mPlayerService.getCurrentItem().isInfinite() == true) {
		                mPositionTextView.setVisibility(View.INVISIBLE);
		                mPositionSeekBar.setVisibility(View.INVISIBLE);
		                mDurationTextView.setVisibility(View.INVISIBLE);
		                mRepeatButton.setVisibility(View.INVISIBLE);
		                mShuffleButton.setVisibility(View.INVISIBLE);
		                mPrevButton.setVisibility(View.INVISIBLE);
		                mNextButton.setVisibility(View.INVISIBLE);
		            }
		            else {
		                mPositionTextView.setVisibility(View.VISIBLE);
		                mPositionSeekBar.setVisibility(View.VISIBLE);
		                mDurationTextView.setVisibility(View.VISIBLE);
		                mRepeatButton.setVisibility(View.VISIBLE);
		                mShuffleButton.setVisibility(View.VISIBLE);
		                mPrevButton.setVisibility(View.VISIBLE);
		                mNextButton.setVisibility(View.VISIBLE);
		            }
		        }
		        else {
		        	// Without a current item, the audio details and tags are cleared, while
		        	// artwork and duration keep their old values.
		        	mSampleRateTextView.setVisibility(View.GONE);
		        	mBitrateTextView.setVisibility(View.GONE);
		        	mArtistTextView.setText("");
		            mTitleTextView.setText("");
		            mAlbumTextView.setText("");
		        }
		        
		        // Ends with a position refresh so the arc and time text match the max just
		        // applied.
		        updatePlaybackPosition();
        }
    }
    
    public <T> T as(Class<T> classObj, Object o) {
        return classObj.isInstance(o)
            ? classObj.cast(o)
            : null;
    }

    /**
     * Called by the timer every 500 ms and by updateStaticViews. Volume is synced even while
     * unbound, and any exception is printed rather than thrown out of the UI-thread runnable.
     */
    private void updatePlaybackPosition() {
    	try {
	    	AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
	    	int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);    	
	    	int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	// The max is set before the progress because SeekBar clamps the progress to its
	    	// current max.
	    	mVolumeSeekBar.setMax(max);
	    	mVolumeSeekBar.setProgress(current);
	    	
	        if (mBound == true) {
	        	if (mPlayerService.getCurrentItem() != null) {
	        		mPositionSeekBar.setEnabled(true);
	        		
	        		double duration = mPlayerService.getCurrentItem().getDuration();
	        		// A duration of zero or less leaves the text blank, whereas updateStaticViews
	        		// would write "0:00".
	        		if (duration > 0)
	        			mDurationTextView.setText(String.format("%d:%02d", (int)duration/60, (int)duration%60));
	        		else
	        			mDurationTextView.setText("");
	        		
	        		// Only calls setMax when the whole-second duration changed since the last
	        		// tick.
	        		if (mPositionSeekBar.getMax() != (int)duration)
	                    mPositionSeekBar.setMax((int)duration);
	        		
	        		// Copies the item's getProgress value into the arc's visible percentage only
	        		// when the two differ.
	        		if (mPositionSeekBar.getVisiblePercentage() != mPlayerService.getCurrentItem().getProgress())
	        			mPositionSeekBar.setVisiblePercentage(mPlayerService.getCurrentItem().getProgress());

		            double position = mPlayerService.getCurrentItem().getPosition();
		            mPositionTextView.setText(String.format("%d:%02d", (int)position/60, (int)position%60));
		            
		            // Skipped during a drag so the thumb is not snapped back to the playing
		            // position under the finger.
		            if (SeekBarTouchesActive == false)
		            	mPositionSeekBar.setProgress((int)position);
		            
		            boolean isPlaying = mPlayerService.isPlaying();

		            // Swaps the icon only on a real change, so the timer also catches play state
		            // changes independently of the broadcasts.
		            if (mPlayerPlaying != isPlaying) {
		                if (isPlaying == true)
		                    onIsPlaying();
		                else
		                    onNotPlaying();
		            }
		        }
		        else {
	                // Without a current item, the position resets and the arc is disabled until an
	                // item appears.
	                mPositionTextView.setText("0:00");
	                mPositionSeekBar.setProgress(0);
	                mPositionSeekBar.setEnabled(false);
	                mPlayerPlaying = false;
		        }
	        }
    	} catch(Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Shows the pause icon and records that playback is running; onNotPlaying is the reverse.
     */
    private void onIsPlaying() {
        mPlayButton.setImageResource(R.drawable.pause_icon);
        mPlayerPlaying = true;
    }

    private void onNotPlaying() {
        mPlayButton.setImageResource(R.drawable.play_icon);
        mPlayerPlaying = false;
    }

    @Override
    public void onClick(View v) {
        // Handle possible player service interruptions
        if (mBound == true) {
            // Buttons are matched by their stored references; the playqueue button has no field,
            // so it is matched by id.
            if (v == mRepeatButton)
                onRepeatClicked();
            else if (v == mShuffleButton)
                onShuffleClicked();
            else if (v == mPrevButton)
                onPrevClicked();
            else if (v == mPlayButton)
                onPlayClicked();
            else if (v == mNextButton)
                onNextClicked();
            else if (v.getId() == R.id.playqueueButton)
                onPlayqueueClicked();
        }
    }

    /**
     * Each tap advances the service's repeat mode and sets the matching icon directly, without
     * waiting for a broadcast.
     */
    private void onRepeatClicked() {
        // Cycle repeat mode: 0 -> 1 -> 2 -> 0
        if (mPlayerService.getRepeatMode() == 0) {
            mPlayerService.setRepeatMode(1);
            mRepeatButton.setImageResource(R.drawable.repeat_icon_active);
        }
        else if (mPlayerService.getRepeatMode() == 1) {
            mPlayerService.setRepeatMode(2);
            mRepeatButton.setImageResource(R.drawable.repeat_icon_once);
        }
        else {
            mPlayerService.setRepeatMode(0);
            mRepeatButton.setImageResource(R.drawable.repeat_icon);
        }
    }

    private void onShuffleClicked() {
        if (mPlayerService.getShuffleMode() == true) {
            mPlayerService.setShuffleMode(false);
            mShuffleButton.setImageResource(R.drawable.shuffle_icon);
        }
        else {
            mPlayerService.setShuffleMode(true);
            mShuffleButton.setImageResource(R.drawable.shuffle_icon_active);
        }
    }

    private void onPrevClicked() {
        mPlayerService.previous();
    }

    /**
     * Decides from the service's state rather than mPlayerPlaying; the icon changes later via the
     * broadcast or the timer.
     */
    private void onPlayClicked() {
        if (mPlayerService.isPlaying())
            mPlayerService.pause();
        else
            mPlayerService.play();
    }

    private void onNextClicked() {
        mPlayerService.next();
    }

    private void onPlayqueueClicked() {
        DialogFragment f = new PlayqueueDialogFragment();
        // Uses the support fragment manager, so the hosting activity must be a FragmentActivity or
        // the cast throws ClassCastException.
        f.show(((FragmentActivity)getActivity()).getSupportFragmentManager(), "PlayqueueDialog");
    }
    
    @Override
    public View getVideoSurface() {
        // Returns the fragment's root view, which is null before onCreateView and after the view
        // is destroyed.
        return getView();
    }

    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's own MediaPlayerServiceBinder, so the service object is
            // obtained directly from it.
            mPlayerService = ((MediaPlayerService.MediaPlayerServiceBinder)binder).getPlayerService();
            mPlayerService.setVideoSurfaceProvider(NowPlayingFragment.this);
            mBound = true;
            
            // Refreshes the display only if onCreateView has already run; otherwise onCreateView
            // does it.
            if (mViewsBound) {
                updateStaticViews();

                if (mPlayerService.isPlaying())
                    onIsPlaying();
                else
                    onNotPlaying();
            }
        }
    };

    public FragmentManager getCorrespondingFragmentManager() {
        // Returns the platform fragment manager, which is separate from the support manager used
        // for the playqueue dialog.
        return getFragmentManager();
    }

    private BroadcastReceiver mMediaPlayerBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MediaPlayerService.BROADCAST_ACTION)) {
                // A broadcast without the message extra reads as 0 and falls through both
                // branches.
                int message = intent.getIntExtra(MediaPlayerService.BROADCAST_MESSAGE, 0);

                if (message == MediaPlayerService.MESSAGE_CHANGED_PLAYBACK_STATE) {
                    if (mBound == true) {
                        if (mPlayerService.isPlaying())
                            onIsPlaying();
                        else
                        	onNotPlaying();
                    }
                } else if (message == MediaPlayerService.MESSAGE_CHANGED_SONG || message == MediaPlayerService.MESSAGE_CHANGED_METADATA) {
                    // A song or metadata change while unbound, or with an empty item list, leaves
                    // the screen through onBackPressed.
                    if (mBound == true && mPlayerService.getItems().length > 0)
                        updateStaticViews();
                    else
                        getActivity().onBackPressed();
                }
            }
        }
    };
	@Override
	public void onProgressChanged(SeekArc seekArc, int progress,
			boolean fromUser) {
		// Records only user drags while bound; the timer's own setProgress calls also land here
		// and are ignored.
		if (mBound == true)
        {
            if (fromUser) {
                SeekBarTouchPosition = progress;
            }
        }
	}

	@Override
	public void onStartTrackingTouch(SeekArc seekArc) {
		SeekBarTouchesActive = true;
	}

	@Override
	public void onStopTrackingTouch(SeekArc seekArc) {
		// Clears the flag first so the next tick resumes normal updates, then seeks the current
		// item to the stored position in seconds.
		SeekBarTouchesActive = false;
		
		if (mBound == true && mPlayerService != null && mPlayerService.getCurrentItem() != null)
            mPlayerService.getCurrentItem().setPosition(SeekBarTouchPosition);
	}
}
