package com.fennotia.photocut.gui.util;

import android.content.Context;
import android.util.Log;

/**
 * The process-wide handler of uncaught exceptions: it logs each one with its stack trace and hands
 * it on to the handler that was the default before the first of them, so the process still ends as
 * Android ends it.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UnCaughtException";

	private Context mContext;
	private Thread.UncaughtExceptionHandler mPrevious;

	public UnCaughtException(Context context) {
		mContext = context;
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		// A later editor hands on to the handler that was there before the first one.
		if (mPrevious instanceof UnCaughtException)
			mPrevious = ((UnCaughtException) mPrevious).mPrevious;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, mContext.getPackageName() + ": uncaught exception in thread " + thread.getName(), ex);
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, ex);
	}
}
