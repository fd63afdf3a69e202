package com.Talranor.CyberdriveZeus;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Splits a cursor sorted by one column into sections by the column's first letter; values that
 * do not start with a letter fall under "#". Sections are the runs of equal letters, in cursor
 * order.
 */
public class CustomAlphabetIndexer {
    private final String[] mSections;
    private final int[] mStarts;
    private final int mCount;

    public CustomAlphabetIndexer(Cursor cursor, int column) {
        ArrayList<String> sections = new ArrayList<String>();
        ArrayList<Integer> starts = new ArrayList<Integer>();
        mCount = cursor != null ? cursor.getCount() : 0;

        if (cursor != null && column >= 0) {
            int savedPosition = cursor.getPosition();
            for (int row = 0; cursor.moveToPosition(row); row++) {
                String section = sectionOf(cursor.getString(column));
                if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section)) {
                    sections.add(section);
                    starts.add(row);
                }
            }
            cursor.moveToPosition(savedPosition);
        }

        mSections = sections.toArray(new String[0]);
        mStarts = new int[starts.size()];
        for (int i = 0; i < mStarts.length; i++)
            mStarts[i] = starts.get(i);
    }

    private static String sectionOf(String value) {
        if (value == null || value.length() == 0 || !Character.isLetter(value.charAt(0)))
            return "#";
        return value.substring(0, 1).toUpperCase();
    }

    public Object[] getSections() {
        return mSections;
    }

    /** The cursor row where a section starts; past the last section, the row count. */
    public int getPositionForSection(int section) {
        if (section < 0)
            return 0;
        return section < mStarts.length ? mStarts[section] : mCount;
    }

    public int numberOfItemsInSection(int section) {
        if (section < 0 || section >= mStarts.length)
            return 0;
        return getPositionForSection(section + 1) - mStarts[section];
    }
}
