/*
 * Supplies three commands (pattern, theme and undo) to a command gallery. Each gallery position
 * equals its CommandType code. Icons are decoded from drawables on first request and cached by
 * position in mBitmaps. Pattern and theme open the matching navigator mode in EditActivity. Undo
 * reverts the edit, and because isAction returns true for it, CommandAdapter.setSelected does not
 * record it as the selected item.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

public class BackgroundObjectCommandAdapter extends CommandAdapter {

	private enum CommandType {
		BACKGROUND(0), THEME(1), REVERT(2);
		private int code;

		private CommandType(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Holds one slot per CommandType code, so its length must match CommandType.values().length.
	 */
	private Bitmap[] mBitmaps = { null, null, null };

	public BackgroundObjectCommandAdapter(Activity context) {
		super(context);
	}

	public int getCount() {
		return CommandType.values().length;
	}
	
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The argument must be in 0..2, because the array is indexed before the codes are compared.
	 * Each icon is decoded once and then served from mBitmaps.
	 */
	public Bitmap getBitmap(int t) {
		if (mBitmaps[t] != null) {
			return mBitmaps[t];
		} else if (CommandType.BACKGROUND.getCode() == t) {
			mBitmaps[t] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_menu_background);
			return mBitmaps[t];
		} else if (CommandType.THEME.getCode() == t) {
			mBitmaps[t] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_menu_filter);
			return mBitmaps[t];
		} else if (CommandType.REVERT.getCode() == t) {
			mBitmaps[t] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_menu_revert);
			return mBitmaps[t];
		} else {
			return null;
		}
	}

	public String getText(int t) {
		if (CommandType.BACKGROUND.getCode() == t) {
			return new String("pattern");
		} else if (CommandType.THEME.getCode() == t) {
			return new String("theme");
		} else if (CommandType.REVERT.getCode() == t) {
			return new String("undo");
		} else {
			return new String("");
		}
	}

	/**
	 * Only REVERT counts as an action. The other commands stay highlighted after a click.
	 */
	public boolean isAction(int t) {
		if (CommandType.BACKGROUND.getCode() == t) {
			return false;
		} else if (CommandType.THEME.getCode() == t) {
			return false;
		} else if (CommandType.REVERT.getCode() == t) {
			return true;
		} else {
			return false;
		}
	}

	public void onClicked(int t) {
		EditActivity act = (EditActivity) getContext();

		if (CommandType.BACKGROUND.getCode() == t) {
			act.popupNavigator(Navigator.Mode.BACKGROUND);
		} else if (CommandType.THEME.getCode() == t) {
			act.setNavigatorThemeColorOnly(false);
			act.popupNavigator(Navigator.Mode.THEME);
		} else if (CommandType.REVERT.getCode() == t) {
			act.revertEdit();
		}
	}
}
