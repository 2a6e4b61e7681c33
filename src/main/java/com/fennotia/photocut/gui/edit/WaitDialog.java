/*
 * Shows an indeterminate "Loading" dialog on the UI thread, runs EditActivity.runWaitDialogJob
 * with the first argument on a background thread, then dismisses the dialog when that returns.
 */
package com.fennotia.photocut.gui.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class WaitDialog extends AsyncTask<String, String, String>{
	private ProgressDialog mProgress;
	private Activity mContext;

	public WaitDialog(Activity context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(String... params) {
		// The context must be an EditActivity, or this cast fails on the background thread.
		EditActivity act = (EditActivity)mContext;
		act.runWaitDialogJob(params[0]);

		return null;
	}

	@Override
	protected void onPreExecute() {
		 mProgress = ProgressDialog.show(mContext, "Loading", "Please wait ...", true);
	}

	@Override
	protected void onProgressUpdate(String... values) {
	}

	@Override
	protected void onPostExecute(String file) {
		mProgress.dismiss();
	}

	public void incrementProgressBy(int diff) {
		mProgress.incrementProgressBy(diff);
	}
}
