package com.fennotia.photocut.gui.text;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Finds the font files that FontSelector offers. Each map goes from a font's path to its display
 * name (the file name without its extension), sorted by path, so a font keeps its index between
 * runs.
 */
public class FontManager {

	private static final String SYSTEM_FONT_DIR = "/system/fonts";
	private static final String ASSET_FONT_DIR = "fonts";

	/**
	 * Fonts of the system font folder, keyed by absolute path; empty when the folder is missing.
	 */
	public static HashMap<String, String> enumerateFonts() {
		String[] names = new File(SYSTEM_FONT_DIR).list();
		return fontMap(SYSTEM_FONT_DIR, names);
	}

	/**
	 * Fonts of the assets folder fonts/, keyed by their path from the assets root.
	 */
	public static HashMap<String, String> enumerateAssetFonts(AssetManager assets) {
		String[] names = null;
		try {
			names = assets.list(ASSET_FONT_DIR);
		} catch (IOException e) {
		}
		return fontMap(ASSET_FONT_DIR, names);
	}

	private static HashMap<String, String> fontMap(String dir, String[] names) {
		LinkedHashMap<String, String> fonts = new LinkedHashMap<String, String>();
		if (names == null)
			return fonts;
		Arrays.sort(names);
		for (String name : names) {
			String lower = name.toLowerCase();
			if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
				fonts.put(dir + "/" + name, name.substring(0, name.lastIndexOf('.')));
			}
		}
		return fonts;
	}
}
