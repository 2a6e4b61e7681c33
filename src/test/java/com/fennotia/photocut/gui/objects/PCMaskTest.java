/*
 * Checks two PCMask behaviours that cuts and patterns rest on: extending a line out to the layer's
 * frame, and drawing background tiles only outside a reverse mask's path.
 */
package com.fennotia.photocut.gui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The masks that cuts and patterns rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PCMaskTest {

    @Test
    public void lineThroughFrameCornerKeepsTwoEnds() {
        // a 45 degree line through the layer's top left corner meets the frame in its corner
        PointF p1 = new PointF(), p2 = new PointF();
        // The points lie on the diagonal, so both ends must land on frame corners, (-2048,-2048)
        // and (2048,2048), and must stay distinct.
        new PCMask().extendToBoundary(new PointF(100, 100), new PointF(300, 300), p1, p2);
        assertNotEquals(p1, p2);
        assertEquals(new PointF(-2048, -2048), p1);
        assertEquals(new PointF(2048, 2048), p2);
    }

    @Test
    public void reverseMaskShowsPatternOutsideItsPath() {
        PCMask mask = new PCMask();
        // In a 40x40 output, the rect from 10 to 30 puts (2,2) outside the path and (20,20) inside
        // it.
        mask.buildPath(new RectF(10, 10, 30, 30), Path.Direction.CCW);
        Bitmap tile = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.RED);
        // All four tiles are the same red bitmap, so the colour drawn does not depend on which
        // tile lands where.
        mask.setBackgroundBitmaps(new Bitmap[]{tile, tile, tile, tile});
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        mask.draw(RuntimeEnvironment.getApplication(), new Canvas(out), new Paint());
        assertEquals(Color.RED, out.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, out.getPixel(20, 20));
        // Inverse even-odd fill is what paints outside the rect and leaves its interior
        // transparent.
        assertEquals(Path.FillType.INVERSE_EVEN_ODD, mask.getPath().getFillType());
    }
}
