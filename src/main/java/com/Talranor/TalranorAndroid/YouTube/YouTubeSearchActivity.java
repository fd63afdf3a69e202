/*
 * Searches YouTube for videos matching a query submitted in the action bar SearchView and lists
 * them with thumbnail, title and channel. A submit runs two requests in sequence: a search call
 * that yields up to 25 video ids, then a videos call that fetches snippet and duration for those
 * ids and replaces mItems. Both requests go through YouTubeServiceHelper, whose callbacks arrive
 * on the main thread. The progress dialog shown at the start is dismissed on every completion and
 * failure path. Tapping a row opens an options dialog for a YouTubeMediaItem built from that
 * video.
 */
package com.Talranor.TalranorAndroid.YouTube;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.MediaItemsOptionsDialogFragment;
import com.Talranor.TalranorAndroid.MediaPlayer.YouTubeMediaItem;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YouTubeSearchActivity extends TalranorAndroidBaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * VideoAdapter reads this list directly. It changes only inside request callbacks, which
     * YouTubeServiceHelper posts to the main thread, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<VideoItem> mItems = new ArrayList<VideoItem>();
    private boolean mIsLoading = false;
    private VideoAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Created once in onCreate and reused for every search; shown in loadSnippets and dismissed
     * only when the request chain ends.
     */
    private ProgressDialog mProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_list);
        
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        mAdapter = new VideoAdapter(this);
        ListView lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);
        
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getResources().getString(R.string.string_loading));
    }
    

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.youtube_search, menu);
        
        MenuItem searchItem = menu.findItem(R.id.searchItem);
        // Kept in a field because onPrepareOptionsMenu focuses it; with iconified-by-default
        // turned off, the field is shown expanded at once instead of as an icon.
        mSearchView = (SearchView) searchItem.getActionView();        
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconifiedByDefault(false); 
        return true;
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onCreateOptionsMenu runs before the first onPrepareOptionsMenu, so mSearchView is
        // already set here; returning true keeps the menu displayed.
        mSearchView.requestFocus();
        return true;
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
    public boolean onQueryTextChange(String newText) {
        // Returning true consumes typing without acting on it; a search starts only on submit.
        return true;
    }
    
    /**
     * Returning true tells SearchView the query was handled, so it skips its default action of
     * launching a search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        loadSnippets(query);
        return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoItem video = (VideoItem)mAdapter.getItem(position);
        // The dialog receives a one-element array built from the tapped row's id, title, channel
        // and duration.
        YouTubeMediaItem item = new YouTubeMediaItem(this, video.getId(), video.getTitle(), video.getChannel(), video.getDuration());
        MediaItemsOptionsDialogFragment dialog = MediaItemsOptionsDialogFragment.newInstance(new MediaItem[]{ item });
        dialog.show(getSupportFragmentManager(), "OptionsDialog");
    }
    
    private class VideoAdapter extends BaseAdapter{

        private Context mContext;
        private LayoutInflater mInflater;
        
        public VideoAdapter(Context ctx){
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            if(cellView == null){
                cellView = mInflater.inflate(R.layout.cell_youtube, parent, false);
            }
            
            VideoItem vi = mItems.get(position);
                        
            DSAsyncImageView imageView = (DSAsyncImageView) cellView.findViewById(R.id.imageView);
            // The placeholder is set before the async load so a recycled cell does not keep the
            // previous row's thumbnail until the new image arrives.
            imageView.setImageResource(R.drawable.dummyalbumsmall);
            imageView.setImageUrlStringAsync(vi.getThumbnailURL());
            
            TextView textView = (TextView) cellView.findViewById(R.id.textView);
            textView.setText(vi.getTitle());
            
            TextView subtitleTextView = (TextView) cellView.findViewById(R.id.subtitleTextView);
            subtitleTextView.setText(vi.getChannel());
            
            return cellView;
        }
    }
    
    
    /**
     * First step of a search: works out a two-letter region code, sends a video-only search for
     * the query, and hands the comma-joined ids of the results to loadVideos. The progress dialog
     * stays up across both steps and is dismissed here only when this request fails or cannot be
     * built.
     */
    private void loadSnippets(String queryString){
        
        mIsLoading = true;
        mProgress.show();
        
        YouTubeServiceHelper helper = YouTubeServiceHelper.getInstance(this);
        try{
            String regionCode = null;
            
            //Get region code or default to locale region code
            try{
                // An exception from the telephony lookup is swallowed and leaves regionCode null,
                // so the locale fallback below still runs.
                TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
                regionCode = telephonyManager.getNetworkCountryIso();
            }catch(Exception ex){}
            
            if(regionCode == null || regionCode.length() == 0){
                Locale current = getResources().getConfiguration().locale;
                regionCode = current.getCountry();
            }
            //Default to us if region code can't be retrieved otherwise
            if(regionCode == null || regionCode.length() == 0){
                regionCode = "US";
            }
            
            // Only the first two characters are kept, and they are upper-cased when set, so a
            // network ISO of "de" is sent as "DE".
            if(regionCode.length() > 2){
                regionCode = regionCode.substring(0, 2);
            }
            
            YouTube.Search.List query = helper.getYouTube().search().list("id,snippet");
            query.setType("video");
            query.setQ(queryString);
            query.setRegionCode(regionCode.toUpperCase());
            // Limits results to videos that can be played outside the YouTube site and embedded
            // elsewhere.
            query.setVideoSyndicated("true");
            query.setVideoEmbeddable("true");
            query.setMaxResults(25L);
            
            helper.executeRequest(query, new YouTubeServiceHelper.OnRequestExecutionListener<SearchListResponse>() {
                
                @Override
                public void requestFinished(SearchListResponse result) {
                    
                    if(result != null){
                        
                        List<SearchResult> searchResultList = result.getItems();
                        ArrayList<String> videoIdArrayList = new ArrayList<String>();
                        // Only results whose id carries a videoId are kept; with ids abc and def
                        // the next call receives "abc,def".
                        for(int i = 0; i < searchResultList.size(); i++){
                            String videoId = searchResultList.get(i).getId().getVideoId();
                            if(videoId != null){
                                videoIdArrayList.add(videoId);
                            }
                        }
                        
                        loadVideos(TextUtils.join(",", videoIdArrayList));
                    }else{
                        mIsLoading = false;
                        mProgress.dismiss();
                    }
                }
            });
            
        }catch(Exception ex){
            ex.printStackTrace();
            mIsLoading = false;
            mProgress.dismiss();
        }
    }
    
    /**
     * Second step: fetches snippet and content details for the comma-separated ids, rebuilds
     * mItems from the response and refreshes the list. Its limit of 50 covers the at most 25 ids
     * the search step returns.
     */
    private void loadVideos(String videoIds){
        
        YouTubeServiceHelper helper = YouTubeServiceHelper.getInstance(this);
        try{

            YouTube.Videos.List query = helper.getYouTube().videos().list("id,snippet,contentDetails");
            query.setId(videoIds);
            query.setMaxResults(50L);
            
            helper.executeRequest(query, new YouTubeServiceHelper.OnRequestExecutionListener<VideoListResponse>() {
                
                @Override
                public void requestFinished(VideoListResponse result) {
                    
                    if(result != null){
                        // Cleared only once a response has arrived, so a failed request leaves the
                        // previous results on screen.
                        mItems.clear();
                        
                        for(Video video : result.getItems()){
                            VideoItem item = new VideoItem();
                            item.setId(video.getId());
                            // The row image uses the medium-size thumbnail URL.
                            item.setThumbnailURL(video.getSnippet().getThumbnails().getMedium().getUrl());
                            item.setTitle(video.getSnippet().getTitle());
                            item.setChannel(video.getSnippet().getChannelTitle());
                            item.setDescription(video.getSnippet().getDescription());
                            
                            // The duration is ISO 8601, e.g. "PT4M13S".
                            if(video.getContentDetails().getDuration() != null){
                                item.setDuration(video.getContentDetails().getDuration());
                            }
                            
                            // Videos missing an id, title or channel are dropped, because the rows
                            // and YouTubeMediaItem use all three.
                            if(item.getId() != null && item.getTitle() != null && item.getChannel() != null){
                                mItems.add(item);
                            }
                        }
                        
                        mAdapter.notifyDataSetChanged();
                    }
                    // Reached for both null and non-null results, so the dialog closes however the
                    // request ended.
                    mIsLoading = false;
                    mProgress.dismiss();
                }
            });
            
        }catch(Exception ex){
            // Catches failures while building the request; failures while it runs arrive instead
            // as a null result in the callback.
            ex.printStackTrace();
            mIsLoading = false;
            mProgress.dismiss();
        }
    }
}
