package com.fennotia.photocut.gui.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fennotia.photocut.MediaStoreStandIn;
import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.select.SelectPhotoActivity;
import com.fennotia.photocut.gui.util.ThumbnailRowLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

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
                return activity.mEditView != null && activity.mGallery != null
                        && (activity.mSelectedMask != null || activity.mCategories.size() == 1
                                || ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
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
        long t = SystemClock.uptimeMillis();
        activity.mEditView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mEditView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger moves the bar to about value and lets go. */
    public static void slide(SeekBar bar, int value) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) value / bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** Where corner c (0 top left, 1 top right, 2 bottom left, 3 bottom right) of an object's handles is. */
    public static PointF handle(PCObject object, int c) {
        RectF r = object.getEditRect();
        float[] p = {c % 2 == 0 ? r.left : r.right, c < 2 ? r.top : r.bottom};
        if (object.getMatrix() != null)
            object.getMatrix().mapPoints(p);
        // the handles of a small rectangle stand further out, along its diagonal
        PCObject.editCircleType corner = new PCObject.editCircleType[]{PCObject.editCircleType.TOP_LEFT,
                PCObject.editCircleType.TOP_RIGHT, PCObject.editCircleType.BOTTOM_LEFT,
                PCObject.editCircleType.BOTTOM_RIGHT}[c];
        for (int d = 0; d < 120; d += 2) {
            PointF at = new PointF(p[0] + (c % 2 == 0 ? -d : d), p[1] + (c < 2 ? -d : d));
            if (object.isAtEditCircle(at) == corner)
                return at;
        }
        return new PointF(p[0], p[1]);
    }

    /** A finger drags through points given as x, y pairs; waits until the editor has handled it. */
    public void drag(float... xy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        EditView view = activity.mEditView;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        int n = 0;
        for (int k = 2; k < xy.length; k += 2) {
            for (int i = 1; i <= 5; i++) {
                view.onTouchEvent(MotionEvent.obtain(t, t + 100 * ++n, MotionEvent.ACTION_MOVE,
                        xy[k - 2] + (xy[k] - xy[k - 2]) * i / 5, xy[k - 1] + (xy[k + 1] - xy[k - 1]) * i / 5, 0));
                Thread.sleep(60);
            }
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 100 * (n + 1), MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        final java.util.List<?> events = ReflectionHelpers.getField(view, "mEvents");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (events) {
                    return events.isEmpty();
                }
            }
        });
        Thread.sleep(100);
        synchronized (view.getBuilder()) {
            idle();
        }
    }

    /** What the canvas shows. */
    public Bitmap scene() {
        Bitmap bm = Bitmap.createBitmap(activity.mEditView.getWidth(),
                activity.mEditView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.mEditView.onDraw(new Canvas(bm));
        return bm;
    }

    /** The colour the canvas shows at x, y. */
    public int pixel(float x, float y) {
        return scene().getPixel((int) x, (int) y);
    }

    /** Taps the middle of an object. */
    public void tapOn(PCObject object) {
        Rect r = object.getRegion().getBounds();
        tap(r.exactCenterX(), r.exactCenterY());
    }

    /** The object added last. */
    public PCObject top() {
        return activity.mEditView.getBuilder().getTopLayer().getChildren().get(0);
    }

    /** Taps item pos of a strip, gallery or list. */
    public void click(int id, int pos) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        view.performItemClick(null, pos, view.getAdapter().getItemId(pos));
        idle();
    }

    /** Opens the mask lists from the mask preview and picks a mask of a category. */
    public void pickMask(int category, int mask) {
        activity.findViewById(R.id.control_mask_layout).performClick();
        click(R.id.category_listview, category);
        click(R.id.mask_listview, mask);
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
