/*
 * Shows a list of the most-viewed videos in one category for the device's region, published after
 * a given time, and opens an options dialog for a tapped video. Loading starts the first time the
 * fragment becomes visible: loadSnippets runs a search for up to 25 video ids, then loadVideos
 * fetches details for those ids and refills mItems, which the inner adapter reads directly.
 * mIsLoading and the progress dialog are set at the start of loadSnippets and cleared only when
 * the chain ends, whether by an exception, a null result or the details callback. A non-null
 * mProgress is the sign that onCreate has run.
 */
package com.Talranor.TalranorAndroid.YouTube;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaItem;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.MediaItemsOptionsDialogFragment;
import com.Talranor.TalranorAndroid.MediaPlayer.YouTubeMediaItem;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.util.ArrayList;
import java.util.List;

public class YouTubeTopFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key; a stored value of 0 makes onCreate fall back to one year before now.
     */
    public static final String EXTRA_PUBLISHED_AFTER = "YouTube.PublishedAfter";

    /**
     * Lower bound on publish time in milliseconds since the epoch, passed to the search as a
     * DateTime.
     */
    private long mPublishedAfter;
    /**
     * Backing list shared with VideoAdapter; only loadVideos' callback changes it, by clearing and
     * refilling it.
     */
    private ArrayList<VideoItem> mItems = new ArrayList<VideoItem>();
    private BaseAdapter mAdapter;
    private ProgressDialog mProgress;

    private boolean mIsLoading = false;
    /**
     * Holds the last visibility hint received while mProgress was still null.
     */
    private boolean mVisibleBeforeCreate = false;

    public static YouTubeTopFragment newInstance(long publishedAfter)
    {
        YouTubeTopFragment f = new YouTubeTopFragment();

        Bundle args = new Bundle();
        // The bound travels in the arguments bundle, which the framework keeps when it recreates
        // the fragment, so onCreate reads it from there.
        args.putLong(EXTRA_PUBLISHED_AFTER, publishedAfter);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPublishedAfter = getArguments().getLong(EXTRA_PUBLISHED_AFTER);
        // The L suffix keeps the product in long arithmetic: 365*24*60*60*1000 is 31,536,000,000,
        // which would overflow an int.
        if (mPublishedAfter == 0) {
            // Default to videos published within the last year
            mPublishedAfter = System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000;
        }

        // Created here because it needs the activity; setUserVisibleHint checks whether this field
        // is null to tell whether onCreate has run.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getResources().getString(R.string.string_loading));

        // A pager may have marked the fragment visible before it was created; it loads now.
        if (mVisibleBeforeCreate) {
            loadSnippets();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ListView v = (ListView)inflater.inflate(R.layout.fragment_listview, container, false);
        v.setOnItemClickListener(this);

        // The adapter is rebuilt with each view but reads the fragment's mItems, so items loaded
        // earlier show again without a new request.
        mAdapter = new VideoAdapter(getActivity());
        v.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads lazily on first visibility. mIsLoading blocks a second request while one is in
        // flight. An empty result leaves mItems empty, so the next visibility tries again. Before
        // onCreate the hint is only remembered.
        if (mProgress == null) {
            mVisibleBeforeCreate = isVisibleToUser;
        } else if (isVisibleToUser && mItems.size() == 0 && !mIsLoading) {
            loadSnippets();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Wraps the tapped row in a one-element MediaItem array for the shared options dialog; the
        // duration is the value copied from the API response in loadVideos.
        VideoItem item = (VideoItem)mAdapter.getItem(position);
        YouTubeMediaItem i = new YouTubeMediaItem(getActivity(), item.getId(), item.getTitle(), item.getChannel(), item.getDuration());

        MediaItemsOptionsDialogFragment dialog = MediaItemsOptionsDialogFragment.newInstance(new MediaItem[] { i });
        dialog.show(getFragmentManager(), "OptionsDialog");
    }

    private void loadSnippets() {
        // The flag stays true until the whole search-then-details chain ends, so
        // setUserVisibleHint does not start a second chain meanwhile.
        mIsLoading = true;
        mProgress.show();

        YouTubeServiceHelper ytHelper = YouTubeServiceHelper.getInstance(getActivity());

        // Region comes from the network country, then the locale's country, then "US"; any
        // exception while reading the telephony service is ignored and the code falls through to
        // the locale.
        String regionString = null;
        try {
            TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            regionString = manager.getNetworkCountryIso();
        }
        catch (Exception e) {}

        try {
            if (regionString == null || regionString.length() == 0) {
                regionString = getActivity().getResources().getConfiguration().locale.getCountry();
            }

            if (regionString == null || regionString.length() == 0) {
                regionString = "US";
            }
            else if (regionString.length() > 2)
            {
                // Only the first two characters are kept and later upper-cased, so "usa" becomes
                // "US".
                regionString = regionString.substring(0, 2);
            }

            // The search returns only ids and snippets; durations need the second, videos request.
            YouTube.Search.List search = ytHelper.getYouTube().search().list("id,snippet");
            search.setType("video");
            search.setVideoCategoryId("10");
            search.setOrder("viewCount");
            search.setRegionCode(regionString.toUpperCase());
            search.setVideoSyndicated("true");
            search.setVideoEmbeddable("true");
            search.setMaxResults(25L);
            search.setPublishedAfter(new DateTime(mPublishedAfter));

            ytHelper.executeRequest(search, new YouTubeServiceHelper.OnRequestExecutionListener<SearchListResponse>() {

                @Override
                public void requestFinished(SearchListResponse result) {
                    if (result != null) {
                        List<SearchResult> searchResultList = result.getItems();
                        ArrayList<String> idArray = new ArrayList<String>();

                        // Results without a video id are skipped, so idArray can hold fewer
                        // entries than the response; ids "a" and "b" join to "a,b".
                        for (int i = 0; i < searchResultList.size(); i++) {
                            String id = searchResultList.get(i).getId().getVideoId();
                            if (id != null) {
                                idArray.add(id);
                            }
                        }

                        // Progress and mIsLoading are left set here; loadVideos' callback or its
                        // catch block clears them.
                        YouTubeTopFragment.this.loadVideos(TextUtils.join(",", idArray));
                    }
                    else {
                        mIsLoading = false;
                        mProgress.dismiss();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception while building or sending the request ends the chain at once, so the
            // next visibility can try again.
            mIsLoading = false;
            mProgress.dismiss();
        }
    }

    /**
     * ids is a comma-separated id string. Items are replaced only when a result arrives; on
     * failure the old list stays.
     */
    private void loadVideos(String ids) {

        YouTubeServiceHelper ytHelper = YouTubeServiceHelper.getInstance(getActivity());

        try {
            YouTube.Videos.List video = ytHelper.getYouTube().videos().list("id,snippet,contentDetails");
            video.setId(ids);
            // 50 covers every id the 25-result search can supply.
            video.setMaxResults(50L);

            ytHelper.executeRequest(video, new YouTubeServiceHelper.OnRequestExecutionListener<VideoListResponse>() {

                @Override
                public void requestFinished(VideoListResponse result) {
                    if (result != null) {
                        List<Video> videos = result.getItems();

                        mItems.clear();

                        for (Video v : videos) {
                            VideoItem item = new VideoItem();

                            item.setId(v.getId());
                            item.setThumbnailURL(v.getSnippet().getThumbnails().getMedium().getUrl());
                            item.setTitle(v.getSnippet().getTitle());
                            item.setChannel(v.getSnippet().getChannelTitle());
                            item.setDescription(v.getSnippet().getDescription());

                            // Parse ISO 8601 duration of the form "PT#H#M#S"
                            if (v.getContentDetails().getDuration() != null) {
                                item.setDuration(v.getContentDetails().getDuration());
                            }

                            // Each row is built before this check, and rows missing an id, title
                            // or channel are dropped.
                            if (item.getId() != null && item.getTitle() != null && item.getChannel() != null) {
                                mItems.add(item);
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }

                    // Cleared on both null and non-null results, ending the chain started in
                    // loadSnippets.
                    mIsLoading = false;
                    mProgress.dismiss();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            mIsLoading = false;
            mProgress.dismiss();
        }
    }

    /**
     * Reads mItems directly, so it has to be notified after every change to that list.
     */
    private class VideoAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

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
            // The position serves as the row id; rows carry no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates cell_youtube only otherwise.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_youtube, parent, false);
            }

            VideoItem item = mItems.get(position);

            DSAsyncImageView imageView = (DSAsyncImageView)v.findViewById(R.id.imageView);
            // The placeholder is set on every bind before the async load starts, including for
            // reused rows.
            imageView.setImageResource(R.drawable.dummyalbumsmall);
            imageView.setImageUrlStringAsync(item.getThumbnailURL());

            TextView textView = (TextView)v.findViewById(R.id.textView);
            textView.setText(item.getTitle());

            TextView subtitleTextView = (TextView)v.findViewById(R.id.subtitleTextView);
            subtitleTextView.setText(item.getChannel());

            return v;
        }
    }
}
