/*
 * Represents a straight line segment held as two points, which can come from a touch gesture, be
 * set directly, be stretched across the layer or be mapped through a matrix. setPoints rebuilds
 * the hit boundary and the square edit rect from the points; add and extendToBoundary change the
 * points without rebuilding them. Drawing applies the object's theme to a saved paint, draws under
 * the object's saved transform, shows the edit rect when selected and then restores the canvas
 * matrix. The top-right edit handle is the one treated as the cut circle.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.PaintTheme;

public class LineObject extends PCObject {
	/**
	 * setPoints keeps the caller's PointF objects rather than copies, so extendToBoundary and
	 * transform, which write into these points, also change the caller's objects.
	 */
	PointF mFirst;
	PointF mLast;
	/**
	 * Half-width of the hit band that initBoundary builds on each side of the line.
	 */
	private final int BOUNDARY_SIZE = 16;
	
	public LineObject(MaskObject mask, PCObject p) {
		super(p);
		// Only the edit rect is taken from the mask here; mFirst and mLast stay null until
		// setPoints or add fills them, so draw must not run before that.
		this.setEditRect(mask.getFirstLocation(), mask.getLastLocation());
	}

	public LineObject(PCObject p) {
		super(p);
	}

	@Override
	public LineObject isLine() {
		return this;
	}	
	
	@Override
	public ObjType type() {
		return ObjType.LINE;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		// The paint is saved before the theme is applied and restored before the edit rect is
		// drawn, so the edit rect uses the caller's paint settings.
		savePaint(paint);
		
		final PaintTheme theme = getTheme();
        paint.setStyle(theme.style());
        paint.setColor(theme.color());
        paint.setPathEffect(theme.effect());
        
        // The current canvas matrix is kept and put back at the end, so the line and its edit rect
        // are drawn under this object's transform and the canvas is left as it was.
        Matrix lastMatrix = canvas.getMatrix();
        Matrix matrix = saveTransform(lastMatrix);
        canvas.setMatrix(matrix);		
        canvas.drawLine(mFirst.x, mFirst.y, mLast.x, mLast.y, paint);

        restorePaint(paint);
        
        if (isSelect()) {
        	drawEditRect(canvas, paint, getEditRect());
        }

        canvas.setMatrix(lastMatrix);
	}
	
	public void setPoints(PointF p1, PointF p2) {
		mFirst = p1;
		mLast = p2;
		initBoundary();
		initEditRect();
	}
	
	/**
	 * Returns the area to repaint for one gesture step, or null on up or cancel. Down sets both
	 * ends from the event; any other action moves only mLast, so a down must come first or mFirst
	 * is still null.
	 */
	public Rect add(PCMotionEvent event) {		
		Rect dirty = null;
		
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// nothing happen
		} else if (action == MotionEvent.ACTION_DOWN) {
			mFirst = event.getInitialLocation();
			mLast = event.getLastLocation();
			Rect lastRect = getRect(mFirst, mLast);
			dirty = dirtyInset(lastRect);
		} else {			
			// The old rectangle is taken before mLast moves and joined with the new one, so the
			// repaint covers where the line was as well as where it is now.
			Region region = new Region(getRect(mFirst, mLast));
			mLast = event.getLastLocation();
			region.op(getRect(mFirst, mLast), Region.Op.UNION);
			dirty = dirtyInset(region.getBounds());
		}
		
		return dirty;
	}
	
	/**
	 * Gives the axis-aligned bounds of the two points, rounded outward. Example: (10.5, 20) and
	 * (4, 8) give centre (7.25, 14), spans 6.5 and 12, RectF(4, 8, 10.5, 20) and Rect(4, 8, 11,
	 * 20).
	 */
	public static Rect getRect(PointF p1, PointF p2) {
		float cx = (p1.x + p2.x) / 2;
        float cy = (p1.y + p2.y) / 2;
        float width = p1.x - p2.x;
        float height = p1.y - p2.y;
        // Turns each span into its absolute value, whatever the order of the points.
        if (!(width > 0)) width = -width;
        if (!(height > 0)) height = -height;
        RectF rectF = new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
        Rect rect = new Rect();
        rectF.roundOut(rect);
        return rect;
	}
	
	/**
	 * Gives the same bounds as getRect from raw coordinates, kept as floats without rounding.
	 */
	public static RectF getRectF(float x1, float y1, float x2, float y2) {
		PointF p1 = new PointF(x1, y1);
		PointF p2 = new PointF(x2, y2);
		
		float cx = (p1.x + p2.x) / 2;
        float cy = (p1.y + p2.y) / 2;
        float width = p1.x - p2.x;
        float height = p1.y - p2.y;
        if (!(width > 0)) width = -width;
        if (!(height > 0)) height = -height;
        
        return new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
	}
	
	/**
	 * Stretches the line to the layer edges in place: a horizontal line spans x 0..width, a
	 * vertical one spans y 0..height, and any other line is extended to where it crosses the
	 * edges.
	 */
	public void extendToBoundary() {
		int width = getLayerWidth();
		int height = getLayerHeight();
		
		if (mFirst.y == mLast.y) {
			mFirst.x = 0;
			mLast.x = width;
		} else if (mFirst.x == mLast.x) {
			mFirst.y = 0;
			mLast.y = height;
		} else {
			// a and b describe the line as x = -b - a*y; a is non-zero and finite because the
			// horizontal and vertical cases are handled above. Example in a 100 by 100 layer with
			// (10, 10) and (20, 20): a = -1 and b = 0. The x = 0 test gives (0, 0), the y = 0 test
			// fails on x0 > 0, and the x = width test gives (100, 100).
			float a = (mLast.x - mFirst.x) / (mFirst.y - mLast.y);
	        float b = -mFirst.x - mFirst.y * a;
	        // x = 0;
	        float y0 = -b / a;
	        // Hits are written into mFirst first, then mLast, and the edge tests stop once two
	        // hits are found. A corner counts for one edge only, so a line through it still gets
	        // two ends.
	        PointF lastPoint = mFirst;
	        // Counts edge hits; once two are found, the remaining edges are skipped.
	        int count = 0;
	        if (y0 >= 0 && y0 <= height) {
	        	lastPoint.x = 0;
	        	lastPoint.y = y0;
	        	lastPoint = mLast;
	        	count++;
	        }
	        // y = 0;
	        float x0 = -b;
	        if (x0 > 0 && x0 <= width) {
	        	lastPoint.x = x0;
	        	lastPoint.y = 0;
	        	lastPoint = mLast;
	        	count++;
	        }
	        if (count != 2) {
	        	// x = width;
	        	y0 = (-b - width) / a;
	        	if (y0 > 0 && y0 <= height) {
	        		lastPoint.x = width;
	        		lastPoint.y = y0;
	        		lastPoint = mLast;
	        		count++;
	        	}
	        	if (count != 2) {
	        		// y = height;
	        		x0 = -b - height * a;
	        		// This last edge writes straight into mLast and uses strict bounds at both
	        		// ends.
	        		if (x0 > 0 && x0 < width) {
	        			mLast.x = x0;
	        			mLast.y = height;
	        		}
	        	}
	        }
		}
	}
	
	public PointF getFirst() {
		return mFirst;
	}
	
	public PointF getLast() {
		return mLast;
	}
	
	/**
	 * Builds a quadrilateral band BOUNDARY_SIZE wide on each side, offset across the line's
	 * dominant direction. Example: (0, 0) to (100, 10) is not vertical, giving corners (0, -16),
	 * (0, 16), (100, 26) and (100, -6).
	 */
	private void initBoundary() {
		Boundary boundary = new Boundary();
		// Equal spans count as horizontal, so the band is then offset in y.
		boolean isVertical = Math.abs(mFirst.y - mLast.y) > Math.abs(mFirst.x - mLast.x);
		float x, y;
		x = isVertical ? (mFirst.x - BOUNDARY_SIZE) : mFirst.x;
		y = isVertical ? mFirst.y : (mFirst.y - BOUNDARY_SIZE);
		boundary.moveTo(x, y);
		x = isVertical ? (mFirst.x + BOUNDARY_SIZE) : mFirst.x;
		y = isVertical ? mFirst.y : (mFirst.y + BOUNDARY_SIZE);
		boundary.lineTo(x, y);
		x = isVertical ? (mLast.x + BOUNDARY_SIZE) : mLast.x;
		y = isVertical ? mLast.y : (mLast.y + BOUNDARY_SIZE);
		boundary.lineTo(x, y);
		x = isVertical ? (mLast.x - BOUNDARY_SIZE) : mLast.x;
		y = isVertical ? mLast.y : (mLast.y - BOUNDARY_SIZE);
		boundary.lineTo(x, y);		
		boundary.close();
		setBoundary(boundary);
		buildRegion();
	}
	
	private void initEditRect() {		
		// The edit rect is a square whose side is the longer span, centred on the segment's
		// midpoint. Example: (0, 0) and (100, 40) give length 100 and the square (0, -30, 100,
		// 70).
		float length = Math.abs(mFirst.x - mLast.x) > Math.abs(mFirst.y - mLast.y) ? 
				Math.abs(mFirst.x - mLast.x) : Math.abs(mFirst.y - mLast.y);
		
		float left = (mFirst.x + mLast.x - length) / 2;
		float right = (mFirst.x + mLast.x + length) / 2;
		float top = (mFirst.y + mLast.y - length) / 2;
		float bottom = (mFirst.y + mLast.y + length) / 2;
		
		RectF editRect = new RectF(left, top, right, bottom);
		setEditRect(editRect);
	}
	
	@Override
	protected void drawEditRectCircle(int index, float cx, float cy, float radius, Canvas canvas, Paint paint) {
		// Handles 1 to 4 get the cross, cut, to-back and anchor icons; any other index draws
		// nothing for this line.
		if (index == 1) {
			drawEditRectCross(cx, cy, radius, canvas, paint);
		} else if (index == 2) {
			drawEditRectCut(cx, cy, radius, canvas, paint);
		} else if (index == 3) {
			drawEditRectToBack(cx, cy, radius, canvas, paint);
		} else if (index == 4) {
			drawEditRectAnchor(cx, cy, radius, canvas, paint);
		}
	}
	
	@Override
	public void transform(Matrix matrix) {
		// The base transform runs first; a null matrix leaves the points unchanged.
		super.transform(matrix);
		
		if (matrix != null) {			
			// Both ends go into one array so a single mapPoints call maps them together.
			float[] pts = new float[4];
			pts[0] = mFirst.x; pts[1] = mFirst.y;
			pts[2] = mLast.x; pts[3] = mLast.y;
			matrix.mapPoints(pts);
			mFirst.set(pts[0], pts[1]);
			mLast.set(pts[2], pts[3]);
		}
	}

	/**
	 * Only the top-right handle counts as the cut circle.
	 */
	@Override
	public boolean isCircleCut(editCircleType type) {
		return type == editCircleType.TOP_RIGHT;
	}
}
