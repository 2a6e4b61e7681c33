package com.fennotia.photocut.gui.edit;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

/**
 * The free version's purchase of "no ads" through the store's in-app billing.
 */
public class BillingHelper {

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final String SKU_NO_ADS = "no_ads";
	/** NativeGalleryActivity hands the purchase result back under this code. */
	private static final int BILLING_FINISH_ACTIVITY_REQUEST_CODE = 4746;

	private EditActivity mActivity;
	private InAppBillingService mService;
	private boolean mSupported;
	private boolean mPremium = false;

	/**
	 * The store's public key for this app. This source holds none, so the key is empty.
	 */
	public static String getKey() {
		return "";
	}

	public BillingHelper(EditActivity activity, String key) {
		mActivity = activity;
		mService = InAppBillingService.connect(activity, key);
		mSupported = mService.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE)
				== InAppBillingService.RESULT_OK;
		if (mSupported)
			queryPurchases();
	}

	public boolean isOK() {
		return mSupported;
	}

	public boolean isPremiumUser() {
		return mPremium;
	}

	/** Asks the store whether the no-ads item is owned. */
	private void queryPurchases() {
		Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE, null);
		ArrayList<String> items = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
		mPremium = owned.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.RESULT_OK
				&& items != null && items.contains(SKU_NO_ADS);
	}

	/**
	 * Starts the purchase with the wait screen up; a refusal takes it down and tells the reason.
	 */
	public void onNoAdsButtonClicked() {
		mActivity.setWaitScreen(true);
		new WaitDialog(mActivity).execute(EditActivity.WAIT_DIALOG_JOB_ASYNC);
		Bundle buy = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), SKU_NO_ADS, ITEM_TYPE, "");
		PendingIntent intent = buy.getParcelable(InAppBillingService.BUY_INTENT);
		if (buy.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.RESULT_OK || intent == null) {
			mActivity.setWaitScreen(false);
			mActivity.alert(buy.getString(InAppBillingService.RESPONSE_MESSAGE));
			return;
		}
		try {
			mActivity.startIntentSenderForResult(intent.getIntentSender(),
					BILLING_FINISH_ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mActivity.setWaitScreen(false);
			mActivity.alert(e.getMessage());
		}
	}

	/**
	 * After the store's purchase screen: asks the store again, and once the item is owned the ads
	 * and the no-ads command go.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != BILLING_FINISH_ACTIVITY_REQUEST_CODE)
			return;
		mActivity.setWaitScreen(false);
		queryPurchases();
		if (mPremium)
			mActivity.updateUI4Purchase();
	}

	public void dispose() {
		mService.release();
		mService = null;
	}
}
