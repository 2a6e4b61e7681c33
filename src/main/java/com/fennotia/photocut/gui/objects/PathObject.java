/*
 * A shape object outlined by a Boundary path, built from a list of points, from a mask object's
 * path, or grown segment by segment from touch events in add. draw sets the object's matrix on the
 * canvas and draws the shadow first. It then fills the boundary in a separate layer, either with a
 * tiled four-bitmap pattern or with the theme's paint, erases or adds the masks, and restores the
 * canvas matrix and the paint. mFirst and mLast track the first and last points for buildPath,
 * add, initLocation and dup. The static drawBackground helpers do the tiling and can be used on
 * any rect.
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
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.PaintTheme;

import java.util.List;

/** PathObject is an object whose shape is given by a path boundary
 */
public class PathObject extends PCObject {
    /**
     * CLEAR erases the pixels it draws over. It is used both to cut away the pattern outside the
     * boundary and to punch out masks.
     */
    public static final Xfermode mModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PointF mFirst;
    private PointF mLast;
    private Boundary mBoundaryOrig;
    /**
     * Only copies the base object's state; the boundary must be set later, as dup does.
     */
    public PathObject(PCObject p) {
        super(p);
    }

    public PathObject(Path path, PCObject p) {
        super(p);
        Boundary b = new Boundary(path);
        setBoundary(b);
    }

    /** This constructor creates this object from the path of a mask object
     */
    public PathObject(MaskObject mObj, PCObject p) {
        super(p);
        Boundary b = new Boundary(mObj.getPath());
        setBoundary(b);
        setEditRect(mObj.getEditRect());
        if(mObj.isThemeSet()) 
        	setTheme(mObj.getTheme());
    }

    public PathObject isPath() { return this; }
    public ObjType type() { return ObjType.PATH; }

    /**
     * Each mask is copied with PCMask's copy constructor and goes back into the same list,
     * attachments or masks, that it came from.
     */
    public PCObject dup(PCObject p) {
        PathObject path = new PathObject(p);
        Boundary b = new Boundary(getBoundary());
        path.setBoundary(b);

        if(mFirst!=null)
            path.mFirst = new PointF(mFirst.x, mFirst.y);
        if(mLast!=null)
            path.mLast = new PointF(mLast.x, mLast.y);
        List<PCMask> masks = getMasks();
        if(masks!=null) {
            for(PCMask mask : masks) {
                PCMask dupMask = new PCMask(mask);
                if(isAttachment(mask)) {
                    path.addAttach(dupMask);
                } else path.addMask(dupMask);
            }
        }
        if(isThemeSet()) {
            path.setTheme(getTheme());
        }
        path.setMatrix(new Matrix(getMatrix()));
        path.setBackgroundBitmaps(getBackgroundBitmaps());
        path.setShadow(getShadow());
        path.setEditRect(getEditRect());
        path.setTransparency(getTransparency());
        return path;
    }

    /** This method builds a closed boundary from the given points.
     */
    public void buildPath(List<PointF> points) {
        // The first point is moved to and each later point is joined by a line, then the path is
        // closed. With one point, or an empty list, mLast becomes (0,0) because fX and fY are only
        // set for later points. An empty list also leaves mFirst as it was.
        Boundary boundary = new Boundary();
        setBoundary(boundary);
        boolean bFirst = true;
        float fX = 0, fY = 0;
        for(PointF p : points) {
            if(bFirst) {
                boundary.moveTo(p.x, p.y);
                mFirst = new PointF(p.x, p.y);
                bFirst = false;
            } else {
                fX = p.x;
                fY = p.y;
                boundary.lineTo(fX, fY);
            }
        }
        boundary.close();
        boundary.notifyChanged();
        mLast = new PointF(fX, fY);
    }

    /** This method draws the tiled bitmap pattern over the rounded-out rect
     */
    public static void drawBackground(RectF rect, Bitmap[] bitmaps, Canvas canvas, Paint paint) {
    	Rect iRect = new Rect();
    	// roundOut grows the rect to whole pixels; for example, (0.5, 0.5, 10.2, 10.2) becomes (0,
    	// 0, 11, 11).
    	rect.roundOut(iRect);
    	drawBackground(iRect, bitmaps, canvas, paint);
    }

