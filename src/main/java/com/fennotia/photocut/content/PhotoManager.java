/*
 * Wraps a cursor of photo rows and builds PhotoEntry objects from it, one at a time, in fixed-size
 * groups or as whole lists. Every reader moves the one cursor and leaves it where it stopped, so
 * getNextEntry and getNextGroup continue from the last row any earlier call reached. A set of
 * selected record ids filters the rows into a cached list that getSelected indexes; setSelected
 * and notifySelectedChanged drop that cache so it is rebuilt on the next lookup.
 */
package com.fennotia.photocut.content;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhotoManager {
	
	private Cursor mCursor;
	HashSet<Long> mSelected = null;
	List<PhotoEntry> mSelectedEntries = null;
	
	public PhotoManager(Cursor c) {
		mCursor = c;
	}
	
	public int getCount() {
		if (mCursor != null) {
			return mCursor.getCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * Rounds the division up. For example, 10 photos with groupSize 4 give 10/4 = 2, and 2*4 !=
	 * 10, so the result is 3. A groupSize of 0 throws ArithmeticException.
	 */
	public int getGroupCount(int groupSize) {
		int count = getCount()/groupSize;
		if (count*groupSize != getCount()) {
			count++;
		}
		return count;
	}
	
	public boolean moveToFirst() {
		if (mCursor == null) {
			return false;
		} else {
			return mCursor.moveToFirst();
		}
	}
	
	public PhotoEntry getEntry(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return new PhotoEntry(mCursor);
		} else {
			return null;
		}
	}
	
	public PhotoEntry getNextEntry() {
		if (mCursor != null && mCursor.moveToNext()) {
			return new PhotoEntry(mCursor);
		} else {
			return null;
		}
	}
	
	public PhotoGroup getGroup(int group, int groupSize) {
		if (mCursor != null) {
			if (group == 0) {
				return getFirstGroup(groupSize);
			} else if (!mCursor.moveToPosition(group*groupSize-1)) {
				return null;
			} else {
				return getNextGroup(groupSize);
			}
		}
		return null;
	}
	
	public PhotoGroup getNextGroup(int groupSize) {
		int count = 0;
		PhotoGroup g = null;
		if (mCursor != null && mCursor.moveToNext()) {
			g = new PhotoGroup(groupSize);
			// Reads at most groupSize rows and stops early at the end of the cursor, so the last
			// group can be short. The result is null when no row follows.
			do {
				PhotoEntry p = new PhotoEntry(mCursor);
				g.add(p);
			} while (++count < groupSize && mCursor.moveToNext());
		} 
		return g;
	}
	
	public PhotoGroup getFirstGroup(int groupSize) {
		int count = 0;
		PhotoGroup g = null;
		if (mCursor != null && mCursor.moveToFirst()) {
			g = new PhotoGroup(groupSize);
			do {
				PhotoEntry p = new PhotoEntry(mCursor);
				g.add(p);
			} while (++count < groupSize && mCursor.moveToNext());
		} 
		return g;
	}

	public List<PhotoEntry> getPhotoEntries() {
		List<PhotoEntry> list = new ArrayList<PhotoEntry>();
		if (moveToFirst()) {
			do {
				PhotoEntry e = new PhotoEntry(mCursor);
				list.add(e);
			} while (mCursor.moveToNext());
		}
		return list;
	}
	
	/**
	 * Keeps the caller's set itself, not a copy. Later changes to that set need
	 * notifySelectedChanged so the cached entries are rebuilt.
	 */
	public void setSelected(HashSet<Long> hash) {
		mSelected = hash;
		mSelectedEntries = null;
	}
	
	public void notifySelectedChanged() {
		mSelectedEntries = null;
	}
	
	public List<PhotoEntry> getSelectedPhotoEntries() {
		List<PhotoEntry> list = new ArrayList<PhotoEntry>();
		if (mSelected != null && moveToFirst()) {
			do {
				PhotoEntry e = new PhotoEntry(mCursor);
				Long recordId = e.getRecordId();
				if (mSelected.contains(recordId)) {
					list.add(e);
				}
			} while (mCursor.moveToNext());
		}
		return list;
	}
	
	public int getSelectedCount() {
		return mSelected == null ? 0 : mSelected.size();
	}
	
	/**
	 * Builds the cached list on first use. It holds only selected ids that match a cursor row, so
	 * its size can be smaller than getSelectedCount. An index outside the list throws.
	 */
	public PhotoEntry getSelected(int index) {
		if (mSelected == null) return null;
		if (mSelectedEntries == null) {
			mSelectedEntries = getSelectedPhotoEntries();
		}
		return mSelectedEntries.get(index);
	}
	
	public HashSet<Long> getSelectedHash() {
		return mSelected;
	}

}
