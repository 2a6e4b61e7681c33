/*
 * Shows a square edit frame around a tapped point on the layer; setSelectLocation sizes and places
 * it, and the handle drawing puts a cross on handle 1, an anchor on handle 4 and nothing special
 * on handles 2 and 3.
 */
package com.fennotia.photocut.gui.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class EditRectObject extends PCObject {

    private static final float EDIT_RECT_SIZE_RATIO = 0.30f;

    PointF mSelectLocation;

    private boolean mPhotoBackground = false;

    public EditRectObject(PCObject parent) {
        super(parent);
    }

    @Override
    public EditRectObject isEditRect() {
        return this;
    }

    @Override
    public ObjType type() {
        return ObjType.EDITRECT;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        drawEditRect(canvas, paint, getEditRect());
    }

    /**
     * The preview rectangle is ignored; both overloads draw only the edit frame.
     */
    @Override
    public void draw(Canvas canvas, Paint paint, Rect preview) {
        drawEditRect(canvas, paint, getEditRect());
    }

    public void setSelectLocation(PointF p) {
        mSelectLocation = p;

        // The half-size is 15% of the smaller layer side, so on a 1000×800 layer the frame is 240
        // pixels wide, centred on p.
        float size = getLayerWidth() > getLayerHeight() ? getLayerHeight() : getLayerWidth();
        size = size * 0.15f;

        RectF rect = new RectF(p.x - size, p.y - size, p.x + size, p.y + size);
        setEditRect(rect);
    }

    public void setPhotoBackground(boolean is) {
        mPhotoBackground = is;
    }

    @Override
    protected void drawEditRectCircle(int i, float centerX, float centerY, float r, Canvas canvas, Paint paint) {
        if (i == 1) {
            drawEditRectCross(centerX, centerY, r, canvas, paint);
        }
        else if (i == 2) {
            drawEditRectNothing(centerX, centerY, r, canvas, paint, i);
        }
        else if (i == 3) {
            drawEditRectNothing(centerX, centerY, r, canvas, paint, i);
        }
        else if (i == 4) {
            drawEditRectAnchor(centerX, centerY, r, canvas, paint);
        }
    }
}
