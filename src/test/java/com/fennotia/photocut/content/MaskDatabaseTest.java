/*
 * Checks the mask rows that PhotoCutProvider serves from its database. It covers which rows each
 * category query returns in priority order, and that every row parses into a MaskType with a
 * usable path, flags and thumbnail. It also covers the background loader's done flag, and that the
 * table can be emptied and brought back through REBUILD_MASKS_URI. All queries go through the
 * application's ContentResolver, so the provider opens mask.db itself, and a test that edits the
 * file directly queries first.
 */
package com.fennotia.photocut.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.fennotia.photocut.gui.util.MaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaskDatabaseTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Collects the row id of each remaining row in cursor order through MaskDbAccess.getRowId,
     * then closes the cursor, so callers pass a fresh cursor and must not touch it afterwards.
     */
    private List<Integer> ids(Cursor c) {
        List<Integer> ids = new ArrayList<Integer>();
        while (c.moveToNext()) {
            ids.add(MaskDbAccess.getRowId(c));
        }
        c.close();
        return ids;
    }

    @Test
    public void categoriesAndTheirMasks() {
        // The selection argument names the category, and the ids of the two categories' masks do
        // not overlap: six basic masks plus three shapes masks make up the nine rows that
        // everyRowBuildsAMask counts.
        assertEquals(List.of(1, 2), ids(mResolver.query(PhotoCutProvider.MASK_CATEGORIES_URI,
                new String[]{"_id"}, null, null, "priority")));
        assertEquals(List.of(1, 3, 4, 5, 6, 7), ids(mResolver.query(PhotoCutProvider.MASKS_OF_CATEGORY_URI,
                new String[]{"_id"}, null, new String[]{"basic"}, "priority")));
        assertEquals(List.of(2, 8, 9), ids(mResolver.query(PhotoCutProvider.MASKS_OF_CATEGORY_URI,
                new String[]{"_id"}, null, new String[]{"shapes"}, "priority")));
    }

    @Test
    public void everyRowBuildsAMask() {
        Cursor c = mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, "priority");
        int rows = 0;
        while (c.moveToNext()) {
            // Builds the mask from the cursor's current row; its path must exist, be wider than
            // one unit and end no further right than ORIG_SIZE.
            MaskType mask = new MaskType(c);
            assertNotNull(mask.getName(), mask.getPath());
            RectF bounds = new RectF();
            mask.getPath().computeBounds(bounds, true);
            assertTrue(mask.getName(), bounds.width() > 1 && bounds.right <= MaskType.ORIG_SIZE);
            // Only the mask named line may report open and only the one named free may report
            // free; every other row must report false for both.
            assertEquals(mask.getName().equals("line"), mask.isOpen());
            assertEquals(mask.getName().equals("free"), mask.isFree());
            rows++;
        }
        c.close();
        assertEquals(9, rows);
    }

    /** Whether the thumbnail shows its outline in the 3x3 pixels around x, y. */
    private static boolean drawn(Bitmap thumbnail, int x, int y) {
        // Checks offsets -1 to 1 in both directions, so x and y must lie at least one pixel inside
        // the bitmap; any pixel with non-zero alpha counts as drawn.
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++)
                if (Color.alpha(thumbnail.getPixel(x + i, y + j)) > 0)
                    return true;
        return false;
    }

    /**
     * NATIVE graphics mode makes Robolectric render real pixels, which getPixel on the thumbnail
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closedMasksShowTheirLastSide() {
        // Only the square and triangle rows are checked; the other masks pass through the loop
        // untested.
        Cursor c = mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, "priority");
        while (c.moveToNext()) {
            MaskType mask = new MaskType(c);
            // the side from the last point back to the first, in the 30x30 thumbnail
            if (mask.getName().equals("square"))
                assertTrue(drawn(mask.getBitmap(), 3, 15));
            else if (mask.getName().equals("triangle"))
                assertTrue(drawn(mask.getBitmap(), 9, 15));
        }
        c.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maskWithUnreadablePointsStillGetsThumbnail() {
        Cursor c = mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, "priority");
        c.moveToFirst();
        // Copies the first real row as strings into a MatrixCursor, so every column the MaskType
        // constructor reads is present before the category and points are overridden.
        MatrixCursor broken = new MatrixCursor(c.getColumnNames());
        Object[] row = new Object[c.getColumnCount()];
        for (int i = 0; i < row.length; i++)
            row[i] = c.getString(i);
        c.close();
        row[broken.getColumnIndex(MaskDbAccess.COLUMN_CATEGORY)] = "basic";
        // the first point needs two numbers
        row[broken.getColumnIndex(MaskDbAccess.COLUMN_POINTS)] = "1 2 3;";
        broken.addRow(row);
        broken.moveToFirst();
        MaskType mask = new MaskType(broken);
        // Points that cannot be parsed leave the path null, yet a thumbnail is still made.
        assertEquals(null, mask.getPath());
        assertNotNull(mask.getBitmap());
    }

    @Test
    public void forcedReloadIsNotDoneUntilItLoads() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // Starts a forced load of all masks, then polls every 10 ms, at most 500 times (about 5
        // s), until the load reports done.
        MaskType.loadAllMasks(mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, "priority"), true, handler);
        for (int i = 0; i < 500 && !MaskType.isLoadDone(); i++)
            Thread.sleep(10);
        assertTrue(MaskType.isLoadDone());
        // a reload from a table that has no rows yet
        MaskType.loadAllMasks(new MatrixCursor(new String[]{MaskDbAccess.COLUMN_ROWID}), true, handler);
        // Right after a forced reload is started, isLoadDone must already be false, although the
        // first load had left it true.
        assertFalse(MaskType.isLoadDone());
    }

    @Test
    public void rebuildBringsRowsBack() {
        // The first query makes the provider create mask.db and its rows are discarded;
        // OPEN_READWRITE without CREATE_IF_NECESSARY would fail on a missing file.
        ids(mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, null));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("mask.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Empties the mask table directly, so the next provider query finds no row.
        db.execSQL("DELETE FROM mask");
        db.close();
        assertFalse(mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, null).moveToFirst());
        Cursor c = mResolver.query(PhotoCutProvider.REBUILD_MASKS_URI, null, null, null, null);
        // The rebuild URI returns no cursor; its effect shows only in the nine rows that the
        // following query finds.
        assertEquals(null, c);
        assertEquals(9, ids(mResolver.query(PhotoCutProvider.MASKS_URI, null, null, null, null)).size());
    }
}
