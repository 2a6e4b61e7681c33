/*
 * Exercises FilterAdapter filters on an 8x4 bitmap with a dark left half and a light right half.
 * Point filters are read at one pixel, and convolutions show only at the split between columns 3
 * and 4. Each test gets a fresh adapter and source from setUp, and filtered runs a filter with
 * create true and samples row 1.
 */
package com.fennotia.photocut.gui.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterAdapterTest {

    // list positions, as FilterAdapter shows them
    private static final int ORIGINAL = 0, GREYSCALE = 2, INVERT = 3, BLUR = 8, BRIGHTNESS_UP = 20,
            SHARPEN = 22, BOOST_RED = 42, BOOST_GREEN = 43, BOOST_BLUE = 44, COUNT = 45;

    private FilterAdapter mAdapter;
    private Bitmap mSrc;

    @Before
    public void setUp() {
        mAdapter = new FilterAdapter(Robolectric.buildActivity(Activity.class).get());
        // left half dark, right half light
        mSrc = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                mSrc.setPixel(x, y, x < 4 ? Color.rgb(100, 50, 20) : Color.rgb(200, 200, 200));
            }
        }
    }

    /**
     * Demands a new bitmap for each filtered position, so a filter that returned src unchanged
     * would fail here.
     */
    private int filtered(int position, int x) {
        Bitmap bm = mAdapter.getFilterBitmap(mSrc, position, true);
        assertNotSame(mSrc, bm);
        return bm.getPixel(x, 1);
    }

    @Test
    public void pointFiltersGiveExpectedChannels() {
        // Position 0 hands back the source object itself.
        assertSame(mSrc, mAdapter.getFilterBitmap(mSrc, ORIGINAL, true));
        assertEquals(Color.rgb(61, 61, 61), filtered(GREYSCALE, 0));
        // Inversion expects 255 minus each channel: 255-100=155, 255-50=205, 255-20=235.
        assertEquals(Color.rgb(155, 205, 235), filtered(INVERT, 0));
        // Brightness up expects 50 added per channel, so the light half goes from 200 to 250.
        assertEquals(Color.rgb(150, 100, 70), filtered(BRIGHTNESS_UP, 0));
        assertEquals(Color.rgb(250, 250, 250), filtered(BRIGHTNESS_UP, 7));
        // Each boost expects its own channel times 1.5 (red 100 to 150, green 50 to 75, blue 20 to
        // 30), with the other channels unchanged.
        assertEquals(Color.rgb(150, 50, 20), filtered(BOOST_RED, 0));
        assertEquals(Color.rgb(100, 75, 20), filtered(BOOST_GREEN, 0));
        assertEquals(Color.rgb(100, 50, 30), filtered(BOOST_BLUE, 0));
        assertEquals("boost blue", FilterAdapter.getCodeName(BOOST_BLUE));
        // src itself is untouched by create true
        assertEquals(Color.rgb(100, 50, 20), mSrc.getPixel(0, 1));
    }

    @Test
    public void convolutionsChangeEdgesOnly() {
        // Away from the split, pixels keep their colour, while columns 3 and 4 overshoot darker
        // and lighter than either half.
        assertEquals(Color.rgb(100, 50, 20), filtered(SHARPEN, 0));
        assertEquals(Color.rgb(200, 200, 200), filtered(SHARPEN, 7));
        assertTrue(Color.green(filtered(SHARPEN, 3)) < 50);
        assertTrue(Color.green(filtered(SHARPEN, 4)) > 200);
        assertEquals(Color.rgb(100, 50, 20), filtered(BLUR, 0));
        // Blur mixes column 3 with the light side, so its green lies strictly between 50 and 200.
        int blurred = Color.green(filtered(BLUR, 3));
        assertTrue(blurred > 50 && blurred < 200);
        assertEquals("gaussian blur", FilterAdapter.getCodeName(BLUR));
    }

    @Test
    public void createFalseWritesIntoSrc() {
        assertSame(mSrc, mAdapter.getFilterBitmap(mSrc, INVERT, false));
        assertEquals(Color.rgb(155, 205, 235), mSrc.getPixel(0, 0));
    }

    @Test
    public void outOfRangePositionLeavesSrc() {
        // COUNT is one past the last position, so it and -1 both return src with an empty code
        // name.
        assertEquals(COUNT, mAdapter.getCount());
        assertSame(mSrc, mAdapter.getFilterBitmap(mSrc, COUNT, true));
        assertSame(mSrc, mAdapter.getFilterBitmap(mSrc, -1, true));
        assertEquals("", FilterAdapter.getCodeName(COUNT));
    }
}
