/*
 * Shows a fixed list of tracks passed in as ContentValues, under a header with a title and a song
 * count. Tapping a row replaces the player's queue with every listed track's path, starts at the
 * tapped one and opens the now-playing screen. Each row's accessory button opens the track options
 * dialog for that track. Rows are highlighted by comparing their TrackID with the static
 * MediaPlayerService.NP_TrackID at bind time, so the list is rebound on start and whenever the
 * player changes song.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.TalranorAndroidBaseSupportFragment;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.NowPlayingActivity;
import com.Talranor.TalranorAndroid.MusicLibrary.CommonMenu.MusicLibraryTrackOptionsDialogFragment;

import java.util.ArrayList;

public class MusicLibraryTracklistFragment extends TalranorAndroidBaseSupportFragment implements AdapterView.OnItemClickListener {
    /**
     * Argument keys the creator must fill; onCreate reads the track list and the header title from
     * them.
     */
    public static final String EXTRA_TRACK_CONTENT_VALUES = "EXTRA_TRACK_CONTENT_VALUES";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    private ArrayList<ContentValues> mTracks;
    private String mTitle;
    private TracklistAdapter mAdapter;

    /**
     * Assigned in onCreateView and used by bindHeader, so they are null until the view exists.
     */
    ListView mListView;
    ImageButton mBackButton;
    TextView mTitleView;
    TextView mSubtitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracks = getArguments().getParcelableArrayList(EXTRA_TRACK_CONTENT_VALUES);
        mTitle = getArguments().getString(EXTRA_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_library_tracklist, container, false);

        mAdapter = new TracklistAdapter(getActivity());

        mListView = (ListView)rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        mBackButton = (ImageButton)rootView.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nss_popFragment();
            }
        });

        mTitleView = (TextView)rootView.findViewById(R.id.textView);
        mSubtitleView = (TextView)rootView.findViewById(R.id.subtitleTextView);

        // Must run after the title and subtitle views are found above, since it writes into them.
        bindHeader();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The highlight is computed only when a row is bound, so rebinding on start picks up a
        // song change that happened while the fragment was stopped.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPlayerChangedSong() {
        super.onMediaPlayerChangedSong();
        mAdapter.notifyDataSetChanged();
    }

    private void bindHeader() {
        long songCount = mTracks.size();
        mTitleView.setText(mTitle);
        // For example, 1 track gives "1 " plus the singular word, and 12 tracks give "12 " plus
        // the plural word.
        mSubtitleView.setText(Long.toString(songCount) + " " + (songCount == 1 ? getResources().getString(R.string.string_song) : getResources().getString(R.string.string_songs)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> paths = new ArrayList<String>();
        int playbackPosition = -1;

        for (ContentValues cv : mTracks) {
            paths.add(cv.getAsString("Path"));
            if (playbackPosition == -1 && cv.getAsLong("TrackID") == id)
                playbackPosition = paths.size() - 1;
        }

        // An empty track list starts neither the service nor the now-playing screen.
        if (paths.size() > 0) {
            Intent mpIntent = MediaPlayerService.getReplacePlayQueueIntent(getActivity(), paths.toArray(new String[0]));
            mpIntent.putExtra(MediaPlayerService.EXTRA_PLAYBACK_POSITION, playbackPosition);
            getActivity().startService(mpIntent);

            Intent nowPlayingIntent = new Intent(getActivity(), NowPlayingActivity.class);
            startActivity(nowPlayingIntent);
        }
    }

    /**
     * Reads the fragment's mTracks directly, so rows follow that list's order and size.
     */
    private class TracklistAdapter extends BaseAdapter {
        private Context mContext;
        private final MediaImageCache mCache;
        private final LayoutInflater mInflater;

        public TracklistAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context.getApplicationContext();
            mCache = new MediaImageCache(mContext);
        }

        @Override
        public int getCount() {
            return mTracks.size();
        }

        @Override
        public Object getItem(int position) {
            return mTracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            ContentValues cv = mTracks.get(position);
            // A track without a TrackID gets id 0, and that 0 is what onItemClick then matches
            // against.
            return cv.containsKey("TrackID") ? cv.getAsLong("TrackID") : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = mInflater.inflate(R.layout.cell_track, parent, false);

            ContentValues track = mTracks.get(position);

            DSAsyncImageView imageView = (DSAsyncImageView)view.findViewById(R.id.imageView);
            TextView textView = (TextView)view.findViewById(R.id.textView);
            TextView subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
            TextView secondTextView = (TextView)view.findViewById(R.id.secondTextView);
            ImageButton accessoryButton = (ImageButton)view.findViewById(R.id.accessoryButton);
            ImageView dsdIconView = (ImageView)view.findViewById(R.id.dsdIconView);

            // The icon is hidden first so a recycled row does not keep it from an earlier track.
            if (dsdIconView != null)
                dsdIconView.setVisibility(View.GONE);
            String path = track.getAsString("Path");
            if (path != null) {
                // When the asynchronous artwork call returns true, the placeholder is shown in the
                // meantime.
                if (imageView.setAudioFileArtworkPathAsync(path))
                    imageView.setImageResource(R.drawable.dummyalbumsmall);
                if (dsdIconView != null && path.length() > 0) {
                    // The extension is the text after the last dot, lowercased, so "/m/a.DSF"
                    // gives "dsf". A path without a dot gives the whole lowercased path, which
                    // matches none of the three.
                    String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                    if (extension.equals("dsd") || extension.equals("dsf") || extension.equals("dff"))
                        dsdIconView.setVisibility(View.VISIBLE);
                    else
                        dsdIconView.setVisibility(View.GONE);
                }
            }
            else
                imageView.setImageResource(R.drawable.dummyalbumsmall);
            textView.setText(track.getAsString("Title"));

            String artist = (track.getAsString("ArtistName"));
            subtitleView.setText(artist);

            // The listener is replaced on every bind, so a recycled row always opens options for
            // the track it now shows.
            final long fId = track.getAsLong("TrackID");

            accessoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the options dialog for this track alone, as a one-element ID array.
                    DialogFragment optionsDialog = MusicLibraryTrackOptionsDialogFragment.newInstance(new long[] {fId}, 0, 0, 0);
                    optionsDialog.show(getFragmentManager(), "OptionsDialog");
                }
            });

            ImageView nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
            // The color is set in both branches because recycled rows may carry the other color.
            if (MediaPlayerService.NP_TrackID == fId) {
                nowPlayingIndicator.setVisibility(View.VISIBLE);
                textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
            } else {
                nowPlayingIndicator.setVisibility(View.GONE);
                textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
            }

            return view;
        }
    }
}
