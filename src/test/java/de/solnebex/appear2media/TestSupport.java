package de.solnebex.appear2media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.analytics.tracking.android.GoogleAnalytics;

import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.StockListManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: Robolectric keeps static fields between tests, so each test starts the
 * singletons afresh on its own application.
 */
public class TestSupport {

	public static void resetSingletons() throws Exception {
		// Each of these classes keeps its singleton in a static field named _instance.
		for (Class<?> singleton : new Class<?>[] { A2MLib.class, PluginConstants.class, AppConstants.class, StockListManager.class }) {
			setStatic(singleton, "_instance");
		}
		// GoogleAnalytics keeps its singleton in a field named instance.
		setStatic(GoogleAnalytics.class, "instance");
		// Every test starts online.
		setOnline(true);
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Lets the field be written even if it is not public.
		field.setAccessible(true);
		// A null target, as the field is static.
		field.set(null, null);
	}

	/**
	 * Starts the plug-in as the splash screen does: the bundled package is imported on the first start.
	 */
	public static void startLib() {
		Context context = RuntimeEnvironment.getApplication();
		// Content goes under turnon on external storage, packages into contentpackages.
		A2MLib.instance(context, new File(Environment.getExternalStorageDirectory(), "turnon"), "contentpackages");
		AppConstants.instance(context);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info is how Android reports no connection.
		shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Runs the main looper while the background tasks work, until the condition holds (at most 20 s).
	 */
	public static void settle(Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline, because the background tasks run on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test after 20 s instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Short sleeps let the background threads progress.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper for the given time.
	 */
	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last run, so work posted during the final sleep is not left over; idleFor(0) does only
		// this.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
