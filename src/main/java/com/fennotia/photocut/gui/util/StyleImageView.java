/*
 * Image view that fills its whole area with one rectangle styled by a PaintTheme, using its
 * colour, style, path effect and a gradient stretched across the view bounds. setTheme must be
 * called before the first draw, because onDraw reads the theme without a null check. updateColor
 * and updateEndColor change that same theme object, and the change shows on the next draw.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fennotia.photocut.gui.util.PaintTheme.ShaderType;

public class StyleImageView extends ImageView {
	static final int BITMAP_SIZE = 40;

	private int mSize = -1;
	private Bitmap mBitmap;
	private Paint mPaint;
	private PaintTheme mTheme;

	public StyleImageView(Context context) {
		super(context);
	}

	public StyleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setTheme(PaintTheme theme) {
		mTheme = theme;
	}
	
	public void updateColor(int c) {
		mTheme.setColor(c);
	}
	
	public void updateEndColor(int c) {
		mTheme.setEndColor(c);
	}
	
	/**
	 * HLinear runs left to right through the vertical centre, VLinear runs top to bottom through
	 * the horizontal centre, and any other type is radial from the centre with a radius of half
	 * the diagonal. For example, a 40 by 30 box has a diagonal of 50 and a radius of 25. MIRROR
	 * reflects the colours past the gradient ends.
	 */
	public static Shader getShader(int left, int top, int right, int bottom, PaintTheme theme) {
		int start_c = theme.color();
		int end_c = theme.getEndColor();
		
		float y0 = (top + bottom) / 2.0f;
		float x0 = (left + right) / 2.0f;
		
		Shader res;
		if (theme.shader() == ShaderType.HLinear) {
			res = new LinearGradient(left, y0, right, y0, start_c, end_c, Shader.TileMode.MIRROR);
		} else if (theme.shader() == ShaderType.VLinear) {
			res = new LinearGradient(x0, top, x0, bottom, start_c, end_c, Shader.TileMode.MIRROR);
		} else {
			float round_w = (float)Math.sqrt((right-left)*(right-left) + (bottom-top)*(bottom-top));
			float round_h = round_w / 2;
			res = new RadialGradient(x0, y0, round_h, start_c, end_c, Shader.TileMode.MIRROR);
		}
		return res;
	}
	
	/**
	 * Builds the same gradients as the theme version, but from raw colours and a ShaderType
	 * ordinal.
	 */
	public static Shader getShader(int left, int top, int right, int bottom, int start_c, int end_c, int shaderType) {
		float y0 = (top + bottom) / 2.0f;
		float x0 = (left + right) / 2.0f;

		Shader res;
		if (shaderType == ShaderType.HLinear.ordinal()) {
			res = new LinearGradient(left, y0, right, y0, start_c, end_c, Shader.TileMode.MIRROR);
		} else if (shaderType == ShaderType.VLinear.ordinal()) {
			res = new LinearGradient(x0, top, x0, bottom, start_c, end_c, Shader.TileMode.MIRROR);
		} else {
			float round_w = (float)Math.sqrt((right-left)*(right-left) + (bottom-top)*(bottom-top));
			float round_h = round_w / 2;
			res = new RadialGradient(x0, y0, round_h, start_c, end_c, Shader.TileMode.MIRROR);
		}
		
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		return super.onTouchEvent(evt);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is created on the first draw and reused afterwards, so each draw resets
		// colour, style, effect and shader.
		if(mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setFilterBitmap(true);
		}
		mPaint.setColor(mTheme.color());
		mPaint.setStyle(mTheme.style());
		mPaint.setPathEffect(mTheme.effect());
		// The shader is rebuilt from the current size on every draw, so it follows resizes.
		mPaint.setShader(getShader(0, 0, getWidth(), getHeight(), mTheme));
		
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setShader(null);
	}
}
