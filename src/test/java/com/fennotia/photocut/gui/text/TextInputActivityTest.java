/*
 * Robolectric tests for TextInputActivity, the screen that returns typed text and a paint theme to
 * its caller. Each test builds the activity from an optional intent and interacts with its text
 * field, font list, colour picker and buttons. It then reads what comes back through the
 * activity's getters or through the result intent that OK produces. The returned "theme" int array
 * holds, in order, the from, to and stroke colours, the shader ordinal and the font index. One
 * test obtains its launch intent from NativeGalleryActivity.startText, which checks that the
 * editor and this screen agree on the extras.
 */
package com.fennotia.photocut.gui.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.util.NativeGalleryActivity;
import com.fennotia.photocut.gui.util.PaintTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputActivityTest {

    /**
     * A null intent starts the screen with no extras, so it shows its defaults.
     */
    private TextInputActivity start(Intent intent) {
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    }

    private Intent resultOf(TextInputActivity activity) {
        // OK is clicked here, so a test calls this at most once per activity and only after its
        // other changes.
        activity.findViewById(R.id.ok_button_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void typedTextAndFontComeBack() {
        TextInputActivity activity = start(null);
        ((EditText) activity.findViewById(R.id.input_editText)).setText("Hello");
        ListView fonts = (ListView) activity.findViewById(R.id.font_listview);
        assertEquals(1, fonts.getAdapter().getCount());
        // Picking the first listed font makes the returned font index 1.
        fonts.getChildAt(0).findViewById(R.id.font_layout2).performClick();
        Intent result = resultOf(activity);
        assertArrayEquals(new String[]{"Hello"}, result.getStringArrayExtra("text"));
        assertEquals(1, result.getIntArrayExtra("theme")[4]);
    }

    @Test
    public void startedFromEditorIsPrefilled() {
        NativeGalleryActivity editor = Robolectric.buildActivity(NativeGalleryActivity.class).setup().get();
        // The intent that startText starts becomes the launch intent below, so the prefill is
        // tested through the extras the editor actually writes.
        editor.startText("Hi", Color.RED, Color.BLUE, Color.GREEN, PaintTheme.ShaderType.HLinear.ordinal(), 2);
        TextInputActivity activity = start(shadowOf(editor).getNextStartedActivity());
        assertEquals("Hi", activity.getText());
        assertEquals(Color.RED, activity.getColorFrom());
        assertEquals(Color.BLUE, activity.getColorTo());
        assertEquals(Color.GREEN, activity.getColorStroke());
        assertEquals(PaintTheme.ShaderType.HLinear, activity.getPaintTheme().shader());
        assertEquals(FontSelector.getTypeface(2), activity.getTypeface());
        // The array keeps the order from, to, stroke, shader ordinal, font index, matching the
        // values passed to startText.
        assertArrayEquals(new int[]{Color.RED, Color.BLUE, Color.GREEN, PaintTheme.ShaderType.HLinear.ordinal(), 2},
                resultOf(activity).getIntArrayExtra("theme"));
    }

    @Test
    public void pickerOkChangesColorAndCancelKeepsIt() {
        TextInputActivity activity = start(null);
        // One red seek bar serves both pickers, so the same view is nudged for the from and to
        // colours.
        SeekBar red = (SeekBar) activity.findViewById(R.id.red_seekbar);
        activity.findViewById(R.id.color_from_imageview).performClick();
        // A single D-pad right step raises red above zero without touching a bar directly.
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.findViewById(R.id.color_ok_button_layout).performClick();
        int from = activity.getColorFrom();
        assertTrue(Color.red(from) > 0);
        activity.findViewById(R.id.color_to_imageview).performClick();
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The to colour already reads the change while the picker is open, before OK or cancel.
        assertTrue(Color.red(activity.getColorTo()) > 0);
        // Cancel throws away the live change, so the returned to colour is back at its opaque
        // black default while from keeps its committed red.
        activity.findViewById(R.id.color_cancel_button_layout).performClick();
        int[] theme = resultOf(activity).getIntArrayExtra("theme");
        assertEquals(from, theme[0]);
        assertEquals(0xFF000000, theme[1]);
    }

    @Test
    public void cancelReturnsNoText() {
        TextInputActivity activity = start(null);
        ((EditText) activity.findViewById(R.id.input_editText)).setText("Hello");
        activity.findViewById(R.id.cancel_button_layout).performClick();
        // Cancelling still finishes the screen, but with no result intent, even though text was
        // typed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void resetBringsDefaultsBack() {
        Intent intent = new Intent().putExtra("text", new String[]{"Hi"})
                .putExtra("theme", new int[]{Color.RED, Color.BLUE, Color.GREEN, 0, 1});
        TextInputActivity activity = start(intent);
        // Reset drops the colours, shader and font from the launch extras: black colours, VLinear
        // and font index -1.
        activity.findViewById(R.id.color_reset_layout).performClick();
        assertArrayEquals(new int[]{0xFF000000, 0xFF000000, 0xFF000000, PaintTheme.ShaderType.VLinear.ordinal(), -1},
                resultOf(activity).getIntArrayExtra("theme"));
    }
}
