/*
 * Builds a horizontally paged row of cover images for one source. onCreate asks the content
 * package manager for the package keys of the source named by EXTRA_LIST_KEY. Each returned key
 * starts a metadata fetch, and each metadata callback that finds an image appends one page-wide
 * cover. Tapping a cover starts FirstMetaioARScreenActivity with that cover's package and source
 * key. One manager serves all of these calls and is cancelled in onDestroy.
 */
package de.solnebex.appear2media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IContentPackageManager;
import de.solnebex.appear2media.utils.CustomHorizontalScrollView;

import java.util.List;

/**
 * Cover selection: shows the image of each content package of the EXTRA_LIST_KEY source, one per
 * page; choosing one opens the AR screen for it.
 */
public class FancyCoverFlowScannerActivity extends Activity implements IContentPackageManager.IContentPackageManagerListener {

	protected static final String LOG_TAG = "SCREEN_COVER_SELECTION";

	protected CustomHorizontalScrollView scrollView = null;
	protected LinearLayout covers = null;

	private IContentPackageManager contentPackageManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen width in pixels becomes the page width; covers are later sized by
		// scrollView.itemWidth.
		int pageWidth = getResources().getDisplayMetrics().widthPixels;
		scrollView = new CustomHorizontalScrollView(this, 1, pageWidth);
		covers = new LinearLayout(this);
		scrollView.addView(covers);
		setContentView(scrollView);

		contentPackageManager = A2MLib.getContentPackageManager();
		contentPackageManager.fetchContentPackageKeys(this, getIntent().getStringExtra("EXTRA_LIST_KEY"));
	}

	@Override
	protected void onDestroy() {
		// Cancels the manager's work, started in onCreate, before the activity goes away.
		contentPackageManager.cancel();
		super.onDestroy();
	}

	@Override
	public void onFinishFetchContentPackageKeys(ResponseCode responseCode, List<String> contentPackageKeys, String sourceKey) {
		// With null keys no cover is requested and the screen stays empty; the response code
		// itself is not looked at.
		if (contentPackageKeys == null) {
			return;
		}
		for (String contentPackageKey : contentPackageKeys) {
			// Metadata is requested for each key with the last argument true. Covers are then
			// appended in the order the callbacks arrive.
			contentPackageManager.fetchContentPackageMetadata(this, contentPackageKey, sourceKey, true);
		}
	}

	@Override
	public void onFinishFetchContentPackageMetadata(ResponseCode responseCode, final String contentPackageKey, final String sourceKey, boolean withUpdate, ContentPackage contentPackage, boolean downloaded) {
		Drawable image = contentPackageManager.getContentPackageImage(contentPackageKey, sourceKey);
		// A package without an image gets no page, so the number of pages can be smaller than the
		// number of keys.
		if (image == null) {
			return;
		}

		ImageView cover = new ImageView(this);
		cover.setImageDrawable(image);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The listener captures the final key and source of this callback, so each cover opens its
		// own package.
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent arIntent = new Intent(FancyCoverFlowScannerActivity.this, FirstMetaioARScreenActivity.class);
				arIntent.putExtra("EXTRA_CONTENT_PACKAGE_KEY", contentPackageKey);
				arIntent.putExtra("EXTRA_SOURCE_KEY", sourceKey);
				startActivity(arIntent);
				overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
			}
		});
		// Each cover is one item wide and full height, so the row grows by one page per package.
		covers.addView(cover, new LinearLayout.LayoutParams(scrollView.itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		// Kept equal to the number of covers after each add, for example 3 after the third cover.
		scrollView.maxItem = covers.getChildCount();
	}
}
