/*
 * Stand-in for the metaio AR SDK's geometry (a rendered 3D model); the stand-in loads none.
 */
package com.metaio.sdk.jni;

public class IGeometry {

	public static final int ANCHOR_TL = 1;
}
