package com.fennotia.photocut.gui.edit;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Shows a short toast for each ad event.
 */
public class ToastAdListener extends AdListener {

	private Context mContext;

	public ToastAdListener(Context context) {
		mContext = context;
	}

	@Override
	public void onAdLoaded() {
		Toast.makeText(mContext, "onAdLoaded()", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		String reason;
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			reason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			reason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			reason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			reason = "No fill";
			break;
		default:
			reason = "Unknown error";
			break;
		}
		Toast.makeText(mContext, "onAdFailedToLoad(" + reason + ")", Toast.LENGTH_SHORT).show();
	}
}
