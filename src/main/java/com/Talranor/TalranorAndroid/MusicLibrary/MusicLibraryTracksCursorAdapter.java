/*
 * Binds rows of a track cursor that has Path, Title, ArtistName and _id columns into the track
 * cell layout. Each row shows artwork fetched by path, a DSD badge chosen by file extension, the
 * title and the artist. The now-playing highlight comes from comparing the path with the static
 * MediaPlayerService.NP_Path. Accessory taps are passed to an optional listener along with the
 * row's cursor position and _id.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

public class MusicLibraryTracksCursorAdapter extends CursorAdapter {
    private Context mContext;
    private MediaImageCache mImageCache;
    private final LayoutInflater mInflater;
    private OnAccessoryButtonClickListener mAccessoryListener;

    public MusicLibraryTracksCursorAdapter(Context context, Cursor c) {
        // The true flag turns on CursorAdapter's auto-requery when the cursor's content changes.
        super(context, c, true);

        mContext = context.getApplicationContext();
        mInflater = LayoutInflater.from(context);
        mImageCache = new MediaImageCache(context);
    }

    /**
     * Until a listener is set, accessory taps do nothing, as the check in bindView shows.
     */
    public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener) {
        mAccessoryListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DSAsyncImageView imageView = (DSAsyncImageView)view.findViewById(R.id.imageView);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        TextView subtitleView = (TextView)view.findViewById(R.id.subtitleTextView);
        ImageButton accessoryButton = (ImageButton)view.findViewById(R.id.accessoryButton);
        ImageView dsdIconView = (ImageView)view.findViewById(R.id.dsdIconView);

        // The placeholder is set first so a recycled row never shows the previous track's art,
        // including rows whose path is null.
        imageView.setImageResource(R.drawable.dummyalbumsmall);
        if (dsdIconView != null)
            dsdIconView.setVisibility(View.GONE);

        String path = cursor.getString(cursor.getColumnIndex("Path"));
        if (path != null) {
            if (imageView.setAudioFileArtworkPathAsync(path))
                imageView.setImageResource(R.drawable.dummyalbumsmall);
            // The DSD icon shows only for a non-empty path with a DSD extension.
            if (dsdIconView != null && path.length() > 0) {
                // The extension is the text after the last dot, lowercased: "song.DFF" gives
                // "dff". With no dot, the whole path is compared and does not match.
                String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                if (extension.equals("dsd") || extension.equals("dsf") || extension.equals("dff"))
                    dsdIconView.setVisibility(View.VISIBLE);
                else
                    dsdIconView.setVisibility(View.GONE);
            }
        }
        textView.setText(cursor.getString(cursor.getColumnIndex("Title")));

        String artist = (cursor.getString(cursor.getColumnIndex("ArtistName")));
        subtitleView.setText(artist);

        // Position and _id are captured now because the cursor moves on to other rows after this
        // bind.
        final int fPosition = cursor.getPosition();
        final long fId = cursor.getLong(cursor.getColumnIndex("_id"));

        accessoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccessoryListener != null)
                    mAccessoryListener.onAccessoryButtonClick(fPosition, fId);
            }
        });

        ImageView nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
        // The null check on NP_Path means no row is highlighted when nothing is playing, and a row
        // with a null path is never highlighted.
        if (MediaPlayerService.NP_Path != null && MediaPlayerService.NP_Path.equals(path)) {
            nowPlayingIndicator.setVisibility(View.VISIBLE);
            textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
        } else {
            nowPlayingIndicator.setVisibility(View.GONE);
            textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflates the cell; CursorAdapter calls bindView afterwards to fill it.
        View view = mInflater.inflate(R.layout.cell_track, parent, false);
        return view;
    }
}
