/*
 * Drives EditActivity through Robolectric, opening it from the select screen with the Editor
 * helper over a fresh folder of three photos. The tests check what the first screen shows and how
 * the free and pro builds differ in ads, tracking and command count. They also check how theme,
 * shadow and transparency controls act on the selection, how the text screen is reopened, how the
 * no-ads purchase ends, and how uncaught exceptions are logged and passed on. Ads, tracking and
 * billing are observed through toasts, log tags, dialogs and reflection into the activity.
 */
package com.fennotia.photocut.gui.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingService;
import com.fennotia.photocut.MediaStoreStandIn;
import com.fennotia.photocut.R;
import com.fennotia.photocut.content.PhotoCutProvider;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.text.TextInputActivity;
import com.fennotia.photocut.gui.util.PaintTheme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Opens the editor on a new temporary folder of three photos; when extraName is non-null, the
     * extra is added to the editor's intent before it starts.
     */
    private Editor open(String extraName, Integer extra) throws Exception {
        return Editor.open(MediaStoreStandIn.photoFolder(mTemp.newFolder(), 3), extraName, extra);
    }

    /**
     * Counts log entries tagged EasyTracker, so any tracking call shows as a non-zero count.
     */
    private int trackerHits() {
        return ShadowLog.getLogsForTag("EasyTracker").size();
    }

    @Test
    public void cutOpensEditorWithFirstPickedPhoto() throws Exception {
        EditActivity act = open(null, null).activity;
        // With both mask categories present the editor has already selected mask 2 and shows its
        // preview, unlike oneMaskCategoryLeavesPickToUser.
        assertEquals(2, ((ListView) act.findViewById(R.id.category_listview)).getAdapter().getCount());
        assertNotNull(((ImageView) act.findViewById(R.id.control_mask_view)).getDrawable());
        assertEquals(Integer.valueOf(2), act.mSelectedMask);
        // The top layer holds the photo picked on the select screen as a bitmap object.
        assertEquals(PCObject.ObjType.BITMAP, act.mEditView.getBuilder().getTopLayer().getChildObjType());
    }

    @Test
    public void oneMaskCategoryLeavesPickToUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Querying once makes the provider create mask.db, which OPEN_READWRITE alone would not.
        context.getContentResolver().query(PhotoCutProvider.MASKS_URI, null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mask.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Removing every shapes mask leaves one category; the editor then selects no mask, and the
        // user's pick adds a path shape.
        db.delete("mask", "category = ?", new String[]{"shapes"});
        db.close();
        Editor editor = open(null, null);
        assertEquals(1, ((ListView) editor.activity.findViewById(R.id.category_listview)).getAdapter().getCount());
        assertNull(editor.activity.mSelectedMask);
        editor.pickMask(0, 1);
        assertEquals(PCObject.ObjType.PATH, editor.top().type());
    }

    @Test
    public void freeVersionShowsAdAndSendsEvents() throws Exception {
        Editor editor = open(null, null);
        assertEquals(View.VISIBLE, editor.activity.findViewById(R.id.adView).getVisibility());
        // The ad request in the test environment fails with no fill, and the free build reports
        // that failure in a toast.
        assertEquals("onAdFailedToLoad(No fill)", ShadowToast.getTextOfLatestToast());
        editor.pickMask(0, 1);
        assertTrue(trackerHits() > 0);
    }

    @Test
    public void proVersionHidesAdAndSendsNothing() throws Exception {
        // free_version set to 0 makes the editor act as the pro build: ad view gone, no tracker
        // logs, and four main commands instead of the free build's five.
        Editor editor = open("free_version", 0);
        assertEquals(View.GONE, editor.activity.findViewById(R.id.adView).getVisibility());
        editor.pickMask(0, 1);
        assertEquals(0, trackerHits());
        assertEquals(4, editor.activity.getCommandGallery().getAdapter().getCount());
    }

    @Test
    public void themePanelColoursShapeAndCanvas() throws Exception {
        Editor editor = open(null, null);
        editor.pickMask(0, 1);
        PCObject square = editor.top();
        editor.tapOn(square);
        assertSame(square, editor.activity.getSelected());
        // Path strip item 2 opens the theme gallery, and gallery position n applies PaintTheme n +
        // 1, so position 4 gives theme 5 and position 6 below gives theme 7.
        editor.click(R.id.path_object_command_gallery, 2);
        editor.click(R.id.navigator_theme_gallery, 4);
        assertEquals(PaintTheme.getTheme(editor.activity, 5).color(), square.getTheme().color());
        // A tap two pixels in from the bottom-left corner hits empty canvas and selects the
        // scene's edit rectangle, whose strip item 1 opens the themes for the background colour.
        editor.tap(2, editor.activity.mEditView.getHeight() - 2);
        assertNotNull(editor.activity.getSelected().isEditRect());
        editor.click(R.id.background_object_command_gallery, 1);
        editor.click(R.id.navigator_theme_gallery, 6);
        assertEquals(PaintTheme.getTheme(editor.activity, 7).color(),
                editor.activity.mEditView.getBuilder().getBackgroundColor());
    }

    @Test
    public void shadowAndTransparencyBars() throws Exception {
        Editor editor = open(null, null);
        EditActivity act = editor.activity;
        PCObject photo = editor.top();
        editor.pickMask(0, 1);
        editor.tapOn(editor.top());
        SeekBar shadow = (SeekBar) act.findViewById(R.id.shadow_seekbar);
        SeekBar alpha = (SeekBar) act.findViewById(R.id.transparency_seekbar);
        // Path strip item 1 opens the shadow bar, which starts at 4; item 3 below opens the
        // transparency bar, which starts at 255.
        editor.click(R.id.path_object_command_gallery, 1);
        assertEquals(4, shadow.getProgress());
        // slide turns the value into a touch position, so the result is only near 20; the test
        // asks that it passed 10 and that the activity's shadow equals the bar.
        Editor.slide(shadow, 20);
        assertTrue(shadow.getProgress() > 10);
        assertEquals(shadow.getProgress(), act.getShadow());
        editor.click(R.id.path_object_command_gallery, 3);
        assertEquals(255, alpha.getProgress());
        Editor.slide(alpha, 100);
        assertTrue(alpha.getProgress() < 200);
        assertEquals(alpha.getProgress(), act.getTransparency());
        // a new selection only moves the bars
        editor.tapOn(photo);
        // The photo was never restyled, so the bars and the activity's shadow show its values 4
        // and 255.
        assertEquals(4, shadow.getProgress());
        assertEquals(4, act.getShadow());
        assertEquals(255, alpha.getProgress());
    }

    @Test
    public void textStripEditReopensTextScreen() throws Exception {
        Editor editor = open(null, null);
        EditActivity act = editor.activity;
        // Main strip item 2 starts TextInputActivity for a result.
        editor.click(R.id.main_command_gallery, 2);
        Intent text = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(TextInputActivity.class.getName(), text.getComponent().getClassName());
        // Five ints sent back as the text theme; the test needs only that they come back
        // unchanged.
        int[] theme = {0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 1, 0};
        shadowOf(act).receiveResult(text, Activity.RESULT_OK,
                new Intent().putExtra("text", new String[]{"Hello"}).putExtra("theme", theme));
        Editor.idle();
        PCObject added = editor.top();
        assertNotNull(added.isText());
        editor.tapOn(added);
        // Text strip item 0 on the selected text reopens the text screen with that object's text
        // and theme as extras.
        editor.click(R.id.text_object_command_gallery, 0);
        Intent again = shadowOf(act).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"Hello"}, again.getStringArrayExtra("text"));
        assertArrayEquals(theme, again.getIntArrayExtra("theme"));
    }

    @Test
    public void noAdsRefusedKeepsAd() throws Exception {
        Editor editor = open(null, null);
        // Item 4 of the free build's five main commands starts the no-ads purchase, which the
        // default store refuses, so a dialog explains and both ad and command stay.
        assertEquals(5, editor.activity.getCommandGallery().getAdapter().getCount());
        editor.click(R.id.main_command_gallery, 4);
        assertEquals("The purchase was not paid.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, editor.activity.findViewById(R.id.adView).getVisibility());
        assertEquals(5, editor.activity.getCommandGallery().getAdapter().getCount());
    }

    /** The test's own store, where the no-ads item is sold and then owned. */
    static class PaidStore extends InAppBillingService {
        /**
         * Set once a buy intent has been asked for; until then getPurchases returns only what the
         * base store returns.
         */
        boolean mPaid;

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Starts from the base store's bundle and, once paid, replaces its owned-item list
            // with just no_ads.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            if (mPaid)
                owned.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(Arrays.asList("no_ads")));
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Answers OK with an empty immutable PendingIntent as the buy intent and marks the
            // item paid, so the next getPurchases call reports it owned.
            Bundle buy = new Bundle();
            buy.putInt(RESPONSE_CODE, RESULT_OK);
            buy.putParcelable(BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            mPaid = true;
            return buy;
        }
    }

    @Test
    public void noAdsPaidRemovesAdAndCommand() throws Exception {
        Editor editor = open(null, null);
        EditActivity act = editor.activity;
        // Swaps the billing helper's service for PaidStore by reflection before the purchase
        // starts, so both the buy and the later purchase check reach it.
        BillingHelper billing = ReflectionHelpers.getField(act, "mBilling");
        ReflectionHelpers.setField(billing, "mService", new PaidStore());
        editor.click(R.id.main_command_gallery, 4);
        // Hands a successful purchase result straight to onActivityResult with request code 4746,
        // as the store screen's return would, then idles so the ad and command list can update.
        ReflectionHelpers.callInstanceMethod(act, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 4746),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        Editor.idle();
        assertEquals(View.GONE, act.findViewById(R.id.adView).getVisibility());
        assertEquals(4, act.getCommandGallery().getAdapter().getCount());
    }

    @Test
    public void filterEndsWithProgressHidden() throws Exception {
        Editor editor = open(null, null);
        EditActivity act = editor.activity;
        // Adds an 80 by 60 photo of one colour and selects it, so the photo strip and filter
        // gallery act on it.
        File photo = MediaStoreStandIn.writePhoto(new File(mTemp.getRoot(), "added.jpg"), 80, 60, 0xFF336699);
        act.setPhotoPath(photo.getPath());
        editor.tapOn(editor.top());
        assertNotNull(act.getSelected().isPhoto());
        editor.click(R.id.photo_object_command_gallery, 0);
        editor.click(R.id.navigator_filter_gallery, 3);
        // The filter runs off the main thread; the wait ends only once the view is enabled again
        // and the progress layout is gone.
        Editor.waitFor(() -> act.isViewEnabled() && act.mProgressLayout.getVisibility() == View.GONE);
        assertEquals(3, act.getSelected().isPhoto().getFilter());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOnOnce() throws Exception {
        // Keeps the handler in place before the test so that finally can restore it, whatever the
        // assertions do.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final ArrayList<Throwable> seen = new ArrayList<>();
        // Installs a recording handler, which the editor's handler must pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            // The first editor is fully destroyed before the second opens; boom must still be
            // logged just once under UnCaughtException and reach the recording handler just once.
            open(null, null).controller.pause().stop().destroy();
            open(null, null);
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(Arrays.asList(boom), seen);
            assertEquals(1, ShadowLog.getLogsForTag("UnCaughtException").size());
            assertSame(boom, ShadowLog.getLogsForTag("UnCaughtException").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
