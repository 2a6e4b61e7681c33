/*
 * Wraps one media row by copying its file path and id out of the cursor when it is constructed,
 * and decodes that file into a bitmap scaled down toward a target size.
 */
package com.fennotia.photocut.content;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PhotoEntry {
	String mData;
	long mId;
	
	Cursor mCursor;
	private final int DEFAULT_PHOTO_SIZE = 128;
	
	/**
	 * The cursor must be positioned on a row whose projection includes the data and id columns.
	 */
	PhotoEntry(Cursor c) {
		mCursor = c;
		mData = MediaStoreAccess.getData(mCursor);
		mId = MediaStoreAccess.getRecordId(mCursor);
	}

	public Bitmap getImageBitmap() {
		return getImageBitmap(mData, DEFAULT_PHOTO_SIZE);
	}
	
	public Bitmap getImageBitmap(int to) {
		return getImageBitmap(mData, to);
	}

	/**
	 * Decodes the bounds first, then takes the larger of width/to and height/to using integer
	 * division. For example, a 1000x750 image with to of 128 gives 7 and 5, so the sample size is
	 * 7. Any failure, including a to of 0, is logged and yields null.
	 */
	private Bitmap getImageBitmap(String url, int to) {
		Bitmap bm = null;
		BitmapFactory.Options option = new BitmapFactory.Options();
		
		try {
			option.inJustDecodeBounds = true;
			getImageBitmap(url, option);
			
			int sampleSize = Math.max(Math.round(option.outWidth / to), Math.round(option.outHeight / to));
			if (sampleSize < 1) {
				sampleSize = 1;
			}
			
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			if (sampleSize != 1) {
				sampleOptions.inSampleSize = sampleSize;
			}
			bm = getImageBitmap(url, sampleOptions);
		} catch (Exception e) {
			Log.e("PhotoEntry", "Open file " + url + " ", e);
			bm = null;
		}
		return bm;
	}
	
	private Bitmap getImageBitmap(String url, BitmapFactory.Options option) throws FileNotFoundException, Exception {
		Bitmap bm = null;

		try {
			// throws FileNotFoundException when the file is missing
			new FileInputStream(url).close();
			bm = BitmapFactory.decodeFile(url, option);
		} catch (FileNotFoundException e) {
			throw (e);
		}
		return bm;
	}

	
	public long getRecordId() {
		return mId;
	}
}
