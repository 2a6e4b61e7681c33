/*
 * Supplies the command bar for a photo object: filter, shadow, background, transparency and undo,
 * with positions used as command codes. Icons are decoded once and cached by code. Filter, shadow
 * and transparency open the navigator panel in the matching mode; background and undo call the
 * edit activity directly and are flagged as actions.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

public class PhotoObjectCommandAdapter extends CommandAdapter {
	/**
	 * Five slots, one for each code from 0 to 4.
	 */
	private Bitmap[] mBitmaps = { null, null, null, null, null };

	private enum CommandType {
		/**
		 * Five commands, so getCount returns 5 and positions 0..4 map straight onto these codes.
		 */
		FILTER(0), SHADOW(1), BACKGROUND(2), TRANSPARENCY(3), REVERT(4);

		private int code;

		CommandType(int commandCode) {
			this.code = commandCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	public PhotoObjectCommandAdapter(Activity context) {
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
	 * Returns the cached icon or decodes and caches it; codes outside 0..4 throw
	 * ArrayIndexOutOfBoundsException at the cache lookup.
	 */
	public Bitmap getBitmap(int type) {
		Bitmap bitmap = null;
		if (mBitmaps[type] != null) {
			bitmap = mBitmaps[type];
		} else if (CommandType.FILTER.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_filter);
			mBitmaps[type] = bitmap;
		} else if (CommandType.SHADOW.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_shadow);
			mBitmaps[type] = bitmap;
		} else if (CommandType.BACKGROUND.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_full_screen);
			mBitmaps[type] = bitmap;
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_copy_light);
			mBitmaps[type] = bitmap;
		} else if (CommandType.REVERT.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_revert);
			mBitmaps[type] = bitmap;
		}
		return bitmap;
	}

	/**
	 * An unknown code returns an empty string.
	 */
	public String getText(int type) {
		String text = new String("");
		if (CommandType.FILTER.getCode() == type) {
			text = new String("filter");
		} else if (CommandType.SHADOW.getCode() == type) {
			text = new String("shadow");
		} else if (CommandType.BACKGROUND.getCode() == type) {
			text = new String("background");
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			text = new String("transparency");
		} else if (CommandType.BACKGROUND.getCode() == type) {
			text = new String("foreground");
		} else if (CommandType.REVERT.getCode() == type) {
			text = new String("undo");
		}
		return text;
	}

	/**
	 * Background and undo are actions; filter, shadow and transparency open panels and return
	 * false.
	 */
	public boolean isAction(int type) {
		boolean isAction = false;
		if (CommandType.FILTER.getCode() == type) {
			isAction = false;
		} else if (CommandType.SHADOW.getCode() == type) {
			isAction = false;
		} else if (CommandType.BACKGROUND.getCode() == type) {
			isAction = true;
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			isAction = false;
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
		} else if (CommandType.SHADOW.getCode() == type) {
			act.popupNavigator(Navigator.Mode.SHADOW);
		} else if (CommandType.BACKGROUND.getCode() == type) {
			// Makes the selected photo the background; PhotoBackgroundObjectCommandAdapter's
			// foreground command calls the counterpart method.
			act.setSelectedAsBackground();
		} else if (CommandType.BACKGROUND.getCode() == type) {
			act.setSelectedAsForeground();
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			act.popupNavigator(Navigator.Mode.TRANSPARENCY);
		} else if (CommandType.REVERT.getCode() == type) {
			act.revertEdit();
		}
	}
}
