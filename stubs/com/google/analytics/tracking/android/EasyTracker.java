/*
 * Stand-in for the Google Analytics (v2) EasyTracker. Nothing is sent anywhere: the tracker
 * queues its hits, and dispatch writes them to the Android log and empties the queue.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	static final String TAG = "EasyTracker";

	private static EasyTracker sInstance;
	private static Tracker sTracker;

	public static EasyTracker getInstance() {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public static Tracker getTracker() {
		if (sTracker == null)
			sTracker = new Tracker();
		return sTracker;
	}

	public void activityStart(Activity activity) {
		getTracker().send("activity start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		getTracker().send("activity stop " + activity.getClass().getName());
	}

	public void dispatch() {
		for (String hit : getTracker().drain()) {
			Log.i(TAG, hit);
		}
	}
}
