/*
 * Supplies the command bar for a photo used as background: filter, foreground and undo, each
 * addressed by its position as command code. Icons are decoded once and cached by code. Filter
 * opens the navigator's filter gallery, which picks up the selected photo's path; foreground and
 * undo call the edit activity directly.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

public class PhotoBackgroundObjectCommandAdapter extends CommandAdapter {

	/**
	 * Icon cache with slots for codes 0 to 2.
	 */
	private Bitmap[] mBitmaps = { null, null, null };

	private enum CommandType {
		FILTER(0), FOREGROUND(1), REVERT(2);

		private int code;

		CommandType(int commandCode) {
			this.code = commandCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	public PhotoBackgroundObjectCommandAdapter(Activity context) {
		super(context);
	}

	public int getCount() {
		return CommandType.values().length;
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the cached icon or decodes and stores it; codes outside 0..2 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Bitmap getBitmap(int type) {
		Bitmap bitmap = null;
		if (mBitmaps[type] != null) {
			bitmap = mBitmaps[type];
		} else if (CommandType.FILTER.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_filter);
			mBitmaps[type] = bitmap;
		} else if (CommandType.FOREGROUND.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_half_screen);
			mBitmaps[type] = bitmap;
		} else if (CommandType.REVERT.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_revert);
			mBitmaps[type] = bitmap;
		}
		return bitmap;
	}

	public String getText(int type) {
		String text = new String("");
		if (CommandType.FILTER.getCode() == type) {
			text = new String("filter");
		} else if (CommandType.FOREGROUND.getCode() == type) {
			text = new String("foreground");
		} else if (CommandType.REVERT.getCode() == type) {
			text = new String("undo");
		}
		return text;
	}

	/**
	 * Filter returns false and opens a panel in onClicked; foreground and undo return true.
	 */
	public boolean isAction(int type) {
		boolean isAction = false;
		if (CommandType.FILTER.getCode() == type) {
			isAction = false;
		} else if (CommandType.FOREGROUND.getCode() == type) {
			isAction = true;
		} else if (CommandType.REVERT.getCode() == type) {
			isAction = true;
		}
		return isAction;
	}

	public void onClicked(int type) {
		// Throws ClassCastException unless the adapter's context is an EditActivity.
		EditActivity act = (EditActivity) getContext();
		if (CommandType.FILTER.getCode() == type) {
			act.popupNavigator(Navigator.Mode.FILTER);
		} else if (CommandType.FOREGROUND.getCode() == type) {
			// Counterpart of the background command in PhotoObjectCommandAdapter, which calls
			// setSelectedAsBackground.
			act.setSelectedAsForeground();
		} else if (CommandType.REVERT.getCode() == type) {
			act.revertEdit();
		}
	}
}
