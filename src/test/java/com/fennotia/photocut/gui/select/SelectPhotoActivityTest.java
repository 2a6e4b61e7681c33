/*
 * Robolectric tests for SelectPhotoActivity, run against a MediaStoreStandIn registered over a
 * fresh temporary folder, so each test starts from the same four photos. Setup drives the activity
 * through its start lifecycle. The tests then tap thumbnails in the first list row, press the
 * gallery arrows, fire menu items and feed back camera results. They check the thumbnail list, the
 * picked-photo Gallery, the provider's selected-photos rows, and the intents and toasts that
 * follow. Work posted to the main looper runs only when the tests idle it, so the arrow and camera
 * tests idle before they assert.
 */
package com.fennotia.photocut.gui.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ListView;

import com.fennotia.photocut.MediaStoreStandIn;
import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoCutProvider;
import com.fennotia.photocut.gui.util.ThumbnailRowLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotoActivityTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private MediaStoreStandIn mStore;
    private ActivityController<SelectPhotoActivity> mController;
    private SelectPhotoActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // A new folder from the rule per test keeps photos taken by one test out of the next
        // test's count.
        mStore = MediaStoreStandIn.register(MediaStoreStandIn.photoFolder(mTemp.newFolder(), 4));
        mController = Robolectric.buildActivity(SelectPhotoActivity.class).setup();
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(R.id.thumnbail_images);
    }

    private ThumbnailRowLayout row(int i) {
        // Each list child holds one row of thumbnails; index i counts laid-out children, not
        // photos.
        return (ThumbnailRowLayout) mList.getChildAt(i).findViewById(R.id.thumbnail_row_layout);
    }

    /** The cursor behind a photo manager of the screen. */
    private Cursor cursorOf(String manager) {
        // Reads private fields by name, so this breaks if the activity's manager field or the
        // manager's mCursor field is renamed.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, manager), "mCursor");
    }

    private int selectedRows() {
        Cursor c = mActivity.getContentResolver().query(PhotoCutProvider.SELECTED_PHOTOS_URI, null, null, null, null);
        // A null cursor from the provider is counted as zero selected rows.
        return c == null ? 0 : c.getCount();
    }

    @Test
    public void listsPhotosInRows() {
        // All four photos fit in one adapter row, which shows four image views.
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals(4, row(0).getChildCount());
    }

    @Test
    public void tapPicksAndUnpicks() {
        row(0).getImageView(2).performClick();
        // Lays the list out again at its present size before the second click on row(0).
        mList.layout(0, 0, mList.getWidth(), mList.getHeight());
        Gallery gallery = (Gallery) mActivity.findViewById(R.id.gallery_view);
        assertEquals(1, gallery.getAdapter().getCount());
        // The third thumbnail in the row is picked, and the strip reports its item id as 3.
        assertEquals(3L, gallery.getAdapter().getItemId(0));
        assertEquals(1, selectedRows());
        // Tapping the same thumbnail again unpicks it from both the strip and the provider.
        row(0).getImageView(2).performClick();
        assertEquals(0, gallery.getAdapter().getCount());
        assertEquals(0, selectedRows());
    }

    @Test
    public void arrowsStepThroughPicks() {
        row(0).getImageView(0).performClick();
        row(0).getImageView(3).performClick();
        Gallery gallery = (Gallery) mActivity.findViewById(R.id.gallery_view);
        mActivity.findViewById(R.id.arrow_right_image_view).performClick();
        // The selection change is posted, so the looper must run before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.getSelectedItemPosition());
        mActivity.findViewById(R.id.arrow_right_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With two picks at positions 0 and 1, a further right step stays on the last pick instead
        // of wrapping.
        assertEquals(1, gallery.getSelectedItemPosition());
        mActivity.findViewById(R.id.arrow_left_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gallery.getSelectedItemPosition());
    }

    @Test
    public void cameraPhotoJoinsList() throws Exception {
        // The cursors are captured before the refresh so the test can check afterwards that they
        // were closed.
        Cursor rows = cursorOf("mThumbnailManager"), strip = cursorOf("mGalleryManager");
        shadowOf(mActivity).clickMenuItem(R.id.start_camera_menu_item);
        Intent capture = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 8×8 white JPEG to the capture's output Uri, as a camera app would, before the
        // result is delivered.
        OutputStream stream = mActivity.getContentResolver().openOutputStream(out);
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream);
        stream.close();
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, mStore.count());
        // Five photos need two rows, since one row holds four.
        assertEquals(2, mList.getAdapter().getCount());
        // the refresh let go of the cursors it replaced
        assertTrue(rows.isClosed());
        assertTrue(strip.isClosed());
    }

    @Test
    public void closedScreenStopsWatchingMediaStore() {
        // Runs the full teardown so the activity's unregistering of its content observer has
        // happened.
        mController.pause().stop().destroy();
        assertTrue(shadowOf(mActivity.getContentResolver())
                .getContentObservers(PhotoCutProvider.MEDIA_STORE_PHOTOS_URI).isEmpty());
    }

    @Test
    public void cancelledCaptureSaysSo() {
        shadowOf(mActivity).clickMenuItem(R.id.start_camera_menu_item);
        Intent capture = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture reports itself through a toast.
        assertEquals("Picture was not taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutStartsEditor() {
        shadowOf(mActivity).clickMenuItem(R.id.cut_menu_item);
        // The editor is started by its action string, not by an explicit class.
        assertEquals("com.fennotia.photocut.gui.edit.EditActivity",
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }
}
