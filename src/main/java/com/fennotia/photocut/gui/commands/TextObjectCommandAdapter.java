package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;

/**
 * Command strip for a selected text object. Positions 0 to 5 are the CommandType codes.
 */
public class TextObjectCommandAdapter extends CommandAdapter {
	private Bitmap[] mBitmaps = { null, null, null, null, null, null };

	private enum CommandType {
		/**
		 * Codes double as display positions and mBitmaps indexes. getBitmap and getText test by
		 * code, so the order of their branches does not matter.
		 */
		EDIT(0), BACKGROUND(1), SHADOW(2), TRANSPARENCY(3), DELETE(4), REVERT(
				5);

		private int code;

		CommandType(int commandCode) {
			this.code = commandCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	public TextObjectCommandAdapter(Activity context) {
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
	 * Decodes each icon once and reuses it. A type outside 0 to 5 throws from the array lookup.
	 */
	public Bitmap getBitmap(int type) {
		Bitmap bitmap = null;
		if (mBitmaps[type] != null) {
			bitmap = mBitmaps[type];
		} else if (CommandType.BACKGROUND.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_background);
			mBitmaps[type] = bitmap;
		} else if (CommandType.EDIT.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_edit);
			mBitmaps[type] = bitmap;
		} else if (CommandType.SHADOW.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_shadow);
			mBitmaps[type] = bitmap;
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_copy_light);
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

	/**
	 * An unknown type returns an empty label.
	 */
	public String getText(int type) {
		String text = new String("");
		if (CommandType.BACKGROUND.getCode() == type) {
			text = new String("pattern");
		} else if (CommandType.EDIT.getCode() == type) {
			text = new String("edit");
		} else if (CommandType.SHADOW.getCode() == type) {
			text = new String("shadow");
		} else if (CommandType.DELETE.getCode() == type) {
			text = new String("delete");
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			text = new String("transparency");
		} else if (CommandType.REVERT.getCode() == type) {
			text = new String("undo");
		}
		return text;
	}

	/**
	 * The four panel commands return false because their click opens a navigator panel; DELETE and
	 * REVERT act at once.
	 */
	public boolean isAction(int type) {
		boolean isAction = false;
		if (CommandType.BACKGROUND.getCode() == type) {
			isAction = false;
		} else if (CommandType.EDIT.getCode() == type) {
			isAction = true;
		} else if (CommandType.SHADOW.getCode() == type) {
			isAction = false;
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			isAction = false;
		} else if (CommandType.DELETE.getCode() == type) {
			isAction = true;
		} else if (CommandType.REVERT.getCode() == type) {
			isAction = true;
		}
		return isAction;
	}

	public void onClicked(int type) {
		// Assumes the adapter was built with an EditActivity; any other Activity fails this cast.
		EditActivity act = (EditActivity) getContext();
		if (CommandType.BACKGROUND.getCode() == type) {
			act.popupNavigator(Navigator.Mode.BACKGROUND);
		} else if (CommandType.EDIT.getCode() == type) {
			act.editText();
		} else if (CommandType.SHADOW.getCode() == type) {
			act.popupNavigator(Navigator.Mode.SHADOW);
		} else if (CommandType.TRANSPARENCY.getCode() == type) {
			act.popupNavigator(Navigator.Mode.TRANSPARENCY);
		} else if (CommandType.DELETE.getCode() == type) {
			act.deleteSelected();
		} else if (CommandType.REVERT.getCode() == type) {
			act.revertEdit();
		}
	}
}
