package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.objects.PCObject;
import com.fennotia.photocut.gui.util.ClickNoScrollGallery;
import com.fennotia.photocut.gui.util.ThemeAdapter;

/**
 * Wraps the colour theme gallery and its layout. Position p shows theme p + 1, and a tap applies
 * it to the selected object, or to the canvas when nothing or the whole scene is selected.
 */
public class ThemeGallery {

	private ClickNoScrollGallery mGallery;
	private LinearLayout mLayout;
	private ThemeAdapter mAdapter = null;
	Activity mActivity;

	public ThemeGallery(Activity activity) {
		mActivity = activity;
		setup();
		setAdapter();
	}

	public void setup() {
		mGallery = (ClickNoScrollGallery) mActivity.findViewById(R.id.navigator_theme_gallery);
		mLayout = (LinearLayout) mActivity.findViewById(R.id.navigator_theme_layout);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				EditActivity act = (EditActivity) mActivity;
				PCObject selected = act.getSelected();
				if (selected == null || selected.isEditRect() != null) {
					act.setBackgroundTheme(pos + 1);
				} else {
					act.setTheme(pos + 1);
				}
			}
		});
	}

	public void setAdapter() {
		mAdapter = new ThemeAdapter(mActivity);
		mGallery.setAdapter(mAdapter);
	}

	public void setColorOnly(boolean colorOnly) {
		mAdapter.setColorOnly(colorOnly);
		mAdapter.notifyDataSetChanged();
	}

	public void setVisibility(int visibility) {
		if (mLayout.getVisibility() != visibility) {
			mLayout.setVisibility(visibility);
		}
	}
}
