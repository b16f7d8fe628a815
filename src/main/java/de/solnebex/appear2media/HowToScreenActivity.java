/*
 * Shows a how-to screen whose buttons open a video, a feedback or legal-notice web page, or the
 * scanner. initView inflates the layout and gives the back button, the three texts and three
 * buttons the regular typeface. The scan button asks the content package manager from A2MLib for
 * package keys, with this activity as listener. The result reaches
 * onFinishFetchContentPackageKeys, which either opens the AR screen with the first key and
 * finishes this screen, or shows a toast when no keys came back and the device is offline.
 * onDestroy cancels a fetch that may still be running.
 */
package de.solnebex.appear2media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IContentPackageManager;
import de.solnebex.appear2media.utils.WebUtils;

import java.util.List;

public class HowToScreenActivity extends Activity implements IContentPackageManager.IContentPackageManagerListener {
	
	protected static final String LOG_TAG = "SCREEN_HOWTO";
	
	protected Button buttonBack = null;
	protected TextView howtoTitle = null;
	protected TextView howtoHeadline = null;
	protected TextView howtoText = null;
	protected Button howtoButtonPlay = null;
	protected Button howtoButtonFeedback = null;
	protected Button howtoButtonScan = null;
	protected Button howtoButtonImpressum = null;
	
