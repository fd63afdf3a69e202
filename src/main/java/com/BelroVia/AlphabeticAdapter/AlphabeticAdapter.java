/*
 * Wraps a ListAdapter and shows its items under one header row per initial letter, for a ListView
 * with grouped rows and a fast-scroll index. sort reads each item's text (the item itself if it is
 * a String, otherwise the result of a reflected method), reduces it to an upper-case initial or
 * "#", and records each new initial with the index where it first appears. An observer on the
 * wrapped adapter re-runs sort on every change. Every row lookup then converts between list
 * positions, which count the headers, and wrapped positions using those offsets. A section's items
 * are counted as the run up to the next offset, so the wrapped items must already be ordered by
 * initial.
 */
package com.BelroVia.AlphabeticAdapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;

public class AlphabeticAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private ListAdapter mAdapter;
	private LayoutInflater mInflater;
	private int mHeaderLayoutId;
	private int mHeaderTextViewId;
	/**
	 * When true, accented initials fold to their base letter, so "É" files under "E".
	 */
	private boolean mDiacriticInsensitive = true;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;
	/**
	 * Optional getter invoked on each non-String item with mMethodArgs to obtain its text; its
	 * result is cast to String.
	 */
	private Method mMethod = null;
	private Object[] mMethodArgs = null;
	private MyDataSetObserver mObserver = new MyDataSetObserver();

	/**
	 * Section labels in order of first appearance, without duplicates; index-aligned with
	 * mSectionOffsets.
	 */
	ArrayList<String> mSections = new ArrayList<String>();
	/**
	 * For each section, the wrapped-adapter index of its first item; increasing, because sort
	 * appends i as it scans.
	 */
	ArrayList<Integer> mSectionOffsets = new ArrayList<Integer>();
	
	public AlphabeticAdapter(Context ctx,
			ListAdapter adapter,
			int headerLayoutId,
			int headerTextViewId) {
		
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		mAdapter = adapter;
		// Registered before sort so later changes in the wrapped adapter rebuild the sections.
		mAdapter.registerDataSetObserver(mObserver);
		mHeaderLayoutId = headerLayoutId;
		mHeaderTextViewId = headerTextViewId;
		
		sort();
	}
	
	public AlphabeticAdapter(Context ctx,
			ListAdapter adapter,
			int headerLayoutId,
			int headerTextViewId,
			Method method,
			Object[] methodArgs) {
		
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		mHeaderLayoutId = headerLayoutId;
		mHeaderTextViewId = headerTextViewId;
		mMethod = method;
		mMethodArgs = methodArgs;
		
		sort();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Detaches the observer so the wrapped adapter stops calling sort on this instance.
		mAdapter.unregisterDataSetObserver(mObserver);
		super.finalize();
	}
	
	public void setDiacriticInsensitive(boolean diacriticInsensitive) {
		mDiacriticInsensitive = diacriticInsensitive;
		// Existing initials may now map to different sections, so the offsets are rebuilt.
		sort();
	}
	
	/**
	 * String items are used as they are; other items go through mMethod. A failed invocation, or a
	 * non-string item with no method, gives null, which sort files under "#".
	 */
	private String getStringForOriginalPosition(int originalPosition) {
		String asString = null;
		Object item = mAdapter.getItem(originalPosition);

		if (item instanceof String) {
			asString = (String)item;
		} else if (mMethod != null) {
			try {
				// A non-String result fails the cast and lands in the catch, leaving null.
				asString = (String)mMethod.invoke(item, mMethodArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return asString;
	}
	
	private int numberOfItemsInSection(int section) {
	
		// The last section has no next offset, so it runs to the end of the wrapped adapter.
		if (section < mSectionOffsets.size() - 1)
			return mSectionOffsets.get(section + 1) - mSectionOffsets.get(section);
		else
			return mAdapter.getCount() - mSectionOffsets.get(section);

	}
	
	/**
	 * Adds one header plus the items of each section to rowNumber; the first section whose total
	 * passes listPosition holds it, and subtracting its header and the earlier ones gives the
	 * wrapped index. With sections of 2 and 3 items, position 4 gives totals 3 then 7, so 4 - 2 =
	 * 2.
	 */
	private int getOriginalPositionForPosition(int listPosition) {

		int originalPosition = 0;
		int rowNumber = 0;
		int sectionNumber = 0;
		
		for (sectionNumber=0; sectionNumber< mSections.size(); sectionNumber++) {
			
			++rowNumber;
			rowNumber += numberOfItemsInSection(sectionNumber);
			if (rowNumber > listPosition) {
				originalPosition = listPosition - ++sectionNumber;
				break;
			}
			
		}

		return originalPosition;
		
	}
	
	/**
	 * Adds to originalPosition the number of sections starting at or before it, which is the
	 * number of headers above it. With offsets [0, 2], index 2 passes both, giving 4; index 1
	 * stops at section 1, giving 2.
	 */
	private int getPositionForOriginalPosition(int originalPosition) {

		int position = originalPosition+mSectionOffsets.size();
		int sectionNumber = 0;

		for (sectionNumber=0; sectionNumber<mSections.size(); sectionNumber++) {

			if (mSectionOffsets.get(sectionNumber) > originalPosition) {
				position = originalPosition + sectionNumber;
				break;
			}
		}
		
		return position;
	}

	public void sort() {

		mSections.clear();
		mSectionOffsets.clear();
		
		for (int i=0; i<mAdapter.getCount(); i++) {
			
			String asString = getStringForOriginalPosition(i);
			// A null or empty string yields "#", so charAt(0) below always has a character.
			String initialChar = (asString == null || asString.isEmpty()) ? "#" : asString.substring(0,1).toUpperCase();
			
			boolean isLetter = Character.isLetter(initialChar.charAt(0));
			
			if (isLetter) {
				if (mDiacriticInsensitive) {
		            initialChar = Normalizer.normalize(initialChar, Normalizer.Form.NFD);
		            // NFD splits "É" into "E" plus a combining accent, which this pattern removes.
		            initialChar = initialChar.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				}
			} else {
				initialChar = "#";
			}
			
			// Only the first item with a given initial starts a section; later matches add
			// nothing.
			if (!mSections.contains(initialChar)) {
				mSections.add(initialChar);
				mSectionOffsets.add(i);
			}
		}
		
		// Makes the ListView re-read counts and rows after the headers changed.
		notifyDataSetChanged();
	}
	
	private class MyDataSetObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {
			sort();
		}
	}
	
	@Override
	public int getCount() {
		// One extra row per section header.
		return mSections.size() + mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		
		if (getItemViewType(position) != TYPE_HEADER)
			return mAdapter.getItem(getOriginalPositionForPosition(position));
		
		return null;
	}

	@Override
	public long getItemId(int position) {

		if (getItemViewType(position) != TYPE_HEADER)
			return mAdapter.getItemId(getOriginalPositionForPosition(position));
		
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		
		if (getItemViewType(position) != TYPE_HEADER)
			view = mAdapter.getView(getOriginalPositionForPosition(position), convertView, parent);
		else {
			// With two view types the ListView recycles per type, so a non-null convertView here
			// is an earlier header view.
			if (view == null)
				view = mInflater.inflate(mHeaderLayoutId, parent, false);
			TextView textView = (TextView)view.findViewById(mHeaderTextViewId);
			textView.setText((String)getSections()[getSectionForPosition(position)]);
		}
		
		return view;
	}

	@Override
	public int getPositionForSection(int section) {
		int adjSection = section;

		// Indexers may ask for a section past the end; it is clamped to the last one.
		if (adjSection >= mSectionOffsets.size()) {
			adjSection = mSectionOffsets.size() - 1;
		}

		// One less than the position of the section's first item is its header. With offsets [0,
		// 2], section 1 maps index 2 to 4, so its header is row 3.
		return getPositionForOriginalPosition(mSectionOffsets.get(adjSection))-1;
	}

	@Override
	public int getSectionForPosition(int position) {
		
		int i;
		
		// Section i's header row sits at mSectionOffsets.get(i) + i, so the first header beyond
		// the position is that of the next section.
		for (i=0; i<mSectionOffsets.size(); i++) {
			if (position < mSectionOffsets.get(i) + i)
				return i - 1;
		}
		
		// Positions at or after the last header belong to the last section.
		return mSectionOffsets.size()-1;
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray(new String[0]);
	}
	
	@Override
	public int getItemViewType(int position) {
		
		int section = getSectionForPosition(position);
		int beginningOfSection = getPositionForSection(section);

		// Only the row exactly at its section's header position is a header.
		if (position == beginningOfSection) {
			return TYPE_HEADER;
		}
		
		return TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

}
