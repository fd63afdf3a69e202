/*
 * Lists tracks alphabetically with a header row inserted before each letter section, translating
 * between list positions (headers included) and cursor positions (tracks only). A
 * CustomAlphabetIndexer on the SortKeyNoNumbers column is built in the constructor and rebuilt on
 * every swapCursor. getSectionForPosition, getItemPositionForListPosition and
 * getPositionForSection walk its section sizes, and getCount, getItem, getItemId, getItemViewType
 * and getView all go through those translations. Track rows are bound from Path, Title, ArtistName
 * and _id with async artwork, a DSD-format icon and a now-playing highlight, while header rows are
 * disabled.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.BelroVia.DSAsyncImageView.DSAsyncImageView;
import com.Talranor.CyberdriveZeus.CustomAlphabetIndexer;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

public class MusicLibraryAlphabeticTracksCursorAdapter extends CursorAdapter implements SectionIndexer
{
	private Context mContext;
	private final LayoutInflater mInflater;
	private MediaImageCache mImageCache;
	
	private CustomAlphabetIndexer mIndexer;
	
	private OnAccessoryButtonClickListener mAccessoryListener;
	
	/**
	 * ListView needs view types from 0 to TYPE_COUNT - 1 so it recycles header and track cells
	 * separately.
	 */
	private static final int TYPE_NORMAL = 0, TYPE_HEADER = 1, TYPE_COUNT = 2;
	
	public MusicLibraryAlphabeticTracksCursorAdapter(Context context, Cursor c)
	{
		super(context, c, true);
		mContext = context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mImageCache = new MediaImageCache(context);
		
		// With c null, getCursor is null too, so no indexer is built and getCount reports 0 until
		// a cursor is swapped in.
		indexCursor(c);
	}
	
	public void setOnAccessoryButtonCLickListener(OnAccessoryButtonClickListener listener)
	{
		mAccessoryListener = listener;
	}
	
	//build the alphabetic index, falling back to the current cursor when none is given
	private void indexCursor(Cursor cursor)
	{
		if(cursor == null)
		{
			cursor = getCursor();
		}
		if(cursor != null)
		{
			int sortColumnIndex = cursor.getColumnIndex("SortKeyNoNumbers");
			// mCursor is the adapter's current cursor, which already holds the new cursor when
			// this is reached from swapCursor.
			mIndexer = new CustomAlphabetIndexer(mCursor, sortColumnIndex);
		}
		else
		{
			mIndexer = null;
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor)
	{
		// The superclass swap comes first so indexCursor sees the new cursor; notifyDataSetChanged
		// then makes the list pick up the new count with its headers.
		Cursor oldCursor = super.swapCursor(cursor);
		indexCursor(cursor);
	    notifyDataSetChanged();
	    return oldCursor;
	}
	
	//find the section whose header precedes the input position
	@Override
	public int getSectionForPosition(int position)
	{
		if(mIndexer != null)
		{
			// Each pass adds a section's header plus its tracks: with section A of 2 tracks and B
			// of 3, rows are 0 header A, 1-2 A, 3 header B, 4-6 B, so position 4 sees totals 3
			// then 7 and returns section 1.
			int section = 0;
			int totalWidgetItems = 0;
			for(int sectionIndex = 0; sectionIndex < mIndexer.getSections().length; sectionIndex++)
			{
				section++; //add 1 for the header
				
				totalWidgetItems += 1;
				totalWidgetItems += mIndexer.numberOfItemsInSection(sectionIndex);
				
				//if transitioned past the given position, subtract one from the section number, so that it identifies the header preceding the position
				if(totalWidgetItems > position)
				{
					return section - 1;
				}
			}
		}
		// Positions past every section, or a missing indexer, fall back to section 0.
		return 0;
	}
	
	//match position to cursor item index
	private int getItemPositionForListPosition(int listPosition)
	{
		// Subtracts the section + 1 headers up to the position: in the A(2)/B(3) example, list row
		// 4 falls in section 1 and maps to cursor row 4 - 2 = 2, the first B track. Header rows
		// also map to some cursor row, so callers check the view type first, and mIndexer must be
		// non-null here.
		int itemPosition = 0;
		
		int totalWidgetItems = 0;
		for(int section = 0; section < mIndexer.getSections().length; section++)
		{
			totalWidgetItems += 1;
			totalWidgetItems += mIndexer.numberOfItemsInSection(section);
			
			if(totalWidgetItems > listPosition)
			{
				itemPosition = listPosition - (section + 1);
				break;
			}
		}
		
		return itemPosition;
	}
	
	@Override
	public int getCount()
	{
		if(mIndexer != null)
		{
			// An empty cursor shows no headers at all; otherwise one header per section is added,
			// so 5 tracks in 2 sections give 7 rows.
			if(super.getCount() == 0)
			{
				return 0;
			}
			else
			{
				return super.getCount() + mIndexer.getSections().length;
			}
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	public Object getItem(int position)
	{
		// Header rows have no cursor item, so they yield null here and -1 from getItemId.
		return getItemViewType(position) == TYPE_NORMAL ? super.getItem(getItemPositionForListPosition(position)) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return getItemViewType(position) == TYPE_NORMAL ? super.getItemId(getItemPositionForListPosition(position)) : -1;
	}
	
	@Override
	public Object[] getSections()
	{
		return mIndexer != null ? mIndexer.getSections() : null;
	}

	//convert a section index to the list position of its header
	@Override
	public int getPositionForSection(int section)
	{
		// Adding section counts the headers before this one: if the indexer starts section B at
		// cursor row 2, its header sits at list row 3.
		return mIndexer != null ? mIndexer.getPositionForSection(section) + section : 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// A row is a header exactly when it equals the header position of its own section, e.g. 3
		// in the A(2)/B(3) example but not 4.
		return (position == getPositionForSection(getSectionForPosition(position))) ? TYPE_HEADER : TYPE_NORMAL;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Tells the ListView that some rows, the headers, are disabled, so it consults isEnabled
		// per position.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_HEADER;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		
		if(getItemViewType(position) == TYPE_HEADER)
		{
			// Header cells are inflated anew on every call instead of reusing convertView, and
			// labelled with the indexer's section object.
			view = mInflater.inflate(R.layout.cell_header, parent, false);

			TextView textView = (TextView)view.findViewById(R.id.textView);
			textView.setText((String)getSections()[getSectionForPosition(position)]);
		}
		else
		{
			// Track rows pass the mapped cursor position, so super.getView moves the cursor there
			// before newView or bindView; convertView here is a track cell because the list
			// recycles by view type.
			view = super.getView(getItemPositionForListPosition(position), convertView, parent);
		}
		
		return view;
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor)
	{
		DSAsyncImageView imageView = (DSAsyncImageView)view.findViewById(R.id.imageView);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		TextView subtitleTextView = (TextView)view.findViewById(R.id.subtitleTextView);
		TextView secondTextView = (TextView)view.findViewById(R.id.secondTextView);
		final ImageButton accessoryButton = (ImageButton)view.findViewById(R.id.accessoryButton);
		ImageView dsdIconView = (ImageView)view.findViewById(R.id.dsdIconView);
		
		//fetch asynchronously
		String albumPath = cursor.getString(cursor.getColumnIndex("Path"));
		if(albumPath != null)
		{
			// True means the artwork is not ready yet, so the placeholder shows until the async
			// load fills the view.
			boolean requiresFetch = imageView.setAudioFileArtworkPathAsync(albumPath);
			if(requiresFetch)
			{
				imageView.setImageResource(R.drawable.dummyalbumsmall);
			}
			
			//set DSD icon from track path
			if(dsdIconView != null && albumPath.length() > 0)
			{
				// Takes the text after the last dot and lowercases it, so "x.DSF" gives "dsf"; a
				// path with no dot yields the whole path.
				String pathExtension = albumPath.substring(albumPath.lastIndexOf(".") + 1).toLowerCase();
				if(pathExtension.equals("dsd") || pathExtension.equals("dsf") || pathExtension.equals("dff"))
				{
					dsdIconView.setVisibility(View.VISIBLE);
				}
				else
				{
					dsdIconView.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			imageView.setImageResource(R.drawable.dummyalbumsmall);
		}
		
		textView.setText(cursor.getString(cursor.getColumnIndex("Title")));
		
		String artist = cursor.getString(cursor.getColumnIndex("ArtistName"));
		subtitleTextView.setText(artist);
		
		final long trackID = cursor.getLong(cursor.getColumnIndex("_id"));
		// The listener is rebuilt on every bind so a recycled cell reports its current row's track
		// ID; the position argument is passed as 0.
		accessoryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mAccessoryListener != null)
				{
					mAccessoryListener.onAccessoryButtonClick(0, trackID);
				}
			}
		});
		
		ImageView nowPlayingIndicator = (ImageView)view.findViewById(R.id.nowPlayingIndicator);
		// Both branches set the indicator and text colour, since recycled cells keep the previous
		// row's styling.
		if(MediaPlayerService.NP_TrackID == trackID)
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
		// Only inflates; all content is set in bindView, which also runs for recycled cells.
		View view = mInflater.inflate(R.layout.cell_track, parent, false);
		
		return view;
	}
}
