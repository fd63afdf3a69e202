/*
 * Shows the playlists screen. On creation it inflates the layout and turns on the action bar's up
 * arrow. It then installs a navigation stack in the content container, with the playlists fragment
 * as its root, and adds the slim now-playing fragment to its own container. Pressing up is routed
 * to the back action, so it behaves like the back key.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.BelroVia.NavigationStackSwitcher.NavigationStackSwitcher;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;

public class MusicLibraryPlaylistsActivity extends TalranorAndroidBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_library_playlists);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Create and show the Playlists fragment, in a navigation stack that it can push a
		// playlist's tracks onto.
		NavigationStackSwitcher switcher = NavigationStackSwitcher.addToHierarchy(getSupportFragmentManager(), R.id.content);
		// Runs the switcher's add transaction now, so the switcher is attached before its root
		// fragments are set on the next line.
		getSupportFragmentManager().executePendingTransactions();
		switcher.setRootFragments(new Fragment[] { new MusicLibraryPlaylistsFragment() });

		// Create and show the Slim Now Playing fragment.
		SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// android.R.id.home is the up arrow enabled in onCreate. It is reported as handled, and
		// every other item goes to the base class.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
}