	protected ViewGroup noInternetView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initView();
	}
	
	/**
	 * The slide-in animation set here replaces the default transition for this screen's opening;
	 * the background is set on android.R.id.content, the root container of the window.
	 */
	protected void initView() {
		// disable default transition and set own transition
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	    setContentView(R.layout.activity_screen_howto);
	    
	    // initial back button
		buttonBack = (Button) findViewById(R.id.ash_menu_button_back);
		buttonBack.setTypeface(AppConstants.getTypefaceRegular());
	
		
		howtoTitle = (TextView) findViewById(R.id.ash_title);
		howtoTitle.setTypeface(AppConstants.getTypefaceRegular());
		
		howtoHeadline = (TextView) findViewById(R.id.ash_headline);
		howtoHeadline.setTypeface(AppConstants.getTypefaceRegular());
		
		howtoText = (TextView) findViewById(R.id.ash_text);
		howtoText.setTypeface(AppConstants.getTypefaceRegular());
		

		howtoButtonPlay = (Button) findViewById(R.id.ash_button_howto);
		howtoButtonPlay.setTypeface(AppConstants.getTypefaceRegular());
		
		howtoButtonScan = (Button) findViewById(R.id.ash_button_scan);
		howtoButtonScan.setTypeface(AppConstants.getTypefaceRegular());
		
		howtoButtonImpressum = (Button) findViewById(R.id.ash_impressum);
		howtoButtonImpressum.setTypeface(AppConstants.getTypefaceRegular());
		
		
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		layout.setBackgroundResource(R.color.background);
		
		
	}
	
	@Override
	protected void onDestroy() {
		
		// The field is only assigned in onScanButtonClick, so it is null when scan was never
		// pressed.
		if(contentPackageManager != null)
	        contentPackageManager.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Mirrors the slide-in from initView by sliding this screen out to the right as it closes.
		overridePendingTransition( R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
	}
	
	// go back to start
	public void onBackButtonClick(View view) {
		// Has the same effect as the system back key, including the reverse slide animation.
		finish();
		
		overridePendingTransition( R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
	}

	public void onFeedbackButtonClick(View view) {
		// The feedback URL gets the standard query parameters from WebUtils after the "?". In-page
		// web navigation is turned off for the web screen.
		Content content = new Content(Content.TYPE_LINK_SINGLE);
	    content.setValue("http://cms.example/app/feedback/?"+WebUtils.standardQueryParameters(getApplicationContext()));
		
		Intent webContentIntent = new Intent(this, WebContentActivity.class);
		webContentIntent.putExtra("ENABLE_WEB_NAVIGATION", false);
		webContentIntent.putExtra("EXTRA_CONTENT", content);
		startActivity(webContentIntent);
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}
	
	public void onPlayButtonClick(View view) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("EXTRA_VIDEO_URL", "http://media.example/prod/app/video/howto.mp4");
		
		startActivity(intent);
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}
	
	public void onScanButtonClick(View view) {
		
		// the use case of this build is fixed to persistent content packages (3)
		switch (3) {
		// With the constant 3, this default branch never runs in this build, and neither do cases
		// 2, 4 and 5.
		default:
			// open the static content scanner
			// Start content screen activity
			Intent staticContentIntent = new Intent(this, StaticContentScannerActivity.class);
			startActivity(staticContentIntent);
			overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
			
			break;
		case 3:
			// download metadata first
			contentPackageManager = A2MLib.getContentPackageManager();
			contentPackageManager.fetchContentPackageKeys(this, null);
			break;
		case 2:
			// open the cover selection screen as start screen
			startCoverSelectionScreen(null);
			break;
		case 4:
			startStockListChoiceScreen();
			break;
		case 5:
			startStockListChoiceScreen();
			break;
		}
		
		
		
	}
	
	/**
	 * Finishing this screen removes it from the back stack, so going back from the stock list does
	 * not return here.
	 */
	private void startStockListChoiceScreen() {
		
		Intent startIntent = new Intent(this, StockListChoiceActivity.class);
		startActivity(startIntent);
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
		
		finish();
	}
	
	/**
	 * listKey may be null, as case 2 passes it.
	 */
	private void startCoverSelectionScreen(String listKey) {
		
		// open the cover selection screen as start screen
		Intent startIntent = new Intent(this, FancyCoverFlowScannerActivity.class);
		startIntent.putExtra("EXTRA_LIST_KEY", listKey);
		startActivity(startIntent);
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
		
		finish();
	}
	
	private void startARScreen(String contentPackageKey, String listKey) {
		// scanner type of this build is fixed to 3
		int scannerType = 3;
		
		Intent arIntent;
		if(scannerType != 3 && scannerType != 5) {
			arIntent = new Intent(this, MetaioARScreenActivity.class);
		} else {
			arIntent = new Intent(this, FirstMetaioARScreenActivity.class);
		}
		
		arIntent.putExtra("EXTRA_CONTENT_PACKAGE_KEY", contentPackageKey);
		arIntent.putExtra("EXTRA_SOURCE_KEY", listKey);
		startActivity(arIntent);
		overridePendingTransition( R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
		finish();
	}
	
    // content package manager for loading in background and caching
	private IContentPackageManager contentPackageManager = null;
	
	
	/**
	 * A null or empty list ends here without navigating. A toast appears only when A2MLib reports
	 * the device offline, so an online device with no keys gets no message. Otherwise only the
	 * first key is used and any further keys are ignored. For example, keys ["a","b"] open the AR
	 * screen for "a".
	 */
	@Override
	public void onFinishFetchContentPackageKeys(ResponseCode responseCode, List<String> contentPackageKeys, String sourceKey) {
		// check if response was ok
		if(contentPackageKeys == null || contentPackageKeys.size() <= 0) {
                if(!A2MLib.isOnline()) { 
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_text), Toast.LENGTH_LONG).show();
                }
        
			return;
		}
		
		// open the corresponding AR screen
		startARScreen(contentPackageKeys.get(0), sourceKey);
		
		
	}
	/**
	 * Left empty because this screen only fetches keys, never metadata.
	 */
	@Override
	public void onFinishFetchContentPackageMetadata(ResponseCode response,String contentPackageKey, String listKey, boolean fetchImages, ContentPackage contentPackage, boolean isOldPackage) {
	}

	/**
	 * Unlike the feedback page, this URL has no query parameters, and no transition is overridden,
	 * so the default animation plays.
	 */
	public void onImpressumTextClick(View view) {
		Content content = new Content(Content.TYPE_LINK_SINGLE);
	    content.setValue("http://cms.example/app/impressum/");
		
		Intent webContentIntent = new Intent(this, WebContentActivity.class);
		webContentIntent.putExtra("ENABLE_WEB_NAVIGATION", false);
		webContentIntent.putExtra("EXTRA_CONTENT", content);
		startActivity(webContentIntent);
	}

}
