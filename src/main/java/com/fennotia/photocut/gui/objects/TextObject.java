/*
 * Renders a text string into a cached bitmap and draws that bitmap fitted into the object's
 * rectangle under the object's matrix. The five-entry theme supplies the fill gradient colors,
 * stroke color, shader kind and font index. getBitmap rebuilds the cache when mBitmap is null or
 * mDirty is set. clear() and selectBackground() recycle and drop the cache, while the finalize,
 * zoom, update and initLocation paths set mBitmap to null and rebuild it at once. The rebuilt
 * bitmap then drives the object's rect, boundary and edit rect.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import com.fennotia.photocut.gui.text.FontSelector;
import com.fennotia.photocut.gui.util.StyleImageView;

public class TextObject extends BitmapObject {

    /**
     * Shadow size is doubled: a shadow of 3 offsets the shadow text by 6 px and pads each bitmap
     * dimension by 12 px.
     */
    private final static int SHADOW_FACTOR = 2;
    public static final float STROKE_WIDTH = 4f;
    public static final float DEFAULT_FONT_SIZE = 80f;
    /**
     * Half the stroke width (4/2 = 2 px), used to pad the bitmap and shift the text so the outer
     * half of the stroke is not clipped.
     */
    public static final int SAFE_BOUNDARY = (int) STROKE_WIDTH / 2;
    private RectF mImageRect;
    /**
     * Theme layout as read by the getters: [0] fill start color, [1] fill end color, [2] stroke
     * color, [3] shader selector, [4] font index for FontSelector.
     */
    private int[] mTheme = new int[5];
    private int mOrgSize = -1;
    private float mSize = -1;
    private int BITMAP_SMALL_SIZE = 128;
    /**
     * getBitmap reuses mBitmap only while it is non-null and this flag is false; setShadow sets it
     * again.
     */
    private boolean mDirty = true;
    /**
     * Scale from bitmap pixels to the object rect, written by getImageRect and getBitmap and read
     * by getFullMatrix.
     */
    private float mRatio = -1f;
    private float mTextSize = DEFAULT_FONT_SIZE;
    private String mText;
    private Bitmap mBitmap;

    /**
     * The theme must hold at least five entries or the copy throws; boundary drawing starts
     * switched on.
     */
    public TextObject(PCObject parent, String text, int[] theme) {
        super(parent);

        mText = text;
        for (int i = 0; i < 5; i++) {
            mTheme[i] = theme[i];
        }
        setDrawBoundary(true);
    }

    public TextObject(TextObject src, PCObject parent) {
        super(parent);
        src.copyTo(this);
        mText = src.mText;
        setTextTheme(src.mTheme);
        if (src.mBitmap != null)
            mBitmap = Bitmap.createBitmap(src.mBitmap);
        else
            mBitmap = null;
        setShadow(src.getShadow());
        selectBackground(src.getResId());
    }

    /**
     * Returns null if copying the cached bitmap runs out of memory; otherwise shadow, background,
     * edit rect and transparency are carried over after copyTo.
     */
    @Override
    public PCObject dup(PCObject parent) {
        TextObject newobj = new TextObject(parent, mText, mTheme);
        copyTo(newobj);

        try {
            if (mBitmap != null) {
                newobj.mBitmap = Bitmap.createBitmap(mBitmap);
            }
        } catch (OutOfMemoryError e) {
            return null;
        }

        newobj.setShadow(getShadow());
        newobj.selectBackground(getResId());
        newobj.setEditRect(getEditRect());
        newobj.setTransparency(getTransparency());
        return newobj;
    }

    @Override
    public TextObject isText() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.TEXT;
    }

    @Override
    public void clear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Rects narrower or shorter than this many pixels are not drawn.
     */
    final static float DRAW_PHOTO_MIN_SIZE = 5;

    @Override
    protected void drawBitmap(Canvas canvas, Paint paint) {
        RectF rect = getRect();

        if (rect == null || rect.width() < DRAW_PHOTO_MIN_SIZE || rect.height() < DRAW_PHOTO_MIN_SIZE) {
            return;
        }

        Bitmap bitmap = getBitmap();

        if (bitmap != null) {
            Matrix canvasMatrix = canvas.getMatrix();
            mImageRect = getImageRect(bitmap.getWidth(), bitmap.getHeight(), rect);
            savePaint(paint);
            Matrix matrix = new Matrix(getMatrix());
            if (canvasMatrix != null) {
                // setConcat(canvas, object) applies the object's transform first and the canvas's
                // after it.
                matrix.setConcat(canvasMatrix, matrix);
            }

            // A negative transparency leaves the paint's alpha as it is.
            if (getTransparency() >= 0)
                paint.setAlpha(getTransparency());

            canvas.setMatrix(matrix);

            canvas.drawBitmap(bitmap, null, mImageRect, paint);

            // The canvas matrix is restored so later drawing on the same canvas is not transformed
            // by this object.
            canvas.setMatrix(canvasMatrix);
            restorePaint(paint);
        }
    }

    /**
     * Keeps the top-left corner of rect and trims the bottom or right edge so the bitmap's aspect
     * is kept. For example, a 200x100 bitmap (ratio 0.5) in a 400x300 rect (0.75 > 0.5) loses 100
     * from the bottom, giving 400x200, and mRatio = 400/200 = 2.
     */
    private RectF getImageRect(int width, int height, RectF rect) {
        float destWidth = rect.width();
        float destHeight = rect.height();

        float ratio = (float) height / (float) width;
        float destRatio = destHeight / destWidth;

        float left, top, right, bottom;
        if (destRatio > ratio) {
            float diff = destHeight - destWidth * ratio;
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom - diff;
            mRatio = destWidth / width;
        } else {
            float diff = destWidth - destHeight / ratio;
            left = rect.left;
            top = rect.top;
            right = rect.right - diff;
            bottom = rect.bottom;
            mRatio = destHeight / height;
        }

        return new RectF(left, top, right, bottom);
    }

    private Bitmap getBitmap() {
        if (mBitmap != null && !mDirty)
            return mBitmap;

        String text = getText();
        if (text == null || text.length() == 0)
            return null;


        // Once the boundary is no longer drawn, the font size follows the rect height, so
        // re-rendering after a zoom matches the displayed size; it never goes below 80.
        if (getRect() != null && !isDrawBoundary()) {
            mTextSize = getRect().height();
        }
        if (mTextSize < DEFAULT_FONT_SIZE)
            mTextSize = DEFAULT_FONT_SIZE;

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setSubpixelText(true);
        fillPaint.setColor(getColorFrom());
        fillPaint.setTextSize(mTextSize);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(getTypeface());

        Rect realBounds = new Rect();
        fillPaint.getTextBounds(text, 0, text.length(), realBounds);
        // Glyph bounds usually start above the baseline (negative top). With left=3 and top=-60
        // the offsets are -3 and 60, and after the shift right and bottom equal the text's width
        // and height.
        int xoffset = -realBounds.left;
        int yoffset = -realBounds.top;

        realBounds.offset(xoffset, yoffset);

        // Averages the horizontal and vertical scale of the rect against the rendered text size.
        if (getRect() != null) {
            mRatio = (getRect().width() / realBounds.right +
                    getRect().height() / realBounds.bottom) / 2;
        }

        // Text size plus twice the shadow offset plus SAFE_BOUNDARY; for 300x70 text and shadow 3
        // this is 314x84.
        mBitmap = Bitmap.createBitmap(
                realBounds.right + getShadowWithFactor() * 2 + SAFE_BOUNDARY,
                realBounds.bottom + getShadowWithFactor() * 2 + SAFE_BOUNDARY,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas();
        canvas.setBitmap(mBitmap);

        Bitmap[] res = getBackgroundBitmaps();
        // With a background texture the text is filled from it instead of the gradient and stroke,
        // and the cache is marked clean on that path too.
        if (res[0] != null) {
            drawBitmapWithBackground(canvas, fillPaint, realBounds, res, xoffset, yoffset);
            mDirty = false;
            return mBitmap;
        }

        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setSubpixelText(true);
        strokePaint.setTextSize(mTextSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        strokePaint.setColor(getColorStroke());
        strokePaint.setTypeface(getTypeface());

        // The shadow goes first so the fill and stroke paint over it.
        drawShadow(canvas, strokePaint, xoffset, yoffset);

        Shader shader = StyleImageView.getShader(realBounds.left, realBounds.top,
                realBounds.right, realBounds.bottom, getColorFrom(), getColorTo(), getShader());
        fillPaint.setShader(shader);

        canvas.drawText(text, xoffset + SAFE_BOUNDARY, yoffset + SAFE_BOUNDARY, fillPaint);

        // The stroke is drawn after the fill so the outline sits on top of the fill's edges.
        canvas.drawText(text, xoffset + SAFE_BOUNDARY, yoffset + SAFE_BOUNDARY, strokePaint);

        mDirty = false;

        return mBitmap;
    }

    /**
     * Draws the shadow, then paints the background into an offscreen layer and composites the text
     * mask from PCMask over it with PCMask's reverse mode. Restoring the layer merges the result,
     * so the mode affects only the layer's contents. The paint's original Xfermode is put back
     * afterwards.
     */
    private void drawBitmapWithBackground(Canvas canvas, Paint paint, Rect realBounds, Bitmap[] res,
                                          int xoffset, int yoffset) {
        drawShadow(canvas, paint, xoffset, yoffset);
        Rect destBounds = new Rect(realBounds.left, realBounds.top,
                realBounds.right + getShadowWithFactor() * 2 + SAFE_BOUNDARY,
                realBounds.bottom + getShadowWithFactor() * 2 + SAFE_BOUNDARY);
        int layer = canvas.saveLayer(destBounds.left, destBounds.top, destBounds.right, destBounds.bottom, null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        PathObject.drawBackground(realBounds, res, canvas, paint);

        // save src mode
        Xfermode mode = paint.getXfermode();

        paint.setXfermode(PCMask.mReverseMode);

        Bitmap tmpMask = PCMask.createTextReverseBitmap(destBounds, paint, getText(), xoffset, yoffset);
        canvas.drawBitmap(tmpMask, 0, 0, paint);

        canvas.restoreToCount(layer);

        paint.setXfermode(mode);
    }

    /**
     * Adopts the last fitted image rect as the object's rect and boundary and stops boundary
     * drawing. Nulling mBitmap forces a rebuild even when mDirty is false. If nothing has been
     * drawn yet, only the flag changes.
     */
    public void finalizeBoundary() {
        if (mImageRect == null) {
            setDrawBoundary(false);
        } else {
            setRect(mImageRect);
            getBoundary().reset();
            getBoundary().addRect(mImageRect, Path.Direction.CW);
            setDrawBoundary(false);
            mBitmap = null;
            mBitmap = getBitmap();
        }
    }

    /**
     * Same as above, but uses the given rect and a fresh Boundary.
     */
    public void finalizeBoundary(RectF rect) {
        setBoundary(new Boundary());
        setRect(new RectF(rect));
        getBoundary().addRect(rect, Path.Direction.CW);
        setDrawBoundary(false);
        mBitmap = null;
        mBitmap = getBitmap();
    }

    /**
     * Re-renders at the post-zoom size, then notifies the boundary that it changed.
     */
    public void endZoom() {
        mBitmap = null;
        mBitmap = getBitmap();
        getBoundary().notifyChanged();
    }

    /**
     * Requires at least one draw, and at least one side of the fitted rect larger than 5 px.
     */
    public boolean isValid() {
        return mImageRect != null && (mImageRect.width() > DRAW_PHOTO_MIN_SIZE
                || mImageRect.height() > DRAW_PHOTO_MIN_SIZE);
    }

    /**
     * The shadow changes both the bitmap size and the shadow pass, so the cache has to be rebuilt.
     */
    @Override
    protected void setShadow(int shadowSize) {
        super.setShadow(shadowSize);
        mDirty = true;
    }

    private int getShadowWithFactor() {
        return getShadow() * SHADOW_FACTOR;
    }

    /**
     * Left empty because the shadow is baked into the bitmap by the private overload below.
     */
    @Override
    protected void drawShadow(Canvas canvas, Paint paint) {

    }

    /**
     * Only when the shadow is positive and needShadow() allows it. The shadow is drawn as filled
     * text in the shadow color, shifted by shadow*2 on both axes. The paint's style and color and
     * the canvas matrix are restored afterwards.
     */
    private void drawShadow(Canvas canvas, Paint paint, int xoffset, int yoffset) {
        if (getShadow() > 0 && needShadow()) {
            Paint.Style paintstyle = paint.getStyle();
            int paintcolor = paint.getColor();

            Matrix matrix = canvas.getMatrix();
            Matrix newMatrix = new Matrix(matrix);
            newMatrix.postTranslate(getShadowWithFactor(), getShadowWithFactor());
            canvas.setMatrix(newMatrix);

            paint.setColor(getShadowColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(getText(), xoffset, yoffset, paint);

            paint.setStyle(paintstyle);
            paint.setColor(paintcolor);
            canvas.setMatrix(matrix);
        }
    }

    public float getRatio() {
        return mRatio;
    }

    public String getText() {
        return mText;
    }

    public int[] getTextTheme() {
        return mTheme;
    }

    private int getColorFrom() {
        return mTheme[0];
    }

    private int getColorTo() {
        return mTheme[1];
    }

    private int getColorStroke() {
        return mTheme[2];
    }

    private int getShader() {
        return mTheme[3];
    }

    private Typeface getTypeface() {
        return FontSelector.getTypeface(mTheme[4]);
    }

    /**
     * Returns null without a region; integer division truncates, so bounds 3..8 give a center of
     * 5.
     */
    public PointF getCenter() {
        Region region = getRegion();
        if (region == null)
            return null;
        Rect rect = region.getBounds();
        PointF pf = new PointF();
        pf.x = (rect.left + rect.right) / 2;
        pf.y = (rect.top + rect.bottom) / 2;
        return pf;
    }

    /**
     * Maps bitmap pixels to the object's space: scale by mRatio, move to the rect's top-left, then
     * apply the object matrix. With mRatio 2 and rect left 10, pixel x=5 maps to 20 before the
     * object matrix.
     */
    public Matrix getFullMatrix() {
        Matrix matrix = new Matrix();
        matrix.postScale(mRatio, mRatio, 0, 0);
        matrix.postTranslate(getRect().left, getRect().top);
        if (getMatrix() != null)
            matrix.setConcat(getMatrix(), matrix);
        return matrix;
    }

    /**
     * Fills the caller's array, which needs at least five entries, with the theme and returns the
     * text.
     */
    public String getEditText(int[] theme) {
        for (int i = 0; i < 5; i++) {
            theme[i] = mTheme[i];
        }
        return mText;
    }

    /**
     * Null or empty text keeps the current text, and a null theme keeps the current theme. The
     * background is reset, the cache is rebuilt, and if rendering succeeds the object is
     * re-centred. The edit rect is then set 35 px larger on each side, and the boundary is
     * transformed and the region rebuilt.
     */
    public void update(String text, int[] theme) {
        if (text != null && !text.isEmpty())
            mText = text;
        if (theme != null)
            for (int i = 0; i < 5; i++) {
                mTheme[i] = theme[i];
            }
        selectBackground(-1);
        clear();
        mBitmap = getBitmap();
        if (mBitmap != null) {
            setRect(getInitRect());
            setBoundary(new Boundary());
            getBoundary().addRect(getRect(),
                    Path.Direction.CW);
            RectF rectF = new RectF();
            rectF.set(getRect());
            rectF.inset(-35, -35);
            setEditRect(rectF);
            getBoundary().transform(getMatrix());
            buildRegion();
        }
    }

    public float getTextSize() {
        return mTextSize;
    }

    /**
     * A new background invalidates the cached rendering.
     */
    @Override
    public void selectBackground(int resId) {
        super.selectBackground(resId);
        clear();
    }

    public void setTextTheme(int[] theme) {
        // Null clears the theme to the zeros a new object starts with; otherwise the first five
        // entries are copied.
        if (theme == null)
            mTheme = new int[5];
        else {
            if (mTheme == null)
                mTheme = new int[5];
            for (int i = 0; i < 5; i++)
                mTheme[i] = theme[i];
        }
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Ignores the flag and only drops the cache, so the next draw re-renders.
     */
    @Override
    protected void select(boolean selected) {
        clear();
    }

    /**
     * Fits the bitmap's aspect into half the layer size and centres it. For a 1000x800 layer and a
     * 314x84 bitmap (ratio ≈3.74), 400*3.74 > 500, so the height becomes ≈133.7 and the rect spans
     * 250..750 by ≈333..467.
     */
    private RectF getInitRect() {
        if (mBitmap == null)
            return null;
        float ratio = (float) mBitmap.getWidth() / mBitmap.getHeight();
        float imagewidth = getLayerWidth() / 2f;
        float imageheight = getLayerHeight() / 2f;
        if (imageheight * ratio > imagewidth) {
            imageheight = imagewidth / ratio;
        } else {
            imagewidth = imageheight * ratio;
        }
        float left = (getLayerWidth() - imagewidth) / 2;
        float right = (getLayerWidth() + imagewidth) / 2;
        float top = (getLayerHeight() - imageheight) / 2;
        float bottom = (getLayerHeight() + imageheight) / 2;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Returns false when there is no text to render; otherwise places the object centred with a 35
     * px edit margin and no boundary drawing.
     */
    @Override
    public boolean initLocation() {
        mBitmap = null;
        mBitmap = getBitmap();
        if (mBitmap != null) {
            setRect(getInitRect());
            setBoundary(new Boundary());
            getBoundary().addRect(getRect(), Path.Direction.CW);
            setDrawBoundary(false);
            RectF rectF = new RectF();
            rectF.set(getRect());
            rectF.inset(-35, -35);
            setEditRect(rectF);
            return true;
        }
        return false;
    }

    /**
     * Only the top-right handle acts as the cut handle.
     */
    @Override
    public boolean isCircleCut(editCircleType type) {
        return type == editCircleType.TOP_RIGHT;
    }

    /**
     * Resource ids 1 to 4 select cross, cut, to-back and anchor handles; any other id draws
     * nothing.
     */
    @Override
    protected void drawEditRectCircle(int resourceId, float centerX, float centerY, float all, Canvas canvas, Paint paint) {
        if (resourceId == 1)
            drawEditRectCross(centerX, centerY, all, canvas, paint);
        else if (resourceId == 2)
            drawEditRectCut(centerX, centerY, all, canvas, paint);
        else if (resourceId == 3)
            drawEditRectToBack(centerX, centerY, all, canvas, paint);
        else if (resourceId == 4)
            drawEditRectAnchor(centerX, centerY, all, canvas, paint);

    }

}
