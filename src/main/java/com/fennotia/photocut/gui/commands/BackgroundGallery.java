/*
 * Finds a background-choice gallery and its container layout in the activity's views, fills the
 * gallery from a BackgroundAdapter, and sends the resource id of a tapped item to
 * EditActivity.selectBackground. The constructor must run setup before setAdapter, because
 * setAdapter uses the gallery that setup finds. The other methods pass visibility, z-order,
 * invalidation and animation on to the container layout. The activity must be an EditActivity, or
 * the cast in setResourceId throws.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.util.BackgroundAdapter;
import com.fennotia.photocut.gui.util.ClickNoScrollGallery;

public class BackgroundGallery {
	
	private ClickNoScrollGallery mGallery;
	private LinearLayout mLayout;
	private BackgroundAdapter mAdapter = null;
	Activity mActivity;

	public BackgroundGallery(Activity activity) {
		mActivity = activity;
		setup();
		setAdapter();
	}

	public void setup() {

		mGallery = (ClickNoScrollGallery) getActivity().findViewById(R.id.navigator_background_gallery);
		mLayout = (LinearLayout) getActivity().findViewById(R.id.navigator_background_layout);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Applies the chosen background first, then marks the position as selected and
				// redraws, so the highlight follows the tap.
				setResourceId(mAdapter.getResourceId(pos));
				mAdapter.setSelected(pos);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void setAdapter() {
		mAdapter = new BackgroundAdapter(getActivity());
		mGallery.setAdapter(mAdapter);
	}
	
	public BackgroundAdapter getAdapter() {
		return mAdapter;
	}
	
	public ClickNoScrollGallery getGallery() {
		return mGallery;
	}
	
	private Activity getActivity() {
		return mActivity;
	}
	
	private Resources getResources() {
		return mActivity.getResources();
	}

	public void bringToFront() {
		mLayout.bringToFront();
	}
	
	/**
	 * Calls setVisibility only when the value actually changes.
	 */
	public void setVisibility(int visibility) {
		if (mLayout.getVisibility() != visibility) {
			mLayout.setVisibility(visibility);
		}
	}
	
	public int getVisibility() {
		return mLayout.getVisibility();
	}
	
	public void invalidate() {
		mLayout.invalidate();
	}
	
	public void startAnimation(Animation anim) {
		mLayout.startAnimation(anim);
	}
	
	public void setResourceId(int resource) {
		((EditActivity) mActivity).selectBackground(resource);
	}

}
