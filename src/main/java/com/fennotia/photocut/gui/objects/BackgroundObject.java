/*
 * Paints the background layer of the edit canvas. When disabled it fills with opaque black.
 * Otherwise it draws a cached, layer-sized bitmap tiled from four background bitmaps, or a solid
 * colour when none is available: the theme colour, or white with no theme. getBitmap builds the
 * cache lazily, and changing the theme, the background selection or the size recycles it, so the
 * next draw rebuilds it.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.fennotia.photocut.gui.util.PaintTheme;

public class BackgroundObject extends PCObject {
    Bitmap mBitmap;
    Paint mPaint;
    PointF mSelectLocation;
    /**
     * When true, both draw methods paint black instead of the background.
     */
    boolean mDisabled = false;

    /**
     * Side in pixels of each tile cell in createBitmap, whatever size the source bitmaps are.
     */
    public final static int BACKGROUND_BITMAP_SIZE = 64;
    private static final int DISABLED_COLOR = 0xff000000;
    /**
     * The edit square's side is this fraction of the layer's shorter side.
     */
    private static final float EDIT_RECT_SIZE_RATIO = (float) 0.30;

    public BackgroundObject(PCObject parent) {
        super(parent);
    }

    @Override
    public BackgroundObject isBackground() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.BACKGROUND;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (isDisabled()) {
            clearDraw(canvas, paint);
        } else {
            Bitmap bitmap = getBitmap();
            // The full draw clears the canvas matrix so the tiles line up with layer pixels
            // whatever the view transform is; the saved matrix is restored afterwards.
            Matrix save = canvas.getMatrix();
            canvas.setMatrix(null);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, paint);
            } else {
                drawColor(canvas, paint);
            }
            canvas.setMatrix(save);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect rect) {
        if (isDisabled()) {
            clearDraw(canvas, paint, rect);
        } else {
            // A null rect means a full redraw.
            if (rect == null) {
                draw(canvas, paint);
                return;
            }
            Bitmap bitmap = getBitmap();
            Matrix saveCanvasMatrix = canvas.getMatrix();
            Matrix saveObjectMatrix = new Matrix();

            canvas.setMatrix(saveTransform(saveObjectMatrix));

            if (bitmap != null) {
                // Using the same rect as source and destination copies just that area without
                // scaling.
                canvas.drawBitmap(bitmap, rect, rect, paint);
            } else {
                drawColor(canvas, paint);
            }
            canvas.setMatrix(saveCanvasMatrix);
        }
    }

    @Override
    public void setTheme(PaintTheme t) {
        super.setTheme(t);
        // Recycling frees the old tiled bitmap's pixels; clearing the field makes getBitmap
        // rebuild it with the new theme.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void setTheme(int index) {
        super.setTheme(index);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void selectBackground(int index) {
        super.selectBackground(index);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void setSelectLocation(PointF selectLocation) {
        mSelectLocation = selectLocation;
        // Example: on a 1000x600 layer the half side is 600 * 0.30 / 2 = 90, so the square spans
        // 180 pixels around the touch point.
        float size = getLayerWidth() > getLayerHeight() ? getLayerHeight() : getLayerWidth();
        size *= EDIT_RECT_SIZE_RATIO / 2;
        RectF r = new RectF(selectLocation.x - size, selectLocation.y - size,
                selectLocation.x + size, selectLocation.y + size);
        setEditRect(r);
    }

    public void setSize(int w, int h) {
        // Only drops the cache; the next getBitmap rebuilds it from getLayerWidth and
        // getLayerHeight.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public Bitmap getBitmap() {
        Bitmap b = null;
        if (mBitmap != null) {
            b = mBitmap;
        } else {
            Bitmap[] bitmaps = getBackgroundBitmaps();
            // Only the first entry is checked before building, but createBitmap reads all four;
            // with no first bitmap this returns null and drawing falls back to a colour.
            if (bitmaps[0] != null) {
                createBitmap(bitmaps);
                b = mBitmap;
            }
        }
        return b;
    }

    /**
     * Each flip scales one axis by -1 and then shifts it by the dimension, so pixels land back
     * inside the bitmap. With width 64, x = 10 goes to -10 and then to 54. Both flags together
     * give a 180 degree turn, and neither gives a plain copy in a new ARGB_8888 bitmap.
     */
    public static Bitmap getMirrorBitmap(Bitmap bitmap, boolean hrot, boolean vrot) {
        Canvas c = new Canvas();
        Paint p = new Paint();
        p.setDither(true);
        p.setAntiAlias(true);
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(b);
        Matrix m = new Matrix();
        if (hrot) {
            m.postScale(-1, 1);
            m.postTranslate(bitmap.getWidth(), 0);
        }
        if (vrot) {
            m.postScale(1, -1);
            m.postTranslate(0, bitmap.getHeight());
        }
        c.setMatrix(m);
        c.drawBitmap(bitmap, 0, 0, p);
        return b;
    }

    public void createBitmap(Bitmap[] bitmaps) {
        int bw = BACKGROUND_BITMAP_SIZE, bh = BACKGROUND_BITMAP_SIZE;
        // The cache is exactly the layer's size, so tiles on the last row or column that run past
        // the edge are cut off.
        mBitmap = Bitmap.createBitmap(getLayerWidth(),
                getLayerHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);
        }
        c.setBitmap(mBitmap);
        int cnt1 = 0, cnt2;
        Bitmap b0 = bitmaps[0], b1 = bitmaps[1], b2 = bitmaps[2], b3 = bitmaps[3];
        // src covers all of b0 and is used for all four tiles, so each tile is scaled into a 64x64
        // cell.
        Rect src = new Rect(), dst = new Rect();
        src.left = 0;
        src.top = 0;
        src.right = b0.getWidth();
        src.bottom = b0.getHeight();
        // Tile the layer, alternating the mirrored variants by column and row parity
        for (int ix = 0; ix < getLayerWidth(); ix += bw, cnt1++) {
            cnt2 = 0;
            Bitmap b;
            for (int iy = 0; iy < getLayerHeight(); iy += bh, cnt2++) {
                // Even column and even row take b0, even column and odd row b2, odd column and
                // even row b1, odd column and odd row b3; for example the cell at x = 64, y = 128
                // has column 1 and row 2, so it gets b1.
                if ((cnt1 % 2) == 0) {
                    if ((cnt2 % 2) == 0) {
                        b = b0;
                    } else {
                        b = b2;
                    }
                } else {
                    if ((cnt2 % 2) == 0) {
                        b = b1;
                    } else {
                        b = b3;
                    }
                }
                dst.left = ix;
                dst.top = iy;
                dst.right = ix + bw;
                dst.bottom = iy + bh;
                c.drawBitmap(b, src, dst, mPaint);
            }
        }
    }

    private void drawColor(Canvas canvas, Paint paint) {
        // The paint is not used; the whole clip is flooded with one colour.
        if (!isThemeSet()) {
            canvas.drawColor(Color.WHITE);
        } else {
            PaintTheme theme = getTheme();
            canvas.drawColor(theme.color());
        }
    }

    @Override
    protected void drawEditRectCircle(int nextRect, float x, float y, float size,
                                      Canvas canvas, Paint p) {
        // Corner 1 gets a cross handle, 2 and 3 call drawEditRectNothing, and 4 gets an anchor;
        // any other value draws nothing.
        if (nextRect == 1) {
            drawEditRectCross(x, y, size, canvas, p);
        } else if (nextRect == 2) {
            drawEditRectNothing(x, y, size, canvas, p, nextRect);
        } else if (nextRect == 3) {
            drawEditRectNothing(x, y, size, canvas, p, nextRect);
        } else if (nextRect == 4) {
            drawEditRectAnchor(x, y, size, canvas, p);
        }
    }

    public void setDisabled(boolean d) {
        mDisabled = d;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    private static final Xfermode mModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private void clearDraw(Canvas canvas, Paint paint) {
        // Fills the whole clip with opaque black.
        canvas.drawColor(DISABLED_COLOR);
    }

    private void clearDraw(Canvas canvas, Paint paint, Rect rect) {
        // Style and colour are switched only for this fill and put back afterwards, so the
        // caller's paint comes back unchanged.
        final Paint.Style savedStyle = paint.getStyle();
        final int savedColor = paint.getColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DISABLED_COLOR);
        canvas.drawRect(rect, paint);
        paint.setColor(savedColor);
        paint.setStyle(savedStyle);
    }
}
