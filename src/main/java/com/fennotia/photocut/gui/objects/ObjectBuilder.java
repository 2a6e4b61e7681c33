/*
 * Builds and edits a layered photo collage. It owns an ARGB drawing bitmap that every layer is
 * painted into, turns edit-view touches into selection, drag, pinch, rotate-and-scale, stretch and
 * free-hand mask strokes, and makes mask, text and path shapes into cuts or attachments on the
 * objects beneath them. Layers live in a LayerManager created with this builder: the background is
 * the level 0 layer, and build() adds the picked photo as a top layer. A gesture builds up one
 * shared Matrix across the start, update and end touch calls, and that matrix is applied to the
 * selection, or to every layer for a whole-scene edit rect, only when the gesture ends. Each
 * change is appended to a record queue that revert() pops. It undoes the last record either by
 * rewinding it or by rebuilding the scene and replaying the rest.
 */
package com.fennotia.photocut.gui.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoCutProvider;
import com.fennotia.photocut.content.PhotoEntry;
import com.fennotia.photocut.content.PhotoManager;
import com.fennotia.photocut.gui.commands.Navigator;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.edit.EditView;
import com.fennotia.photocut.gui.util.BackgroundAdapter;
import com.fennotia.photocut.gui.util.MaskType;
import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ObjectBuilder {

    /**
     * Smallest side the drawing bitmap may have: setSize raises any width or height at or below
     * this value to it.
     */
    private static final int SCREEN_MIN_SIZE = 32;

    /**
     * Clamp range for one pinch step. ScaleListener limits each reported factor to between 0.8 and
     * 1.2, so one detector update grows or shrinks by at most 20%.
     */
    private static float MIN_ZOOM = 0.8f;
    private static float MAX_ZOOM = 1.2f;
    /**
     * Largest side, in pixels, of a saved bitmap. createBitmapToSave divides both sides by the
     * same ratio when either side is over this limit.
     */
    private static float MAX_SAVE_SIZE = 2048.0f;

    /**
     * Transfer mode that wipes pixels to transparent. drawBaseLayers uses it to clear just a dirty
     * rectangle instead of the whole canvas.
     */
    private static final Xfermode mModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private final Activity mContext;
    private Paint mPaint;
    private TextObject mText;
    /**
     * Targets hit by a cutter when multi-cut is on. findCutObjects clears and fills it, doCut and
     * doTextCut consume it, and isCut checks it.
     */
    private final LinkedList<PCObject> mCuts = new LinkedList<PCObject>();

    public enum CutType {LINE, OVAL, PATH};

    private CutType mCutType = CutType.LINE;
    private boolean mCutMulti = true;

    /**
     * Running translation added up by offset(). commitOffset passes it to the layer manager and
     * sets it back to zero.
     */
    private float mOffsetX;
    private float mOffsetY;
    private PhotoObject mPhotoObject;
    /**
     * Free-hand shape being drawn while nothing is selected. The first freeEvent of a stroke
     * creates it, and endTouchEvent finishes it and sets it to null.
     */
    private FreeObject mFree;
    /**
     * Mask shape being edited. setMode removes it from the layers, and finishMaskEdit uses it to
     * cut or attach before removing it.
     */
    private MaskObject mMask;
    private MaskType mMaskType;
    /**
     * Currently selected object. With no selection, the touch methods handle only free-mask
     * drawing.
     */
    private PCObject mSelect;
    /**
     * Whole-scene selection rect, placed on a new top layer when a tap lands on empty space.
     */
    private EditRectObject mEditRectObject;
    /**
     * Single cut target, used when multi-cut is off. A null value together with an empty mCuts
     * means the cutter hit nothing.
     */
    private PCObject mCut;
    private BackgroundObject mBackground;
    /**
     * Photo currently serving as the background. While it is set, the regular background is
     * disabled and the edit rect is told about it.
     */
    private PhotoObject mPhotoBackground;
    /**
     * Set by pinch, anchor and stretch steps. updatePhoto then calls endZoom once and clears the
     * flag.
     */
    private boolean mPhotoDirty;
    /**
     * Scale from the latest pinch step. It is reset to 1 before each pinch event, so zoom does
     * nothing unless the detector reports a scale.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mDetector;
    

    /**
     * A value of -1 means no theme has been chosen; this class only stores and returns it.
     */
    private int mSelectedTheme = -1;
    private Bitmap mBitmap;
    private Bitmap mCameraBitmap;
    private Canvas mCanvas;
    /**
     * Pending gesture transform. It starts as identity, accumulates post-translate, rotate, scale
     * and concat steps, and is reset once a gesture is applied or committed.
     */
    private Matrix mMatrix = new Matrix();
    private EditView.EditMode mMode;
    
    /**
     * Pinch focus written by ScaleListener. Zoom scales about the edit-rect center instead of this
     * point.
     */
    private PointF mFocus = new PointF();
    /**
     * Last touch point of a drag, rotate or stretch. A null value makes the next event only record
     * its point, so the first step never jumps.
     */
    private PointF mCur;
    /**
     * Center used for theme and shadow changes, rotation and the isAt hit boxes. A null value
     * disables all of them.
     */
    private PointF mTransCenter;

    /**
     * Undo history, oldest first. addRecord may merge a new record into the last one, and revert
     * removes the last one.
     */
    private ConcurrentLinkedQueue<PCRecord> mRecords = new ConcurrentLinkedQueue<PCRecord>();
    
    private boolean mRecordCut = false;
    /**
     * The photo picked on the select screen: with the default background, the start that undo
     * rebuilds and never removes.
     */
    private BitmapObject mPickedPhoto;
    /**
     * True while the whole-scene edit rect is selected. Base drawing then skips background layers
     * and first clears the canvas, and getGlobalMatrix exposes the pending matrix.
     */
    private boolean mGlobalTransform = false;
    /**
     * Reset at every touch start. The first free-mask event of a stroke sees false and creates a
     * new layer and shape.
     */
    private boolean mMoveStarted = false;

    /**
     * Edit circle the current gesture began on. Update and end use it to keep the gesture's type
     * even when the finger drifts off that circle.
     */
    private PCObject.editCircleType mInitCircle = PCObject.editCircleType.NONE;
    
	/**
	 * The manager gets a reference back to this builder. All layer creation, ordering and removal
	 * goes through it.
	 */
	private final LayerManager mManager = new LayerManager(this);
	
	public final LayerManager getLayerManager() {
		return mManager;
	}

	/**
	 * Only stores the activity and sets up the shared anti-aliased paint. No bitmap exists until
	 * setSize, and no layers exist until build.
	 */
	public ObjectBuilder(Activity context) {
	    mContext = context;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
    }

	/**
	 * Recreates the drawing bitmap and canvas for a new view size, then resizes backgrounds and
	 * repaints. For example, 20x500 gives a 32x500 bitmap, while the background object still gets
	 * the unclamped 20x500.
	 */
	public void setSize(int w, int h) {
	    int bw = w;
	    int bh = h;
	    if (bw <= SCREEN_MIN_SIZE)
	        bw = SCREEN_MIN_SIZE;
	    if (bh <= SCREEN_MIN_SIZE)
	        bh = SCREEN_MIN_SIZE; 

	    // prepare bitmap/canvas to drawBitmap and cut objects
	    if (mBitmap != null) {
	        // Recycles the old bitmap before replacing it, so its pixel memory is released rather
	        // than waiting for collection.
	        mBitmap.recycle();
            mBitmap = null;
	    }
	    mBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);

	    mCanvas = new Canvas();
	    mCanvas.setBitmap(mBitmap);

	    if (mBackground != null)
	        mBackground.setSize(w, h);
	    
	    if (mPhotoBackground != null)
	        mPhotoBackground.updateSize();
	    
	    // The new bitmap starts empty, so every layer is painted again at once.
	    drawAllLayers(null);
    }

    /**
     * The background must come first so it takes layer 0. The picked photo then lands on a top
     * layer above it.
     */
    public void build() {
        buildBackground();
        buildBaseLayer();
        buildTopLayer();
    }
    
    /**
     * The rectangle limits only the base layers. The top layer is always drawn whole.
     */
    public void drawAllLayers(Rect f) {
        drawBaseLayers(f);
        drawTopLayer();

    }
    
    /**
     * During a whole-scene transform the top layer holds the edit rect and the base skips the
     * background, so everything is repainted. Otherwise only the base layers are repainted.
     */
    public void redraw() {
        if (mGlobalTransform)
            drawAllLayers(null);
        else
            drawBaseLayers(null);
    }

    /**
     * Uses layer 0, found or created, so the background is always the level 0 layer that
     * computeBoundary and isBackgroundLayer skip. Replaces any earlier background object.
     */
    public void buildBackground() {
        LayerObject l = mManager.findOrCreateLayer(0);
        mBackground = new BackgroundObject(l);

        // use default background
        int resId = BackgroundAdapter.getDefaultBackgroundId(mContext);
        mBackground.selectBackground(resId);
    }
    
    public BackgroundObject getBackgroundObject() {
        return mBackground;
    }
    
    /**
     * The regular background is drawn first, and any photo background is painted over it.
     */
    public void drawBackground(Canvas canvas, Paint paint) {
        if (mBackground == null && mPhotoBackground == null)
            return;
        
        mBackground.draw(canvas, paint);
        if (mPhotoBackground != null)
            mPhotoBackground.draw(canvas, paint);
    }
    
    /**
     * Falls back to white when there is no background, no theme set, or no theme object.
     */
    public int getBackgroundColor() {
        return (mBackground != null && mBackground.isThemeSet() && mBackground.getTheme() != null)
                ? mBackground.getTheme().color() : Color.WHITE;
    }

    public void buildBaseLayer() {
        // stub
    }
    
    /**
     * Reads the selected-photos table and uses only its first entry. With no entry it closes the
     * cursor and returns without adding a layer, leaving mPickedPhoto unchanged. build and revert
     * both call it.
     */
    public void buildTopLayer() {
        Uri uri = PhotoCutProvider.SELECTED_PHOTOS_URI;

        Cursor cursor = mContext.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);

        PhotoManager pm = new PhotoManager(cursor);
        PhotoEntry pe = pm.getEntry(0);
        if (pe == null) {
            if (cursor != null)
                cursor.close();
            return;
        }
        
        // create layer
        Bitmap bitmap = pe.getImageBitmap();
        LayerObject l = mManager.createTopLayer();
        mPickedPhoto = new BitmapObject(l, bitmap);
        // The cursor is closed only after the bitmap has been taken from the entry.
        cursor.close();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getBaseBitmap() {
        return mBitmap;  // stub
    }

    public Bitmap getBackgroundBitmap() {
        return (mBackground == null) ? null : mBackground.getBitmap();
    }

    /**
     * Reads the preference on every call, so a settings change affects the next cut.
     */
    public boolean isCutMulti() {
        return Preferences.isCutMulti(mContext);
    }
    
    public void setMask(MaskType m) {
        mMaskType = m;
    }

    public MaskType getMaskType() {
        return mMaskType;
    }
    
    /**
     * Renders all layers into a new bitmap for saving. The region is either the whole view or the
     * trimmed content bounds. Preferences choose the output size, scale and offsets, and the size
     * is capped at MAX_SAVE_SIZE. Returns null when there is no drawing bitmap, when the size is
     * not positive, or when memory runs out.
     */
    public Bitmap createBitmapToSave() {
        Bitmap out = null;
        if (mBitmap == null)
            return out;
        
        boolean trim = Preferences.saveTrim(mContext);
        int x = mBitmap.getWidth();
        int y = mBitmap.getHeight();

        Rect f;
        if (!trim) {
            f = new Rect(0, 0, x, y);
        } else {
            // Union of all non-background layer bounds, so trimming crops to the content.
            f = computeBoundary();
            
            if (Preferences.saveBoundaryShadow(mContext))
                f.inset(-30, -30);
        }

        int width = f.width();
        int height = f.height();
        int w = Preferences.saveSizeX(mContext, width);
        int h = Preferences.saveSizeY(mContext, height);

        // A zero or negative output size yields null rather than an empty bitmap.
        if (w <= 0 || h <= 0)
            return out;
        
        // check memory limit
        float max = MAX_SAVE_SIZE;
        // Example: a 4096x2048 request gives s = 2 and t = 1. Since s is larger, both sides are
        // divided by 2, giving 2048x1024. A 1024x512 request leaves both ratios under 1 and is
        // kept as it is.
        float s = w / max;
        float t = h / max;
        if (s > 1.0f || t > 1.0f) {
            if (s > t)
                t = s;
            // The compound division converts back to int, so fractional pixels are dropped.
            w /= t;
            h /= t;
        }

        // Ratios of output size to source region. The preferences turn them into the actual x and
        // y scales, for example to keep the aspect ratio or to stretch.
        float rx = (float)w / (float)width;
        float ry = (float)h / (float)height;
        float sx = Preferences.saveScaleX(mContext, rx, ry);
        float sy = Preferences.saveScaleY(mContext, rx, ry);

        float offsetX = Preferences.saveOffsetX(mContext,
                f.left, sx * (float)width, w);   // offset from left

        float offsetY = Preferences.saveOffsetY(mContext,
                f.top, sy * (float)height, h);   // offset from top

        // Failing to allocate a large bitmap returns null instead of crashing the save.
        try {
            out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return out;
        }

        Canvas c = new Canvas();
        c.setBitmap(out);
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        
        SaveTransform sTrans = new SaveTransform(sx, sy, f.left, f.top, 
                                                    offsetX, offsetY);
        
		// Background layers are stretched to the output size, and other layers are drawn through
		// the save transform. Each layer is restored right after drawing, so on-screen drawing is
		// unchanged.
		ConcurrentLinkedQueue<LayerObject> layers = mManager.getLayers();
		for(LayerObject l: layers) {
		    if (l.isBackgroundLayer())
		        l.setSize(w, h);
		    else
		        l.setSaveTransform(sTrans);
		    
		    l.draw(c, p);
		    if (l.isBackgroundLayer())
		        l.resetSize();
		    else
		        l.setSaveTransform(null);
		}
		
        return out;
    }
    
    /**
     * Starts from a rectangle of -1 values and lets each non-background layer extend it. If there
     * are no such layers, the -1 rectangle is returned as it is.
     */
    public Rect computeBoundary() {
        // initialize
        Rect f = new Rect(-1, -1, -1, -1);
        
        // loop through layers to computeBoundary
		ConcurrentLinkedQueue<LayerObject> layers = mManager.getLayers();
		for(LayerObject l: layers) {
		    int level = l.getLevel();
		    if (level != 0)  // exclude background layer
		        l.computeBoundary(f);
		}

		return f;
    }

    /**
     * Limits a rectangle to the bitmap. For example, (-10, 5, 1200, 900) on a 1000x800 bitmap
     * becomes (0, 5, 1000, 800). Before setSize, width and height are 0.
     */
    public Rect clip(Rect f) {
        Rect r = new Rect();
        
        // clip left
        r.left = (f.left > 0) ? f.left : 0;
                  
        // clip right
        r.right = (f.right < getWidth()) ? f.right : getWidth();

        // clip top
        r.top = (f.top > 0) ? f.top : 0;

        // clip bottom
        r.bottom = (f.bottom < getHeight()) ? f.bottom : getHeight();
        
        return r;
    }
    
    /**
     * Counts as background if it is the level 0 layer or a photo marked as used as background.
     */
    private boolean isBackgroundLayer(LayerObject l) {
        return (l.getLevel() == 0 || l.isUsedAsBackground());
    }
    
    /**
     * Paints every layer except the last into the drawing canvas, limited to the dirty rectangle
     * when one is given. The canvas is wiped first only when backgrounds are excluded, because
     * otherwise the background covers everything anyway.
     */
    public void drawBaseLayers(Rect f) {
        if (mCanvas == null || mPaint == null)
            return;

        Paint.Style style = mPaint.getStyle();
        int color = mPaint.getColor();

        if (f != null)
            f = clip(f);
        
        if (!includeBackground()) {
            if (f == null)
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            else {
                // Clears only the dirty rectangle with a filled rect in CLEAR mode. The transfer
                // mode is removed afterwards so later layers blend normally.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.TRANSPARENT);
                mPaint.setXfermode(mModeClear);
                
                mCanvas.drawRect(f, mPaint);
                
                mPaint.setXfermode(null);
            }
        }

		ConcurrentLinkedQueue<LayerObject> layers = mManager.getLayers();
        int count = 0;
		// Background layers are drawn when backgrounds are included, even when they are last.
		// Other layers are drawn only if they are not last, because drawTopLayer paints the last
		// one.
		for(LayerObject l: layers) {
            boolean isBack = isBackgroundLayer(l);
            if (isBack && includeBackground())
                l.draw(mCanvas, mPaint, f);

		    // Stops before the last layer's non-background draw. With 3 layers, the third has
		    // count 2, which equals size - 1, so the loop breaks.
		    if (count++ == layers.size() - 1)
		        break;
		    
		    if (!isBack)
		        l.draw(mCanvas, mPaint, f);
		}
	}
	
    /**
     * Paints only the last layer. A background-type last layer is skipped while a whole-scene
     * transform is active.
     */
    public void drawTopLayer() {
        if (mCanvas == null || mPaint == null)
            return;
    
        LayerObject l = mManager.getLastLayer();
        if (l == null)
            return;
        
        if (!isBackgroundLayer(l) || includeBackground())
            l.draw(mCanvas, mPaint);
    }
    
    /**
     * Same choice as the method above, but drawn onto the caller's canvas without bounds, for
     * example onto the view's own canvas.
     */
    public void drawTopLayer(Canvas canvas, Paint paint) {
        LayerObject l = mManager.getLastLayer();
        if (!isBackgroundLayer(l) || includeBackground())
            l.draw(canvas, paint);
    }
    
    /**
     * Tries the touch-down point first, then the current point. Returns null if neither hits an
     * object.
     */
    public PCObject findEventObject(PCMotionEvent ev) {
        PointF p = ev.getInitialLocation();
        PCObject o = findObject(p.x, p.y);
        if (o == null) {
            p = ev.getLastLocation();
            o = findObject(p.x, p.y);
            if (o == null)
                o = null;
        }
        
        return o;
    }

    /**
     * Checks the first pointer's down point, the second pointer's down point, the first pointer's
     * current point and then the second pointer's current point. The first hit wins.
     */
    public PCObject findEventObjectMulti(PCMotionEvent ev) {
        PointF p = new PointF();
        PCObject o;
        
        if (ev.getFirstInitialLocation(p)) {
            o = findObject(p.x, p.y);
            if (o != null)
                return o;
        }
        
        if (ev.getSecondInitialLocation(p)) {
            o = findObject(p.x, p.y);
            if (o != null)
                return o;
        }
        
        ev.getFirstLastLocation(p);
        o = findObject(p.x, p.y);
        if (o == null) {
            if (ev.getSecondLastLocation(p)) {
                o = findObject(p.x, p.y);
                if (o != null)
                    return o;
            }
            
            o = null;
        }
        
        return o;
    }

    /**
     * Walks the layers from last to first, so the visually topmost object under the point wins.
     */
    public PCObject findObject(float x, float y) {
		LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
		ListIterator<LayerObject> itr = layers.listIterator(layers.size());
		while (itr.hasPrevious()) {
			LayerObject layer = itr.previous();
			PCObject o = layer.findChild(x, y);
			if (o != null)
				return o;
		}
		
		return null;
	}
    
    /**
     * Adds hits at both the down point and the current point to the set, which keeps each object
     * once. Returns true if either lookup reported a hit.
     */
    public boolean findEventObjects(PCMotionEvent ev, HashSet<PCObject> objs) {
        boolean found = false;
        
        PointF p = ev.getInitialLocation();
        found |= findObjects(p.x, p.y, objs);
        
        p = ev.getLastLocation();
        found |= findObjects(p.x, p.y, objs);
        
        return found;
    }

    /**
     * Unlike findObject, this checks every layer and collects all hits instead of stopping at the
     * first.
     */
    public boolean findObjects(float x, float y, HashSet<PCObject> targets) {
        boolean found = false;
        LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
        ListIterator<LayerObject> itr = layers.listIterator(layers.size());
        
        while (itr.hasPrevious()) {
            LayerObject layer = itr.previous();
            found |= layer.findChilds(x, y, targets);
        }
        
        return found;
	}

	/**
	 * Region version of findObject: returns the first object, from the top down, whose layer
	 * reports a hit for the region.
	 */
	public PCObject findObject(Region r) {
    	LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
		ListIterator<LayerObject> itr = layers.listIterator(layers.size());
		while (itr.hasPrevious()) {
			LayerObject layer = itr.previous();
			PCObject o = layer.findChild(r);
			if (o != null)
				return o;
		}
		
		return null;
	}
	
    /**
     * Same as above, but skips the given object, such as the cutter itself.
     */
    public PCObject findObject(Region r, PCObject exclude) {
    	LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
		ListIterator<LayerObject> itr = layers.listIterator(layers.size());
		while (itr.hasPrevious()) {
			LayerObject layer = itr.previous();
			PCObject o = layer.findChild(r, exclude);
			if (o != null)
				return o;
		}
		
		return null;
	}
	
    /**
     * Collects every region hit, topmost layers first, into the caller's list.
     */
    public void findObjects(Region r, LinkedList<PCObject> targets) {
    	LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
		ListIterator<LayerObject> itr = layers.listIterator(layers.size());
		while (itr.hasPrevious()) {
			LayerObject layer = itr.previous();
			layer.findChilds(r, targets);
		}
	}
    
    /**
     * Collects region hits except the excluded object. findCutObjects uses it in multi-cut mode.
     */
    public void findObjects(Region r, PCObject exclude, 
                            LinkedList<PCObject> targets) {
    	LinkedList<LayerObject> layers = mManager.getLayersLinkedList();
		ListIterator<LayerObject> itr = layers.listIterator(layers.size());
		while (itr.hasPrevious()) {
			LayerObject layer = itr.previous();
			layer.findChilds(r, exclude, targets);
		}
	}
	
	/**
	 * Both size getters return 0 before setSize has created the bitmap.
	 */
	public int getWidth() {
        return mBitmap==null ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap==null ? 0 : mBitmap.getHeight();
    }

    public LayerObject getTopLayer() {
        return mManager.getLastLayer();
    }
    
    /**
     * Unselects the previous selection before selecting the new object. A whole-scene edit rect is
     * removed from the layers instead, and clickEventSelect builds a new one on the next empty
     * tap. The activity is told only when the selection actually changes.
     */
    public void setSelect(PCObject obj) {
        boolean changed = mSelect != obj;
        
        // deselect previous selected object
        if (mSelect != null) {
            if (mSelect.isEditRect() != null)
                mManager.remove(mSelect);
            else
                mSelect.select(false);
        }
        
        mSelect = obj;
        if (mSelect != null)
            mSelect.select(true);

        // Posted to the UI thread with the new type and whether a photo background exists.
        if (changed)
            onObjectSelected(getSelectedObjectType(), 
                mPhotoBackground == null ? false : true);
    }
    
    public PCObject getSelect() {
        return mSelect;
    }

    public PCObject.ObjType getSelectedObjectType() {
        return (mSelect == null) ? PCObject.ObjType.NONE : mSelect.type();
    }

    public PCObject getMask() {
        return mMask;
    }
    
    public int getSelectedTheme() {
        return mSelectedTheme;
    }
    
    public void setSelectedTheme(int theme) {
        mSelectedTheme = theme;
    }
    
    /**
     * Ignored when there is no background or the theme id is zero or below. A COLORING record is
     * added without an object before the theme is applied, so undoing it rebuilds the scene.
     */
    public void setBackgroundTheme(int theme) {
        if (mBackground == null || theme <= 0)
            return;

        PaintTheme t = PaintTheme.getTheme(getContext(), theme);
        addRecord(new PCRecord(EditView.EditMode.COLORING, 
                               null, 
                               t, 
                               null));

        mBackground.setTheme(theme);
    }
    
    /**
     * With no selection the background theme changes directly and no record is kept. Otherwise the
     * selection is recolored around the transform center, and that change is recorded.
     */
    public void setTheme(int theme) {
        if (mSelect == null)
            mBackground.setTheme(theme);
        else {
            addRecord(new PCRecord(EditView.EditMode.COLORING, mSelect,
                                   PaintTheme.getTheme(getContext(), theme), mTransCenter));
            mSelect.setTheme(theme, mTransCenter);
        }
    }

    /**
     * Records the change, then applies the shadow either at the transform center or to the whole
     * object. Does nothing without a selection.
     */
    public void setShadow(int shadow) {
        if (mSelect != null) {
            if (mTransCenter != null) {
                addRecord(new PCRecord(EditView.EditMode.SHADOW, 
                                       mSelect, 
                                       mTransCenter, 
                                       shadow));
                mSelect.setShadow(shadow, mTransCenter);
            } else { 
                addRecord(new PCRecord(EditView.EditMode.SHADOW, 
                                       mSelect, 
                                       shadow));
                mSelect.setShadow(shadow);
            }
        }
    }

    public void setTransparency(int transparency) {
        if (mSelect != null) {
            addRecord(new PCRecord(EditView.EditMode.TRANSPARENCY, 
                                   mSelect, 
                                   transparency));
            mSelect.setTransparency(transparency);
        }
    }

    /**
     * Returns -1 when nothing is selected. Otherwise it reads the shadow at the transform center
     * when there is one.
     */
    public int getShadow() {
        return (mSelect != null) 
                   ? ((mTransCenter != null) 
                          ? mSelect.getShadow(mTransCenter) 
                          : mSelect.getShadow())
                   : -1;
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getTransparency() {
        return (mSelect != null) ? mSelect.getTransparency()
                                 : -1; 
    }
    
    public void setCut(PCObject obj) {
        mCut = obj;
    }
    
    public PCObject getCut() {
        return mCut;
    }

    /**
     * Starts a gesture by clearing per-gesture state. With no selection it begins a free-mask
     * stroke if the activity reports a free mask. Otherwise the edit circle under the down point
     * decides the gesture: corner circles are highlighted, the bottom-right circle also starts
     * rotate-and-scale, side circles start a stretch, and empty space starts a drag or pinch.
     */
    public Rect startTouchEvent(PCMotionEvent event) {
        Rect f = null;
        
        mMoveStarted = false;
        mCur = null;
        mInitCircle = PCObject.editCircleType.NONE;

        if (mSelect == null) {
            // check if free mask selected
            EditActivity act = (EditActivity) getContext();
            MaskType mask = act.isSelectedMaskFree();
            if (mask != null) {
                f = freeEvent(event, mask);
            }
          
            return f;
        }
 
        PointF p = event.getInitialLocation();
        PCObject.editCircleType cType = PCObject.editCircleType.NONE;

        cType = mSelect.isAtEditCircle(p);
        mInitCircle = cType;
        if (cType == PCObject.editCircleType.TOP_LEFT) {
            f = startTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.BOTTOM_LEFT) {
            f = startTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.TOP_RIGHT) {
            f = startTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.BOTTOM_RIGHT) {
            f = startTouchEvent(mSelect, cType);
            // The first anchor call only stores the start point, because mCur was just cleared.
            anchor(event);
        } else
        if (cType == PCObject.editCircleType.LEFT ||
            cType == PCObject.editCircleType.TOP ||
            cType == PCObject.editCircleType.RIGHT ||
            cType == PCObject.editCircleType.BOTTOM) {
            // stretch
            f = startTouchEvent(mSelect, cType);
            // As with anchor, this first call only records the starting point of the stretch.
            scale(event, cType);
        } else
        if (cType == PCObject.editCircleType.NONE) {
            // move or zoom
            f = moveOrZoomEvent(event);
        } 

        return f;
    }

    /**
     * Advances a gesture. Shadows are hidden while it runs, and the gesture type is fixed by the
     * circle it began on. For example, a rotate begun on the bottom-right circle keeps rotating
     * even when the finger leaves that circle. A corner circle whose point no longer matches
     * becomes CHANGED, which only refreshes the circles.
     */
    public Rect updateTouchEvent(PCMotionEvent event) {
        Rect f = null;

        // prohibit shadow of mSelected from showing up during events
        PCObject.enableShadowGlobal(false);  
        
        if (mSelect == null) {
            // check if free mask selected
            EditActivity act = (EditActivity) getContext();
            MaskType mask = act.isSelectedMaskFree();
            if (mask != null) {
                f = freeEvent(event, mask);
            }
          
            return f;
        }
        
        PointF p = event.getLastLocation();
        PCObject.editCircleType cType = PCObject.editCircleType.NONE;

        if (mSelect != null) {
            cType = mSelect.isAtEditCircle(p);
        } 
        // The chain that follows overrides the circle found under the current point with the type
        // fixed at the start of the gesture.
        if (mInitCircle == PCObject.editCircleType.BOTTOM_RIGHT) {
            // set cType to BOTTOM_RIGHT to allow easy transition to anchor
            cType = PCObject.editCircleType.BOTTOM_RIGHT;
        } else
        if (mInitCircle == PCObject.editCircleType.NONE) {
            cType = PCObject.editCircleType.NONE;
        } else
        if (mInitCircle == PCObject.editCircleType.LEFT ||
            mInitCircle == PCObject.editCircleType.RIGHT ||
            mInitCircle == PCObject.editCircleType.TOP ||
            mInitCircle == PCObject.editCircleType.BOTTOM) {
            cType = mInitCircle;
        } else
        if (cType != mInitCircle) {
            cType = PCObject.editCircleType.CHANGED;
        }

        if (cType == PCObject.editCircleType.TOP_LEFT) {
            f = updateTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.BOTTOM_LEFT) {
            f = updateTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.TOP_RIGHT) {
            f = updateTouchEvent(mSelect, cType);
        } else
        if (cType == PCObject.editCircleType.BOTTOM_RIGHT) {
            // rotate/scale
            f = null;
            if (mInitCircle != PCObject.editCircleType.BOTTOM_RIGHT) {
                f = updateTouchEvent(mSelect, cType);  // show edit circle
                mInitCircle = PCObject.editCircleType.BOTTOM_RIGHT;
            }
            anchor(event);
        } else
        if (cType == PCObject.editCircleType.LEFT ||
            cType == PCObject.editCircleType.TOP ||
            cType == PCObject.editCircleType.RIGHT ||
            cType == PCObject.editCircleType.BOTTOM) {
            // stretch
            scale(event, cType);
        } else
        if (cType == PCObject.editCircleType.NONE) {
            // Clears any highlighted circle on every drag step before moving.
            updateTouchEvent(mSelect, cType);  // hide all edit circles
            // move
            f = moveOrZoomEvent(event);
        } else
        if (cType == PCObject.editCircleType.CHANGED) {
            // update edit circles
            f = updateTouchEvent(mSelect, cType);
        }

        return f;
    }
    
    /**
     * Finishes a gesture and turns shadows back on. A free-mask stroke is closed here: its region
     * and edit rect are built and it is recorded as added. mFree is then cleared, so the next
     * stroke starts on a new layer.
     */
    public void endTouchEvent(PCMotionEvent event) {
        PCObject.enableShadowGlobal(true);
        
        if (mSelect == null) {
            // check if free mask selected
            EditActivity act = (EditActivity) getContext();
            MaskType mask = act.isSelectedMaskFree();
            if (mask != null) {
                freeEvent(event, mask);
                
                // to create EditRect for cut/attach/brush
                if (mFree != null) {
                    mFree.buildRegion();
                    mFree.initEditRect();
                    addRecord(new PCRecord(EditView.EditMode.ADD, mFree));
                }
                
                mFree = null;
            }

            return;
        }
 
        PointF p = event.getLastLocation();
        PCObject.editCircleType cType = PCObject.editCircleType.NONE;

        if (mSelect != null) {
            cType = mSelect.isAtEditCircle(p);
        }
        if (mInitCircle == PCObject.editCircleType.BOTTOM_RIGHT) {
            // set cType to BOTTOM_RIGHT to allow easy transition to anchor
            cType = PCObject.editCircleType.BOTTOM_RIGHT;
        } else
        if (mInitCircle == PCObject.editCircleType.NONE) {
            cType = PCObject.editCircleType.NONE;
        } else
        if (mInitCircle == PCObject.editCircleType.LEFT ||
            mInitCircle == PCObject.editCircleType.RIGHT ||
            mInitCircle == PCObject.editCircleType.TOP ||
            mInitCircle == PCObject.editCircleType.BOTTOM) {
            cType = mInitCircle;
        } else
        if (mInitCircle != cType) {
            cType = PCObject.editCircleType.CHANGED;
        }
        
        // Close circle: finishes any pending photo zoom, leaves whole-scene mode, unselects and
        // repaints everything.
        if (mSelect.isCircleCross(cType)) {
            updatePhoto();
            withdrawNavigator();
            endTouchEvent(mSelect, cType);  // allow edit circles to be erased
            mGlobalTransform = false;
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        // To-back circle: pushes the selection below the other objects and unselects it.
        if (mSelect.isCircleToBack(cType)) {
            pushSelectToBack();
            withdrawNavigator();
            endTouchEvent(mSelect, cType);  // allow edit circles to be erased
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        // Cut circle: the selection itself is the cutter and is left out of the target search.
        // Text cutters use doTextCut. The cutter is then removed from the layers.
        if (mSelect.isCircleCut(cType)) {
            Region r = mSelect.getRegion();
            if (r != null) {
                findCutObjects(r, mSelect);
                if (mSelect.isText() != null) {
                    mText = mSelect.isText();
                    doTextCut();
                } else {
                    doCut();
                }
            }
            withdrawNavigator();
            endTouchEvent(mSelect, cType);  // allow edit circles to be erased
            
            // With nothing cut, no CUT record holds the cutter, so its going is recorded alone.
            if (mCut == null && mCuts.isEmpty())
                addRecord(new PCRecord(EditView.EditMode.DELETE, mSelect));
            mManager.remove(mSelect);  // delete cutting path
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        // Ends a rotate-and-scale. For the whole-scene rect, the matrix is recorded and applied to
        // every layer, regions are rebuilt and the rect is dropped. For a single object, the
        // matrix is applied and recorded as a MOVE. Either way the matrix is reset, so the next
        // gesture starts from identity.
        if (mSelect.isCircleAnchor(cType)) {
            endTouchEvent(mSelect, cType);
            anchor(event);
            if (mSelect.isEditRect() != null) {
                commitAnchor();
                updatePhoto();
                mManager.buildRegion();
                mGlobalTransform = false;
                setSelect(null); // deselect
            } else {
                mSelect.transform(mMatrix);
                addRecord(new PCRecord(EditView.EditMode.MOVE, mSelect, mMatrix));
                mSelect.buildRegion();
            }
            mMatrix.reset();
        } else
        if (cType == PCObject.editCircleType.LEFT ||
            cType == PCObject.editCircleType.TOP ||
            cType == PCObject.editCircleType.RIGHT ||
            cType == PCObject.editCircleType.BOTTOM) {
            // stretch
            endTouchEvent(mSelect, cType);
            scale(event, cType);
            if (mSelect.isEditRect() != null) {
                commitZoom();
                mManager.buildRegion();
                mGlobalTransform = false;
                setSelect(null); // deselect
            } else {
                mSelect.transform(mMatrix);
                addRecord(new PCRecord(EditView.EditMode.MOVE, mSelect, mMatrix));
                mSelect.buildRegion();
            }
            mMatrix.reset();
        } else
        if (cType == PCObject.editCircleType.NONE) {
            // Ends a drag or pinch. A whole-scene drag is committed to every layer, and an object
            // drag is applied to that object alone and recorded.
            endTouchEvent(mSelect, cType);
            // move or zoom
            moveOrZoomEvent(event);
            if (mSelect.isEditRect() != null) {
                commitZoom();
                mManager.buildRegion();
                mGlobalTransform = false;
                setSelect(null); // deselect
            } else {
                mSelect.transform(mMatrix);
                addRecord(new PCRecord(EditView.EditMode.MOVE, mSelect, mMatrix));
                mSelect.buildRegion();
            }
            mMatrix.reset();
        }   else
        if (cType == PCObject.editCircleType.CHANGED) {
            // update edit circles
            endTouchEvent(mSelect, cType);
            return;
        }

        // finish
        redraw();
    }

    /**
     * Returns true only when the down point is on an edit circle, and highlights that circle. It
     * does not set mInitCircle or clear the stored point.
     */
    public boolean peekStartEvent(PCMotionEvent event) {
        PointF p = event.getInitialLocation();
        PCObject.editCircleType cType = PCObject.editCircleType.NONE;

        if (mSelect == null)
            return false;
 
        cType = mSelect.isAtEditCircle(p);
        if (cType != PCObject.editCircleType.NONE) {
            startTouchEvent(mSelect, cType);
            return true;
        }
        
        return false;
    }
    
    /**
     * The start, update and end helpers all pass to setEditCircleTouched and return the dirty
     * rectangle it gives. The end helper always passes NONE, whatever type it is given.
     */
    private Rect startTouchEvent(PCObject obj, PCObject.editCircleType type) {
        if (obj == null)
            return null;
        
        return obj.setEditCircleTouched(type);
    }

    private Rect updateTouchEvent(PCObject obj, PCObject.editCircleType type) {
        if (obj == null)
            return null;
        
        return obj.setEditCircleTouched(type);
    }

    private Rect endTouchEvent(PCObject obj, PCObject.editCircleType type) {
        if (obj == null)
            return null;
        
        return obj.setEditCircleTouched(PCObject.editCircleType.NONE);
    }

    /**
     * For multi-touch, resets the scale to 1, lets the detector update it within the clamp range,
     * and scales about the edit-rect center. mCur is cleared so a later one-finger drag starts
     * fresh. For one finger, the first event stores the point and later events translate by the
     * change. For example, going from (100,100) to (130,90) adds (30,-10). Always returns null.
     */
    private Rect moveOrZoomEvent(PCMotionEvent event) {
        if (mSelect != null) {
            if (event.isMultiTouch()) {
                // pinch
                mScaleFactor = 1.0f;
                PointF c = mSelect.getEditRectCenter();
                if (c != null) {
                    // re-compute scale ratio
                    mCur = null;
                    detectScaleGuesture(event.getMotionEvent());
                    // Uses the edit-rect center again instead of the detector's focus point.
                    zoom(mScaleFactor, mSelect.getEditRectCenter());
                    
                    mPhotoDirty = true;
                }
            } else
            if (mCur == null) {
                mCur = event.getLastLocation();
            } else {
                // drag
                PointF p = event.getLastLocation();
                
                mMatrix.postTranslate(p.x - mCur.x, p.y - mCur.y);
                mCur = p;
            }
        }

        return null;
    }

    /**
     * On the first event of a stroke, adds a new top layer and a free shape of the current mask
     * type. Later events extend that shape. Always returns null.
     */
    private Rect freeEvent(PCMotionEvent event, MaskType mask) {
        if (!mMoveStarted) {
            mMoveStarted = true;
            
            // Draw mFree in new layer.
            LayerObject l = mManager.createTopLayer();
            mFree = new FreeObject(l, mMaskType);
            mFree.add(event);
            
            // Repaints the base so the previous top layer, which is no longer last, is now drawn
            // as part of the base.
            drawBaseLayers(null);
        } else
        if (mFree != null)
            mFree.add(event);

        return null;
    }

    /**
     * Handles a tap. Checks run in order: close, to-back, cut, delete, the done box for a mask,
     * then the done box for text. If none applies, the tap selects. Any circle highlight is
     * cleared first.
     */
    public void clickEvent(final PCMotionEvent event) {
        PointF p = event.getInitialLocation();

        PCObject.editCircleType cType = PCObject.editCircleType.NONE;

        if (mSelect != null) {
            cType = mSelect.isAtEditCircle(p);
            mSelect.setEditCircleTouched(PCObject.editCircleType.NONE);
        }
        if (mSelect != null && mSelect.isCircleCross(cType)) {
            updatePhoto();
            withdrawNavigator();
            mTransCenter = null;
            mCur = null;
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        if (mSelect != null && mSelect.isCircleToBack(cType)) {
            pushSelectToBack();
            mTransCenter = null;
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }
        
        if (mSelect != null && mSelect.isCircleCut(cType)) {
            Region r = mSelect.getRegion();
            if (r != null) {
                findCutObjects(r, mSelect);
                if (mSelect.isText() != null) {
                    mText = mSelect.isText();
                    doTextCut();
                } else {
                    doCut();
                }
            }
            withdrawNavigator();
            endTouchEvent(mSelect, cType);  // allow edit circles to be erased
            
            if (mCut == null && mCuts.isEmpty())
                addRecord(new PCRecord(EditView.EditMode.DELETE, mSelect));
            mManager.remove(mSelect);
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }
        
        if (mSelect != null && mSelect.isCircleDelete(cType)) {
            addRecord(new PCRecord(EditView.EditMode.DELETE, mSelect));

            mManager.remove(mSelect);
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        // The done box shares its position with the close box, to the left of the transform
        // center.
        if (mMask != null && isAtEditDone(p)) {
            finishMaskEdit();
            withdrawNavigator();
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }

        if (mText != null && isAtEditDone(p)) {
            finishTextEdit();
            withdrawNavigator();
            setSelect(null); // deselect
            drawAllLayers(null);
            return;
        }
       
        // Finishes any pending zoom on the old selection before the selection can change.
        updatePhoto();
        // check selection
        clickEventSelect(event);
    }
    
    /**
     * Runs only after a pinch, anchor or stretch has marked the photo dirty and something is still
     * selected. A photo ends its own zoom, a background selection ends the manager's zoom, and the
     * flag is then cleared.
     */
    private void updatePhoto() {
        if (!mPhotoDirty || mSelect == null)
            return;
        
        if (mSelect.isPhoto() != null)
            mSelect.isPhoto().endZoom();
        
        if (mSelect.isBackground() != null)
            mManager.endZoom(); 
            
        mPhotoDirty = false;
    }

    /**
     * A tap on empty space adds a whole-scene edit rect on a new top layer and enters whole-scene
     * mode. A tap on an object moves that object to the top, selects it and repaints only its
     * padded edit-rect area.
     */
    private void clickEventSelect(PCMotionEvent event) {
        PointF p = event.getInitialLocation();
        PCObject object = findEventObject(event);
        if (object == null) {
            // allow the whole layer to be moved
            LayerObject top = mManager.createTopLayer();
            mEditRectObject = new EditRectObject(top);
            mEditRectObject.setSelectLocation(p);
            mEditRectObject.setPhotoBackground((mPhotoBackground != null) ? true : false);
            
            mGlobalTransform = true;
            setSelect(mEditRectObject);
            
            drawAllLayers(null);
            
            return;
        }

        mGlobalTransform = false;
        // Moving the hit object to the top makes it the last layer, which drawTopLayer paints.
        mManager.moveToTop(object);

        Rect f = new Rect();
        object.computeEditRectBoundary(f);
        object.dirtyInset(f);                    // inset dirty region
        
        setSelect(object);
        drawBaseLayers(f);
    }

    /**
     * Adds a photo from a file path on a new top layer. If initLocation fails, the photo is
     * removed, no record is kept and the method returns false.
     */
    public boolean addPhoto(String path) {
        boolean out = true;
        LayerObject top = mManager.createTopLayer();
        mPhotoObject = new PhotoObject(top, path);
        if (!mPhotoObject.initLocation()) {
            mManager.remove(mPhotoObject);
            out = false;
        } else {
            addRecord(new PCRecord(EditView.EditMode.ADD, mPhotoObject));
        }
        
        return out;
    }
    
    /**
     * Adds a text object using the activity's current text and theme. On failure it is removed and
     * no record is kept, the same as with photos.
     */
    public boolean addText() {
        boolean out = true;
        LayerObject top = mManager.createTopLayer();
        mText = new TextObject(top, getText(), getTextTheme());
        if (!mText.initLocation()) {
            mManager.remove(mText);
            out = false;
       } else {
            addRecord(new PCRecord(EditView.EditMode.ADD, mText));
       }
        
        return out;
    }
    
    /**
     * Clears both target holders, then fills one of them according to the multi-cut preference. A
     * null region returns early and leaves the old targets in place.
     */
    public void findCutObjects(Region r, PCObject exclude) {
        if (r == null)
            return;

        mCut = null;
        mCuts.clear();

        if (!isCutMulti())
            mCut = findObject(r, exclude);
        else
           findObjects(r, exclude, mCuts);
    }

    /**
     * Same as above without an excluded object. finishMaskEdit uses it, since its mask shape is
     * removed afterwards.
     */
    public void findCutObjects(Region r) {
        if (r == null)
            return;
        
        mCut = null;
        mCuts.clear();

        if (!isCutMulti())
            mCut = findObject(r);
        else
            findObjects(r, mCuts);
    }

    /**
     * The navigator call is posted to the UI thread because touch handling can arrive from
     * elsewhere.
     */
    private void popupNavigator(final Navigator.Mode mode) {
        mContext.runOnUiThread(
            new Runnable() {
                public void run() {
                    EditActivity act = (EditActivity) getContext();
                    act.popupNavigator(mode);
                }
            });
    }
    
    private void onObjectSelected(final PCObject.ObjType type, 
                                  final boolean isPhotoBackground) {
        mContext.runOnUiThread(
            new Runnable() {
                public void run() {
                    EditActivity act = (EditActivity) getContext();
                    act.onObjectSelected(type, isPhotoBackground);
                }
            });
    }

    private void withdrawNavigator() {
        mContext.runOnUiThread(
            new Runnable() {
                public void run() {
                    EditActivity act = (EditActivity) getContext();
                    act.withdrawNavigator();
                }
            });
    }

    /**
     * Shows a dialog on the UI thread with text from the app resources. Its button only closes the
     * dialog.
     */
    private void invalidMaskType() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                EditActivity context = (EditActivity) getContext();
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                String s = getContext().getResources().getString(R.string.dialog_msg_invalid_mask);
                dialog.setMessage(s);
                s = getContext().getResources().getString(R.string.dialog_ok_invalid_mask);
                dialog.setPositiveButton(s, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {  }
                });
                dialog.show();
            }});
    }

    private void setTransformCenter(PointF p) {
        mTransCenter = p;
    }
    
    public PointF getTransformCenter() {
        return mTransCenter;
    }
    
    public void toastMsg(String s) {
        Toast toast = Toast.makeText(mContext, s, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Splits each target in two. The original keeps the part given by the cutter mask marked true,
     * and a copy on a new top layer gets the same mask marked false. The selection is used as the
     * cutter when present, otherwise mMask. If copying a target fails, a toast is shown and the
     * method returns without a CUT record.
     */
    private void doCut() {
        if ((mCut == null && mCuts.isEmpty()) || (mMask == null && mSelect == null)) {
            // two error cases:
            //
            // 1. mCuts and mCut both empty
            //
            // 2. neither mMask nor mSelect is available as mask
            //
            return;
        }
        
        if (mCut == null) {
            // mCuts should have values
            List<PCObject> objList = new ArrayList<PCObject>();
            List<PCObject> newObjList = new ArrayList<PCObject>();
            List<PCMask> maskList = new ArrayList<PCMask>();
            List<PCMask> newMaskList = new ArrayList<PCMask>();
            // Goes through the targets from last to first. Each copy gets its own new top layer.
            ListIterator<PCObject> itr = mCuts.listIterator(mCuts.size());
            while (itr.hasPrevious()) {
                PCObject cut = itr.previous();
                
                LayerObject l = mManager.createTopLayer();
                PCObject newObj = cut.dup(l);
                if (newObj == null) {
                    toastMsg("Action failed, out of memory!");
                    return;
                }

                PCMask mask;
                if (mSelect != null) {
                    mask = new PCMask(mSelect, true);
                } else {
                    mask = new PCMask(mMask, true);
                }
                cut.addMask(mask);
                cut.buildRegion();

                PCMask newMask;
                if (mSelect != null) {
                    newMask = new PCMask(mSelect, false);
                } else {
                    newMask = new PCMask(mMask, false);
                }
                newObj.addMask(newMask);
                newObj.buildRegion();

                objList.add(cut);
                newObjList.add(newObj);
                // The record stores new PCMask objects built from each mask, not the masks
                // attached to the objects.
                maskList.add(new PCMask(mask));
                newMaskList.add(new PCMask(newMask));
            }
            
            addRecord(new PCCutRecord(EditView.EditMode.CUT, 
                                      objList, maskList, newObjList, newMaskList,
                                      mSelect != null ? mSelect : mMask));
        } else {
            // Single-target version, used when multi-cut is off. It uses the same two-mask split
            // and one CUT record.
            LayerObject l = mManager.createTopLayer();
            PCObject newObj = mCut.dup(l);
            if (newObj == null) {
                toastMsg("Action failed, out of memory!");
                return;
            }
    
            PCMask mask;
            if (mSelect != null) {
                mask = new PCMask(mSelect, true);
            } else {
                mask = new PCMask(mMask, true);
            }
            mCut.addMask(mask);
            mCut.buildRegion();
    
            PCMask newMask;
            if (mSelect != null) {
                newMask = new PCMask(mSelect, false);
            } else {
                newMask = new PCMask(mMask, false);
            }
            newObj.addMask(newMask);
            newObj.buildRegion();
            
            addRecord(new PCCutRecord(EditView.EditMode.CUT, 
                                      mCut, mask, newObj, newMask,
                                      mSelect != null ? mSelect : mMask));
        }
    }

    /**
     * Same split as doCut, with the text object as the cutter for every target.
     */
    private void doTextCut() {
        if ((mCut == null && mCuts.isEmpty()) || mText == null) {
            // two error cases:
            //
            // 1. mCuts and mCut both empty
            //
            // 2. no text object to cut with
            //
            return;
        }
        
        if (mCut == null) {
            // mCuts should have values
            List<PCObject> objList = new ArrayList<PCObject>();
            List<PCObject> newObjList = new ArrayList<PCObject>();
            List<PCMask> maskList = new ArrayList<PCMask>();
            List<PCMask> newMaskList = new ArrayList<PCMask>();
            ListIterator<PCObject> itr = mCuts.listIterator(mCuts.size());
            while (itr.hasPrevious()) {
                PCObject cut = itr.previous();

                LayerObject l = mManager.createTopLayer();
                PCObject newObj = cut.dup(l);
                if (newObj == null) {
                    toastMsg("Action failed, out of memory!");
                    return;
                }

                PCMask mask = new PCMask(mText, true);
                cut.addMask(mask);
                cut.buildRegion();

                PCMask newMask = new PCMask(mText, false);
                newObj.addMask(newMask);
                newObj.buildRegion();

                objList.add(cut);
                newObjList.add(newObj);
                maskList.add(new PCMask(mask));
                newMaskList.add(new PCMask(newMask));
            }

            addRecord(new PCCutRecord(EditView.EditMode.CUT,
                                      objList, maskList, newObjList, newMaskList, mText));
        } else {
            LayerObject l = mManager.createTopLayer();
            PCObject newObj = mCut.dup(l);
            if (newObj == null) {
                toastMsg("Action failed, out of memory!");
                return;
            }
    
            PCMask mask = new PCMask(mText, true);
            mCut.addMask(mask);
            mCut.buildRegion();
    
            PCMask newMask = new PCMask(mText, false);
            newObj.addMask(newMask);
            newObj.buildRegion();

            addRecord(new PCCutRecord(EditView.EditMode.CUT,
                                      mCut, mask, newObj, newMask, mText));
        }
    }

    /**
     * Splits one given object with the text mask and adds no record. The copy is made before mText
     * is checked.
     */
    private void doTextCut(PCObject cut) {
        LayerObject l = mManager.createTopLayer();
        PCObject newObj = cut.dup(l);
        if (newObj == null) {
            toastMsg("Action failed, out of memory!");
            return;
        }

        if (mText == null)
            return;
        
        PCMask mask = new PCMask(mText, true);
        cut.addMask(mask);
        cut.buildRegion();
        PCMask newMask = new PCMask(mText, false);
        newObj.addMask(newMask);
        newObj.buildRegion();
    }
    
    /**
     * Adds the mask, or the text when there is no mask, to the given object as an attachment. The
     * change is recorded before it is applied and the region is rebuilt.
     */
    private void doAttach(PCObject select) {
        mManager.createTopLayer();
        if (mMask != null) {
            PCMask mask = new PCMask(mMask, true);
            mask.setAttachment(true);
            addRecord(new PCRecord(EditView.EditMode.ATTACH, select, mask));
            select.addAttach(mask);
            select.buildRegion();
        } else
        if (mText != null) {
            PCMask mask = new PCMask(mText, true);
            mask.setAttachment(true);
            addRecord(new PCRecord(EditView.EditMode.ATTACH, select, mask));
            select.addAttach(mask);
            select.buildRegion();
        }
    }

    /**
     * True for the single target or any object in the multi-cut list.
     */
    public boolean isCut(PCObject obj) {
        return mCut == obj || mCuts.contains(obj);
    }

    public EditView.EditMode getMode() {
        return mMode;
    }
    
    /**
     * On an actual mode change: leaves whole-scene mode, resets the matrix and removes the mask.
     * It also drops the transform center and selection unless the new mode is COLORING. Returns
     * true only when a transform center existed. Setting the same mode again does nothing.
     */
    public boolean setMode(EditView.EditMode mode) {
        boolean out = false;

        if (mode != mMode) {
            mGlobalTransform = false;
            mMatrix.reset();

            // get rid of mMask
            if (mMask != null) {
                mManager.remove(mMask);
                mMask = null;
            }

            // get rid of transformation center
            if (mTransCenter != null) {
                if (mode != EditView.EditMode.COLORING) {
                    mTransCenter = null;
                    setSelect(null);  // deselect
                }
                out = true;
            }
            mMode = mode;

            drawAllLayers(null);
        }

        return out;
    }

    public String getText() {
        return ((EditActivity) mContext).getText();
    }
    
    public TextObject getTextObject() {
        return mText;
    }
    
    private int[] getTextTheme() {
        return ((EditActivity) mContext).getTextTheme();
    }

    public Context getContext() {
        return mContext;
    }
    
    public float offsetX() {
        return mOffsetX;
    }

    public float offsetY() {
        return mOffsetY;
    }
    
    public Matrix getMatrix() {
        return mMatrix;
    }

    /**
     * Returns null unless whole-scene mode is active, so only the global drawing path sees the
     * pending matrix.
     */
    public Matrix getGlobalMatrix() {
        return (!mGlobalTransform) ? null : mMatrix;
    }

    /**
     * Keeps the running offset and the matrix translation in step.
     */
    private void offset(float x, float y) {
        mOffsetX += x;
        mOffsetY += y;
        mMatrix.postTranslate(x, y);
    }
    
    /**
     * Up and cancel are ignored. A down event translates from the first touch to the current
     * point, and later events translate by the change since mCur.
     */
    private void move(PCMotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL) {
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            PointF p1 = event.getInitialLocation();
            PointF p2 = event.getLastLocation();
            mCur = p2;
            offset(p2.x - p1.x, p2.y - p1.y);
        } else {
            PointF p = event.getLastLocation();
            if (mCur != null)
                offset(p.x - mCur.x, p.y - mCur.y);
            mCur = p;
        }
    }

    /**
     * Scales the matrix evenly about the given center. It does nothing without a center.
     */
    private void zoom(float scale, PointF center) {
        if (mMatrix == null || center == null)
            return;

        mMatrix.postScale(scale, scale, center.x, center.y);
    }
    
    /**
     * Rotates around mTransCenter, which the first down point sets if it is missing. Each move
     * rotates by the angle spinDegree measures from mCur to the new point. Without a center or a
     * previous point, the new point becomes both.
     */
    private void spin(PCMotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL) {
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            PointF p1 = event.getInitialLocation();
            PointF p2 = event.getLastLocation();
            if (mTransCenter == null)
                mTransCenter = p1;
            mCur = p2;
        } else {
            PointF p = event.getLastLocation();
            if (mTransCenter != null && mCur != null) {
                float degree = PCObject.spinDegree(mTransCenter, mCur, p);
                mMatrix.postRotate(degree, mTransCenter.x, mTransCenter.y);
                mCur = p;
            } else {
                mTransCenter = p;
                mCur = p;
            }
        }
    }

    /**
     * The first call stores the point. Later calls rotate and then scale the matrix about the
     * edit-rect center, both from the change between the previous point and the current one, and
     * mark the photo dirty.
     */
    private void anchor(PCMotionEvent event) {
        if (mSelect == null)
            return;
        
        if (mCur == null)
            mCur = event.getLastLocation();
        else {
            mPhotoDirty = true;

            PointF p = event.getLastLocation();
            PointF c = mSelect.getEditRectCenter();
            float degree = PCObject.spinDegree(c, mCur, p);
            mMatrix.postRotate(degree, c.x, c.y);
            
            float scale = PCObject.scale(c, mCur, p);
            mMatrix.postScale(scale, scale, c.x, c.y);
            
            mCur = p;
        }
    }

    /**
     * Adds the selection's stretch matrix for the chosen side, from the previous point to the
     * current one. A null matrix is skipped, but mCur still moves forward.
     */
    private void scale(PCMotionEvent event, PCObject.editCircleType cType) {
        if (mSelect == null)
            return;
        
        if (mCur == null)
            mCur = event.getLastLocation();
        else {
            mPhotoDirty = true;
            
            PointF p = event.getLastLocation();
            Matrix m = mSelect.calScaleMatrix(cType, mCur, p);
            if (m != null)
                mMatrix.postConcat(m);
            mCur = p;
        }
    }

    /**
     * Hands the running offset to every layer, then zeroes the offset and the matrix.
     */
    @SuppressWarnings("unused")
    private void commitOffset() {
        mManager.offset(mOffsetX, mOffsetY);
        
        mOffsetX = 0.f;
        mOffsetY = 0.f;
        mMatrix.reset();
    }

    /**
     * The matrix is recorded as a MOVE before it is applied to all layers, then reset.
     */
    private void commitZoom() {
        addRecord(new PCRecord(EditView.EditMode.MOVE, mMatrix));
        mManager.transform(mMatrix);

        mMatrix.reset();
    }

    /**
     * Applies the matrix to every layer and clears the rotation center, without a record.
     */
    private void commitSpin() {
        mManager.transform(mMatrix);

        mMatrix.reset();
        mTransCenter = null;
    }

    /**
     * Same as commitZoom, and it also drops the transform center used by the rotation hit boxes.
     */
    private void commitAnchor() {
        addRecord(new PCRecord(EditView.EditMode.MOVE, mMatrix));
        mManager.transform(mMatrix);

        mMatrix.reset();
        mTransCenter = null;
    }

    /**
     * Finds the newest record by walking the queue. If that record merges the new one into itself,
     * nothing is added. Otherwise the new record is appended.
     */
    public void addRecord(PCRecord record) {
        if (mRecords.isEmpty())
            mRecords.add(record);
        else {
            PCRecord r = null;
            for (PCRecord t: mRecords)
                r = t;
            if (r != null && r.merge(record))
                return;
            else
                mRecords.add(record);
        }
    }
    
    /**
     * Undoes the newest record. rList receives every record except the last, and t holds the last.
     * An empty history does nothing, and the selection is cleared afterwards.
     */
    public void revert() {
        if (mRecords.isEmpty())
            return;

        ConcurrentLinkedQueue<PCRecord> rList = new ConcurrentLinkedQueue<PCRecord>();
        int size = mRecords.size();
        int count = 0;
        PCRecord t = null;
        
        for (PCRecord r : mRecords) {
            if (++count == size) 
                {t = r; break;}
            else
                rList.add(r);
        }


        mRecords.remove(t);

        // Locks on this builder while the layers are cleared, rebuilt or rewound.
        synchronized(this) {
            // These modes cannot be undone in place. The whole scene is cleared, the start (the
            // default background and the picked photo, under their old ids) is rebuilt, and the
            // remaining records are replayed on it in order. Any other mode is undone by rewinding
            // that single record.
            if (t.editMode() == EditView.EditMode.DELETE ||
                    t.editMode() == EditView.EditMode.CUT ||
                    t.editMode() == EditView.EditMode.COLORING ||
                    t.editMode() == EditView.EditMode.PHOTO_BACKGROUND) {
                // rebuild everything from the remaining records
                int backgroundId = mBackground.id();
                // -1 stands for no picked photo, in which case no photo id is restored after the
                // rebuild.
                int photoId = (mPickedPhoto == null) ? -1 : mPickedPhoto.id();
                mManager.clear();
                mPhotoBackground = null;
                mBackground = null;
                mEditRectObject = null;
                buildBackground();
                mBackground.setId(backgroundId);
                buildTopLayer();
                if (mPickedPhoto != null)
                    mPickedPhoto.setId(photoId);
                mManager.build(rList);
                mManager.buildRegion();
            } else {
                // A single-record rewind wipes the whole canvas and drops the whole-scene rect,
                // then rewinds just that record.
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mEditRectObject = null;  // let go of EditRectObject
                mManager.rewind(t);
                mManager.buildRegion();
            }
        }

        setSelect(null);  // deselect
    }

    /**
     * True when the point lies on the ring between circleRadius and circleRadius plus circleSize
     * around the transform center. For example, center (100,100) and point (130,140) give a
     * squared distance of 900 + 1600 = 2500, so the distance is 50.
     */
    public boolean isInRotationCircle(PointF p) {
        if (mTransCenter == null)
            return false;
        
        float d = (p.x - mTransCenter.x)*(p.x - mTransCenter.x) + 
                  (p.y - mTransCenter.y)*(p.y - mTransCenter.y);
        int distance = (int)Math.sqrt(d);
        return (distance >= EditView.circleRadius() && 
                distance <= EditView.circleRadius() + EditView.circleSize());
    }

    /**
     * Tests a 48x48 box centered circleRadius/2 + circleSize/2 to the right of the transform
     * center. Returns false when there is no center.
     */
    public boolean isAtAnchor(PointF p) {
        boolean out = false;
        if (mTransCenter != null) {
            float x = mTransCenter.x + EditView.circleRadius()/2.0f + EditView.circleSize()/2.0f - 24.0f;
            float y = mTransCenter.y - 24.0f;
            if (p.x - x <= 48.0f && 
                p.y - y <= 48.0f && 
                p.x >= x && p.y >= y ) 
                out = true;
        }
        
        return out;
    }

    /**
     * The same 48x48 box test, with the box centered that far below the transform center.
     */
    public boolean isAtToBack(PointF p) {
        boolean out = false;
        if (mTransCenter != null) {
            float x = mTransCenter.x - 24.0f;
            float y = mTransCenter.y + EditView.circleRadius()/2.0f + EditView.circleSize()/2.0f - 24.0f;
            if (p.x - x <= 48.0f && 
                    p.y - y <= 48.0f && 
                    p.x >= x && p.y >= y ) 
                    out = true;
        }
        
        return out;
    }

    /**
     * The same 48x48 box test, with the box centered that far to the left of the transform center.
     */
    public boolean isAtClose(PointF p) {
        boolean out = false;
        if (mTransCenter != null) {
            float x = mTransCenter.x - EditView.circleRadius()/2.0f - EditView.circleSize()/2.0f - 24.0f;
            float y = mTransCenter.y - 24.0f;
            if (p.x - x <= 48.0f && 
                p.y - y <= 48.0f && 
                p.x >= x && p.y >= y ) 
                out = true;
        }
        
        return out;
    }

    /**
     * Uses the same box as isAtClose, so the done and close taps land on the same spot.
     */
    public boolean isAtEditDone(PointF p) {
        boolean out = false;
        if (mTransCenter != null) {
            float x = mTransCenter.x - EditView.circleRadius()/2.0f - EditView.circleSize()/2.0f - 24.0f;
            float y = mTransCenter.y - 24.0f;
            if (p.x - x <= 48.0f && 
                p.y - y <= 48.0f && 
                p.x >= x && p.y >= y ) 
                out = true;
        }
        
        return out;
    }

    public PointF getCurrentPoint() {
        return mCur;
    }
    
    /**
     * With no selection, or with the whole-scene rect selected, returns the photo background's
     * path if there is one. Otherwise it returns the selected photo's path, or null for non-photo
     * objects.
     */
    public String getSelectPhotoPath() {
        if (mSelect == null || mSelect.isEditRect() != null) {
            return (mPhotoBackground != null) ? mPhotoBackground.isPhoto().getPhotoPath() : null;
        } else
        if (mSelect.isPhoto() != null)
            return mSelect.isPhoto().getPhotoPath();
        
        return null;
    }
    
    public int getNumberOfLayers() {
    	return mManager.getNumberOfLayers();
    }
    
   /**
    * For the whole-scene rect, only the photo background is moved to the back. For an object, the
    * move is recorded, then the object and after it the photo background are moved back, so the
    * photo background stays lowest. Clears the center and point, then unselects.
    */
   public void pushSelectToBack() {
        if (mSelect != null) {
            if (mSelect.isEditRect() != null) {
                if (mPhotoBackground != null)
                    mManager.moveToBack(mPhotoBackground);
            } else {
                addRecord(new PCRecord(EditView.EditMode.TOBACK, mSelect));
                mManager.moveToBack(mSelect);
                if (mPhotoBackground != null)
                    mManager.moveToBack(mPhotoBackground);
            }
            
            mTransCenter = null;
            mCur = null;
            setSelect(null); // deselect
        }
    }

    /**
     * Applies the pending matrix to the mask and picks the region: free or closed masks use their
     * own shape, and open masks use their bounding rectangle. In CUT mode it cuts and then clears
     * the targets. In ATTACH mode, with a free or closed mask, it attaches to the first object
     * under it or turns the mask into a recorded path object. The mask is always removed
     * afterwards.
     */
    public void finishMaskEdit() {
        if (mMask == null)
            return;
        
        mMask.transform(mMatrix);
        mMatrix.reset();

        Region r;
        if (mMask.getMaskType().isFree() || !mMask.getMaskType().isOpen()) {
            r = mMask.getRegion();
        } else {
            r = mMask.getRectBoundaryRegion();
        }
        
        if (mMode == EditView.EditMode.CUT) {
            findCutObjects(r);
            doCut();
            mCut = null;
            mCuts.clear();
        } else
        if (mMode == EditView.EditMode.ATTACH) {
            if (mMask.getMaskType().isFree() || !mMask.getMaskType().isOpen()) {
                // allow attachment only of free or closed masks
                PCObject obj = findObject(r, mMask);
                if (obj != null) {
                    doAttach(obj);
                } else {
                    // treat it as a path object 
                    LayerObject l = mMask.parentLayer();
                    PCObject o = new PathObject(mMask, l);
                    addRecord(new PCRecord(EditView.EditMode.ADD, o));
                    o.buildRegion();
                }
                mManager.buildRegion();
            }
        }

        mManager.remove(mMask);
        mMask = null;
        mTransCenter = null;
        setSelect(null); // deselect
    }

    /**
     * Applies the pending matrix to the text and rebuilds its region. In CUT mode it cuts with the
     * text, and in ATTACH mode it attaches the text or makes a new text object on the same layer.
     * The editing text is then removed and unselected.
     */
    public void finishTextEdit() {
        if (mText == null)
            return;
        
        mText.transform(mMatrix);
        mText.buildRegion();
        mMatrix.reset();

        Region r = mText.getRegion();
        
        if (mMode == EditView.EditMode.CUT) {
            findCutObjects(r, mText);
            doTextCut();
            mCut = null;
            mCuts.clear();
        } else
        if (mMode == EditView.EditMode.ATTACH) {
            PCObject obj = findObject(r, mText);
            if (obj != null) {
                doAttach(obj);
            } else {
                // treat it as a text object 
                LayerObject l = mText.parentLayer();
                // This branch makes the new text object without adding an ADD record.
                PCObject o = new TextObject(mText, l);
                o.buildRegion();
            }
            mManager.buildRegion();
        }

        mManager.remove(mText);
        mText = null;
        setSelect(null); // deselect
        mTransCenter = null;
    }

    /**
     * Removes the selection from the layers before recording its deletion, clears the center and
     * the point, and also clears the mask field.
     */
    public void deleteSelected() {
        mTransCenter = null;
        mCur = null;
        if (mSelect != null) {
            mManager.remove(mSelect);
            addRecord(new PCRecord(EditView.EditMode.DELETE, mSelect));
            setSelect(null); // deselect
        }
        mMask = null;
    }

    /**
     * Unselects and clears the center, the point and the mask field, without removing anything
     * from the layers.
     */
    public void clearSelected() {
        mTransCenter = null;
        mCur = null;
        if (mSelect != null)
            setSelect(null); // deselect
        mMask = null;
    }
    
    public boolean isSelectedPathObject() {
        return (mSelect != null && mSelect.isPath() != null);
    }
    
    /**
     * With no selection, or with the whole-scene rect selected, records and changes the scene
     * background. Otherwise it records and applies the background to the selected object at the
     * transform center.
     */
    public void selectBackground(int resId) {
        if (mSelect == null || mSelect.isEditRect() != null) {
            if (mBackground == null)
                return;

            addRecord(new PCRecord(EditView.EditMode.BACKGROUND, mBackground, resId));
            mBackground.selectBackground(resId);

            return;
        }

        // apply background to the selected object
        addRecord(new PCRecord(EditView.EditMode.BACKGROUND, mSelect, mTransCenter, resId));
        mSelect.selectBackground(resId, mTransCenter);
    }
    
    /**
     * Filters the selected photo. With the whole-scene rect selected, it filters the photo
     * background instead. Any other selection does nothing.
     */
    public void selectFilter(int code) {
        if (mSelect == null)
            return;

        if (mSelect.isPhoto() != null) {
            addRecord(new PCRecord(EditView.EditMode.FILTER, mSelect, code));
            mSelect.isPhoto().setFilter(code);

            return;
        } else
        if (mSelect.isEditRect() != null) {
            if (mPhotoBackground != null) {
                addRecord(new PCRecord(EditView.EditMode.FILTER, 
                                       mPhotoBackground, code));
                mPhotoBackground.isPhoto().setFilter(code);
            }
        }
    }
    
    /**
     * Backgrounds are drawn everywhere except during a whole-scene transform.
     */
    public boolean includeBackground() {
        return !mGlobalTransform;
    }
    
    /**
     * Creates the detector on first use and feeds it the raw event. Below FROYO it returns early,
     * so a pinch leaves the scale at 1.
     */
    private void detectScaleGuesture(MotionEvent event) {
        // allow scaling only on FROYO or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return;
        
        if ( mDetector == null)
            mDetector = new ScaleGestureDetector(mContext, new ScaleListener());
        mDetector.onTouchEvent(event);
    }
    
    /**
     * Keeps each step's factor within the zoom clamp, for example turning 1.5 into 1.2 and 0.5
     * into 0.8, and stores the focus point.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            mScaleFactor = detector.getScaleFactor();
            mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM));

            mFocus.x = detector.getFocusX();
            mFocus.y = detector.getFocusY();
            
            return true;
            }
    }

    /**
     * Returns null unless a text object is selected. The theme array is passed on to the text
     * object.
     */
    public String getEditText(int[] theme) {
        if (mSelect == null || mSelect.isText() == null)
            return null;

        TextObject textObj = mSelect.isText();
        return textObj.getEditText(theme);
    }

    /**
     * Records the old text, theme and resource id together with the new ones, then updates the
     * text. If a transform center is set, it moves to the new center of the text. Returns false
     * unless text is selected.
     */
    public boolean updateEditText(String text, int[] theme) {
        if (mSelect == null || mSelect.isText() == null)
            return false;

        TextObject textObj = mSelect.isText();
        addRecord(new PCRecord(EditView.EditMode.TEXT, 
                               textObj, 
                               textObj.getText(), 
                               textObj.getTextTheme(), 
                               textObj.getResId(),
                               text, 
                               theme));
        textObj.update(text, theme);
        if (mTransCenter != null) {
            mTransCenter = textObj.getCenter();
        }

        return true;
    }
    
    /**
     * Builds a mask of the given type on a new top layer, turns it into a line or a path object on
     * that same layer, and records the addition. The temporary mask is then removed. A null type
     * does nothing.
     */
    public void addMaskObject(MaskType type) {
        if (type == null)
            return;

        LayerObject l = mManager.createTopLayer();
        MaskObject mask = new MaskObject(l, type);
        mask.initLocation();
        if (mask.isMaskTypeLine()) {
            LineObject o = new LineObject(mask, l);
            o.setPoints(mask.getFirstPoint(), mask.getLastPoint());
            addRecord(new PCRecord(EditView.EditMode.ADD, o));
            o.buildRegion();
        } else {
            PathObject o = new PathObject(mask, l);
            addRecord(new PCRecord(EditView.EditMode.ADD, o));
            o.buildRegion();
        }
        mManager.remove(mask);
    }

    /**
     * Only a selected photo can become the background. Any previous photo background goes back to
     * normal, the photo is moved to the back and marked, and the regular background is disabled.
     * The change is recorded together with the old photo background, so undo can restore it.
     */
    public void setSelectedAsBackground() {
        if (mSelect == null)
            return;
        
        PhotoObject photo = mSelect.isPhoto();
        if (photo == null)
            return;
        
        PhotoObject old = null;
        if (mPhotoBackground != null) {
            mPhotoBackground.setUsedAsBackground(false);
            old = mPhotoBackground;
        }
        
        mManager.moveToBack(mSelect);
        photo.setUsedAsBackground(true);
        if (mBackground != null)
            mBackground.setDisabled(true);

        mPhotoBackground = photo;
            
        addRecord(new PCRecord(EditView.EditMode.PHOTO_BACKGROUND,
                               true, 
                               photo, 
                               old));
        
        withdrawNavigator();
        setSelect(null); // deselect
    }

    /**
     * Turns the photo background back into a normal photo, re-enables the regular background,
     * records the change and unselects. Does nothing if there is no photo background.
     */
    public void setSelectedAsForeground() {
        if (mPhotoBackground == null)
            return;

        mPhotoBackground.setUsedAsBackground(false);
        if (mBackground != null)
            mBackground.setDisabled(false);
        addRecord(new PCRecord(EditView.EditMode.PHOTO_BACKGROUND,
                               false, 
                               mPhotoBackground, 
                               null));
            
        mPhotoBackground = null;
        
        withdrawNavigator();
        setSelect(null); // deselect
    }
    
    /**
     * Sets the photo background directly, without any record or layer changes.
     */
    public void setPhotoBackground(PhotoObject obj) {
        mPhotoBackground = obj;
    }

    public PhotoObject getPhotoBackground() {
        return mPhotoBackground;
    }
}
