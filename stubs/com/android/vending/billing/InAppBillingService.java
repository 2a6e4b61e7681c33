/*
 * Stand-in for the store's in-app billing service. There is no store here: billing is
 * supported, nothing is owned, and every purchase is refused as unpaid.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_MESSAGE = "RESPONSE_MESSAGE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

	/** Connects to the store for this app. */
	public static InAppBillingService connect(Context context, String publicKey) {
		return new InAppBillingService();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	/** The items owned, under INAPP_PURCHASE_ITEM_LIST: none. */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt(RESPONSE_CODE, RESULT_OK);
		owned.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		return owned;
	}

	/** A purchase's screen (a PendingIntent under BUY_INTENT) where the store sells it: never. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		Bundle refused = new Bundle();
		refused.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		refused.putString(RESPONSE_MESSAGE, "The purchase was not paid.");
		return refused;
	}

	public void release() {
	}
}
