/*
 * Holds an ordered list of photo entries, together with a capacity value and the position of the
 * selected entry, which starts at -1.
 */
package com.fennotia.photocut.content;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PhotoGroup {
	private List<PhotoEntry> photos;
	int maxCnt;
	int mSelected;
	
	PhotoGroup(int row_cnt) {
		photos = new ArrayList<PhotoEntry>();
		maxCnt = 0;
		mSelected = -1;
		maxCnt = row_cnt;
	}
	
	public void add(PhotoEntry photo) {
		photos.add(photo);
	}
	
	public int count() {
		return photos.size();
	}
	
	public int maxCount() {
		return maxCnt;
	}
	
	/**
	 * An index at or past the end gives null. A negative index is not checked and throws from the
	 * list.
	 */
	public Bitmap getImageBitmap(int idx) {
		Bitmap bm;

		if (idx >= photos.size()) {
			bm = null;
		} else {
			PhotoEntry photo = photos.get(idx);
			bm = photo.getImageBitmap();
		}
		return bm;
	}
	
	public PhotoEntry getPhotoEntry(int idx) {
		PhotoEntry photo;

		if (idx >= photos.size()) {
			photo = null;
		} else {
			photo = photos.get(idx);
		}
		return photo;
	}

	public void setSelected(int pos) {
		mSelected = pos;
	}

	public int getSelected() {
		return mSelected;
	}
}
