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

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

/*
 * The Adapter that handles a Cursor of artists containing the columns: _id, ArtistName, SongCount, HasArtwork, Path
 */
public class MusicLibraryArtistsCursorAdapter extends CursorAdapter
{
    // Store context
    private Context mContext;
    private final LayoutInflater mInflater;
    private OnAccessoryButtonClickListener mAccessoryListener;

    private MediaImageCache mImageCache;

    /**
     * The cursor may be null. The fragment swaps the real one in once its loader finishes.
     */
    public MusicLibraryArtistsCursorAdapter(Context context, Cursor c)
    {
        // true turns on CursorAdapter's auto-requery when the cursor content changes.
        super(context, c, true);

        // Store context
        mContext = context.getApplicationContext();

        mInflater = LayoutInflater.from(context);

        // Create media image cache
        mImageCache = new MediaImageCache(context);
    }

    /** Sets the click handler. You do not have to specify your Accessory button click handler for this class to work. */
    public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener newVal)
    {
        mAccessoryListener = newVal;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
        // ArtworkBitmap
        int inDatabase = cursor.getInt(cursor.getColumnIndex("HasArtwork"));
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        // Only a value of exactly 1 counts as having artwork. Any other value shows the default
        // image.
        if(inDatabase == 1)
        {
            // The artist has artwork, load it from the cache
            String filePath = cursor.getString(cursor.getColumnIndex("Path"));
            imageView.setImageBitmap(mImageCache.cachedBitmapForPath(filePath));
        }
        else
        {
            // Use the default
            imageView.setImageResource(R.drawable.dummyartistsmall);
        }

        // Artist Name
        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(cursor.getString(cursor.getColumnIndex("ArtistName")));

        // Songs in library
        TextView subtitle = (TextView) v.findViewById(R.id.subtitleTextView);
        int songCount = cursor.getInt(cursor.getColumnIndex("SongCount"));
        // The singular string is used only for a count of exactly 1, so 0 gets the plural.
        subtitle.setText(Integer.toString(songCount) + " " + mContext.getResources().getString(songCount == 1 ? R.string.string_song : R.string.string_songs));

        // Accessory Button (Hide it!)
        ImageButton accessoryButton = (ImageButton) v.findViewById(R.id.accessoryButton);
        // The accessory button is hidden on every row.
        accessoryButton.setVisibility(View.GONE);

        // Get the _id
        long artistId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Is this artist now playing? If so, highlight the text
        ImageView nowPlayingIndicator = (ImageView) v.findViewById(R.id.nowPlayingIndicator);
        // Rows are recycled, so both branches set visibility and colour. Otherwise a reused row
        // would keep the previous artist's highlight.
        if(MediaPlayerService.NP_ArtistID == artistId)
        {
            // Now Playing
            nowPlayingIndicator.setVisibility(View.VISIBLE);

            textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
        }
        else
        {
            // Not now playing!
            nowPlayingIndicator.setVisibility(View.GONE);

            textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false because the ListView adds the row itself.
        View v = mInflater.inflate(R.layout.cell_artist, parent, false);

        return v;
    }
}
