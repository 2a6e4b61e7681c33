/*
 * Stand-in for the Google Analytics (v2) tracker: it queues hits until EasyTracker.dispatch.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	private final List<String> mHits = new ArrayList<String>();

	public void sendEvent(String category, String action, String label, Long value) {
		send("event " + category + "/" + action + "/" + label + "/" + value);
	}

	synchronized void send(String hit) {
		mHits.add(hit);
	}

	synchronized List<String> drain() {
		List<String> hits = new ArrayList<String>(mHits);
		mHits.clear();
		return hits;
	}
}
