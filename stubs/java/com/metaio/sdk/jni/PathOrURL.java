/*
 * Stand-in for the metaio AR SDK's path or URL of a media file.
 */
package com.metaio.sdk.jni;

public class PathOrURL {

	private final String value;

	public PathOrURL(String value) {
		this.value = value;
	}

	public boolean isURL() {
		return value.contains("://");
	}

	public String asURL() {
		return value;
	}
}
