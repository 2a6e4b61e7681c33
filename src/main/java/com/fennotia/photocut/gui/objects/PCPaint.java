/*
 * Holds the style, colour, transfer mode, alpha and path effect of a Paint, so that restore can
 * put just these five back after a draw changes them.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Xfermode;

public class PCPaint
{
	int mColor;
	Paint.Style mStyle;
	Xfermode mXfermode;
	int mAlpha;
	PathEffect mEff;

	public PCPaint(Paint paint)
	{
		mStyle = paint.getStyle();
		mColor = paint.getColor();
		mXfermode = paint.getXfermode();
		mAlpha = paint.getAlpha();
		mEff = paint.getPathEffect();
	}

	public void restore(Paint paint)
	{
		paint.setStyle(mStyle);
		paint.setColor(mColor);
		paint.setXfermode(mXfermode);
		// Alpha is set after colour because setColor also replaces the alpha.
		paint.setAlpha(mAlpha);
		paint.setPathEffect(mEff);
	}
}
