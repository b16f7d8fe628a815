/*
 * Stand-in for the metaio AR SDK's tracking values: one pattern (coordinate system) and whether it
 * is tracked.
 */
package com.metaio.sdk.jni;

public class TrackingValues {

	private final String cosName;
	private final boolean trackingState;

	public TrackingValues(String cosName, boolean trackingState) {
		this.cosName = cosName;
		this.trackingState = trackingState;
	}

	public String getCosName() {
		return cosName;
	}

	public boolean isTrackingState() {
		return trackingState;
	}
}
