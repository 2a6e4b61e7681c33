/*
 * Wraps a touch event with its action and two points, each the average of all pointers: the start,
 * taken from the oldest history sample, and the current position. It keeps its own copy of the
 * event through MotionEvent.obtain, and the protected getters read pointers 0 and 1 from that
 * copy.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.PointF;
import android.view.MotionEvent;

public class PCMotionEvent
{
	MotionEvent mOrig;
	int mAction;
	PointF mInit;
	PointF mLast;

	public PCMotionEvent(MotionEvent event)
	{
		mAction = event.getActionMasked();
		mInit = getInitialLocation(event);
		mLast = getLastLocation(event);
		mOrig = MotionEvent.obtain(event);
	}

	public int getActionMasked()
	{
		return mAction;
	}

	public PointF getInitialLocation()
	{
		return mInit;
	}

	public PointF getLastLocation()
	{
		return mLast;
	}

	public MotionEvent getMotionEvent()
	{
		return mOrig;
	}

	public static PointF getInitialLocation(MotionEvent event)
	{
		PointF p;
		int histSize = event.getHistorySize();
		// With no history the start falls back to the current position.
		if (histSize == 0)
			p = getLastLocation(event);
		else {
			int pointerSize = event.getPointerCount();
			float x = 0;
			float y = 0;

			for (int i = 0; i < pointerSize; i++) {
				// Sample 0 is the oldest batched position of each pointer.
				x += event.getHistoricalX(i, 0);
				y += event.getHistoricalY(i, 0);
			}
			p = new PointF(x / pointerSize, y / pointerSize);
		}
		return p;
	}

	public static PointF getLastLocation(MotionEvent event)
	{
		int pointerSize = event.getPointerCount();
		float x = 0;
		float y = 0;

		for (int i = 0; i < pointerSize; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// Two pointers at (0,0) and (100,50) give (50,25).
		return new PointF(x / pointerSize, y / pointerSize);
	}

	protected boolean getFirstInitialLocation(PointF p)
	{
		boolean result = false;
		int histSize = mOrig.getHistorySize();
		if (histSize != 0) {
			p.x = mOrig.getHistoricalX(0, 0);
			p.y = mOrig.getHistoricalY(0, 0);
			result = true;
		}
		return result;
	}

	protected void getFirstLastLocation(PointF p)
	{
		p.x = mOrig.getX(0);
		p.y = mOrig.getY(0);
	}

	protected boolean getSecondInitialLocation(PointF p)
	{
		boolean result = false;
		int histSize = mOrig.getHistorySize();
		if (histSize != 0) {
			if (mOrig.getPointerCount() >= 2) {
				p.x = mOrig.getHistoricalX(1, 0);
				p.y = mOrig.getHistoricalY(1, 0);
				result = true;
			}
		}
		return result;
	}

	protected boolean getSecondLastLocation(PointF p)
	{
		boolean result = true;
		// Returns false and leaves p untouched when only one pointer is down.
		if (mOrig.getPointerCount() < 2)
			result = false;
		else {
			p.x = mOrig.getX(1);
			p.y = mOrig.getY(1);
		}
		return result;
	}

	public boolean isMultiTouch()
	{
		return mOrig.getPointerCount() >= 2;
	}
}
