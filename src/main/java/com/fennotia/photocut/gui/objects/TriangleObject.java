/*
 * A path shape that reports itself as a triangle and builds its outline by passing exactly three
 * points, in the order given, to PathObject's buildPath.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class TriangleObject extends PathObject {

    public TriangleObject(PCObject parent) {
        super(parent);
    }

    @Override
    public TriangleObject isTriangle() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.TRIANGLE;
    }

    public void setPoints(PointF pa, PointF pb, PointF pc) {
        List<PointF> plist = new ArrayList<>();
        plist.add(pa);
        plist.add(pb);
        plist.add(pc);
        buildPath(plist);
    }
}