    /** This method returns the tile size of the pattern, from 4 up to 64
     */
    public static int getBackgroundSize(int inSize) {
        // Examples: 16 or less gives 4; 100 gives 4 + (int)(84 * 0.121) = 4 + 10 = 14; 511 gives 4
        // + (int)(59.895) = 63; 512 or more gives 64.
        int outSize = 4;
        if(inSize < 512) {
            if(inSize >16)
                outSize += (int) (((float) (inSize - 16)) * 0.121F);
        } else outSize = 64;
        return outSize;
    }

    public static void drawBackground(Rect rect, Bitmap[] bitmaps, Canvas canvas, Paint paint) {
        int width = rect.width();
        int height = rect.height();
        // The smaller side of the rect decides the tile size.
        int imageSize = (width>height)? height : width;
        imageSize = getBackgroundSize(imageSize);
        Rect src = new Rect();
        Rect dst = new Rect();
        // Requires at least four bitmaps. The source rect is taken from the first bitmap and used
        // for all four.
        Bitmap bitmap = bitmaps[0];
        Bitmap bitmapX = bitmaps[1];
        Bitmap bitmapY = bitmaps[2];
        Bitmap bitmapXY = bitmaps[3];
        src.left = src.top = 0;
        src.right = bitmap.getWidth();
        src.bottom = bitmap.getHeight();
        int cntX = 0;
        // alternate the mirrored bitmaps so adjacent tiles join seamlessly
        for(int x = rect.left; x < rect.right; x += imageSize) {
            int cntY = 0;
            for(int y = rect.top; y < rect.bottom; y += imageSize) {
                Bitmap bm;
                if((cntX % 2) == 0) {
                    if((cntY % 2) == 0) bm = bitmap;
                    else bm = bitmapY;
                } else {
                    if((cntY % 2) == 0) bm = bitmapX;
                    else bm = bitmapXY;
                }
                // Tiles on the right and bottom edges may run past rect. In drawBoundary, the
                // inverse-fill clear then erases whatever lies outside the boundary.
                dst.left = x;
                dst.top = y;
                dst.right = x + imageSize;
                dst.bottom = y + imageSize;
                canvas.drawBitmap(bm, src, dst, paint );
                cntY++;
            }
            cntX++;
        }
    }
    
    private void drawBoundary(Canvas canvas, Paint paint) {
        RectF bounds = new RectF();
    	Boundary boundary = getBoundary();
        boundary.computeBounds(bounds, false);
    	// Alpha is saved so the object's transparency affects only this draw, and it is restored
    	// at the end.
    	int prevAlpha = paint.getAlpha();
    	if(getTransparency()>=0)
    		paint.setAlpha(getTransparency());
        Bitmap[] bitmaps = getBackgroundBitmaps();
        // A non-null first bitmap selects the pattern fill. Otherwise the theme's style, color,
        // path effect and shader are used.
        if(bitmaps[0] != null) {
            drawBackground(bounds, bitmaps, canvas, paint);
            paint.setXfermode(mModeClear);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With CLEAR, the inverse fill erases everything outside the path and leaves the
            // pattern only inside. The fill type is then set back to EVEN_ODD so later draws of
            // the same path fill the inside again.
            boundary.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawPath(boundary, paint);
            paint.setXfermode(null);
            boundary.setFillType(Path.FillType.EVEN_ODD);
        } else {
            PaintTheme theme = getTheme();
            paint.setStyle(theme.style());
            paint.setColor(theme.color());
            paint.setPathEffect(theme.effect());
            Shader shader = theme.shader(bounds.left, bounds.top, bounds.right, bounds.bottom);
            paint.setShader(shader);
            // Set again because setColor also replaces the paint's alpha with the color's alpha.
            if(getTransparency()>=0) paint.setAlpha(getTransparency());
            canvas.drawPath(boundary, paint);
            paint.setShader(null);
            paint.setPathEffect(null);
        }
        paint.setAlpha(prevAlpha);
    }


    /**
     * Plain masks are drawn with CLEAR and the FILL_AND_STROKE style, so they erase. Attachments
     * are drawn with no transfer mode, so they paint on top, and CLEAR is restored after each one.
     */
    private void drawMasks(Canvas canvas, Paint paint) {
        List<PCMask> masks = getMasks();
        if(masks!=null && !masks.isEmpty()) {
            paint.setXfermode(mModeClear);
            for(PCMask mask : masks) {
                if(isAttachment(mask)) {
                    paint.setXfermode(null);
                    mask.draw(getContext(), canvas, paint);
                    paint.setXfermode(mModeClear);
                } else {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    mask.draw(getContext(), canvas, paint);
                }
            }
            paint.setXfermode(null);
        }
    }
    
