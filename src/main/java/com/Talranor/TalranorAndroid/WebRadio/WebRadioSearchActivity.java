/*
 * Searches station names from the bundled CSV as the user types into an action-bar SearchView,
 * shows the matches with a favorite toggle, and starts playback when a match is tapped.
 * onQueryTextChange rebuilds mStations, which the inner adapter reads directly, and then notifies
 * the list. Tapping a row sends the station to MediaPlayerService and opens the now-playing
 * screen.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Favorites.FavoritesHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;

import java.io.IOException;
import java.util.ArrayList;

public class WebRadioSearchActivity extends TalranorAndroidBaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
	/**
	 * The previous query and its matches (mStations) are kept, so a longer query can filter those
	 * matches instead of every station.
	 */
	private String oldSearchText = "";
	private SearchView mSearchView;
	private FavoritesHelper mFavorites;
	private WebRadioHelper mHelper;
	private SearchStationsAdapter mAdapter;
	/**
	 * Starts empty, so the list shows nothing until the first query.
	 */
	private WebRadioStation[] mStations = new WebRadioStation[0];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_radio_stations);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mFavorites = new FavoritesHelper(WebRadioSearchActivity.this);
		try {
			mHelper = new WebRadioHelper(getAssets().open("radiostations.csv"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		SearchStationsAdapter adapter = new SearchStationsAdapter();
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		mAdapter = adapter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_radio_search, menu);
		
		mSearchView = (SearchView)menu.findItem(R.id.searchItem).getActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setIconifiedByDefault(false);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// mSearchView is set in onCreateOptionsMenu, which Android calls before this method.
		mSearchView.requestFocus();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Narrowing the previous query only needs to filter the previous results
		WebRadioStation[] oldStations = null;
		// A query that extends the previous one can only match a subset of the old matches. If the
		// old query was "jazz" and the new one is "jazz fm", only the earlier matches are scanned.
		// If the new query is "ja", it does not start with "jazz", so every station is scanned.
		// Empty text clears the results.
		if(oldSearchText.length() > 0 && newText.indexOf(oldSearchText) == 0)
			oldStations = mStations;
		else if(newText.length() > 0)
			oldStations = mHelper.getAllStations();
		else
			oldStations = new WebRadioStation[0];
		ArrayList<WebRadioStation> newList = new ArrayList<WebRadioStation>();
		for(WebRadioStation station : oldStations)
			if(station.getName().toLowerCase().contains(newText.toLowerCase()))
				newList.add(station);
		mStations = newList.toArray(new WebRadioStation[0]);
		mAdapter.notifyDataSetChanged();
		// Stored only after filtering, so the next call compares against the query these results
		// belong to.
		oldSearchText = newText;
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting adds nothing, because results already update on every change. Returning true
		// marks the event as handled.
		return true;
	}

	/**
	 * Holds no data of its own; it reads the activity's current mStations, so replacing that array
	 * and calling notifyDataSetChanged refreshes the list.
	 */
	private class SearchStationsAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public SearchStationsAdapter() {
			super();
			mContext = WebRadioSearchActivity.this;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return mStations.length;
		}

		@Override
		public Object getItem(int position) {
			return mStations[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			if(result == null)
				result = mInflater.inflate(R.layout.cell_radio_station, parent, false);
			TextView textView = (TextView)result.findViewById(R.id.textView);
			TextView subtitleTextView = (TextView)result.findViewById(R.id.subtitleTextView);
			final ImageButton accessoryButton = (ImageButton)result.findViewById(R.id.accessoryButton);
			final WebRadioStation station = mStations[position];
			textView.setText(station.getName());
			subtitleTextView.setText(station.getCategory());
			// The icon is set on every bind, because a recycled row may still show the state of an
			// earlier station.
			if(mFavorites.containsRadioStation(station))
				accessoryButton.setImageResource(R.drawable.favorite_yes);
			else
				accessoryButton.setImageResource(R.drawable.favorite_no);
			// A new listener is attached on every bind, capturing this row's station in place of
			// the one a recycled row held.
			accessoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Favorite state is checked again at click time instead of being read from the
					// icon.
					if(mFavorites.containsRadioStation(station)) {
						mFavorites.removeRadioStation(station);
						accessoryButton.setImageResource(R.drawable.favorite_no);
					} else {
						mFavorites.addRadioStation(station);
						accessoryButton.setImageResource(R.drawable.favorite_yes);
					}						
				}
			});
			return result;
		};
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WebRadioStation station = (WebRadioStation) mAdapter.getItem(position);
		if(station != null) {
			// The service receives the station's name, stream URL and JSON form. The now-playing
			// screen opens right after the service is started.
			Intent serviceIntent = MediaPlayerService.getSetWebRadioIntent(this, station.getName(), station.getUrlString(), station.toJSON());
			startService(serviceIntent);
			Intent nowPlayingIntent = new Intent(this, NowPlayingActivity.class);
			startActivity(nowPlayingIntent);
		}
	}
}
