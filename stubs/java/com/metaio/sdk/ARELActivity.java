/*
 * Stand-in for the metaio AR SDK's ARELActivity (a renderer, tracker and camera user that no
 * registry serves). It sets the GUI layout, creates the SDK, surface view, gesture handler and
 * interpreter, and reports the surface and the SDK as ready once onCreate has finished. It renders
 * nothing.
 */
package com.metaio.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.metaio.sdk.jni.IARELInterpreterCallback;
import com.metaio.sdk.jni.IMetaioSDKAndroid;
import com.metaio.sdk.jni.PathOrURL;

public abstract class ARELActivity extends Activity {

	protected WebView mWebView = null;
	protected ARELInterpreter mARELInterpreter = null;
	protected IMetaioSDKAndroid metaioSDK = null;
	protected MetaioSurfaceView mSurfaceView = null;
	protected View.OnTouchListener mGestureHandler = null;
	protected IARELInterpreterCallback mARELCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getGUILayout());

		metaioSDK = new IMetaioSDKAndroid();
		mSurfaceView = new MetaioSurfaceView(this);
		mGestureHandler = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		};
		mARELInterpreter = new ARELInterpreter();
		mARELCallback = getARELInterpreterCallback();
		mARELInterpreter.registerCallback(mARELCallback);

		// posted, so the surface comes up after the subclass's onCreate has finished
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mSurfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						onSurfaceCreated();
						mARELCallback.onSDKReady();
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSurfaceView.onPause();
		metaioSDK.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSurfaceView.onResume();
		metaioSDK.resume();
	}

	@Override
	protected void onDestroy() {
		onSurfaceDestroyed();
		mSurfaceView.release();
		metaioSDK.delete();
		super.onDestroy();
	}

	/**
	 * Called on the GL thread for every frame while the surface view is resumed.
	 */
	public void onDrawFrame() {
	}

	public void onSurfaceCreated() {
	}

	public void onSurfaceDestroyed() {
	}

	protected IARELInterpreterCallback getARELInterpreterCallback() {
		return new ARELInterpreterCallback();
	}

	public boolean onScreenshot(Bitmap bitmap, boolean saveToGalleryWithoutDialog) {
		return true;
	}

	protected abstract int getGUILayout();

	public class ARELInterpreterCallback extends IARELInterpreterCallback {

		@Override
		public boolean playVideo(PathOrURL videoPathOrURL) {
			return false;
		}
	}
}
