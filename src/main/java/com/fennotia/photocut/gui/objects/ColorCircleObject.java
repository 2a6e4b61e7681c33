/*
 * Draws a round colour picker: a dark ring split into one sector per paint theme, with a sample
 * square of each theme's colour and a highlight on the sector under the finger. createPaths builds
 * the sectors and squares once around the origin at MIN_RADIUS. setCenter then offsets them, and
 * setMoveTo or reset scales them, so the paths, the centre and mRadius must always change
 * together. Touch events go through add, which records the first and last points, centres the
 * circle on the first and grows it with the drag. draw picks the highlight from mLast, so it
 * relies on add having set it.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ColorCircleObject extends PCObject {
    static final float INNER_CIRCLE_POSITION = 0.5f;
    static final float SQUARE_POSITION = 0.6f;
    static final float SQUARE_SIZE_RATIO = 0.90f;
    static final float ALPHA_RATIO = 0.75f;

    static final int MIN_RADIUS = 30;

    static final int BACKGROUND_COLOR = 0xBB000000;
    static final int SELECT_COLOR = 0xff2f6699;
    static final int OUTER_COLOR1 = 0xff54151b;
    static final int OUTER_COLOR2 = 0xff939fb0;

    private Integer mSelectTheme = null;

    static final int GRADIENT_VARIATION = 50;

    /**
     * One sector path and one square path per theme, in the same order, so index k−1 in either
     * list belongs to theme k.
     */
    private List<Path> mPaths = new ArrayList<Path>();
    private List<Path> mSquares = new ArrayList<Path>();
    private PointF mFirst;
    private PointF mLast;

    /**
     * Radius the stored paths are currently scaled to; setMoveTo and reset divide by it to get
     * their scale factor.
     */
    private float mRadius = MIN_RADIUS;
    private float mCenterX = 0;
    private float mCenterY = 0;

    private int mSelected = 1;

    public ColorCircleObject(PCObject parent) {
        super(parent);
        create();
    }

    @Override
    public ColorCircleObject isColorCircle() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.COLORCIRCLE;
    }

    public void create() {
        mPaths.clear();
        mSquares.clear();
        createPaths();
    }

    /** Builds one pie sector and one colour square per theme, rotated around the origin. */
    public void createPaths() {
        int n = PaintTheme.getCount();
        float angle = 360.0f / n;

        RectF rectF = new RectF(-MIN_RADIUS, -MIN_RADIUS, MIN_RADIUS, MIN_RADIUS);

        // x and y are the point on the MIN_RADIUS circle at minus half a sector angle a, i.e.
        // (R·cos(a/2), −R·sin(a/2)); with 8 themes a = 45 and the point is about (27.7, −11.5), so
        // the first sector spans −22.5° to +22.5° around the positive x axis.
        double tangent = Math.tan( Math.toRadians(angle/2) );
        double x = MIN_RADIUS / Math.sqrt( (1 + Math.pow(tangent, 2)) );
        double y = - tangent * x;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(0, 0);
        path.lineTo((float) x , (float) y );
        path.arcTo(rectF, 360 - angle / 2, angle);
        path.lineTo(0, 0);

        Path square = null;

        float sx, sy, width, height;

        // For 8 themes the square runs over x 16.6 to 29.0 and y −6.2 to 6.2, straddling the
        // sector's centre line.
        sx = (float) (x * SQUARE_POSITION);
        sy = (float) (y * SQUARE_SIZE_RATIO * SQUARE_POSITION);
        width = -2 * sy;
        height = width;

        RectF rectSquare = new RectF(sx, sy, sx + width, sy + height);

        square = new Path();
        square.addRect(rectSquare, Path.Direction.CW);

        Matrix matrix = new Matrix();
        Path pathNew;
        mPaths.add(new Path(path));
        mSquares.add(new Path(square));

        // The same matrix gains one more sector angle each pass, so with the unrotated copy there
        // are exactly n sectors and n squares, copy k turned by (k−1)·a.
        for (int i = 0; i < n - 1; i++) {
            matrix.postRotate(angle);
            pathNew = new Path();
            path.transform(matrix, pathNew);
            mPaths.add(pathNew);

            Path squareNew = new Path();
            square.transform(matrix, squareNew);
            mSquares.add(squareNew);
        }
        mRadius = MIN_RADIUS;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        savePaint(paint);

        // The outer circle is clockwise and the inner one counter-clockwise, so the default
        // winding fill leaves the inner half empty and a ring is painted.
        Path path = new Path();
        path.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
        path.addCircle(mCenterX, mCenterY, mRadius * INNER_CIRCLE_POSITION, Path.Direction.CCW);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawPath(path, paint);

        mSelected = getSelectedTheme();
        if (mSelected >= 0) {
            paint.setColor(SELECT_COLOR);
            // mSelected is 1-based, hence the −1; the whole sector from the centre is painted over
            // the ring.
            canvas.drawPath(mPaths.get(mSelected - 1), paint);
        }
        int i = 1;
        RectF rect = new RectF();
        for (Path square : mSquares) {
            PaintTheme theme = Preferences.editColoringTheme(getContext(), i++);

            paint.setPathEffect(theme.effect());
            paint.setStyle(theme.style());

            square.computeBounds(rect, false);
            paint.setColor(theme.color());
            paint.setShader(theme.shader(rect.left, rect.top, rect.right, rect.bottom));

            canvas.drawPath(square, paint);
        }
        // Shader and path effect are cleared before the outline so the last square's theme does
        // not carry over to it.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(OUTER_COLOR1);
        canvas.drawCircle(mCenterX, mCenterY, mRadius + 1, paint);

        paint.setPathEffect(null);

        restorePaint(paint);
    }

    /** Returns the 1-based index of the sector under the last touch point, or -1 outside the circle. */
    private int getSelectedTheme() {
        // Points farther than mRadius return -1, but points inside the ring's hole still pick a
        // sector.
        float x0 = mLast.x - mCenterX;
        float y0 = mLast.y - mCenterY;

        double angleSelected = Math.atan2(y0, x0);

        double d = Math.sqrt( x0 * x0 + y0 * y0 );

        if (d > mRadius)
            return -1;

        // get angle of minX

        int n = PaintTheme.getCount();
        double angle = 360.0 / n;

        double tangent = Math.tan( Math.toRadians(angle/2) );
        double x = mRadius / Math.sqrt( (1 + Math.pow(tangent, 2)) );
        double y = - tangent * x;


        float minX = (float) x;
        float minY = (float) y;

        double angleMin = Math.atan2(minY, minX);

        // angleMin is −a/2, so adding it back makes 0° the start of sector 1; the angle is wrapped
        // to [0, 360) and split into n equal bins. With 8 themes a touch straight right gives
        // 22.5°, bin 0, result 1; a touch straight below on screen gives 112.5°, bin 2, result 3.
        double start = angleSelected - angleMin;

        double degree = Math.toDegrees(start);

        if (degree < 0)
            degree = degree + 360;

        int index = (int)(n * degree / 360);

        return index + 1;
    }

    public int selected() {
        return mSelected;
    }

    /**
     * Shifts the paths by the change in centre, which works only because they already sit around
     * the old centre.
     */
    public void setCenter(float x, float y) {
        float dx = x - mCenterX;
        float dy = y - mCenterY;

        mCenterX = x;
        mCenterY = y;

        for (Path path : mPaths)
            path.offset(dx, dy);

        for (Path square : mSquares)
            square.offset(dx, dy);
    }

    /** Grows the circle to the current radius; it never shrinks. */
    public void setMoveTo(float x, float y) {
        float radius = getRadius();
        if (radius <= mRadius)
            return;
        Matrix matrix = new Matrix();
        float scale = radius/mRadius;

        matrix.postScale(scale, scale, mCenterX, mCenterY);

        for (Path path : mPaths)
            path.transform(matrix);

        for (Path square : mSquares)
            square.transform(matrix);

        mRadius = radius;
    }

    public Rect add(PCMotionEvent event) {
        Rect rect = null;

        // Up and cancel return null; every other event returns the area to redraw.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mFirst = event.getInitialLocation();
                mLast = event.getLastLocation();
                setCenter(mFirst.x, mFirst.y);
                mRadius = MIN_RADIUS;
                setMoveTo(mLast.x, mLast.y);
                rect = getBounds();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                rect = null;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            default: {
                mLast = event.getLastLocation();
                setMoveTo(mLast.x, mLast.y);
                rect = getBounds();
                break;
            }
        }
        return rect;
    }

    /** Distance dragged from the first touch, clamped between MIN_RADIUS and 30% of the smaller layer side. */
    public float getRadius() {
        float r;

        if (mLast == null || mFirst == null) {
            r = MIN_RADIUS;
        }
        else {
            // On a 1000×800 layer the cap is 240: a drag of 100 gives 100, of 10 gives 30, of 300
            // gives 240. Below a smaller side of 100 the cap is under MIN_RADIUS, and a long drag
            // returns the cap.
            int layerWidth = getLayerWidth();
            int layerHeight = getLayerHeight();
            if (layerWidth > layerHeight)
                layerWidth = layerHeight;

            r = (float) layerWidth * 0.30f;

            float dx = mLast.x - mFirst.x;
            float dy = mLast.y - mFirst.y;

            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d > r) {
                // keep the maximum radius
            }
            else if (d < MIN_RADIUS)
                r = MIN_RADIUS;
            else
                r = d;
        }
        return r;
    }

    public Rect getBounds() {
        Rect rect;
        if (mFirst == null) {
            rect = new Rect(0, 0, getLayerWidth(), getLayerHeight());
        }
        else {
            // The bounds are the square around the circle of radius r at the first touch, widened
            // to whole pixels by roundOut.
            float r = getRadius();

            RectF rectF = new RectF(mFirst.x - r, mFirst.y - r,
                    mFirst.x + r, mFirst.y + r);
            rect = new Rect();
            rectF.roundOut(rect);
        }
        return rect;
    }

    public void getCenter(PointF c) {
        c.x = mCenterX;
        c.y = mCenterY;
    }

    public void reset() {
        // Moving the centre to the origin first makes the scale below shrink the paths back to
        // what createPaths built.
        setCenter(0.0f, 0.0f);
        float radius = MIN_RADIUS;
        Matrix matrix = new Matrix();
        float scale = radius/mRadius;
        matrix.postScale(scale, scale, mCenterX, mCenterY);

        for (Path path : mPaths)
            path.transform(matrix);

        for (Path square : mSquares)
            square.transform(matrix);
        mRadius = radius;
    }
}
