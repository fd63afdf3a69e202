/*
 * Shows a list of web radio stations passed in the launching intent, lets the user mark any row as
 * a favorite, and starts playback of a tapped station. onCreate unpacks the stations and builds a
 * row adapter that shares the activity's FavoritesHelper. It wraps that adapter in an
 * AlphabeticAdapter keyed on getName when the getter can be found by reflection. A tap is resolved
 * through whichever adapter ended up on the list, sent to MediaPlayerService as a web radio
 * intent, and followed by opening NowPlayingActivity.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.Talranor.TalranorAndroid.Favorites.FavoritesHelper;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;

import java.lang.reflect.Method;

public class WebRadioStationsActivity extends TalranorAndroidBaseActivity implements AdapterView.OnItemClickListener{
    
    /**
     * Row adapter over a fixed station array, with the row position doubling as item id; getView
     * reads the enclosing activity's mFavorites, which onCreate assigns before creating this
     * adapter.
     */
    private class WebRadioStationsAdapter extends BaseAdapter{

        private Context mContext;
        private LayoutInflater mInflater;
        private WebRadioStation[] mStations;
        
        public WebRadioStationsAdapter(Context ctx, WebRadioStation[] stations){
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
            mStations = stations;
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
        public View getView(int position, View convertView, final ViewGroup parent) {
            View cellView = convertView;
            if(cellView == null){
                cellView = mInflater.inflate(R.layout.cell_radio_station, parent, false);
            }
            
            TextView textView = (TextView) cellView.findViewById(R.id.textView);
            TextView subtitleTextView = (TextView) cellView.findViewById(R.id.subtitleTextView);
            final ImageButton accessoryButton = (ImageButton) cellView.findViewById(R.id.accessoryButton);
            
            final WebRadioStation station = mStations[position];
            textView.setText(station.getName());
            subtitleTextView.setText(station.getCategory());
            // The icon and click listener are set on every call, not only on inflation, because a
            // recycled convertView still carries the previous row's icon and a listener bound to
            // the previous row's station.
            if(mFavorites.containsRadioStation(station)){
                accessoryButton.setImageResource(R.drawable.favorite_yes);
            }else{
                accessoryButton.setImageResource(R.drawable.favorite_no);
            }
            
            
            accessoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The membership check is repeated at click time, so the toggle follows the
                    // stored state rather than the state when the row was drawn; only this
                    // button's icon is updated, not the whole list.
                    if(mFavorites.containsRadioStation(station)){
                        mFavorites.removeRadioStation(station);
                        accessoryButton.setImageResource(R.drawable.favorite_no);
                    }else{
                        mFavorites.addRadioStation(station);
                        accessoryButton.setImageResource(R.drawable.favorite_yes);
                    }
                }
            });
            
            return cellView;
        }
        
    }
    
    /**
     * Intent extra keys: EXTRA_TITLE holds the screen title and EXTRA_STATIONS a Parcelable array
     * of WebRadioStation, which onCreate reads without a null check.
     */
    public static final String EXTRA_TITLE = "WebRadioStationsActivity.Title";
    public static final String EXTRA_STATIONS = "WebRadioStationsActivity.Stations";
    
    
    private FavoritesHelper mFavorites;
    private WebRadioStation[] mStations;
    /**
     * The adapter actually set on the ListView, either the alphabetic wrapper or the plain one;
     * onItemClick looks positions up here rather than in mStations.
     */
    private ListAdapter mAdapter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_radio_stations);
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        
        mFavorites = new FavoritesHelper(this);
        
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        Parcelable[] stations = getIntent().getParcelableArrayExtra(EXTRA_STATIONS);
        // Copied element by element because the extra is returned as Parcelable[], and casting
        // that array object itself to WebRadioStation[] fails at runtime unless its real type is
        // WebRadioStation[].
        mStations = new WebRadioStation[stations.length];
        
        for(int i = 0; i < stations.length; i++){
            mStations[i] = (WebRadioStation)stations[i];
        }
        
        ListView lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(this);
        lv.setFastScrollEnabled(true);
        
        WebRadioStationsAdapter adapter = new WebRadioStationsAdapter(this, mStations);
        
        // getMethod throws NoSuchMethodException if there is no public no-argument getName; that
        // or any exception from building the wrapper falls back to the plain adapter.
        try {
            Method getterMethod = WebRadioStation.class.getMethod("getName");
            ListAdapter alphabeticAdapter = new AlphabeticAdapter(this, adapter, R.layout.cell_header, R.id.textView, getterMethod, null);
            lv.setAdapter(alphabeticAdapter);
            mAdapter = alphabeticAdapter;
        } catch (Exception e) {
            lv.setAdapter(adapter);
            mAdapter = adapter;
        }
        
        
        // Places the compact now-playing fragment in a container of this layout, so it must run
        // after setContentView.
        SlimNowPlayingFragment.addToHierarchy(getSupportFragmentManager(), R.id.slimNowPlayingContainer);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebRadioStation station = (WebRadioStation) mAdapter.getItem(position);
        // Rows for which the adapter returns a null item start nothing.
        if(station != null){
            // The service receives the name, stream URL and the station's JSON form;
            // NowPlayingActivity opens right after startService, without waiting for playback.
            Intent setWebRadioIntent = MediaPlayerService.getSetWebRadioIntent(this, station.getName(), station.getUrlString(), station.toJSON());
            startService(setWebRadioIntent);
            
            Intent i = new Intent(this, NowPlayingActivity.class);
            startActivity(i);
        }
    }
}
