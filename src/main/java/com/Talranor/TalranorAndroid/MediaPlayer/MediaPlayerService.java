/*
 * A started and bound Android service that owns the play queue and plays it through MediaItem
 * objects on the BASS audio library. Clients build intents with the static factory methods, and
 * onStartCommand dispatches on the action to replace or extend the queue, switch to a web radio
 * item, or reinitialise BASS at a new output rate. Two lists hold the queue: mOriginalItemList in
 * insertion order and mItemList in play order, which differ only under shuffle. playNextItem and
 * playItemAtIndex move mCurrentItem, keep a foreground notification up and broadcast MESSAGE_*
 * codes, while item callbacks and audio focus changes feed back into them. After each song change
 * the queue and history are written to private playlists, and onCreate reads the queue back.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.Playlist.PathPlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.Playlist;
import com.Talranor.TalranorAndroid.Playlist.PlaylistItem;
import com.Talranor.TalranorAndroid.Playlist.PlaylistManager;
import com.un4seen.bass.BASS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as playback-finished, metadata and download-progress listener on every item it
 * queues, and as the AudioManager focus listener, so all playback events arrive at this one
 * instance.
 */
public class MediaPlayerService extends Service implements MediaItem.OnPlaybackFinishedListener, MediaItem.OnMetadataChangedListener, MediaItem.OnDownloadProgressListener, AudioManager.OnAudioFocusChangeListener {
	// broadcast message constants
	public static final int MESSAGE_CHANGED_SONG = 1;
	/**
	 * Sent by play and pause, by playNextItem when it first starts the queue, and when the queue
	 * runs past its end.
	 */
	public static final int MESSAGE_CHANGED_PLAYBACK_STATE = 2;
	/**
	 * Sent for a metadata change on any queued item, not only the current one; the intent does not
	 * say which item changed.
	 */
	public static final int MESSAGE_CHANGED_METADATA = 3;
	/**
	 * The progress value is not put into the intent, so receivers must read it from the item
	 * themselves.
	 */
	public static final int MESSAGE_CHANGED_DOWNLOAD_PROGRESS = 4;

	// repeat mode constants
	public static final int REPEAT_NONE = 0;
	/**
	 * With this mode playNextItem wraps from one past the last index back to 0.
	 */
	public static final int REPEAT_ALL = 1;
	/**
	 * playNextItem keeps the index unchanged in this mode, so the same item starts again when it
	 * finishes.
	 */
	public static final int REPEAT_SONG = 2;
	
	// Now Playing screen's static variables
	public static long NP_ArtistID = 0;
	/**
	 * The NP_ fields are rewritten by updateNowPlayingStaticFields on each song change; they
	 * become -1 and "" when the current item is not a PathMediaItem.
	 */
	public static long NP_AlbumID = 0;
	public static long NP_TrackID = 0;
	/**
	 * Read from EXTRA_LIST_ID on replace and add intents, 0 when absent, and set to 0 for web
	 * radio; no factory method here puts that extra.
	 */
	public static long NP_ListID = 0;
	public static String NP_Path = "";
	
	// status bar notification
	private static final int statusBarNotificationId = 12926;

	// bundle/intent constants
	public static final String BROADCAST_ACTION = "MediaPlayerServiceBroadcastAction";
	public static final String BROADCAST_MESSAGE = "MediaPlayerServiceExtraMessage";
	public static final String EXTRA_FILEPATHS = "MediaPlayerServiceExtraPaths";
	public static final String EXTRA_REMOTE_LIBRARY_ID = "MediaPlayerServiceExtraRemoteLibraryId";
	public static final String EXTRA_REMOTE_LIBRARY_TRACK_IDS = "MediaPlayerServiceExtraRemoteLibraryTrackIds";
	public static final String EXTRA_REMOTE_LIBRARY_BASE_URI = "MediaPlayerServiceExtraRemoteLibraryBaseUri";
	/**
	 * Carried as a Parcelable array; onStartCommand casts every element back to MediaItem.
	 */
	public static final String EXTRA_MEDIA_ITEMS = "MediaPlayerServiceExtraMediaItems";
	public static final String EXTRA_SAMPLERATE = "MediaPlayerServiceExtraSamplerate";
	/**
	 * Read only for ACTION_ADD_PLAYQUEUE and clamped to the queue length there.
	 */
	public static final String EXTRA_INSERT_POSITION = "MediaPlayerServiceInsertPosition";
	public static final String EXTRA_LIST_ID = "MediaPlayerServiceListId";
	/**
	 * Index to start at after a replace; no factory method sets it, and -1 or an out-of-range
	 * value falls back to the first item in play order.
	 */
	public static final String EXTRA_PLAYBACK_POSITION = "MediaPlayerServicePlaybackPosition";
	public static final String EXTRA_RADIO_STATION_NAME = "MediaPlayerServiceExtraStationName";
	public static final String EXTRA_RADIO_STATION_URL = "MediaPlayerServiceExtraStationUrl";
	public static final String EXTRA_RADIO_STATION_JSON = "MediaPlayerServiceExtraStationJson";

