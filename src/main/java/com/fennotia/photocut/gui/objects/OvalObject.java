/*
 * Draws an oval while the user drags, using the ellipse that fits the box between the first touch
 * point and the current one. add updates the points and returns the screen area to redraw, and
 * draw outlines the oval in red with the object transform.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

public class OvalObject extends PCObject
{
	private PointF mFirst;
	private PointF mLast;

	public OvalObject(PCObject parent)
	{
		super(parent);
	}

	@Override
	public OvalObject isOval()
	{
		return this;
	}

	@Override
	public ObjType type()
	{
		return ObjType.OVAL;
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		if (mFirst == null || mLast == null)
			return;
		savePaint(paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		canvas.setMatrix(saveTransform(null));
		canvas.drawOval(getRectF(mFirst, mLast), paint);
		canvas.setMatrix(null);
		restorePaint(paint);
	}

	public Rect add(PCMotionEvent event)
	{
		Rect rect;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP ||
			action == MotionEvent.ACTION_CANCEL)
			rect = null;
		else {
			if (action == MotionEvent.ACTION_DOWN) {
				mFirst = event.getInitialLocation();
				mLast = event.getLastLocation();
				Rect r = getRect(mFirst, mLast);
				rect = dirtyInset(r);
			} else {
				// The old box is united with the new one, so shrinking the drag also redraws the
				// area the oval has left.
				Region r = new Region(getRect(mFirst, mLast));
				mLast = event.getLastLocation();
				r.op(getRect(mFirst, mLast), Region.Op.UNION);
				rect = dirtyInset(r.getBounds());
			}
		}
		return rect;
	}

	public RectF getRectF(PointF p1, PointF p2)
	{
		// Builds the box from the midpoint and the absolute size: (10,40) and (30,20) give centre
		// (20,30), size 20 by 20, and box (10,20)-(30,40).
		float mx = (p1.x + p2.x) / 2;
		float my = (p1.y + p2.y) / 2;
		float w = p1.x - p2.x;
		float h = p1.y - p2.y;

		if (!(w > 0))
			w = - w;
		if (!(h > 0))
			h = - h;
		return new RectF(mx - w / 2, my - h / 2, mx + w / 2, my + h / 2);
	}

	public Rect getRect(PointF p1, PointF p2)
	{
		Rect r = new Rect();
		// Rounds outward so the integer box still covers fractional edges.
		getRectF(p1, p2).roundOut(r);
		return r;
	}

	public RectF getRectF()
	{
		return getRectF(mFirst, mLast);
	}
}
