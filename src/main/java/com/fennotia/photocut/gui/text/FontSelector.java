/*
 * Lets the user pick a text font from a three-column grid of sample glyphs. The first construction
 * enumerates device font files and asset fonts into static caches shared by every later instance.
 * Each font gets an index, and the adapter maps each list row to three consecutive indices. A
 * tapped cell stores its index as the selection, redraws the grid and asks the hosting activity to
 * refresh its text preview.
 */
package com.fennotia.photocut.gui.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennotia.photocut.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FontSelector {
	/**
	 * Maps a contiguous index, starting at 0, to a loaded typeface. Null until the first initFonts
	 * run, which also serves as the "already loaded" flag.
	 */
	private static HashMap<Integer, Typeface> mTypefaces;
	private static List<String> mFontPaths, mFontNames, mAssetPaths;
	private FontAdapter mAdapter;
	private ListView mFontView;
	private final String SAMPLE_TEXT = "aA1";
	private Activity mActivity;
	/**
	 * -1 means no font is chosen yet.
	 */
	private int mSelect = -1;

	public FontSelector(Activity context) {
		mActivity = context;
		initFonts();
		setupUI();
	}

	private String getKey() {

		return "text_default_font";
	}

	/**
	 * Later calls return at once because the static caches are already filled. A display name seen
	 * before is skipped, so the first path met under that name wins, and asset fonts never repeat
	 * a name from the files. File fonts take the low indices and asset fonts continue from the
	 * same counter.
	 */
	private void initFonts() {
		int pos = 0;
		if (mTypefaces != null)
			return;
		HashMap<String, String> fonts = FontManager.enumerateFonts();
		mFontPaths = new ArrayList<String>();
		mFontNames = new ArrayList<String>();
		HashSet<String> allNames = new HashSet<String>();
		mTypefaces = new HashMap<Integer, Typeface>();
		for (String path : fonts.keySet()) {
			if (allNames.contains(fonts.get(path)))
				continue;
			allNames.add(fonts.get(path));
			mFontPaths.add(path);
			mFontNames.add(fonts.get(path));
			// pos still equals the index of the path just added, so this loads that same file.
			Typeface typeface = Typeface.createFromFile(mFontPaths.get(pos));
			mTypefaces.put(pos++, typeface);
		}
		mAssetPaths = new ArrayList<String>();
		// The null check is kept only for this call, not for enumerateFonts.
		fonts = FontManager.enumerateAssetFonts(mActivity.getAssets());
		if (fonts != null) {
			for (String path : fonts.keySet()) {
				if (allNames.contains(fonts.get(path)))
					continue;
				allNames.add(fonts.get(path));
				mAssetPaths.add(path);
				mFontNames.add(fonts.get(path));
				Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), path);
				mTypefaces.put(pos++, typeface);
			}
		}
	}

	// /////////////////
	// UI
	// /////////////////

	private void setupUI() {
		mAdapter = new FontAdapter();
		mFontView = (ListView)mActivity.findViewById(R.id.font_listview);
		mFontView.setAdapter(mAdapter);
		mFontView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				setSelect(pos);
				invalidateViews();
			}
		});
	}

	public class FontAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row per three fonts, rounded up: 7 fonts give 7/3 = 2 with a remainder, so 3
			// rows.
			if (mFontNames.size() % 3 == 0)
				return mFontNames.size() / 3;
			else
				return mFontNames.size() / 3 + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.view_font_wrapper,
						parent, false);

			}
			// An inflated view is not expected to be null, but the null check guards the field
			// lookups below.
			if (view == null)
				return null;

			// left view
			CheckedTextView textView1 = (CheckedTextView)view.findViewById(R.id.font_textview1);
			LinearLayout layout1 = (LinearLayout)view.findViewById(R.id.font_layout1);
			// The tag carries the absolute font index, so the click handler reads it back even
			// after the view is recycled for another row.
			layout1.setTag(position * 3);
			// The left cell needs no bounds check: with the rounded-up row count, position*3 is
			// always below the font count.
			Typeface typeface = mTypefaces.get(position * 3);
			textView1.setTypeface(typeface);
			textView1.setText(SAMPLE_TEXT);
			layout1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer)v.getTag();
					setSelect(pos);
					invalidateViews();
				}
			});
			checkSelect(position * 3, layout1);

			// middle view
			CheckedTextView textView2 = (CheckedTextView)view.findViewById(R.id.font_textview2);
			LinearLayout layout2 = (LinearLayout)view.findViewById(R.id.font_layout2);
			layout2.setTag(position * 3 + 1);
			// In the last row the middle and right cells may run past the end. For example, with 7
			// fonts, row 2 covers indices 6, 7 and 8, so cells 7 and 8 show blank text.
			if (position * 3 + 1 < mTypefaces.size()) {
				typeface = mTypefaces.get(position * 3 + 1);
				textView2.setTypeface(typeface);
				textView2.setText(SAMPLE_TEXT);
			} else {
				textView2.setText("");
			}
			layout2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer)v.getTag();
					// A blank cell of the last row holds no font.
					if (pos < mTypefaces.size()) {
						setSelect(pos);
						invalidateViews();
					}
				}
			});
			checkSelect(position * 3 + 1, layout2);

			// right view
			CheckedTextView textView3 = (CheckedTextView)view.findViewById(R.id.font_textview3);
			LinearLayout layout3 = (LinearLayout)view.findViewById(R.id.font_layout3);
			layout3.setTag(position * 3 + 2);
			if (position * 3 + 2 < mTypefaces.size()) {
				typeface = mTypefaces.get(position * 3 + 2);
				textView3.setTypeface(typeface);
				textView3.setText(SAMPLE_TEXT);
			} else {
				textView3.setText("");
			}

			layout3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer)v.getTag();
					// A blank cell of the last row holds no font.
					if (pos < mTypefaces.size()) {
						setSelect(pos);
						invalidateViews();
					}
				}
			});
			checkSelect(position * 3 + 2, layout3);

			return view;
		}

	}

	/**
	 * Returns null when nothing is selected.
	 */
	public Typeface getSelectedTypeface() {
		if (mSelect == -1)
			return null;
		return mTypefaces.get(mSelect);
	}

	/**
	 * Reads the shared cache, so it works without an instance but returns null before any
	 * FontSelector has been built.
	 */
	public static Typeface getTypeface(int mSelect) {
		if (mTypefaces == null)
			return null;
		return mTypefaces.get(mSelect);
	}

	/**
	 * Casts the activity, so the host must be a TextInputActivity or a ClassCastException follows.
	 */
	public void invalidateViews() {
		mFontView.invalidateViews();
		TextInputActivity activity = (TextInputActivity)getActivity();
		activity.invalidateTextView();
	}

	private Activity getActivity() {
		return mActivity;
	}

	public int getSelect() {
		return mSelect;
	}

	/**
	 * Only stores the index and does not redraw. The click handlers call invalidateViews
	 * themselves.
	 */
	public void setSelect(int mSelect) {
		this.mSelect = mSelect;
	}

	/**
	 * Gives the chosen cell a highlight colour and resets every other cell, which matters because
	 * recycled views keep their old background.
	 */
	public void checkSelect(int position, LinearLayout view) {
		if (position == getSelect()) {
			view.setBackgroundColor(0xFF449DEF);
		} else {
			view.setBackgroundColor(0xFF000000);
		}
	}
}
