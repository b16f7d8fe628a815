/*
 * Stand-in for the metaio AR SDK (a renderer and tracker that no registry serves). It tracks the
 * patterns that a run says are in view of the camera, loads no geometry, and hands out the
 * device's camera, whose flash mode the torch calls switch.
 */
package com.metaio.sdk.jni;

import android.app.Activity;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IMetaioSDKAndroid {

	private static volatile List<String> cosNamesInView = new ArrayList<String>();

	private static Camera camera = null;

	/**
	 * Says which patterns (COS names) the camera sees now, as a real camera image would.
	 */
	public static void setCosNamesInView(String... cosNames) {
		cosNamesInView = new ArrayList<String>(Arrays.asList(cosNames));
	}

	public TrackingValuesVector getTrackingValues() {
		TrackingValuesVector poses = new TrackingValuesVector();
		for (String cosName : cosNamesInView) {
			poses.add(new TrackingValues(cosName, true));
		}
		return poses;
	}

	public IGeometryVector getLoadedGeometries() {
		return new IGeometryVector();
	}

	public void unloadGeometry(IGeometry geometry) {
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * Releases the camera; called when the AR activity is destroyed.
	 */
	public void delete() {
		synchronized (IMetaioSDKAndroid.class) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	public static synchronized Camera getCamera(Activity activity) {
		if (camera == null) {
			camera = Camera.open();
		}
		return camera;
	}

	public static void startTorch(Activity activity) {
		setFlashMode(activity, Camera.Parameters.FLASH_MODE_TORCH);
	}

	public static void stopTorch(Activity activity) {
		setFlashMode(activity, Camera.Parameters.FLASH_MODE_OFF);
	}

	private static void setFlashMode(Activity activity, String flashMode) {
		Camera camera = getCamera(activity);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(flashMode);
		camera.setParameters(parameters);
	}
}
