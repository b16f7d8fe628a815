/*
 * Stand-in for the metaio AR SDK's AREL interpreter callback: the events that the interpreter
 * reports to the AR screen.
 */
package com.metaio.sdk.jni;

public abstract class IARELInterpreterCallback {

	public void onSDKReady() {
	}

	public void onSceneReady() {
	}

	public boolean openWebsite(String url) {
		return false;
	}

	public boolean openWebsite(String url, boolean openInExternalApp) {
		return false;
	}

	public boolean playVideo(PathOrURL videoPathOrURL) {
		return false;
	}
}
