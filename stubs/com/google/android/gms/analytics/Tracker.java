/* Stand-in for Google Play services' Tracker (analytics service): keeps every hit it sends, with the tracker's own values merged in. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sent hits are only kept in hits and the enable switches only stored, whereas the library
 * dispatches hits to Google Analytics.
 */
public class Tracker {
	/** Every hit sent, in order. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, String> values = new HashMap<String, String>();
	private boolean advertisingIdCollection = false;
	private boolean autoActivityTracking = false;
	private boolean exceptionReporting = false;

	Tracker(String trackingId) {
		values.put("&tid", trackingId);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}

	public void enableExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}

	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	public synchronized String get(String key) {
		return values.get(key);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> merged = new HashMap<String, String>(values);
		merged.putAll(hit);
		hits.add(merged);
	}
}
