package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

/**
 * The shadow bar of the navigator. setShadow only moves the bar and its label (a negative value,
 * nothing selected, shows 0); a move by the user is applied when the drag ends, one undo step each.
 */
public class ShadowSeekBar implements SeekBar.OnSeekBarChangeListener {

	private LinearLayout mLayout;
	private SeekBar mSeekBar;
	private TextView mTextView;
	Activity mActivity;

	public ShadowSeekBar(Activity activity) {
		mActivity = activity;
		setup();
	}

	public void setup() {
		mLayout = (LinearLayout) mActivity.findViewById(R.id.navigator_shadow_layout);
		mSeekBar = (SeekBar) mActivity.findViewById(R.id.shadow_seekbar);
		mTextView = (TextView) mActivity.findViewById(R.id.shadow_textview);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	public void setShadow(int shadow) {
		if (shadow < 0)
			shadow = 0;
		mSeekBar.setProgress(shadow);
		showValue(shadow);
	}

	private void showValue(int value) {
		mTextView.setText(mActivity.getString(R.string.edit_navigation_shadow_title) + " " + value);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
			showValue(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		((EditActivity) mActivity).setShadow(seekBar.getProgress());
	}

	public void setVisibility(int visibility) {
		if (mLayout.getVisibility() != visibility) {
			mLayout.setVisibility(visibility);
		}
	}
}
