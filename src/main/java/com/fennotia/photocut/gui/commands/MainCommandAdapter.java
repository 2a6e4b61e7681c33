/*
 * Supplies the main command bar: photo, camera, text, undo and an optional no-ads entry, with each
 * entry's position used as its command code. The no-ads flag is set at construction or later
 * through setShowNoAds, and the code here reads it only in getCount, so hiding no-ads works by
 * trimming the last position. Icons are decoded lazily and cached per code. Clicks go straight to
 * EditActivity methods; failures to launch the gallery or camera are caught and shown as a short
 * toast instead of propagating.
 */
package com.fennotia.photocut.gui.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.edit.EditActivity;
import com.fennotia.photocut.gui.edit.EditView;

public class MainCommandAdapter extends CommandAdapter {
	/**
	 * One slot per CommandType code, 0 to 4; getBitmap indexes it directly by code.
	 */
	private Bitmap[] mBitmaps = { null, null, null, null, null };

	private enum CommandType {
		/**
		 * NOADS must keep the highest code, because getCount hides it by dropping the last
		 * position.
		 */
		PHOTO(0), CAMERA(1), TEXT(2), REVERT(3), NOADS(4);

		private int code;

		CommandType(int commandCode) {
			this.code = commandCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	private boolean mShowNoAds = false;

	public MainCommandAdapter(Activity context, boolean showNoAds) {
		super(context);
		mShowNoAds = showNoAds;
	}

	public int getCount() {
		// Five entries with the flag set, four without. For example, false gives 5 - 1 = 4, so
		// positions run 0..3 and NOADS is left out.
		return CommandType.values().length - (mShowNoAds ? 0 : 1);
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the cached icon, or decodes and caches it. Codes outside 0..4 throw
	 * ArrayIndexOutOfBoundsException at the cache check.
	 */
	public Bitmap getBitmap(int type) {
		Bitmap bitmap = null;
		if (mBitmaps[type] != null) {
			bitmap = mBitmaps[type];
		} else if (CommandType.PHOTO.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_gallery);
			mBitmaps[type] = bitmap;
		} else if (CommandType.CAMERA.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_camera);
			mBitmaps[type] = bitmap;
		} else if (CommandType.TEXT.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_text);
			mBitmaps[type] = bitmap;
		} else if (CommandType.REVERT.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_menu_revert);
			mBitmaps[type] = bitmap;
		} else if (CommandType.NOADS.getCode() == type) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.currency_sign_dollar2_checkmark);
			mBitmaps[type] = bitmap;
		}
		return bitmap;
	}

	public String getText(int type) {
		String text = new String("");
		if (CommandType.PHOTO.getCode() == type) {
			text = new String("photo");
		} else if (CommandType.CAMERA.getCode() == type) {
			text = new String("camera");
		} else if (CommandType.TEXT.getCode() == type) {
			text = new String("text");
		} else if (CommandType.REVERT.getCode() == type) {
			text = new String("undo");
		} else if (CommandType.NOADS.getCode() == type) {
			text = new String("no ads");
		}
		return text;
	}

	/**
	 * Each of the five known codes yields true; an unknown code yields false.
	 */
	public boolean isAction(int type) {
		boolean isAction = false;
		if (CommandType.PHOTO.getCode() == type) {
			isAction = true;
		} else if (CommandType.CAMERA.getCode() == type) {
			isAction = true;
		} else if (CommandType.TEXT.getCode() == type) {
			isAction = true;
		} else if (CommandType.REVERT.getCode() == type) {
			isAction = true;
		} else if (CommandType.NOADS.getCode() == type) {
			isAction = true;
		}
		return isAction;
	}

	public void onClicked(int type) {
		// Throws ClassCastException unless the adapter was created with an EditActivity.
		EditActivity act = (EditActivity) getContext();
		if (CommandType.PHOTO.getCode() == type) {
			try {
				act.startGallery();
			} catch (ActivityNotFoundException e) {
				String text = "cannot find gallery application";
				Toast toast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (CommandType.CAMERA.getCode() == type) {
			try {
				act.startCamera();
			} catch (ActivityNotFoundException e) {
				String text = "cannot find camera application";
				Toast toast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
				toast.show();
			} catch (IllegalStateException e) {
				String text = "internal error, please try again later";
				Toast toast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (CommandType.TEXT.getCode() == type) {
			act.startText();
		} else if (CommandType.REVERT.getCode() == type) {
			act.revertEdit();
		} else if (CommandType.NOADS.getCode() == type) {
			act.noads();
		}
	}

	public void setMode(EditView.EditMode mode) {
	}

	/**
	 * Takes effect the next time getCount is called; nothing in this method notifies the list
	 * view.
	 */
	public void setShowNoAds(boolean show) {
		mShowNoAds = show;
	}
}
