/*
 * Shows the saved favorite web radio stations in a fast-scrolling list. Tapping a station plays
 * it, and each row lets the user remove that favorite. onCreate builds a FavoritesAdapter backed
 * by FavoritesHelper and, when possible, wraps it in an AlphabeticAdapter keyed on
 * WebRadioStation.getName. Whichever adapter is installed is kept in mAdapter, so taps map back to
 * stations. A tap sends the station to MediaPlayerService and opens NowPlayingActivity. A row's
 * button deletes the favorite from the file and reloads the sorted array.
 */
package com.Talranor.TalranorAndroid.Favorites;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.AlphabeticAdapter.AlphabeticAdapter;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.Talranor.TalranorAndroid.WebRadio.WebRadioStation;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;

public class FavoritesActivity extends TalranorAndroidBaseActivity implements AdapterView.OnItemClickListener
{
    private FavoritesHelper mFavorites;
    private ListAdapter mAdapter; // may be FavoritesAdapter or AlphabeticAdapter

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFavorites = new FavoritesHelper(this);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        listView.setFastScrollEnabled(true);
        FavoritesAdapter favoritesAdapter = new FavoritesAdapter(this);
        try {
            // The getter is looked up by reflection and handed to AlphabeticAdapter. If the lookup
            // or the wrapper's constructor throws, the list falls back to the plain adapter, so
            // the stations still show.
            Method method = WebRadioStation.class.getMethod("getName");
            AlphabeticAdapter alphaAdapter = new AlphabeticAdapter(this, favoritesAdapter, R.layout.cell_header, R.id.textView, method, null);
            listView.setAdapter(alphaAdapter);
            mAdapter = alphaAdapter;
        } catch (Exception e) {
            listView.setAdapter(favoritesAdapter);
            mAdapter = favoritesAdapter;
        }

        // Adds the compact now-playing fragment into this layout's slimNowPlayingContainer.
        SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up button, enabled in onCreate, acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is resolved against mAdapter, the same adapter set on the list, so it stays
        // right when the alphabetic wrapper is in use. A null item is ignored.
        WebRadioStation station = (WebRadioStation)mAdapter.getItem(position);

        if(station == null)
            return;

        // The service gets the station's name, stream URL and full JSON. The now-playing screen
        // opens right after the service is started.
        Intent intent = MediaPlayerService.getSetWebRadioIntent(this, station.getName(), station.getUrlString(), station.toJSON());
        startService(intent);

        Intent nowPlayingIntent = new Intent(this, NowPlayingActivity.class);
        startActivity(nowPlayingIntent);
    }

    /**
     * Lists the stations read from FavoritesHelper, sorted on each reload. Positions are indices
     * into mStations and also serve as item ids.
     */
    private class FavoritesAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Context mContext;
        private WebRadioStation[] mStations;

        public FavoritesAdapter(Context ctx)
        {
            super();
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
            reloadStations();
        }

        private void reloadStations()
        {
            mStations = mFavorites.getRadioStations();

            // Sort the stations in an alphabetical order, putting any non-alphabetical items at the
            // end of the list.
            Arrays.sort(mStations, new Comparator<WebRadioStation>() {
                @Override
                public int compare(WebRadioStation l, WebRadioStation r) {
                    // Names are compared lowercased, with diacritics removed through NFD
                    // decomposition, so Ärzte sorts as arzte. A name that does not start with a
                    // letter gets the prefix zzzzzzzz plus a space, so 1Live becomes "zzzzzzzz
                    // 1live" and sorts after nearly all names that start with a letter.
                    String lhs = l.getName().toLowerCase();
                    String rhs = r.getName().toLowerCase();
                    lhs = Normalizer.normalize(lhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                    rhs = Normalizer.normalize(rhs, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                    boolean bl = Character.isLetter(lhs.charAt(0));
                    boolean br = Character.isLetter(rhs.charAt(0));
                    if (!bl) lhs = String.format("zzzzzzzz %s", lhs);
                    if (!br) rhs = String.format("zzzzzzzz %s", rhs);
                    return lhs.compareTo(rhs);
                }
            });
        }

        @Override
        public int getCount() {
            return mStations.length;
        }

        @Override
        public Object getItem(int i) {
            return mStations[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if(view == null) {
                // Rows are recycled: an existing view is reused and every field below is set
                // again, so no text or icon from an earlier station remains.
                view = mInflater.inflate(R.layout.cell_radio_station, viewGroup, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.textView);
            TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
            ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);

            // Declared final so the anonymous click listener can capture it. Each bind installs a
            // new listener, replacing the one from the view's previous station.
            final WebRadioStation station = mStations[i];
            textView.setText(station.getName());
            subtitleTextView.setText(station.getCategory());

            // Reads the favorites file once for each bound row. The stations listed here come from
            // that same file, so this normally picks favorite_yes.
            if(mFavorites.containsRadioStation(station)) {
                accessoryButton.setImageResource(R.drawable.favorite_yes);
            } else {
                accessoryButton.setImageResource(R.drawable.favorite_no);
            }

            accessoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The removal writes the file first. reloadStations then re-reads and re-sorts
                    // it, and notifyDataSetChanged redraws the list with the shorter array.
                    mFavorites.removeRadioStation(station);
                    reloadStations();
                    notifyDataSetChanged();
                }
            });

            return view;
        }
    }
}
