/*
 * Draws a rectangle object: after the base drawing, when its boundary is a plain rectangle, it
 * outlines it in green under the saved transform and writes the object's id at its centre.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class RectObject extends PCObject {

    public RectObject(PCObject parent) {
        super(parent);
    }
    
    /**
     * Builds the boundary and matrix anew from this object's, so the duplicate can move on its
     * own; the shadow is passed over as it is.
     */
    @Override
    public PCObject dup(PCObject parent) {
        RectObject newObj = new RectObject(parent);
        Boundary b = new Boundary(getBoundary());
        newObj.setBoundary(b);
        newObj.setMatrix(new Matrix(getMatrix()));
        newObj.setShadow(getShadow());
        return newObj;
    }


    
    @Override
    public RectObject isRect() {
        return this;
    }
    
    @Override
    public ObjType type() {
        return ObjType.RECT;
    }
    
    @Override
    public void draw(Canvas c, Paint paint) {
        super.draw(c, paint);
        Boundary b = getBoundary();
        if (b != null) {
            RectF r = b.isRect();
            if (r != null) {
                savePaint(paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF00FF00);
                Matrix m = saveTransform(null);
                c.setMatrix(m);
                c.drawRect(r, paint);
                String txt = Integer.valueOf(id()).toString();
                c.drawText(txt, (r.left + r.right)/2, (r.top + r.bottom)/2, paint);
                // Setting null leaves the canvas with an identity matrix, not the matrix it had
                // before.
                c.setMatrix(null);
                restorePaint(paint);
            }
        }
    }
}
