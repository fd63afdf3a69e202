/*
 * A compact now-playing bar shows the service's current item with artwork, title, artist, a DSD
 * badge, play or pause state, and position and duration, plus buttons to toggle playback, clear
 * the queue and open NowPlayingActivity. addToHierarchy adds a new instance to a container view.
 * onStart binds to MediaPlayerService, registers a broadcast receiver and starts a one-second
 * timer; onStop cancels the timer, unbinds, clears the service reference and unregisters.
 * updatePlayingState runs on each tick, on connect and on playback-state broadcasts, while
 * updateStaticViews runs on connect and on song, metadata and playback-state broadcasts, hiding
 * the whole bar when the queue is empty.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.PathMediaItem;

import java.util.Timer;
import java.util.TimerTask;

public class SlimNowPlayingFragment extends Fragment
{
	// Member views
	private ImageView mImageView;
	private ImageButton mPlayPauseButton;
	private TextView mTextView;
	private TextView mDetailTextView;
	private ImageButton mClearButton;
	private ImageButton mMaximizeButton;
	private ImageView mDsdIconView;
	private TextView mPositionTextView;
	private TextView mDurationTextView;
	private ImageView mBackgroundImageView;
	private LinearLayout mContentLayout;
	
	// Other members
	private MediaPlayerService mPlayerService;
	private boolean mBound = false;
	/**
	 * A new timer is created on each onStart and cancelled in onStop, because a cancelled Timer
	 * cannot be rescheduled.
	 */
	private Timer mUpdateTimer;
	
	public static void addToHierarchy(FragmentManager fragmentManager, int containerViewID)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		SlimNowPlayingFragment f = new SlimNowPlayingFragment();
		transaction.add(containerViewID, f);
		// commit() only schedules the transaction, so the fragment appears once the fragment
		// manager runs it.
		transaction.commit();
	}
	
	// **************************************************
	// Overrides
	// **************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
        // Inflate layout
        View rootView = inflater.inflate(R.layout.fragment_now_playing_slim, container, false);

        // Get references to views
        mImageView = (ImageView)rootView.findViewById(R.id.imageView);
        mPlayPauseButton = (ImageButton)rootView.findViewById(R.id.playPauseButton);
        mTextView = (TextView)rootView.findViewById(R.id.textView);
        mDetailTextView = (TextView)rootView.findViewById(R.id.detailTextView);
        mClearButton = (ImageButton)rootView.findViewById(R.id.clearButton);
        mMaximizeButton = (ImageButton)rootView.findViewById(R.id.maximizeButton);
        mDsdIconView = (ImageView)rootView.findViewById(R.id.dsdIconView);
        mPositionTextView = (TextView)rootView.findViewById(R.id.positionTextView);
        mDurationTextView = (TextView)rootView.findViewById(R.id.durationTextView);

        // Connect interaction methods
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Toggles according to the service's current state and does nothing while unbound;
                // the icon changes on the next timer tick or playback-state broadcast, not here.
                if (mBound)
                {
                    if (mPlayerService.isPlaying())
                        mPlayerService.pause();
                    else
                        mPlayerService.play();
                }
            }
        });
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Call intent to clear list
                Intent intent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(),
            		new String[] { });
                // Clearing goes through startService with an empty path array, so it works even
                // before the binding completes.
                getActivity().startService(intent);
            }
        });
        mMaximizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Open the full now playing view
		        Intent intent = new Intent(getActivity(), NowPlayingActivity.class);
		        startActivity(intent);
			}
        });

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set up service connection to MediaPlayerService
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        getActivity().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Set up MediaPlayerService broadcast receiver
        IntentFilter playerServiceFilter = new IntentFilter(MediaPlayerService.BROADCAST_ACTION);
        getActivity().registerReceiver(mMediaPlayerBroadcastReceiver, playerServiceFilter);
        
        // Set up timer to update UI
        mUpdateTimer = new Timer();
        // The first run is immediate and later runs come every 1000 ms; TimerTask runs on the
        // timer's own thread, so the view update is posted to the UI thread.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {
        	@Override
        	public void run()
        	{
        		getActivity().runOnUiThread(new Runnable() {
        			public void run()
        			{
        				updatePlayingState();
        			}
        		});
        	}
        }, 0, 1000);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // Remove broadcast receivers and service connection
        if (mUpdateTimer != null)
        	mUpdateTimer.cancel();
        getActivity().unbindService(mPlayerServiceConnection);
        mBound = false;
        // updatePlayingState tests mPlayerService rather than mBound, so clearing the reference
        // makes later calls show the play icon and blank times.
        mPlayerService = null;
        getActivity().unregisterReceiver(mMediaPlayerBroadcastReceiver);
    }

    private void updatePlayingState()
    {
    	// Update whether we are playing or paused
    	if (mPlayerService != null && mPlayerService.isPlaying())
    		onIsPlaying();
    	else
    		onNotPlaying();

    	// Update the position and duration text
        if (mPlayerService != null && mPlayerService.getCurrentItem() != null)
        {
        	double position = mPlayerService.getCurrentItem().getPosition();
        	// Seconds are truncated to whole numbers and shown as m:ss with no hours field; 125.7
        	// gives "2:05" and 3725 gives "62:05".
        	mPositionTextView.setText(String.format("%d:%02d", (int)position / 60, (int)position % 60));
        	double duration = mPlayerService.getCurrentItem().getDuration();
        	mDurationTextView.setText(String.format("%d:%02d", (int)duration / 60, (int)duration % 60));
        }
        else
        {
        	// With no service or no current item, both time labels are blanked.
        	mPositionTextView.setText("");
        	mDurationTextView.setText("");
        }
    }
    
    private void onIsPlaying()
    {
    	// Button is PAUSE
    	if (mPlayPauseButton != null)
    		mPlayPauseButton.setImageResource(R.drawable.pause_overlay);
    }
    
    private void onNotPlaying()
    {
    	// Button is PLAY
    	if (mPlayPauseButton != null)
    		mPlayPauseButton.setImageResource(R.drawable.play_overlay);
    }
    
    /**
     * Updates other static views based on the current item. Should be called whenever the item changes.
     */
    private void updateStaticViews()
    {
    	// Don't do anything if we're not bound to the service
    	if (mBound && getView() != null)
    	{
    		// Hide/show the whole view depending on the state
    		if (mPlayerService.getItems().length > 0)
    		{
	    		// Visibility is set on the fragment's root view, so an empty queue hides the whole
	    		// bar.
	    		getView().setVisibility(View.VISIBLE);
	    		
	    		// Get the current item
	        	MediaItem item = mPlayerService.getCurrentItem();
	        	// With no current item the first queued item is shown; the length check always
	        	// passes here because the outer branch already requires a non-empty queue.
	        	if (item == null && mPlayerService.getItems().length > 0)
	        		item = mPlayerService.getItems()[0];
	        	// Any exception while filling the views is swallowed, leaving whatever they showed
	        	// before.
	        	try
	        	{
		        	// Update artwork and text display
		        	Bitmap smallImage = item.getArtworkPreview();
		        	if (smallImage != null)
		        		mImageView.setImageBitmap(smallImage);
		        	else
		        		mImageView.setImageResource(R.drawable.dummyalbumsmall);
	    			mTextView.setText(item.getTitle());
	    			mDetailTextView.setText(item.getArtist() != null ? item.getArtist() : "");
	        	
		        	// If file is DSD, show icon
		        	if (item instanceof PathMediaItem)
		        	{
		        		String path = ((PathMediaItem)item).getPath();
		        		// The extension is the text after the last dot, lowercased; "/music/a.DSF"
		        		// gives "dsf" and shows the badge, and a path with no dot yields the whole
		        		// lowercased path, which hides it.
		        		String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		        		// For items that are not PathMediaItem the badge's visibility is left
		        		// unchanged.
		        		if (extension.equals("dsd") || extension.equals("dsf") || extension.equals("dff"))
		        			mDsdIconView.setVisibility(View.VISIBLE);
		        		else
		        			mDsdIconView.setVisibility(View.GONE);
		        	}
	        	}
	        	catch (Exception e)
	        	{ }
    		}
    		else
    		{
        		getView().setVisibility(View.GONE);
    		}
    	}
    }
    
	// **************************************************
	// MediaPlayerService connection
	// **************************************************
	
	private ServiceConnection mPlayerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// The connection has been closed
			mBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Keep reference to the service
			MediaPlayerService.MediaPlayerServiceBinder binder = (MediaPlayerService.MediaPlayerServiceBinder)service;
			mPlayerService = binder.getPlayerService();

			// Update UI
			mBound = true;
			// Views are filled only once onCreateView has run; otherwise the next broadcast or
			// timer tick fills them.
			if (getView() != null)
			{
				updateStaticViews();
				updatePlayingState();
			}
		}
	};
	
	// **************************************************
	// BroadcastReceiver for MediaPlayerService messages
	// **************************************************
	
	private BroadcastReceiver mMediaPlayerBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MediaPlayerService.BROADCAST_ACTION))
			{
				// Process message
				int message = intent.getIntExtra(MediaPlayerService.BROADCAST_MESSAGE, 0);
				
				// A playback state change refreshes both the play state and the static views. A song
				// or metadata change refreshes only the static views, and other values, including
				// the default 0, are ignored.
				if (message == MediaPlayerService.MESSAGE_CHANGED_PLAYBACK_STATE)
				{
					// Update play/pause state and other views
					updatePlayingState();
					updateStaticViews();
				}
				else if (message == MediaPlayerService.MESSAGE_CHANGED_SONG
					|| message == MediaPlayerService.MESSAGE_CHANGED_METADATA)
				{
					// Update other views
					updateStaticViews();
				}
			}
		}
	};
}
