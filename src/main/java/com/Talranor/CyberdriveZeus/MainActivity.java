/*
 * EXTRA_SCREEN picks what fills android.R.id.content: the library, the YouTube top list or the
 * preferences, with the library when the extra is absent. While started, the activity binds
 * without creating the media server service and listens to its broadcasts; these keep the sharing
 * entries of the options menu and the nearby-devices dialog in step with the service. The dialog's
 * adapter is filled only when both the adapter exists and the service is connected, whichever of
 * the two comes second.
 */
package com.Talranor.CyberdriveZeus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.Talranor.TalranorAndroid.Favorites.FavoritesActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MusicLibrary.MusicLibraryFragment;
import com.Talranor.TalranorAndroid.Services.MediaServerService;
import com.Talranor.TalranorAndroid.Settings.SettingsActivity;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;
import com.Talranor.TalranorAndroid.WebRadio.WebRadioActivity;
import com.Talranor.TalranorAndroid.YouTube.YouTubeSearchActivity;
import com.Talranor.TalranorAndroid.YouTube.YouTubeTopFragment;

/**
 * The start: shows the music library, starts the player service, and offers every other part of
 * the app from its options menu. The YouTube top list and the preferences open in another
 * instance of this activity, in place of the library.
 */
public class MainActivity extends TalranorAndroidBaseActivity {
	public static final String EXTRA_SCREEN = "MainActivity.Screen";
	public static final int SCREEN_LIBRARY = 0, SCREEN_YOUTUBE_TOP = 1, SCREEN_PREFERENCES = 2;

	// Above the ids that the library fragments add to this menu.
	public static final int MENU_WEB_RADIO = 101, MENU_FAVORITES = 102, MENU_YOUTUBE_TOP = 103, MENU_YOUTUBE_SEARCH = 104,
			MENU_PREFERENCES = 105, MENU_SETTINGS = 106, MENU_SHARING = 107, MENU_NEARBY_DEVICES = 108;

	/**
	 * Set only while bound to a running service; null otherwise.
	 */
	private MediaServerService mServerService;
	/**
	 * Null until the nearby-devices dialog is first opened, then kept, so later broadcasts still
	 * refresh it.
	 */
	private ArrayAdapter<String> mNearbyDevices;

	private ServiceConnection mServerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The dialog may already be open, so its rows are filled as soon as the service is
			// reached.
			mServerService = ((MediaServerService.MediaServerServiceBinder) service).getServerService();
			refreshNearbyDevices();
		}

		public void onServiceDisconnected(ComponentName name) {
			mServerService = null;
		}
	};

	private BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other message, or none (-1), leaves the device list alone.
			if (intent.getIntExtra(MediaServerService.BROADCAST_MESSAGE, -1) == MediaServerService.MESSAGE_CHANGED_NEARBY_DEVICES)
				refreshNearbyDevices();
			// Every server broadcast rebuilds the menu, so the sharing label and the enabled state
			// follow isRunning.
			invalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment managers put back the fragment they held, so adding
		// another would stack a second one.
		if (savedInstanceState != null)
			return;
		int screen = getIntent().getIntExtra(EXTRA_SCREEN, SCREEN_LIBRARY);
		if (screen == SCREEN_LIBRARY) {
			// At launch, with no action: the player service sets BASS up at the persisted samplerate.
			startService(new Intent(this, MediaPlayerService.class));
		}
		if (screen == SCREEN_PREFERENCES) {
			// SettingsFragment goes through the platform fragment manager; the other screens are
			// support fragments.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		} else {
			Fragment fragment;
			if (screen == SCREEN_YOUTUBE_TOP) {
				fragment = new YouTubeTopFragment();
				fragment.setArguments(new Bundle());
			} else {
				fragment = MusicLibraryFragment.newInstance(0);
			}
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			// The top list loads when it is made visible.
			if (screen == SCREEN_YOUTUBE_TOP) {
				// Runs the commit now, so the fragment is attached before it is told it is
				// visible.
				getSupportFragmentManager().executePendingTransactions();
				fragment.setUserVisibleHint(true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(mServerReceiver, new IntentFilter(MediaServerService.BROADCAST_ACTION));
		// Flag 0 binds without creating the service, so mServerService is set only while sharing
		// runs.
		bindService(new Intent(this, MediaServerService.class), mServerConnection, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes both steps of onStart.
		unregisterReceiver(mServerReceiver);
		unbindService(mServerConnection);
		// Unbinding does not call onServiceDisconnected, so the reference is dropped here.
		mServerService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_WEB_RADIO, 0, "Web radio");
		menu.add(0, MENU_FAVORITES, 0, "Favourites");
		menu.add(0, MENU_YOUTUBE_TOP, 0, "YouTube");
		menu.add(0, MENU_YOUTUBE_SEARCH, 0, "YouTube search");
		menu.add(0, MENU_PREFERENCES, 0, "Preferences");
		menu.add(0, MENU_SETTINGS, 0, "Settings");
		// The label is read each time the menu is built; the receiver rebuilds it when the service
		// changes.
		menu.add(0, MENU_SHARING, 0, MediaServerService.isRunning() ? "Stop library sharing" : getString(R.string.library_sharing));
		// Nearby devices can only be listed while the server runs.
		menu.add(0, MENU_NEARBY_DEVICES, 0, "Nearby devices").setEnabled(MediaServerService.isRunning());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_WEB_RADIO:
				startActivity(new Intent(this, WebRadioActivity.class));
				return true;
			case MENU_FAVORITES:
				startActivity(new Intent(this, FavoritesActivity.class));
				return true;
			case MENU_YOUTUBE_TOP:
				startActivity(new Intent(this, MainActivity.class).putExtra(EXTRA_SCREEN, SCREEN_YOUTUBE_TOP));
				return true;
			case MENU_YOUTUBE_SEARCH:
				startActivity(new Intent(this, YouTubeSearchActivity.class));
				return true;
			case MENU_PREFERENCES:
				startActivity(new Intent(this, MainActivity.class).putExtra(EXTRA_SCREEN, SCREEN_PREFERENCES));
				return true;
			case MENU_SETTINGS:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case MENU_SHARING:
				// Toggles sharing; starting needs a default token, and without one only a toast is
				// shown.
				if (MediaServerService.isRunning()) {
					startService(MediaServerService.getStopIntent(this));
				} else if (MediaServerService.getDefaultToken(this) == null) {
					Toast.makeText(this, R.string.library_sharing_not_possible, Toast.LENGTH_LONG).show();
				} else {
					startService(MediaServerService.getStartIntent(this, null));
				}
				return true;
			case MENU_NEARBY_DEVICES:
				// A fresh adapter for each dialog, so rows from an earlier one do not carry over.
				mNearbyDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
				// Connects to the running service, which may have started after onStart.
				bindService(new Intent(this, MediaServerService.class), mServerConnection, 0);
				refreshNearbyDevices();
				new AlertDialog.Builder(this).setTitle("Nearby devices").setAdapter(mNearbyDevices, null).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing until the dialog has been opened and the service is connected; each call
	 * rebuilds the whole list as "name (address)".
	 */
	private void refreshNearbyDevices() {
		if (mNearbyDevices == null || mServerService == null)
			return;
		mNearbyDevices.clear();
		for (MediaServerService.NearbyDevice device : mServerService.getNearbyDevices())
			mNearbyDevices.add(device.getName() + " (" + device.getAddress() + ")");
	}
}
