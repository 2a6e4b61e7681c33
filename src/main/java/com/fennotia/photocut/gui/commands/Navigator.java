/*
 * Manages one shared panel holding five editing controls (background, theme and filter galleries
 * plus shadow and transparency seek bars) and shows at most one of them at a time. Construction
 * finds the layout in the activity and builds each control, leaving the panel hidden with the
 * background gallery showing. popup switches the visible control when the mode changes and slides
 * the panel in if it is hidden; withdraw slides it out. The shadow and transparency controls read
 * their values from EditActivity, so the hosting activity must be an EditActivity whose content
 * already contains the navigator layout.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.filter.FilterGallery;
import com.fennotia.photocut.gui.objects.PCObject;

public class Navigator {
	public enum Mode {
		BACKGROUND, THEME, SHADOW, FILTER, TRANSPARENCY
	};

	/**
	 * Cast to EditActivity by popup, update and the shadow and transparency views, so it must be
	 * that type.
	 */
	Activity mActivity;

	BackgroundGallery mBackgroundGallery;
	ThemeGallery mThemeGallery;
	ShadowSeekBar mShadow;
	TransparencySeekBar mTransparency;
	FilterGallery mFilterGallery;

	/**
	 * Last mode passed to setMode. It stays null after setup even though the background gallery is
	 * shown, so the first popup(BACKGROUND) still runs setMode.
	 */
	Mode mMode;
	LinearLayout mLayout;

	public Navigator(Activity activity) {
		mActivity = activity;
		setup();
	}

	/**
	 * Requires R.id.navigator_layout in the activity's current content view; if it is absent,
	 * findViewById returns null and bringToFront throws NullPointerException.
	 */
	public void setup() {
		mLayout = (LinearLayout) mActivity
				.findViewById(R.id.navigator_layout);

		mBackgroundGallery = new BackgroundGallery(mActivity);
		mThemeGallery = new ThemeGallery(mActivity);
		mFilterGallery = new FilterGallery(mActivity);
		mShadow = new ShadowSeekBar(mActivity);
		mTransparency = new TransparencySeekBar(mActivity);

		mLayout.bringToFront();
		// The panel starts hidden, so the first popup plays the slide-in animation.
		mLayout.setVisibility(View.GONE);
		showBackground();
	}

	/**
	 * Each show method hides the other four controls, so one control is visible afterwards and
	 * mMode records which.
	 */
	public void setMode(Mode mode) {
		if (mode == Mode.BACKGROUND) {
			showBackground();
		} else if (mode == Mode.THEME) {
			showTheme();
		} else if (mode == Mode.SHADOW) {
			showShadowBar();
		} else if (mode == Mode.FILTER) {
			showFilter();
		} else if (mode == Mode.TRANSPARENCY) {
			showTransparencyBar();
		}

		mMode = mode;
	}

	public void popup(Mode mode) {
		// The filter gallery receives the selected photo's path on every filter popup, even when
		// filter mode is already showing, so it follows a changed selection.
		if (mode == Mode.FILTER) {
			mFilterGallery.setPath(((EditActivity) mActivity).getSelectPhotoPath());
		}

		// Choosing the mode that is already current skips the visibility switch. For shadow and
		// transparency this also skips reloading the value from the activity.
		if (mode != mMode) {
			setMode(mode);
			mLayout.invalidate();
		}

		int visibility = mLayout.getVisibility();
		// Animates only when the panel was not visible, so repeated popups switch content without
		// replaying the slide.
		if (visibility != View.VISIBLE) {
			mLayout.bringToFront();
			mLayout.setVisibility(View.VISIBLE);
			Animation pushDownAnimation = AnimationUtils.loadAnimation(
					mActivity, R.anim.push_up_in_50);
			mLayout.startAnimation(pushDownAnimation);
		}
	}

	public void withdraw() {
		// Hides and animates out only when the panel is not already gone; an INVISIBLE panel
		// counts as shown here and still gets the animation.
		if (mLayout.getVisibility() != View.GONE) {
			mLayout.bringToFront();
			mLayout.setVisibility(View.GONE);
			Animation pushDownAnimation = AnimationUtils.loadAnimation(
					mActivity, R.anim.push_down_out_50);
			mLayout.startAnimation(pushDownAnimation);
		}
	}

	public void updateShadow(int shadow) {
		mShadow.setShadow(shadow);
	}

	public void updateTransparency(int transparency) {
		mTransparency.setTransparency(transparency);
	}

	public void setThemeColorOnly(boolean colorOnly) {
		mThemeGallery.setColorOnly(colorOnly);
	}

	/**
	 * Copies the activity's current shadow and transparency into the seek bars when an object is
	 * selected and its isEditRect() returns null; with no selection nothing changes.
	 */
	public void update() {
		PCObject selected = ((EditActivity) mActivity).getSelected();
		if (mShadow != null && selected != null && selected.isEditRect() == null) {
			mShadow.setShadow(((EditActivity) mActivity).getShadow());
		}
		if (mTransparency != null && selected != null
				&& selected.isEditRect() == null) {
			mTransparency.setTransparency(((EditActivity) mActivity)
					.getTransparency());
		}
	}

	private void showTheme() {
		mFilterGallery.setVisibility(View.GONE);
		mThemeGallery.setVisibility(View.VISIBLE);
		mBackgroundGallery.setVisibility(View.GONE);
		mShadow.setVisibility(View.GONE);
		mTransparency.setVisibility(View.GONE);
	}

	private void showBackground() {
		mFilterGallery.setVisibility(View.GONE);
		mThemeGallery.setVisibility(View.GONE);
		mBackgroundGallery.setVisibility(View.VISIBLE);
		mShadow.setVisibility(View.GONE);
		mTransparency.setVisibility(View.GONE);
	}

	private void showShadowBar() {
		mFilterGallery.setVisibility(View.GONE);
		mThemeGallery.setVisibility(View.GONE);
		mBackgroundGallery.setVisibility(View.GONE);
		mTransparency.setVisibility(View.GONE);
		mShadow.setVisibility(View.VISIBLE);
		// Loads the value each time the bar is shown, so the bar starts from the activity's
		// current shadow rather than a stale one.
		mShadow.setShadow(((EditActivity) mActivity).getShadow());
	}

	private void showTransparencyBar() {
		mFilterGallery.setVisibility(View.GONE);
		mThemeGallery.setVisibility(View.GONE);
		mBackgroundGallery.setVisibility(View.GONE);
		mShadow.setVisibility(View.GONE);
		mTransparency.setVisibility(View.VISIBLE);
		// Like the shadow bar, reloads the activity's transparency on every switch to this mode.
		mTransparency.setTransparency(((EditActivity) mActivity)
				.getTransparency());
	}

	private void showFilter() {
		mFilterGallery.setVisibility(View.VISIBLE);
		mThemeGallery.setVisibility(View.GONE);
		mBackgroundGallery.setVisibility(View.GONE);
		mShadow.setVisibility(View.GONE);
		mTransparency.setVisibility(View.GONE);
	}
}
