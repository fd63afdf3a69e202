/*
 * Hosts a NowPlayingFragment in the layout's fragment container, replacing whatever fragment was
 * there on each creation.
 */
package com.Talranor.TalranorAndroid.MediaPlayer.UI;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.Talranor.CyberdriveZeus.R;

public class NowPlayingActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_now_playing);
		
		getFragmentManager().beginTransaction()
	      .replace(R.id.fragment_container, new NowPlayingFragment())
	      .commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The home (up) action behaves like back; other items go to the default handling.
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	
}
