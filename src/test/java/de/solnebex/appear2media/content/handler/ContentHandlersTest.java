/*
 * Drives each content handler the way the screens do. A URL is turned into a Content by
 * ContentManager.extractContentFromUrl, with no parent or source key, and passed to
 * ContentHandlerManager.handleContent. The result is then read through Robolectric shadows: log
 * lines under a tag, the latest alert dialog, the next started activity intent, the WebView's last
 * loaded URL, or the vibrator's pattern. Before each test, setUp resets the singletons and builds
 * a new activity, WebView and manager, so the manager reports callbacks into a fresh WebView.
 */
package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.WebView;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.HAWebContentActivity;
import de.solnebex.appear2media.TestSupport;
import de.solnebex.appear2media.VideoActivity;
import de.solnebex.appear2media.WebContentActivity;
import de.solnebex.appear2media.content.ContentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content handlers, reached through the ContentHandlerManager as the screens reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentHandlersTest {

	private Activity activity;
	private WebView webView;
	private ContentHandlerManager contentHandlerManager;

	@Before
	public void setUp() throws Exception {
		// Runs first, so values held in singletons by an earlier test cannot change which hits or
		// dialogs appear here.
		TestSupport.resetSingletons();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		contentHandlerManager = new ContentHandlerManager(activity, webView);
	}

	private boolean handle(String url) {
		// The false flag takes the normal route. The standard-handler test passes true to show
		// that a plain link then leaves the app as a VIEW intent.
		return contentHandlerManager.handleContent(ContentManager.extractContentFromUrl(null, null, url), false);
	}

	private Intent nextStarted() {
		// Each call removes one intent from the shadow's queue, so calls must follow the order in
		// which URLs were handled.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void analyticsHitsReachTheServiceWithTheirFields() {
		// The account call sends no hit of its own; its id appears as tid on the later hits. Only
		// two hits are therefore expected under the "GAV3" log tag.
		handle("analytics://_setAccount?UA-1-1");
		handle("analytics://_trackPageview?start");
		handle("analytics://_trackEvent?scan&open&poster");
		// an event needs category, action and label
		handle("analytics://_trackEvent?scan&open");

		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
			hits.add(item.msg);
		}
		assertEquals(2, hits.size());
		// The page view carries its screen name as cd, the hit type appview, the account as tid,
		// and aip=1.
		assertTrue(hits.get(0).contains("&cd=start") && hits.get(0).contains("&t=appview") && hits.get(0).contains("&tid=UA-1-1") && hits.get(0).contains("&aip=1"));
		assertTrue(hits.get(1).contains("&ec=scan") && hits.get(1).contains("&ea=open") && hits.get(1).contains("&el=poster") && hits.get(1).contains("&t=event"));
	}

	@Test
	public void calendarDialogAddsTheEventOnYesAndTellsThePageTheAnswer() throws Exception {
		// These dates use raw colons and include an end date, title, description, reminder and
		// place, so a confirmation dialog is shown.
		String url = "http://calendar.example/event?a2mtype=CalendarPrint&a2meventstart=2024-05-01_18:30:00&a2meventend=2024-05-02_20:00:00"
				+ "&a2meventtitle=Concert&a2meventdesc=Live&a2meventreminder=15&a2meventplace=Hall&a2mcallback=onAnswer";
		assertTrue(handle(url));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// No square bracket may be left in the message. Each field must show up in it, with dates
		// as dd.MM.yyyy and times as HH:mm: "2024-05-01_18:30:00" appears as "01.05.2024" and
		// "18:30".
		assertFalse(message.contains("["));
		for (String part : new String[] { "Concert", "Live", "01.05.2024", "18:30", "02.05.2024", "20:00", "15", "Hall" }) {
			assertTrue(part, message.contains(part));
		}

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work, so the calendar intent and the page callback exist
		// before they are read.
		TestSupport.idleFor(0);
		Intent event = nextStarted();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Concert", event.getStringExtra("title"));
		assertEquals("Hall", event.getStringExtra("eventLocation"));
		// beginTime holds the start date in epoch milliseconds, parsed with the same format the
		// content uses.
		assertEquals(ContentManager.CALENDAR_CONTENT_DATE_FORMAT.parse("2024-05-01_18:30:00").getTime(), event.getLongExtra("beginTime", 0));
		// The answer reaches the page as a javascript: URL that calls the a2mcallback function
		// with DIALOG_YES.
		assertEquals("javascript:onAnswer('DIALOG_YES')", shadowOf(webView).getLastLoadedUrl());

		// Handles the same URL again and answers No, which must report DIALOG_NO.
		handle(url);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleFor(0);
		assertEquals("javascript:onAnswer('DIALOG_NO')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void commandsSaveAndShareScreenshotsAndVibrate() throws Exception {
		// A 4×4 PNG, Base64-encoded without line breaks and then URI-encoded, is sent as the image
		// parameter.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String image = Uri.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

		assertTrue(handle("appear://saveScreenshot?image=" + image + "&a2mcallback=onSaved"));
		String callback = shadowOf(webView).getLastLoadedUrl();
		assertTrue(callback.startsWith("javascript:onSaved('"));
		// The callback argument is the saved file's path in quotes. The prefix is cut off, along
		// with the closing "')" (the last two characters).
		FileInputStream saved = new FileInputStream(callback.substring("javascript:onSaved('".length(), callback.length() - 2));
		// The saved file starts with 0xFF 0xD8, the JPEG start marker, so the PNG input is stored
		// as a JPEG.
		assertEquals(0xFF, saved.read());
		assertEquals(0xD8, saved.read());
		saved.close();

		// Sharing wraps the share intent in a chooser. The inner intent carries the message as
		// text and a JPEG stream whose file exists on disk.
		assertTrue(handle("appear://shareScreenshot?image=" + image + "&a2mmessage=Look"));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		// The pattern is a comma-separated list of durations. "0,%20300" decodes to "0, 300", and
		// the space before 300 is accepted.
		assertTrue(handle("appear://vibrate?pattern=0,100,50,200"));
		assertArrayEquals(new long[] { 0, 100, 50, 200 }, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertTrue(handle("appear://vibrate?pattern=0,%20300"));
		assertArrayEquals(new long[] { 0, 300 }, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// a pattern that is no number is not played
		assertTrue(handle("appear://vibrate?pattern=long"));
		// The earlier pattern is still the last one played, yet handle still returns true.
		assertArrayEquals(new long[] { 0, 300 }, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void mailMapAndShareStartTheirIntents() {
		// The mailto address becomes the data URI. The cc and bcc values each become a one-element
		// array.
		assertTrue(handle("http://mail.example/?a2mtype=EmailPrint&mailto=anna@mail.example&cc=ben@mail.example&bcc=cleo@mail.example&subject=Hi&body=Hello"));
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:anna@mail.example", mail.getDataString());
		assertEquals(Arrays.asList("ben@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));
		assertEquals(Arrays.asList("cleo@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(handle("http://maps.example/?a2mtype=MapPrint&latitude=52.5&longitude=13.4"));
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map intent's data is a geo URI that starts with latitude,longitude.
		assertTrue(map.getDataString().startsWith("geo:52.5,13.4"));

		assertTrue(handle("http://share.example/?a2mtype=SharePrint&a2mdialog=Tell&a2mmessage=Look&a2murl=http%3A%2F%2Fpage.example%2F"));
		Intent chooser = nextStarted();
		// The chooser title comes from a2mdialog. The text is the message, a space, then the
		// decoded a2murl.
		assertEquals("Tell", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Look http://page.example/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void standardHandlerRoutesVideosLinksAndTheRest() {
		// A .mp4 URL opens VideoActivity with the URL in EXTRA_VIDEO_URL.
		assertTrue(handle("http://media.example/clip.mp4"));
		Intent video = nextStarted();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://media.example/clip.mp4", video.getStringExtra("EXTRA_VIDEO_URL"));

		// With a2mha=true the link opens HAWebContentActivity with web navigation on. A
		// SingleLinkPrint link instead opens WebContentActivity with navigation off.
		assertTrue(handle("http://page.example/a?a2mha=true"));
		Intent accelerated = nextStarted();
		assertEquals(HAWebContentActivity.class.getName(), accelerated.getComponent().getClassName());
		assertTrue(accelerated.getBooleanExtra("ENABLE_WEB_NAVIGATION", false));

		assertTrue(handle("http://page.example/b?a2mtype=SingleLinkPrint"));
		Intent single = nextStarted();
		assertEquals(WebContentActivity.class.getName(), single.getComponent().getClassName());
		assertFalse(single.getBooleanExtra("ENABLE_WEB_NAVIGATION", true));

		// Passing true sends even a plain page link out as an ACTION_VIEW intent for its URL.
		assertTrue(contentHandlerManager.handleContent(ContentManager.extractContentFromUrl(null, null, "http://page.example/c"), true));
		Intent forced = nextStarted();
		assertEquals(Intent.ACTION_VIEW, forced.getAction());
		assertEquals("http://page.example/c", forced.getDataString());

		// An external tel: link is started with the URL as its data.
		assertTrue(handle("tel:123"));
		assertEquals("tel:123", nextStarted().getDataString());

		// a calendar event without dates is a malformed URL
		assertTrue(handle("http://calendar.example/event?a2mtype=CalendarPrint"));
		// The malformed calendar URL is still reported as handled, and it raises the dialog titled
		// with event_popup_malformed_url_title.
		assertEquals(activity.getString(R.string.event_popup_malformed_url_title),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

		// A CallPrint URL is not handled, so handle returns false.
		assertFalse(handle("http://call.example/?a2mtype=CallPrint"));
	}
}
