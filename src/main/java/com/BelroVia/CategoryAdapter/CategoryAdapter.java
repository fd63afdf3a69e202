/*
 * Flattens a subclass's sections and items into one ListView row list, with a header row before
 * each section, and lets items be moved by platform drag and drop. getView,
 * getIndexPathFromPosition and getRowForSectionAndPosition all treat section s as one header
 * followed by getNumberOfItemsInSection(s) item rows. Once enableDragAndDropForListView has set a
 * ListView, each item view gets a long-press listener that starts a drag when
 * canDragViewForSectionAndPosition allows, and a touch listener that highlights the row and
 * reports taps. The list's drag listener highlights the row under the pointer, scrolls near the
 * edges and, on drop, converts the source and target rows to section and item indexes for
 * didDragAndDropView.
 */
package com.BelroVia.CategoryAdapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Talranor.CyberdriveZeus.R;

public abstract class CategoryAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Set by enableDragAndDropForListView; item listeners are attached only while it is non-null.
	 */
	private ListView dragListView;
	/**
	 * List row where the current drag began, set on long press and read on drop.
	 */
	int dragFromPos;
	/**
	 * List row of the last successful drop.
	 */
	int dragToPos;
	
	public CategoryAdapter(Context c) {
		mContext = c;
	}
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * Needs dragListView set, since the row is looked up there. The plain-text clip matches the
	 * only type ACTION_DRAG_STARTED accepts.
	 */
	public void startDragSessionForCell(View cell) {
		dragFromPos = dragListView.getPositionForView(cell);
		ClipData data = ClipData.newPlainText("Drag", "Source");
	    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(cell);
	    cell.startDrag(data, shadowBuilder, null, 0);
	}
	
	public abstract int getNumberOfSections();
	public abstract int getNumberOfItemsInSection(int section);
	public abstract View getHeaderInSection(LayoutInflater inflater, int section);
	public abstract View getViewForSectionAndPosition(LayoutInflater inflater, int section, int position);
	public abstract boolean canDragViewForSectionAndPosition(int section, int position);
	public abstract void didDragAndDropView(int fromSection, int fromPosition, int toSection, int toPosition);
	public abstract void didClickViewForSectionAndPosition(int section, int position, View view);
	
	@Override
	public int getCount() {
		
		int count = 0;

		int sections = getNumberOfSections();
		// Each section adds one header row to its items, so sections of 2 and 3 items give 2 + 5 =
		// 7 rows.
		count += sections;
		
		for (int i=0; i<sections; i++) {
			
			int positions = getNumberOfItemsInSection(i);
			count += positions;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * getItem has no objects to return, so the row index serves as the id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is requested from the subclass on each call; convertView is not used.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int pos = 0;
		int sum = 0;
		int sections = getNumberOfSections();
		
		// pos is the row of section sum's header; each pass returns that header, returns one of
		// the section's items, or skips past the header and its items. With sections of 2 and 3
		// items, row 4 moves pos to 3 and yields item 4 - 3 - 1 = 0 of section 1.
		while (pos <= position) {
			
			if (pos == position)
				return getHeaderInSection(inflater, sum);
			
			int items = getNumberOfItemsInSection(sum);
			
			// Rows pos+1 through pos+items belong to this section.
			if (pos + items >= position) {
				
				final View view = getViewForSectionAndPosition(inflater, sum, position - pos - 1);
				
				if (dragListView != null) {
					view.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							dragFromPos = dragListView.getPositionForView(v);
							
							int[] indexPath = getIndexPathFromPosition(dragFromPos);
							boolean canDrag = canDragViewForSectionAndPosition(indexPath[0], indexPath[1]);
							
							if (canDrag)
								startDragSessionForCell(v);
							
							// Returning false leaves the long click unconsumed.
							return false;
						}
					});

					view.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							int action = event.getAction();
							
							if (action == MotionEvent.ACTION_DOWN) {
								// Highlights the row while it is pressed.
								v.setBackgroundColor(Color.parseColor("#33b5e5"));
								return false;
							} else if (action == MotionEvent.ACTION_CANCEL) {
								// Clears the highlight when the gesture is cancelled, such as when
								// the list takes over to scroll.
								v.setBackgroundDrawable(null);
								return false;
							} else if (action == MotionEvent.ACTION_UP) {
								v.setBackgroundDrawable(null);
								int[] indexPath = getIndexPathFromPosition(dragListView.getPositionForView(v));
								
								// Header rows map to item -1 and are not reported.
								if (indexPath[1] != -1)
									didClickViewForSectionAndPosition(indexPath[0], indexPath[1], view);
								
								return true;
							}

							return false;
						}
					});
				}
				return view;
			} else {
				pos += items+1;
				sum++;

				if (sum > sections)
					break;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns {section, item}, with item -1 for a header row, using the same walk as getView; {0,
	 * -1} stays if the walk ends without a match.
	 */
	public int[] getIndexPathFromPosition(int position) {

		int[] returnValue = new int[2];

		returnValue[0] = 0;
		returnValue[1] = -1;
		
		int pos = 0;
		int sum = 0;
		int sections = getNumberOfSections();
		
		while (pos <= position) {

			if (pos == position) {
				returnValue[0] = sum;
				break;
			}
			
			int items = getNumberOfItemsInSection(sum);
			
			if (pos + items >= position) {
				returnValue[0] = sum;
				returnValue[1] = position - pos - 1;
				break;
			}
			
			pos += items+1;
			sum++;

			if (sum > sections)
				break;
		}
		
		return returnValue;
	}
	
	/**
	 * Inverse of getIndexPathFromPosition for item rows: one header and the items of each earlier
	 * section, then this section's header. Section 1, item 0 after a 2-item section gives 1 + 3 +
	 * 0 = 4.
	 */
	public int getRowForSectionAndPosition(int section, int position) {
		
		int row = 1;
		
		for (int i=0; i<section; i++) {
			
			int numberOfRowsInSection = getNumberOfItemsInSection(i);
			row += numberOfRowsInSection + 1;
		}
		row += position;
		
		return row;
	}
	
	public void enableDragAndDropForListView(ListView listView) {
		dragListView = listView;
		
		if (dragListView != null) {
			dragListView.setOnDragListener(new View.OnDragListener() {
				
				@Override
				public boolean onDrag(View v, DragEvent event) {
					
					int action = event.getAction();
					// Only visible rows are children, so row i is child i - first.
					int first = dragListView.getFirstVisiblePosition();
					int last = dragListView.getLastVisiblePosition();
					Log.d("test", "first: " + first + " last: " + last);
					
					switch (action) {
					
					case DragEvent.ACTION_DRAG_STARTED:
						// accept only plain text drags
						if (event.getClipDescription().hasMimeType (ClipDescription.MIMETYPE_TEXT_PLAIN)) {
							return true;
						}
						return false;
						
					case DragEvent.ACTION_DRAG_ENTERED:
						// *Not a gesture; if drag time overlaps with droptarget's
						// boundaries, then system sends event
						return true;
						
					case DragEvent.ACTION_DRAG_LOCATION:
						int hoverPos = -1;

						// Clears every visible row, then keeps the last row whose bounds contain
						// the pointer; child bounds and event coordinates are both relative to the
						// list.
						for (int i=first; i<=last; i++) {
							View cell = dragListView.getChildAt(i - first);
							
							if (cell != null) {
								cell.setBackgroundDrawable(null);
								Rect r = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
								if (r.contains((int) event.getX(), (int) event.getY())) {
									hoverPos = i;
								}
							}

						}
						
						if (hoverPos > -1) {
							View cellToHighlight = dragListView.getChildAt(hoverPos - first);
							cellToHighlight.setBackgroundResource(R.drawable.drop_background);
						}
						

						// if listview is near the top, scroll up
						// event.getY() is measured from the list's own top edge
						if (event.getY() < 100) {
							int firstPos = dragListView.getFirstVisiblePosition();
							View topCell = dragListView.getChildAt(0);
							int topSize = (topCell == null) ? 0 : topCell.getTop();
							// Placing the first visible row 14 px lower scrolls toward the top,
							// once per location event.
							dragListView.setSelectionFromTop(firstPos, topSize+14);
						} else if (dragListView.getHeight() - event.getY() < 100) {
							int firstPos = dragListView.getFirstVisiblePosition();
							View topCell = dragListView.getChildAt(0);
							int topSize = (topCell == null) ? 0 : topCell.getTop();
							dragListView.setSelectionFromTop(firstPos, topSize-14);
						}

						return true;
						
					case DragEvent.ACTION_DRAG_EXITED:
						return true;
						
					case DragEvent.ACTION_DROP:
						int toPos = -1;

						for (int i=first; i<=last; i++) {
							View cell = dragListView.getChildAt(i - first);
							
							if (cell != null) {
								cell.setBackgroundDrawable(null);
								Rect r = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
								if (r.contains((int) event.getX(), (int) event.getY())) {
									toPos = i;
								}
							}

						}

						// A drop outside every visible row reports nothing; a drop on a header
						// gives toPosition -1.
						if (toPos > -1) {
							dragToPos = toPos;
							// execute action for completed view
							int[] fromIndexPath = getIndexPathFromPosition(dragFromPos);
							int[] toIndexPath = getIndexPathFromPosition(dragToPos);
							
							didDragAndDropView(fromIndexPath[0], fromIndexPath[1], toIndexPath[0], toIndexPath[1]);
						}
						
						return true;
						
					case DragEvent.ACTION_DRAG_ENDED:
						// Clears the drop highlight that a drag released outside the list would leave.
						for (int i=0; i<dragListView.getChildCount(); i++)
							dragListView.getChildAt(i).setBackgroundDrawable(null);
						return true;
						
					}
					
					
					
					return false;
				}
			});
		}
		
	}
	
}
