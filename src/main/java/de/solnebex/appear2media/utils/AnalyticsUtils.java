/*
 * Interprets URLs with the "analytics" scheme as Google Analytics commands: the host picks the
 * command and the '&'-separated query supplies positional arguments. A _setAccount URL creates a
 * tracker for the given ID and makes it the default. Later _trackPageview and _trackEvent URLs
 * send hits through that default tracker, so an account must be set first or they only log.
 */
package de.solnebex.appear2media.utils;

import android.net.Uri;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsUtils {

	private final static String LOG_TAG = "ANALYTICS_UTILS";


	/**
	 * Returns true whenever the scheme is "analytics", even for an unknown host or missing
	 * arguments, so the caller can treat the URL as consumed; any other URL returns false.
	 */
	public static boolean handleGoogleAnalytics(GoogleAnalytics ga, String targetUrl) {
		// #ANALYTICS REQUESTS
		Uri analyticsUrl = Uri.parse(targetUrl);
		if ("analytics".equals(analyticsUrl.getScheme())) {
			String[] params = null;
			String query = analyticsUrl.getQuery();
			if (query != null) {
				params = query.split("&");
			}
			if ("_setAccount".equals(analyticsUrl.getHost())) {
				// #ANALYTICS SETTING A TRACKING ID
				if ((params == null) || (params.length < 1)) {
					Log.d(LOG_TAG, "handleGoogleAnalytics cannot set GA tracking ID");
				} else {
					// dispatch hits every 5 seconds
					GAServiceManager.getInstance().setLocalDispatchPeriod(5);
					// debugging
					ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

					// set tracking id and anonymize IP address
					Log.d(LOG_TAG, "handleGoogleAnalytics setting tracking ID to " + params[0]);
					// Each _setAccount call replaces the default tracker, so the last ID given
					// wins for later pageviews and events.
					Tracker tracker = ga.getTracker(params[0]);
					tracker.set("&aip", "1");
					// set tracker as default
					ga.setDefaultTracker(tracker);
				}
			} else if ("_trackPageview".equals(analyticsUrl.getHost())) {
				// #ANALYTICS SENDING A PAGEVIEW
				if ((params == null) || (params.length < 1)) {
					Log.d(LOG_TAG, "handleGoogleAnalytics missing _trackPageview logPage");
				} else {
					// get current default tracker
					Tracker tracker = ga.getDefaultTracker();
					String logPage = params[0];
					if (tracker == null) {
						Log.d(LOG_TAG, "handleGoogleAnalytics no default tracker set.");
					} else {
						// post pageview
						Log.d(LOG_TAG, "handleGoogleAnalytics sendView:" + logPage);
						// always anonymize IP address
						tracker.set("&aip", "1");
						// set screen name
						tracker.set("&cd", logPage);
						// send
						tracker.send(MapBuilder.createAppView().build());
					}
				}
			} else if ("_trackEvent".equals(analyticsUrl.getHost())) {
				// #ANALYTICS SENDING A EVENT
				if ((params == null) || (params.length < 3)) {
					Log.d(LOG_TAG, "handleGoogleAnalytics missing _trackEvent parameters");
				} else {
					Tracker tracker = ga.getDefaultTracker();
					String category = params[0];
					String action = params[1];
					String label = params[2];
					if (tracker == null) {
						Log.d(LOG_TAG, "handleGoogleAnalytics no default tracker set.");
					} else {
						// post event
						Log.d(LOG_TAG, "handleGoogleAnalytics sendEvent(" + category + " " + action + " " + label);
						// always anonymize IP address
						tracker.set("&aip", "1");
						// The event value is passed as null, and any arguments beyond the third
						// are ignored.
						tracker.send(MapBuilder.createEvent(category, action, label, null).build());
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}
}
