/*
 * Draws a photo object on the edit canvas from either an in-memory source bitmap or an image file,
 * keeping a working bitmap that is decoded at a size that follows the object's on-screen rectangle
 * and may be replaced by a filtered copy made on a background thread. drawBitmap and
 * drawShadowContents fetch the working bitmap through the synchronized getBitmap, which reuses it,
 * decodes it or starts filtering it. The filter workers write their result back under the same
 * lock and then ask the EditActivity to re-enable and redraw its view. Masks are drawn with a
 * CLEAR transfer mode to cut holes, except attachment masks, which paint normally. In background
 * mode the photo fills the layer, and switching modes moves its masks by the matrix that maps the
 * old rectangle onto the new one.
 */
package com.fennotia.photocut.gui.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Log;

import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.filter.FilterAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class PhotoObject extends BitmapObject {

    /**
     * Width and height in canvas units below which drawBitmap and drawShadowContents draw nothing;
     * isValid uses it too.
     */
    static final float DRAW_PHOTO_MIN_SIZE = 5.0f;

    /**
     * In-memory source when the object is built from a Bitmap; it is shared with duplicates and
     * not recycled here, so working bitmaps are copies made from it.
     */
    private Bitmap mSrcBitmap;
    private String mPath;
    private Bitmap mBitmap;
    private RectF mImageRect;
    private PointF mSelectLocation;
    private FilterAdapter mFilterAdapter;
    /**
     * Longest side of the file image in pixels, recorded on the first bounds decode; -1 until
     * then.
     */
    private int mOrgSize = -1;
    /**
     * Target size the working bitmap was last decoded for at full size; -1 means none yet, which
     * makes isSizeMatch return false.
     */
    private float mSize = -1;
    private boolean mEnableSample = true;
    /**
     * Target size for the low-resolution decode of a file-backed photo in ordinary
     * (non-background) drawing.
     */
    private int BITMAP_SMALL_SIZE = 128;
    /**
     * Filter code; -1 means no filter.
     */
    private int mFilter = -1;
    /**
     * False while a filter worker runs; the source branch of getBitmap starts no new copy or
     * filter while it is false.
     */
    private boolean mFilterDone = true;
    final static float EDIT_RECT_SIZE_RATIO = 0.3f;
    /**
     * Drawing with this mode erases the pixels a mask covers.
     */
    final static Xfermode mModeClear =  new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Relative size change (20%) within which isSizeMatch keeps the current full-size bitmap.
     */
    final static float SIZE_MATCH_RATIO = 0.2f;
    /**
     * When true the photo fills the layer and cannot be clicked or transformed, and it draws no
     * shadow.
     */
    private boolean mUsedAsBackground = false;
    
    /**
     * Built from a bitmap, the object has no path, so getBitmap takes its source branch.
     */
    public PhotoObject(PCObject parent, Bitmap bmp) {
        super(parent);
        setDrawBoundary(true);
        mSrcBitmap = bmp;
    }
    
    /**
     * Built from a file path, bitmaps are decoded on demand at a size that follows the object's
     * rectangle.
     */
    public PhotoObject(PCObject parent, String path) {
        super(parent);
        mPath = path;
        setDrawBoundary(true);
    }
    
    /**
     * Returns null when copying the working bitmap runs out of memory, so callers must handle a
     * missing duplicate.
     */
    @Override
    public PCObject dup(PCObject parent) {
    	PhotoObject newObj = new PhotoObject(parent, mPath);
    	// The source is shared; it is never recycled.
    	newObj.mSrcBitmap = mSrcBitmap;
    	copyTo(newObj);
    	if (mBitmap != null) {
    		try {
    			// a copy of its own, as createBitmap hands back an immutable bitmap itself
    			newObj.mBitmap = mBitmap.copy(mBitmap.getConfig(), true);
    		} catch (OutOfMemoryError e) {
    			return null;
    		}
    	}
    	// Shadow, filter code, edit rect and transparency are carried over explicitly.
    	newObj.setShadow(getShadow());
    	newObj.mFilter = mFilter;
    	newObj.setEditRect(getEditRect());
    	newObj.setTransparency(getTransparency());
        return newObj;

    }
    
    public void setEnableSample(boolean enable) {
        mEnableSample = enable;
    }
    
    @Override
    public PhotoObject isPhoto() {
        return this;
    }
    
    @Override
    public ObjType type() {
        return ObjType.PHOTO;
    
    }
    
    /**
     * Recycles only the working bitmap; the source bitmap stays, so a later getBitmap can rebuild
     * from it.
     */
    @Override
    public void clear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
    
    @Override
    protected void drawBitmap(Canvas canvas, Paint paint) {
        RectF rect = getRect();
        if (rect != null && rect.width() >= PhotoObject.DRAW_PHOTO_MIN_SIZE &&
                rect.height() >= PhotoObject.DRAW_PHOTO_MIN_SIZE) {
            Bitmap bitmap = null;
            // For a file-backed photo, background mode asks for a decode at the object's size and
            // normal mode for the small 128-pixel decode.
            if (!isUsedAsBackground()) {
                bitmap = getBitmap(false);
            } else {
                bitmap = getBitmap(true);
            }
            if (bitmap != null) {
                Matrix canvasMatrix = canvas.getMatrix();
                // mImageRect is kept for finalizeBoundary and isValid.
                mImageRect = getImageRect(bitmap.getWidth(), bitmap.getHeight(), rect);
                savePaint(paint);
                Matrix m = new Matrix(getMatrix());
                if (canvasMatrix != null) {
                    // Maps points by the object matrix first and by the canvas matrix second.
                    m.setConcat(canvasMatrix, m);
                }
                if (!isUsedAsBackground()) {
	                canvas.setMatrix(m);
	                // A negative transparency leaves the paint's alpha as it is.
	                if (getTransparency() >= 0) {
	                	paint.setAlpha(getTransparency());
	                }
                } else {
                	// In background mode the object and canvas matrices are not used; the matrix
                	// comes from saveTransform applied to a fresh identity matrix.
                	Matrix temp = new Matrix();
                	m = saveTransform(temp);
                	canvas.setMatrix(m);
                }
				try{
					canvas.drawBitmap(bitmap, (Rect)null, mImageRect, paint);
				} catch (RuntimeException e) {
					
				}
                // Restoring the caller's matrix keeps later drawing in its own coordinates.
                canvas.setMatrix(canvasMatrix);
                restorePaint(paint);
            }
        }
    }
    
    @Override
    protected void drawMasks(Canvas c, Paint paint) {
        List<PCMask> masks = getMasks();
        if (masks != null && !masks.isEmpty()) {
            savePaint(paint);
            Matrix canvasMatrix = c.getMatrix();
            // Background photos draw their masks under the same saved transform as the bitmap.
            if (isUsedAsBackground()) {
            	Matrix temp = new Matrix();
            	Matrix m = saveTransform(temp);
            	c.setMatrix(m);
            }
            paint.setColor(0xFF0000FF);
            // Under CLEAR the colour has no effect; path and text masks erase the photo where they
            // cover it.
            paint.setXfermode(mModeClear);
            for (PCMask mask : masks) {
                // Attachment masks are drawn normally, then CLEAR is set again for the masks that
                // follow.
                if (isAttachment(mask)) {
                    paint.setXfermode(null);
                    mask.draw(getContext(), c, paint);
                    paint.setXfermode(mModeClear);
                } else {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    if (mask.getPath() != null) {
                        c.drawPath(mask.getPath(), paint);
                    } else {
                        if (mask.getText() != null) {
                            mask.drawText(getContext(), c, paint);
                        }
                    }
                }
            }
            c.setMatrix(canvasMatrix);
            paint.setXfermode(null);
            restorePaint(paint);
        }
    }
    
    /**
     * Decodes in two passes: a bounds-only pass reads the image size, then a real decode is
     * subsampled by the ratio of the longer side to size. For example a 4000x3000 file with size
     * 500 gives max(8, 6) = 8 and decodes at 500x375. Returns null on any exception or
     * OutOfMemoryError.
     */
    private Bitmap getImageBitmap(String path, float size) {
        Bitmap b;
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            b = getImageBitmap(path, options);
            if (mOrgSize == -1) {
                mOrgSize = Math.max(options.outWidth, options.outHeight);
            }
            // Truncated to int; an image smaller than size gives a value below 1, which is raised
            // to 1.
            int scale = (int)Math.max(options.outWidth/ (size), options.outHeight/(size));
            if (scale < 1) {
                scale = 1;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // When a save transform is present, the image is decoded at full resolution.
            if (scale!= 1 && getSaveTransform() == null) {
                options2.inSampleSize = scale;
            }
            b = getImageBitmap(path, options2);
        } catch (Exception e) {
            Log.e("PhotoObject", "Open file " + path + " ", e);
            b = null;
        } catch (OutOfMemoryError e) {
        	Log.e("PhotoObject", "Out of memory");
        	b = null;
        }
        return b;
    }
    
    /**
     * Throws FileNotFoundException when the path does not exist; otherwise returns the decode
     * result, which is null when inJustDecodeBounds is set.
     */
    private Bitmap getImageBitmap(String path, BitmapFactory.Options options) throws FileNotFoundException, Exception {
        Bitmap b = null;
        try {
            // Opening the file first makes a missing file fail with FileNotFoundException
            InputStream is = new FileInputStream(path);
            is.close();
            b = BitmapFactory.decodeFile(path, options);
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } 
        return b;
    }
    
    /**
     * Fits the image's aspect ratio into dstRect, anchored at its top-left corner, by trimming the
     * bottom or the right. For example a 200x100 image in a 100x100 rect gives srcRatio 0.5 and
     * dstRatio 1, so resHeight = 100 - 50 = 50 and the result is 100 wide and 50 high.
     */
    private RectF getImageRect(int imgWidth, int imgHeight, RectF dstRect) {
        float dstWidth = dstRect.width();
        float dstHeight = dstRect.height();
        float srcRatio = ((float)imgHeight)/(imgWidth);
        float dstRatio = dstHeight/dstWidth;
        float left, top, right, bottom;
        if (dstRatio > srcRatio) {
            float resHeight = dstHeight - srcRatio * dstWidth;
            left = dstRect.left;
            top = dstRect.top;
            right = dstRect.right;
            bottom = dstRect.bottom - resHeight;
        } else {
            float resWidth = dstWidth - dstHeight/srcRatio;
            left = dstRect.left;
            top = dstRect.top;
            right = dstRect.right - resWidth;
            bottom = dstRect.bottom;
        }
        return new RectF(left, top, right, bottom);
    }
    
    /**
     * Shares its lock with the filter workers. With a source bitmap it creates the working bitmap
     * once, as a copy or a filtered copy. For a file path, maxSize false decodes at 128 only when
     * nothing is loaded. maxSize true decodes at the smaller side of the boundary bounds, else of
     * the rect, else half the smaller layer side, and keeps the current bitmap if that size is
     * within 20%.
     */
    private synchronized Bitmap getBitmap(boolean maxSize) {
        if (mSrcBitmap != null) {
            // While a worker filters the source, no other one starts.
            if (mBitmap == null && mFilterDone) {
                if (mFilter >= 0 && !FilterAdapter.isCodeOriginal(mFilter)) {
                    mFilterDone = false;
                    ((EditActivity)getContext()).enableView(false);
                	filterBitmap(mSrcBitmap);
                } else
                	mBitmap = getOriginalBitmap();
            }
            return mBitmap;
        } else {
        	if (mBitmap == null || maxSize) {
        		if (!maxSize) {
        			mBitmap = null;
        			mBitmap = (getImageBitmap(mPath, BITMAP_SMALL_SIZE));
        		} else {
	        		Boundary b = getBoundary();
	        		RectF rect;
	        		if (b != null) {
	        			rect = new RectF();
	        			b.computeBounds(rect, false);
	        		} else {
	        			rect = getRect();
	        		}
	        		float size = 0f;
	        		if (rect == null) {
	        			size = (float)Math.min(getLayerWidth(), getLayerHeight())/2f;
	        		} else {
	        			size = Math.min(rect.width(), rect.height());
	        		}
	        		// Example: a last decode for 500 and a new size of 580 give deltaRatio 0.16,
	        		// within 0.2, so the existing bitmap is returned.
	        		if (mBitmap != null && isSizeMatch(size)) {
	        			return mBitmap;
	        		}
	        		mBitmap = null;
	        		mBitmap = (getImageBitmap(mPath, size));
	        		mSize = size;
        		}
        		mFilterDone = false;
                if (mFilter >= 0  && !FilterAdapter.isCodeOriginal(mFilter)) {
                    ((EditActivity)getContext()).enableView(false);
                	// The decoded bitmap is returned at once; the worker replaces mBitmap with the
                	// filtered result when it finishes.
                	filterBitmap(mBitmap);
                }
        	}
            return mBitmap;
        }
    }
    
    /**
     * Returns an unfiltered bitmap: a copy of the source, or a file decode at the smaller side of
     * the boundary bounds, or of the rect when there is no boundary.
     */
    private Bitmap getOriginalBitmap() {
    	Bitmap b;
    	if (mSrcBitmap != null) {
    		// a copy, so recycling it leaves the source whole
    		b = mSrcBitmap.copy(mSrcBitmap.getConfig(), true);
    	} else {
    		Boundary bd = getBoundary();
    		RectF rect;
    		if (bd != null) {
    			rect = new RectF();
    			bd.computeBounds(rect, false);
    		} else {
    			rect = getRect();
    		}
    		float size = Math.min(rect.width(), rect.height());
    		b = getImageBitmap(mPath, size);
    	}
    	return b;
    }
    
    /**
     * True when size differs from the last full-size decode by at most 20% in either direction.
     */
    private boolean isSizeMatch(float size) {
    	if (mSize == -1) {
    		return false;
    	}
    	// For example mSize 500 and size 380 give -0.24, outside the range, so a new decode
    	// follows.
    	float deltaRatio = size / mSize - 1;
    	if (deltaRatio > SIZE_MATCH_RATIO || deltaRatio < -SIZE_MATCH_RATIO) {
    		return false;
    	}
    	return true;
    }
    /**
     * Acts only after a draw has set mImageRect. Clearing mBitmap first makes getBitmap decode
     * again instead of reusing it; on success the rect and boundary become the fitted image rect.
     * Boundary drawing is turned off either way.
     */
    public void finalizeBoundary() {
        if (mImageRect != null) {
            mBitmap = null;
            mBitmap = (getBitmap(true));
            if (mBitmap == null) {
                setDrawBoundary(false);
            } else {
                 setRect(mImageRect);
                 this.getBoundary().reset();
                 this.getBoundary().addRect(mImageRect, Path.Direction.CW);
                 setDrawBoundary(false);
            }
        }
    }
    
    /**
     * The object takes a copy of r as its rect and boundary, so later changes to r do not move it,
     * then decodes again for that size.
     */
    public void finalizeBoundary(RectF r) {
        setBoundary(new Boundary());
        setRect(new RectF(r));
        getBoundary().addRect(r, Path.Direction.CW);
        setDrawBoundary(false);
        mBitmap = null;
        mBitmap = (getBitmap(true));
    }
    
    /**
     * Decodes again at the current on-screen size after a zoom, then calls notifyChanged on the
     * boundary.
     */
    public void endZoom() {
        mBitmap = null;
        mBitmap = (getBitmap(true));
        getBoundary().notifyChanged();
    }
    
    public String getPhotoPath() {
        return mPath;
    }
    
    /**
     * False before a draw sets mImageRect, or when both sides are at most 5 units; one larger side
     * is enough to be valid.
     */
    public boolean isValid() {
        return mImageRect != null && !(mImageRect.width() <= DRAW_PHOTO_MIN_SIZE && mImageRect.height() <= DRAW_PHOTO_MIN_SIZE);
    }
    
    /**
     * Does nothing when the code is unchanged. A real filter starts a worker that filters the
     * unfiltered image; -1 or an original code replaces a loaded bitmap with an unfiltered one and
     * does nothing when none is loaded.
     */
    public void setFilter(int code) {

    	if (mFilter != code) {
    		mFilter = code;
    		if (code != -1 && !FilterAdapter.isCodeOriginal(code)) {
    			mFilterDone = false;
    			filterOriginalBitmap();
    		} else {
    	    	if (mBitmap != null) {
    	    		mBitmap.recycle();
	    			mBitmap = null;
    				mBitmap = getOriginalBitmap();
    	    	}
    		}
    	}
    }
    public int getFilter() {
    	return mFilter;
    }
    
    /**
     * src is recycled when the filter returns a different bitmap, unless it is the in-memory
     * source, so callers must not draw src afterwards. mBitmap and mFilterDone are written from
     * the worker thread, under this object's lock as getBitmap holds it.
     */
    private	void filterBitmap(final Bitmap src) {
    	// Work starts only while a filter is pending (mFilterDone false); otherwise the view is
    	// just re-enabled.
    	if (src != null && mFilter >= 0 && !mFilterDone) {
	    	if (mFilterAdapter == null) {
	    		// The adapter is created once per object and reused by later filters.
	    		mFilterAdapter = new FilterAdapter((Activity) getContext());
		    	mFilterAdapter.enableShowProgress();
	    	}
	    	
	    	synchronized (this) {
		    	Thread t = new Thread(new Runnable() {
					public void run() {
						// Filtering runs outside the lock, so getBitmap calls from drawing are not
						// blocked while it works.
						Bitmap bm = mFilterAdapter.getFilterBitmap(src, mFilter, true);
						synchronized (PhotoObject.this) {
							if (bm != src && src != mSrcBitmap) {
								src.recycle();
							}
							mBitmap = bm;
							mFilterDone = true;
						}
		    	    	((EditActivity)getContext()).enableView(true);
						((EditActivity)getContext()).redrawView();
					}
				});
		    	t.start();
			}

    	}else {
    		((EditActivity)getContext()).enableView(true);
    	}
    }
    /**
     * Filters on a worker thread, starting from a fresh unfiltered bitmap, so a change of filter
     * is applied to the original and not to an already filtered image.
     */
    private void filterOriginalBitmap() {
    	if (mFilterAdapter == null) {
    		mFilterAdapter = new FilterAdapter((Activity) getContext());
	    	mFilterAdapter.enableShowProgress();
    	}
    	synchronized (this) {
	    	Thread t = new Thread(new Runnable() {
				public void run() {
					((EditActivity)getContext()).enableView(false);
					// Copying or decoding the original also happens on the worker, outside the
					// lock.
					Bitmap src = getOriginalBitmap();
					// a failed decode gives no bitmap to filter
					Bitmap b = src == null ? null : mFilterAdapter.getFilterBitmap(src, mFilter, true);
					synchronized (PhotoObject.this) {
						// The unfiltered bitmap here is always a private copy or decode, so it can
						// be recycled when the filter returns a new one.
						if (src != null && b != src)
							src.recycle();
						mBitmap = b;
						mFilterDone = true;
					}
	    	    	((EditActivity)getContext()).enableView(true);
					((EditActivity)getContext()).redrawView();
				}
	    	});
	    	t.start();
    	}
    }
    
	@Override
	protected void drawShadowContents(Canvas canvas, Paint paint) {
        if (getRect() != null && getRect().width() >= DRAW_PHOTO_MIN_SIZE  && getRect().height() >= DRAW_PHOTO_MIN_SIZE) {
            Bitmap bitmap = getBitmap(false);
            if (bitmap != null) {
	            Matrix canvasMatrix = canvas.getMatrix();
	            Matrix m = new Matrix(getMatrix());
	            if (canvasMatrix != null) {
	                m.setConcat(canvasMatrix, m);
	            }
	            canvas.setMatrix(m);
	            canvas.drawRect(getRect(), paint);
	            canvas.setMatrix(canvasMatrix);
            }
        }
	}
	
	/**
	 * Centres the bitmap's aspect ratio in a box half the layer's width and height. For a 1000x800
	 * layer and a 2:1 bitmap, ref is 500x400, and 400 * 2 = 800 > 500, so the height becomes 250
	 * and the rect is (250, 275, 750, 525).
	 */
	private RectF getInitRect() {
		if (mBitmap == null) {
			return null;
		}
			float ratio = (float)mBitmap.getWidth() / (float)mBitmap.getHeight();
			float left, top, right, bottom;
			
			float refWidth = (float)getLayerWidth()/2;
			float refHeight = (float)getLayerHeight()/2;
			if (refHeight * ratio > refWidth) {
				refHeight = refWidth / ratio;
			} else {
				refWidth = refHeight * ratio;
			}
			left = (getLayerWidth() - refWidth)/2;
			right = (getLayerWidth() + refWidth)/2;
			top = (getLayerHeight() - refHeight)/2;
			bottom = (getLayerHeight() + refHeight)/2;
			
			return new RectF(left, top, right, bottom);
	}
	
	/**
	 * Fits the bitmap's ratio to the whole layer, touching both edges of the limiting axis. With a
	 * 1000x800 layer and a 2:1 bitmap, 800 * 2 > 1000, so the height is 500 and the rect is (0,
	 * 150, 1000, 650).
	 */
	private RectF getFullRect() {
		if (mBitmap == null) {
			return null;
		}
		float ratio = (float)mBitmap.getWidth() / (float)mBitmap.getHeight();
		float left, top, right, bottom;

		float refWidth = getLayerWidth();
		float refHeight = getLayerHeight();
		boolean widthFirst = true;
		if (refHeight * ratio > refWidth) {
			refHeight = refWidth / ratio;
		} else {
			refWidth = refHeight * ratio;
			widthFirst = false;
		}
		if (widthFirst) {
			left = 0;
			right = getLayerWidth();
			top = (getLayerHeight() - refHeight)/2;
			bottom = (getLayerHeight() + refHeight)/2;
		} else {
			left = (getLayerWidth() - refWidth)/2;
			right = (getLayerWidth() + refWidth)/2;
			top = 0;
			bottom = getLayerHeight();
		}
		return new RectF(left, top, right, bottom);
	}

	private void addInit2FullTransform(Matrix m) {
		if (m != null) {
			float w = getLayerWidth();
			float h = getLayerHeight();
			m.postScale(2,2, w/2, h/2);
		}
	}
	
	private void addFull2InitTransform(Matrix m) {
		if (m != null) {
			float w = getLayerWidth();
			float h = getLayerHeight();
			m.postScale(0.5f,0.5f, w/2, h/2);
		}
	}

	/**
	 * Moves the old centre onto the new one, then scales each axis by the size ratio about the new
	 * centre, so rOld maps onto rNew. For example (0,0,100,100) to (100,100,300,300) translates by
	 * 150,150, then scales by 2 about (200,200).
	 */
	private void addBackgroundTransform(Matrix m, RectF rOld, RectF rNew){
		if (m != null) {
			float cOldX = (rOld.left + rOld.right)/2;
			float cOldY = (rOld.top + rOld.bottom)/2;
			float cNewX = (rNew.left + rNew.right)/2;
			float cNewY = (rNew.top + rNew.bottom)/2;
			m.postTranslate(cNewX - cOldX, cNewY - cOldY);
			m.postScale(rNew.width()/rOld.width(), rNew.height()/rOld.height(), cNewX, cNewY);
		}
	}
	/**
	 * Starts from the inverse of the object matrix, so mask coordinates are taken out of the
	 * current object transform before being moved; if the matrix cannot be inverted, m stays the
	 * identity.
	 */
	private Matrix getBackgroundTransformMatrix(RectF rOld, RectF rNew) {
		Matrix m = new Matrix();
		Matrix currM= getMatrix();
		if (currM != null) {
			currM.invert(m);
		}
		addBackgroundTransform(m, rOld, rNew);
		return m;
	}
	
	/**
	 * Decodes at full size, with the decode size taken from the current boundary or rect. It
	 * places the photo at the half-layer initial rect with a fresh rectangular boundary and sets
	 * an edit rect 35 units larger on each side. When no bitmap can be decoded it returns false
	 * and sets no placement.
	 */
	@Override
	public boolean initLocation() {
		mBitmap = null;
		mBitmap = getBitmap(true);
		if (mBitmap != null) {
			RectF r = getInitRect();
			setRect(r);
			setBoundary(new Boundary());
			getBoundary().addRect(getRect(), Path.Direction.CW);
	        buildRegion();
	        setDrawBoundary(false);
			RectF editRect = new RectF();
	        editRect.set(getRect());
	        editRect.inset(-35.0f, -35.0f);
	        setEditRect(editRect);
	        
			return true;
		}
		return false;
	}
	/**
	 * Like initLocation but uses the layer-filling rect and leaves the edit rect and boundary
	 * drawing alone; nothing is placed when decoding fails.
	 */
	private void fullLocation() {
		mBitmap = null;
		mBitmap = getBitmap(true);
		if (mBitmap != null) {
			RectF r = getFullRect();
			setRect(r);
			setBoundary(new Boundary());
			getBoundary().addRect(getRect(), Path.Direction.CW);
	        buildRegion();
		}
	}
	@Override
	public boolean isCircleDelete(editCircleType type) {
		// Only the top-right handle deletes the object.
		return type == editCircleType.TOP_RIGHT;
	}

	@Override
	protected boolean needShadow() {
		if (isUsedAsBackground()) {
			return false;
		}
		return super.needShadow();
	}

	@Override
	public boolean isClickable() {
		if (isUsedAsBackground()) {
			return false;
		}
		return super.isClickable();
	}

	@Override
	protected boolean isTransformAllowed() {
		return !isUsedAsBackground();
	}

	/**
	 * The edit rect is a square centred on the point, with half-side 15% of the shorter layer
	 * side; a 1000x800 layer gives 120, so a 240-unit square.
	 */
	public void setSelectLocation(PointF selectLocation) {
		mSelectLocation = selectLocation;
		float minSize = getLayerWidth() > getLayerHeight() ? getLayerHeight() : getLayerWidth();
		float w = minSize * 0.15f;
		RectF editRect = new RectF(
				selectLocation.x - w,
				selectLocation.y - w,
				selectLocation.x + w,
				selectLocation.y + w 
				);
		setEditRect(editRect);
	}

	@Override
	protected void drawEditRect(Canvas canvas, Paint paint) {
		RectF r;
		if (isUsedAsBackground()) {
			r = getEditRect();
		} else {
			r = getEditRect();
		}
		if (r != null) {
			drawEditRect(canvas, paint, r);
		}

	}

	/**
	 * Relays the photo out for the new mode and moves every mask by the matrix that maps the old
	 * rect onto the new one, so cuts stay over the same image area. The object matrix is then
	 * reset and the region rebuilt.
	 */
	public void setUsedAsBackground(boolean b) {
		if (mUsedAsBackground != b) {
			mUsedAsBackground = b;

			// A copy is needed because fullLocation and initLocation replace the rect.
			RectF rOld = new RectF(getRect().left, getRect().top, getRect().right, getRect().bottom);
			if (b) {
				fullLocation();
				
			} else {
				initLocation();
			}
		    Matrix m = getBackgroundTransformMatrix(rOld, getRect());
		    if (m != null) {
		    	List<PCMask> masks = getMasks();
		    	if (masks != null) {
		    		for(PCMask mask :masks) {
		    			mask.transform(m);
		    			mask.buildRegion();
		    		}
		    	}
		    }
		    resetMatrix();
			buildRegion();
		}
	}
	/**
	 * Refits a background photo to the current layer size and moves its masks as
	 * setUsedAsBackground does; a normal photo is left unchanged.
	 */
	public void updateSize() {
		if (mUsedAsBackground) {
			RectF rOld = new RectF(getRect().left, getRect().top, getRect().right, getRect().bottom);
			fullLocation();
			
			Matrix m = getBackgroundTransformMatrix(rOld, getRect());
		    if (m != null) {
		    	List<PCMask> masks = getMasks();
		    	if (masks != null) {
		    		for(PCMask mask :masks) {
		    			mask.transform(m);
		    			mask.buildRegion();
		    		}
		    	}
		    }
		    resetMatrix();
			buildRegion();
		}
	}

	public boolean isUsedAsBackground() {
		return mUsedAsBackground;
	}

}
