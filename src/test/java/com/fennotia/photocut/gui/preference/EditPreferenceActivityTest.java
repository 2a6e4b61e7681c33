/*
 * Drives EditPreferenceActivity under Robolectric. It checks that the screen lists every key, that
 * changed values are read back through Preferences, and that each colour row's seek bars and long
 * press edit its PaintTheme. Preferences.reset runs before the activity is built, so each test
 * starts from default values. The last test shrinks the screen so that a theme row must be
 * scrolled into view.
 */
package com.fennotia.photocut.gui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.util.PaintTheme;
import com.fennotia.photocut.gui.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EditPreferenceActivityTest {

    private EditPreferenceActivity mActivity;

    @Before
    public void setUp() {
        Preferences.reset();
        mActivity = Robolectric.buildActivity(EditPreferenceActivity.class).setup().get();
    }

    @Test
    public void listsEveryPreference() {
        String[] keys = {"editPrefCutMulti", "editPrefShadowEffect", "editPrefSaveSize", "editPrefSaveTrim",
                "editPrefSaveBoundaryShadow", "editPrefSaveScale", "editPrefSavePosition"};
        for (String key : keys) {
            assertNotNull(key, mActivity.findPreference(key));
        }
        // Twelve theme colour rows, keyed editPrefColor1 to editPrefColor12.
        for (int i = 1; i <= 12; i++) {
            assertNotNull(mActivity.findPreference("editPrefColor" + i));
        }
    }

    @Test
    public void changedValuesReachPreferences() {
        // Multi cut defaults to on, and unchecking the box must switch it off immediately, with no
        // separate save step.
        assertTrue(Preferences.isCutMulti(mActivity));
        ((CheckBoxPreference) mActivity.findPreference("editPrefCutMulti")).setChecked(false);
        assertFalse(Preferences.isCutMulti(mActivity));
        // The default size setting returns the passed width as is, while the screen x2 setting
        // doubles it, 480 to 960.
        assertEquals(480, Preferences.saveSizeX(mActivity, 480));
        ((ListPreference) mActivity.findPreference("editPrefSaveSize")).setValue("EDIT_SAVE_SIZE_SCREEN_X2");
        assertEquals(960, Preferences.saveSizeX(mActivity, 480));
        ((ListPreference) mActivity.findPreference("editPrefSaveScale")).setValue("EDIT_SAVE_SCALE_FIT_INSIDE");
        // Fit inside must yield 1.5 here, the smaller of the scales 2 and 1.5.
        assertEquals(1.5f, Preferences.saveScaleX(mActivity, 2f, 1.5f), 0f);
        ((ListPreference) mActivity.findPreference("editPrefSavePosition")).setValue("EDIT_SAVE_POSITION_END");
        assertEquals(190f, Preferences.saveOffsetX(mActivity, 10, 400, 600), 0f);
    }

    @Test
    public void seekBarsChangeThemeAndLongPressResets() {
        ListView list = mActivity.getListView();
        ListAdapter adapter = list.getAdapter();
        View row = null;
        // The row is built straight from the adapter, found by comparing each item with the
        // preference object itself.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == mActivity.findPreference("editPrefColor1")) {
                row = adapter.getView(i, null, list);
            }
        }
        assertEquals("Theme 1", ((TextView) row.findViewById(R.id.title_textview)).getText().toString());
        int before = PaintTheme.getTheme(mActivity, 1).color();
        SeekBar red = (SeekBar) row.findViewById(R.id.red_seekbar);
        assertEquals(Color.red(before), red.getProgress());
        // One left key press lowers the red bar. The theme's red must then equal the bar's
        // progress, while green stays unchanged.
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int after = PaintTheme.getTheme(mActivity, 1).color();
        assertEquals(red.getProgress(), Color.red(after));
        assertTrue(Color.red(after) < Color.red(before));
        assertEquals(Color.green(before), Color.green(after));
        // Long press on the colour swatch restores the original theme colour and moves the red bar
        // back to match.
        row.findViewById(R.id.color_imageView).performLongClick();
        assertEquals(before, PaintTheme.getTheme(mActivity, 1).color());
        assertEquals(Color.red(before), red.getProgress());
    }

    /**
     * Returns the adapter index of the key's preference, and assumes the key is in the list.
     */
    private int position(String key) {
        ListAdapter adapter = mActivity.getListView().getAdapter();
        int i = 0;
        while (adapter.getItem(i) != mActivity.findPreference(key))
            i++;
        return i;
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void scrolledThemeRowEditsItsOwnTheme() {
        ListView list = mActivity.getListView();
        // Idling the main looper after each scroll lets the list lay out new rows before the first
        // visible position is read again.
        while (list.getFirstVisiblePosition() < position("editPrefColor7")) {
            list.scrollListBy(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ListView children cover only visible rows, so the child index is the adapter position
        // minus the first visible one.
        View row = list.getChildAt(position("editPrefColor7") - list.getFirstVisiblePosition());
        assertEquals("Theme 7", ((TextView) row.findViewById(R.id.title_textview)).getText().toString());
        int theme1 = PaintTheme.getTheme(mActivity, 1).color();
        int theme7 = PaintTheme.getTheme(mActivity, 7).color();
        SeekBar green = (SeekBar) row.findViewById(R.id.green_seekbar);
        green.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The scrolled-in row must edit theme 7 alone, leaving theme 1's colour unchanged.
        assertEquals(theme1, PaintTheme.getTheme(mActivity, 1).color());
        assertEquals(green.getProgress(), Color.green(PaintTheme.getTheme(mActivity, 7).color()));
        assertTrue(Color.green(PaintTheme.getTheme(mActivity, 7).color()) < Color.green(theme7));
    }
}
