/*
 * Stand-in for the metaio AR SDK's list of tracking values of one frame.
 */
package com.metaio.sdk.jni;

import java.util.ArrayList;

public class TrackingValuesVector extends ArrayList<TrackingValues> {

	private static final long serialVersionUID = 1L;
}
