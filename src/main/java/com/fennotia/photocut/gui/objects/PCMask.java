/*
 * Holds one mask shape inside a fixed working box that runs from -2048 to 2048 on each axis, and
 * either draws it or tests points against it. A mask comes from one of four sources: a closed
 * path, a straight line extended to the box edges and closed along one side of the border, an
 * oval, or a text string placed by a matrix. Passing include as false selects the outside of the
 * shape instead. The hit region is built lazily and cached in mRegion. offset, transform and
 * buildPath(PointF, PointF, Direction) clear the cache so that the next getRegion call rebuilds
 * it. draw fills the path with background tiles or the theme, or hands text to drawText, and adds
 * a gray shadow only when the mask is attached.
 */
package com.fennotia.photocut.gui.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;

import com.fennotia.photocut.gui.text.FontSelector;
import com.fennotia.photocut.gui.util.MaskType;
import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.StyleImageView;

public class PCMask {
    /**
     * Mask outline; it stays null for masks built from text, which rely on mText and mMatrix
     * instead.
     */
    private Path mPath;
    /**
     * Cached hit region, built by getRegion and set to null whenever the geometry changes so that
     * it is rebuilt on next use.
     */
    private Region mRegion;
    private PaintTheme mTheme;
    /**
     * Shadow offset in pixels, applied on both axes after the canvas transform; a value of zero or
     * less turns the shadow off.
     */
    private int mShadow = 4;
    /**
     * Four background tiles. When slot 0 is non-null, draw fills the mask with them instead of the
     * theme.
     */
    private Bitmap[] mBackgroundBitmaps = new Bitmap[4];
    private int mResId = -1;
    private String mText;
    /**
     * Places the text in mask coordinates; for text masks, offset and transform change this matrix
     * in place of a path.
     */
    private Matrix mMatrix;
    private float mTextSize;
    /**
     * Five entries: start colour, end colour, stroke colour, shader kind and font index, read by
     * the getters near the end of the class.
     */
    private int[] mTextTheme;
    /**
     * DST_OUT keeps the destination only where the drawn source is transparent; drawTextReverse
     * uses it to cut with the text bitmap.
     */
    public static final Xfermode mReverseMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Set only for text masks built with include false; it selects drawTextReverse and the
     * inverted text region.
     */
    private boolean mReverse = false;
    /**
     * Turns on the shadow and, for text, the gradient colours and the stroke outline taken from
     * mTextTheme.
     */
    private boolean mAttachment = false;
    private Paint mStrokePaint;
    /**
     * Built on the first reverse draw and kept; it covers the padded text rectangle in the text's
     * local space.
     */
    private Bitmap mTextReverseBitmap;

    /**
     * Working box for line extension, border walks and regions; the literal 2048 in
     * buildReversePath and drawTextReverse matches these edges.
     */
    private int mLeft = -2048;
    private int mTop = -2048;
    private int mRight = 2048;
    private int mBottom = 2048;

    public PCMask() {
    }

    /**
     * Copies shadow, theme and background from the mask object, then builds the outline; include
     * false takes the outside of the shape.
     */
    public PCMask(MaskObject maskObject, boolean include) {
        mShadow = maskObject.getShadow();
        if(maskObject.isThemeSet())
            mTheme = new PaintTheme(maskObject.getTheme());
        setBackgroundBitmaps(maskObject.getBackgroundBitmaps());

        buildPath(maskObject, include);
    }

