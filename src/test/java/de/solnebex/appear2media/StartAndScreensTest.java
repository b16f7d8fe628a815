/*
 * Checks the splash screen and the screens it leads to by clicking their buttons and reading the
 * intents Robolectric records instead of starting activities. setUp resets the singletons and
 * builds a fresh splash screen for each test; gallery actions are tried by creating the splash
 * screen's inner click listener directly with an action URL.
 */
package de.solnebex.appear2media;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.Content;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndScreensTest {

	private DynamicGallerySplashScreenActivity splash;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// setup takes the activity through create to visible, so its buttons can be clicked at
		// once.
		splash = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).setup().get();
	}

	@Test
	public void appStartsWithTheSplashScreen() {
		assertEquals(splash.getString(R.string.splash_title), ((TextView) splash.findViewById(R.id.ass_title)).getText().toString());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.assn_button_news).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.ass_button_howto).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.ass_button_scan).getVisibility());
		// At least one gallery image is shown right after start.
		assertTrue(((ViewFlipper) splash.findViewById(R.id.ass_slider)).getChildCount() > 0);
	}

	@Test
	public void newsButtonOpensTheNewsAndResetsTheBadge() {
		// Three unread notifications are stored so the reset to 0 can be seen.
		splash.getSharedPreferences("A2M_APP_PROPERTIES", 0).edit().putInt("PUSH_NOTIFICATION_NUMBER", 3).commit();

		splash.findViewById(R.id.assn_button_news).performClick();

		Intent news = shadowOf(splash).getNextStartedActivity();
		assertEquals(HAWebContentActivity.class.getName(), news.getComponent().getClassName());
		assertFalse(news.getBooleanExtra("ENABLE_WEB_NAVIGATION", true));
		// Only the start of the address is fixed; more query parameters follow.
		assertTrue(((Content) news.getSerializableExtra("EXTRA_CONTENT")).getValue().startsWith("http://www.news-portal.example/?version=2&"));
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.assn_button_news_badge).getVisibility());
		// The default of -1 tells a missing key apart from the stored 0.
		assertEquals(0, splash.getSharedPreferences("A2M_APP_PROPERTIES", 0).getInt("PUSH_NOTIFICATION_NUMBER", -1));
	}

	@Test
	public void howToScreenOpensVideoFeedbackAndImpressum() {
		splash.findViewById(R.id.ass_button_howto).performClick();
		Intent howtoIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(HowToScreenActivity.class.getName(), howtoIntent.getComponent().getClassName());
		// The how-to screen is built from the recorded intent, as the system would start it.
		HowToScreenActivity howto = Robolectric.buildActivity(HowToScreenActivity.class, howtoIntent).setup().get();

		howto.findViewById(R.id.ash_button_howto).performClick();
		Intent video = shadowOf(howto).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://media.example/prod/app/video/howto.mp4", video.getStringExtra("EXTRA_VIDEO_URL"));

		howto.findViewById(R.id.ash_button_feedback).performClick();
		Intent feedback = shadowOf(howto).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), feedback.getComponent().getClassName());
		// The feedback address carries version and app version before further parameters.
		assertTrue(((Content) feedback.getSerializableExtra("EXTRA_CONTENT")).getValue().startsWith("http://cms.example/app/feedback/?version=2&app_version=1.0&"));

		howto.findViewById(R.id.ash_impressum).performClick();
		Intent impressum = shadowOf(howto).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), impressum.getComponent().getClassName());
		assertEquals("http://cms.example/app/impressum/", ((Content) impressum.getSerializableExtra("EXTRA_CONTENT")).getValue());

		howto.findViewById(R.id.ash_menu_button_back).performClick();
		// The back button only finishes the how-to screen.
		assertTrue(howto.isFinishing());
	}

	@Test
	public void galleryActionsOpenTheirScreensOrTellThatTheNetworkIsMissing() {
		// The listener is an inner class of the splash screen and is called with a null view.
		splash.new OnActionClickListener("appear://loadContentPackage?key=K&sourceKey=S").onClick(null);
		Intent ar = shadowOf(splash).getNextStartedActivity();
		assertEquals(FirstMetaioARScreenActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals("K", ar.getStringExtra("EXTRA_CONTENT_PACKAGE_KEY"));
		// The key and source key come from the action's query parameters.
		assertEquals("S", ar.getStringExtra("EXTRA_SOURCE_KEY"));

		splash.new OnActionClickListener("http://www.news-portal.example/").onClick(null);
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), link.getComponent().getClassName());
		// A plain web address opens the web screen with the address unchanged.
		assertEquals("http://www.news-portal.example/", ((Content) link.getSerializableExtra("EXTRA_CONTENT")).getValue());

		// no handler takes a call, and the browser fallback needs the network
		TestSupport.setOnline(false);
		splash.new OnActionClickListener("http://call.example/?a2mtype=CallPrint").onClick(null);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Offline, the call link brings up the no-internet alert and starts no screen.
		assertEquals(splash.getString(R.string.no_internet_title), shadowOf(alert).getTitle().toString());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
