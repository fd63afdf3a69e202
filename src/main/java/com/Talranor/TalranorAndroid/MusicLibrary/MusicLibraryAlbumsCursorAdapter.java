/*
 * Binds album rows from a cursor into grid cells, each with cover art, album name, a song-count
 * subtitle and a now-playing marker. newView only inflates gridcell_album, and bindView fills it
 * from the _id, HasArtwork, Path, AlbumName and SongCount columns, so any cursor given to this
 * adapter must supply them. The marker compares each row's ID with MediaPlayerService.NP_AlbumID
 * at bind time, so a change of playing album shows only once rows are bound again.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

public class MusicLibraryAlbumsCursorAdapter extends CursorAdapter
{
	private Context mContext;
	private final LayoutInflater mInflater;
	private MediaImageCache mImageCache;
	
	private OnAccessoryButtonClickListener mAccessoryListener;
	
	public MusicLibraryAlbumsCursorAdapter(Context context, Cursor c)
	{
		// Passing true for autoRequery makes the adapter observe the cursor for content changes.
		super(context, c, true);
		// Resource strings and colours in bindView are read through the application context.
		mContext = context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mImageCache = new MediaImageCache(context);
	}
	
	public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener)
	{
		mAccessoryListener = listener;
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor)
	{
		final long albumID = cursor.getLong(cursor.getColumnIndex("_id"));
		int hasArtwork = cursor.getInt(cursor.getColumnIndex("HasArtwork"));
		
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		// Only rows flagged 1 look up the cached bitmap by Path; any other value shows the
		// placeholder.
		if(hasArtwork == 1)
		{
			String albumPath = cursor.getString(cursor.getColumnIndex("Path"));
			imageView.setImageBitmap(mImageCache.cachedBitmapForPath(albumPath));
		}
		else
		{
			imageView.setImageResource(R.drawable.dummyalbumsmall);
		}
		
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(cursor.getString(cursor.getColumnIndex("AlbumName")));
		
		TextView subtitleTextView = (TextView)view.findViewById(R.id.subtitleTextView);
		
		int songCount = cursor.getInt(cursor.getColumnIndex("SongCount"));
		// Zero songs hides the subtitle; one takes the singular string, and 3 shows "3 " plus
		// string_songs.
		if(songCount == 0)
		{
			subtitleTextView.setVisibility(View.GONE);
		}
		else
		{
			subtitleTextView.setVisibility(View.VISIBLE);
			
			String numberOfSongsString = Integer.toString(songCount) + " ";
			if(songCount == 1)
			{
				numberOfSongsString += mContext.getResources().getString(R.string.string_song);
			}
			else
			{
				numberOfSongsString += mContext.getResources().getString(R.string.string_songs);
			}
			subtitleTextView.setText(numberOfSongsString);
		}
		
		ImageView nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
		// Both branches set the indicator and the title colour, because a recycled cell may still
		// carry the previous row's highlight.
		if(MediaPlayerService.NP_AlbumID == albumID)
		{
			nowPlayingIndicator.setVisibility(View.VISIBLE);
			textView.setTextColor(mContext.getResources().getColor(R.color.color_text_highlight));
		}
		else
		{
			nowPlayingIndicator.setVisibility(View.GONE);
			textView.setTextColor(mContext.getResources().getColor(R.color.color_text));
		}
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = mInflater.inflate(R.layout.gridcell_album, parent, false);
		
		return view;
	}
}
