package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

/**
 * The transparency bar of the navigator, an alpha of 0..255. setTransparency only moves the bar
 * and its label (a negative value, never set, shows 255); a move by the user is applied when the
 * drag ends, one undo step each.
 */
public class TransparencySeekBar implements SeekBar.OnSeekBarChangeListener {

	private LinearLayout mLayout;
	private SeekBar mSeekBar;
	private TextView mTextView;
	Activity mActivity;

	public TransparencySeekBar(Activity activity) {
		mActivity = activity;
		setup();
	}

	public void setup() {
		mLayout = (LinearLayout) mActivity.findViewById(R.id.navigator_transparency_layout);
		mSeekBar = (SeekBar) mActivity.findViewById(R.id.transparency_seekbar);
		mTextView = (TextView) mActivity.findViewById(R.id.transparency_textview);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	public void setTransparency(int transparency) {
		if (transparency < 0)
			transparency = 255;
		mSeekBar.setProgress(transparency);
		showValue(transparency);
	}

	private void showValue(int value) {
		mTextView.setText(mActivity.getString(R.string.edit_navigation_transparency_title) + " " + value);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
			showValue(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		((EditActivity) mActivity).setTransparency(seekBar.getProgress());
	}

	public void setVisibility(int visibility) {
		if (mLayout.getVisibility() != visibility) {
			mLayout.setVisibility(visibility);
		}
	}
}
