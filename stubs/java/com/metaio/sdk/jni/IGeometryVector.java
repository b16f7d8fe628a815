/*
 * Stand-in for the metaio AR SDK's list of loaded geometries.
 */
package com.metaio.sdk.jni;

import java.util.ArrayList;

public class IGeometryVector extends ArrayList<IGeometry> {

	private static final long serialVersionUID = 1L;
}
