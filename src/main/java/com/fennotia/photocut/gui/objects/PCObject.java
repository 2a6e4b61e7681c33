/*
 * Forms the base node of a tree of drawable, touch-editable objects. Each object registers its id
 * with the manager of the nearest enclosing LayerObject, so it must hang under such a layer before
 * children are added, ids change, or a context, theme or background is needed. An object keeps a
 * transform matrix, a Boundary and a list of masks. Attachment masks are unioned into the cached
 * hit region and the other masks are subtracted from it. Theme, background and shadow can be
 * routed to the attachment mask under a given point. Touch handling moves, spins and zooms
 * objects, and an edit rectangle with corner circles and side lines is drawn, hit-tested and
 * turned into scale matrices.
 */
package com.fennotia.photocut.gui.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class PCObject {
    protected final boolean ENABLE_MEMORY_DEBUG = true;

    /**
     * Limits for checkSize: a zoom is refused unless the scaled width and height both stay
     * strictly between 8 and 2048.
     */
    protected final float BOUNDARY_MAX_SIZE = 2048;
    protected final float BOUNDARY_MIN_SIZE = 8;

    /**
     * Per-event cap in degrees on the rotation applied by spinDegree and spin, so one touch step
     * turns by at most 30 degrees either way.
     */
    protected static final float MAX_SPIN_ANGLE = 30;

    protected static final float EDIT_RECT_STROKE_WIDTH = 2.0f;
    protected static final int EDIT_RECT_COLOR = 0xFF449DEF;
    protected static final int EDIT_RECT_COLOR_TOUCHED = 0xFF8B008B;
    /**
     * Upper bound on the corner circle radius computed by getEditRectRadius.
     */
    protected static final float EDIT_RECT_MAX_RADIUS = 32f;

    protected static final float EDIT_RECT_TOUCH_BOUNDARY = 5.0f;

    /**
     * Kind tag returned by type(); the base class reports NONE.
     */
    public enum ObjType {NONE,
                         LINE,
                         PATH,
                         RECT,
                         OVAL,
                         TRIANGLE,
                         BITMAP,
                         BACKGROUND,
                         LAYER,
                         MASK,
                         PHOTO,
                         COLORCIRCLE,
                         TEXT,
                         FREE,
                         EDITRECT,
                        }

    /**
     * Parts of the edit rectangle: isAtEditCircle returns NONE, one of the four corners or one of
     * the four sides, and setEditCircleTouched stores the value to pick which part is drawn
     * highlighted.
     */
    public enum editCircleType {NONE,
                                TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT,
                                TOP, LEFT, RIGHT, BOTTOM, CHANGED }

    /**
     * Type queries that all return null here; dup and parentLayer test them against null to choose
     * a subtype-specific path without instanceof.
     */
    public LineObject isLine() {return null;}
    public PathObject isPath() {return null;}
    public RectObject isRect() {return null;}
    public OvalObject isOval() {return null;}
    public TriangleObject isTriangle() {return null;}
    public BitmapObject isBitmap() {return null;}
    public BackgroundObject isBackground() {return null;}
    public LayerObject isLayer() {return null;}
    public MaskObject isMask() {return null;}
    public ColorCircleObject isColorCircle() {return null;}
    public PhotoObject isPhoto() {return null;}
    public TextObject isText() {return null;}
    public FreeObject isFree() {return null;}
    public EditRectObject isEditRect() { return null; }
    /**
     * Only rewires the parent link; unlike the constructor that takes a parent, it neither adds
     * this object to the parent's children nor registers its id.
     */
    public void setParent(PCObject obj) {
        mParent = obj;
    }

    protected static final int SHADOW_COLOR = 0xFF444444;
    protected static final int SHADOW_COLOR_SELECT = 0xFF449DEF;

    /**
     * Global switch shared by every object and read by enableShadow together with the user
     * preference.
     */
    public static boolean mShadowEnabled = true;
    
    private PCObject mParent;

    /**
     * Source of automatic ids; each constructor takes the current value and increments it, and
     * setId moves it past any explicit id so later automatic ids do not collide.
     */
    static int mTotalId = 0;
    private int mId;
    
    /**
     * Created lazily by addChild; null means the object has no children, which getChildCount
     * reports as 0.
     */
    private List<PCObject> mChildren;

    private Boundary mBoundary;
    /**
     * Last touch point seen by move or spin, used to compute the delta of the next event; null
     * until a touch arrives or after resetMovePosition.
     */
    private PointF mCur = null;
    /**
     * Pivot for spin, fixed on the first down event and kept until resetMovePosition clears it.
     */
    private PointF mSpinCenter = null;
    private SaveTransform mSaveTransform = null;
    /**
     * Accumulated transform of the object; transform, offset and zoom compose onto it, and the
     * edit rectangle is mapped through it for drawing and hit tests.
     */
    private Matrix mMatrix = new Matrix();

    /**
     * All masks in insertion order; buildRegion and computeBoundary apply them in this order, so
     * the order changes the result.
     */
    private List<PCMask> mMasks;
    /**
     * Subset of mMasks that act as attachments: they add area to the region instead of cutting it
     * away, and they receive theme, background and shadow settings routed by point.
     */
    private HashSet<PCMask> mAttaches;
    /**
     * Cached hit region, built on first use by getRegion and replaced only when buildRegion runs
     * again.
     */
    private Region mRegion;

    /**
     * Paint snapshot taken by savePaint; restorePaint dereferences it, so it must follow a
     * savePaint call.
     */
    private PCPaint mSaved;

    private PaintTheme mTheme;

    /**
     * Four background slots filled by selectBackground: the decoded resource and three mirrored
     * variants; clearBackgroundBitmaps treats slot 0 as the marker that all four are set.
     */
    private Bitmap[] mBackgroundBitmaps = new Bitmap[4];

    /**
     * Shadow offset in pixels, also scaled into the dirty-rect margin; drawShadow skips when it is
     * zero or less.
     */
    private int mShadow = 4;

    /**
     * Background resource id; -1 until selectBackground stores one.
     */
    private int mResId = -1;

    private editCircleType mCurTouched = editCircleType.NONE;
    
    /**
     * Alpha for the shadow; -1 means unset, drawShadow applies it only when it is 0 or more, and
     * needShadow disables shadows for values 1 to 254.
     */
    private int mTransparency = -1;

    /**
     * Takes the next automatic id but does not attach to any parent or manager; the loop only
     * resets the slots that Java already initialises to null.
     */
    public PCObject() { 
        this.mId = mTotalId++; 
        for(int i = 0; i < 4; i++)
            mBackgroundBitmaps[i] = null;
    }

    /**
     * Adds itself to the parent before storing the link; addChild resolves the parent's layer and
     * dereferences its manager, so a non-null parent must already sit under a LayerObject.
     */
    public PCObject(PCObject parent) {
        this.mId = mTotalId++;
        if(parent != null) {
            parent.addChild(this);
            mParent = parent;
        }
        for(int i = 0; i < 4; i++)
            mBackgroundBitmaps[i] = null;
    }
    
    /**
     * Moves the manager's id mapping from the old id to the new one. For example, with the counter
     * at 5, setId(9) raises it to 10 so the next constructor gets 10.
     */
    public void setId(int id) {
        parentLayer().getManager().removeId(mId);
        mId = id;
        parentLayer().getManager().addId(mId, this);
        if(mTotalId <= id)
            mTotalId = id + 1;
    }
    
    public void clear() {
    }

    /**
     * Walks up from this object itself, so a layer returns itself; returns null when the parent
     * chain ends without reaching a layer.
     */
    public LayerObject parentLayer() {
        PCObject obj = this;
        while(obj.isLayer() == null) {
            obj = obj.getParent();
            if(obj == null)
                break;
        }
        return (obj == null ? null : obj.isLayer());
    }
    
    public ObjType type() {
        return ObjType.NONE;
    }
    
    public PCObject getParent() {
        return mParent;
    }

    /**
     * Registers the child's id with this object's layer manager, so this object must have a layer
     * above it; the same child can be added twice because the list allows duplicates.
     */
    public void addChild(PCObject o) {
        if(mChildren == null)
            mChildren = new ArrayList<PCObject>();
        mChildren.add(o);
        parentLayer().getManager().addId(o.id(), o);
    }

    /**
     * The manager removal runs whenever a child list exists, whatever the list removal returns.
     */
    public void removeChild(PCObject o) {
        if(mChildren != null) {
            mChildren.remove(o);
            parentLayer().getManager().removeId(o.id());
        }
    }

    public List<PCObject> getChildren() {
        return mChildren;
    }

    /**
     * Returns the last child in list order, or null when there are none.
     */
    public PCObject getChild() {
        PCObject o = null;
        if(mChildren != null) {
            for(PCObject so : mChildren)
                o = so;
        }
        return o;
    }

    /**
     * Null-safe count: an object that never received a child reports 0.
     */
    public int getChildCount() {
        return ((mChildren == null) ? 0 : mChildren.size());
    }

    public void setBoundary(Boundary b) {
        mBoundary = b;
    }

    public Boundary getBoundary() {
        return mBoundary;
    }

    public Matrix getMatrix() {
        return mMatrix;
    }
    
    public void setMatrix(Matrix m) {
        mMatrix = m;
    }

    /**
     * Only slot 0 is checked, so the array must hold either four bitmaps or none; each one is
     * recycled unless already recycled, then its slot is nulled.
     */
    public static void clearBackgroundBitmaps(Bitmap[] bitmaps) {
        if(bitmaps[0] != null) {
            for(int i = 0; i < 4; i++) {
                if(!bitmaps[i].isRecycled())
                    bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }

    /**
     * Loads the theme at the given index, stores a private copy and drops the cached background
     * bitmaps.
     */
    public void setTheme(int themeIdx) {
        Context c = getContext();
        PaintTheme t = PaintTheme.getTheme(c, themeIdx);
        mTheme = new PaintTheme(t);
        clearBackgroundBitmaps(mBackgroundBitmaps);
    }

    /**
     * Routes through setTheme(PaintTheme, PointF), then clears this object's background bitmaps
     * even when an attachment mask took the theme.
     */
    public void setTheme(int themeIdx, PointF center) {
        Context context = getContext();
        PaintTheme t = PaintTheme.getTheme(context, themeIdx);
        PaintTheme theme = new PaintTheme(t);
        setTheme(theme, center);
        clearBackgroundBitmaps(mBackgroundBitmaps);
    }

    /**
     * The first attachment mask containing center takes the theme and the method returns without
     * touching this object's bitmaps; otherwise the given theme object itself, not a copy, becomes
     * this object's theme. center must be non-null when masks exist.
     */
    public void setTheme(PaintTheme theme, PointF center) {
        List<PCMask> masks = getMasks();
        if(masks != null) {
            for(PCMask mask : masks) {
                if(isAttachment(mask)) {
                    if(mask.contains(center.x, center.y)) {
                        mask.setTheme(theme);
                        return;
                    }
                }
            }
        }
        clearBackgroundBitmaps(mBackgroundBitmaps);
        mTheme = theme;
    }

    /**
     * Null clears the theme so getTheme later falls back to a fresh copy of the default; a
     * non-null theme is copied and invalidates the background bitmaps.
     */
    public void setTheme(PaintTheme t) {
        if(t == null) {
            mTheme = null;
        } else {
            mTheme = new PaintTheme(t);
            clearBackgroundBitmaps(mBackgroundBitmaps);
        }
    }

    /**
     * Lazily copies the default theme on first use, which needs the context reached through the
     * parent layer.
     */
    public PaintTheme getTheme() {
        if(mTheme == null) {
            Context c = getContext();
            PaintTheme t = PaintTheme.getDefaultTheme(c);
            mTheme = new PaintTheme(t);
        }
        return mTheme;
    }

    /**
     * Falls back to mTheme directly, so unlike getTheme() this can return null when no theme was
     * ever set.
     */
    public PaintTheme getTheme(PointF center) {
        List<PCMask> masks = getMasks();
        if(masks != null) {
            for(PCMask mask : masks) {
                if(isAttachment(mask)) {
                    if(mask.contains(center.x, center.y)) {
                        return mask.getTheme();
                    }
                }
            }
        }
        return mTheme;
    }

    /**
     * With no masks or no center, the background goes to this object; otherwise the first
     * attachment mask under center takes it, and if none contains the point this object takes it.
     */
    public void selectBackground(int resId, PointF center) {
        List<PCMask> masks = getMasks();
        if(masks == null || center == null) {
            selectBackground(resId);
        } else {
            for(PCMask mask : masks) {
                if(isAttachment(mask)) {
                    if(mask.contains(center.x, center.y)) {
                        mask.selectBackground(getContext(), resId);
                        return;
                    }
                }
            }
            selectBackground(resId);
        }
    }

    /**
     * Always stores the id and clears old bitmaps; only a positive id decodes the resource and
     * builds three mirrored copies with BackgroundObject.getMirrorBitmap using the flag pairs
     * (true, false), (false, true) and (true, true).
     */
    public void selectBackground(int resId) {
        mResId = resId;
        clearBackgroundBitmaps(mBackgroundBitmaps);
        if(resId > 0) {
            mBackgroundBitmaps[0] = BitmapFactory.decodeResource(getContext().getResources(), resId);
            mBackgroundBitmaps[1] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], true, false);
            mBackgroundBitmaps[2] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], false, true);
            mBackgroundBitmaps[3] = BackgroundObject.getMirrorBitmap(mBackgroundBitmaps[0], true, true);
        }
    }

    public int getResId() {
        return mResId;
    }

    /**
     * Returns the resource id of the first attachment mask under center, else this object's own;
     * center must be non-null when masks exist.
     */
    public int getResId(PointF center) {
        List<PCMask> masks = getMasks();
        if(masks != null) {
            for(PCMask mask : masks) {
                if(isAttachment(mask)) {
                    if(mask.contains(center.x, center.y)) {
                        return mask.getResId();
                    }
                }
            }
        }
        return getResId();
    }

    /**
     * Copies each of the four source bitmaps as immutable ARGB_8888, so the source array is not
     * kept; when its slot 0 is null, the slots stay cleared.
     */
    public void setBackgroundBitmaps(Bitmap[] bitmaps) {
        clearBackgroundBitmaps(mBackgroundBitmaps);
        if(bitmaps[0] != null) {
            for(int i = 0; i < 4; i++)
                mBackgroundBitmaps[i] = bitmaps[i].copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public Bitmap[] getBackgroundBitmaps() {
        return mBackgroundBitmaps;
    }

    public boolean isThemeSet() {
        return (mTheme != null);
    }

    protected void savePaint(Paint paint) {
        mSaved = new PCPaint(paint);
    }

    protected void restorePaint(Paint paint) {
        mSaved.restore(paint);
    }
    
    /**
     * Depth-first, pre-order search: a child is returned only if it contains the point and is
     * clickable; otherwise its own subtree is searched before moving to the next sibling, so the
     * first hit in list order wins.
     */
    protected PCObject findChild(float x, float y) {
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(o.contains(x, y) && o.isClickable())
                    return o;
                if((o = o.findChild(x, y)) != null) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Collects every clickable child containing the point into objs. A child already in the set is
     * skipped along with its subtree, and the result is true when at least one new object was
     * added in this subtree.
     */
    protected boolean findChilds(float x, float y, HashSet<PCObject> objs) {
        boolean found = false;
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(objs.contains(o))
                    continue;
                if(o.contains(x, y) && o.isClickable()) {
                    objs.add(o);
                    found = true;
                }
                found |= o.findChilds(x, y, objs);
            }
        }
        return found;
    }

    /**
     * Coordinates are truncated to int, and quickReject on the one-pixel rectangle is a cheap
     * bounds test before the exact lookup. For example, x = 10.7 tests pixel column 10; a null
     * region counts as not containing.
     */
    protected boolean contains(float x, float y) {
        Region r = getRegion();
        boolean result = ((r == null || r.quickReject((int) x, (int) y, (int) x + 1, (int) y + 1) ? false :
                           getRegion().contains((int) x, (int) y)));
        return result;
    }

    /**
     * True when the two regions overlap, because Region.op returns whether the intersection is
     * non-empty; a null or bound-rejected region gives false.
     */
    protected boolean contains(Region region) {
        Region r = getRegion();
        boolean result = ((r == null || r.quickReject(region)) ? false :
                          new Region().op(region, r, Region.Op.INTERSECT));
        return result;
    }

    /**
     * An object without a region is always rejected, so draw(Canvas, Paint, Rect) never draws it.
     */
    public boolean quickReject(Rect r) {
        Region region = getRegion();
        if(region == null)
            return true;
        getRegion().getBounds();
        return getRegion().quickReject(r);
    }

    /**
     * Builds lazily on first access; after transform, offset or zoom the cached region stays as it
     * was until buildRegion is called.
     */
    public Region getRegion() {
        if(mRegion == null) {
            buildRegion();
        }
        return mRegion;
    }

    /**
     * Like the point search but by region overlap and without the clickable check; returns the
     * first overlapping object in depth-first order.
     */
    public PCObject findChild(Region r) {
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(o.contains(r)) {
                    return o;
                }
                if((o = o.findChild(r)) != null) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * The exclusion applies only to direct children; the recursive search into each remaining
     * child uses findChild(Region) and does not pass exclude on.
     */
    public PCObject findChild(Region r, PCObject exclude) {
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(o == exclude)
                    continue;                
                if(o.contains(r)) {
                    return o;
                }
                if((o = o.findChild(r)) != null) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Appends every overlapping descendant not already listed; LinkedList.contains is linear, so
     * the skip check costs grow with the list.
     */
    public boolean findChilds(Region r, LinkedList<PCObject> objs) {
        boolean found = false;
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(objs.contains(o))
                    continue;
                if(o.contains(r)) {
                    objs.add(o);
                    found = true;
                }
                found |= o.findChilds(r, objs);
            }
        }
        return found;
    }

    /**
     * As with findChild(Region, PCObject), exclude is checked only among direct children, and the
     * recursion below them does not pass it on.
     */
    public boolean findChilds(Region r, PCObject exclude, LinkedList<PCObject> objs) {
        boolean found = false;
        if(mChildren != null) {
            for(PCObject o : mChildren) {
                if(o == exclude)
                    continue;
                if(objs.contains(o))
                    continue;
                if(o.contains(r)) {
                    objs.add(o);
                    found = true;
                }
                found |= o.findChilds(r, objs);
            }
        }
        return found;
    }

    /**
     * The boundary and every mask rebuild their own regions first, so the combination below uses
     * fresh shapes. The region then starts from the boundary, and masks are applied in list order.
     * For example, boundary A, then mask M, then attachment T gives (A minus M) plus T, so T
     * restores area that M removed, while the reverse order would let M cut T.
     */
    public void buildRegion() {
        Boundary b = getBoundary();
        if(b != null)
            b.buildRegion();
        if(mAttaches != null) {
            for(PCMask mask : mAttaches) {
                mask.buildRegion();
            }
        }
        if(mMasks != null) {
            for(PCMask mask : mMasks) {
                mask.buildRegion();
            }
        }
        mRegion = new Region();
        if(b != null)
            mRegion.set(b.getRegion());
        List<PCMask> masks = getMasks();
        if(masks != null) {
            for(PCMask mask : masks) {
                if(isAttachment(mask))
                    mRegion.op(mask.getRegion(), Region.Op.UNION);
                else
                    mRegion.op(mask.getRegion(), Region.Op.DIFFERENCE);
            }
        }
    }
    
    /**
     * Drawing hook; the base class draws nothing.
     */
    public void draw(Canvas canvas, Paint paint) {
    }

    /**
     * Skips drawing when the dirty rectangle misses the region's bounds.
     */
    public void draw(Canvas canvas, Paint paint, Rect dirty) {
        if(!quickReject(dirty))
            draw(canvas, paint);
    }

    /**
     * Translates the caller's matrix, not mMatrix. On down it moves by the offset from the initial
     * to the last location; on later events it moves by the delta from mCur, for example from
     * (10,10) to (15,12) gives postTranslate(5,2). Up and cancel change nothing, and the returned
     * dirty rect is always null.
     */
    public Rect move(PCMotionEvent event, Matrix matrix) {
        if(mBoundary == null || mBoundary.isEmpty())
            return null;

        Rect dirty = null;
        final int action = event.getActionMasked();
        if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            if(action == MotionEvent.ACTION_DOWN) {
                PointF p1 = event.getInitialLocation();
                PointF p2 = event.getLastLocation();
                mCur = p2;
                matrix.postTranslate(p2.x - p1.x, p2.y - p1.y);
            } else {
                PointF p = event.getLastLocation();
                if(mCur != null) {
                    matrix.postTranslate(p.x - mCur.x, p.y - mCur.y);
                }
                mCur = p;
            }
        }
        return dirty;
    }

    public PointF getSpinCenter() {
        return mSpinCenter;
    }

    public void setSpinCenter(PointF p) {
        mSpinCenter = p;
    }

    /**
     * On down, the pivot is set to the initial location only when none is set yet, and the touch
     * point is recorded. Later events rotate the caller's matrix about the pivot by the clamped
     * angle from mCur to the new point. When the pivot or mCur is missing, both become the current
     * point and no rotation happens. The result is always null.
     */
    public Rect spin(PCMotionEvent event, Matrix matrix) {
        if(mBoundary == null || mBoundary.isEmpty())
            return null;

        Rect dirty = null;
        Rect tmp;
        int action = event.getActionMasked();

        if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            tmp = new Rect();
            if(action == MotionEvent.ACTION_DOWN) {
                PointF p1 = event.getInitialLocation();
                PointF p2 = event.getLastLocation();
                if(mSpinCenter == null)
                    mSpinCenter = p1;
                mCur = p2;
            } else {
                PointF p = event.getLastLocation();
                if(mSpinCenter != null && mCur != null) {
                    spin(mSpinCenter, mCur, p, matrix);
                    mCur = p;
                } else {
                    mSpinCenter = p;
                    mCur = p;
                }
            }
        }
        return dirty;
    }

    /**
     * Ratio of the distances of p2 and p1 from center, clamped to 0.9 through 1.1 per step. For
     * example, center (0,0), p1 (10,0) and p2 (12,0) gives 1.2, clamped to 1.1. When p1 is within
     * 0.001 of center, the result is 1.1 if p2 is farther out, else 0.9.
     */
    public static float scale(PointF center, PointF p1, PointF p2) {
        float dx = p1.x - center.x;
        float dy = p1.y - center.y;
        float dist1 = (float) Math.sqrt(dx * dx + dy * dy);
        dx = p2.x - center.x;
        dy = p2.y - center.y;
        float dist2 = (float) Math.sqrt(dx * dx + dy * dy);
        float result;
        if(dist1 <= 0.001) {
            result = (dist2 > dist1) ? 1.1f : 0.9f;
        } else {
            result = dist2 / dist1;
            if(result > 1.1f)
                result = 1.1f;
            else if(result < 0.9f)
                result = 0.9f;
        }
        return result;
    }

    /**
     * Angle swept around center from p1 to p2, wrapped into the range -180 to 180 and then clamped
     * to plus or minus MAX_SPIN_ANGLE. For example, p1 at 170 degrees and p2 at -170 degrees gives
     * -340, which wraps to +20.
     */
    public static float spinDegree(PointF center, PointF p1, PointF p2) {
        float dx = p2.x - center.x;
        float dy = p2.y - center.y;
        double angle = Math.atan2(dy, dx);

        float dpx = p1.x - center.x;
        float dpy = p1.y - center.y;
        double prevAngle = Math.atan2(dpy, dpx);

        double diff = angle - prevAngle;
        float degree =(float) Math.toDegrees(diff);

        if(degree > 180)
            degree -= 360;
        else if(degree < -180)
            degree += 360;
        if(degree > MAX_SPIN_ANGLE)
            degree = MAX_SPIN_ANGLE;
        else if(degree < -MAX_SPIN_ANGLE)
            degree = -MAX_SPIN_ANGLE;
        return degree;        
    }

    /**
     * Unwrapped and unclamped version of spinDegree, so results can range from -360 to 360.
     */
    public static float pointsDegree(PointF center, PointF p1, PointF p2) {
        float dx = p2.x - center.x;
        float dy = p2.y - center.y;
        double angle = Math.atan2(dy, dx);

        float dpx = p1.x - center.x;
        float dpy = p1.y - center.y;
        double prevAngle = Math.atan2(dpy, dpx);

        double diff = angle - prevAngle;

        return (float)Math.toDegrees(diff);
    }

    /**
     * Applies the same wrapped and clamped angle as spinDegree as a post-rotation of the caller's
     * matrix about center.
     */
    protected void spin(PointF center, PointF p1, PointF p2, Matrix matrix) {
        float dx = p2.x - center.x;
        float dy = p2.y - center.y;
        double angle = Math.atan2(dy, dx);

        float dpx = p1.x - center.x;
        float dpy = p1.y - center.y;
        double prevAngle = Math.atan2(dpy, dpx);

        double diff = angle - prevAngle;
        float degree =(float) Math.toDegrees(diff);

        if(degree > 180)
            degree -= 360;
        else if(degree < -180)
            degree += 360;
        if(degree > MAX_SPIN_ANGLE)
            degree = MAX_SPIN_ANGLE;
        else if(degree < -MAX_SPIN_ANGLE)
            degree = -MAX_SPIN_ANGLE;
        Matrix m = new Matrix();
        m.setRotate(degree, center.x, center.y);
        matrix.postRotate(degree, center.x, center.y);
    }

    /**
     * setConcat(m, mMatrix) applies m after the existing transform; the boundary and every mask
     * are moved by the same matrix so they stay aligned with mMatrix.
     */
    public void transform(Matrix m) {
        if(m != null && isTransformAllowed()) {
            mMatrix.setConcat(m, mMatrix);
            if(mBoundary != null)
                mBoundary.transform(m);
            if(mMasks != null) {
                for(PCMask mask : mMasks) {
                    mask.transform(m);
                }
            }
        }
    }

    /**
     * Hook checked by transform and offset; zoom does not consult it.
     */
    protected boolean isTransformAllowed() { return true; }

    public void resetMatrix() {
        if(mMatrix != null)
            mMatrix.reset();
    }

    /**
     * Same pattern as transform but for a plain translation of matrix, boundary and masks.
     */
    public void offset(float x, float y) {
        if(!isTransformAllowed())
            return;
        mMatrix.postTranslate(x, y);
        if(mBoundary != null)
            mBoundary.offset(x, y);
        if(mMasks != null) {
            for(PCMask mask : mMasks) {
                mask.offset(x, y);
            }
        }
    }

    /**
     * Scales the rectangle's height and width by factor and rejects sizes at or beyond the limits.
     * For example, 100 by 50 at factor 0.1 becomes 10 by 5, and 5 <= 8 returns false.
     */
    protected boolean checkSize(Rect b, float factor) {
        float f1 = b.bottom - b.top;
        float f2 = b.right - b.left;
        f1 *= factor;
        f2 *= factor;
        if(f1 <= BOUNDARY_MIN_SIZE || f2 <= BOUNDARY_MIN_SIZE ||
           f1 >= BOUNDARY_MAX_SIZE || f2 >= BOUNDARY_MAX_SIZE)
            return false;
        return true;
    }

    /**
     * Returns null for factor 1, for no boundary, or when checkSize refuses. Otherwise it scales
     * matrix, boundary and masks about center, and returns the union of the bounds before and
     * after, widened by dirtyInset, as the area to redraw.
     */
    protected Rect zoom(float factor, PointF center) {
        if(factor == 1)
            return null;
        if(mBoundary == null) 
            return null;
        Rect d = null;
        // -1 marks each edge unset for computeBoundary
        Rect b1 = new Rect(-1, -1, -1, -1);
        Rect b2 = new Rect(-1, -1, -1, -1);
        computeBoundary(b1);
        if(!checkSize(b1, factor)) {
            return null;
        }
        Matrix m = new Matrix();
        m.setScale(factor, factor, center.x, center.y);
        mMatrix.postScale(factor, factor, center.x, center.y);
        mBoundary.transform(m);
        notifyChanged();
        if(mMasks != null) {
            for(PCMask mask : mMasks) {
                mask.transform(m);
            }
        }
        computeBoundary(b2);
        d = computeBounds(b1, b2);
        d = dirtyInset(d);
        return d;
    }

    /**
     * Null when both inputs are null; with one null, the other is rounded out to integers.
     * Otherwise the union of both rounded-out rectangles is taken via a Region.
     */
    public static Rect computeBounds(RectF rect1, RectF rect2) {
        Rect rect = null;
        if(rect1 != null || rect2 != null) {
            rect = new Rect();
            if(rect1 == null)
                rect2.roundOut(rect);
            else if(rect2 == null)
                rect1.roundOut(rect);
            else {
                Rect tmp = new Rect();
                rect1.roundOut(rect);
                rect2.roundOut(tmp);
                Region region = new Region(rect);
                region.op(tmp, Region.Op.UNION);
                rect = region.getBounds();
            }
        }
        return rect;
    }

    /**
     * When one input is null, the other is returned as the same object, not a copy; both null
     * gives null.
     */
    public static Rect computeBounds(Rect r1, Rect r2) {
        Rect rect = r2;
        if(r1 != null) {
            if(r2 == null) {
                rect = r1;
            } else {
                Region region = new Region(r1);
                region.op(r2, Region.Op.UNION);
                rect = region.getBounds();
            }
        }
        return rect;
    }

    /**
     * Grows r in place and returns it. The margin covers the shadow offset: with shadow 4, s = 6,
     * so r grows by 9 on the left and right and by 11 on the top and bottom.
     */
    protected Rect dirtyInset(Rect r) {
        int s = (int)(1.5 * getShadow());
        r.inset(-3 - s, -5 - s);
        return r;
    }

    /**
     * Requires a parent layer; none would fail on the null result.
     */
    protected int getLayerWidth() {
        LayerObject obj = parentLayer();
        return obj.getWidth();
    }

    protected int getLayerHeight() {
        LayerObject obj = parentLayer();
        return obj.getHeight();
    }

    public void addMask(PCMask mask) {
        if(mMasks == null)
            mMasks = new ArrayList<PCMask>();
        mMasks.add(mask);
    }

    /**
     * An attachment lives in both collections: in mMasks for ordering and in mAttaches for the
     * attachment test.
     */
    public void addAttach(PCMask mask) {
        if(mMasks == null)
            mMasks = new ArrayList<PCMask>();
        mMasks.add(mask);
        if(mAttaches == null)
            mAttaches = new HashSet<PCMask>();
        mAttaches.add(mask);
    }

    /**
     * Removes the attachment that comes last in mMasks order, leaving plain masks untouched.
     */
    public void popAttach() {
        if(mMasks != null && mAttaches != null) {
            PCMask attach = null;
            for(PCMask mask : mMasks) {
                if(isAttachment(mask)) {
                    attach = mask;
                }
            }
            if(attach != null) {
                mMasks.remove(attach);
                mAttaches.remove(attach);
            }
        }
    }

    public boolean isAttachment(PCMask mask) {
        return (mAttaches == null) ? false : mAttaches.contains(mask);
    }

    public List<PCMask> getMasks() {
        return mMasks;
    }

    public int id() { return mId; }
    
    /**
     * Dispatch order is path, rect, photo, text; any other object gets a bare PCObject under
     * parent with no state copied from this one.
     */
    public PCObject dup(PCObject parent) {
        PCObject newObj;
        if(isPath() != null) {
            PathObject o = isPath();
            newObj = o.dup(parent);
        } else if(isRect() != null) {
            RectObject o = isRect();
            newObj = o.dup(parent);
        } else if(isPhoto() != null) {
            PhotoObject o = isPhoto();
            newObj = o.dup(parent);
        } else if(isText() != null) {
            TextObject o = isText();
            newObj = o.dup(parent);
        } else {
            newObj = new PCObject(parent);
        }
        return newObj;
    }

    /**
     * Both queries go through the layer manager's builder, so they need a parent layer.
     */
    public boolean isSelect() { return (parentLayer().getManager().getBuilder().getSelect() == this); }
    public boolean isCut() { return (parentLayer().getManager().getBuilder().isCut(this)); }

    /**
     * Clears the touch state so the next move starts from a new down event and the next spin picks
     * a new pivot.
     */
    public void resetMovePosition() {
        mCur = null;
        mSpinCenter = null;
    }

    public void notifyChanged() {
        if(mBoundary != null)
            mBoundary.notifyChanged();
    }

    public Context getContext() {
        return parentLayer().getManager().getBuilder().getContext();
    }

    /**
     * Widens b to include this object's masked bounds; -1 in a field means that edge is unset. For
     * example, an unset b and bounds (10,20,110,220) give b = (10,20,110,220); then bounds
     * (0,30,90,250) widen it to (0,20,110,250). A real edge at -1 is also treated as unset.
     */
    public void computeBoundary(Rect b) {
        if(getBoundary() == null)
            return;
        Region region = getBoundary().getRegion();
        List<PCMask> masks = getMasks();
        if(masks != null) {
            for(PCMask mask : masks) {
                if(isAttachment(mask))
                    region.op(mask.getRegion(), Region.Op.UNION);
                else
                    region.op(mask.getRegion(), Region.Op.DIFFERENCE);
            }
        }

        Rect r = region.getBounds();
        b.left = (b.left == -1 || b.left > r.left) ? r.left : b.left;
        b.top = (b.top == -1 || b.top > r.top) ? r.top : b.top;
        b.right = (b.right == -1 || b.right < r.right) ? r.right : b.right;
        b.bottom = (b.bottom == -1 || b.bottom < r.bottom) ? r.bottom : b.bottom;
    }

    /**
     * Maps the cached region's bounding rectangle through matrix and takes the axis-aligned,
     * rounded-out bounds of the result before widening b; the region itself is not re-masked here.
     */
    public void computeBoundary(Rect b, Matrix matrix) {
        if(getBoundary() == null)
            return;
        Region region = getRegion();
        Rect r = region.getBounds();
        Path p = new Path();
        p.addRect(r.left, r.top, r.right, r.bottom, Path.Direction.CW);
        p.transform(matrix);
        RectF rf = new RectF();
        p.computeBounds(rf, false);
        rf.roundOut(r);
        b.left = (b.left == -1 || b.left > r.left) ? r.left : b.left;
        b.top = (b.top == -1 || b.top > r.top) ? r.top : b.top;
        b.right = (b.right == -1 || b.right < r.right) ? r.right : b.right;
        b.bottom = (b.bottom == -1 || b.bottom < r.bottom) ? r.bottom : b.bottom;
    }

    public void setSaveTransform(SaveTransform saveTransform) {
        mSaveTransform = saveTransform;
    }

    /**
     * Returns the matrix produced by SaveTransform.addToMatrix when one is set, otherwise the
     * input unchanged.
     */
    public Matrix saveTransform(Matrix matrix) {
        return (mSaveTransform != null) ? mSaveTransform.addToMatrix(matrix) : matrix;
    }

    public SaveTransform getSaveTransform() {
        return mSaveTransform;
    }

    /**
     * Uses integer division for the blur radius, so shadow 5 gives radius 2 with an offset of 5 on
     * both axes.
     */
    public static void enableShadow(Paint paint, Context context, int shadow) {
        if(mShadowEnabled && Preferences.isShadowEffect(context)) {
            paint.setShadowLayer(shadow / 2, shadow, shadow, SHADOW_COLOR);
        }
    }
    
    /**
     * A zero radius removes the shadow layer from the paint.
     */
    public static void disableShadow(Paint paint) {
        paint.setShadowLayer(0f, 0f, 0f, SHADOW_COLOR);
    }
    
    public static void enableShadowGlobal(boolean b) {
        mShadowEnabled = b;
    }

    public static boolean isShadowGlobalEnabled() {
        return mShadowEnabled;
    }

    /**
     * Forces collection before each read, so the heap in use is total minus free; the four
     * collectGarbage calls sleep 100 ms twice each, blocking the caller for about 800 ms.
     */
    public static long getMemoryUse() {
        long totalMemory, freeMemory;
        
        putOutTheGarbage();
        totalMemory = Runtime.getRuntime().totalMemory();
        
        putOutTheGarbage();
        freeMemory = Runtime.getRuntime().freeMemory();
        
        return (totalMemory - freeMemory);
    }
    
    private static void putOutTheGarbage() {
        collectGarbage();
        collectGarbage();
    }
    
    private static int fSAMPLE_SIZE = 100;
    private static long fSLEEP_INTERVAL = 100;
    
    /**
     * An interrupt cuts the sleeps short and is ignored.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(fSLEEP_INTERVAL);
            System.runFinalization();
            Thread.sleep(fSLEEP_INTERVAL);
        } catch (InterruptedException ex){
        }
    }

    protected void setShadow(int shadow) {
        mShadow = shadow;
    }

    protected int getShadow() {
        return mShadow;
    }

    protected void setTransparency(int transparency) {
        mTransparency = transparency;
    }

    protected int getTransparency() {
        return mTransparency;
    }

    /**
     * Routes the shadow to the first attachment mask under center; a null center or no match sets
     * this object's own shadow.
     */
    protected void setShadow(int shadow, PointF center) {
        if(center == null) {
            setShadow(shadow);
        } else {
            List<PCMask> masks = getMasks();
            if(masks != null) {
                for(PCMask mask : masks) {
                    if(isAttachment(mask)) {
                        if(mask.contains(center.x, center.y)) {
                            mask.setShadow(shadow);
                            return;
                        }
                    }
                }
            }
            setShadow(shadow);
        }
    }

    /**
     * Mirrors setShadow(int, PointF): an attachment mask under center supplies its own value, else
     * this object's value is used.
     */
    protected int getShadow(PointF center) {
        if(center == null) {
            return getShadow();
        } else {
            List<PCMask> masks = getMasks();
            if(masks != null) {
                for(PCMask mask : masks) {
                    if(isAttachment(mask)) {
                        if(mask.contains(center.x, center.y)) {
                            return mask.getShadow();
                        }
                    }
                }
            }
            return getShadow();
        }
    }

    public static boolean shadowPreference(Context context) {
        return Preferences.isShadowEffect(context);
    }
    
    /**
     * Partial transparency from 1 to 254 turns the shadow off; 0, 255 and the unset -1 fall
     * through to the user preference.
     */
    protected boolean needShadow() {
        if(getTransparency() > 0 && 
           getTransparency() < 255) {
            return false;
        }
        return shadowPreference(getContext());
    }

    protected void drawShadowContents(Canvas canvas, Paint paint) {
    }

    /**
     * Erases the mask shapes out of the shadow layer with the clear transfer mode: path masks are
     * drawn as paths, text masks via drawText. The transfer mode is reset afterwards so later
     * drawing is normal.
     */
    protected void drawShadowMasks(Canvas canvas, Paint paint) {
        List<PCMask> masks = getMasks();
        if(masks != null && !masks.isEmpty()) {
            paint.setXfermode(PathObject.mModeClear);
            for(PCMask mask : masks) {
                if(mask.getPath() != null) {
                    canvas.drawPath(mask.getPath(), paint);
                } else if(mask.getText() != null) {
                    mask.drawText(getContext(), canvas, paint);
                }
            }
            paint.setXfermode(null);
        }
    }
    
    /**
     * Draws into an offscreen layer under a matrix shifted by the shadow offset, so the subclass's
     * contents and the erased masks composite together at restoreToCount. Paint style, color and
     * alpha and the canvas matrix are restored afterwards, while the mask filter is cleared rather
     * than restored.
     */
    protected void drawShadow(Canvas canvas, Paint paint) {
        if(mShadow <= 0)
            return;
        if(needShadow()) {
            Style style = paint.getStyle();
            int color = paint.getColor();
            Rect r = getRegion().getBounds();
            Matrix matrix = canvas.getMatrix();
            Matrix m = new Matrix(matrix); 
            m.postTranslate(getShadow(), getShadow());
            canvas.setMatrix(m);
            paint.setColor(getShadowColor());
            paint.setStyle(Style.FILL_AND_STROKE);
            int alpha = paint.getAlpha();
            if(getTransparency() >= 0)
                paint.setAlpha(getTransparency());
            // The layer is bounded by the region's bounds, so anything the subclass draws outside
            // them is clipped.
            int sc = canvas.saveLayer(r.left, r.top, r.right, r.bottom, null, Canvas.ALL_SAVE_FLAG);
            drawShadowContents(canvas, paint);
            drawShadowMasks(canvas, paint);
            canvas.restoreToCount(sc);
            paint.setStyle(style);
            paint.setColor(color);
            paint.setMaskFilter(null);
            paint.setAlpha(alpha);
            canvas.setMatrix(matrix);
        }
    }

    /**
     * The selected object gets the highlight color, every other object the grey shadow color.
     */
    protected int getShadowColor() {
        return (isSelect()) ? SHADOW_COLOR_SELECT : SHADOW_COLOR;
    }

    protected void select(boolean sel) {
    }

    /**
     * Default start point at one third of the layer size; for example, 900 by 600 gives (299.7,
     * 199.8).
     */
    protected PointF getDefaultLocationFirst() {
        int width = getLayerWidth();
        int height = getLayerHeight();
        return new PointF(width * 0.333f, height * 0.333f);
    }
    
    /**
     * Default end point at two thirds of the layer size; for example, 900 by 600 gives (599.4,
     * 399.6).
     */
    protected PointF getDefaultLocationLast() {
        int width = getLayerWidth();
        int height = getLayerHeight();
        return new PointF(width * 0.666f, height * 0.666f);
    }

    /**
     * Base hook that reports success without placing anything.
     */
    public boolean initLocation() { return true; }

    /**
     * Edit rectangle in the object's untransformed coordinates; drawing and hit tests map its
     * corners through mMatrix.
     */
    private RectF mEditRect;
    public void setEditRect(PointF first, PointF last) {
        mEditRect = LineObject.getRectF(first.x, first.y, last.x, last.y);
    }

    /**
     * Copies values into the existing rectangle, creating it on first use; null leaves it
     * unchanged.
     */
    public void setEditRect(RectF rect) {
        if(rect != null) {
            if(mEditRect == null)
                mEditRect = new RectF();
            mEditRect.set(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    public void setEditRect(Rect rect) {
        if(rect != null) {
            if(mEditRect == null)
                mEditRect = new RectF();
            mEditRect.set(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    // Widens the edit rect around its center to a minimum size on each axis.
    private void setEditRect(float l, float t, float r, float b) {
        // Each side of 69 or less is recentred at that length. For example, l = 0 and r = 40 give
        // cx = 20, so the new edges are -14.5 and 54.5; longer sides keep their edges. mEditRect
        // must already exist.
        float cx = (l + r) / 2.0f;
        float cy = (t + b) / 2.0f;
        float dis = 69.0f;
        if(r - l > dis) {
            l = l;
            r = r;
        } else {
            l = cx - dis / 2.0f;
            r = cx + dis / 2.0f;
        }
        if(b - t > dis) {
            t = t;
            b = b;
        } else {
            t = cy - dis / 2.0f;
            b = cy + dis / 2.0f;
        }
        mEditRect.set(l, t, r, b);
    }
    
    public RectF getEditRect() { return mEditRect; }

    /**
     * One third of the shorter side, capped at 32. For example, 60 by 200 gives 20, and 300 by 150
     * gives 50, capped to 32.
     */
    private float getEditRectRadius(RectF rect) {
        float radius = (rect.width() > rect.height()) ? rect.height() / 3.0f : rect.width() / 3.0f;
        radius = (radius > EDIT_RECT_MAX_RADIUS) ? EDIT_RECT_MAX_RADIUS : radius;
        return radius;
    }

    /**
     * Triangle with its base on the y axis spanning plus or minus twice size and its tip at twice
     * size to the right or left on the x axis.
     */
    private Path getRotationTriangle(float size, boolean rightDir) {
        Path p = new Path();
        size *= 2.0f;
        p.moveTo(0f, -size);
        p.lineTo(rightDir ? size : -size, 0f);
        p.lineTo(0f, size);
        p.lineTo(0f, -size);
        return p;
    }

    /**
     * Pushes the triangle out along y past the arc, up when yMulti is -1 and down when it is 1,
     * then rotates it about the origin by degree before appending it to the circle path.
     */
    private void addTriangleToRotationCircle(Path circle, float radius, float size, boolean rightDir, float yMulti, float degree) {
        Path p = getRotationTriangle(size, rightDir);
        Matrix m = new Matrix();
        m.setTranslate(0, (size / 2.0f + radius) * yMulti);
        m.postRotate(degree);
        p.transform(m);
        circle.addPath(p);
    }
    
    // Two arc bands with arrow heads, centered at (x, y).
    private Path getRotationCircle(float x, float y, float radius, boolean oneDirTriangle) {
        Path circle = new Path();
        RectF r;
        
        // Thickness of each arc band, 18 percent of the radius; the bands run from radius to
        // radius + size.
        float size = radius * 0.18f;

        float s = radius + size;
        r = new RectF(-s, -s, s, s);
        // Upper band: the outer arc sweeps from 225 to 315 degrees and the inner arc sweeps back,
        // closing a curved strip; the lower band repeats this from 45 to 135 degrees.
        circle.arcTo(r, 225, 90, true);
        s = radius;
        r.set(-s, -s, s, s);
        circle.arcTo(r, 315, -90, false);
        circle.close();

        s = radius + size;
        r.set(-s, -s, s, s);
        circle.arcTo(r, 45, 90, true);
        s = radius;
        r.set(-s, -s, s, s);
        circle.arcTo(r, 135, -90, false);
        circle.close();

        // With oneDirTriangle only two arrow heads are added, one per band, so the glyph shows a
        // single rotation direction.
        addTriangleToRotationCircle(circle, radius, size, true, -1, 45);
        if(!oneDirTriangle)
            addTriangleToRotationCircle(circle, radius, size, false, -1, -45);
        if(!oneDirTriangle)
            addTriangleToRotationCircle(circle, radius, size, true, 1, -45);
        addTriangleToRotationCircle(circle, radius, size, false, 1, 45);

        circle.offset(x, y);
        return circle;
    }
    
    /**
     * Draws an X inside the circle. Only when TOP_LEFT is touched does it switch to the touched
     * color at double width, then restore the color and halve the width back.
     */
    protected void drawEditRectCross(float x, float y, float radius, Canvas canvas, Paint paint) {
        float v = radius * 0.6f;
        float l = x - v;
        float r = x + v;
        float t = y - v;
        float b = y + v;

        int color = 0;
        if(mCurTouched == editCircleType.TOP_LEFT) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        
        canvas.drawLine(l, t, r, b, paint);
        canvas.drawLine(l, b, r, t, paint);
        canvas.drawCircle(x, y, radius, paint);
        
        if(mCurTouched == editCircleType.TOP_LEFT) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }
    }

    /**
     * The rotation glyph uses radius times 0.70711, about radius divided by the square root of 2,
     * so it fits inside the circle; the highlight applies when BOTTOM_RIGHT is touched.
     */
    protected void drawEditRectAnchor(float x, float y, float radius, Canvas canvas, Paint paint) {
        float v = radius * 0.70711f;
        Path circle = getRotationCircle(x, y, v, true);

        int color = 0;
        if(isCircleAnchor(mCurTouched)) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.5f);
        canvas.drawPath(circle, paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2.0f);
        
        if(isCircleAnchor(mCurTouched)) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }
    }
    
    /**
     * Builds a downward arrow with a bar beneath it inside the circle; the highlight applies when
     * BOTTOM_LEFT is touched.
     */
    protected void drawEditRectToBack(float x, float y, float radius, Canvas canvas, Paint paint) {
        float r1 = radius * 0.70f;
        float r2 = radius * 0.20f;
        float s = radius * 0.20f;
        Path p = new Path();
        p.moveTo(x - s, y - r1);
        p.lineTo(x + s, y - r1);
        p.lineTo(x + s, y + r2);
        p.lineTo(x + s * 2, y + r2);
        p.lineTo(x, y + r2 + s * 2);
        p.lineTo(x - s * 2, y + r2);
        p.lineTo(x - s, y + r2);
        p.close();

        int color = 0;
        if(isCircleToBack(mCurTouched)) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.5f);
        canvas.drawPath(p, paint);
        canvas.drawRect(x - s * 2.2f, y + r2 + s * 2, x + s * 2.2f, y + r2 + s * 3, paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2.0f);
        
        if(isCircleToBack(mCurTouched)) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }
    }

    /**
     * Mirror image of drawEditRectToBack: an upward arrow with a bar above it, highlighted when
     * TOP_RIGHT is touched.
     */
    protected void drawEditRectToFront(float x, float y, float radius, Canvas canvas, Paint paint) {
        float r1 = radius * 0.70f;
        float r2 = radius * 0.20f;
        float s = radius * 0.20f;
        Path p = new Path();
        p.moveTo(x - s, y + r1);
        p.lineTo(x + s, y + r1);
        p.lineTo(x + s, y - r2);
        p.lineTo(x + s * 2, y - r2);
        p.lineTo(x, y - r2 - s * 2);
        p.lineTo(x - s * 2, y - r2);
        p.lineTo(x - s, y - r2);
        p.close();

        int color = 0;
        if(isCircleToFront(mCurTouched)) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        
        canvas.drawCircle(x, y, radius, paint);        
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.5f);
        canvas.drawPath(p, paint);
        canvas.drawRect(x - s * 2.2f, y - r2 - s * 3, x + s * 2.2f, y - r2 - s * 2, paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2.0f);
        
        if(isCircleToFront(mCurTouched)) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }
    }
    
    // Scissors icon defined on a 48x48 grid, scaled to size and centered at (x, y).
    private Path getCutIconPath(float x, float y, float size) {
        Path p = new Path();
        p.moveTo(4, 1.6f);
        p.lineTo(4, 11);
        p.lineTo(20, 30);
        p.lineTo(16.5f, 34);
        p.lineTo(16.5f, 41);
        p.lineTo(24, 32);
        p.lineTo(31.5f, 41);
        p.lineTo(31.5f, 34);
        p.lineTo(28, 30);
        p.lineTo(44, 11);
        p.lineTo(44, 1.6f);
        p.lineTo(24, 24);
        p.close();
        p.addCircle(9, 38, 8, Path.Direction.CCW);
        p.addCircle(39, 38, 8, Path.Direction.CCW);
        Matrix m = new Matrix();
        m.postTranslate(-24, -24);
        m.postScale(size / 48.0f, size / 48.0f);
        m.postTranslate(x, y);
        p.transform(m);
        return p;
    }

    /**
     * The icon spans 1.5 times the radius; since isCircleCut returns false in this class, the
     * highlight branch never runs here.
     */
    protected void drawEditRectCut(float x, float y, float radius, Canvas canvas, Paint paint) {
        Path cut = getCutIconPath(x, y, radius * 1.5f);

        int color = 0;
        if(isCircleCut(mCurTouched)) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.5f);
        canvas.drawPath(cut, paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2.0f);
        
        if(isCircleCut(mCurTouched)) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }
    }
    
    // Trash can icon defined on a 48x48 grid, scaled to size and centered at (x, y).
    private Path getDelIconPath(float x, float y, float size) {
        Path p = new Path();
        p.moveTo(6, 11);
        p.lineTo(42, 11);
        p.moveTo(11, 11);
        p.lineTo(11, 44);
        p.lineTo(37, 44);
        p.lineTo(37, 11);
        p.moveTo(18, 11);
        p.lineTo(18, 6);
        p.lineTo(30, 6);
        p.lineTo(30, 11);
        p.moveTo(18, 18);
        p.lineTo(18, 38);
        p.moveTo(24, 18);
        p.lineTo(24, 38);
        p.moveTo(30, 18);
        p.lineTo(30, 38);
        Matrix m = new Matrix();
        m.postTranslate(-24, -24);
        m.postScale(size / 48.0f, size / 48.0f);
        m.postTranslate(x, y);
        p.transform(m);
        return p;
    }
    
    /**
     * The icon is stroked at width 3. When highlighted, the circle uses width 5, and afterwards
     * the width is set to 2.
     */
    protected void drawEditRectDelete(float x, float y, float radius, Canvas canvas, Paint paint) {
        Path del = getDelIconPath(x, y, radius * 1.5f);

        int color = 0;
        if(isCircleDelete(mCurTouched)) {
            color = paint.getColor();
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(5.0f);
        }
        
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(3.0f);
        canvas.drawPath(del, paint);
        paint.setStrokeWidth(2.0f);
        
        if(isCircleDelete(mCurTouched)) {
            paint.setColor(color);
            paint.setStrokeWidth(2.0f);
        }
    }
    
    /**
     * Draws a filled dot and puts back the caller's paint style.
     */
    protected void drawEditRectNothing(float x, float y, float radius, Canvas canvas, Paint paint, int index) {
        Style style = paint.getStyle();
        paint.setStyle(Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(style);
    }

    // Rotates the corner order so that points[0..1] is the top-left corner relative to the center.
    private void adjustEditRectPointsOrder(float[] points, float cx, float cy) {
        // Slots hold TL, TR, BL and BR as x,y pairs. When the mapped first corner lies right of
        // and above center, the corners are cycled one step so the old bottom-left corner moves
        // into slot 0.
        if(points[0] >= cx && points[1] <= cy) {
            float tx = points[4];
            float ty = points[5];
            points[4] = points[6];
            points[5] = points[7];
            points[6] = points[2];
            points[7] = points[3];
            points[2] = points[0];
            points[3] = points[1];
            points[0] = tx;
            points[1] = ty;
        } else if(points[0] >= cx && points[1] >= cy) {
            float tx = points[6];
            float ty = points[7];
            points[6] = points[0];
            points[7] = points[1];
            points[0] = tx;
            points[1] = ty;
            tx = points[4];
            ty = points[5];
            points[4] = points[2];
            points[5] = points[3];
            points[2] = tx;
            points[3] = ty;
        } else if(points[0] <= cx && points[1] >= cy) {
            float tx = points[4];
            float ty = points[5];
            points[4] = points[0];
            points[5] = points[1];
            points[0] = points[2];
            points[1] = points[3];
            points[2] = points[6];
            points[3] = points[7];
            points[6] = tx;
            points[7] = ty;
        }
    }

    /**
     * Threshold is 74 squared. If the first corner lies closer than 74 to the center, every corner
     * moves outward by its own offset times ratio, so offsets grow by the factor 1 + ratio. For
     * example, a distance of 37 gives ratio 2 and a new distance of 111.
     */
    private void adjustEditRectPointsSize(float[] points, float cx, float cy) {
        float minSize = 5476.0f;
        float dis = (points[0] - cx) * (points[0] - cx) + (points[1] - cy) * (points[1] - cy);
        if(!(dis >= minSize)) {
            float ratio = (float) Math.sqrt(minSize / dis);
            points[0] += (points[0] - cx) * ratio;
            points[1] += (points[1] - cy) * ratio;
            points[2] += (points[2] - cx) * ratio;
            points[3] += (points[3] - cy) * ratio;
            points[4] += (points[4] - cx) * ratio;
            points[5] += (points[5] - cy) * ratio;
            points[6] += (points[6] - cx) * ratio;
            points[7] += (points[7] - cy) * ratio;
        }
    }

    private void adjustEditRectPoints(float[] points) {
        // The center is the midpoint of the diagonal between slots 0 and 6.
        float cx = (points[0] + points[6]) / 2.0f;
        float cy = (points[1] + points[7]) / 2.0f;
        adjustEditRectPointsOrder(points, cx, cy);
        adjustEditRectPointsSize(points, cx, cy);
    }
    
    /**
     * Fills TL, TR, BL and BR in that slot order, maps them through mMatrix, and then reorders and
     * enlarges them as above.
     */
    private void getEditRectPoints(float[] points, RectF rect) {
        points[0] = rect.left;  points[1] = rect.top;
        points[2] = rect.right; points[3] = rect.top;
        points[4] = rect.left;  points[5] = rect.bottom;
        points[6] = rect.right; points[7] = rect.bottom;
        if(getMatrix() != null)
            getMatrix().mapPoints(points);
        adjustEditRectPoints(points);
    }

    /**
     * The radius comes from the untransformed rectangle. Each side is drawn between circle edges,
     * highlighted at double width when that side is touched, and the corner circles are left to
     * the drawEditRectCircle hook with indices 1 to 4 in TL, TR, BL, BR order. Style and width are
     * restored at the end, but the paint color is left at EDIT_RECT_COLOR.
     */
    public void drawEditRect(Canvas canvas, Paint paint, RectF rect) {
        if(rect == null)
            return ;
        Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();

        int color = EDIT_RECT_COLOR;
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(EDIT_RECT_STROKE_WIDTH);
        float radius = getEditRectRadius(rect);
        float [] points = new float[8];
        getEditRectPoints(points, rect);

        if(mCurTouched == editCircleType.TOP) {
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        drawLineBetweenCircles(canvas, paint, radius, points[0], points[1], points[2], points[3]);
        if(mCurTouched == editCircleType.TOP) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }

        if(mCurTouched == editCircleType.LEFT) {
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        drawLineBetweenCircles(canvas, paint, radius, points[0], points[1], points[4], points[5]);
        if(mCurTouched == editCircleType.LEFT) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }

        if(mCurTouched == editCircleType.RIGHT) {
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        drawLineBetweenCircles(canvas, paint, radius, points[2], points[3], points[6], points[7]);
        if(mCurTouched == editCircleType.RIGHT) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }

        if(mCurTouched == editCircleType.BOTTOM) {
            paint.setColor(EDIT_RECT_COLOR_TOUCHED);
            paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        }
        drawLineBetweenCircles(canvas, paint, radius, points[4], points[5], points[6], points[7]);
        if(mCurTouched == editCircleType.BOTTOM) {
            paint.setColor(color);
            paint.setStrokeWidth(paint.getStrokeWidth() / 2.0f);
        }

        paint.setColor(EDIT_RECT_COLOR);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(EDIT_RECT_STROKE_WIDTH);
        drawEditRectCircle(1, points[0], points[1], radius, canvas, paint);
        drawEditRectCircle(2, points[2], points[3], radius, canvas, paint);
        drawEditRectCircle(3, points[4], points[5], radius, canvas, paint);
        drawEditRectCircle(4, points[6], points[7], radius, canvas, paint);

        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }
    
    /**
     * Hook for the corner glyphs; the base draws nothing.
     */
    protected void drawEditRectCircle(int index, float centerX, float centerY, float radius, Canvas canvas, Paint paint) {
    }

    /**
     * Trims radius from both ends so the line meets the circle edges. For example, radius 20 on a
     * 100-long segment gives ratio 0.2, and the line runs from 20 to 80 along it; segments no
     * longer than radius plus stroke width are skipped.
     */
    private void drawLineBetweenCircles(Canvas canvas, Paint paint, float radius, 
                                        float x1, float y1, float x2, float y2) {
        float dist = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        if(dist <= radius + EDIT_RECT_STROKE_WIDTH)
            return ;

        float ratio = radius / dist;
        float x3 = x1 + (x2 - x1) * ratio;
        float y3 = y1 + (y2 - y1) * ratio;
        float x4 = x2 + (x1 - x2) * ratio;
        float y4 = y2 + (y1 - y2) * ratio;
        canvas.drawLine(x3, y3, x4, y4, paint);
    }

    /**
     * The cross product equals the distance from the line times the segment length, so its limit
     * of 3000 means about 10 px for a 300-long side and tighter for longer sides. The point must
     * also fall inside the segment's bounding box widened by 10.
     */
    private boolean isBetween(float x1, float y1, float x2, float y2, PointF p) {
        float delta = 3000.0f;
        float crossproduct = (p.y - y1) * (x2 - x1) - (p.x - x1) * (y2 - y1);
        if(Math.abs(crossproduct) > delta)
            return false;
        delta = 10.0f;
        if(p.x < Math.min(x1, x2) - delta || p.x > Math.max(x1, x2) + delta)
            return false;
        if(p.y < Math.min(y1, y2) - delta || p.y > Math.max(y1, y2) + delta)
            return false;
        return true;
    }
    
    /**
     * p must be in the same coordinates as the mapped corners. Corner circles are tested first in
     * TL, TR, BL, BR order, then the sides in LEFT, TOP, RIGHT, BOTTOM order, so the first match
     * wins where areas overlap.
     */
    public editCircleType isAtEditCircle(PointF p) {
        RectF rect = getEditRect();
        if(rect == null)
            return editCircleType.NONE;
        float radius = getEditRectRadius(rect);
        float [] points = new float[8];
        getEditRectPoints(points, rect);
        
        float d = (p.x - points[0]) * (p.x - points[0]) + (p.y - points[1]) * (p.y - points[1]);
        if(d <= radius * radius)
            return editCircleType.TOP_LEFT;

        d = (p.x - points[2]) * (p.x - points[2]) + (p.y - points[3]) * (p.y - points[3]);
        if(d <= radius * radius)
            return editCircleType.TOP_RIGHT;

        d = (p.x - points[4]) * (p.x - points[4]) + (p.y - points[5]) * (p.y - points[5]);
        if(d <= radius * radius)
            return editCircleType.BOTTOM_LEFT;
        
        d = (p.x - points[6]) * (p.x - points[6]) + (p.y - points[7]) * (p.y - points[7]);
        if(d <= radius * radius)
            return editCircleType.BOTTOM_RIGHT;

        if(isBetween(points[0], points[1], points[4], points[5], p))
            return editCircleType.LEFT;
        else if(isBetween(points[0], points[1], points[2], points[3], p))
            return editCircleType.TOP;
        else if(isBetween(points[2], points[3], points[6], points[7], p))
            return editCircleType.RIGHT;
        else if(isBetween(points[4], points[5], points[6], points[7], p))
            return editCircleType.BOTTOM;
        else
            return editCircleType.NONE;
    }

    /**
     * Only records the touched part for highlighting; the returned dirty rect is always null.
     */
    public Rect setEditCircleTouched(editCircleType type) {
        Rect dirty = null;
        mCurTouched = type;
        return dirty;
    }
    
    /**
     * Maps the untransformed rectangle's midpoint through mMatrix, giving the pivot used by
     * calScaleMatrix.
     */
    public PointF getEditRectCenter() {
        RectF rect = getEditRect();
        if(rect == null)
            return null;
        float radius = getEditRectRadius(rect);
        float[] points = new float[] { (rect.left + rect.right) / 2.0f,
                                       (rect.top + rect.bottom) / 2.0f };
        if(getMatrix() != null)
            getMatrix().mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    /**
     * Without an edit rect, r becomes the unit rectangle at the origin. Otherwise it uses the
     * mapped TL for left and top, TR for right and BR for bottom, widened by the corner radius
     * plus half the stroke width; the reordering and enlarging steps of getEditRectPoints are not
     * applied here.
     */
    public void computeEditRectBoundary(Rect r) {
        RectF rect = getEditRect();
        if(rect == null) {
            r.left = 0;
            r.right = 1;
            r.top = 0;
            r.bottom = 1;
            return ;
        }
        float radius = getEditRectRadius(rect) + EDIT_RECT_STROKE_WIDTH / 2.0f;
        float [] points = new float[8];
        points[0] = rect.left;  points[1] = rect.top;
        points[2] = rect.right; points[3] = rect.top;
        points[4] = rect.left;  points[5] = rect.bottom;
        points[6] = rect.right; points[7] = rect.bottom;
        if(getMatrix() != null)
            getMatrix().mapPoints(points);
        
        r.left = (int) (points[0] - radius);
        r.right = (int) (points[2] + radius);
        r.top = (int) (points[1] - radius);
        r.bottom = (int) (points[7] + radius);
    }
    
    /**
     * Corner roles: top-left is the cross, bottom-left sends to back, top-right brings to front
     * and bottom-right is the rotation anchor; cut and delete are matched by no corner in this
     * class.
     */
    public boolean isCircleCross(editCircleType type) { return type == editCircleType.TOP_LEFT; }
    public boolean isCircleToBack(editCircleType type) { return type == editCircleType.BOTTOM_LEFT; }
    public boolean isCircleToFront(editCircleType type) { return type == editCircleType.TOP_RIGHT; }
    public boolean isCircleAnchor(editCircleType type) { return type == editCircleType.BOTTOM_RIGHT; }
    public boolean isCircleCut(editCircleType type) { return false; }
    public boolean isCircleDelete(editCircleType type) { return false; }
    
    /**
     * Rotates everything by the negative top-edge angle so the rectangle is axis-aligned, then
     * measures how far the touch moved relative to the opposite side. For example, for RIGHT with
     * the left side at x 100, previous x 300 and current x 340, scaleX = 240 / 200 = 1.2. The
     * scale is applied about the center before rotating back, and only the four side types set the
     * factors.
     */
    public Matrix calScaleMatrix(editCircleType type, PointF mPrv, PointF mCur) {
        RectF rect = getEditRect();
        if(rect == null) {
            return null;
        }
            
        float [] points = new float[8];
        getEditRectPoints(points, rect);
        PointF center = getEditRectCenter();
        
        float dx = points[2] - points[0];
        float dy = points[3] - points[1];
        double angle = Math.atan2(dy, dx);
        float degree = -(float) Math.toDegrees(angle);
        Matrix m = new Matrix();
        m.postRotate(degree, center.x, center.y);
        
        float scaleX = 0, scaleY = 0;
        float [] ps = new float[12];
        for(int i = 0; i < 8; i++)
            ps[i] = points[i];
        ps[8] = mPrv.x; ps[9]= mPrv.y;
        ps[10]= mCur.x; ps[11]= mCur.y;
        m.mapPoints(ps);
        
        if(type == editCircleType.LEFT) {
            scaleX = (ps[10] - ps[6]) / (ps[8] - ps[6]);
            scaleY = 1;
        } else if(type == editCircleType.RIGHT) {
            scaleX = (ps[10] - ps[4]) / (ps[8] - ps[4]);
            scaleY = 1;
        } else if(type == editCircleType.TOP) {
            scaleX = 1;
            scaleY = (ps[11] - ps[5]) / (ps[9] - ps[5]);
        } else if(type == editCircleType.BOTTOM) {
            scaleX = 1;
            scaleY = (ps[11] - ps[1]) / (ps[9] - ps[1]);
        }
        
        m.postScale(scaleX, scaleY, center.x, center.y);
        m.postRotate(-degree, center.x, center.y);
        return m;
    }

    /**
     * Default for the point search in findChild and findChilds, which skip objects that report
     * false.
     */
    public boolean isClickable() { return true; }
}
