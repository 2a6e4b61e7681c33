/*
 * A Path used as a hit-test shape, with a Region cached from it and clipped to plus or minus 2048.
 * getRegion builds the region lazily and keeps it until buildRegion or notifyChanged clears it.
 * After editing the path, callers must call one of those, or contains keeps testing the old shape.
 * An empty path gives a null region, and contains is then false.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public class Boundary extends Path {
    private Region mRegion;

    public Boundary() {
        super();
    }

    public Boundary(Boundary src) {
        super(src);
    }

    public Boundary(Path src) {
        super(src);
    }

    public Boundary(RectF r) {
        addRect(r, Direction.CW);
    }

    /**
     * Returns the rectangle when the path is exactly one rect, otherwise null.
     */
    public RectF isRect() {
        RectF r = new RectF();
        if (!isRect(r)) {
            r = null;
        }
        return r;
    }

    public void buildRegion() {
        mRegion = null;
        getRegion();
    }

    public Region getRegion() {
        if (mRegion != null) {
            return mRegion;
        }
        if (isEmpty()) {
            return null;
        }
        mRegion = new Region();
        // Any part of the path beyond plus or minus 2048 is left out of the region.
        Region clip = new Region(-2048, -2048, 2048, 2048);
        mRegion.setPath(this, clip);
        return mRegion;
    }

    public boolean contains(float x, float y) {
        Region r = getRegion();
        // A cheap 1x1 reject runs before the exact test; coordinates are cut toward zero, so (3.7,
        // -0.5) tests pixel (3, 0).
        if (r != null && !r.quickReject((int) x, (int) y,
                (int) x + 1, (int) y + 1)) {
            return r.contains((int) x, (int) y);
        }
        return false;
    }

    public void notifyChanged() {
        mRegion = null;
    }
}
