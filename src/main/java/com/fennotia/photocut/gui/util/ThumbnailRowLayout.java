/*
 * Builds one square thumbnail cell per photo in a group: an outer padded container, an inner
 * container whose color marks selection, and an image view holding the MediaStore micro thumbnail.
 * Width and selection are read only inside setPhotoGroup, so setWidth and setSelected must come
 * first, and later changes show only after the group is set again, which rebuilds every cell.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.AttributeSet;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.fennotia.photocut.content.PhotoEntry;
import com.fennotia.photocut.content.PhotoGroup;

import java.util.HashMap;
import java.util.HashSet;

public class ThumbnailRowLayout extends LinearLayout {
	PhotoGroup mPhotoGroup;
	Context mContext;
	int mWidth;
	HashSet<Long> mSelected = null;
	HashMap<Integer, PhotoImageView> mImages = new HashMap<Integer, PhotoImageView>();

	public ThumbnailRowLayout(Context context) {
		super(context, null);
		mContext = context;
	}

	public ThumbnailRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setPhotoGroup(PhotoGroup g) {
		mPhotoGroup = g;
		removeAllViews();
		mImages.clear();

		if (g.count() == 0) {
			return;
		}

		// Cells divide the width by the group's maxCount, not its count, so smaller groups leave
		// space; e.g. 720 / 4 = 180 px per cell, with integer division dropping any remainder.
		int imageWidth = mWidth / g.maxCount();
		int padding = 3;

		for (int i = 0; i < g.count(); ++i) {
			LinearLayout ll1 = new LinearLayout(mContext);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					imageWidth, imageWidth);
			ll1.setPadding(padding, padding, padding, padding);
			addView(ll1, params1);

			// the inner container's background acts as the selection frame
			LinearLayout ll2 = new LinearLayout(mContext);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					imageWidth - padding * 2, imageWidth - padding * 2);
			ll2.setPadding(padding, padding, padding, padding);
			ll1.addView(ll2, params2);

			if (isSelected(g.getPhotoEntry(i))) {
				ll2.setBackgroundColor(Color.YELLOW);
			} else {
				ll2.setBackgroundColor(Color.DKGRAY);
			}

			PhotoImageView pic = new PhotoImageView(mContext,
					mPhotoGroup.getPhotoEntry(i));
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					imageWidth - padding * 4, imageWidth - padding * 4);
			pic.setImageBitmap(getThumbnail(g.getPhotoEntry(i)));
			pic.setScaleType(ScaleType.CENTER_CROP);
			ll2.addView(pic, params3);
			// Keyed by position, so getImageView returns null for indexes outside the group.
			mImages.put(i, pic);
		}
		invalidate();
	}
	
	public PhotoImageView getImageView(int i) {
		return mImages.get(i);
	}

	public Bitmap getThumbnail(PhotoEntry photoEntry) {
		return Thumbnails.getThumbnail(mContext.getContentResolver(),
				photoEntry.getRecordId(), Thumbnails.MICRO_KIND, null);
	}

	public void setSelected(HashSet<Long> selected) {
		mSelected = selected;
	}

	/**
	 * With no selection set, every photo draws unselected.
	 */
	private boolean isSelected(PhotoEntry pe) {
		if (mSelected == null) {
			return false;
		}

		Long key = pe.getRecordId();
		if (mSelected.contains(key)) {
			return true;
		} else {
			return false;
		}
	}

	public void setWidth(int w) {
		mWidth = w;
	}
}
