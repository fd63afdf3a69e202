/*
 * Binds playlist rows from a database cursor into list cells. Each row's PlaylistName, SongCount
 * and _id columns fill the title, the "N song(s)" subtitle and the accessory button's payload.
 * Rows whose _id equals the media player's NP_ListID get an indicator and a highlight color.
 * Accessory clicks go to one optional listener, with the row's position and id. The listener is
 * read at click time, so it can be set after rows are bound.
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

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

public class MusicLibraryPlaylistsCursorAdapter extends CursorAdapter
{
	private final LayoutInflater mInflater;
	private OnAccessoryButtonClickListener mAccessoryListener;

	// Constructor.
	public MusicLibraryPlaylistsCursorAdapter(Context context, Cursor c)
	{
		// The true flag makes CursorAdapter requery the cursor automatically whenever its content
		// changes.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
	}

	// Sets the OnAccessoryButtonClickListener.
	public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener)
	{
		mAccessoryListener = listener;
	}

	// Implements CursorAdapter.bindView().
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageResource(R.drawable.ic_playlist);

		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(cursor.getString(cursor.getColumnIndex("PlaylistName")));

		TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
		int nSongs = cursor.getInt(cursor.getColumnIndex("SongCount"));
		// The singular string is used only for exactly one song: 1 gives "1" plus string_song,
		// while 0 or 3 use string_songs.
		subtitleTextView.setText(new StringBuilder(Integer.toString(nSongs)).append(" ").append(mContext.getResources().getString((nSongs == 1) ? R.string.string_song : R.string.string_songs)).toString());

		ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);
		// The id and position are copied into finals at bind time, because the cursor moves on to
		// other rows after this returns. A recycled view gets a fresh click listener on each bind,
		// which replaces the old one.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final int position = cursor.getPosition();
		accessoryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mAccessoryListener != null)
					mAccessoryListener.onAccessoryButtonClick(position, id);
			}
		});

		// Check if we need to highlight the cell.
		ImageView nowPlayingIndicator = (ImageView) view.findViewById(R.id.nowPlayingIndicator);
		// Both branches set the visibility and the color, because a recycled cell still keeps the
		// state of the last row bound to it.
		if (MediaPlayerService.NP_ListID == id)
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

	// Implements CursorAdapter.newView().
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// bindView needs this layout to contain imageView, textView, subtitleTextView,
		// accessoryButton and nowPlayingIndicator.
		return mInflater.inflate(R.layout.cell_artist, parent, false);
	}

}
