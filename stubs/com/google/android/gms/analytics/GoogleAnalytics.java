/* Stand-in for Google Play services' GoogleAnalytics (analytics service): the app's analytics instance, which makes one tracker per tracking id. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and activity reports are only stored or counted here, and no hits are ever dispatched,
 * whereas the library sends collected hits to Google Analytics.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private int localDispatchPeriod = 1800;
	private Application autoReportsApplication;
	private int startedActivities = 0;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}

	public void enableAutoActivityReports(Application application) {
		autoReportsApplication = application;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public void reportActivityStart(Activity activity) {
		startedActivities++;
	}

	public void reportActivityStop(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
	}
}
