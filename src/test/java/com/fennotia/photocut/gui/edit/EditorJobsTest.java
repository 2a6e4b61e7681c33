/*
 * Drives the editor as a user would, through the Editor helper: adding masks, photos and text,
 * then selecting, moving, cutting, deleting, restyling and filtering objects. It also undoes each
 * of these steps, saves and shares JPEGs and applies preferences. Each test starts from reset
 * preferences and a new folder of three photos, then calls open, which fills mEditor, mAct and
 * mBuilder, so the helpers below need open first. Results are read back from the builder's layers,
 * the canvas's pixels, toasts, dialogs and started intents, with colour checks that allow small
 * per-channel differences.
 */
package com.fennotia.photocut.gui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fennotia.photocut.MediaStoreStandIn;
import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.commands.PhotoBackgroundObjectCommandAdapter;
import com.fennotia.photocut.gui.filter.FilterAdapter;
import com.fennotia.photocut.gui.objects.LayerObject;
import com.fennotia.photocut.gui.objects.ObjectBuilder;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.preference.EditPreferenceActivity;
import com.fennotia.photocut.gui.util.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/** The editor's jobs as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

    // masks of the "basic" category, as its list shows them
    private static final int SQUARE = 1, LINE = 4, FREE = 5;
    /**
     * Positions in the main command strip; in the free build item 4 is the no-ads command.
     */
    private static final int MAIN_PHOTO = 0, MAIN_CAMERA = 1, MAIN_TEXT = 2, MAIN_UNDO = 3;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The photo folder the select screen lists; addPhoto writes further photos into it.
     */
    private File mPhotos;
    private Editor mEditor;
    /**
     * Set by open and null before it, so every helper that uses the activity or builder needs open
     * first.
     */
    private EditActivity mAct;
    private ObjectBuilder mBuilder;

    @Before
    public void setUp() throws Exception {
        // Resets Preferences before each test so every test starts from the same preference state.
        Preferences.reset();
        mPhotos = MediaStoreStandIn.photoFolder(mTemp.newFolder(), 3);
    }

    private void open() {
        mEditor = Editor.open(mPhotos, null, null);
        mAct = mEditor.activity;
        mBuilder = mAct.mEditView.getBuilder();
    }

    /** Adds a photo of one colour as the gallery picker hands it over; returns it. */
    private PCObject addPhoto(int color) throws Exception {
        // Writes a 200 by 160 JPEG of one colour, named after that colour so two colours give two
        // files, and hands its path to the editor as the picker's result would.
        File file = MediaStoreStandIn.writePhoto(new File(mPhotos, "p" + color + ".jpg"), 200, 160, color);
        mAct.setPhotoPath(file.getPath());
        return mEditor.top();
    }

    private PCObject addSquare() {
        mEditor.pickMask(0, SQUARE);
        return mEditor.top();
    }

    /**
     * Centre of the object's region bounds in canvas pixels; exactCenter keeps the half pixel, so
     * a region from 10 to 21 gives 15.5.
     */
    private PointF center(PCObject object) {
        Rect r = object.getRegion().getBounds();
        return new PointF(r.exactCenterX(), r.exactCenterY());
    }

    /**
     * Searches every layer's children for the object, skipping layers with no child list, so false
     * means it is on no layer.
     */
    private boolean onCanvas(PCObject object) {
        for (LayerObject layer : mBuilder.getLayerManager().getLayersLinkedList()) {
            if (layer.getChildren() != null && layer.getChildren().contains(object))
                return true;
        }
        return false;
    }

    /**
     * Index in the layer manager's list of the layer holding the object, or -1;
     * deleteAndSendToBack expects an object added later to get the higher index.
     */
    private int layerIndex(PCObject object) {
        List<LayerObject> layers = mBuilder.getLayerManager().getLayersLinkedList();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getChildren() != null && layers.get(i).getChildren().contains(object))
                return i;
        }
        return -1;
    }

    /**
     * Compares red, green and blue only, each within 11, so 0xFF336699 against 0xFF3A6090 differs
     * by 7, 6 and 9 and passes; alpha is ignored.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected #%08X but was #%08X", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private int patternColor(int n) {
        // Looks up drawable background_n by name and returns its top-left pixel; the gallery's
        // position p shows background_(p + 1), so position 9 is checked with patternColor(10).
        int id = mAct.getResources().getIdentifier("background_" + n, "drawable", mAct.getPackageName());
        return BitmapFactory.decodeResource(mAct.getResources(), id).getPixel(0, 0);
    }

    /**
     * Taps three pixels in from the canvas's bottom-right corner, where the tests place no object,
     * which selects the whole scene.
     */
    private void tapEmpty() {
        mEditor.tap(mAct.mEditView.getWidth() - 3, mAct.mEditView.getHeight() - 3);
    }

    private int emptyPixel() {
        return mEditor.pixel(mAct.mEditView.getWidth() - 3, mAct.mEditView.getHeight() - 3);
    }

    /** Menu save, then the JPEG it wrote. */
    private Bitmap save() throws Exception {
        // Counts the files in the photocut folder and the MediaStore rows before saving, so
        // exactly one new file and one new row can be asserted after.
        File dir = new File(Environment.getExternalStorageDirectory(), "photocut");
        final int before = dir.exists() ? dir.list().length : 0;
        int stored = mediaStoreCount();
        // Clears earlier toasts so the wait ends only on this save's own Photo saved message.
        ShadowToast.reset();
        shadowOf(mAct).clickMenuItem(R.id.save_menu_item);
        Editor.waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] files = dir.listFiles();
        assertEquals(before + 1, files.length);
        assertEquals(stored + 1, mediaStoreCount());
        // Sorts by path and decodes the last file, taken as the one just written.
        java.util.Arrays.sort(files);
        return BitmapFactory.decodeFile(files[files.length - 1].getPath());
    }

    private int mediaStoreCount() {
        Cursor c = mAct.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Booleans go through putBoolean and anything else is cast to String, so callers pass only
     * Boolean or String; commit writes synchronously, before the next step reads it.
     */
    private void setPreference(String key, Object value) {
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(mAct).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(mAct).edit().putString(key, (String) value).commit();
        Preferences.reset();
    }

    @Test
    public void masksAddShapes() throws Exception {
        open();
        mAct.findViewById(R.id.control_mask_layout).performClick();
        assertEquals(View.VISIBLE, mAct.findViewById(R.id.category_listview).getVisibility());
        mEditor.click(R.id.category_listview, 0);
        ListView masks = (ListView) mAct.findViewById(R.id.mask_listview);
        assertEquals(View.VISIBLE, masks.getVisibility());
        // The basic category lists six masks, the six basic rows in the mask database.
        assertEquals(6, masks.getAdapter().getCount());
        mEditor.click(R.id.mask_listview, SQUARE);
        PCObject first = mEditor.top();
        assertEquals(PCObject.ObjType.PATH, first.type());
        // A second square pick adds a new object rather than reusing the first.
        assertNotSame(first, addSquare());
        assertEquals(PCObject.ObjType.PATH, mEditor.top().type());
        mEditor.pickMask(0, LINE);
        assertEquals(PCObject.ObjType.LINE, mEditor.top().type());
        // Picking the free mask adds nothing until the user draws: it asks for a touch and leaves
        // the line on top, and the drag then adds the free shape.
        mEditor.pickMask(0, FREE);
        assertEquals("Please touch the screen to start", ShadowToast.getTextOfLatestToast());
        assertEquals(PCObject.ObjType.LINE, mEditor.top().type());
        mEditor.drag(20, 300, 120, 380);
        assertEquals(PCObject.ObjType.FREE, mEditor.top().type());
        // with no mask selected, a pick switches to it and adds its shape
        mAct.resetFreeMask();
        assertEquals(PCObject.ObjType.PATH, addSquare().type());
    }

    @Test
    public void photosFromPickerAndCamera() throws Exception {
        open();
        mEditor.click(R.id.main_command_gallery, MAIN_PHOTO);
        Intent pick = shadowOf(mAct).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(mAct).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)));
        PCObject picked = mEditor.top();
        assertEquals(PCObject.ObjType.PHOTO, picked.type());

        mEditor.click(R.id.main_command_gallery, MAIN_PHOTO);
        pick = shadowOf(mAct).getNextStartedActivityForResult().intent;
        shadowOf(mAct).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
        assertEquals("Unable to access this photo. It will be supported in the future.",
                ShadowToast.getTextOfLatestToast());
        assertSame(picked, mEditor.top());

        mEditor.click(R.id.main_command_gallery, MAIN_CAMERA);
        Intent camera = shadowOf(mAct).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The editor names the output URI in the capture intent; the test writes a 120 by 90 green
        // JPEG there and returns OK with no data, so the image must be read from that URI.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream stream = mAct.getContentResolver().openOutputStream(out);
        Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        shot.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        stream.close();
        shadowOf(mAct).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(PCObject.ObjType.PHOTO, mEditor.top().type());
        assertNotSame(picked, mEditor.top());
        // Green at the new photo's centre shows the captured file was loaded, not the earlier
        // pick.
        assertColor(Color.GREEN, mEditor.pixel(center(mEditor.top()).x, center(mEditor.top()).y));
    }

    /** Answers the text screen that the editor has just started: OK, with the text and a theme. */
    private void answerText(String text) {
        // Takes the editor's pending text request and replies with one text line and a five-int
        // theme.
        Intent input = shadowOf(mAct).getNextStartedActivityForResult().intent;
        shadowOf(mAct).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("text", new String[]{text})
                .putExtra("theme", new int[]{Color.RED, Color.BLUE, Color.BLACK, 0, 0}));
        Editor.idle();
    }

    @Test
    public void textCommandAddsText() throws Exception {
        open();
        mEditor.click(R.id.main_command_gallery, MAIN_TEXT);
        String longText = "0123456789012345678901234567890123456789012345678901234567890";
        answerText(longText);
        assertNotNull(mEditor.top().isText());
        // The 61-character text shows shortened to its first 44 characters plus three dots, 47 in
        // all.
        assertEquals(longText.substring(0, 44) + "...", mAct.getText());
    }

    @Test
    public void selectMoveRotateAndWholeScene() throws Exception {
        open();
        PCObject square = addSquare();
        mEditor.tapOn(square);
        assertSame(square, mAct.getSelected());
        // Selecting a path shape switches the command strip to the path gallery.
        assertSame(mAct.findViewById(R.id.path_object_command_gallery), mAct.getCommandGallery().getGallery());
        Rect before = square.getRegion().getBounds();
        PointF c = center(square);
        // Dragging from the centre moves the shape by 30 and 40; the bounds are checked within 3
        // pixels and the width must not change.
        mEditor.drag(c.x, c.y, c.x + 30, c.y + 40);
        Rect moved = square.getRegion().getBounds();
        assertEquals(before.left + 30, moved.left, 3);
        assertEquals(before.top + 40, moved.top, 3);
        assertEquals(before.width(), moved.width(), 3);
        PointF corner = Editor.handle(square, 3);
        // Dragging the bottom-right handle by 40 and 10 changes the shape so its bounding box
        // grows more than 10 pixels wider.
        mEditor.drag(corner.x, corner.y, corner.x + 40, corner.y + 10);
        Rect turned = square.getRegion().getBounds();
        assertTrue(turned.width() > moved.width() + 10);
        tapEmpty();
        // Tapping empty canvas selects the scene's edit rectangle and brings up the background
        // strip.
        assertNotNull(mAct.getSelected().isEditRect());
        assertSame(mAct.findViewById(R.id.background_object_command_gallery), mAct.getCommandGallery().getGallery());
    }

    @Test
    public void cutMakesHoleAndPiece() throws Exception {
        open();
        PCObject lower = addPhoto(0xFF3366CC);
        PCObject upper = addPhoto(0xFFCC6633);
        PCObject square = addSquare();
        PointF c = center(square);
        mEditor.tapOn(square);
        PointF scissors = Editor.handle(square, 1);
        // Handle 1 of a selected shape is its scissors: the square goes, both photos lose the area
        // under it, and a new piece holding that area goes on top.
        mEditor.tap(scissors.x, scissors.y);
        assertFalse(onCanvas(square));
        assertFalse(lower.getRegion().contains((int) c.x, (int) c.y));
        assertFalse(upper.getRegion().contains((int) c.x, (int) c.y));
        PCObject piece = mEditor.top();
        assertTrue(piece.getRegion().contains((int) c.x, (int) c.y));

        // The preference applies to the next cut without reopening the editor.
        setPreference("editPrefCutMulti", false);
        PCObject single = addSquare();
        mEditor.tapOn(single);
        PointF scissors2 = Editor.handle(single, 1);
        int topBefore = mBuilder.getNumberOfLayers();
        mEditor.tap(scissors2.x, scissors2.y);
        // one piece made for the one object cut, the cutter gone
        assertEquals(topBefore, mBuilder.getNumberOfLayers());
    }

    @Test
    public void deleteAndSendToBack() throws Exception {
        open();
        PCObject photo = addPhoto(0xFF3366CC);
        PCObject square = addSquare();
        // A shape added after the photo sits in a later layer, so it draws above it.
        assertTrue(layerIndex(square) > layerIndex(photo));
        mEditor.tapOn(square);
        Rect frame = new Rect();
        square.computeEditRectBoundary(frame);
        // the area redrawn for the frame reaches below the shape to its lower handles
        assertTrue(frame.bottom > square.getEditRect().bottom);
        PointF back = Editor.handle(square, 2);
        // Handle 2, bottom left, sends the square behind the photo.
        mEditor.tap(back.x, back.y);
        assertTrue(layerIndex(square) < layerIndex(photo));
        mEditor.tapOn(photo);
        PointF cross = Editor.handle(photo, 1);
        // On the selected photo, handle 1 removes it; path strip item 4 removes a shape in the
        // same way.
        mEditor.tap(cross.x, cross.y);
        assertFalse(onCanvas(photo));
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 4);
        assertFalse(onCanvas(square));
    }

    @Test
    public void patternsOnCanvasAndShape() throws Exception {
        open();
        PCObject square = addSquare();
        tapEmpty();
        // Background strip item 0 opens the pattern gallery; position 9 covers the empty canvas
        // with pattern 10.
        mEditor.click(R.id.background_object_command_gallery, 0);
        assertEquals(View.VISIBLE, mAct.findViewById(R.id.navigator_background_layout).getVisibility());
        mEditor.click(R.id.navigator_background_gallery, 9);
        assertColor(patternColor(10), emptyPixel());
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 0);
        // Path strip item 0 opens the same gallery for the shape; position 19 fills it with
        // pattern 20 while the canvas keeps pattern 10.
        mEditor.click(R.id.navigator_background_gallery, 19);
        PointF c = center(square);
        assertColor(patternColor(20), mEditor.pixel(c.x, c.y));
        assertColor(patternColor(10), emptyPixel());
    }

    @Test
    public void filterPanelAndFilteredPhoto() throws Exception {
        open();
        PCObject photo = addPhoto(0xFF336699);
        mEditor.tapOn(photo);
        mEditor.click(R.id.photo_object_command_gallery, 0);
        FilterAdapter filters =
                (FilterAdapter) ((Gallery) mAct.findViewById(R.id.navigator_filter_gallery)).getAdapter();
        // The gallery lists 45 filters; for a 0x336699 photo, filter 3's thumbnail must show
        // 0xCC9966, each channel taken from 255 (0x33 to 0xCC, 0x66 to 0x99, 0x99 to 0x66).
        assertEquals(45, filters.getCount());
        LinearLayout row = (LinearLayout) filters.getView(3, null, null);
        // The thumbnail ImageView is the first child of an inner LinearLayout inside each gallery
        // row.
        ImageView image = (ImageView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
        Bitmap thumb = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertColor(0xFFCC9966, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        mEditor.click(R.id.navigator_filter_gallery, 3);
        // The filter runs in the background, so the canvas is read only once the view is enabled
        // and the progress layout hidden.
        Editor.waitFor(() -> mAct.isViewEnabled() && mAct.mProgressLayout.getVisibility() == View.GONE);
        PointF c = center(photo);
        assertColor(0xFFCC9966, mEditor.pixel(c.x, c.y));
    }

    @Test
    public void photoAsBackgroundAndBack() throws Exception {
        open();
        PCObject photo = addPhoto(0xFF336699);
        mEditor.tapOn(photo);
        // Photo strip item 2 makes the photo the background; an empty tap then brings up the
        // photo-background strip, whose item 1 turns it back into a normal photo.
        mEditor.click(R.id.photo_object_command_gallery, 2);
        assertTrue(photo.isPhoto().isUsedAsBackground());
        tapEmpty();
        assertTrue(mAct.getCommandGallery().getAdapter() instanceof PhotoBackgroundObjectCommandAdapter);
        mEditor.click(R.id.background_object_command_gallery, 1);
        assertFalse(photo.isPhoto().isUsedAsBackground());
        // the two background strips share one view, which stays up as the builder switches them
        tapEmpty();
        View strip = mAct.findViewById(R.id.background_object_command_gallery);
        mAct.onObjectSelected(PCObject.ObjType.EDITRECT, true);
        assertEquals(View.VISIBLE, strip.getVisibility());
        mAct.onObjectSelected(PCObject.ObjType.EDITRECT, false);
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void undoBringsBackEachState() throws Exception {
        open();
        // The bare canvas colour, read before any change, which the undo of the pattern must
        // restore.
        int canvas = emptyPixel();
        PCObject square = addSquare();
        Rect placed = square.getRegion().getBounds();
        mEditor.tapOn(square);
        PointF c = center(square);
        mEditor.drag(c.x, c.y, c.x + 30, c.y + 30);
        tapEmpty();
        mEditor.click(R.id.background_object_command_gallery, 0);
        mEditor.click(R.id.navigator_background_gallery, 9);
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 4);
        assertFalse(onCanvas(square));

        mEditor.click(R.id.main_command_gallery, MAIN_UNDO);   // delete undone
        PCObject back = mEditor.top();
        assertEquals(PCObject.ObjType.PATH, back.type());
        mEditor.click(R.id.main_command_gallery, MAIN_UNDO);   // pattern undone
        assertColor(canvas, emptyPixel());
        mEditor.click(R.id.main_command_gallery, MAIN_UNDO);   // move undone
        assertEquals(placed.left, mEditor.top().getRegion().getBounds().left, 3);
        mEditor.click(R.id.main_command_gallery, MAIN_UNDO);   // add undone
        assertNotSame(PCObject.ObjType.PATH, mBuilder.getTopLayer().getChildObjType());
    }

    /** Whether the canvas looks as it did, anti-aliasing aside. */
    private boolean shows(Bitmap scene) {
        // Renders the canvas now and compares it pixel by pixel with the given scene, which must
        // be the same size; a channel differing by more than 2 means a different picture.
        Bitmap now = mEditor.scene();
        for (int y = 0; y < now.getHeight(); y++) {
            for (int x = 0; x < now.getWidth(); x++) {
                int p = scene.getPixel(x, y), q = now.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(q)) > 2 || Math.abs(Color.green(p) - Color.green(q)) > 2
                        || Math.abs(Color.blue(p) - Color.blue(q)) > 2)
                    return false;
            }
        }
        return true;
    }

    private void undo() {
        mEditor.click(R.id.main_command_gallery, MAIN_UNDO);
    }

    /** Taps the close handle of whatever is selected. */
    private void deselect() {
        // Handle 0, top left, closes the selection.
        PointF cross = Editor.handle(mAct.getSelected(), 0);
        mEditor.tap(cross.x, cross.y);
    }

    /**
     * Selects the cutter and taps its scissors handle at the top-right corner.
     */
    private void cutWith(PCObject cutter) {
        mEditor.tapOn(cutter);
        PointF scissors = Editor.handle(cutter, 1);
        mEditor.tap(scissors.x, scissors.y);
    }

    /** Drags a shape over the bottom right corner of the picked photo, 64 by 48 at the top left. */
    private PCObject ontoPhotoCorner(PCObject shape) throws Exception {
        mEditor.tapOn(shape);
        PointF c = center(shape);
        // Moves the shape's centre to 64, 48, then closes the selection so that scenes taken next
        // show no handles.
        mEditor.drag(c.x, c.y, 64, 48);
        deselect();
        return shape;
    }

    @Test
    public void undoOfCutBringsBackPhotoAndSquare() throws Exception {
        open();
        // Snapshots of the whole canvas at each step let every undo be checked against the exact
        // picture it must bring back.
        Bitmap start = mEditor.scene();
        PCObject square = ontoPhotoCorner(addSquare());
        Bitmap before = mEditor.scene();
        cutWith(square);
        Bitmap cut = mEditor.scene();
        // The cut changed the picture, so the earlier snapshot no longer matches.
        assertFalse(shows(before));
        tapEmpty();   // a later step undone: the cut stays, its cutter gone
        mEditor.click(R.id.background_object_command_gallery, 1);
        mEditor.click(R.id.navigator_theme_gallery, 6);
        deselect();
        undo();
        // The first undo takes back only the later theme step, leaving the cut in place.
        assertTrue(shows(cut));
        undo();
        assertColor(Color.RED, mEditor.pixel(10, 10));   // the photo
        assertTrue(shows(before));   // and the square over it
        square = mEditor.top();
        mEditor.tapOn(square);
        mEditor.drag(64, 48, 200, 200);
        assertColor(Color.RED, mEditor.pixel(50, 40));   // no hole where the square was
        // The first two take back the drag just made and the drag onto the photo.
        undo();
        undo();
        undo();   // the square's adding; the photo stays, also when nothing is left to undo
        assertTrue(shows(start));
        undo();
        assertTrue(shows(start));
    }

    @Test
    public void undoTakesBackOneStepAtATime() throws Exception {
        open();
        Bitmap start = mEditor.scene();
        PCObject square = ontoPhotoCorner(addSquare());
        Bitmap before = mEditor.scene();
        // send to back: the photo shows over the square
        mEditor.tapOn(square);
        PointF back = Editor.handle(square, 2);
        // Handle 2 sends the square behind the photo, changing the picture; one undo brings it
        // back.
        mEditor.tap(back.x, back.y);
        assertFalse(shows(before));
        undo();
        assertTrue(shows(before));
        // a theme on the shape
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 2);
        // Theme position 8 changes the shape's look, and one undo takes it back.
        mEditor.click(R.id.navigator_theme_gallery, 8);
        deselect();
        assertFalse(shows(before));
        undo();
        assertTrue(shows(before));
        // the whole scene moved
        tapEmpty();
        int x = mAct.mEditView.getWidth() - 20, y = mAct.mEditView.getHeight() - 20;
        // Dragging the selected scene from near its bottom-right corner moves everything by -30
        // and -40.
        mEditor.drag(x, y, x - 30, y - 40);
        assertFalse(shows(before));
        undo();
        assertTrue(shows(before));
        // a cut that meets nothing: the cutter goes
        square = mEditor.top();
        PCObject second = addSquare();
        Bitmap two = mEditor.scene();
        cutWith(second);
        assertFalse(shows(two));
        undo();
        assertTrue(shows(two));
        // shadows on two shapes in a row
        SeekBar shadow = (SeekBar) mAct.findViewById(R.id.shadow_seekbar);
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 1);
        // Each shadow change on a different selection is its own undo step: one undo leaves a
        // picture unlike both snapshots, and a second brings back two.
        Editor.slide(shadow, 20);
        mEditor.tapOn(second);
        mEditor.click(R.id.path_object_command_gallery, 1);
        Editor.slide(shadow, 20);
        deselect();
        Bitmap one = mEditor.scene();
        undo();
        assertFalse(shows(one));
        assertFalse(shows(two));
        undo();
        assertTrue(shows(two));
        undo();   // the second square's adding, the move, the first one's adding
        undo();
        undo();
        assertTrue(shows(start));
    }

    @Test
    public void lineFreeShapeAndPatternSurviveUndoOfLaterCut() throws Exception {
        open();
        tapEmpty();
        mEditor.click(R.id.background_object_command_gallery, 0);
        mEditor.click(R.id.navigator_background_gallery, 9);
        deselect();
        mEditor.pickMask(0, LINE);
        mEditor.pickMask(0, FREE);
        // A three-point drag draws the free shape from 20,300 over 120,300 to 70,380, with five
        // touch moves per segment.
        mEditor.drag(20, 300, 120, 300, 70, 380);
        PCObject square = addSquare();
        mEditor.tapOn(square);
        PointF c = center(square);
        mEditor.drag(c.x, c.y, c.x + 40, c.y);   // half over the line
        deselect();
        Bitmap before = mEditor.scene();
        // Undoing the cut must bring back the pattern, line, free shape and square exactly as
        // drawn before.
        cutWith(square);
        undo();
        assertTrue(shows(before));
    }

    @Test
    public void backToForegroundSurvivesRebuild() throws Exception {
        open();
        int canvas = emptyPixel();
        PCObject photo = addPhoto(0xFF336699);
        mEditor.tapOn(photo);
        // Photo strip item 2 makes the photo the background and background strip item 1 turns it
        // back; deleting and undoing a later square must not restore it as background, so the
        // empty corner keeps the bare canvas colour.
        mEditor.click(R.id.photo_object_command_gallery, 2);
        tapEmpty();
        mEditor.click(R.id.background_object_command_gallery, 1);
        PCObject square = addSquare();
        mEditor.tapOn(square);
        mEditor.click(R.id.path_object_command_gallery, 4);
        undo();
        assertColor(canvas, emptyPixel());
    }

    @Test
    public void undoOfTextEditGivesOldBox() throws Exception {
        open();
        mEditor.click(R.id.main_command_gallery, MAIN_TEXT);
        answerText("Wald");
        PCObject text = mEditor.top();
        Rect wald = text.getRegion().getBounds();
        mEditor.tapOn(text);
        mEditor.click(R.id.text_object_command_gallery, 0);
        answerText("Berg");
        // The new text changes the box size, and undo must return the exact bounds of the Wald
        // box.
        assertNotEquals(wald, text.getRegion().getBounds());
        undo();
        assertEquals(wald, text.getRegion().getBounds());
    }

    @Test
    public void saveWritesJpegShapedByPreferences() throws Exception {
        open();
        // By default the JPEG has the canvas size and the photo's red at the top left.
        Bitmap saved = save();
        assertEquals(mAct.mEditView.getWidth(), saved.getWidth());
        assertEquals(mAct.mEditView.getHeight(), saved.getHeight());
        assertColor(Color.RED, saved.getPixel(10, 10));
        // SCREEN_X2 doubles the width; with trim on, the saved picture comes out narrower than the
        // canvas.
        setPreference("editPrefSaveSize", "EDIT_SAVE_SIZE_SCREEN_X2");
        saved = save();
        assertEquals(2 * mAct.mEditView.getWidth(), saved.getWidth());
        setPreference("editPrefSaveSize", "EDIT_SAVE_SIZE_SCREEN");
        setPreference("editPrefSaveTrim", true);
        saved = save();
        assertTrue(saved.getWidth() < mAct.mEditView.getWidth());
        setPreference("editPrefSaveTrim", false);
        // A 256 by 256 output with the scene fitted inside: anchored at the start, the photo's red
        // reaches the corner, while centred output leaves 3,3 less than fully red.
        setPreference("editPrefSaveSize", "EDIT_SAVE_SIZE_SCREEN_256_256");
        setPreference("editPrefSaveScale", "EDIT_SAVE_SCALE_FIT_INSIDE");
        setPreference("editPrefSavePosition", "EDIT_SAVE_POSITION_START");
        saved = save();
        assertEquals(256, saved.getWidth());
        assertEquals(256, saved.getHeight());
        assertColor(Color.RED, saved.getPixel(3, 3));   // the photo at the top left, scaled down
        setPreference("editPrefSavePosition", "EDIT_SAVE_POSITION_CENTER");
        assertTrue(Color.red(save().getPixel(3, 3)) < 240);
    }

    @Test
    public void shareOffersSavedJpeg() throws Exception {
        open();
        // Share first saves the photo, then starts a chooser titled Share via around an image/jpeg
        // send intent whose stream is the saved file, and starts nothing else.
        shadowOf(mAct).clickMenuItem(R.id.share_menu_item);
        Editor.waitFor(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
        Intent chooser = shadowOf(mAct).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(file.getPath()).exists());
        assertNull(shadowOf(mAct).getNextStartedActivity());
    }

    @Test
    public void preferencesApplyOnReturn() throws Exception {
        open();
        PCObject square = addSquare();
        Rect r = square.getRegion().getBounds();
        // Two pixels beyond the square's bottom-right corner, the shadow makes the canvas differ
        // from the empty pixel.
        int shadowed = mEditor.pixel(r.right + 2, r.bottom + 2);
        assertTrue(shadowed != emptyPixel());
        shadowOf(mAct).clickMenuItem(R.id.preferences_menu_item);
        Intent prefs = shadowOf(mAct).getNextStartedActivityForResult().intent;
        assertEquals(EditPreferenceActivity.class.getName(), prefs.getComponent().getClassName());
        // The preference screen is built from the editor's intent and its shadow box unchecked;
        // pausing and resuming the editor then applies it, and the shadow is gone.
        EditPreferenceActivity screen = Robolectric.buildActivity(EditPreferenceActivity.class, prefs)
                .setup().get();
        ((CheckBoxPreference) screen.findPreference("editPrefShadowEffect")).setChecked(false);
        mEditor.controller.pause().resume();
        Editor.idle();
        assertColor(emptyPixel(), mEditor.pixel(r.right + 2, r.bottom + 2));
    }

    @Test
    public void retryRebuildsMaskTable() throws Exception {
        // the database can't be opened, as when storage is not ready
        File db = RuntimeEnvironment.getApplication().getDatabasePath("mask.db");
        // A directory in place of mask.db keeps the database from opening, so the editor shows its
        // install error; deleting it and pressing the positive button retries and lists both
        // categories.
        assertTrue(db.mkdirs());
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to install internal database. Is your SD card ready?",
                shadowOf(dialog).getMessage().toString());
        assertTrue(db.delete());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertEquals(2, ((ListView) mAct.findViewById(R.id.category_listview)).getAdapter().getCount());
    }

    @Test
    public void reopenedEditorPicksMasks() throws Exception {
        open();
        addSquare();
        // The first editor is destroyed before another opens on the same folder, which must still
        // show the mask preview and add a square.
        mEditor.controller.pause().stop().destroy();
        open();
        assertNotNull(((ImageView) mAct.findViewById(R.id.control_mask_view)).getDrawable());
        assertEquals(PCObject.ObjType.PATH, addSquare().type());
    }
}
