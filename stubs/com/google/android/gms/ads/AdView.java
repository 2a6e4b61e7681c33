/*
 * Stand-in for the Google Mobile Ads banner view. There is no ad network here: the view shows
 * nothing, and each loadAd tells its listener, after the call, that no ad was filled.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mListener = null;
	}
}
