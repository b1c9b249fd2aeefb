/*
 * A stand-in for the analytics library's GoogleAnalyticsTracker (not served by Maven Central).
 * It sends nothing: it keeps the page views of a session and logs them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		pageViews.clear();
		Log.i(TAG, "session started: " + accountId);
	}

	public void trackPageView(String page) {
		pageViews.add(page);
		Log.i(TAG, "page view: " + page);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped: " + accountId + " " + pageViews);
		pageViews.clear();
	}
}
