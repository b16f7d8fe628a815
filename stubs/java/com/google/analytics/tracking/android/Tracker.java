/*
 * Stand-in for Google Analytics v3's tracker: keeps its fields and logs each hit that it sends with
 * all its fields (tag GAV3), instead of sending it to the service.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public synchronized void set(String name, String value) {
		fields.put(name, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> allFields = new TreeMap<String, String>(fields);
		allFields.putAll(hit);
		Log.i("GAV3", "Sending hit: " + allFields);
	}
}