	public static Intent getReplacePlayQueueIntent(Context context, String[] paths) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_REPLACE_PLAYQUEUE);
		intent.putExtra(EXTRA_FILEPATHS, paths);
		return intent;
	}

	public static Intent getReplacePlayQueueIntent(Context context, MediaItem[] items) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_REPLACE_PLAYQUEUE);
		intent.putExtra(EXTRA_MEDIA_ITEMS, items);
		return intent;
	}

	/**
	 * onStartCommand takes the remote branch only when all three of these extras are present and
	 * EXTRA_FILEPATHS is not.
	 */
	public static Intent getReplacePlayQueueIntent(Context context, int remoteLibraryId, long[] trackIDs, String baseUri) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_REPLACE_PLAYQUEUE);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_ID, remoteLibraryId);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS, trackIDs);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_BASE_URI, baseUri);
		return intent;
	}

	public static Intent getAddToPlayQueueIntent(Context context, String[] paths, int position) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_ADD_PLAYQUEUE);
		intent.putExtra(EXTRA_FILEPATHS, paths);
		intent.putExtra(EXTRA_INSERT_POSITION, position);
		return intent;
	}

	public static Intent getAddToPlayQueueIntent(Context context, MediaItem[] items, int position) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_ADD_PLAYQUEUE);
		intent.putExtra(EXTRA_MEDIA_ITEMS, items);
		intent.putExtra(EXTRA_INSERT_POSITION, position);
		return intent;
	}

	/**
	 * Unlike the other add intents, this one carries no insert position.
	 */
	public static Intent getAddToPlayQueueIntent(Context context, int remoteLibraryId, long[] trackIDs, String baseUri) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_ADD_PLAYQUEUE);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_ID, remoteLibraryId);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS, trackIDs);
		intent.putExtra(EXTRA_REMOTE_LIBRARY_BASE_URI, baseUri);
		return intent;
	}

	/**
	 * Compared against the intent action in onStartCommand; a null action means a sticky restart,
	 * and any other unknown action is ignored.
	 */
	public static final String ACTION_REPLACE_PLAYQUEUE = "MediaPlayerServiceReplacePlayqueue";
	public static final String ACTION_ADD_PLAYQUEUE = "MediaPlayerServiceAddPlayqueue";
	public static final String ACTION_SET_SAMPLERATE = "MediaPlayerServiceSetSamplerate";
	public static final String ACTION_SET_WEB_RADIO = "MediaPlayerServiceSetWebRadio";
	
	public static Intent getSetSamplerateIntent(Context context, int samplerate) {
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_SET_SAMPLERATE);
		intent.putExtra(EXTRA_SAMPLERATE, samplerate);
		return intent;
	}
	
	public static Intent getSetWebRadioIntent(Context context, String stationName, String urlString, String stationJSON)
	{
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(ACTION_SET_WEB_RADIO);
		intent.putExtra(EXTRA_RADIO_STATION_NAME, stationName);
		intent.putExtra(EXTRA_RADIO_STATION_URL, urlString);
		intent.putExtra(EXTRA_RADIO_STATION_JSON, stationJSON);
		return intent;
	}

	/**
	 * Builds an implicit broadcast; receivers filter on BROADCAST_ACTION and switch on the int in
	 * BROADCAST_MESSAGE.
	 */
	private Intent getBroadcastIntentWithMessage(int message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION);
		intent.putExtra(BROADCAST_MESSAGE, message);
		return intent;
	}

	// private params
	private MediaItem mCurrentItem;
	private final MediaPlayerServiceBinder mBinder = new MediaPlayerServiceBinder();
	/**
	 * Insertion order. getItems, playItemAtIndex and moveItem index this list, and new items are
	 * inserted into it at the requested position.
	 */
	private ArrayList<MediaItem> mOriginalItemList = new ArrayList<MediaItem>();
	/**
	 * Play order; identical to mOriginalItemList unless shuffle is on. playNextItem steps through
	 * this list.
	 */
	private ArrayList<MediaItem> mItemList = new ArrayList<MediaItem>();
	private int mRepeatMode = REPEAT_NONE;
	private boolean mShuffleMode = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set while a song change is running; playNextItem and playItemAtIndex return at once while it
	 * is set, so a nested change cannot start.
	 */
	private boolean mIsChangingSong = false;
	/**
	 * Set only on a transient focus loss that actually paused playback, so regaining focus resumes
	 * just in that case.
	 */
	private boolean mWasPlayingBeforeLosingFocus = false;
	private boolean mIsRefreshingClarifi = false;
	/**
	 * Whether playback should continue; onPlaybackFinished advances to the next item only while it
	 * is true, and pause clears it.
	 */
	private boolean mShouldPlay = false;
	/**
	 * False only while onCreate restores the saved queue, so that restoring neither rewrites the
	 * queue file nor adds to the history.
	 */
	private boolean mShouldUpdateHistory = true;
	/**
	 * The most recently started queue writer; persistPlayqueue interrupts it before starting a new
	 * one.
	 */
	private Thread mPersistThread = null;

	// preferences and file extensions
	public static final String MEDIA_PLAYER_PREFERENCES = "MediaPlayerPref";
	public static final String PREFERENCE_SAMPLERATE = "SampleratePref";
	public static final String PREFERENCE_UPSAMPLING_ENABLED = "UpsamplingPref";
	/**
	 * Lowercase extensions without the leading dot.
	 */
	public static List<String> supportedFileExtensions = Arrays.asList("mp3", "m4a", "aac", "wav", "aif", "aiff", "flac", "ogg", "dsf", "dff");
	/**
	 * Static and filled once by the first probe, in ascending order, so every instance shares the
	 * result.
	 */
	private static final ArrayList<Integer> mSupportedOutputSamplerates = new ArrayList<Integer>();

	/**
	 * Without a context the upsampling preference is not read and only the downward search
	 * applies.
	 */
	public static int getRecommendedOutputSamplerate(int originalSamplerate) {
		return getRecommendedOutputSamplerate(originalSamplerate, null);
	}

	/**
	 * Probes the device rates once, then, with upsampling on, picks original*4, else *2, else the
	 * original if supported. Otherwise an unsupported rate tries /2, then /4, then the device's
	 * native rate. Example with 176400 supported and upsampling on: 44100 gives 176400. With
	 * upsampling off and 192000 unsupported but 96000 supported: 192000 gives 96000. Integer
	 * division applies, so 22050/4 is 5512.
	 */
	public static int getRecommendedOutputSamplerate(int originalSamplerate, Context ctx) {
		// Get a master list of all possible output samplerates
		if (mSupportedOutputSamplerates.size() == 0) {
			// must declare these in ascending order
			int[] samplerates = new int[]{
				8000,
				11025,
				22050,
				32000,
				44100,
				48000,
				88200,
				96000,
				176400,
				192000
			};
			
			// A rate counts as supported when a float stereo AudioTrack can be built and
			// setPlaybackRate(384000) runs without an IllegalArgumentException. If every rate
			// fails, the list stays empty and the probe runs again on the next call.
			for (int samplerate : samplerates) {
				int minSize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
				try {
					AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT, minSize, AudioTrack.MODE_STREAM);
					track.setPlaybackRate(384000);
					track.release();
					mSupportedOutputSamplerates.add(samplerate);
				} catch (IllegalArgumentException e) {
					// invalid sampling rate
				}
			}
		}
		
		// The preference defaults to true, so upsampling is on until turned off with
		// setUpsamplingEnabled.
		if (ctx != null) {
			boolean upsamplingEnabled = ctx.getSharedPreferences(MEDIA_PLAYER_PREFERENCES, MODE_PRIVATE).getBoolean(PREFERENCE_UPSAMPLING_ENABLED, true);
			if (upsamplingEnabled) {
				// use the highest available multiplier of the samplerate
				if (mSupportedOutputSamplerates.contains(originalSamplerate * 4)) {
					originalSamplerate *= 4;
					return originalSamplerate;
				}
				else if (mSupportedOutputSamplerates.contains(originalSamplerate * 2)) {
					originalSamplerate *= 2;
					return originalSamplerate;
				}
				else if (mSupportedOutputSamplerates.contains(originalSamplerate)) {
					return originalSamplerate;
				}
			}
		}
		// no upsampling
		if (!mSupportedOutputSamplerates.contains(originalSamplerate)) {
			// Example: 352800 is not in the list but 176400 is, so it is halved to 176400.
			if (mSupportedOutputSamplerates.contains(originalSamplerate / 2)) {
				originalSamplerate /= 2;
			}
			else if (mSupportedOutputSamplerates.contains(originalSamplerate / 4)) {
				originalSamplerate /= 4;
			}
			else {
				// Reached when neither the rate nor its half or quarter is supported; the native
				// rate of the music stream is returned instead.
				originalSamplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			}
		}
		return originalSamplerate;
	}

	/**
	 * Calls the recommender once only to force the probe, then copies the probed rates into an
	 * array in ascending order.
	 */
	public static int[] getSupportedOutputSamplerates() {
		// force the mSupportedOutputSamplerates array to be populated
		getRecommendedOutputSamplerate(44100);
		int[] result = new int[mSupportedOutputSamplerates.size()];
		for (int i = 0; i < mSupportedOutputSamplerates.size(); i++) {
			result[i] = mSupportedOutputSamplerates.get(i);
		}
		return result;
	}

	/**
	 * commit writes synchronously, so a getRecommendedOutputSamplerate call made right after sees
	 * the new value.
	 */
	public void setUpsamplingEnabled(boolean enabled) {
		SharedPreferences pref = getSharedPreferences(MEDIA_PLAYER_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREFERENCE_UPSAMPLING_ENABLED, enabled);
		editor.commit();
	}

	public boolean getUpsamplingEnabled() {
		return getSharedPreferences(MEDIA_PLAYER_PREFERENCES, MODE_PRIVATE).getBoolean(PREFERENCE_UPSAMPLING_ENABLED, true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested at creation, and again by play(). The saved queue is restored only
		// when focus is granted here.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// restore the saved playqueue without writing to the history
			mShouldUpdateHistory = false;
			loadPlayqueue();
			// Turned back on at once; every persist call made during the restore ran synchronously
			// inside loadPlayqueue and returned early.
			mShouldUpdateHistory = true;
		}
	}

	/**
	 * The notification removal is posted with a delay and only takes effect if nothing is playing
	 * when it runs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BASS.BASS_Free();
		BASS.BASS_PluginFree(0);
		removeStatusBarNotification();
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);
	}

	/**
	 * A transient loss pauses and remembers only if something was playing; gain resumes only in
	 * that case; a permanent loss pauses and forgets. Other focus values, such as ducking, are
	 * ignored.
	 */
	@Override 
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (isPlaying()) {
				pause();
				// Set after pause(), because pause clears mShouldPlay but not this flag.
				mWasPlayingBeforeLosingFocus = true;
			}
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (mWasPlayingBeforeLosingFocus) {
				play();
				mWasPlayingBeforeLosingFocus = false;
			}
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
			mWasPlayingBeforeLosingFocus = false;
		}
	}

	/**
	 * Persists the requested rate first, frees any previous BASS device and plugins, and
	 * initialises the default device at that rate. On failure it logs the error code, starts again
	 * at 44100 and shows a toast. It then loads plugins, starts output and has every queued item
	 * refresh its BASS state for the new device.
	 */
	public void initializeBASS(int samplerate) {
		persistSamplerate(samplerate);
		BASS.BASS_Free();
		BASS.BASS_PluginFree(0);
		boolean success = BASS.BASS_Init(-1, samplerate, BASS.BASS_DEVICE_FREQ);
		if (!success) {
			int errorCode = BASS.BASS_ErrorGetCode();
			switch (errorCode) {
				case BASS.BASS_ERROR_DRIVER:
					Log.e("Player Service", "no available device driver");
					break;
				case BASS.BASS_ERROR_MEM:
					Log.e("Player Service", "insufficient memory");
					break;
				case BASS.BASS_ERROR_ALREADY:
					Log.e("Player Service", "device already initialized");
					break;
				case BASS.BASS_ERROR_FORMAT:
					Log.e("Player Service", "format not supported");
					break;
				case 39:
					Log.e("Player Service", "OpenGL ES not installed");
					break;
				case BASS.BASS_ERROR_UNKNOWN:
					Log.e("Player Service", "unknown error");
					break;
				case BASS.BASS_ERROR_NO3D:
					Log.e("Player Service", "could not initialize 3d support");
					break;
				case BASS.BASS_ERROR_DEVICE:
					Log.e("Player Service", "invalid device");
					break;
			}
			// show a popup and retry
			BASS.BASS_Init(-1, 44100, 0);
			// The persisted rate stays at the requested value even though the device now runs at
			// 44100, so a restart asks for it again.
			Toast.makeText(this, R.string.samplerate_unsupported, Toast.LENGTH_LONG).show();
		}
		// Reload plugins
		// Load all available plugins from the native library directory
		String path = this.getApplicationInfo().nativeLibraryDir;
		File dir = new File(path);
		String list[] = dir.list();
		// Every file name in the native library directory is passed to BASS_PluginLoad with flags
		// 0, and the result is not looked at.
		for (String fileName : list) {
			BASS.BASS_PluginLoad(path + "/" + fileName, 0);
		}
		BASS.BASS_Start();
		// Items hold BASS state tied to the freed device, so each queued item rebuilds it through
		// onRefreshBass.
		for (MediaItem item : mItemList) {
			item.onRefreshBass();
		}
	}

	/**
	 * 44100 when no rate has been persisted yet.
	 */
	public static int getPersistedSamplerate(Context context) {
		return context.getApplicationContext().getSharedPreferences(MEDIA_PLAYER_PREFERENCES, MODE_PRIVATE).getInt(PREFERENCE_SAMPLERATE, 44100);
	}

	/**
	 * apply writes asynchronously, unlike the commit in setUpsamplingEnabled.
	 */
	private void persistSamplerate(int samplerate) {
		SharedPreferences pref = this.getApplicationContext().getSharedPreferences(MEDIA_PLAYER_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREFERENCE_SAMPLERATE, samplerate);
		editor.apply();
	}

	/**
	 * Bound clients get the binder and call this service's public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which the first branch
	 * below handles by reinitialising BASS.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With an empty queue the foreground notification is scheduled for removal before the
		// intent is handled.
		if (getItems().length == 0) {
			removeStatusBarNotification();
		}
		if (intent == null || intent.getAction() == null) {
			// The MediaPlayer service has been restarted. Reinitialize BASS with the persisted samplerate.
			initializeBASS(MediaPlayerService.getPersistedSamplerate(this));
		}
		else {
			if (intent.getAction().equals(ACTION_SET_SAMPLERATE)) {
				// force debug file creation
				File sdDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SonoraAndroid_Crashlogs");
				if (!sdDirectory.isDirectory()) {
					sdDirectory.mkdirs();
				}
				// Intent requesting that BASS be set up at a different samplerate.
				int samplerate = intent.getIntExtra(EXTRA_SAMPLERATE, 44100);
				initializeBASS(samplerate);
			}
			else if (intent.getAction().equals(ACTION_REPLACE_PLAYQUEUE)) {
				NP_ListID = intent.getLongExtra(EXTRA_LIST_ID, 0);
				int playbackPosition = intent.getIntExtra(EXTRA_PLAYBACK_POSITION, -1);
				// URI array
				if (intent.hasExtra(EXTRA_FILEPATHS)) {
					// When several payload extras are present, file paths win, then the remote
					// triple, then media items.
					String[] paths = intent.getStringArrayExtra(EXTRA_FILEPATHS);
					replacePlayqueue(paths, playbackPosition);
				}
				// Remote file
				else if (intent.hasExtra(EXTRA_REMOTE_LIBRARY_BASE_URI) && intent.hasExtra(EXTRA_REMOTE_LIBRARY_ID) && intent.hasExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS)) {
					String remoteLibraryBaseUri = intent.getStringExtra(EXTRA_REMOTE_LIBRARY_BASE_URI);
					int remoteLibraryId = intent.getIntExtra(EXTRA_REMOTE_LIBRARY_ID, -1);
					long[] remoteLibraryTrackIDs = intent.getLongArrayExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS);
					replacePlayqueue(remoteLibraryBaseUri, remoteLibraryId, remoteLibraryTrackIDs, playbackPosition);
				}
				// MediaItems array
				else if (intent.hasExtra(EXTRA_MEDIA_ITEMS)) {
					// Each element must be a MediaItem, or the cast throws ClassCastException.
					Parcelable[] parcelables = intent.getParcelableArrayExtra(EXTRA_MEDIA_ITEMS);
					MediaItem[] items = new MediaItem[parcelables.length];
					for (int i=0; i<parcelables.length; i++) {
						items[i] = (MediaItem)parcelables[i];
					}
					replacePlayqueue(items, playbackPosition);
				}
			}
			else if (intent.getAction().equals(ACTION_ADD_PLAYQUEUE)) {
				// An infinite current item is cleared away first, so new tracks replace it instead
				// of queueing behind it.
				if (mCurrentItem != null && mCurrentItem.isInfinite()) {
					clearPlayqueue();
				}
				NP_ListID = intent.getLongExtra(EXTRA_LIST_ID, 0);
				// The default insert position is the end of the queue. The same index is used for
				// both lists, and it goes no further than their end, which an emptied queue moves.
				int position = Math.min(intent.getIntExtra(EXTRA_INSERT_POSITION, mItemList.size()), mItemList.size());
				// URI array
				if (intent.hasExtra(EXTRA_FILEPATHS)) {
					String[] paths = intent.getStringArrayExtra(EXTRA_FILEPATHS);
					addToPlayqueue(paths, position);
					// show a toast
					String message = getResources().getString(R.string.playqueue_add_success);
					// Fills the "<num>" and "<song>" placeholders; exactly 1 selects the singular
					// word, so 3 paths give "3" with the plural.
					message = message.replace("<num>", Integer.toString(paths.length));
					message = message.replace("<song>", paths.length == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs));
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
				// Remote file
				else if (intent.hasExtra(EXTRA_REMOTE_LIBRARY_BASE_URI) && intent.hasExtra(EXTRA_REMOTE_LIBRARY_ID) && intent.hasExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS)) {
					String remoteLibraryBaseUri = intent.getStringExtra(EXTRA_REMOTE_LIBRARY_BASE_URI);
					int remoteLibraryId = intent.getIntExtra(EXTRA_REMOTE_LIBRARY_ID, -1);
					long[] remoteLibraryTrackIDs = intent.getLongArrayExtra(EXTRA_REMOTE_LIBRARY_TRACK_IDS);
					// The remote add ignores the insert position; the toast counts the requested
					// track IDs.
					addToPlayqueue(remoteLibraryBaseUri, remoteLibraryId, remoteLibraryTrackIDs);
					// show a toast
					String message = getResources().getString(R.string.playqueue_add_success);
					message = message.replace("<num>", Integer.toString(remoteLibraryTrackIDs.length));
					message = message.replace("<song>", remoteLibraryTrackIDs.length == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs));
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
				// MediaItems array
				else if (intent.hasExtra(EXTRA_MEDIA_ITEMS)) {
					Parcelable[] parcelables = intent.getParcelableArrayExtra(EXTRA_MEDIA_ITEMS);
					MediaItem[] items = new MediaItem[parcelables.length];
					for (int i=0; i<parcelables.length; i++) {
						items[i] = (MediaItem)parcelables[i];
					}
					addToPlayqueue(items, position);
					// show a toast
					String message = getResources().getString(R.string.playqueue_add_success);
					message = message.replace("<num>", Integer.toString(items.length));
					message = message.replace("<song>", items.length == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs));
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if (intent.getAction().equals(ACTION_SET_WEB_RADIO)) {
				NP_ListID = 0;
				String stationName = intent.getStringExtra(EXTRA_RADIO_STATION_NAME);
				String stationUrl = intent.getStringExtra(EXTRA_RADIO_STATION_URL);
				String stationJSON = intent.getStringExtra(EXTRA_RADIO_STATION_JSON);
				startWebRadio(stationName, stationUrl, stationJSON);
			}
		}
		// Each handled intent is returned as sticky regardless of its action.
		return START_STICKY;
	}

	/**
	 * Clears the queue, wraps the station in a WebRadioMediaItem as the only item and plays index
	 * 0. Because clearing nulls mCurrentItem, playItemAtIndex starts it without a skip check. No
	 * download-progress listener is attached to this item.
	 */
	private void startWebRadio(String stationName, String stationUrl, String stationJSON)
	{
		clearPlayqueue();

		WebRadioMediaItem radioItem = new WebRadioMediaItem(
			this.getApplicationContext(),
			stationName,
			stationUrl,
			stationJSON);
		radioItem.setContext(MediaPlayerService.this);
		radioItem.setPlaybackFinishedListener(this);
		radioItem.setMetadataChangedListener(this);
		radioItem.onAdd();
		mOriginalItemList.add(radioItem);
		mItemList.add(radioItem);

		playItemAtIndex(0);
	}

	/**
	 * clearPlayqueue nulls mCurrentItem, so the add that follows always starts playback, at
	 * playbackPosition if it is in range.
	 */
	private void replacePlayqueue(String[] newPaths, int playbackPosition) {
		clearPlayqueue();
		addToPlayqueue(newPaths, 0, playbackPosition);
	}

	private void replacePlayqueue(String baseUri, int remoteLibraryId, long[] remoteLibraryTrackIDs, int playbackPosition) {
		clearPlayqueue();
		addToPlayqueue(baseUri, remoteLibraryId, remoteLibraryTrackIDs, playbackPosition);
	}

	private void replacePlayqueue(MediaItem[] items, int playbackPosition) {
		clearPlayqueue();
		addToPlayqueue(items, 0, playbackPosition);
	}

	private void addToPlayqueue(String[] paths, int position) {
		addToPlayqueue(paths, position, -1);
	}

	/**
	 * Builds each item with MediaItem.from, wires it to this service and inserts it into both
	 * lists at the same index. Playback starts if nothing is current, or moves to the first new
	 * item if the current item sat at the insert index. Example: [A, B(current)] with [X, Y] at 1
	 * gives [A, X, Y, B]; currentPos 1 equals position, so X plays.
	 */
	private void addToPlayqueue(String[] paths, int position, int playbackPosition) {
		int currentPos = -1;
		if (mCurrentItem != null) {
			currentPos = mOriginalItemList.indexOf(mCurrentItem);
		}
		ArrayList<MediaItem> newList = new ArrayList<MediaItem>();
		// insert in reverse so the items keep their order at the insert position
		for (int i=paths.length-1; i>=0; i--) {
			String path = paths[i];
			MediaItem item = MediaItem.from(getApplicationContext(), path);
			item.setContext(MediaPlayerService.this);
			item.setPlaybackFinishedListener(this);
			item.setMetadataChangedListener(this);
			item.setDownloadProgressListener(this);
			item.onAdd();
			// Inserting at a fixed index in reverse keeps input order: [p1, p2] at 1 into [A, B]
			// gives [A, p2, B] and then [A, p1, p2, B].
			mOriginalItemList.add(position, item);
			newList.add(0, item);
		}
		if (mShuffleMode) {
			Collections.shuffle(newList);
		}
		// The same index is used in play order; under shuffle this places the block next to
		// different neighbours than in insertion order, and the block itself is shuffled only
		// internally.
		mItemList.addAll(position, newList);
		// Only possible when the queue was empty and no paths were given; the now-playing fields
		// are refreshed and a song change is broadcast anyway.
		if (mItemList.size() == 0) {
			updateNowPlayingStaticFields();
			Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_SONG);
			sendBroadcast(intent);
		}
		// start playing
		else if (mCurrentItem == null) {
			// The bound is checked against the queue length, but playItemAtIndex then takes the
			// index in insertion order.
			if (playbackPosition >= 0 && playbackPosition < mItemList.size()) {
				playItemAtIndex(playbackPosition);
			}
			else {
				// With no current item this starts the first item in play order.
				playNextItem(false);
			}
		}
		// If the current item is being replaced, play the new current item
		else if (currentPos == position) {
			playItemAtIndex(position);
		}
	}

	private void addToPlayqueue(String baseUri, int remoteLibraryId, long[] remoteLibraryTrackIDs) {
		addToPlayqueue(baseUri, remoteLibraryId, remoteLibraryTrackIDs, -1);
	}

	private void addToPlayqueue(String baseUri, int remoteLibraryId, long[] remoteLibraryTrackIDs, int playbackPosition) {
	}

	private void addToPlayqueue(MediaItem[] items, int position) {
		addToPlayqueue(items, position, -1);
	}

	/**
	 * Same flow as the path variant, but the items arrive built; each is rewired to this service's
	 * context and listeners before insertion.
	 */
	private void addToPlayqueue(MediaItem[] items, int position, int playbackPosition) {
		int currentPos = -1;
		if (mCurrentItem != null) {
			currentPos = mOriginalItemList.indexOf(mCurrentItem);
		}
		ArrayList<MediaItem> newList = new ArrayList<MediaItem>();
		// insert in reverse so the items keep their order at the insert position
		for (int i=items.length-1; i>=0; i--) {
			MediaItem item = items[i];
			item.setContext(MediaPlayerService.this);
			item.setPlaybackFinishedListener(this);
			item.setMetadataChangedListener(this);
			item.setDownloadProgressListener(this);
			item.onAdd();
			mOriginalItemList.add(position, item);
			newList.add(0, item);
		}
		if (mShuffleMode) {
			Collections.shuffle(newList);
		}
		mItemList.addAll(position, newList);
		if (mItemList.size() == 0) {
			updateNowPlayingStaticFields();
			Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_SONG);
			sendBroadcast(intent);
		}
		// start playing
		else if (mCurrentItem == null) {
			if (playbackPosition >= 0 && playbackPosition < mItemList.size()) {
				playItemAtIndex(playbackPosition);
			}
			else {
				playNextItem(false);
			}
		}
		// If the current item is being replaced, play the new current item
		else if (currentPos == position) {
			playItemAtIndex(position);
		}
	}

	/**
	 * Calls onRemove on every queued item, and pauses the current one and calls its onLoseFocus
	 * before dropping it. Both lists are then emptied, notification removal is scheduled and the
	 * now empty queue is persisted.
	 */
	private void clearPlayqueue() {
		boolean containedCurrentItem = false;
		for (MediaItem item : mItemList) {
			item.onRemove();
			if (item == mCurrentItem) {
				mCurrentItem.onLoseFocus();
				mCurrentItem.pause();
				containedCurrentItem = true;
			}
		}
		// A current item that is no longer in the play list is still paused, loses focus and is
		// removed.
		if (mCurrentItem != null && !containedCurrentItem) {
			mCurrentItem.onLoseFocus();
			mCurrentItem.pause();
			mCurrentItem.onRemove();
		}
		mCurrentItem = null;
		mItemList.clear();
		mOriginalItemList.clear();
		removeStatusBarNotification();
		persistPlayqueue();
	}

	/**
	 * The current item cannot be removed this way; the call does nothing for it. Otherwise the
	 * first element equal to the item is removed from each list.
	 */
	public void removeItem(MediaItem item) {
		if (item != mCurrentItem) {
			item.pause();
			item.onRemove();
			mItemList.remove(item);
			mOriginalItemList.remove(item);
		}
	}

	/**
	 * Uses one fixed notification id, so repeated calls replace the same foreground notification.
	 * Tapping it opens NowPlayingActivity with CLEAR_TOP. The text becomes "album, artist" only
	 * when both are non-null.
	 */
	private void createStatusBarNotification() {
		Intent intent = new Intent(this, NowPlayingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentText("Sonora");
		if (mCurrentItem != null) {
			builder.setContentTitle(mCurrentItem.getTitle());
			if (mCurrentItem.getAlbum() != null && mCurrentItem.getArtist() != null) {
				builder.setContentText(mCurrentItem.getAlbum() + ", " + mCurrentItem.getArtist());
			}
		}
		else {
			builder.setContentTitle("Playing Music");
		}
		builder.setContentIntent(pIntent);
		startForeground(statusBarNotificationId, builder.getNotification());
	}
	
	/**
	 * Looks up the path in the music database on the calling thread; the returned array is read as
	 * [track, album, artist] ids.
	 */
	private void updateNowPlayingStaticFields() {
		if (mCurrentItem != null && mCurrentItem instanceof PathMediaItem) {
			String path = ((PathMediaItem)mCurrentItem).getPath();
			long[] ids = MusicDatabaseHelper.getInstance(this).getTrackAlbumArtistIdsForPath(path);
			NP_TrackID = ids[0];
			NP_AlbumID = ids[1];
			NP_ArtistID = ids[2];
			NP_Path = path;
		}
		else {
			NP_ArtistID = -1;
			NP_AlbumID = -1;
			NP_TrackID = -1;
			NP_Path = "";
		}
	}

	/**
	 * Runs after 500 ms on the main looper and removes the notification only if nothing is playing
	 * then. A clear followed at once by new playback, as in startWebRadio, keeps it.
	 */
	private void removeStatusBarNotification() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isPlaying()) {
					stopForeground(true);
				}
			}
		}, 500);
	}

	/**
	 * Starts the first play-order item when none is current. Otherwise it honours allowsSkipping,
	 * steps one index in mItemList (none under REPEAT_SONG), clamps below at 0, and wraps or stops
	 * past the end. Example with 3 items at index 2 going forward: nextIndex is 3, so REPEAT_ALL
	 * plays index 0 and REPEAT_NONE stops with no current item.
	 */
	private void playNextItem(boolean reverse) {
		if (mItemList.size() == 0 || mIsChangingSong) {
			return;
		}
		// Set before the skip check, so a refused skip still leaves playback marked as wanted.
		mShouldPlay = true;
		if (mCurrentItem == null) {
			mCurrentItem = mItemList.get(0);
			mCurrentItem.onGainFocus();
			mCurrentItem.play(true);
			createStatusBarNotification();
			updateNowPlayingStaticFields();
			// broadcast the item change
			Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_SONG);
			sendBroadcast(intent);
			// broadcast the playback state change
			intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_PLAYBACK_STATE);
			sendBroadcast(intent);
			// write the playqueue to file
			persistPlayqueue();
			persistHistory();
		}
		else {
			// Set before the skip check and cleared again on both return paths below.
			mIsChangingSong = true;
			// An item that refuses skipping keeps playing, and nothing is broadcast or persisted.
			if (!mCurrentItem.allowsSkipping()) {
				mIsChangingSong = false;
				return;
			}
			mCurrentItem.pause();
			mCurrentItem.onLoseFocus();
			// If the current item is not in the play list, indexOf gives -1, and a step in either
			// direction then lands on index 0.
			int nextIndex = mItemList.indexOf(mCurrentItem);
			if (mRepeatMode != REPEAT_SONG) {
				nextIndex += reverse ? -1 : 1;
				if (nextIndex < 0) {
					nextIndex = 0;
				}
			}
			// Stops when past the end, unless this is exactly one past the end under REPEAT_ALL,
			// which wraps below.
			if (nextIndex >= mItemList.size() && (nextIndex != mItemList.size() || mRepeatMode != REPEAT_ALL)) {
				// mShouldPlay stays true here, so a later play() call restarts from the first item
				// through playNextItem.
				mCurrentItem = null;
				removeStatusBarNotification();
				// broadcast the playback state change
				Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_PLAYBACK_STATE);
				sendBroadcast(intent);
			}
			else {
				if (nextIndex == mItemList.size() && mRepeatMode == REPEAT_ALL) {
					nextIndex = 0;
				}
				mCurrentItem = mItemList.get(nextIndex);
				mCurrentItem.onGainFocus();
				mCurrentItem.play(true);
				createStatusBarNotification();
				updateNowPlayingStaticFields();
				// broadcast the item change
				Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_SONG);
				sendBroadcast(intent);
			}
			// Cleared before persisting, so a change requested from a callback during persistence
			// is not blocked.
			mIsChangingSong = false;
			// write the playqueue to file
			persistPlayqueue();
			persistHistory();
		}
		refreshClarifi();
	}

	/**
	 * While playback is wanted, advances from the current item whichever item reported. Otherwise
	 * a finished current item is dropped, so the next play() starts from the first item.
	 */
	@Override
	public void onPlaybackFinished(MediaItem item) {
		if (mShouldPlay) {
			playNextItem(false);
		}
		else if (item == mCurrentItem) {
			mCurrentItem.onLoseFocus();
			mCurrentItem = null;
		}
	}

	@Override
	public void onMetadataChanged(MediaItem item) {
		Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_METADATA);
		sendBroadcast(intent);
	}

	@Override
	public void onDownloadProgress(MediaItem item, int progress) {
		Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_DOWNLOAD_PROGRESS);
		sendBroadcast(intent);
	}

	/**
	 * Not validated; any value other than REPEAT_ALL or REPEAT_SONG behaves like REPEAT_NONE in
	 * playNextItem.
	 */
	public void setRepeatMode(int repeatMode) {
		mRepeatMode = repeatMode;
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	/**
	 * Rebuilds play order from insertion order as a new list. Turning shuffle on puts the current
	 * item first and shuffles the rest behind it, so playNextItem continues through them. Calling
	 * it again with true reshuffles, and false restores insertion order.
	 */
	public void setShuffleMode(boolean shuffle) {
		mShuffleMode = shuffle;
		ArrayList<MediaItem> newList = new ArrayList<MediaItem>();
		if (shuffle) {
			for (MediaItem item : mOriginalItemList) {
				if (item != mCurrentItem) {
					newList.add(item);
				}
			}
			Collections.shuffle(newList);
			if (mCurrentItem != null) {
				newList.add(0, mCurrentItem);
			}
		}
		else {
			newList.addAll(mOriginalItemList);
		}
		mItemList = newList;
	}

	public boolean getShuffleMode() {
		return mShuffleMode;
	}

	public void play() {
		// Focus may have been denied at creation or lost for good since, so it is asked for again.
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (mCurrentItem != null) {
			mShouldPlay = true;
			mCurrentItem.play(false);
			createStatusBarNotification();
			// History is written on each resume too, which moves this path back to the top.
			persistHistory();
		}
		else {
			playNextItem(false);
		}
		// broadcast the playback state change
		Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_PLAYBACK_STATE);
		sendBroadcast(intent);
		refreshClarifi();
	}

	/**
	 * mShouldPlay is cleared even with no current item, so a finishing item will not advance the
	 * queue.
	 */
	public void pause() {
		mShouldPlay = false;
		if (mCurrentItem != null) {
			mCurrentItem.pause();
			removeStatusBarNotification();
			// broadcast the playback state change
			Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_PLAYBACK_STATE);
			sendBroadcast(intent);
		}
	}

	public boolean isPlaying() {
		return mCurrentItem != null && mCurrentItem.isPlaying();
	}

	/**
	 * REPEAT_ALL is forced for this one step so a manual skip moves on even under REPEAT_SONG and
	 * wraps at the end; the saved mode is then restored.
	 */
	public void next() {
		int repMode = getRepeatMode();
		mRepeatMode = REPEAT_ALL;
		playNextItem(false);
		mRepeatMode = repMode;
	}

	/**
	 * Going back from the first item clamps to index 0, so the first item starts again.
	 */
	public void previous() {
		int repMode = getRepeatMode();
		mRepeatMode = REPEAT_ALL;
		playNextItem(true);
		mRepeatMode = repMode;
	}

	/**
	 * Returns a snapshot array in insertion order, not play order.
	 */
	public MediaItem[] getItems() {
		return mOriginalItemList.toArray(new MediaItem[0]);
	}

	public MediaItem getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * The index is in insertion order; ArrayList throws for an index out of range. A current item
	 * that refuses skipping blocks the change.
	 */
	public void playItemAtIndex(int index) {
		if (mIsChangingSong) {
			return;
		}
		mIsChangingSong = true;
		mShouldPlay = true;
		if (mCurrentItem != null) {
			if (!mCurrentItem.allowsSkipping()) {
				mIsChangingSong = false;
				return;
			}
			mCurrentItem.pause();
			mCurrentItem.onLoseFocus();
		}
		mCurrentItem = mOriginalItemList.get(index);
		mCurrentItem.onGainFocus();
		mCurrentItem.play(true);
		createStatusBarNotification();
		updateNowPlayingStaticFields();
		// broadcast the item change
		Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_SONG);
		sendBroadcast(intent);
		mIsChangingSong = false;
		// write the playqueue to file
		persistPlayqueue();
		persistHistory();
		refreshClarifi();
	}

	/**
	 * Indices are in insertion order; under shuffle, play order is left as it is. Removal shifts
	 * later elements down, so a forward move ends one place earlier: moving 0 to 3 in [A, B, C, D]
	 * gives [B, C, A, D].
	 */
	public void moveItem(int fromIndex, int toIndex) {
		MediaItem item = mOriginalItemList.get(fromIndex);
		mOriginalItemList.remove(fromIndex);
		if (!mShuffleMode) {
			mItemList.remove(fromIndex);
		}
		if (toIndex > fromIndex) {
			toIndex -= 1;
		}
		mOriginalItemList.add(toIndex, item);
		if (!mShuffleMode) {
			mItemList.add(toIndex, item);
		}
	}

	/**
	 * Only items in the queue at the time of the call get the provider.
	 */
	public void setVideoSurfaceProvider(MediaItem.VideoSurfaceProvider provider) {
		for (MediaItem item : mOriginalItemList) {
			item.setVideoSurfaceProvider(provider);
		}
	}
	
	private void refreshClarifi() {
	}

	private void refreshEQ() {
	}

	/**
	 * Each call interrupts and replaces the previous writer thread, which then skips its save. The
	 * write runs off the caller's thread, one writer at a time. It saves play order and keeps only
	 * path items. "current" is the index among the saved items. For [path, radio, path(current)]
	 * it is 1. A non-path current item records the last path item saved before it, or -1 when
	 * none was. Errors are dropped silently.
	 */
	private void persistPlayqueue() {
		// Skipped while onCreate restores the queue.
		if (!mShouldUpdateHistory) {
			return;
		}
		if (mPersistThread != null) {
			mPersistThread.interrupt();
			mPersistThread = null;
		}
		// The writer works on a copy, since the queue keeps changing on this thread.
		final MediaItem[] items = mItemList.toArray(new MediaItem[0]);
		final MediaItem currentItem = mCurrentItem;
		mPersistThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// One writer at a time; one replaced by a newer writer before saving leaves the save
				// to it.
				synchronized (MediaPlayerService.class) {
					try {
						// The queue is stored as the playlist named "queue" under
						// Private_Playlists in the app's files directory, where loadPlayqueue
						// reads it back.
						PlaylistManager man = new PlaylistManager(MediaPlayerService.this.getFilesDir() + File.separator + "Private_Playlists", "playlist");
						Playlist queue = man.getPlaylistWithName("queue");
						if (queue == null) {
							queue = man.addPlaylist("queue");
						}
						if (queue != null) {
							queue.clear();
							int currentIndex = 0;
							for (MediaItem item : items) {
								if (item instanceof PathMediaItem) {
									queue.add(new PathPlaylistItem(((PathMediaItem)item).getPath(), item.getTitle(), item.getAlbum(), item.getArtist()));
								}
								if (item == currentItem) {
									currentIndex = queue.size() - 1;
								}
							}
							queue.putValue("current", Integer.toString(currentIndex));
							if (!Thread.interrupted()) {
								queue.save();
							}
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		});
		mPersistThread.start();
	}

	/**
	 * Restores only path items from the saved "queue" playlist and starts at the saved index, 0
	 * when it is missing or unparseable. A saved -1 is out of range for playbackPosition, so the
	 * first item is used. The queue is then paused.
	 */
	private void loadPlayqueue() {
		PlaylistManager man = new PlaylistManager(this.getFilesDir() + File.separator + "Private_Playlists", "playlist");
		Playlist queue = man.getPlaylistWithName("queue");
		if (queue == null) {
			return;
		}
		ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
		for (int i=0; i<queue.size(); i++) {
			PlaylistItem pi = queue.get(i);
			if (pi instanceof PathPlaylistItem) {
				itemList.add(new PathMediaItem(this.getApplicationContext(), ((PathPlaylistItem)pi).getPath()));
			}
		}
		int currentPosition = 0;
		try {
			currentPosition = Integer.parseInt(queue.getValue("current"));
		} catch (Exception e) {
			// no-op
		}

		if (itemList.size() > 0 && currentPosition < itemList.size()) {
			replacePlayqueue(itemList.toArray(new MediaItem[0]), currentPosition);
			// The restore started playback through replacePlayqueue; pausing leaves the saved item
			// current but silent, with mShouldPlay false.
			pause();
		}
	}

	/**
	 * Runs on the calling thread, unlike the queue writer. The current path goes to index 0, later
	 * entries with the same identifier are removed, and the list is cut to 50. Example: [b, a, c]
	 * with a playing becomes [a, b, a, c], and then [a, b, c].
	 */
	private void persistHistory() {
		if (!mShouldUpdateHistory) {
			return;
		}
		PlaylistManager man = new PlaylistManager(this.getFilesDir() + File.separator + "Private_Playlists", "playlist");
		Playlist history = man.getPlaylistWithName("history");
		if (history == null) {
			// The history playlist is created even when the current item is not a path item and
			// nothing is added.
			history = man.addPlaylist("history");
		}
		if (history == null || mCurrentItem == null || !(mCurrentItem instanceof PathMediaItem)) {
			return;
		}
		String path = ((PathMediaItem)mCurrentItem).getPath();
		history.insert(0, new PathPlaylistItem(path, mCurrentItem.getTitle(), mCurrentItem.getAlbum(), mCurrentItem.getArtist()));
		for (int i=1; i<history.size(); i++) {
			if (history.get(i).getIdentifier().equals(path)) {
				history.remove(i);
				i--;
			}
		}
		while (history.size() > 50) {
			history.remove(history.size() - 1);
		}
		history.save();
	}

	/**
	 * Bound clients in the same process use getPlayerService to call the service object directly.
	 */
	public class MediaPlayerServiceBinder extends Binder {
		public MediaPlayerService getPlayerService() {
			return MediaPlayerService.this;
		}
	}
}
