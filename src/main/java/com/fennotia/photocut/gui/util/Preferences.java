/*
 * Reads app settings from the default SharedPreferences and turns them into flags, pixel sizes,
 * scale factors and offsets. When a key is not stored, its default comes from a string resource
 * that is looked up by name at runtime. The shadow-effect and multi-cut flags are loaded once by
 * init into static fields, and they stay cached until reset clears the initialized flag and a
 * later call reloads them. The save settings (size, trim, boundary shadow, scale, position) are
 * read from storage on every call. setDefaultValues writes each setting's current or default value
 * back, so every key ends up stored.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences {
	private static final String TAG = "Preferences";
	
	/**
	 * While true, isCutMulti and isShadowEffect return the cached values below without reading
	 * storage.
	 */
	private static boolean mInitialized = false;

	public static String EDIT_SAVE_SIZE_X = "edit_save_size_x";
	public static String EDIT_SAVE_SIZE_Y = "edit_save_size_y";
	public static String EDIT_SAVE_RATIO = "edit_save_ratio";
	public static String EDIT_SAVE_MODE = "edit_save_mode";
	public static String EDIT_SAVE_MODE_RATIO = "edit_save_mode_ratio";
	public static String EDIT_SAVE_MODE_SIZE = "edit_save_mode_size";
	public static String EDIT_SAVE_DIR_NAME = "photocut";
	
	public static String EDIT_COLORING_COLORS = "edit_coloring_colors";
	
	/**
	 * These hold true until init overwrites them with the stored or resource default values.
	 */
	private static boolean mIsShadowEffect = true;
	private static boolean mIsCutMulti = true;
	
	/**
	 * Names of string resources holding each setting's default, found with getIdentifier, so each
	 * name must match a string resource in the app package.
	 */
	private static final String DEFAULT_NAME_SHADOW_EFFECT = "edit_pref_effect_shadow_default";
	private static final String DEFAULT_NAME_CUT_MULTI = "edit_pref_cut_multi_default";
	private static final String DEFAULT_NAME_SAVE_SIZE = "edit_pref_save_size_default";
	private static final String DEFAULT_NAME_SAVE_TRIM = "edit_pref_save_trim_default";
	private static final String DEFAULT_NAME_SAVE_BOUNDARY_SHADOW = "edit_pref_save_boundary_shadow_default";
	private static final String DEFAULT_NAME_SAVE_SCALE = "edit_pref_save_scale_default";
	private static final String DEFAULT_NAME_SAVE_POSITION = "edit_pref_save_position_default";
	
	/**
	 * Keys under which the settings are stored in SharedPreferences.
	 */
	private static final String KEY_CUT_MULTI = "editPrefCutMulti";
	private static final String KEY_SHADOW_EFFECT = "editPrefShadowEffect";
	private static final String KEY_SAVE_SIZE = "editPrefSaveSize";
	private static final String KEY_SAVE_TRIM = "editPrefSaveTrim";
	private static final String KEY_SAVE_BOUNDARY_SHADOW = "editPrefSaveBoundaryShadow";
	private static final String KEY_SAVE_SCALE = "editPrefSaveScale";
	private static final String KEY_SAVE_POSITION = "editPrefSavePosition";
	
	/**
	 * Stored values of the save-size setting, matched exactly by saveSizeX and saveSizeY.
	 */
	private static final String EDIT_SAVE_SIZE_SCREEN = "EDIT_SAVE_SIZE_SCREEN";
	private static final String EDIT_SAVE_SIZE_SCREEN_X2 = "EDIT_SAVE_SIZE_SCREEN_X2";
	private static final String EDIT_SAVE_SIZE_SCREEN_X3 = "EDIT_SAVE_SIZE_SCREEN_X3";
	private static final String EDIT_SAVE_SIZE_SCREEN_X4 = "EDIT_SAVE_SIZE_SCREEN_X4";
	private static final String EDIT_SAVE_SIZE_SCREEN_64_64 = "EDIT_SAVE_SIZE_SCREEN_64_64";
	private static final String EDIT_SAVE_SIZE_SCREEN_128_128 = "EDIT_SAVE_SIZE_SCREEN_128_128";
	private static final String EDIT_SAVE_SIZE_SCREEN_256_256 = "EDIT_SAVE_SIZE_SCREEN_256_256";
	private static final String EDIT_SAVE_SIZE_SCREEN_512_512 = "EDIT_SAVE_SIZE_SCREEN_512_512";
	private static final String EDIT_SAVE_SIZE_SCREEN_1024_1024 = "EDIT_SAVE_SIZE_SCREEN_1024_1024";
	
	/**
	 * Stored values of the save-scale setting, matched exactly by saveScaleX and saveScaleY.
	 */
	private static final String EDIT_SAVE_SCALE_NO_SCALE = "EDIT_SAVE_SCALE_NO_SCALE";
	private static final String EDIT_SAVE_SCALE_FIT_INSIDE = "EDIT_SAVE_SCALE_FIT_INSIDE";
	private static final String EDIT_SAVE_SCALE_FIT_CROP = "EDIT_SAVE_SCALE_FIT_CROP";
	private static final String EDIT_SAVE_SCALE_FIT_XY = "EDIT_SAVE_SCALE_FIT_XY";
	
	/**
	 * Stored values of the save-position setting, matched exactly by saveOffsetX and saveOffsetY.
	 */
	private static final String EDIT_SAVE_POSITION_CENTER = "EDIT_SAVE_POSITION_CENTER";
	private static final String EDIT_SAVE_POSITION_START = "EDIT_SAVE_POSITION_START";
	private static final String EDIT_SAVE_POSITION_END = "EDIT_SAVE_POSITION_END";
	
	/**
	 * Loads both cached flags on the first call and does nothing on later calls until reset.
	 */
	public static void init(Context c) {
		if (!mInitialized) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			mIsShadowEffect = getBooleanValue(c, prefs, DEFAULT_NAME_SHADOW_EFFECT, KEY_SHADOW_EFFECT);
			mIsCutMulti = getBooleanValue(c, prefs, DEFAULT_NAME_CUT_MULTI, KEY_CUT_MULTI);
			mInitialized = true;
		}
	}

	public static PaintTheme editColoringTheme(Context c, int idx) {
		return PaintTheme.editColoringTheme(c, idx);
	}
	
	public static boolean isCutMulti(Context c) {
		// Calling init here loads the flag on first use even when no caller ran init before.
		init(c);
		return mIsCutMulti;
	}
	
	public static boolean isShadowEffect(Context c) {
		init(c);
		return mIsShadowEffect;
	}

	public static String editSaveDirName() {
		return EDIT_SAVE_DIR_NAME;
	}
	
	/**
	 * Only the flag is cleared, so the old cached values are still returned until the next
	 * isCutMulti or isShadowEffect call reloads them.
	 */
	public static void reset() {
		Log.d(TAG, "preference reset");
		mInitialized = false;
	}
	
	/**
	 * Screen options multiply base, and fixed options ignore it; for example, X3 with base 480
	 * gives 1440, and 256_256 gives 256 whatever base is. An unrecognised stored value returns
	 * base unchanged.
	 */
	public static int saveSizeX(Context c, int base) {
		int x = base;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_SIZE, KEY_SAVE_SIZE);
		if (value.equals(EDIT_SAVE_SIZE_SCREEN)) {
			x = base;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X2)) {
			x = base*2;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X3)) {
			x = base*3;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X4)) {
			x = base*4;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_64_64)) {
			x = 64;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_128_128)) {
			x = 128;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_256_256)) {
			x = 256;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_512_512)) {
			x = 512;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_1024_1024)) {
			x = 1024;
		}
		
		return x;
	}
	
	/**
	 * Reads the same key as saveSizeX, so width and height always follow one setting and fixed
	 * options give square sizes.
	 */
	public static int saveSizeY(Context c, int base) {
		int y = base;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_SIZE, KEY_SAVE_SIZE);
		if (value.equals(EDIT_SAVE_SIZE_SCREEN)) {
			y = base;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X2)) {
			y = base*2;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X3)) {
			y = base*3;
		} 
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_X4)) {
			y = base*4;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_64_64)) {
			y = 64;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_128_128)) {
			y = 128;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_256_256)) {
			y = 256;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_512_512)) {
			y = 512;
		}
		else if (value.equals(EDIT_SAVE_SIZE_SCREEN_1024_1024)) {
			y = 1024;
		}
		
		return y;
	}
	
	public static boolean saveTrim(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return getBooleanValue(c, prefs, DEFAULT_NAME_SAVE_TRIM, KEY_SAVE_TRIM);
	}

	public static boolean saveBoundaryShadow(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return getBooleanValue(c, prefs, DEFAULT_NAME_SAVE_BOUNDARY_SHADOW, KEY_SAVE_BOUNDARY_SHADOW);
	}
	
	/**
	 * Fit inside takes the smaller ratio so the whole image fits, fit crop takes the larger so it
	 * fills, and fit XY uses ratioX alone. With ratios 2 and 1.5, that gives 1.5, 2 and 2. No
	 * scale or an unknown value gives 1.
	 */
	public static float saveScaleX(Context c, float ratioX, float ratioY) {
		float scale = 1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_SCALE, KEY_SAVE_SCALE);
		if (value.equals(EDIT_SAVE_SCALE_NO_SCALE)) {
			scale = 1;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_INSIDE)) {
			scale = ratioX < ratioY ? ratioX : ratioY;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_CROP)) {
			scale = ratioX < ratioY ? ratioY : ratioX;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_XY)) {
			scale = ratioX;
		}
		else {
			// do nothing
		}
		
		return scale;
	}
	
	/**
	 * Matches saveScaleX except for fit XY, which returns ratioY, so only fit XY can scale the two
	 * axes differently.
	 */
	public static float saveScaleY(Context c, float ratioX, float ratioY) {
		float scale = 1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_SCALE, KEY_SAVE_SCALE);
		if (value.equals(EDIT_SAVE_SCALE_NO_SCALE)) {
			scale = 1;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_INSIDE)) {
			scale = ratioX < ratioY ? ratioX : ratioY;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_CROP)) {
			scale = ratioX < ratioY ? ratioY : ratioX;
		} 
		else if (value.equals(EDIT_SAVE_SCALE_FIT_XY)) {
			scale = ratioY;
		}
		else {
			// do nothing
		}
		
		return scale;
	}
	
	/**
	 * Center splits the extra width in half, start aligns to the left edge, and end uses all of
	 * the extra width; each then subtracts leftMargin. With orig 100, converted 300 and margin 10,
	 * the results are 90, -10 and 190. An unknown value is treated as center.
	 */
	public static float saveOffsetX(Context c, int leftMargin, float orig_width, float converted_width) {
		float offset = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_POSITION, KEY_SAVE_POSITION);
		if (value.equals(EDIT_SAVE_POSITION_CENTER)) {
			offset = (converted_width - orig_width) / 2 - leftMargin;
		} 
		else if (value.equals(EDIT_SAVE_POSITION_START)) {
			offset = -leftMargin;
		} 
		else if (value.equals(EDIT_SAVE_POSITION_END)) {
			offset = (converted_width - orig_width) - leftMargin;
		}
		else {
			offset = (converted_width - orig_width) / 2 - leftMargin;
		}
		
		return offset;
	}
	
	/**
	 * Same rules as saveOffsetX, applied to heights and topMargin.
	 */
	public static float saveOffsetY(Context c, int topMargin, float orig_height, float converted_height) {
		float offset = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = getStringValue(c, prefs, DEFAULT_NAME_SAVE_POSITION, KEY_SAVE_POSITION);
		if (value.equals(EDIT_SAVE_POSITION_CENTER)) {
			offset = (converted_height - orig_height) / 2 - topMargin;
		} 
		else if (value.equals(EDIT_SAVE_POSITION_START)) {
			offset = -topMargin;
		} 
		else if (value.equals(EDIT_SAVE_POSITION_END)) {
			offset = (converted_height - orig_height) - topMargin;
		}
		else {
			offset = (converted_height - orig_height) / 2 - topMargin;
		}
		
		return offset;
	}
	
	/**
	 * Each setting keeps its stored value, or takes its resource default if absent, and everything
	 * is written in one commit. The cached flags in the static fields are not refreshed here.
	 */
	public static void setDefaultValues(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = prefs.edit();
		setDefaultBooleanValue(c, prefs, editor, DEFAULT_NAME_CUT_MULTI, KEY_CUT_MULTI);
		setDefaultBooleanValue(c, prefs, editor, DEFAULT_NAME_SAVE_TRIM, KEY_SAVE_TRIM);
		setDefaultBooleanValue(c, prefs, editor, DEFAULT_NAME_SAVE_BOUNDARY_SHADOW, KEY_SAVE_BOUNDARY_SHADOW);
		setDefaultBooleanValue(c, prefs, editor, DEFAULT_NAME_SHADOW_EFFECT, KEY_SHADOW_EFFECT);
		
		setDefaultStringValue(c, prefs, editor, DEFAULT_NAME_SAVE_SIZE, KEY_SAVE_SIZE);
		setDefaultStringValue(c, prefs, editor, DEFAULT_NAME_SAVE_SCALE, KEY_SAVE_SCALE);
		setDefaultStringValue(c, prefs, editor, DEFAULT_NAME_SAVE_POSITION, KEY_SAVE_POSITION);
		
		editor.commit();
	}
	
	/**
	 * If no resource has that name, getIdentifier returns 0 and getString throws
	 * Resources.NotFoundException, even when the key is already stored.
	 */
	private static String getStringValue(Context c, SharedPreferences prefs, String defaultName, String key) {
		String strdefaultVal = "";
		String packageNm = c.getPackageName();
		int resId = c.getResources().getIdentifier(defaultName, "string", packageNm);
		strdefaultVal = c.getString(resId);
		return prefs.getString(key, strdefaultVal);
	}
	
	private static void setDefaultStringValue(Context c, SharedPreferences prefs, Editor editor, String defaultName, String key) {
		String value = getStringValue(c, prefs, defaultName, key);
		editor.putString(key, value);
	}
	
	/**
	 * The resource default counts as true only when it reads "true" in any letter case; any other
	 * text gives false.
	 */
	private static boolean getBooleanValue(Context c, SharedPreferences prefs, String defaultName, String key) {
		boolean defaultVal = false;
		String packageNm = c.getPackageName();
		int resId = c.getResources().getIdentifier(defaultName, "string", packageNm);
		String strdefaultVal = c.getString(resId);
		if (strdefaultVal.toLowerCase().equals("true")) {
			defaultVal = true;
		}
		else {
			defaultVal = false;
		}
		return prefs.getBoolean(key, defaultVal);
	}
	
	/**
	 * Writing back the value just read stores the resource default for a missing key and leaves a
	 * stored value as it is.
	 */
	private static void setDefaultBooleanValue(Context c, SharedPreferences prefs, Editor editor, String defaultName, String key) {
		boolean value = getBooleanValue(c, prefs, defaultName, key);
		editor.putBoolean(key, value);
	}
}
