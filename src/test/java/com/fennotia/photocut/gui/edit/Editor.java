package com.fennotia.photocut.gui.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;

import com.fennotia.photocut.MediaStoreStandIn;
import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.select.SelectPhotoActivity;
import com.fennotia.photocut.gui.util.ThumbnailRowLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Test helper: opens the editor as the app does (select screen, pick, menu cut) and plays the
 * host's part, showing the EditView's surface and waiting for the editor's background work.
 */
public class Editor {

    public final ActivityController<EditActivity> controller;
    public final EditActivity activity;

    private Editor(Intent intent) {
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mEditView != null && activity.mGallery != null && activity.mSelectedMask != null;
            }
        });
        SurfaceHolder holder = activity.mEditView.getHolder();
        activity.mEditView.surfaceCreated(holder);
        activity.mEditView.surfaceChanged(holder, 0, activity.mEditView.getWidth(), activity.mEditView.getHeight());
        idle();
    }

    /** Picks the first of the photos in folder on the select screen, then opens the editor by its menu. */
    public static Editor open(File photos, String extraName, Integer extra) {
        MediaStoreStandIn.register(photos);
        SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.thumnbail_images);
        ((ThumbnailRowLayout) list.getChildAt(0).findViewById(R.id.thumbnail_row_layout)).getImageView(0).performClick();
        shadowOf(select).clickMenuItem(R.id.cut_menu_item);
        Intent intent = shadowOf(select).getNextStartedActivity();
        if (extraName != null)
            intent.putExtra(extraName, extra);
        return new Editor(intent);
    }

    /** A quick tap on the canvas, as a finger gives it. */
    public void tap(float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        activity.mEditView.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mEditView.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger moves the bar to about value and lets go. */
    public static void slide(android.widget.SeekBar bar, int value) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) value / bar.getMax();
        long t = android.os.SystemClock.uptimeMillis();
        bar.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** Taps the middle of an object. */
    public void tapOn(PCObject object) {
        android.graphics.Rect r = object.getRegion().getBounds();
        tap(r.exactCenterX(), r.exactCenterY());
    }

    /** The object added last. */
    public PCObject top() {
        return activity.mEditView.getBuilder().getTopLayer().getChildren().get(0);
    }

    /** Taps item pos of a strip, gallery or list. */
    public void click(int id, int pos) {
        android.widget.AdapterView<?> view = (android.widget.AdapterView<?>) activity.findViewById(id);
        view.performItemClick(null, pos, view.getAdapter().getItemId(pos));
        idle();
    }

    /** Opens the mask lists from the mask preview and picks a mask of a category. */
    public void pickMask(int category, int mask) {
        activity.findViewById(R.id.control_mask_layout).performClick();
        click(R.id.category_listview, category);
        click(R.id.mask_listview, mask);
    }

    /** What the screen shows: the window, the canvas in the EditView's place, the controls over it. */
    public void shot(String file) throws Exception {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        decor.draw(c);
        for (int id : new int[]{R.id.edit_view, R.id.category_layout, R.id.masklist_layout, R.id.control_layout}) {
            android.view.View v = activity.findViewById(id);
            if (v.getWidth() == 0 || v.getHeight() == 0)
                continue;
            int[] at = new int[2];
            v.getLocationInWindow(at);
            android.graphics.Bitmap part = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            if (v == activity.mEditView)
                activity.mEditView.onDraw(new android.graphics.Canvas(part));
            else
                v.draw(new android.graphics.Canvas(part));
            c.drawBitmap(part, at[0], at[1], null);
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> cond) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
                if (cond.call())
                    return;
                Thread.sleep(20);
            }
            assertTrue("waited in vain", cond.call());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
