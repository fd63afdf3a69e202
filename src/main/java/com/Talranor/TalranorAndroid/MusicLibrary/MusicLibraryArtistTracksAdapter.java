/*
 * Flattens an artist's album-grouped tracks into one list in which each album contributes a header
 * row followed by one row per track. The constructor starts the albums-tracks query of
 * MusicLibraryArtistTracksUtilities, and its finish handler swaps in the result and refreshes the
 * list. getSectionAndIndexForPosition maps a flat list position to an album section and an index
 * within it, where 0 is the header; getItemId, getView and the activity all rely on that mapping.
 * Header rows show cached artwork, the album name and a song count, and report accessory taps to a
 * registered listener.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Database.MediaImageCache;

import java.util.ArrayList;

public class MusicLibraryArtistTracksAdapter extends BaseAdapter {

	// Our custom data members
	private ArrayList<ArrayList<ContentValues>> mList = new ArrayList<ArrayList<ContentValues>>();
	private MusicLibraryArtistTracksUtilities mUtilities;
	private OnHeaderAccessoryClickListener mHeaderListener = null;
	private OnItemAccessoryClickListener mItemListener = null;

	// Inflater and context for inflating and accessing members later
	private final LayoutInflater mInflater;
	private Context mContext;
	private final MediaImageCache mCache;

	public MusicLibraryArtistTracksAdapter(Context context, long artistID, String where) {
		super();

		mInflater = LayoutInflater.from(context);
		mContext = context.getApplicationContext();
		mCache = new MediaImageCache(mContext);

		mUtilities = new MusicLibraryArtistTracksUtilities(mContext, artistID, where);
		mUtilities.setOnQueryFinishHandler(new MusicLibraryArtistTracksUtilities.OnQueryFinishHandler() {

			@Override
			public void OnPlainTrackQueryFinished(ArrayList<ContentValues> result) {

			}

			@Override
			public void OnAlbumsTracksQueryFinished(ArrayList<ArrayList<ContentValues>> result) {
				setList(result);
				notifyDataSetChanged();
			}
		});
		mUtilities.startAlbumsTracksQuery();
	}

	public int getCount() {
		int totalCount = 0;
		for (ArrayList<ContentValues> albumList : mList) {
			// One extra row per album for its header; for example, albums of 2 and 3 tracks give 3
			// + 4 = 7 rows.
			totalCount += albumList.size() + 1;
		}
		return totalCount;
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * Concatenates the tracks in section order without header rows, so these indices differ from
	 * list positions.
	 */
	public ContentValues[] getRawItems() {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		for (ArrayList<ContentValues> item : mList) {
			list.addAll(item);
		}
		return list.toArray(new ContentValues[0]);
	}

	public long getItemId(int position) {
		int[] sectionAndIndex = getSectionAndIndexForPosition(position);
		long retID;

		// A header row returns the AlbumID of its first track, and a track row returns the TrackID
		// at index - 1; a position outside every section falls back to the position itself.
		if (sectionAndIndex[0] >= 0 && sectionAndIndex[1] >= 0 && mList.get(sectionAndIndex[0]).size() > 0) {
			if (sectionAndIndex[1] == 0)
				retID = mList.get(sectionAndIndex[0]).get(0).getAsLong("AlbumID");
			else
				retID = mList.get(sectionAndIndex[0]).get(sectionAndIndex[1] - 1).getAsLong("TrackID");
		} else
			retID = position;

		return retID;
	}

	/**
	 * convertView is not reused: header and track rows use different layouts, so every call
	 * inflates a fresh view of the needed kind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = null;

		int[] sectionAndIndex = getSectionAndIndexForPosition(position);
		if (sectionAndIndex[0] >= 0 && sectionAndIndex[1] >= 0 && mList.get(sectionAndIndex[0]).size() > 0) {
			if (sectionAndIndex[1] == 0) {
				retView = mInflater.inflate(R.layout.cell_artist, parent, false);
				bindHeaderView(retView, sectionAndIndex[0], mList.get(sectionAndIndex[0]));
			} else {
				int realPos = sectionAndIndex[1] - 1;
				retView = mInflater.inflate(R.layout.cell_track, parent, false);
				bindView(retView, sectionAndIndex[0], realPos, mList.get(sectionAndIndex[0]).get(realPos));
			}
		}

		return retView;
	}

	/**
	 * Returns {section, index}, with index 0 for the header and k for the k-th track, or {-1, -1}
	 * when the position lies past the end. Example with sections of 2 and 3 tracks and position 4:
	 * section 0 spans 3 rows and 0 + 3 > 4 fails, so positionHeader becomes 3; section 1 spans 4
	 * rows and 3 + 4 > 4 holds, giving {1, 1}, the first track of the second album.
	 */
	public int[] getSectionAndIndexForPosition(int position) {
		int[] retArray = new int[]{-1, -1};
		int positionHeader = 0;
		int positionSection = 0;

		// Each section occupies one header row plus one row per item
		for (int section = 0; section < mList.size(); section++) {
			int itemAmount = mList.get(section).size() + 1;
			if (positionHeader + itemAmount > position) {
				retArray[positionSection++] = section;
				retArray[positionSection] = position - positionHeader;
				break;
			} else {
				positionHeader += itemAmount;
			}
		}
		return retArray;
	}

	private void bindHeaderView(View view, int section, ArrayList<ContentValues> cvArray) {
		// Bind all available values from the ContentValues to the view
		final ContentValues cv = cvArray.get(0);
		final int count = cvArray.size();
		final int fSection = section;
		ImageView artworkImageView = (ImageView) view.findViewById(R.id.imageView);
		TextView titleTextView = (TextView) view.findViewById(R.id.textView);
		TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
		ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);

		// Only an already cached bitmap is used; otherwise the placeholder album image is shown
		// and no load is started here.
		Bitmap bitmap = mCache.cachedBitmapForPath(cv.getAsString("Path"));
		if (bitmap != null)
			artworkImageView.setImageBitmap(bitmap);
		else
			artworkImageView.setImageResource(R.drawable.dummyalbumsmall);

		titleTextView.setText(cv.getAsString("AlbumName"));
		subtitleTextView.setText(new StringBuilder().append(Integer.toString(count)).append(" ").append(mContext.getResources().getString((count == 1) ? R.string.string_song : R.string.string_songs)).toString());

		// The album ID and section are captured as finals so the click listener can report which
		// album's accessory was tapped.
		final long fID = cv.getAsLong("AlbumID");
		accessoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mHeaderListener != null) {
					mHeaderListener.onHeaderAccessoryButtonClick(fSection, fID);
				}
			}
		});
	}

	private void bindView(View view, int section, int position, ContentValues cv) {
		// Bind all available values from the ContentValues to the view
		TextView titleTextView = (TextView) view.findViewById(R.id.textView);
		TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
		ImageButton accessoryButton = (ImageButton) view.findViewById(R.id.accessoryButton);

		cv.getAsString("TrackNumber");
		titleTextView.setText(cv.getAsString("Title"));
		long duration = cv.getAsLong("Duration");
		// Duration is split into minutes and zero-padded seconds; for example, 185 becomes "3:05".
		subtitleTextView.setText(String.format("%d:%02d", (duration / 60), (duration % 60)));
		accessoryButton.setVisibility(View.GONE);
	}

	/**
	 * Returns the adapter's own list object, not a copy.
	 */
	public ArrayList<ArrayList<ContentValues>> getList() {
		return mList;
	}

	/**
	 * Replaces the data wholesale; the caller must call notifyDataSetChanged afterwards, as the
	 * query handler does.
	 */
	private void setList(ArrayList<ArrayList<ContentValues>> list) {
		mList = list;
	}

	/**
	 * Here position is an index into the section's track list with no header offset, unlike the
	 * index from getSectionAndIndexForPosition.
	 */
	public ContentValues getItem(int section, int position) {
		return mList.get(section).get(position);
	}

	public static interface OnHeaderAccessoryClickListener {
		void onHeaderAccessoryButtonClick(int section, long albumID);
	}

	public void setOnHeaderAccessoryClickListener(OnHeaderAccessoryClickListener listener) {
		mHeaderListener = listener;
	}

	public static interface OnItemAccessoryClickListener {
		void onAccessoryButtonClick(int section, int position, long trackID);
	}

	public void setOnItemAccessoryClickListener(OnItemAccessoryClickListener listener) {
		mItemListener = listener;
	}
}
