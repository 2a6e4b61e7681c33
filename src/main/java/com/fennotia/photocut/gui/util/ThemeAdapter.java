/*
 * Supplies twelve items, each showing a 64-pixel square swatch of one coloring theme. getView
 * reuses or inflates a wrapper layout, draws the theme into a new bitmap with one shared Paint,
 * and sets that bitmap on the nested ImageView. setColorOnly switches between a plain colour fill
 * and the theme's full style, path effect and gradient; items already on screen change only when
 * they are drawn again.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;

public class ThemeAdapter extends BaseAdapter {

	private static final String TAG = ThemeAdapter.class.getSimpleName();
	private static final int TOTAL_THEME_COUNT = 12;
	private static final int BITMAP_SIZE = 64;

	private final Activity mActivity;
	private final LayoutInflater mInflater;

	private boolean mColorOnly = true;
	private Paint mPaint = null;

	public ThemeAdapter(Activity activity) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public int getCount() {
		return TOTAL_THEME_COUNT;
	}

	/**
	 * Both the item and its ID are just the position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			layout = (LinearLayout) mInflater.inflate(R.layout.view_theme_wrapper, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		// The layout must have a LinearLayout as its first child, holding an ImageView as its
		// first child; otherwise the casts throw.
		ImageView img = (ImageView) ((LinearLayout) layout.getChildAt(0)).getChildAt(0);

		Drawable drawable = img.getDrawable();
		Bitmap bm = null;
	
		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			bm = bitmapDrawable.getBitmap();
		}

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
		}

		Canvas c = new Canvas();
		// A new bitmap is made on every call, including for reused views.
		bm = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
		c.setBitmap(bm);
		// Theme indexes start at 1, so position 0 shows theme 1 and position 11 shows theme 12.
		PaintTheme theme = Preferences.editColoringTheme(mActivity, position+1);
		if (!mColorOnly) {
			mPaint.setPathEffect(theme.effect());
			mPaint.setStyle(theme.style());
			mPaint.setShader(theme.shader(0, 0, BITMAP_SIZE, BITMAP_SIZE));
		} else {
			mPaint.setPathEffect(null);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(null);
		}

		// When a shader is set, the gradient replaces this colour in the fill.
		mPaint.setColor(theme.color());
		c.drawRect(0, 0, BITMAP_SIZE, BITMAP_SIZE, mPaint);
		
		img.setImageBitmap(bm);
		return layout;
	}
	
	public void setColorOnly(boolean colorOnly) {
		mColorOnly = colorOnly;
	}
}
