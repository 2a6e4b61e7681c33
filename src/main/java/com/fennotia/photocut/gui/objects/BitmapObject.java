/*
 * A scene object that draws a bitmap cut by masks inside a rectangular boundary. draw applies the
 * object's transform and shadow, then renders the bitmap into an offscreen layer. Masks erase
 * parts of that layer with CLEAR, attachments paint over it, and the layer is composited back. add
 * turns a drag gesture into the boundary rectangle and returns the area to redraw. dup shares the
 * same Bitmap instance but copies the boundary, points, matrix and masks.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.view.MotionEvent;

import java.util.List;

public class BitmapObject extends PCObject {

    /**
     * Drawn at 0,0 in the object's own coordinates.
     */
    private Bitmap mBitmap;
    private boolean mDrawBoundary = false;
    /**
     * Start and latest point of the drag that defines mRect.
     */
    private PointF mFirst, mLast;
    private RectF mRect;
    private static final Xfermode mModeClear = new PorterDuffXfermode(
            PorterDuff.Mode.CLEAR);

    public BitmapObject(PCObject parent) {
        super(parent);
    }

    public BitmapObject(PCObject parent, Bitmap bitmap) {
        super(parent);
        mBitmap = bitmap;
        if (bitmap != null) {
            // The boundary starts as the bitmap's full extent; a 200x100 bitmap gives the rect 0,0
            // to 200,100.
            Boundary b = new Boundary(new RectF(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()));
            setBoundary(b);
        }
    }

    @Override
    public BitmapObject isBitmap() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.BITMAP;
    }

    @Override
    public PCObject dup(PCObject parent) {
        BitmapObject p = new BitmapObject(parent, mBitmap);
        copyTo(p);
        return p;
    }

    protected void copyTo(BitmapObject obj) {
        if (getBoundary() != null) {
            Boundary b = new Boundary(getBoundary());
            obj.setBoundary(b);
        }
        if (mFirst != null) {
            obj.mFirst = new PointF(mFirst.x, mFirst.y);
        }
        if (mLast != null) {
            obj.mLast = new PointF(mLast.x, mLast.y);
        }
        obj.setMatrix(new Matrix(getMatrix()));
        List<PCMask> masks = getMasks();
        if (masks != null) {
            for (PCMask pcMask : masks) {
                PCMask newPathMask = new PCMask(pcMask);
                // Each mask keeps its role in the copy: attachments go back through addAttach and
                // the others through addMask, so the copy erases and paints the same way.
                if (isAttachment(pcMask)) {
                    obj.addAttach(newPathMask);
                } else {
                    obj.addMask(newPathMask);
                }
            }
        }
        obj.mDrawBoundary = mDrawBoundary;
        obj.mRect = new RectF(mRect);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        savePaint(paint);
        Rect bounds;
        Matrix save = canvas.getMatrix();
        // The offscreen layer is normally bounded by the region; when the boundary outline is
        // shown, the boundary path's bounds are rounded out to whole pixels instead.
        if (!mDrawBoundary) {
            Region r = getRegion();
            bounds = r.getBounds();
        } else {
            RectF b = new RectF();
            bounds = new Rect();
            getBoundary().computeBounds(b, false);
            b.roundOut(bounds);
        }
        canvas.setMatrix(saveTransform(save));

        // The shadow is drawn before the layer is opened, so the mask erasing cannot remove it.
        drawShadow(canvas, paint);

        // The separate layer confines CLEAR to the bitmap's own pixels; without it the masks would
        // punch holes in whatever lies beneath on the canvas.
        int sc = canvas.saveLayer(bounds.left, bounds.top, bounds.right,
                bounds.bottom, null, Canvas.ALL_SAVE_FLAG);
        drawBitmap(canvas, paint);

        drawMasks(canvas, paint);

        canvas.restoreToCount(sc);
        if (isSelect()) {
            drawEditRect(canvas, paint);
        }
        canvas.setMatrix(save);
        // The red outline is drawn after the saved matrix is back, so it uses the canvas's
        // original coordinates.
        if (mDrawBoundary) {
            paint.setColor(0xffff0000);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(getBoundary(), paint);
        }
        restorePaint(paint);
    }

    protected void drawMasks(Canvas canvas, Paint paint) {
        List<PCMask> masks = getMasks();
        if (masks != null && !masks.isEmpty()) {
            // Under CLEAR the colour has no effect and the covered pixels become transparent.
            paint.setColor(0xff0000ff);
            paint.setXfermode(mModeClear);
            for (PCMask mask : masks) {
                if (isAttachment(mask)) {
                    // Attachments are painted normally, and CLEAR is set again for the masks that
                    // follow.
                    paint.setXfermode(null);
                    mask.draw(getContext(), canvas, paint);
                    paint.setXfermode(mModeClear);
                    continue;
                }
                // FILL_AND_STROKE erases both the inside of the path and its stroke width.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (mask.getPath() != null) {
                    canvas.drawPath(mask.getPath(), paint);
                } else if (mask.getText() != null) {
                    mask.drawText(getContext(), canvas, paint);
                }
            }
            // Clear mode is removed so later drawing with this paint is normal.
            paint.setXfermode(null);
        }
    }

    protected void drawEditRect(Canvas canvas, Paint paint) {
        RectF rectf = getEditRect();
        if (rectf != null) {
            drawEditRect(canvas, paint, rectf);
        }
    }

    public Rect add(PCMotionEvent event) {
        Rect d = null;
        int action = event.getActionMasked();
        // Lifting or cancelling leaves the rectangle as it is and returns no dirty area.
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
            return d;
        }

        Boundary b = getBoundary();
        if (b == null) {
            b = new Boundary();
            setBoundary(b);
        }

        Rect r = new Rect();
        // A move assumes an ACTION_DOWN came first, since it reads mFirst and mLast.
        if (action == MotionEvent.ACTION_DOWN) {
            mFirst = event.getInitialLocation();
            mLast = event.getLastLocation();
            mRect = LineObject.getRectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
            // The boundary is reset on every event so it holds only the current rectangle.
            b.reset();
            b.addRect(mRect, Path.Direction.CW);
            mRect.roundOut(r);
            d = dirtyInset(r);
        } else {
            // The rectangle from before this move is kept, so the dirty area can cover both where
            // the rectangle was and where it is now.
            RectF old = LineObject.getRectF(mFirst.x, mFirst.y, mLast.x,
                    mLast.y);
            mLast = event.getLastLocation();
            mRect = LineObject.getRectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
            b.reset();
            b.addRect(mRect, Path.Direction.CW);
            r = computeBounds(old, mRect);
            d = dirtyInset(r);
        }
        return d;
    }

    protected void drawBitmap(Canvas canvas, Paint paint) {
        canvas.drawBitmap(mBitmap, 0, 0, paint);
    }

    public void setDrawBoundary(boolean drawBoundary) {
        mDrawBoundary = drawBoundary;
    }

    protected boolean isDrawBoundary() {
        return mDrawBoundary;
    }

    public RectF getRect() {
        return mRect;
    }

    public void setRect(RectF r) {
        mRect = new RectF(r);
    }

    @Override
    protected void drawShadowContents(Canvas canvas, Paint paint) {
        if (mRect != null) {
            canvas.drawRect(mRect, paint);
        }
    }

    @Override
    protected void drawEditRectCircle(int nextRect, float x, float y,
                                      float size, Canvas canvas, Paint p) {
        if (nextRect == 1) {
            drawEditRectCross(x, y, size, canvas, p);
        } else if (nextRect == 2) {
            drawEditRectDelete(x, y, size, canvas, p);
        } else if (nextRect == 3) {
            drawEditRectToBack(x, y, size, canvas, p);
        } else if (nextRect == 4) {
            drawEditRectAnchor(x, y, size, canvas, p);
        }
    }
}