    /**
     * Only the first matching kind among text, line, and free or path is used. If none matches,
     * mPath and mText both stay null and getRegion returns null.
     */
    public PCMask(PCObject obj, boolean include) {
        mShadow = obj.getShadow();
        if(obj.isThemeSet())
            mTheme = new PaintTheme(obj.getTheme());
        setBackgroundBitmaps(obj.getBackgroundBitmaps());

        if(obj.isText() != null) {
            mText = obj.isText().getText();
            int[] t = obj.isText().getTextTheme();
            // Exactly five entries are copied, so the source theme array must have at least five.
            mTextTheme = new int[5];
            for(int i=0; i < 5; i++)
                mTextTheme[i] = t[i];
            mMatrix = obj.isText().getFullMatrix();
            mTextSize = obj.isText().getTextSize();
            mReverse = !include;
        }
        else if(obj.isLine() != null) {
            PointF b1 = new PointF();
            PointF b2 = new PointF();
            PointF first = obj.isLine().getFirst();
            PointF last = obj.isLine().getLast();

            // The line through both points is cut at the box edges. The contour starts at
            // whichever edge point is nearer the last point. It then walks the border clockwise
            // for include and counter-clockwise otherwise, so the two choices cover opposite sides
            // of the line.
            extendToBoundary(first, last, b1, b2);

            mPath = new Path();
            PointF b = getCloseOne(last, b1, b2);
            if(include) {
                mPath.moveTo(b.x, b.y);
                buildPathCW(b, b==b1? b2 : b1);

            }
            else {
                mPath.moveTo(b.x, b.y);
                buildPathCCW(b, b==b1? b2 : b1);
            }
        }
        else if(obj.isFree() != null || obj.isPath() != null) {
            if(!include)
                buildReversePath(obj.getBoundary());
            else
                mPath = new Path(obj.getBoundary());
        }
    }

    /**
     * A text mask keeps no path; both its region and its drawing come from the text bounds placed
     * by the full matrix.
     */
    public PCMask(TextObject obj, boolean include) {
        mShadow = obj.getShadow();
        mText = obj.getText();
        int[] t = obj.getTextTheme();
        mTextTheme = new int[5];
        for(int i=0; i < 5; i++)
            mTextTheme[i] = t[i];
        mMatrix = obj.getFullMatrix();
        mTextSize = obj.getTextSize();
        mReverse = !include;
    }

    /**
     * Deep copy: path, region, theme, matrix, text style and background bitmaps each get their own
     * copies. mResId stays -1, and the stroke paint and reverse bitmap are rebuilt lazily.
     */
    public PCMask(PCMask pcm) {
        if(pcm.mPath != null)
            mPath = new Path(pcm.mPath);
        if(pcm.mRegion != null)
            mRegion = new Region(pcm.mRegion);
        if(pcm.mTheme != null)
            mTheme = new PaintTheme(pcm.mTheme);
        mShadow = pcm.mShadow;
        setBackgroundBitmaps(pcm.getBackgroundBitmaps());
        if(pcm.getText() != null)
            mText = pcm.getText();
        if(pcm.mTextTheme != null) {
            mTextTheme = new int[5];
            for(int i=0; i<5; i++)
                mTextTheme[i] = pcm.mTextTheme[i];
        }
        if(pcm.mMatrix != null)
            mMatrix = new Matrix(pcm.mMatrix);
        mReverse = pcm.getReverse();
        mAttachment = pcm.mAttachment;
        mTextSize = pcm.mTextSize;
        // The region copied above is discarded and rebuilt from the copied path or text.
        buildRegion();
    }

    public void setAttachment(boolean attach) {
        mAttachment = attach;
    }

    public PaintTheme getTheme() {
        return mTheme;
    }

    /**
     * draw uses the theme only while background slot 0 is null.
     */
    public void setTheme(PaintTheme theme) {
        PCObject.clearBackgroundBitmaps(mBackgroundBitmaps);
        mTheme = theme;
    }

