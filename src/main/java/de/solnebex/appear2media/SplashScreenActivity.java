package de.solnebex.appear2media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IContentPackageManager;

import java.io.File;
import java.util.List;

/**
 * Start screen: sets up the plug-in and the app's constants, then lets the subclass build its
 * view. Its buttons open the how-to screen and the scanner.
 */
public abstract class SplashScreenActivity extends Activity implements IContentPackageManager.IContentPackageManagerListener {

	// The asset folder of the bundled content packages, imported on the first start
	protected static final String INITIAL_IMPORT_PATH = "contentpackages";

	protected TextView title = null;
	protected Button buttonHowto = null;
	protected Button buttonScan = null;

	// content package manager for loading in background and caching
	private IContentPackageManager contentPackageManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras of the content packages go to a public folder in the external storage
		A2MLib.instance(getApplicationContext(),
				new File(Environment.getExternalStorageDirectory(), "turnon"),
				INITIAL_IMPORT_PATH);
		// AppConstants is set up before initMainView, so the subclass views can use its typefaces
		// and directories.
		AppConstants.instance(this);

		// Runs last, after the plug-in and the constants exist.
		initMainView();
	}

	protected abstract void initMainView();

	@Override
	protected void onDestroy() {
		// Null until the scan button was pressed, since the manager is fetched only there.
		if (contentPackageManager != null)
			contentPackageManager.cancel();

		super.onDestroy();
	}

	public void onHowtoButtonClick(View view) {
		startActivity(new Intent(this, HowToScreenActivity.class));
		overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}

	public void onScanButtonClick(View view) {
		// download the keys first, the AR screen opens in onFinishFetchContentPackageKeys
		contentPackageManager = A2MLib.getContentPackageManager();
		// A null source key asks for the default source.
		contentPackageManager.fetchContentPackageKeys(this, null);
	}

	@Override
	public void onFinishFetchContentPackageKeys(ResponseCode responseCode, List<String> contentPackageKeys, String sourceKey) {
		// A null or empty list opens nothing. The toast appears only when offline; when online,
		// nothing is shown.
		if (contentPackageKeys == null || contentPackageKeys.size() <= 0) {
			if (!A2MLib.isOnline()) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_internet_text), Toast.LENGTH_LONG).show();
			}
			return;
		}

		// open the AR screen with the first content package
		Intent arIntent = new Intent(this, FirstMetaioARScreenActivity.class);
		// Only the first key is used; any further keys are ignored.
		arIntent.putExtra("EXTRA_CONTENT_PACKAGE_KEY", contentPackageKeys.get(0));
		// The source key comes from the callback, not from the request.
		arIntent.putExtra("EXTRA_SOURCE_KEY", sourceKey);
		startActivity(arIntent);
		overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}

	/**
	 * Metadata is never requested from this screen, so this callback has nothing to do.
	 */
	@Override
	public void onFinishFetchContentPackageMetadata(ResponseCode responseCode, String contentPackageKey, String sourceKey, boolean withUpdate, ContentPackage contentPackage, boolean downloaded) {
	}
}
