/*
 * Records one edit on an object as the values before and after it, so the edit can be reverted or
 * applied again. Each constructor picks which fields to fill from the EditMode and the arguments
 * it gets, and leaves the rest at -1 or null. Matrices, paths, rects and points are stored as new
 * Android copies, so later changes to the caller's objects don't reach the record. merge folds a
 * later shadow, transparency or background edit of the same object into an earlier record, and the
 * getters expose the fields to whoever replays the record.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fennotia.photocut.gui.edit.EditView.EditMode;
import com.fennotia.photocut.gui.objects.PCObject.ObjType;
import com.fennotia.photocut.gui.util.PaintTheme;

/** PCRecord describes one edit action performed on an object, with the values needed to revert it
 */
public class PCRecord {
	/**
	 * Id of the edited object; it stays -1 for the constructors that take no object, and for the
	 * theme constructor when it gets a null object.
	 */
	protected int mId = -1;
	protected EditMode mEditMode;	
	private ObjType mObjType;	
	private Path mPath;
	private String mPhotoPath;
	private RectF mRect;
	private PaintTheme mTheme;
	private Matrix mMatrix;
	protected PCMask mMask;
	private PointF mPoint;
	private String mText;
	private int[] mTextTheme;
	private String mPrevText;
	private int[] mPrevTextTheme;
	/**
	 * Previous and new resource ids; in FILTER mode they hold the previous and new filter, which
	 * prevFilter and filter read from the same two fields.
	 */
	private int mPrevResId = -1;
	private int mResId = -1;
	/**
	 * For shadow and transparency, -1 means the value was not recorded by the constructor used.
	 */
	private int mShadow = -1;
	private int mPrevShadow = -1;
	private int mTransparency = -1;
	private int mPrevTransparency = -1;
	private boolean mSetAsBackground;
	/**
	 * Second object id, set only by the group constructor and only when the new group is non-null.
	 */
	protected int mId2 = -1;

	public PCRecord(EditMode editMode) {
		mEditMode = editMode;
	}

	public PCRecord(EditMode editMode, Matrix matrix) {
		mEditMode = editMode;
		// A copy, so later changes to the caller's matrix don't alter the saved value.
		mMatrix = new Matrix(matrix);
	}

	/**
	 * resId carries the new value for the mode: the background resource, shadow, transparency or
	 * filter. Other modes record only the object id.
	 */
	public PCRecord(EditMode editMode, PCObject obj, int resId) {
		mEditMode = editMode;
		mId = obj.id();
		if(editMode == EditMode.BACKGROUND) {
			mResId = resId;
			// The previous background is saved in one of three forms: a positive resource id, else
			// the text theme for a text object, else the paint theme. merge can only combine
			// records that saved the first form.
			if(obj.getResId() > 0)
				mPrevResId = obj.getResId();
			else if(obj.isText()!=null) 
				setTextTheme(obj.isText().getTextTheme());
			else 
				mTheme = new PaintTheme(obj.getTheme());
		} else if(editMode == EditMode.SHADOW) {
			mShadow = resId;
			mPrevShadow = obj.getShadow();
		} else if(editMode == EditMode.TRANSPARENCY) {
			mTransparency = resId;
			mPrevTransparency = obj.getTransparency();
		} else if(editMode == EditMode.FILTER) {
			// FILTER reads the filter from isPhoto(), so it expects a photo object.
			mPrevResId = obj.isPhoto().getFilter();
			mResId = resId;
		}
	}
	
	public PCRecord(EditMode editMode, PCObject obj, Matrix matrix) {
		mEditMode = editMode;
		mObjType = getObjectType(obj);
		mId = obj.id();
		mTheme = new PaintTheme(obj.getTheme());
		mMatrix = new Matrix(matrix);
	}	
		
	/**
	 * Like the constructor above, but for the part of the object at p. A null p leaves mPoint null
	 * and is still passed on to getResId and getShadow.
	 */
	public PCRecord(EditMode editMode, PCObject obj, PointF p, int resId) {
		mEditMode = editMode;
		mId = obj.id();
		if(editMode == EditMode.BACKGROUND) {
			mResId = resId;
			if(p!=null)
				mPoint = new PointF(p.x, p.y);	
			int prevResId = obj.getResId(p);
			if(prevResId > 0)
				mPrevResId = prevResId;
			else if(obj.isText()!=null) 
				setTextTheme(obj.isText().getTextTheme());
			else 
				mTheme = new PaintTheme(obj.getTheme());
	 	} else if(editMode == EditMode.SHADOW) {
	 		mShadow = resId;
			if(p!=null)
				mPoint = new PointF(p.x, p.y);
			mPrevShadow = obj.getShadow(p);
	 	} 
	}
	
	public PCRecord(EditMode editMode, PCObject obj, PCMask mask) {
		mEditMode = editMode;
		mObjType = getObjectType(obj);
		mId = obj.id();
		mMask = new PCMask(mask);
	}

	public PCRecord(EditMode editMode, PCObject obj) {
		mEditMode = editMode;
		mObjType = getObjectType(obj);
		mId = obj.id();
		// DELETE keeps no matrix; every other mode keeps a copy of the object's current matrix.
		if(editMode == EditMode.DELETE) {					
		} else mMatrix = new Matrix(obj.getMatrix());
		if(mEditMode == EditMode.ADD) {
			add(obj);
			mTheme = new PaintTheme(obj.getTheme());
		} else if(mEditMode == EditMode.DELETE ) {						
		} else if(mEditMode == EditMode.COLORING) {			
		}
	}