    /**
     * Fills all four slots, the decoded resource plus three variants from
     * BackgroundObject.getMirrorBitmap; draw passes this array to PathObject.drawBackground.
     */
    public void selectBackground(Context ctx, int newResId) {
        mResId = newResId;
        PCObject.clearBackgroundBitmaps(mBackgroundBitmaps);
        mBackgroundBitmaps[0] = BitmapFactory.decodeResource(ctx.getResources(), newResId);
        mBackgroundBitmaps[1] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], true, false);
        mBackgroundBitmaps[2] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], false, true);
        mBackgroundBitmaps[3] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], true, true);
    }
    public int getResId() {
        return mResId;
    }

    public boolean getReverse() {
        return mReverse;
    }

    /**
     * Old tiles are cleared first, so a source with no slot 0 leaves the mask without a
     * background. When slot 0 is set, slots 1 to 3 must be set too. The copies are immutable
     * ARGB_8888 bitmaps, so the caller keeps its own.
     */
    public void setBackgroundBitmaps(Bitmap[] bgBitmaps) {
        PCObject.clearBackgroundBitmaps(mBackgroundBitmaps);
        if(bgBitmaps[0] != null) {
            for (int i = 0; i < 4; i++) {
                mBackgroundBitmaps[i] = bgBitmaps[i].copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }

    public Bitmap[] getBackgroundBitmaps() {
        return mBackgroundBitmaps;
    }

    /**
     * sta and end must lie on box edges, as produced by extendToBoundary; otherwise no edge test
     * matches and the contour holds only sta.
     */
    public void buildPath(PointF sta, PointF end, Path.Direction direction) {
        mPath = new Path();
        mPath.moveTo(sta.x, sta.y);
        if(direction == Path.Direction.CW)
            buildPathCW(sta, end);
        else
            buildPathCCW(sta, end);
        mRegion = null;
    }

    private void drawShadow(Context ctx, Canvas canv, Paint paint) {
        // A shadow needs a positive offset, something filled (text, tiles, or a theme that is not
        // stroke-only) and the shadow preference to be on.
        if(mShadow > 0 && (mText!=null || mBackgroundBitmaps[0] != null ||
                (mTheme != null && mTheme.style() != Paint.Style.STROKE)) && PCObject.shadowPreference(ctx)) {
            Paint.Style oldStyle = paint.getStyle();
            int oldColor = paint.getColor();
            Matrix oldTrans = canv.getMatrix();

            Matrix newMatrix;
            if(mMatrix != null)
                newMatrix = new Matrix(mMatrix);
            else
                newMatrix = new Matrix();
            if(oldTrans != null)
                newMatrix.setConcat(oldTrans, newMatrix);
            newMatrix.postTranslate(mShadow, mShadow);
            canv.setMatrix(newMatrix);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.DKGRAY);
            if(mText == null)
                canv.drawPath(mPath, paint);
            else
                drawTextShadow(ctx, canv, paint);

            paint.setStyle(oldStyle);
            paint.setColor(oldColor);
            canv.setMatrix(oldTrans);
        }
    }

    public void draw(Context ctx, Canvas canv, Paint paint) {
        if(mText != null) {
            drawText(ctx, canv, paint);
            return;
        }
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();

        // A mask drawn without a theme takes the default on its first draw and keeps it from then
        // on.
        if(mTheme == null)
            mTheme = new PaintTheme(PaintTheme.getDefaultTheme(ctx));

        if(mAttachment)
            drawShadow(ctx, canv, paint);

        Rect bounds = new Rect();
        getRegion().getBounds(bounds);

        if(mBackgroundBitmaps[0] != null) {
            // The offscreen layer isolates the tile fill, so the clear draw below removes only
            // tile pixels; restoreToCount then composites the result onto the canvas.
            int sc = canv.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, Canvas.ALL_SAVE_FLAG);

            RectF roundBounds = new RectF(bounds);
            PathObject.drawBackground(roundBounds, mBackgroundBitmaps, canv, paint);
            paint.setXfermode(PathObject.mModeClear);

            // clear everything outside the mask path
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The toggled fill turns the clear draw into an erase of everything outside the
            // mask, also for a reverse (inverse filled) path. The fill type is set back afterwards.
            Path.FillType fillType = mPath.getFillType();
            mPath.toggleInverseFillType();
            canv.drawPath(mPath, paint);

            paint.setXfermode(null);
            mPath.setFillType(fillType);

            canv.restoreToCount(sc);
        }
        else {
            paint.setColor(mTheme.color());
            paint.setStyle(mTheme.style());
            paint.setPathEffect(mTheme.effect());
            paint.setShader(mTheme.shader(bounds.left, bounds.top, bounds.right, bounds.bottom));

            canv.drawPath(mPath, paint);

            // Shader and path effect are reset to null rather than to their earlier values.
            paint.setShader(null);
            paint.setPathEffect(null);
            paint.setStyle(oldStyle);
            paint.setColor(oldColor);
        }
    }

    /**
     * From the edge holding sta, corners are visited in screen clockwise order. Example: sta
     * (-2048, 0) on the left edge and end (2048, 500) on the right edge add the top-left and
     * top-right corners. The bottom-right corner is refused because end.x equals mRight, and the
     * contour then runs to end and closes.
     */
    public void buildPathCW(PointF sta, PointF end) {
        if(onLeft(sta)) {
            // The && chain stops at the first refused corner, so only the corners before end's
            // edge are added; both branches then finish at end.
            if(boundaryWalkCW(mLeft, mTop, end) && boundaryWalkCW(mRight, mTop, end) &&
                    boundaryWalkCW(mRight, mBottom, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onTop(sta)) {
            if(boundaryWalkCW(mRight, mTop, end) && boundaryWalkCW(mRight, mBottom, end) &&
                    boundaryWalkCW(mLeft, mBottom, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onRight(sta)) {
            if(boundaryWalkCW(mRight, mBottom, end) && boundaryWalkCW(mLeft, mBottom, end) &&
                    boundaryWalkCW(mLeft, mTop, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onBottom(sta)) {
            if(boundaryWalkCW(mLeft, mBottom, end) && boundaryWalkCW(mLeft, mTop, end) &&
                    boundaryWalkCW(mRight, mTop, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        mPath.close();
    }

    /**
     * Mirror of buildPathCW with corners in counter-clockwise order; from the same sta and end it
     * covers the other part of the box.
     */
    public void buildPathCCW(PointF sta, PointF end) {
        if(onLeft(sta)) {
            if(boundaryWalkCCW(mLeft, mBottom, end) && boundaryWalkCCW(mRight, mBottom, end) &&
                    boundaryWalkCCW(mRight, mTop, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onTop(sta)) {
            if(boundaryWalkCCW(mLeft, mTop, end) && boundaryWalkCCW(mLeft, mBottom, end) &&
                    boundaryWalkCCW(mRight, mBottom, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onRight(sta)) {
            if(boundaryWalkCCW(mRight, mTop, end) && boundaryWalkCCW(mLeft, mTop, end) &&
                    boundaryWalkCCW(mLeft, mBottom, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        else if(onBottom(sta)) {
            if(boundaryWalkCCW(mRight, mBottom, end) && boundaryWalkCCW(mRight, mTop, end) &&
                    boundaryWalkCCW(mLeft, mTop, end))
                mPath.lineTo(end.x, end.y);
            else
                mPath.lineTo(end.x, end.y);
        }
        mPath.close();
    }

    public boolean onLeft(PointF pt) {
        // The cast truncates toward zero, so x = -2048.5 counts as lying on the left edge, but
        // -2047.5 does not.
        if((int)pt.x == mLeft)
            return true;
        else
            return false;
    }

    public boolean onRight(PointF pt) {
        if((int)pt.x == mRight)
            return true;
        else
            return false;
    }

    public boolean onTop(PointF pt) {
        if((int)pt.y == mTop)
            return true;
        else
            return false;
    }

    public boolean onBottom(PointF pt) {
        if((int)pt.y == mBottom)
            return true;
        else
            return false;
    }

    /**
     * Adds corner (x, y) unless end lies on the edge that runs into that corner in clockwise
     * order. It returns whether the corner was added.
     */
    public boolean boundaryWalkCW(int x, int y, PointF end) {
        if((x == mLeft && y == mTop && (int)end.x == mLeft) ||
                (x == mRight && y == mTop && (int)end.y == mTop) ||
                (x == mRight && y == mBottom && (int) end.x == mRight) ||
                (x == mLeft && y == mBottom && (int) end.y == mBottom))
            return false;
        else {
            mPath.lineTo(x, y);
            return true;
        }
    }

    /**
     * Same as boundaryWalkCW, but tests the edge that leads into each corner in counter-clockwise
     * order.
     */
    public boolean boundaryWalkCCW(int x, int y, PointF end) {
        if((x == mLeft && y == mTop && (int)end.y == mTop) ||
                (x == mRight && y == mTop && (int)end.x == mRight) ||
                (x == mRight && y == mBottom && (int) end.y == mBottom) ||
                (x == mLeft && y == mBottom && (int) end.x == mLeft))
            return false;
        else {
            mPath.lineTo(x, y);
            return true;
        }
    }

    public int getShadow() {
        return mShadow;
    }

    public void setShadow(int shadow) {mShadow = shadow;}

    public Path getPath() {
        return mPath;
    }

    public void offset(float dx, float dy) {
        if(mPath != null)
            mPath.offset(dx, dy);
        else if(mMatrix != null)
            mMatrix.postTranslate(dx, dy);
        mRegion = null;
    }

    /**
     * setConcat(matrix, mMatrix) applies the text matrix first and the new transform after it,
     * matching what mPath.transform does for path masks.
     */
    public void transform(Matrix matrix) {
        if(mPath != null)
            mPath.transform(matrix);
        else if(mMatrix != null)
            mMatrix.setConcat(matrix, mMatrix);
        mRegion = null;
    }

    public void buildRegion() {
        mRegion = null;
        getRegion();
    }

    public Region getRegion() {
        if(mRegion != null)
            return mRegion;

        if(mPath == null && mText == null)
            return null;

        mRegion = new Region();
        // The box acts as the clip, so the region never reaches beyond ±2048, even for
        // inverse-filled paths.
        Region region = new Region(mLeft, mTop, mRight, mBottom);
        if(mPath != null)
            mRegion.setPath(mPath, region);
        else if(mText != null)
            mRegion = getTextRegion(region);

        return mRegion;
    }

    public boolean contains(float x, float y) {
        Region region = getRegion();
        if(region != null) {
            // Coordinates are truncated to int, and quickReject checks the one-pixel square before
            // the exact contains test.
            if(!region.quickReject((int) x, (int) y, (int) x + 1, (int) y + 1)) {
                return region.contains((int)x, (int)y);
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Any direction other than CW gives the outside of the oval through an inverse fill; the oval
     * itself is always added clockwise.
     */
    public void buildPath(RectF oval, Path.Direction direction) {
        mPath = new Path();
        if(direction == Path.Direction.CW)
            mPath.addOval(oval, Path.Direction.CW);
        else {
            mPath.addOval(oval, Path.Direction.CW);
            mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
         }
    }

    /**
     * Works on a copy, which is closed and takes the given fill type; the caller's path is left
     * unchanged.
     */
    public void buildPath(Path path, Path.FillType type) {
        mPath = new Path(path);
        mPath.close();
        mPath.setFillType(type);
    }

    private void buildReversePath(Path path) {
        // From API level 12 on, an inverse fill type gives the outside of the path directly.
        if(Build.VERSION.SDK_INT > 11) {
            mPath = new Path(path);
            mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        }
        else {
            mPath = new Path();
            int INF = 2048;
            Region clip = new Region(-INF, -INF, INF, INF);
            mPath.addPath(path);
            // The path is combined with a clockwise box rectangle under the path's fill type, and
            // the box minus the resulting region tells whether a hole formed.
            mPath.addRect(-INF, -INF, INF, INF, Path.Direction.CW);

            Region rgn = new Region();
            rgn.setPath(mPath, clip);

            Region reverse = new Region(-INF, -INF, INF, INF);
            reverse.op(rgn, Region.Op.DIFFERENCE);
            // An empty or single-rectangle difference is taken to mean that the windings added up
            // instead of cancelling, so the box is added again counter-clockwise.
            if(reverse.isEmpty() || !reverse.isComplex()) {
                mPath.reset();
                mPath.addPath(path);
                mPath.addRect(-INF, -INF, INF, INF, Path.Direction.CCW);
            }
        }
    }

    public void buildPath(MaskObject obj, boolean include) {
        MaskType type = obj.getMaskType();

        // For open, non-free types, the stroke is kept and the border walk is added as a new
        // contour, since moveTo starts one at the boundary end nearer the last point.
        if(type.isOpen() && !type.isFree()) {
            PointF p1 = new PointF();
            PointF p2 = new PointF();
            PointF first = obj.getFirstPoint();
            PointF last = obj.getLastPoint();

            extendToBoundary(first, last, p1, p2);
            mPath = new Path(obj.getPath());
            PointF b = getCloseOne(last, p1, p2);
            if(include) {
                mPath.moveTo(b.x, b.y);
                buildPathCW(b, b==p1? p2 : p1);
            }
            else {
                mPath.moveTo(b.x, b.y);
                buildPathCCW(b, b==p1? p2 : p1);
            }
        }
        else {
            if(!include)
                buildReversePath(obj.getPath());
            else
                mPath = new Path(obj.getPath());
        }
    }

    /**
     * Compares squared distances, and ties return b2. Example: pt (0, 0), b1 (-2048, 0) and b2
     * (2048, 0) are equally far, so the result is b2.
     */
    public PointF getCloseOne(PointF pt, PointF b1, PointF b2) {
        float d1 = (b1.x-pt.x)*(b1.x-pt.x) + (b1.y-pt.y)*(b1.y-pt.y);
        float d2 = (b2.x-pt.x)*(b2.x-pt.x) + (b2.y-pt.y)*(b2.y-pt.y);
        if(d1 < d2)
            return b1;
        else
            return b2;
    }

    public void extendToBoundary(PointF first, PointF last, PointF p1, PointF p2) {
        // Horizontal and vertical lines skip the equation and span the box from left to right or
        // from top to bottom at the shared coordinate.
        if(first.y == last.y) {
            p1.y = p2.y = first.y;
            p1.x = mLeft;
            p2.x = mRight;
        }
        else if(first.x == last.x) {
            p1.x = p2.x = first.x;
            p1.y = mTop;
            p2.y = mBottom;
        }
        else {
            // line through both points: x + k*y + b = 0
            float k = (last.x-first.x)/(first.y-last.y);
            // b comes from putting first into the equation, first.x + k*first.y + b = 0. k is
            // nonzero here because equal x and equal y were both handled above.
            float b = -first.x - first.y*k;
            int found = 0;
            float tmp;
            PointF p = p1;

            // Edges are tried in the order left, top, right, bottom. Each hit fills p1 first and
            // then p2, and the search stops once two hits are found. A corner counts for one edge
            // only, so a line through it still gets two ends.
            tmp = (-mLeft - b)/k;
            // Example: first (0, 0) and last (1, 1) give k = -1 and b = 0, so the left edge yields
            // y = -2048 and p1 = (-2048, -2048). The top edge yields x = -2048, which the strict >
            // rejects. The right edge yields y = 2048, so p2 = (2048, 2048).
            if(tmp >= mTop && tmp <= mBottom) {
                p.x = mLeft;
                p.y = tmp;
                found++;
                p = p2;
            }

            tmp = -b - mTop*k;
            if(tmp > mLeft && tmp <= mRight) {
                p.x = tmp;
                p.y = mTop;
                found++;
                p = p2;
            }

            if(found != 2) {
                tmp = (-b - mRight)/k;
                if(tmp > mTop && tmp <= mBottom) {
                    p.x = mRight;
                    p.y = tmp;
                    found++;
                    p = p2;
                }

                if(found != 2) {
                    tmp = -b - mBottom*k;
                    // The bottom edge excludes both of its corners, because the left and right
                    // edges already claim them.
                    if(tmp > mLeft && tmp < mRight) {
                        p2.x = tmp;
                        p2.y = mBottom;
                    }
                }
            }
        }
    }

    public void drawText(Context ctx, Canvas canv, Paint paint) {
        String text = getText();
        // Empty text draws nothing, including no shadow.
        if(text.isEmpty())
            return;

        if(mAttachment)
            drawShadow(ctx, canv, paint);

        Matrix oldTrans = canv.getMatrix();
        Paint.Style oldStyle = paint.getStyle();
        float oldStrokeW = paint.getStrokeWidth();
        Xfermode oldXfer = paint.getXfermode();

        Matrix newMatrix = new Matrix(mMatrix);
        // The canvas matrix is set to the current matrix times mMatrix, so the helpers draw in the
        // text's local coordinates.
        if(oldTrans != null)
            newMatrix.setConcat(oldTrans, newMatrix);
        canv.setMatrix(newMatrix);
        if(mReverse)
            drawTextReverse(ctx, canv, paint);
        else
            drawTextNormal(ctx, canv, paint);
        // Only matrix, style, stroke width and transfer mode are restored; typeface, text size and
        // the subpixel flag set by the helpers stay on the caller's paint.
        canv.setMatrix(oldTrans);

        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStrokeW);
        paint.setXfermode(oldXfer);
    }

    /**
     * Uses the same origin shift as drawTextNormal, so the gray glyphs sit under the text, moved
     * only by the shadow offset.
     */
    private void drawTextShadow(Context ctx, Canvas canv, Paint paint) {
        String text = getText();
        paint.setSubpixelText(true);
        paint.setTextSize(mTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(getTypeface());

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int dx = -bounds.left;
        int dy = -bounds.top;

        canv.drawText(text, dx, dy, paint);
    }

    private void drawTextNormal(Context ctx, Canvas canv, Paint paint) {
        String text = getText();
        paint.setSubpixelText(true);
        paint.setTextSize(mTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(getTypeface());

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int d = 2;
        // Shifting by the negated bounds puts the text box's top-left corner at the origin.
        // Example: bounds (2, -30, 100, 8) give dx -2 and dy 30, so the box becomes (0, 0, 98,
        // 38), and the 2-pixel padding makes it (-2, -2, 100, 40) for the shader.
        int dx = -bounds.left;
        int dy = -bounds.top;
        bounds.offset(dx, dy);
        bounds.inset(-d, -d);

        // Without attachment, the paint's own colour and shader are used unchanged.
        if(mAttachment) {
            paint.setColor(getColorFrom());

            Shader shader = StyleImageView.getShader(bounds.left, bounds.top,
                    bounds.right, bounds.bottom, getColorFrom(), getColorTo(), getShader());
            paint.setShader(shader);
        }

        canv.drawText(text, dx, dy, paint);

        if(mAttachment) {
            canv.drawText(text, dx, dy, getStrokePaint(ctx));
            paint.setShader(null);
        }
    }

    private void drawTextReverse(Context ctx, Canvas canv, Paint paint) {
        Xfermode oldXfer = paint.getXfermode();
        Paint.Style oldStyle = paint.getStyle();
        int oldColor = paint.getColor();

        paint.setXfermode(PathObject.mModeClear);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        int INF = 2048;
        // The box rectangle runs clockwise and the text rectangle counter-clockwise, so under the
        // default winding fill the drawn area is the box minus the padded text rectangle.
        path.addRect(-INF, -INF, INF, INF, Path.Direction.CW);

        String text = getText();
        paint.setSubpixelText(true);
        paint.setTextSize(mTextSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(4.0F);
        paint.setTypeface(getTypeface());

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int d = 2;
        int dx = -bounds.left;
        int dy = -bounds.top;
        bounds.offset(dx, dy);
        bounds.inset(-d, -d);
        path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                Path.Direction.CCW);

        canv.drawPath(path, paint);

        // DST_OUT with the bitmap removes the destination wherever the bitmap is opaque, inside
        // the padded rectangle.
        paint.setXfermode(mReverseMode);
        // The bitmap starts at the padded corner, so the glyphs move by the padding within it.
        Bitmap bitmap = getTextReverseBitmap(bounds, paint, dx + d, dy + d);
        canv.drawBitmap(bitmap, bounds.left, bounds.top, paint);

        paint.setXfermode(oldXfer);
        paint.setStyle(oldStyle);
        paint.setColor(oldColor);
    }

    /**
     * Built once from the bounds and paint of the first call and then reused.
     */
    private Bitmap getTextReverseBitmap(Rect bounds, Paint paint, int dx, int dy) {
        if(mTextReverseBitmap != null)
            return mTextReverseBitmap;

        mTextReverseBitmap = createTextReverseBitmap(bounds, paint, getText(), dx, dy);
        return mTextReverseBitmap;
    }

    public static Bitmap createTextReverseBitmap(Rect bounds, Paint paint, String text, int dx, int dy) {
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas();
        canv.setBitmap(bitmap);

        Xfermode oldXfer = paint.getXfermode();

        paint.setXfermode(null);
        paint.setColor(Color.BLACK);
        // The rectangle starts at bounds.left and bounds.top but ends at width and height. With
        // bounds at (-2, -2) from drawTextReverse, it still covers the whole bitmap. The paint
        // keeps the black colour afterwards.
        canv.drawRect(bounds.left, bounds.top, bounds.width(), bounds.height(), paint);
        paint.setXfermode(PathObject.mModeClear);
        canv.drawText(text, dx, dy, paint);

        paint.setXfermode(oldXfer);
        return bitmap;
    }

    /**
     * Uses the text's bounding rectangle rather than glyph outlines, shifted to the drawing
     * origin, placed by mMatrix and clipped to the box. Empty text returns null, so getRegion
     * caches nothing and retries on each call.
     */
    private Region getTextRegion(Region region) {
        String text = getText();
        if(text.isEmpty())
            return null;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setSubpixelText(true);
        paint.setTextSize(mTextSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0F);
        paint.setTypeface(getTypeface());

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int dx = -bounds.left;
        int dy = -bounds.top;
        bounds.offset(dx, dy);

        Path path = new Path();
        path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                Path.Direction.CW);
        if(mMatrix != null)
            path.transform(mMatrix);
        Region res = new Region();
        res.setPath(path, region);

        // For reverse text the region is the box minus the rectangle.
        if(mReverse) {
            Region clip = new Region(region);
            clip.op(res, Region.Op.DIFFERENCE);
            return clip;
        }
        return res;
    }

    public String getText() {
        return mText;
    }

    private int getColorFrom() {
        return mTextTheme[0];
    }

    private int getColorTo() {
        return mTextTheme[1];
    }

    private int getColorStroke() {
        return mTextTheme[2];
    }

    private int getShader() {
        return mTextTheme[3];
    }

    /**
     * Index 4 picks the font through FontSelector.
     */
    private Typeface getTypeface() {
        return FontSelector.getTypeface(mTextTheme[4]);
    }

    /**
     * Built on first use and reused afterwards; it takes the stroke colour, typeface and text size
     * as they are at that moment.
     */
    private Paint getStrokePaint(Context ctx) {
        if(mStrokePaint != null)
            return mStrokePaint;
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setDither(true);
        mStrokePaint.setSubpixelText(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(4.0F);
        mStrokePaint.setColor(getColorStroke());
        mStrokePaint.setTypeface(getTypeface());
        mStrokePaint.setTextSize(mTextSize);

        return mStrokePaint;
    }
}