    private void drawEditRect(Canvas canvas, Paint paint) {
    	RectF rect = getEditRect();    	
        if(rect!=null)
        	drawEditRect(canvas, paint, rect);
    }

    /**
     * A stroke-only theme with no pattern gets no shadow, even when the base class asks for one.
     */
    protected boolean needShadow() {
    	boolean ret = super.needShadow();
    	if(ret) {
            Bitmap[] bitmaps = getBackgroundBitmaps();
            if(bitmaps[0] == null && getTheme().style() == Paint.Style.STROKE) ret = false;
    	}
    	return ret;
    }
            
    public void draw(Canvas canvas, Paint paint) {
        Boundary boundary = getBoundary();
        if(boundary == null ) return;
        Rect rect = getRegion().getBounds();
        savePaint(paint);
        getMasks();
        Matrix prevMatrix = canvas.getMatrix();
        Matrix matrix = saveTransform(prevMatrix);
        
        canvas.setMatrix(matrix);
        drawShadow(canvas, paint);
        // The layer keeps the CLEAR draws from erasing anything but this object's own pixels;
        // restoreToCount then puts the result onto the canvas. The shadow is drawn before the
        // layer, so it is not erased.
        int saveCount  = canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, null, Canvas.ALL_SAVE_FLAG);
        drawBoundary(canvas, paint);
    	drawMasks(canvas, paint);
        canvas.restoreToCount(saveCount);
        
        if(isSelect())
        	drawEditRect(canvas, paint);
        canvas.setMatrix(prevMatrix);
        restorePaint(paint);
    }

    public Rect add(PCMotionEvent evt) {
        Rect region = null;
        int action = evt.getActionMasked();
        // Lifting or cancelling changes nothing and returns null.
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) return region;
        Boundary boundary = getBoundary();
        if(boundary == null) {
            boundary = new Boundary();
            setBoundary(boundary );
        }
        RectF bounds = new RectF();
        Rect targetRect = new Rect();
        // A down event restarts the path as one segment from the initial to the last location.
        // Later events extend it with lineTo. The bounds of the whole path, not just the new
        // segment, are rounded out and passed to dirtyInset.
        if(action == MotionEvent.ACTION_DOWN) {
            mFirst = evt.getInitialLocation();
            mLast = evt.getLastLocation();
            boundary.reset();
            boundary.moveTo(mFirst.x, mFirst.y);
            boundary.lineTo(mLast.x, mLast.y);
            boundary.computeBounds(bounds, false);
            bounds.roundOut(targetRect);
            region = dirtyInset(targetRect);
        } else {
            mLast = evt.getLastLocation();
            boundary.lineTo(mLast.x, mLast.y);
            boundary.computeBounds(bounds, false);
            bounds.roundOut(targetRect);
            region = dirtyInset(targetRect);
        }
        return region;
    }

    protected void drawShadowContents(Canvas canvas, Paint paint) {
        canvas.drawPath(getBoundary(), paint);
    }

    /**
     * Index 1 to 4 selects the cross, cut, to-back or anchor icon; any other index draws nothing.
     */
    protected void drawEditRectCircle(int index, float centerX, float centerY, float radius, Canvas canvas, Paint paint) {
    	if(index == 1) drawEditRectCross(centerX, centerY, radius, canvas, paint);
        else if(index == 2) drawEditRectCut(centerX, centerY, radius, canvas, paint);
        else if(index == 3) drawEditRectToBack(centerX, centerY, radius, canvas, paint);
        else if(index == 4) drawEditRectAnchor(centerX, centerY, radius, canvas, paint);    	
    }
    
    /**
     * Only the top-right circle is the cut handle.
     */
    public boolean isCircleCut(editCircleType type) {
        boolean ret = false;
        if(type == editCircleType.TOP_RIGHT) ret = true;
        return ret;
    }
    
    /**
     * Resets both points to the defaults and sizes the edit rect from them; it always returns
     * true.
     */
    public boolean initLocation() {
    	mFirst = getDefaultLocationFirst();
    	mLast = getDefaultLocationLast();
    	setEditRect(mFirst, mLast);
    	return true;
    }
}
