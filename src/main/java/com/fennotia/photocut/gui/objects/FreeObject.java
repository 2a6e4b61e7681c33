/*
 * Records a freehand stroke as a Boundary path and draws it with the object's theme and transform.
 * add takes touch events: the first creates the boundary at the touch point, later ones extend it
 * with straight segments, and up or cancel close it unless the mask type is open. mFirst and mLast
 * hold the stroke's end points and follow the object through transform.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.MaskType;
import com.fennotia.photocut.gui.util.PaintTheme;

public class FreeObject extends PCObject {
    PointF mFirst;
    PointF mLast;
    MaskType mType;

    public FreeObject(PCObject parent, MaskType type) {
        super(parent);
        mType = type;
    }

    @Override
    public FreeObject isFree() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.FREE;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Boundary boundary = getBoundary();
        if (boundary == null)
            return;

        savePaint(paint);

        PaintTheme theme = getTheme();

        paint.setStyle(theme.style());
        paint.setColor(theme.color());
        paint.setPathEffect(theme.effect());

        // The object's transform is applied to the canvas for both the stroke and the edit frame,
        // and the caller's matrix is put back at the end.
        Matrix matrix = canvas.getMatrix();
        Matrix trasform = saveTransform(matrix);
        canvas.setMatrix(trasform);

        canvas.drawPath(getBoundary(), paint);

        // Paint is restored before the edit frame is drawn, so the frame starts from the caller's
        // paint settings rather than the theme's.
        restorePaint(paint);

        if (isSelect())
            drawEditRect(canvas, paint, getEditRect());

        canvas.setMatrix(matrix);
    }

    public Rect add(PCMotionEvent event) {
        Rect rect = null;

        int action = event.getActionMasked();
        // Up and cancel return null; other events return only the area between the previous and
        // new point, so just the new segment is redrawn.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Boundary boundary = getBoundary();
            if (boundary != null && !mType.isOpen())
                boundary.close();
        }
        else {
            PointF p = event.getLastLocation();
            Boundary boundary = getBoundary();
            if (boundary == null) {
                boundary = new Boundary();
                setBoundary(boundary);
                boundary.moveTo(p.x, p.y);
                mFirst = p;
                mLast = p;
                rect = LineObject.getRect(mFirst, mLast);
            }
            else {
                boundary.lineTo(p.x, p.y);
                rect = LineObject.getRect(mLast, p);
                mLast = p;
            }
        }
        return rect;
    }

    public PointF getFirst() {
        return mFirst;
    }

    public PointF getLast() {
        return mLast;
    }

    public void initEditRect() {
        Region region = getRegion();
        if (region != null) {
            Rect rect = region.getBounds();
            // A negative inset grows the rectangle by 32 pixels on each side: bounds 100..200
            // become 68..232.
            rect.inset(-32, -32);
            setEditRect(rect);
        }
    }

    @Override
    protected void drawEditRectCircle(int i, float centerX, float centerY, float r, Canvas canvas, Paint paint) {
        if (i == 1) {
            drawEditRectCross(centerX, centerY, r, canvas, paint);
        }
        else if (i == 2) {
            drawEditRectCut(centerX, centerY, r, canvas, paint);
        }
        else if (i == 3) {
            drawEditRectToBack(centerX, centerY, r, canvas, paint);
        }
        else if (i == 4) {
            drawEditRectAnchor(centerX, centerY, r, canvas, paint);
        }
    }

    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);

        // The end points are mapped with the same matrix so getFirst and getLast stay on the
        // transformed stroke; both values are read before either is set, which matters while
        // mFirst and mLast are still the same object.
        if (matrix != null) {
            float[] values = new float[] { mFirst.x, mFirst.y, mLast.x, mLast.y };
            matrix.mapPoints(values);
            mFirst.set(values[0], values[1]);
            mLast.set(values[2], values[3]);
        }
    }

    @Override
    public boolean isCircleCut(editCircleType index) {
        return index == editCircleType.TOP_RIGHT;
    }
}
