/*
 * Lists each distinct genre (a station's category) from the bundled CSV, in accent-insensitive
 * order under alphabetic headers, and opens the stations screen for the genre the user taps.
 * onCreateView parses the asset into mHelper, then wraps a genre adapter in an AlphabeticAdapter.
 * onItemClick reads the tapped item from that wrapper and filters mHelper's stations by exact
 * category. The layout and flow match the countries list; only the field used and the sort rule
 * differ.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.AlphabeticAdapter.AlphabeticAdapter;
import com.Talranor.CyberdriveZeus.R;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WebRadioGenresFragment extends Fragment implements AdapterView.OnItemClickListener {
	private WebRadioHelper mHelper;
	private AlphabeticAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView rootView = (ListView)inflater.inflate(R.layout.fragment_listview, container, false);
		rootView.setFastScrollEnabled(true);

		try {
			// Each fragment parses its own copy of the CSV asset.
			mHelper = new WebRadioHelper(getActivity().getAssets().open("radiostations.csv"));
			WebRadioGenresAdapter adapter = new WebRadioGenresAdapter(getActivity(), mHelper);
			mAdapter = new AlphabeticAdapter(getActivity(), adapter, R.layout.cell_header, R.id.textView);
			rootView.setAdapter(mAdapter);
		} catch (IOException e) {
			e.printStackTrace();
		}

		rootView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Only items that are Strings are treated as genres.
		Object genre = mAdapter.getItem(position);
		if(genre instanceof String) {
			ArrayList<WebRadioStation> stations = new ArrayList<WebRadioStation>();
			for(WebRadioStation station : mHelper.getAllStations())
				if(station.getCategory().compareTo((String)genre) == 0)
					stations.add(station);
			// Nothing is opened when no station matches.
			if(stations.size() > 0) {
				Intent intent = new Intent(getActivity(), WebRadioStationsActivity.class);
				// The title is the upper-cased word for genres, not the name of the chosen genre.
				intent.putExtra(WebRadioStationsActivity.EXTRA_STATIONS, stations.toArray(new WebRadioStation[0]));
				intent.putExtra(WebRadioStationsActivity.EXTRA_TITLE, getResources().getString(R.string.genres).toUpperCase());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Supplies the unique category names, sorted, with names that start with a non-letter placed
	 * last.
	 */
	private class WebRadioGenresAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mGenres;
		
		public WebRadioGenresAdapter(Context c, WebRadioHelper helper) {
			super();
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
			ArrayList<String> genres = new ArrayList<String>();
			for(WebRadioStation station : helper.getAllStations())
				if(!genres.contains(station.getCategory()))
					genres.add(station.getCategory());
			Collections.sort(genres, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// After accents are stripped, each name must be non-empty, because its first
					// character is read below.
					String name1 = Normalizer.normalize(lhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
					String name2 = Normalizer.normalize(rhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
					// Names not starting with a letter are sorted to the end
					if(!Character.isLetter(name1.charAt(0)))
						name1 = String.format("zzzzzzzz %s", name1);
					if(!Character.isLetter(name2.charAt(0)))
						name2 = String.format("zzzzzzzz %s", name2);
					return name1.compareTo(name2);
				};
			});
			mGenres = genres.toArray(new String[0]);	
		}

		@Override
		public int getCount() {
			return mGenres.length;
		}

		@Override
		public Object getItem(int position) {
			return mGenres[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			// Inflates a row only when no recycled view is given.
			if(result == null)
				result = mInflater.inflate(R.layout.cell_text_dark, parent, false);
			TextView textView = (TextView)result.findViewById(R.id.textView);
			textView.setText(mGenres[position]);
			return result;
		}
	}
}
