/*
 * Shows two swipeable tabs, countries and genres, in a view pager with a tab strip above it, and a
 * slim now-playing fragment in its own container. onCreate gives the pager its adapter before
 * binding the tab indicator, because the indicator takes its tab titles from that adapter's
 * getPageTitle. In the options menu, Up goes back and the search item opens the station search
 * screen.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.viewpagerindicator.TabPageIndicator;

public class WebRadioActivity extends TalranorAndroidBaseActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_radio);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mSectionsPagerAdapter = new SectionsPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter must be set before the indicator is bound to the pager.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// Bind the tab indicator to the view pager
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.pageIndicator);
		indicator.setTypeface(Typeface.DEFAULT);
		indicator.setViewPager(mViewPager);
		
		// Places the compact now-playing view in its own container, separate from the pager.
		SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_radio, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Up goes back through the task's back stack instead of starting a parent activity.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			result = true;
		} else if(item.getItemId() == R.id.searchItem) {
			Intent intent = new Intent(this, WebRadioSearchActivity.class);
			startActivity(intent);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Holds a fixed set of two pages: position 0 is the countries list and position 1 is the
	 * genres list.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter() {
			// Pages are managed by the activity's support fragment manager, so this adapter is
			// created only in onCreate, after the activity exists.
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
			case 0:
				fragment = new WebRadioCountriesFragment();
				break;
			case 1:
				fragment = new WebRadioGenresFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Keeping this at 2 means getItem is only asked for positions 0 and 1, so its null
			// default is never used.
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence string = null;
			switch(position) {
			case 0:
				// Tab labels are the localized section names in upper case.
				string = WebRadioActivity.this.getResources().getString(R.string.countries).toUpperCase();
				break;
			case 1:
				string = WebRadioActivity.this.getResources().getString(R.string.genres).toUpperCase();
				break;
			default:
				// Not reached while getCount returns 2.
				string = super.getPageTitle(position);
			}
			return string;
		}
	}
}
