/*
 * Turns a mask shape into an editable object: free masks record the finger path, and other masks
 * scale their template path to the drag from a first point to a last point. add feeds touch events
 * in, and on up or cancel calls finishEvent, which bakes the drag scale into the boundary as
 * mInitMatrix. finishEvent also keeps a padded rectangle for line masks. draw and drawBoundary
 * render the boundary, either as a cut-out of the background bitmaps or as a themed or red
 * outline. getRegion, computeBoundary, getCenter and isValid derive hit and extent data from the
 * same boundary.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.MaskType;
import com.fennotia.photocut.gui.util.PaintTheme;

public class MaskObject extends PCObject
{
	private MaskType mMask;
	private PointF mFirst;
	private PointF mLast;
	private Matrix mInitMatrix;
	/**
	 * Set only for open, non-free masks whose drag exceeds 5 in some direction; it then drives
	 * isValid, getCenter and computeBoundary.
	 */
	private RectF mRectBoundary;
	final static public Xfermode mModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	public MaskObject(PCObject parent, MaskType mask) {
		super(parent);
		mMask = mask;
		if (!mMask.isFree())
			setBoundary(new Boundary(mMask.getPath()));
		else
			setBoundary(new Boundary());
	}

	@Override
	public MaskObject isMask() {
		return this;
	}

	@Override
	public ObjType type() {
		return ObjType.MASK;
	}

	@Override
	protected boolean needShadow()
	{
		// Outline-only themes draw no shadow.
		return isThemeSet() && getTheme().style() != Paint.Style.STROKE;
	}

	public boolean isMaskTypeLine()
	{
		return mMask.isOpen() && !mMask.isFree();
	}

	public void drawBoundary(Canvas canvas, Paint paint)
	{
		RectF r = new RectF();
		Boundary b = getBoundary();
		b.computeBounds(r, false);
		Bitmap[] bitmaps = getBackgroundBitmaps();

		// With a background, the layer gets the bitmaps, and clearing with the inverse fill erases
		// everything outside the mask, leaving the picture only inside it.
		if (bitmaps[0] != null) {
			int saveCount = canvas.saveLayer(r.left, r.top, r.right, r.bottom, null, Canvas.ALL_SAVE_FLAG);
			PathObject.drawBackground(r, bitmaps, canvas, paint);
			paint.setXfermode(mModeClear);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			b.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(b, paint);
			paint.setXfermode(null);
			// The fill type goes back to EVEN_ODD because this path is the shared boundary that
			// getRegion and later draws use.
			b.setFillType(Path.FillType.EVEN_ODD);
			canvas.restoreToCount(saveCount);
		} else {
			// A red outline shows while either drag point is set or no theme exists.
			if (mFirst != null || mLast != null || !isThemeSet()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
			} else {
				PaintTheme theme = getTheme();
				paint.setColor(theme.color());
				paint.setStyle(theme.style());
				paint.setPathEffect(theme.effect());
				Shader shader = theme.shader(r.left, r.top, r.right, r.bottom);
				paint.setShader(shader);
			}
			paint.setXfermode(null);
			if (getTransparency() >= 0)
				paint.setAlpha(getTransparency());

			if (mMask.isFree())
				canvas.drawPath(b, paint);
			else {
				canvas.save();
				// Once finishEvent has baked the drag scale into the boundary, it is not applied
				// again.
				if (mFirst != null && mLast != null && mInitMatrix == null) {
					Matrix matrix = new Matrix();
					matrix.postTranslate(mFirst.x, mFirst.y);
					// The template is scaled so 10 units span the drag: first (100,50), last
					// (300,150) gives scales 20 and 10, so template point (10,10) lands at
					// (300,150).
					float xScale = (mLast.x - mFirst.x) / 10;
					float yScale = (mLast.y - mFirst.y) / 10;
					matrix.preScale(xScale, yScale);
					// concat keeps the object and view transforms already on the canvas
					canvas.concat(matrix);
				}
				canvas.drawPath(b, paint);
				canvas.restore();
			}
			paint.setShader(null);
			paint.setPathEffect(null);
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		Path p = getBoundary();

		if (p != null) {
			getRegion().getBounds();
			savePaint(paint);
			// The shadow appears only once both drag points are cleared.
			if (mFirst == null && mLast == null)
				drawShadow(canvas, paint);
			Matrix canvasMatrix = canvas.getMatrix();
			Matrix matrix = saveTransform(canvasMatrix);
			// The object transform is combined with the incoming canvas matrix, and the original
			// is put back afterwards so later objects are unaffected.
			canvas.setMatrix(matrix);
			if (getTransparency() >= 0)
				paint.setAlpha(getTransparency());

			drawBoundary(canvas, paint);
			canvas.setMatrix(canvasMatrix);
			restorePaint(paint);
		}
	}

	public Path closePath()
	{
		Path p;
		Path b = getBoundary();
		// Open masks get a copy closed back to the start so they enclose area; closed masks return
		// null here.
		if (b != null && mMask.isOpen()) {
			p = new Path(b);
			if (mLast != null && mFirst != null) {
				// The points are offset by 1 so the return edge does not lie on the line, which
				// gives a line mask a thin but non-empty area.
				p.lineTo(mLast.x - 1, mLast.y + 1);
				p.lineTo(mFirst.x + 1, mFirst.y - 1);
				p.close();
			}
		} else
			p = null;
		return p;
	}

	public Path getPath()
	{
		return getBoundary();
	}

	public Rect add(PCMotionEvent event)
	{
		Rect rect;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP ||
			action == MotionEvent.ACTION_CANCEL) {
			finishEvent();
			rect = null;
		} else {
			Rect r = new Rect();
			if (action == MotionEvent.ACTION_DOWN) {
				mFirst = event.getInitialLocation();
				mLast = event.getLastLocation();
				RectF rf = LineObject.getRectF(
					mFirst.x, mFirst.y,
					mLast.x, mLast.y
				);
				rf.roundOut(r);
				// Free masks start their path at the down point and then grow by one segment per
				// move.
				if (mMask.isFree()) {
					getBoundary().moveTo(mFirst.x, mFirst.y);
					getBoundary().lineTo(mLast.x, mLast.y);
				}
				rect = dirtyInset(r);
			} else {
				// The rectangle of the previous drag is taken before mLast moves, so the dirty
				// area covers both the old and the new extent.
				RectF rf = LineObject.getRectF(
					mFirst.x, mFirst.y,
					mLast.x, mLast.y
				);
				mLast = event.getLastLocation();
				RectF newRectF = LineObject.getRectF(
					mFirst.x, mFirst.y,
					mLast.x, mLast.y
				);
				r = computeBounds(rf, newRectF);
				if (mMask.isFree())
					getBoundary().lineTo(mLast.x, mLast.y);
				rect = dirtyInset(r);
			}
		}
		return rect;
	}

	public void finishEvent()
	{
		if (getBoundary() == null)
			return;

		// Free closed masks are closed on release; free open masks stay as drawn strokes.
		if (mMask.isFree() && !mMask.isOpen())
			getBoundary().close();

		if (!mMask.isFree())
		{
			mInitMatrix = new Matrix();
			mInitMatrix.postTranslate(mFirst.x, mFirst.y);
			float xScale = (mLast.x - mFirst.x) / 10;
			float yScale = (mLast.y - mFirst.y) / 10;
			mInitMatrix.preScale(xScale, yScale);
			// The scale is now part of the path, so drawBoundary skips its live scaling once
			// mInitMatrix is set.
			getBoundary().transform(mInitMatrix);
		}

		if (mMask.isOpen() && !mMask.isFree() && mFirst != null && mLast != null) {
			mRectBoundary = LineObject.getRectF(
				mFirst.x, mFirst.y,
				mLast.x, mLast.y
			);
			// A drag at most 5 by 5 clears both points. Otherwise a thin side is widened by 3 each
			// way, so (10,10) to (110,12) becomes a box 100 wide and 8 tall.
			if (mRectBoundary.width() > 5 || mRectBoundary.height() > 5)
			{
				// Widen a thin rectangle mask boundary by 3 on each side
				if (mRectBoundary.width() <= 5) {
					mRectBoundary.left -= 3;
					mRectBoundary.right += 3;
				}

				if (mRectBoundary.height() <= 5) {
					mRectBoundary.top -= 3;
					mRectBoundary.bottom += 3;
				}
			} else {
				mFirst = null;
				mLast = null;
			}
		}
	}

	@Override
	public boolean initLocation()
	{
		mFirst = getDefaultLocationFirst();
		mLast = getDefaultLocationLast();
		setEditRect(mFirst, mLast);
		// Uses default points as if the user had dragged them, then finishes so the template is
		// scaled at once.
		finishEvent();
		return true;
	}

	public MaskType getMaskType() {
		return mMask;
	}

	public PointF getFirstPoint() {
		PointF origPoint = mMask.getFirstPoint();
		return transformPoint(origPoint);
	}

	public PointF getLastPoint() {
		PointF origPoint = mMask.getLastPoint();
		return transformPoint(origPoint);
	}

	private PointF transformPoint(PointF p) {
		// Works on a new array, so the template point is not changed; it maps through the baked
		// scale first, then the object matrix.
		float[] pts = new float[]{p.x, p.y};
		if (mInitMatrix != null)
			mInitMatrix.mapPoints(pts);
		getMatrix().mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	@Override
	public Region getRegion()
	{
		Region r;
		if (getBoundary() == null)
			r = null;
		else {
			r = new Region();
			// Regions are built within ±2048, so path parts beyond that are dropped.
			Region clipping = new Region(
				-2048, -2048,
				2048, 2048
			);
			if (mMask.isOpen()) {
				Path p = closePath();
				if (p != null)
					r.setPath(p, clipping);
			} else
				r.setPath(getBoundary(), clipping);
		}
		return r;
	}

	public Region getRectBoundaryRegion()
	{
		Region r;
		if (mRectBoundary == null)
			r = null;
		else {
			Path p = new Path();
			p.addRect(mRectBoundary, Path.Direction.CW);
			// The rectangle is in path coordinates, so the object matrix moves it to where the
			// mask is drawn.
			p.transform(getMatrix());
			r = new Region();
			Region clipping = new Region(
				-2048, -2048,
				2048, 2048
			);
			r.setPath(p, clipping);
		}
		return r;
	}

	@Override
	public void computeBoundary(Rect b)
	{
		if (mRectBoundary == null)
			super.computeBoundary(b);
		else {
			Region region = getRectBoundaryRegion();
			if (region == null)
				super.computeBoundary(b);
			else {
				Rect r = region.getBounds();
				// A side of -1 counts as unset; otherwise the box widens to cover the region, e.g.
				// b.left 40 with region left 10 becomes 10.
				b.left =  b.left == -1 || b.left > r.left ? r.left : b.left;
				b.top =  b.top == -1 || b.top > r.top ? r.top : b.top;
				b.right =  b.right == -1 || b.right < r.right ? r.right : b.right;
				b.bottom =  b.bottom == -1 || b.bottom < r.bottom ? r.bottom : b.bottom;
			}
		}
	}

	public PointF getCenter()
	{
		PointF p;

		final Region region;
		if (mMask.isOpen() && !mMask.isFree())
			region = getRectBoundaryRegion();
		else
			region = getRegion();
		if (region == null)
			p = null;
		else {
			Rect r = region.getBounds();
			p = new PointF();
			// Integer division happens before the float store, so left 0 and right 5 give x = 2.
			p.x = (r.left + r.right) / 2;
			p.y = (r.top + r.bottom) / 2;
		}
		return p;
	}

	public boolean isValid()
	{
		boolean result = false;
		// Valid means wider or taller than 5: the padded line rectangle is used when present,
		// otherwise the bounds of the region.
		if (mRectBoundary != null) {
			if (!(mRectBoundary.width() <= 5 && mRectBoundary.height() <= 5))
				result = true;
		} else {
			Region r = getRegion();
			if (r != null) {
				Rect rect = r.getBounds();
				if (rect.width() > 5 || rect.height() > 5)
					result = true;
			}
		}
		return result;
	}

	public PointF getFirstLocation()
	{
		return mFirst;
	}

	public PointF getLastLocation()
	{
		return mLast;
	}
}
