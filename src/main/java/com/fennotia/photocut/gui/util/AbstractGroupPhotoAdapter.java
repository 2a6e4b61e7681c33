/*
 * Base list adapter that shows a PhotoManager's photos in rows, one PhotoGroup of getGroupSize()
 * photos per row. The row count and each row's group come from PhotoManager, using the current
 * group size. getView wraps a child view built by the subclass in a shared thumbnail layout. It
 * builds that child once with getNewChildView and refreshes it through updateView when a row is
 * reused.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoGroup;
import com.fennotia.photocut.content.PhotoManager;

public abstract class AbstractGroupPhotoAdapter extends BaseAdapter implements ListAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = AbstractGroupPhotoAdapter.class.getSimpleName();

	private final Activity mActivity;

	private final PhotoManager mPhotoManager;
	
	/**
	 * Photos per row, 2 unless setGroupSize changes it; getCount and getPhotoGroup read it on
	 * every call, so a new value shows once the list queries the adapter again.
	 */
	private int group_size = 2;

	public AbstractGroupPhotoAdapter(Activity activity, PhotoManager photoManager) {
		mActivity = activity;
		mPhotoManager = photoManager;
	}

	public Activity getActivity() {
		return mActivity;
	}
	
	protected PhotoManager getPhotoManager() {
		return mPhotoManager;
	}
	
	public int getGroupSize() {
		return group_size;
	}
	
	public void setGroupSize(int size) {
		group_size = size;
	}
	
	@Override
	public int getCount() {
		return mPhotoManager.getGroupCount(group_size);
	}

	@Override
	public Object getItem(int position) {
		// Returns whatever getItemId gives for the position, autoboxed to a Long, not the
		// PhotoGroup; getPhotoGroup gives the content.
		return getItemId(position);
	}
	
	public PhotoGroup getPhotoGroup(int position) {
		return mPhotoManager.getGroup(position, group_size);
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
		PhotoGroup PhotoGroup = getPhotoGroup(position);

		LinearLayout view = null;
		
		int wrapperLayoutId = R.layout.view_thumbnail_wrapper;
		int thumbnailFrameId = R.id.thumbnail_frame;
		
		// A fresh row gets exactly one child in the thumbnail frame, which the reuse branch relies
		// on when it takes child index 0.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout) vi.inflate(wrapperLayoutId, null);
			View newChild = getNewChildView(PhotoGroup);
			view = populatePhotoItem(view, newChild, PhotoGroup, true);
		} else {
			// Reuse the existing child view and only refresh its content
			view = (LinearLayout) convertView;
			FrameLayout frame = (FrameLayout) view.findViewById(thumbnailFrameId);
			View child = frame.getChildAt(0);
			// The value updateView returns is ignored, so subclasses have to change the existing
			// child in place.
			updateView(child, PhotoGroup);
			view = populatePhotoItem(view, child, PhotoGroup, false);
		}
		return view;
	}

	public final LinearLayout populatePhotoItem(LinearLayout view, View child, PhotoGroup photo,
			boolean addChild) {
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.thumbnail_frame);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Only new rows add the child; on reuse the child is already in the frame, and adding it
		// again would give it a second parent.
		if (addChild) {
			frame.addView(child, params);
		}
		return view;
	}

	public abstract View getNewChildView(PhotoGroup PhotoGroup);

	public abstract View updateView(View child, PhotoGroup PhotoGroup);
}
