/*
 * Groups drawable objects into one layer and passes operations on to its children in list order.
 * Both draw overloads and offset pick a child's concrete type by testing its is* accessors in a
 * fixed order and calling the first one that is non-null. Zoom and transform call the child
 * directly, except for photo children in zoom and background children in transform. After offset,
 * zoom and transform, each child is marked changed and has its move position reset. Width and
 * height fall back to the manager's builder until setSize stores explicit values, and setSize also
 * pushes those values to background children.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class LayerObject extends PCObject {	
	private LayerManager mManager;
	/**
	 * Stacking level of the layer; isBackgroundLayer treats level 0 as the background layer.
	 */
	private Integer mLevel = 0;
	/**
	 * A value of -1 in mWidth or mHeight means no explicit size, so getWidth and getHeight fall
	 * back to the builder's size.
	 */
	private int mWidth = -1;
	private int mHeight = -1;
	
	public LayerObject(LayerManager manager, Integer level) {
		// A layer is created with a null parent and keeps its manager, which getWidth and
		// getHeight use for the default size.
		super(null);
		mManager = manager;
		mLevel = level;
	}
	
	public LayerManager getManager() {
		return mManager;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Children are painted in list order, so later ones cover earlier ones. A child matching
		// none of the accessors below is not drawn. Because the first non-null accessor wins, the
		// test order decides how a child that answers several of them is drawn.
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
		for (PCObject obj : childList) {
			if (obj.isBackground() != null) {
				obj.isBackground().draw(canvas, paint);
			} else if (obj.isRect() != null) {
				obj.isRect().draw(canvas, paint);
			} else if (obj.isPath() != null) {
				obj.isPath().draw(canvas, paint);
			} else if (obj.isLine() != null) {
				obj.isLine().draw(canvas, paint);
			} else if (obj.isOval() != null) {
				obj.isOval().draw(canvas, paint);
			} else if (obj.isBitmap() != null) {
				obj.isBitmap().draw(canvas, paint);
			} else if (obj.isMask() != null) {
				obj.isMask().draw(canvas, paint);
			} else if (obj.isColorCircle() != null) {
				obj.isColorCircle().draw(canvas, paint);
			} else if (obj.isPhoto() != null) {
				obj.isPhoto().draw(canvas, paint);
			} else if (obj.isText() != null) {
				obj.isText().draw(canvas, paint);
			} else if (obj.isFree() != null) {
				obj.isFree().draw(canvas, paint);
			} else if (obj.isEditRect() != null) {
				obj.isEditRect().draw(canvas, paint);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas,	Paint paint, Rect dirty) {
		// A null dirty rect means the whole layer is redrawn through the two-argument overload;
		// otherwise the rect is passed on to each child's three-argument draw.
		if (dirty == null) {
			draw(canvas, paint);
		} else {
			List<PCObject> childList = this.getChildren();
			if (childList == null) return;
        	for (PCObject obj : childList) {
        		if (obj.isBackground() != null) {
        			obj.isBackground().draw(canvas, paint, dirty);
        		} else if (obj.isRect() != null) {
					obj.isRect().draw(canvas, paint, dirty);
        		} else if (obj.isPath() != null) {
        			obj.isPath().draw(canvas, paint, dirty);
        		} else if (obj.isLine() != null) {
        			obj.isLine().draw(canvas, paint, dirty);
        		} else if (obj.isOval() != null) {
        			obj.isOval().draw(canvas, paint, dirty);
        		} else if (obj.isBitmap() != null) {
        			obj.isBitmap().draw(canvas, paint, dirty);
        		} else if (obj.isMask() != null) {
        			obj.isMask().draw(canvas, paint, dirty);
        		} else if (obj.isColorCircle() != null) {
        			obj.isColorCircle().draw(canvas, paint, dirty);
        		} else if (obj.isPhoto() != null) {
        			obj.isPhoto().draw(canvas, paint, dirty);
        		} else if (obj.isText() != null) {
        			obj.isText().draw(canvas, paint, dirty);
        		} else if (obj.isFree() != null) {
        			obj.isFree().draw(canvas, paint, dirty);
        		} else if (obj.isEditRect() != null) {
        			obj.isEditRect().draw(canvas, paint, dirty);
        		}
			}
		}
	}	

	@Override
	public LayerObject isLayer() {
		return this;
	}

	@Override
	public void offset(float dx, float dy) {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        // Background, colour-circle, text, free and edit-rect children have no branch here and
        // fall through to the plain obj.offset call in the else case.
        for (PCObject obj : childList) {
    		if (obj.isRect() != null) {
    			obj.isRect().offset(dx, dy);
    		} else if (obj.isPath() != null) {
    			obj.isPath().offset(dx, dy);
    		} else if (obj.isLine() != null) {
    			obj.isLine().offset(dx, dy);
    		} else if (obj.isOval() != null) {
    			obj.isOval().offset(dx, dy);
    		} else if (obj.isBitmap() != null) {
    			obj.isBitmap().offset(dx, dy);
    		} else if (obj.isMask() != null) {
    			obj.isMask().offset(dx, dy);
    		} else if (obj.isPhoto() != null) {
    			obj.isPhoto().offset(dx, dy);
    		} else {
    			obj.offset(dx, dy);
    		}
			// Each moved child is marked changed and has its move position reset before the next
			// child is handled, as in zoom and transform.
			obj.notifyChanged();
			obj.resetMovePosition();
		}
	}	
	
	@Override
	public Rect zoom(float factor, PointF center) {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return null;
    	// A factor of exactly 1 changes nothing, so the loop is skipped and no child is notified
    	// or reset.
    	if (factor != 1) {
            for (PCObject obj : childList) {
    			if (obj.isPhoto() != null) {
    				obj.isPhoto().zoom(factor, center);
    			} else {
    				obj.zoom(factor, center);
    			}
    			obj.notifyChanged();
    			obj.resetMovePosition();
    		}
    	}
		// Always null, even after a real zoom, so callers get no dirty rect from a layer.
		return null;
	}
	
	@Override
	public void transform(Matrix m) {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
		for (PCObject obj : childList) {
			// Background children have their matrix reset instead of transformed. The caller
			// records the whole move, so the children add no undo records.
			if (obj.isBackground() != null) {
				obj.resetMatrix();
			} else {
				obj.transform(m);
			}
			// This also runs for background children, after their matrix reset.
			obj.notifyChanged();
			obj.resetMovePosition();
		}
	}	

	@Override
	public void clear() {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
		for (PCObject obj : childList) {
			obj.clear();
		}
	}

	/**
	 * Unlike clear, which reaches every child, only text children are cleared here.
	 */
	public void clearTextCache() {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
		for (PCObject obj : childList) {
			if (obj.isText() != null) obj.isText().clear();
		}
	}
	
	/**
	 * Only photo children are told that the zoom has ended.
	 */
	public void endZoom() {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        for (PCObject obj : childList) {
			if (obj.isPhoto() != null) {
				obj.isPhoto().endZoom();
			}
		}	
	}

	@Override
	public void buildRegion() {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        for (PCObject obj : childList) {
        	obj.buildRegion();
        }
	}
	
	public Integer getLevel() {
		return mLevel;
	}
	
	public int getWidth() {
		// Example: before setSize, mWidth is -1 and the builder's width is returned; after
		// setSize(800, 600) this returns 800 until resetSize.
		return mWidth != -1 ? mWidth : mManager.getBuilder().getWidth();
	}
	
	public int getHeight() {
		return mHeight != -1 ? mHeight : mManager.getBuilder().getHeight();
	}
	
	/**
	 * Builds two nested squares, spanning 20..140 and 40..120 on both axes, each given this layer
	 * as parent; nothing is returned.
	 */
	public void testRect() {
		RectObject outer = new RectObject(this);
		Boundary outerBoundary = new Boundary(new RectF(20, 20, 140, 140));
		outer.setBoundary(outerBoundary);
		RectObject inner = new RectObject(this);
		Boundary innerBoundary = new Boundary(new RectF(40, 40, 120, 120));
		inner.setBoundary(innerBoundary);
	}
	
	public void testTriangle() {
		// Four triangles share the apex (150, 150), with their bases on the top, bottom, left and
		// right. t3 and t4 are pushed 20 outward sideways, and every triangle moves down 50.
		TriangleObject t1 = new TriangleObject(this);
		PointF p1 = new PointF(100, 100);
		PointF p2 = new PointF(150, 150);
		PointF p3 = new PointF(200, 100);
		t1.setPoints(p1, p2, p3);
		t1.offset(0, 50);
		
		TriangleObject t2 = new TriangleObject(this);
		PointF p4 = new PointF(100, 200);
		PointF p5 = new PointF(150, 150);
		PointF p6 = new PointF(200, 200);
		t2.setPoints(p4, p5, p6);
		t2.offset(0, 50);
		
		TriangleObject t3 = new TriangleObject(this);
		PointF p7 = new PointF(100, 100);
		PointF p8 = new PointF(150, 150);
		PointF p9 = new PointF(100, 200);
		t3.setPoints(p7, p8, p9);
		t3.offset(-20, 0);
		t3.offset(0, 50);
		
		TriangleObject t4 = new TriangleObject(this);
		PointF p10 = new PointF(200, 100);
		PointF p11 = new PointF(150, 150);
		PointF p12 = new PointF(200, 200);
		t4.setPoints(p10, p11, p12);
		t4.offset(20, 0);
		t4.offset(0, 50);
	}

	@Override
	public void computeBoundary(Rect clipBounds) {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        for (PCObject obj : childList) {
        	obj.computeBoundary(clipBounds);
        }
	}

	@Override
	public void setSaveTransform(SaveTransform sTrans) {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        for (PCObject obj : childList) {
        	obj.setSaveTransform(sTrans);
        }
	}
	
	public boolean isBackgroundLayer() {
		// Compares the unboxed level with 0, so only level 0 counts as the background layer.
		return getLevel() == 0;
	}
	
	public void setSize(int width, int height) {
		// The values are stored even when they are -1, so resetSize goes through here to drop back
		// to the builder's size.
		mWidth = width;
		mHeight = height;
		List<PCObject> childList = this.getChildren();
		if (childList == null) return;
        for (PCObject obj : childList) {
        	// Only background children are resized; other children keep their geometry.
        	if (obj.isBackground() != null) {
        		obj.isBackground().setSize(width, height);
        	}
        }
	}
	
	public void resetSize() {
		setSize(-1, -1);
	}

	/**
	 * Both sides must be set. If only one side is -1, this reports unset, even though getWidth or
	 * getHeight would already return the stored value for the other side.
	 */
	public boolean isSizeSet() {
		return mWidth != -1 && mHeight != -1;
	}
	
	public boolean isUsedAsBackground() {
		List<PCObject> childList = this.getChildren();
		if (childList == null) return false;
        for (PCObject obj : childList) {
        	PhotoObject photo = obj.isPhoto();
        	// Returns true as soon as one photo child reports itself used as background, and false
        	// for a null list or one with no such photo.
        	if (photo != null && photo.isUsedAsBackground()) return true;
        }
        return false;
	}
	
	/**
	 * Only the first child's type is read, so a mixed layer reports just that one type; NONE is
	 * returned for a null or empty list.
	 */
	public ObjType getChildObjType() {
		ObjType childType = ObjType.NONE;
		List<PCObject> childList = this.getChildren();
		if (childList == null) return childType;
        for (PCObject obj : childList) {
        	childType = obj.type();
        	break;
        }
        return childType;
	}
}
