/*
 * Stand-in for the metaio AR SDK's AREL interpreter. It hands the AR web view's link loads to the
 * interpreter callback and reports a scene as ready when its file exists; it renders nothing.
 */
package com.metaio.sdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.metaio.sdk.jni.IARELInterpreterCallback;
import com.metaio.sdk.jni.IMetaioSDKAndroid;
import com.metaio.sdk.jni.Vector3d;

import java.io.File;

public class ARELInterpreter {

	private IARELInterpreterCallback callback = null;

	public void registerCallback(IARELInterpreterCallback callback) {
		this.callback = callback;
	}

	public void initWebView(WebView webView, Activity activity) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return callback.openWebsite(url);
			}
		});
	}

	public void initialize(IMetaioSDKAndroid sdk, View.OnTouchListener gestureHandler) {
	}

	public boolean loadARELFile(File arelFile) {
		if (!arelFile.exists()) {
			return false;
		}
		callback.onSceneReady();
		return true;
	}

	public void setRadarProperties(int anchor, Vector3d translation, Vector3d scale) {
	}
}
