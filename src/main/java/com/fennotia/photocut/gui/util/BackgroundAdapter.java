/*
 * Gallery adapter over a fixed set of 158 drawable backgrounds looked up by name, with one
 * optional highlighted position. Position p maps to the drawable named background_(p+1), resolved
 * at run time through Resources.getIdentifier. getView decodes that drawable into the row's image
 * on each call, and setSelected chooses which row gets the highlight background.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;

public class BackgroundAdapter extends BaseAdapter {
	private static final int TOTAL_BACKGROUND_COUNT = 158;
	
	private static final String BACKGROUND_PREFIX = "background";
	@SuppressWarnings("unused")
	private static final String TAG = BackgroundAdapter.class.getSimpleName();

	private final Activity mActivity;
	
	/**
	 * -1 matches no position, so no row is highlighted until setSelected is called.
	 */
	private int mSelected = -1;
	
	private final LayoutInflater mInflater;

	public BackgroundAdapter(Activity activity) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public int getCount() {
		return TOTAL_BACKGROUND_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		
		int backgroundId = R.layout.view_background_wrapper;
		
		// Rows are recycled, so every per-position setting below, both the highlight and the
		// image, is applied on both branches.
		if (convertView == null) {
			view = (LinearLayout) mInflater.inflate(backgroundId, null);
		} else {
			view = (LinearLayout) convertView;
		}

		LinearLayout rotationContainer = (LinearLayout) view.getChildAt(0);
		ImageView whole = (ImageView) rotationContainer.getChildAt(0);
		Drawable image = whole.getDrawable();
		Bitmap oldImage = null;
		if (image != null) {
			if (image instanceof BitmapDrawable) {
				oldImage = ((BitmapDrawable) image).getBitmap();
			}
		}
		
		
		final String packageName = mActivity.getPackageName();
		// Names are 1-based: position 0 maps to background_1 and the last position, 157, to
		// background_158.
		final String resNm = BACKGROUND_PREFIX + "_" + String.valueOf(position + 1);
		final int identifier = mActivity.getResources().getIdentifier(resNm, "drawable", packageName);
		
		if (position == mSelected) {
			view.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.blue_button));
		} else {
			// Clearing is needed because a recycled row may still carry the highlight from the
			// position it showed before.
			view.setBackgroundDrawable(null);
		}
			
		// The bitmap is decoded from the resource on every call; nothing is cached between calls.
		final Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), identifier);
		whole.setImageBitmap(bitmap);
		
		return view;
	}
	
	/**
	 * Uses the same name mapping as getView, so the id for a position is the image that row shows;
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	public int getResourceId(int pos) {
		final String packageName = mActivity.getPackageName();
		final String resNm = BACKGROUND_PREFIX + "_" + String.valueOf(pos + 1);
		return mActivity.getResources().getIdentifier(resNm, "drawable", packageName);
	}
	
	public void setSelected(int sel) {
		mSelected = sel;
	}
	
	public static int getDefaultBackgroundId(Context context) {
		// 95 is used directly as the name suffix, giving background_95, which is the image at
		// adapter position 94.
		int sel = 95;
		final String resNm = BACKGROUND_PREFIX + "_" + String.valueOf(sel);
		final String packageName = context.getPackageName();
		return context.getResources().getIdentifier(resNm, "drawable", packageName);
	}
}
