/*
 * Keeps the drawing's layers in stacking order and replays or undoes edit records against them.
 * Each layer is held twice: in a map keyed by level, and in a queue whose iteration order is the
 * stack, bottom first and top last. moveToTop, moveToBack and remove reorder or drop queue
 * entries, while a separate id map links record ids to objects. build replays a queue of records
 * against a copy of that id map, where each ADD or CUT makes a fresh top layer; rewind undoes one
 * record using the live map. offset, zoom, transform and similar calls forward to every layer in
 * queue order.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.fennotia.photocut.gui.edit.EditView.EditMode;
import com.fennotia.photocut.gui.objects.PCObject.ObjType;
import com.fennotia.photocut.gui.util.PaintTheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LayerManager {
	public static final int BACKGROUND_LEVEL = 0;
	/**
	 * First level createTopLayer hands out when no layer exists yet; lower levels are reached only
	 * by calling findOrCreateLayer directly.
	 */
	public static final int OBJECT_LEVEL_START = 10;

	private ObjectBuilder mBuilder;
	/**
	 * Level to layer; the queue below holds the same layers in stacking order, and remove and
	 * clear keep the two in step.
	 */
	private HashMap<Integer, LayerObject> mLayerMap = new HashMap<>();
	/**
	 * Record id to object, read by rewind and findObj and copied at the start of each build.
	 */
	private HashMap<Integer, PCObject> mIdMap = new HashMap<>();
	private ConcurrentLinkedQueue<LayerObject> mLayers = new ConcurrentLinkedQueue<>();
	private LayerObject mTouchLayer = null;
	/**
	 * Highest level created so far; it is only ever raised, so levels from createTopLayer keep
	 * rising after layers are removed or cleared.
	 */
	private Integer topLayer;
	
	public LayerManager(ObjectBuilder b) {
		mBuilder = b;
	}

	public ObjectBuilder getBuilder() {
		return mBuilder;
	}

	/**
	 * A new layer is appended to the queue's end, so it is stacked on top whatever its level: with
	 * levels 10 and 11 present, findOrCreateLayer(5) still lands above both.
	 */
	public LayerObject findOrCreateLayer(int level) {
		LayerObject l = mLayerMap.get(level);
		if (l != null) {
			return l;
		}
		l = new LayerObject(this, level);
		
		if (topLayer == null || level > topLayer) {
			topLayer = level;
		}
		
		
		mLayerMap.put(level, l);
		mLayers.add(l);
		
		return l;
	}
	
	public LayerObject createTopLayer() {
		// With no layer made yet this gives 10; after level 12 it gives 13, always one past the
		// highest level seen.
		int top = (topLayer == null) ? OBJECT_LEVEL_START : (topLayer+1);
		
		return findOrCreateLayer(top);
	}

	public void clear() {
		// Each layer is cleared before the collections are emptied, while the map still reaches
		// it.
		for (Map.Entry<Integer, LayerObject> entry : mLayerMap.entrySet()) {
			entry.getValue().clear();
		}
		mLayers.clear();
		mLayerMap.clear();
		mIdMap.clear();
	}

	public ConcurrentLinkedQueue<LayerObject> getLayers() {
		return mLayers;
	}

	/**
	 * The copy is a snapshot, so callers can walk or change it without touching the live queue.
	 */
	public LinkedList<LayerObject> getLayersLinkedList() {
		LinkedList<LayerObject> linked = new LinkedList<>();
		if (mLayers != null) {
			Iterator<LayerObject> itr = mLayers.iterator();

			while (itr.hasNext()) {
				linked.addLast(itr.next());
			}
		}
		return linked;
	}
	
	/**
	 * The queue has no tail accessor, so this walks to the end; it returns null for an empty
	 * queue.
	 */
	public LayerObject getLastLayer() {
		LayerObject l = null;
		if (mLayers != null) {
			Iterator<LayerObject> itr = mLayers.iterator();

			while (itr.hasNext()) {
				l = itr.next();
			}
		}
		return l;
	}

	public void moveToTop(PCObject obj) {
		LayerObject layer = obj.parentLayer();
		
		// Background objects never move, and a layer already last needs no change.
		if (layer != getLastLayer() && obj.isBackground() == null) {
			// Removing and re-adding sends the layer to the queue's tail, the top of the stack.
			mLayers.remove(layer);
			mLayers.add(layer);
		}
	}
	
	/**
	 * The queue is rebuilt with the object's layer placed second, just above the bottom layer:
	 * [A,B,C,D] with C moved becomes [A,C,B,D].
	 */
	public void moveToBack(PCObject obj) {
		if (obj == null) {
			return;
		}
		
		// Returns early when the layer is already first or second, which also covers a
		// single-layer queue.
		if (isAtBack(obj)) {
			return;
		}
		
		LayerObject objLayer = obj.parentLayer();
		
		LayerObject[] array = mLayers.toArray(new LayerObject[0]);
		
		mLayers.clear();
		
		// The first layer stays in front of the moved one
		int index = 0;
		for (LayerObject layer : array) {
			// Inserting before the second element is handled keeps the first layer below the moved
			// one.
			if (index++ == 1) {
				mLayers.add(objLayer);
			}
			
			if (layer != objLayer) {
				mLayers.add(layer);
			}
		}
	}
	
	/**
	 * True for null or background objects and for layers in the first two queue positions, the
	 * spots moveToBack uses; false when the queue is empty.
	 */
	public boolean isAtBack(PCObject obj) {
		if (obj == null || obj.isBackground() != null) {
			return true;
		}
		
		LayerObject layer = obj.parentLayer();
		Iterator<LayerObject> itr = mLayers.iterator();
		if (itr.hasNext() == false) {
			
			return false;
		}
		if (itr.next() == layer) {
			return true;
		}
		
		if (itr.hasNext() == false) {
			return false;
		}
		if (itr.next() == layer) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The object leaves its parent; its layer is dropped from both the map and the queue only once
	 * it has no children left.
	 */
	public void remove(PCObject obj) {
		if (obj != null) {
			LayerObject layer = obj.parentLayer();
			if (layer != null) {
				if (obj.getParent() != null) {
					obj.getParent().removeChild(obj);
				}
				
				if (layer.getChildCount() == 0) {
					mLayerMap.remove(layer.getLevel());
					if (mLayers != null) {
						mLayers.remove(layer);
					}
				}
			}
		}
	}
	
	public void addId(Integer id, PCObject object) {
		mIdMap.put(id, object);
	}

	public void removeId(Integer id) {
		mIdMap.remove(id);
	}
	
	public PCObject findObj(Integer id) {
		return mIdMap.get(id);
	}

	public void offset(float x, float y) {
		if (mLayers != null) {
			for (LayerObject l : mLayers) {
				l.offset(x, y);
			}
		}
	}

	public void zoom(float factor, PointF origin) {
		if (mLayers != null) {
			for (LayerObject layer : mLayers) {
				layer.zoom(factor, origin);
			}
		}
	}

	public void clearTextCache() {
		if (mLayers != null) {
			for (LayerObject layer : mLayers) {
				layer.clearTextCache();
			}
		}
	}

	public void transform(Matrix matrix) {
		if (mLayers != null) {
			for (LayerObject layer : mLayers) {
				layer.transform(matrix);
			} 
		}

	}

	public void endZoom() {
		if (mLayers != null) {
			for (LayerObject layer : mLayers) {
				layer.endZoom();
			}
		}
	}

	public void buildRegion() {
		if (mLayers != null) {
			for (LayerObject layer : mLayers) {
				layer.buildRegion();
			}
		}
	}

	/**
	 * Records are replayed in order against a local id map that starts with the objects already
	 * there (the start), so an id resolves to one of them or to an object created earlier in the
	 * same replay.
	 */
	public void build(ConcurrentLinkedQueue<PCRecord> mRecords) {
		// Replayed ids go into this copy, so the live id map is not changed by a replay.
		HashMap<Integer, PCObject> idMap = new HashMap<>(mIdMap);
		for (PCRecord r : mRecords) {
			build(r, idMap);
		}
		
		getLayers();
	}

	public void build(PCRecord r, HashMap<Integer, PCObject> idMap) {
		PCObject obj = null;

		// An id of -1 means the record names no object.
		if (r.id() != -1) {
			obj = idMap.get(r.id());
		}

		if (r.editMode() == EditMode.ADD ) {
			if (r.objType() == ObjType.PATH) {
				// Every added object gets its own new top layer, so replay stacks objects in
				// record order.
				LayerObject layer = createTopLayer();
				PathObject o = new PathObject(r.path(), layer);
				o.setId(r.id());
				idMap.put(r.id(), o);
				o.setTheme(r.theme());
				o.initLocation();
			}
			else if (r.objType() == ObjType.PHOTO) {
				LayerObject layer = createTopLayer();
				PhotoObject o = new PhotoObject(layer, r.photoPath());
				o.setId(r.id());
				idMap.put(r.id(), o);
				o.initLocation();
			}
			else if (r.objType() == ObjType.TEXT) {
				LayerObject layer = createTopLayer();
				TextObject o = new TextObject(layer, r.text(), r.textTheme());
				o.setId(r.id());
				idMap.put(r.id(), o);
				o.initLocation();
			}
			else if (r.objType() == ObjType.LINE) {
				LayerObject layer = createTopLayer();
				LineObject o = new LineObject(layer);
				o.setId(r.id());
				idMap.put(r.id(), o);
				o.setTheme(r.theme());
				// The record's rect carries the line's endpoints: left/top is the first point,
				// right/bottom the second.
				o.setPoints(new PointF(r.rect().left, r.rect().top),
						new PointF(r.rect().right, r.rect().bottom));
			}
			else if (r.objType() == ObjType.FREE) {
				LayerObject layer = createTopLayer();
				FreeObject o = new FreeObject(layer, null);
				o.setId(r.id());
				idMap.put(r.id(), o);
				o.setTheme(r.theme());
				o.setBoundary(new Boundary(r.path()));
				// FREE records reuse the rect the same way, for the first and last points.
				o.mFirst = new PointF(r.rect().left, r.rect().top);
				o.mLast = new PointF(r.rect().right, r.rect().bottom);
				// The region is built only after boundary and points are set, since it depends on
				// both.
				o.buildRegion();
				o.initEditRect();
			}

		} else if (r.editMode() == EditMode.MOVE
				|| r.editMode() == EditMode.SPIN
				|| r.editMode() == EditMode.ANCHOR
				|| r.editMode() == EditMode.ZOOM){
			// With no object named, the matrix moves every layer, the whole canvas.
			if (obj != null) {
				obj.transform(r.matrix());
			} else {
				transform(r.matrix());
			}
		} else if (r.editMode() == EditMode.DELETE ) {
			if (obj != null) {
				remove(obj);
			}
		} else if (r.editMode() == EditMode.ATTACH ) {
			if (obj != null) {
				obj.addAttach(new PCMask(r.mask()));
			}
		} else if (r.editMode() == EditMode.CUT) {
			// A multi cut walks four parallel lists, so masks, newObjs and newMasks must be at
			// least as long as objs. The cutter goes, as it went after the cut.
			PCCutRecord cr = r.isCut();
			if (cr.isMulti()) {
				buildCut(cr.objs(), cr.masks(), cr.newObjs(), cr.newMasks(), idMap);
			} else {
				buildCut(obj, cr.mask(), cr.newId(), cr.newMask(), idMap);
			}
			// remove ignores null, so a cutter id missing from the replay map is harmless.
			remove(idMap.get(cr.id2()));

		}  else if (r.editMode() == EditMode.COLORING) {
			PaintTheme t = new PaintTheme(r.theme());
			if (obj == null) {
				// Coloring with no object recolors the background object instead.
				mBuilder.getBackgroundObject().setTheme(t);
			} else {
				obj.setTheme(t, r.point());
			}
		}  else if (r.editMode() == EditMode.BACKGROUND) {
			if (obj != null) {
				rebuildBackground(obj, r);
			}
		}  else if (r.editMode() == EditMode.TOBACK) {
			// as ObjectBuilder.pushSelectToBack: the photo background stays the bottom-most
			moveToBack(obj);
			// The photo goes to the second slot and pushes the object up one: [A,B,P,C] with C
			// becomes [A,C,B,P] and then [A,P,C,B]. If the photo is already in the first two
			// slots, nothing moves.
			moveToBack(getBuilder().getPhotoBackground());
		}  else if (r.editMode() == EditMode.SHADOW) {
			if (obj != null) {
				rebuildShadow(obj, r);
			}

		} else if (r.editMode() == EditMode.TRANSPARENCY) {
			if (obj != null) {
				rebuildTransparency(obj, r);
			}

		} else if (r.editMode() == EditMode.TEXT) {
			if (obj != null) {
				rebuildText(obj, r);
			}

		} else if (r.editMode() == EditMode.FILTER) {
			if (obj != null) {
				rebuildFilter(obj, r);
			}

		} else if (r.editMode() == EditMode.PHOTO_BACKGROUND) {
			if (obj != null) {
				rebuildPhotoBackground(obj, r);
			}

		}

	}

	public void buildCut(List<Integer> ids, List<PCMask> oldMasks,
			List<Integer> newIds, List<PCMask> newMasks, HashMap<Integer, PCObject> idMap) {
		int c = ids.size();

		for (int i = 0; i < c; ++i) {
			PCObject obj = idMap.get(ids.get(i));
			if (obj != null) {
				// Ids unknown to the replay map are skipped, so their masks are not applied.
				buildCut(obj, oldMasks.get(i), newIds.get(i), newMasks.get(i), idMap);
			}
		}

	}

	/**
	 * Returns with no change when the object or either mask is null.
	 */
	public void buildCut(PCObject obj, PCMask oldMask, int newId,
			PCMask newMask, HashMap<Integer, PCObject> idMap) {
		if (obj == null || oldMask == null || newMask == null) {
			return;
		}

		LayerObject newLayer = createTopLayer();
		// The cut-off part is a duplicate in a fresh top layer, above everything; each side then
		// gets its own copy of its mask.
		PCObject newObj = obj.dup(newLayer);

		newObj.setId(newId);
		obj.addMask(new PCMask(oldMask));
		newObj.addMask(new PCMask(newMask));

		// Registering the new id lets later records in the same replay find the piece.
		idMap.put(newId, newObj);
	}

	/**
	 * Unlike build, rewind looks ids up in the live map and reverses one record.
	 */
	public void rewind(PCRecord r) {
		PCObject obj = null;

		if (r.id() != -1) {
			obj = findObj(r.id());
		}

		if (r.editMode() == EditMode.ADD) {
			if (obj != null) {
				remove(obj);
			}
		}

		else if (r.editMode() == EditMode.MOVE
				|| r.editMode() == EditMode.SPIN
				|| r.editMode() == EditMode.ANCHOR
				|| r.editMode() == EditMode.ZOOM) {
			// Applying the inverse of the recorded matrix reverses the move, spin, anchor or zoom.
			Matrix inv = new Matrix();
			r.matrix().invert(inv);

			if (obj != null) {
				obj.transform(inv);
			} else {
				transform(inv);
			}
		} else if (r.editMode() == EditMode.DELETE ) {

		} else if (r.editMode() == EditMode.ATTACH ) {
			if (obj != null) {
				obj.popAttach();
			}
		} else if (r.editMode() == EditMode.TOBACK) {
			// The object was selected, so it was on top before it went to the back.
			if (obj != null) {
				moveToTop(obj);
			}
		} else if (r.editMode() == EditMode.CUT) {

		}  else if (r.editMode() == EditMode.COLORING) {

		}  else if (r.editMode() == EditMode.BACKGROUND) {
			if (obj != null) {
				rewindBackground(obj, r);
			}

		}  else if (r.editMode() == EditMode.SHADOW) {
			if (obj != null) {
				rewindShadow(obj, r);
			}

		} else if (r.editMode() == EditMode.TRANSPARENCY) {
			if (obj != null) {
				rewindTransparency(obj, r);
			}

		} else if (r.editMode() == EditMode.TEXT) {
			if (obj != null) {
				rewindText(obj, r);
			}

		} else if (r.editMode() == EditMode.FILTER) {
			if (obj != null) {
				rewindFilter(obj, r);
			}

		}
	}

	/**
	 * A previous resource id above zero is selected again. Otherwise a text object drops its
	 * background with -1 and gets its previous text theme back, and any other object gets the
	 * previous paint theme if the record has one.
	 */
	private void rewindBackground(PCObject obj, PCRecord r) {
		int resId = r.prevResId();
		PointF p = r.point();
		PaintTheme t = r.theme();

		if (resId > 0) {
			if (p != null) {
				obj.selectBackground(resId, p);
			} else {
				obj.selectBackground(resId);
			}
		} else {
			if (obj.isText() != null) {
				obj.selectBackground(-1);
				obj.isText().setTextTheme(r.textTheme());
			} else if (t != null) {
				if (p != null) {
					obj.setTheme(t, p);
				} else {
					obj.setTheme(t);
				}
			}
		}
	}

	private void rewindShadow(PCObject obj, PCRecord r) {
		int cutoff = r.prevShadow();
		PointF p = r.point();

		// A negative previous value is treated as no shadow.
		if (cutoff < 0) {
			cutoff = 0;
		}

		if (p != null) {
			obj.setShadow(cutoff, p);
		} else {
			obj.setShadow(cutoff);
		}
	}

	private void rewindTransparency(PCObject obj, PCRecord r) {
		int cutoff = r.prevTransparency();

		// A negative previous value is treated as fully opaque, 255.
		if (cutoff < 0) {
			cutoff = 255;
		}

		obj.setTransparency(cutoff);
	}


	private void rewindText(PCObject obj, PCRecord r) {
		TextObject text = obj.isText();
		if (text != null) {
			// update builds the box anew from the previous text, as the replay does.
			text.update(r.prevText(), r.prevTextTheme());
			text.selectBackground(r.prevResId());
		}
	}

	private void rewindFilter(PCObject obj, PCRecord r) {
		PhotoObject photo = obj.isPhoto();
		if (photo != null) {
			photo.setFilter(r.prevFilter());
		}
	}

	private void rebuildBackground(PCObject obj, PCRecord r) {
		int resId = r.resId();
		PointF p = r.point();

		// A negative resource id leaves the background unchanged.
		if (resId >= 0) {
			if (p != null) {
				obj.selectBackground(resId, p);
			} else {
				obj.selectBackground(resId);
			}
		} 
	}

	private void rebuildShadow(PCObject obj, PCRecord r) {
		int cutoff = r.shadow();
		PointF p = r.point();

		// Negative values clamp to 0, as in rewindShadow.
		if (cutoff < 0) {
			cutoff = 0;
		}

		if (p != null) {
			obj.setShadow(cutoff, p);
		} else {
			obj.setShadow(cutoff);
		}
	}

	private void rebuildTransparency(PCObject obj, PCRecord r) {
		int cutoff = r.transparency();

		if (cutoff < 0) {
			cutoff = 255;
		}

		// Transparency belongs to the object alone, whatever point the record holds.
		obj.setTransparency(cutoff);
	}

	private void rebuildText(PCObject obj, PCRecord r) {
		TextObject text = obj.isText();
		if (text != null) {
			text.update(r.text(), r.textTheme());
		}
	}

	private void rebuildFilter(PCObject obj, PCRecord r) {
		PhotoObject photo = obj.isPhoto();
		if (photo != null) {
			photo.setFilter(r.filter());
		}
	}

	/**
	 * The photo named by id2, if any, loses its background flag so that only one photo at a time
	 * is marked.
	 */
	private void rebuildPhotoBackground(PCObject obj, PCRecord r) {
		PhotoObject photo = obj.isPhoto();

		if (photo != null) {
			// Unsetting clears the builder's photo background, enables the default background again
			// and returns without looking at id2.
			if (r.isSetAsBackground() == false) {
				photo.setUsedAsBackground(false);
				getBuilder().setPhotoBackground(null);
				if (getBuilder().getBackgroundObject() != null) {
					getBuilder().getBackgroundObject().setDisabled(false);
				}
				return;
			}

			PCObject obj2 = null;
			if (r.id2() != -1) {
				obj2 = findObj(r.id2());
			}

			if (obj2 != null) {
				PhotoObject photo2 = obj2.isPhoto();

				if (photo2 != null) {
					photo2.setUsedAsBackground(false);
				}
			}

			photo.setUsedAsBackground(true);
			getBuilder().setPhotoBackground(photo);
			if (getBuilder().getBackgroundObject() != null) {
				// While a photo is the background, the default background object is disabled;
				// unsetting enables it again.
				getBuilder().getBackgroundObject().setDisabled(true);
			}
			// moveToBack places the photo second from the bottom, or leaves it if it is already in
			// the first two slots.
			moveToBack(photo);
		}
	}

	/**
	 * Counts levels in the map, which matches the queue's size while remove and clear keep both in
	 * step.
	 */
	public int getNumberOfLayers() {
		return mLayerMap.size();
	}

	
}
