/*
 * Covers three helpers. UrlUtils.deleteTagsInQueryString removes given key=value tags from a query
 * string. WebUtils.standardQueryParameters builds the query that identifies app and device.
 * CustomHorizontalScrollView snaps horizontal swipes to whole pages. The scroll view is fed motion
 * events by hand, after which the main looper runs for two seconds and computeScroll is called, so
 * the settled position can be read.
 */
package de.solnebex.appear2media.utils;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.solnebex.utils.UrlUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void usedTagsAreDeletedFromTheQuery() {
		// A tag in last place goes together with its leading ampersand. A tag in first place
		// leaves the following ampersand, giving "?&id=7". Removing every tag gives "", not "?",
		// and an empty tag list leaves the query unchanged.
		assertEquals("?id=7", UrlUtils.deleteTagsInQueryString("?id=7&a2mtype=LinkPrint", new Vector<String>(Arrays.asList("a2mtype=LinkPrint"))));
		assertEquals("?&id=7", UrlUtils.deleteTagsInQueryString("?a2mtype=LinkPrint&id=7", new Vector<String>(Arrays.asList("a2mtype=LinkPrint"))));
		assertEquals("", UrlUtils.deleteTagsInQueryString("?a=1&b=2", new Vector<String>(Arrays.asList("a=1", "b=2"))));
		assertEquals("?a=1", UrlUtils.deleteTagsInQueryString("?a=1", new Vector<String>()));
	}

	@Test
	public void standardQueryParametersIdentifyTheApp() throws Exception {
		String query = WebUtils.standardQueryParameters(RuntimeEnvironment.getApplication());
		// Eight fields in a fixed order. version=2 is constant, app_version is the package version
		// name, density is an integer, and the manufacturer is URL-encoded as UTF-8.
		assertTrue(query, query.matches("version=2&app_version=1\\.0&os_version=[^&]*&manufacturer=[^&]*&model=[^&]*&density=\\d+&language=[^&]*&country=[^&]*"));
		assertTrue(query.contains("&manufacturer=" + java.net.URLEncoder.encode(Build.MANUFACTURER, "utf-8") + "&"));
		assertTrue(query.contains("&language=" + Locale.getDefault().getLanguage() + "&"));

		// With a null version name, app_version is left empty and the rest of the query is still
		// built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = null;
		assertTrue(WebUtils.standardQueryParameters(RuntimeEnvironment.getApplication()).startsWith("version=2&app_version=&os_version="));
	}

	@Test
	public void swipesPastATenthOfAPageTurnThePageAndTheEndsClamp() {
		// Three pages of 400 px, so the snap positions are 0, 400 and 800.
		CustomHorizontalScrollView scrollView = new CustomHorizontalScrollView(RuntimeEnvironment.getApplication(), 3, 400);
		LinearLayout pages = new LinearLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			pages.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(400, 100));
		}
		scrollView.addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scrollView.layout(0, 0, 400, 100);

		// A tenth of a page is 40 px. From 0, a 50 px swipe left (300 to 250) turns to 400, while
		// a 30 px one (300 to 270) stays there. 100 px then reaches 800, and a further swipe
		// clamps at 800. Swipes right go back to 400, then 0, then clamp at 0.
		assertEquals(400, swipe(scrollView, 300, 250));
		assertEquals(400, swipe(scrollView, 300, 270));
		assertEquals(800, swipe(scrollView, 300, 200));
		assertEquals(800, swipe(scrollView, 300, 200));
		assertEquals(400, swipe(scrollView, 200, 300));
		assertEquals(0, swipe(scrollView, 200, 300));
		assertEquals(0, swipe(scrollView, 200, 300));

		// a tap after a swipe stays on the page
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, with no movement, must not change the page.
		scrollView.onTouch(scrollView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		scrollView.onTouch(scrollView, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		scrollView.computeScroll();
		assertEquals(0, scrollView.getScrollX());
	}

	/**
	 * The first event is a MOVE at fromX, with no DOWN, followed 100 ms later by an UP at toX.
	 * Idling two seconds lets the snap scroll finish, and computeScroll applies it before the
	 * position is read.
	 */
	private static int swipe(CustomHorizontalScrollView scrollView, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		scrollView.onTouch(scrollView, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fromX, 50, 0));
		scrollView.onTouch(scrollView, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		scrollView.computeScroll();
		return scrollView.getScrollX();
	}
}
