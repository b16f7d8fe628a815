/*
 * Exercises the AR scanner screen: setUp resets the static singletons, starts the library, builds
 * the activity and waits for the READY state, and tearDown clears the patterns the AR SDK class
 * reports in view. Tests drive the screen by feeding URLs to its web view client, by the
 * controller's lifecycle calls and by the SDK class's static setters, then poll views or the AR
 * state through TestSupport.settle.
 */
package de.solnebex.appear2media;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;

import com.metaio.sdk.jni.IMetaioSDKAndroid;

import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.plugin.IArCallback;
import de.solnebex.appear2media.plugin.WebAppLibraryInterface;
import de.solnebex.appear2media.plugin.WebAppStorageInterface;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR screen through the AR SDK's stand-in, on the content package that the first start
 * imported.
 */
@RunWith(RobolectricTestRunner.class)
public class ArScreenTest {

	private ActivityController<StaticContentScannerActivity> controller;
	private StaticContentScannerActivity ar;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		// Resetting comes first because Robolectric keeps static fields between tests; startLib
		// runs before the activity is built, as the splash screen would have started the library
		// earlier.
		TestSupport.resetSingletons();
		TestSupport.startLib();
		controller = Robolectric.buildActivity(StaticContentScannerActivity.class).setup();
		ar = controller.get();
		webView = ar.getARWebView();
		awaitReady();
	}

	@After
	public void tearDown() {
		// Clears the patterns in view that a test may have set, so the next test starts with none.
		IMetaioSDKAndroid.setCosNamesInView();
		controller.pause().stop().destroy();
	}

	@Test
	public void aPatternInViewHidesTheScanHintOnceAndLeavingShowsItOnce() throws Exception {
		assertEquals(View.VISIBLE, ar.scanHint.getVisibility());

		IMetaioSDKAndroid.setCosNamesInView("cos1");
		awaitScanHint(View.GONE);
		// the tracking start fires once: later frames leave the hint alone
		ar.scanHint.setVisibility(View.VISIBLE);
		TestSupport.idleFor(300);
		assertEquals(View.VISIBLE, ar.scanHint.getVisibility());

		// The reverse: leaving the view shows the hint once, and a hint hidden by hand stays
		// hidden.
		ar.scanHint.setVisibility(View.GONE);
		IMetaioSDKAndroid.setCosNamesInView();
		awaitScanHint(View.VISIBLE);
		ar.scanHint.setVisibility(View.GONE);
		TestSupport.idleFor(300);
		assertEquals(View.GONE, ar.scanHint.getVisibility());
	}

	@Test
	public void anArelLinkIsHandedToTheContentHandlers() {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://page.example/info?a2mtype=SingleLinkPrint&a2mtitle=Info");

		Intent intent = shadowOf(ar).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), intent.getComponent().getClassName());
		// The query with the type and title is stripped from the value the web screen gets.
		assertEquals("http://page.example/info", ((Content) intent.getSerializableExtra("EXTRA_CONTENT")).getValue());
		assertFalse(intent.getBooleanExtra("ENABLE_WEB_NAVIGATION", true));
	}

	@Test
	public void loadCommandsReloadTheInitialPackageUseTheCurrentSourceAndWaitForReady() throws Exception {
		// INITIAL reloads the first package without a download; a command while loading is ignored
		openArelLink("appear://loadContentPackage?key=INITIAL");
		// The INITIAL command switches to UPDATING at once, so the next command arrives while
		// loading.
		assertEquals(IArCallback.State.UPDATING, ar.arCallback.getArState());
		openArelLink("appear://loadContentPackage?key=missing&sourceKey=CURRENT");
		awaitReady();
		// Idling another 500 ms and still seeing READY shows the ignored command did not start
		// later.
		TestSupport.idleFor(500);
		assertEquals(IArCallback.State.READY, ar.arCallback.getArState());

		// CURRENT is the screen's own source key, where the package is stored
		openArelLink("appear://loadContentPackage?key=turnon&sourceKey=CURRENT");
		assertEquals(View.VISIBLE, ar.progressBar.getVisibility());
		awaitReady();
		// No alert dialog means the turnon package loaded without an error.
		assertNull(ShadowAlertDialog.getLatestDialog());

		// after another package, the initial scene's links belong to the initial package again
		openArelLink("appear://loadContentPackage?key=flyer");
		awaitReady();
		openArelLink("appear://loadContentPackage?key=INITIAL");
		awaitReady();
		openArelLink("http://page.example/info");
		// The link's content names turnon as parent, not flyer, the package loaded just before
		// INITIAL.
		assertEquals("turnon", ((Content) shadowOf(ar).getNextStartedActivity().getSerializableExtra("EXTRA_CONTENT")).getParentKey());
	}

	@Test
	public void pauseResumeAndScreenshotsAreToldToThePage() throws Exception {
		controller.pause();
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("handleAppCallbacks('ON_PAUSE')"));
		controller.resume();
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("handleAppCallbacks('ON_RESUME')"));

		assertTrue(ar.onScreenshot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false));
		// The page call is only checked after one idle pass of the main looper.
		TestSupport.idleFor(0);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("handleAppCallbacks('ON_SAVED_SCREENSHOT')"));
	}

	@Test
	public void thePageGetsTheLibraryAndAStorageThatOutlivesTheScreen() {
		// isOnline is true because resetSingletons set an active Wi-Fi network.
		assertTrue(((WebAppLibraryInterface) shadowOf(webView).getJavascriptInterface("a2mLib")).isOnline());
		WebAppStorageInterface storage = (WebAppStorageInterface) shadowOf(webView).getJavascriptInterface("a2mStorage");
		storage.set("level", "3");
		// A new interface on the same activity reads the value, so it lives in shared preferences,
		// not in the instance.
		assertEquals("3", new WebAppStorageInterface(ar).get("level"));
		storage.remove("level");
		assertNull(storage.get("level"));
	}

	@Test
	public void torchSwitchesTheFlashOfTheCamera() {
		shadowOf(ar.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

		ar.arCallback.startTorch();
		// The camera is read back from the SDK class to check the flash mode it was given.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, IMetaioSDKAndroid.getCamera(ar).getParameters().getFlashMode());
		ar.arCallback.stopTorch();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, IMetaioSDKAndroid.getCamera(ar).getParameters().getFlashMode());
	}

	private void openArelLink(String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private void awaitReady() throws Exception {
		// Polls the AR state with the main looper running, failing after 20 s.
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return ar.arCallback.getArState() == IArCallback.State.READY;
			}
		});
	}

	private void awaitScanHint(final int visibility) throws Exception {
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return ar.scanHint.getVisibility() == visibility;
			}
		});
	}
}
