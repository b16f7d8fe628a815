/*
 * Runs the screens and managers that fetch gallery images, content packages, stock lists and
 * previews, and checks what they store on disk, in shared preferences and in the database. The
 * class is itself the listener of the content package and stock list managers: the callbacks copy
 * their results into fields, and the helpers clear those fields, start a fetch and settle until
 * the fields are filled. AR screens are started through startArScreen, which waits for the READY
 * state and checks that no alert came up.
 */
package de.solnebex.appear2media;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.db.DbHelper;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IArCallback;
import de.solnebex.appear2media.plugin.IContentPackageManager;
import de.solnebex.appear2media.plugin.IStockListManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that talk to the content servers, against their stand-in (stubs/ContentServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerJobsTest implements IContentPackageManager.IContentPackageManagerListener, IStockListManager.IStockListManagerListener {

	/**
	 * Null in these fields means the matching callback has not come yet; settle conditions test
	 * for that.
	 */
	private ResponseCode responseCode = null;
	private List<String> contentPackageKeys = null;
	private List<StockListItem> stockListItems = null;

	@Before
	public void setUp() throws Exception {
		// Only the singletons are reset here; the library is started by the splash screen or by
		// startLib in a test.
		TestSupport.resetSingletons();
	}

	@Test
	public void splashStartKeepsTheGalleryAndRunsTheActionOfATappedImage() throws Exception {
		DynamicGallerySplashScreenActivity splash = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).setup().get();
		final ViewFlipper gallery = (ViewFlipper) splash.findViewById(R.id.ass_slider);
		// Waits until both gallery images are in the flipper, which happens only after background
		// work.
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getChildCount() == 2;
			}
		});
		File image = new File(AppConstants.getDynamicGalleryDir(), "gallery_1.png");
		assertTrue(image.exists());
		// The gallery's JSON is kept under DYNAMIC_GALLERY_JSON, so a later start can compare it.
		assertTrue(splash.getSharedPreferences("A2M_APP_PROPERTIES", 0).getString("DYNAMIC_GALLERY_JSON", "").contains("gallery_2.png"));

		gallery.getChildAt(0).performClick();
		Intent ar = shadowOf(splash).getNextStartedActivity();
		assertEquals(FirstMetaioARScreenActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals("poster", ar.getStringExtra("EXTRA_CONTENT_PACKAGE_KEY"));
		// The tapped image's action gives the poster package with an empty source key.
		assertEquals("", ar.getStringExtra("EXTRA_SOURCE_KEY"));

		// a second start with the same JSON downloads nothing, it only rebuilds the gallery
		image.delete();
		// Only create runs here, so the first child can be captured before start and resume
		// replace it.
		ActivityController<DynamicGallerySplashScreenActivity> second = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).create();
		final ViewFlipper secondGallery = (ViewFlipper) second.get().findViewById(R.id.ass_slider);
		final View shown = secondGallery.getChildAt(0);
		second.start().resume().visible();
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return secondGallery.getChildAt(0) != shown;
			}
		});
		// The deleted image is not downloaded again and the flipper ends with one child.
		assertFalse(image.exists());
		assertEquals(1, secondGallery.getChildCount());
	}

	@Test
	public void scanOpensTheArScreenWhichDownloadsAndLoadsTheFirstPackageOnce() throws Exception {
		DynamicGallerySplashScreenActivity splash = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).setup().get();
		splash.findViewById(R.id.ass_button_scan).performClick();
		// The AR screen is started after background work, so the intent is awaited rather than
		// read at once.
		Intent arIntent = awaitStartedActivity(splash);
		assertEquals(FirstMetaioARScreenActivity.class.getName(), arIntent.getComponent().getClassName());
		assertEquals("flyer", arIntent.getStringExtra("EXTRA_CONTENT_PACKAGE_KEY"));

		ActivityController<FirstMetaioARScreenActivity> controller = startArScreen(FirstMetaioARScreenActivity.class, arIntent);
		MetaioARScreenActivity ar = controller.get();
		// An empty source key stores the package under the flyer directory; the nested file shows
		// subfolders are kept.
		File subFile = new File(PluginConstants.getContentPackageDir("flyer", ""), "sub/info.txt");
		assertTrue(subFile.exists());
		assertTrue(new File(A2MLib.getAdditionalContentFolder(), "flyer.txt").exists());
		// progress counted over the 2 folders and 5 files of the package
		assertEquals(7, ar.progressBar.getMax());
		assertEquals(View.GONE, ar.progressBar.getVisibility());
		assertEquals(View.VISIBLE, ar.scanHint.getVisibility());
		// Tearing the screen down before starting it again keeps one AR screen alive at a time.
		controller.pause().stop().destroy();

		// the version did not change: nothing is downloaded again
		subFile.delete();
		startArScreen(FirstMetaioARScreenActivity.class, arIntent).pause().stop().destroy();
		assertFalse(subFile.exists());

		// the how-to screen's scan button opens the same
		HowToScreenActivity howto = Robolectric.buildActivity(HowToScreenActivity.class).setup().get();
		howto.findViewById(R.id.ash_button_scan).performClick();
		assertEquals("flyer", awaitStartedActivity(howto).getStringExtra("EXTRA_CONTENT_PACKAGE_KEY"));
		// The how-to screen finishes itself after opening the scanner.
		assertTrue(howto.isFinishing());
	}

	@Test
	public void stockListChoiceAndCoverSelectionOpenTheArScreenOfTheChosenPackage() throws Exception {
		// No splash screen runs here, so the library is started directly.
		TestSupport.startLib();
		StockListChoiceActivity choice = Robolectric.buildActivity(StockListChoiceActivity.class).setup().get();
		final ListView list = choice.listView;
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		// The second list entry is titled Calendar; clicking it opens covers for the list key
		// kalender.
		assertEquals("Calendar", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		Intent coverIntent = shadowOf(choice).getNextStartedActivity();
		assertEquals("kalender", coverIntent.getStringExtra("EXTRA_LIST_KEY"));
		final FancyCoverFlowScannerActivity covers = Robolectric.buildActivity(FancyCoverFlowScannerActivity.class, coverIntent).setup().get();
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return covers.covers.getChildCount() == 2;
			}
		});
		// Each cover's preview image lands in the preview directory and its title in the database.
		assertTrue(new File(PluginConstants.getPreviewContentPackageDir("januar", "kalender"), "image.data").exists());
		assertEquals("Januar", new DbHelper(RuntimeEnvironment.getApplication()).getPreviewContentPackage("januar", "kalender").title);

		covers.covers.getChildAt(0).performClick();
		Intent arIntent = shadowOf(covers).getNextStartedActivity();
		assertEquals("kalender", arIntent.getStringExtra("EXTRA_SOURCE_KEY"));
		// The package key comes from the chosen cover, so it is read from the intent.
		String key = arIntent.getStringExtra("EXTRA_CONTENT_PACKAGE_KEY");
		startArScreen(FirstMetaioARScreenActivity.class, arIntent).pause().stop().destroy();
		// After loading, the package's ContentPackage.xml lies under the kalender source
		// directory.
		assertTrue(new File(PluginConstants.getContentPackageDir(key, "kalender"), "ContentPackage.xml").exists());
	}

	@Test
	public void offlineTheStoredListsAndPackagesAreUsed() throws Exception {
		// Going offline before the splash screen is built makes the scan button show the
		// no-internet toast.
		TestSupport.setOnline(false);
		DynamicGallerySplashScreenActivity splash = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).setup().get();
		splash.findViewById(R.id.ass_button_scan).performClick();
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(splash.getString(R.string.no_internet_text), ShadowToast.getTextOfLatestToast());

		// online once, the lists are stored
		TestSupport.setOnline(true);
		fetchKeysAndStockList();
		TestSupport.setOnline(false);
		// The second fetch runs offline and still yields the stored keys and two items.
		fetchKeysAndStockList();
		// Only the key callback sets responseCode; the stock list callback leaves it alone.
		assertEquals(ResponseCode.OK, responseCode);
		assertEquals(Arrays.asList("flyer", "poster"), contentPackageKeys);
		assertEquals(2, stockListItems.size());

		// Cleared so the settle waits for this fetch's own callback.
		responseCode = null;
		// Asking with update while offline gives ERROR_NO_INTERNET, not a stored result.
		A2MLib.getContentPackageManager().fetchContentPackageMetadata(this, "flyer", "", true);
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return responseCode != null;
			}
		});
		assertEquals(ResponseCode.ERROR_NO_INTERNET, responseCode);

		// the package that the first start imported is loaded without the server
		startArScreen(StaticContentScannerActivity.class, new Intent()).pause().stop().destroy();
	}

	private void fetchKeysAndStockList() throws Exception {
		contentPackageKeys = null;
		stockListItems = null;
		// No source key is given for the key fetch.
		A2MLib.getContentPackageManager().fetchContentPackageKeys(this, null);
		A2MLib.getStockListManager().fetchStockListItems(this);
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return contentPackageKeys != null && stockListItems != null;
			}
		});
	}

	/**
	 * peekNextStartedActivity leaves the intent queued, so polling does not consume it;
	 * getNextStartedActivity then takes it.
	 */
	private static Intent awaitStartedActivity(final android.app.Activity activity) throws Exception {
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Starts an AR screen and waits until its scene is loaded.
	 */
	private static <T extends MetaioARScreenActivity> ActivityController<T> startArScreen(Class<T> arScreen, Intent intent) throws Exception {
		final ActivityController<T> controller = Robolectric.buildActivity(arScreen, intent).setup();
		TestSupport.settle(new Callable<Boolean>() {
			public Boolean call() {
				return controller.get().arCallback.getArState() == IArCallback.State.READY;
			}
		});
		// No alert may have come up while the scene loaded.
		assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog());
		return controller;
	}

	@Override
	public void onFinishFetchContentPackageKeys(ResponseCode responseCode, List<String> contentPackageKeys, String sourceKey) {
		this.responseCode = responseCode;
		this.contentPackageKeys = contentPackageKeys;
	}

	@Override
	public void onFinishFetchContentPackageMetadata(ResponseCode responseCode, String contentPackageKey, String sourceKey, boolean withUpdate, ContentPackage contentPackage, boolean downloaded) {
		// Only the code is kept; the package and downloaded flag are not checked by these tests.
		this.responseCode = responseCode;
	}

	@Override
	public void onFinishFetchStockListItems(ResponseCode responseCode, List<StockListItem> stockListItems) {
		// The response code of the stock list fetch is not recorded.
		this.stockListItems = stockListItems;
	}
}
