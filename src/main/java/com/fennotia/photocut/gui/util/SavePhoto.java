/*
 * Saves a bitmap as a JPEG in a folder on external storage, on an AsyncTask background thread,
 * adds it to the media store, and then signals a Handler. The caller runs execute with the bitmap
 * and waits for the empty message with what 0. Only then should it read isSucceed and getPath,
 * because onPostExecute sets both on the UI thread just before sending that message; before that
 * they read false and null.
 */
package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavePhoto extends AsyncTask<Bitmap, Void, String> {
	private Context mContext;
	private Handler mHandler;
	private boolean mSucceed = false;
	private String mPath;	
	
	public SavePhoto(Context context, Handler handler) {
		super();
		mContext = context;
		mHandler = handler;
	}
	
	/**
	 * Builds the path from the external storage root plus the fixed folder name from Preferences.
	 */
	public static String getPhotoDir() {
		String dir = Environment.getExternalStorageDirectory().getPath();
		dir += "/";
		dir += Preferences.editSaveDirName();
		return dir;
	}
	
	/**
	 * Names the file after the current time in milliseconds, so two saves in the same millisecond
	 * share a name and the later one deletes the earlier file.
	 */
	public static String getPhotoName() {
		return String.valueOf(System.currentTimeMillis()) + ".jpg";
	}

	@Override
	protected String doInBackground(Bitmap... params) {
		String path = null;
		
		// Only the first bitmap is used, and it is recycled after writing, so the caller must not
		// draw it afterwards.
		Bitmap bm = params[0];		
		
        String dirPath = getPhotoDir();
        String fileName = getPhotoName();

        // get or create directory
        File dir = new File(dirPath);
        if (dir.exists() == false) {
            dir.mkdirs();
            try {
            	Thread.sleep(200);
            } catch (InterruptedException e) {
            	// ignore now
            }
        }
        // A file sitting at the folder's path is deleted and replaced by a folder.
        if (dir.isDirectory() == false) {
            dir.delete();
            dir.mkdirs();
            try {
            	Thread.sleep(200);
            } catch (InterruptedException e) {
            	// ignore now
            }
        }

        // save bitmap to file
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
        
        // If the folder still does not exist, path stays null, and onPostExecute reports that as
        // failure.
        if (!dir.exists()) {
        	path = null;
        } 
        else {
            android.graphics.Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            try {
                FileOutputStream out = new FileOutputStream(file.getPath());
                try {
                    // Quality 100 is the highest JPEG quality, and the finally block closes the
                    // stream even if compress throws.
                    bm.compress(fmt, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }

                // now we need to scan media
                bm.recycle();
                
                // path is set only after insertImage returns, so a throw there leaves the result
                // null even though the file was written.
                MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                path = file.getAbsolutePath();
                // end scan media
            }
            catch (IOException e) {
            	Log.e("SavePhoto", "Exception in save photo : ", e);
            }
            catch (OutOfMemoryError e) {
            	Log.e("SavePhoto", "Exception in save photo : ", e);
            }
            catch (Throwable e) {
            	// any other failure leaves path null
            }
        }
        
        return path;
	}
	
	/**
	 * Runs on the UI thread: success means a non-null path came back.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			mSucceed = false;
		} else {
			mSucceed = true;
		}
		mPath = result;
		
		mHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	public boolean isSucceed() {
		return mSucceed;
	}
	
	public String getPath() {
		return mPath;
	}
}
