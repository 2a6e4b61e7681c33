/*
 * Supplies the command bar for a line object with three entries (theme, delete and undo), each
 * identified by its list position, which is also its command code. Icons are decoded from
 * resources on first request and cached by code, while labels and the action flag come from fixed
 * branches. A click casts the hosting activity to EditActivity and either opens the navigator in
 * theme mode or calls the activity's delete or undo method directly.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

public class LineObjectCommandAdapter extends CommandAdapter {

	/**
	 * Icon cache indexed by command code; its length must match the number of CommandType entries,
	 * because getBitmap indexes it with the raw code.
	 */
	private Bitmap[] mBitmaps = { null, null, null };

	private enum CommandType {
		/**
		 * Codes run 0 to 2 with no gaps, so they equal list positions and array indexes.
		 */
		THEME(0), DELETE(1), REVERT(2);

		private int code;

		CommandType(int commandCode) {
			this.code = commandCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	public LineObjectCommandAdapter(Activity context) {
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
	 * A cached icon is returned as is; otherwise the matching resource is decoded and stored, so
	 * an icon that decodes to a non-null bitmap is decoded once. A code outside 0..2 throws
	 * ArrayIndexOutOfBoundsException at the cache lookup, before any branch runs.
	 */
	public Bitmap getBitmap(int type) {
		Bitmap bitmap = null;
		if (mBitmaps[type] != null) {
			bitmap = mBitmaps[type];
		} else if (CommandType.THEME.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_filter);
			mBitmaps[type] = bitmap;
		} else if (CommandType.DELETE.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_delete);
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
		if (CommandType.THEME.getCode() == type) {
			text = new String("theme");
		} else if (CommandType.DELETE.getCode() == type) {
			text = new String("delete");
		} else if (CommandType.REVERT.getCode() == type) {
			text = new String("undo");
		}
		return text;
	}

	/**
	 * Theme yields false and, in onClicked, opens the navigator panel; delete and undo yield true
	 * and act on the activity directly. An unknown code yields false.
	 */
	public boolean isAction(int type) {
		boolean isAction = false;
		if (CommandType.THEME.getCode() == type) {
			isAction = false;
		} else if (CommandType.DELETE.getCode() == type) {
			isAction = true;
		} else if (CommandType.REVERT.getCode() == type) {
			isAction = true;
		}
		return isAction;
	}

	public void onClicked(int type) {
		// Throws ClassCastException if the adapter was built with any other kind of activity.
		EditActivity act = (EditActivity) getContext();
		if (CommandType.THEME.getCode() == type) {
			// Clears color-only mode before showing the theme gallery, so a color-only setting
			// left from an earlier popup does not carry over.
			act.setNavigatorThemeColorOnly(false);
			act.popupNavigator(Navigator.Mode.THEME);
		} else if (CommandType.DELETE.getCode() == type) {
			act.deleteSelected();
		} else if (CommandType.REVERT.getCode() == type) {
			act.revertEdit();
		}
	}
}
