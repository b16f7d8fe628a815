/*
 * Stand-in for the metaio AR SDK's 3D vector.
 */
package com.metaio.sdk.jni;

public class Vector3d {

	public float x;
	public float y;
	public float z;

	public Vector3d(float value) {
		this.x = value;
		this.y = value;
		this.z = value;
	}
}
