/*
 * Lists each distinct country found in the bundled station CSV, in accent-insensitive order under
 * alphabetic section headers, and opens the stations screen for the country the user taps.
 * onCreateView parses the asset into mHelper, builds the country adapter from it and wraps that
 * adapter in an AlphabeticAdapter. onItemClick reads the tapped item from the wrapper and scans
 * mHelper's stations again to collect those in that country. If the asset cannot be opened, the
 * list is left without an adapter.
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

public class WebRadioCountriesFragment extends Fragment implements AdapterView.OnItemClickListener {
	private WebRadioHelper mHelper;
	private AlphabeticAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView rootView = (ListView)inflater.inflate(R.layout.fragment_listview, container, false);
		rootView.setFastScrollEnabled(true);

		try {
			// Each fragment parses its own copy of the CSV asset.
			mHelper = new WebRadioHelper(getActivity().getAssets().open("radiostations.csv"));
			WebRadioCountriesAdapter adapter = new WebRadioCountriesAdapter(getActivity(), mHelper);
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
		// Positions come from the wrapping adapter, so only items that are Strings are treated as
		// country names.
		Object country = mAdapter.getItem(position);
		if(country instanceof String) {
			ArrayList<WebRadioStation> stations = new ArrayList<WebRadioStation>();
			// The country must match exactly, including case, because compareTo returning 0 means
			// the strings are equal.
			for(WebRadioStation station : mHelper.getAllStations())
				if(station.getCountry().compareTo((String)country) == 0)
					stations.add(station);
			// Nothing is opened when no station matches.
			if(stations.size() > 0) {
				Intent intent = new Intent(getActivity(), WebRadioStationsActivity.class);
				// The matching stations are sent as a Parcelable array. The screen title is the
				// upper-cased word for countries, not the name of the chosen country.
				intent.putExtra(WebRadioStationsActivity.EXTRA_STATIONS, stations.toArray(new WebRadioStation[0]));
				intent.putExtra(WebRadioStationsActivity.EXTRA_TITLE, getResources().getString(R.string.countries).toUpperCase());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Supplies the unique country names, sorted, as plain text rows.
	 */
	private class WebRadioCountriesAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mCountries;
		
		public WebRadioCountriesAdapter(Context c, WebRadioHelper helper) {
			super();
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
			ArrayList<String> countries = new ArrayList<String>();
			for(WebRadioStation station : helper.getAllStations())
				if(!countries.contains(station.getCountry()))
					countries.add(station.getCountry());
			// Accents are removed after NFD decomposition, so "Österreich" compares as
			// "Osterreich" and sorts before "Peru" rather than after "Zypern". The comparison is
			// still case-sensitive.
			Collections.sort(countries, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					String name1 = Normalizer.normalize(lhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
					String name2 = Normalizer.normalize(rhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
					return name1.compareTo(name2);
				};
			});
			mCountries = countries.toArray(new String[0]);	
		}
		
		@Override
		public int getCount() {
			return mCountries.length;
		}

		@Override
		public Object getItem(int position) {
			return mCountries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			// Reuses a recycled row when one is given and inflates a new one only when there is
			// none.
			if(result == null)
				result = mInflater.inflate(R.layout.cell_text_dark, parent, false);
			TextView textView = (TextView)result.findViewById(R.id.textView);
			textView.setText(mCountries[position]);
			return result;
		}
	}
}
