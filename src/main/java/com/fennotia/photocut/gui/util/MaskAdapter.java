/*
 * Gallery adapter over a list of integer mask ids, one row per id. getView recycles a wrapper row
 * and shows the bitmap of the MaskType that maskOfId finds for the row's id.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;

import java.util.List;

public class MaskAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = MaskAdapter.class.getSimpleName();

	private final Activity mActivity;

	/**
	 * Ids in display order; getItem returns the boxed id and getItemId the same value as a long,
	 * so item ids are the mask ids rather than positions.
	 */
	private final List<Integer> mMasks;

	private final LayoutInflater mInflater;

	public MaskAdapter(Activity activity, List<Integer> masks) {
		mActivity = activity;
		mMasks = masks;
		mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public int getCount() {
		return mMasks.size();
	}

	@Override
	public Object getItem(int position) {
		return mMasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mMasks.get(position).longValue();
	}
		
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		
		int backgroundId = R.layout.view_mask_wrapper;
		
		if (convertView == null) {
			view = (LinearLayout) mInflater.inflate(backgroundId, null);
		} else {
			view = (LinearLayout) convertView;
		}

		// The image view is found by its place in the layout: the row's first child, then that
		// child's first child.
		LinearLayout rotationContainer = (LinearLayout) view.getChildAt(0);
		ImageView whole = (ImageView) rotationContainer.getChildAt(0);
		Drawable image = whole.getDrawable();
		if (image != null) {
			if (image instanceof BitmapDrawable) {
				((BitmapDrawable) image).getBitmap();
			}
		}
		
		final int type = mMasks.get(position);
		MaskType maskType = MaskType.maskOfId(type);

		// When maskOfId finds no mask, the image is left unchanged, so a recycled row keeps the
		// bitmap of the item it showed before.
		if (maskType != null) {
			final Bitmap bitmap = maskType.getBitmap();
			whole.setImageBitmap(bitmap);
		}
		
		return view;
	}
}