	/**
	 * With a null obj, mId stays -1 and mObjType stays null rather than NONE, because
	 * getObjectType is not called.
	 */
	public PCRecord(EditMode editMode, PCObject obj, PaintTheme theme, PointF p) {
		mEditMode = editMode;
		if(obj!=null) {
			mId = obj.id();	
			mObjType = getObjectType(obj);
		}
		if(p!=null)
			mPoint = new PointF(p.x, p.y);	
		mTheme = new PaintTheme(theme);
	}

	/**
	 * Exactly the first five theme entries are copied, so each array given must have at least
	 * five. prevTextTheme may be null, but textTheme may not, since setTextTheme copies it without
	 * a check.
	 */
	public PCRecord(EditMode editMode, PCObject obj, String prevText, int[] prevTextTheme, int prevResId, String text, int[] textTheme) {
		mEditMode = editMode;
		mId = obj.id();
		mPrevText = prevText;
		if(prevTextTheme!=null) {
			mPrevTextTheme = new int[5];			
			for(int i=0; i<5; i++)
				mPrevTextTheme[i]=prevTextTheme[i];
		}
		setTextTheme(textTheme);
		mText = text;
		mPrevResId = prevResId;
	}

	public PCRecord(EditMode editMode, boolean setAsBackground, PCObject prevGroup, PCObject group) {
		mEditMode = editMode;
		mId = prevGroup.id();
		if(group!=null)
			mId2 = group.id();		
		mSetAsBackground = setAsBackground;
	}
	
	public PCCutRecord isCut() { return null; }
	
	/**
	 * A null object maps to NONE.
	 */
	private ObjType getObjectType(PCObject obj) {
		return obj==null? ObjType.NONE : obj.type();
	}
	
	/**
	 * Saves the shape data for the object's type. LINE and FREE keep their end points in mRect
	 * through ends, and any type not listed saves nothing.
	 */
	private void add(PCObject obj) {
		if(mObjType == ObjType.PATH) mPath = new Path(obj.getBoundary());
		else if(mObjType == ObjType.LINE)
			mRect = ends(obj.isLine().getFirst(), obj.isLine().getLast());
		else if(mObjType == ObjType.FREE) {
			mPath = new Path(obj.getBoundary());
			mRect = ends(obj.isFree().getFirst(), obj.isFree().getLast());
		} else if(mObjType == ObjType.PHOTO) {
			mPhotoPath = obj.isPhoto().getPhotoPath();
			RectF rect = obj.isPhoto().getRect();
			if(rect!=null)
				mRect = new RectF(rect);
		} else if(mObjType == ObjType.TEXT) {
			mText = obj.isText().getText();
			setTextTheme(obj.isText().getTextTheme());
			RectF rect = obj.isText().getRect();
			if(rect!=null)
				mRect = new RectF(rect);
		}
	}	

	/**
	 * A line's or a free stroke's end points: the first as left and top, the last as right and
	 * bottom.
	 */
	private static RectF ends(PointF first, PointF last) {
		return new RectF(first.x, first.y, last.x, last.y);
	}

	/**
	 * Requires a non-null array with at least five entries; a shorter one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setTextTheme(int[] textTheme) {
		mTextTheme = new int[5];
		for(int i=0; i<5; i++) {
			mTextTheme[i] = textTheme[i];
		}
	}
	
	/** This method merges a "shadow"/"transparency"/"background" edit action into this one; returns false if they can't be merged
	 */
	public boolean merge(PCRecord edit) {
        // This record keeps its previous values and takes only the newer target value, so one undo
        // reverts the whole run. Only edits of the same object merge. BACKGROUND edits merge only
        // when both records saved a positive previous resource id, because a saved theme cannot be
        // carried in resId.
        boolean needRecord = true;
		// A different object id returns false and leaves this record unchanged.
		if(mId != edit.id()) needRecord = false;
		else if(mEditMode == EditMode.SHADOW && edit.editMode() == EditMode.SHADOW) {
			mShadow = edit.shadow();
        } else if(mEditMode == EditMode.TRANSPARENCY && edit.editMode() == EditMode.TRANSPARENCY) {
			mTransparency = edit.transparency();
        } else if(mEditMode == EditMode.BACKGROUND && edit.editMode() == EditMode.BACKGROUND) {
            // Example: this record holds previous 3 and new 5, and the next edit holds previous 5
            // and new 7. After merging, this record holds previous 3 and new 7, so one undo goes
            // back to 3.
            if(mPrevResId>0 && edit.prevResId()>0) {
                mResId = edit.resId();
            } else needRecord = false;
		} else needRecord = false;
		return needRecord;
	}
	
	public EditMode editMode() { return mEditMode; }
	public ObjType objType() { return mObjType; }
	public int id() { return mId; }
	public int resId() { return mResId; }
	public int prevResId() { return mPrevResId; }
	public int prevShadow() { return mPrevShadow; }
	public int prevTransparency() { return mPrevTransparency; }
	/**
	 * Same fields as prevResId and resId, read under their FILTER meaning.
	 */
	public int prevFilter() { return mPrevResId; }
	public int filter() { return mResId; }
	public int shadow() { return mShadow; }
	public int transparency() { return mTransparency; }
	public Path path() { return mPath; }
	public RectF rect() { return mRect; }
	public String photoPath() { return mPhotoPath; }
	public Matrix matrix() { return mMatrix; }
	public PaintTheme theme() { return mTheme; }
	public PCMask mask() { return mMask; }
	public PointF point() { return mPoint; }
	public String text() { return mText; }
	public int[] textTheme() { return mTextTheme; }
	public String prevText() { return mPrevText; }
	public int[] prevTextTheme() { return mPrevTextTheme; }
	public boolean isSetAsBackground() { return mSetAsBackground; }
	public int id2() { return mId2; }
}
