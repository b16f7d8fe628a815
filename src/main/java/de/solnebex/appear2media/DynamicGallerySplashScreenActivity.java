/*
 * Splash screen whose image gallery comes from a JSON document cached in SharedPreferences under
 * DYNAMIC_GALLERY_JSON. The views are built from that cached copy first. Each start then fetches a
 * fresh JSON from the CMS endpoint and compares its md5_json with the cached one. Images whose md5
 * changed are downloaded into the dynamic gallery directory, and the new JSON is stored only
 * afterwards; then the flipper is rebuilt. Tapping an image turns its action string into Content
 * for the content handler manager, with an external browser as the fallback. A command handler
 * registered in onCreate opens the AR tracking screen for content-package load commands.
 */
package de.solnebex.appear2media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.CommandContent;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ContentManager;
import de.solnebex.appear2media.content.handler.CommandContentHandler;
import de.solnebex.appear2media.content.handler.ContentHandlerManager;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IContentPackageManager;
import de.solnebex.appear2media.pushnotification.BasePushNotificationManager;
import de.solnebex.appear2media.utils.AlertDialogUtil;
import de.solnebex.appear2media.utils.AspectRatioImageView;
import de.solnebex.appear2media.utils.FilesDownloaderTask;
import de.solnebex.appear2media.utils.WebUtils;
import de.solnebex.utils.StringReaderTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicGallerySplashScreenActivity extends SplashScreenActivity
		implements IContentPackageManager.IContentPackageManagerListener {

	protected final static String LOG_TAG = "SPLASHSCREEN_DYNAMIC_GALLERY";

	protected Button buttonNews = null;
	protected ImageView newsBadge = null;

	/**
	 * Read by rebuildFlipper and by the update callbacks; onCreate opens it before calling
	 * super.onCreate, so it is already set during any setup the superclass runs.
	 */
	SharedPreferences settings = null;
	/**
	 * Holds the most recently fetched JSON text between the reader callback and the later download
	 * callback, which persists it into settings.
	 */
	private String jsonString = null;

	/**
	 * Used by the image click listeners to dispatch actions; released in onDestroy.
	 */
	private ContentHandlerManager contentHandlerManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("A2M_APP_PROPERTIES", MODE_PRIVATE);

		super.onCreate(savedInstanceState);

		contentHandlerManager = new ContentHandlerManager(this, null);

		// add contentHandler to contentHandlerManager
		contentHandlerManager.addContentHandler(new CommandContentHandler(
				this, null) {
			@Override
			public boolean handleCommandContent(CommandContent iContent) {
				// Base handling runs first, then the extra load-command branch below.
				super.handleCommandContent(iContent);

				// com << loadContentPackage >>
				if (COMMAND_CONTENTPACKAGE_LOAD.equals(iContent.getCommand())) {

					// The switch on the constant 3 always picks FirstMetaioARScreenActivity; both
					// branches use the same extra keys, so only the target class changes.
					Class<?> imarTrackingScreenClass = MetaioARScreenActivity.class;
					String extraContentPackageKey = "EXTRA_CONTENT_PACKAGE_KEY";
					String extraSourceKey = "EXTRA_SOURCE_KEY";
					// the tracking mode is a build-time constant
					switch (3) {

					case 3:
					case 5:
						imarTrackingScreenClass = FirstMetaioARScreenActivity.class;
						extraContentPackageKey = "EXTRA_CONTENT_PACKAGE_KEY";
						extraSourceKey = "EXTRA_SOURCE_KEY";
						break;

					default:
						break;
					}

					// Both parameters are cast to String, so a non-string value in the command's
					// parameter map throws ClassCastException here.
					Intent imarTrackingScreenIntent = new Intent(getActivity(),
							imarTrackingScreenClass);
					imarTrackingScreenIntent
							.putExtra(
									extraContentPackageKey,
									(String) iContent
											.getParameters().get(COMMAND_CONTENTPACKAGE_LOAD_PARAM_KEY));
					imarTrackingScreenIntent
							.putExtra(
									extraSourceKey,
									(String) iContent
											.getParameters().get(COMMAND_CONTENTPACKAGE_LOAD_PARAM_SOURCEKEY));
					DynamicGallerySplashScreenActivity.this
							.startActivity(imarTrackingScreenIntent);

					DynamicGallerySplashScreenActivity.this
							.overridePendingTransition(R.anim.activity_slide_in_right,
									R.anim.activity_slide_out_left);
				}
				// Returns true for every command, not only the load command.
				return true;
			}

		});
	}

	@Override
	protected void initMainView() {
		setContentView(R.layout.activity_splash_screen_dynamic_gallery);

		// Must follow setContentView, because rebuildFlipper looks up ass_slider and reads the
		// height of its first child.
		rebuildFlipper();

		title = (TextView) findViewById(R.id.ass_title);

		title.setTypeface(AppConstants.getTypefaceRegular());

		buttonNews = (Button) findViewById(R.id.assn_button_news);
		buttonNews.setTypeface(AppConstants.getTypefaceBold());

		buttonHowto = (Button) findViewById(R.id.ass_button_howto);
		buttonHowto.setTypeface(AppConstants.getTypefaceBold());

		buttonScan = (Button) findViewById(R.id.ass_button_scan);
		buttonScan.setTypeface(AppConstants.getTypefaceBold());

		newsBadge = (ImageView) findViewById(R.id.assn_button_news_badge);

		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		root.setBackgroundResource(R.color.background);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.ass_slider);
		// Flipping starts on the cached images; updateFlipper then fetches the server JSON on
		// every start and may rebuild the views.
		startFlipper();
		if (viewFlipper != null) {
			updateFlipper();
		}

	}


	@Override
	protected void onDestroy() {
		// Guards against the manager never having been created.
		if (contentHandlerManager != null) {
			contentHandlerManager.onDestroy();
		}
		super.onDestroy();
	}
	
	
	
	/**
	 * Opens the news page without web navigation, then clears the stored push count and hides the
	 * badge.
	 */
	public void onNewsButtonClick(View view) {

		Content content = new Content(Content.TYPE_LINK_SINGLE);
		content.setOrientationType("both");
		content.setValue("http://www.news-portal.example/"
				+ "?" + WebUtils.standardQueryParameters(this.getApplicationContext()));
		Intent intent = new Intent(this, HAWebContentActivity.class);
		intent.putExtra("ENABLE_WEB_NAVIGATION", false);
		intent.putExtra("EXTRA_CONTENT", content);
		startActivity(intent);

		BasePushNotificationManager.resetPushNotificationNumber(this);
		newsBadge.setVisibility(View.INVISIBLE);
	}
	

	private void stopFlipper() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.ass_slider);

		if (viewFlipper != null) {
			viewFlipper.stopFlipping();
		}
	}

	/**
	 * Flipping only runs with two or more children; a single image stays static.
	 */
	private void startFlipper() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.ass_slider);
		if (viewFlipper != null) {
			if (viewFlipper.getChildCount() > 1) {
				viewFlipper.startFlipping();
			} else {
				viewFlipper.stopFlipping();
			}
		}
	}

	/**
	 * Expects the layout's flipper to hold an ImageView as its first child. That child's height is
	 * read before all children are removed.
	 */
	private void rebuildFlipper() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.ass_slider);
		ImageView iView = (ImageView) viewFlipper.getChildAt(0);
		int iViewHeight = iView.getHeight();
		viewFlipper.removeAllViews();

		JSONArray jsonArray = null;

		String localJsonString = settings.getString(
				"DYNAMIC_GALLERY_JSON", null);
		try {
			// A missing or empty cached JSON leaves jsonArray null, so only the placeholder is
			// shown.
			if (localJsonString != null && !(localJsonString.equals(""))) {
				JSONObject localJsonRootObject;
				localJsonRootObject = new JSONObject(localJsonString);
				jsonArray = new JSONArray(
						localJsonRootObject.getString("images"));
				Log.d(LOG_TAG, "Number of entries " + jsonArray.length());
			}

			if (jsonArray == null || jsonArray.length() == 0) {
				addNewFlipperChildView(null, iViewHeight, null);
			}

			// Each entry needs uri, action and md5. A missing key throws JSONException and stops
			// the loop, but children added so far stay.
			for (int i = 0; (jsonArray != null) && i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Pulling items from the array
				String imageUri = jsonObject.getString("uri");
				String imageAction = jsonObject.getString("action");
				String imageMd5 = jsonObject.getString("md5");
				Log.i(LOG_TAG, imageUri);
				Log.i(LOG_TAG, imageAction);
				Log.i(LOG_TAG, imageMd5);
				addNewFlipperChildView(imageUri, iViewHeight, imageAction);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Ensures at least one child, e.g. when parsing failed early or every image file failed to
		// decode.
		if (viewFlipper.getChildCount() == 0) {
			addNewFlipperChildView(null, iViewHeight, null);
		}

	}

	/**
	 * A null uri adds the default drawable. Otherwise the file is loaded only if it resolves
	 * inside the gallery directory, and an undecodable or rejected file adds no child at all.
	 */
	private void addNewFlipperChildView(String imageUri, int iViewHeight,
			String action) {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.ass_slider);
		if (imageUri == null) {
			AspectRatioImageView child = new AspectRatioImageView(this);
			child.setImageResource(R.drawable.dynamic_gallery_default);
			child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			child.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewFlipper.addView(child);
		} else {
			AspectRatioImageView child = new AspectRatioImageView(this);

			File galleryDir = AppConstants.getDynamicGalleryDir();
			File image = new File(galleryDir, imageUri);
			String pathToFile = image.getPath();
			Drawable d = isInsideDirectory(galleryDir, imageUri) ? Drawable
					.createFromPath(pathToFile) : null;
			if (d != null) {
				child.setImageDrawable(d);
				child.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 0));
				child.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Only a non-empty action makes the image clickable.
				if (action != null && !(action.equals(""))) {
					child.setClickable(true);
					child.setOnClickListener(new OnActionClickListener(action));
				}
				viewFlipper.addView(child);
			}
		}
	}

	/**
	 * Compares canonical paths, with a trailing separator on the base, so a sibling that merely
	 * shares a prefix fails. For example, dir /a/gal with name ../gallery2/x resolves to
	 * /a/gallery2/x, which starts with /a/gal but not /a/gal/. An empty name resolves to the base
	 * itself and also fails; an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, String name) {
		try {
			String base = dir.getCanonicalPath();
			String path = new File(dir, name).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void updateFlipper() {
		String commandUrl = "http://cms.gallery-provider.example/"
				+ "wp-admin/admin-ajax.php"
				+ "?action=image_slider_api"
				+ "&"
				+ WebUtils.standardQueryParameters(this.getApplicationContext());

		try {
			StringReaderTask jsonContentReaderTask = new StringReaderTask(
					new StringReaderTask.StringReaderTaskListener() {

						@Override
						public void onFinishStringReaderTask(
								ResponseCode responseCode, String string) {
							// Any response other than OK is ignored and the flipper keeps its
							// current images.
							if (responseCode == ResponseCode.OK) {
								try {
									Map<String, URL> fileMap = new HashMap<String, URL>();
									// Create a JSON object hierarchy from the
									// results
									jsonString = string;
									JSONObject jsonRootObject = new JSONObject(
											jsonString);
									// Missing version, md5_json or base_uri throws, and the catch
									// below abandons the whole update.
									String jsonVersion = jsonRootObject
											.getString("version");
									String jsonMd5 = jsonRootObject
											.getString("md5_json");
									String imagesBaseUri = jsonRootObject
											.getString("base_uri");

									Log.i(LOG_TAG, jsonVersion);
									Log.i(LOG_TAG, jsonMd5);
									Log.i(LOG_TAG, imagesBaseUri);
									String localJsonMd5 = null;
									JSONObject localJsonRootObject = null;
									String localJsonString = settings.getString(
											"DYNAMIC_GALLERY_JSON",
											null);
									if (localJsonString != null
											&& !(localJsonString.equals(""))) {

										localJsonRootObject = new JSONObject(
												localJsonString);
										localJsonRootObject
												.getString("version");
										localJsonMd5 = localJsonRootObject
												.getString("md5_json");
									}

									// Changed when there is no cached md5 or it differs; e.g. a
									// cached "abc" against a server "abc" skips all downloads and
									// only rebuilds.
									boolean hasChanged = false;
									if (localJsonMd5 == null
											|| !jsonMd5.equals(localJsonMd5)) {
										hasChanged = true;
									}

									if (hasChanged) {
										JSONArray jsonArray = new JSONArray(
												jsonRootObject
														.getString("images"));

										Log.d(LOG_TAG, "Number of entries "
												+ jsonArray.length());

										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObject = jsonArray
													.getJSONObject(i);
											// Pulling items from the array
											String imageUri = jsonObject
													.getString("uri");
											String imageAction = jsonObject
													.getString("action");
											String imageMd5 = jsonObject
													.getString("md5");
											Log.i(LOG_TAG, imageUri);
											Log.i(LOG_TAG, imageAction);
											Log.i(LOG_TAG, imageMd5);
											String localImageMd5 = null;

											// Looks up the cached md5 for the same uri; if several
											// entries match, the last one wins. When there is no
											// match, localImageMd5 stays null and the image is
											// queued.
											if (localJsonRootObject != null) {
												JSONArray localJsonArray = new JSONArray(
														localJsonRootObject
																.getString("images"));
												for (int i1 = 0; i1 < localJsonArray
														.length(); i1++) {
													JSONObject localJsonObject = localJsonArray
															.getJSONObject(i1);
													if (localJsonObject
															.getString("uri")
															.equals(imageUri)) {
														localImageMd5 = localJsonObject
																.getString("md5");
													}
												}

											}
											// Queues an image whose md5 differs and whose uri
											// stays inside the gallery directory. Its URL is
											// base_uri and uri joined as plain text, e.g. base
											// "B/" and uri "a.jpg" give "B/a.jpg".
											if (!imageMd5.equals(localImageMd5)
													&& isInsideDirectory(
															AppConstants
																	.getDynamicGalleryDir(),
															imageUri)) {
												fileMap.put(imageUri, new URL(
														null, imagesBaseUri
																+ imageUri));
											}
										}
										// When downloads are needed, the new JSON is committed
										// only after an OK result. After ERROR, the cached JSON
										// stays, so the next start compares against it again.
										if (!(fileMap.isEmpty())) {
											File targetPath = AppConstants
													.getDynamicGalleryDir();
											FilesDownloaderTask filesDownloaderTask = new FilesDownloaderTask(
													new FilesDownloaderTask.FilesDownloaderTaskListener() {
														@Override
														public void onProgressUpdateFilesDownloaderTask(
																ResponseCode responseCode,
																Integer currentLengthInBytes) {
														}

														@Override
														public void onFinishFilesDownloaderTask(
																ResponseCode responseCode,
																List<File> files) {
															if (responseCode == ResponseCode.OK) {
																Log.i(LOG_TAG,
																		"canUpdateGallery");
																SharedPreferences.Editor editor = settings
																		.edit();
																editor.putString(
																		"DYNAMIC_GALLERY_JSON",
																		jsonString);
																// Commit the
																// edits!
																editor.commit();
																stopFlipper();
																rebuildFlipper();
																startFlipper();
															} else if (responseCode == ResponseCode.ERROR) {
																Log.i(LOG_TAG,
																		"cantUpdateGallery");

															}
														}

													}, targetPath, false);
											// Starts the download of the uri-to-URL map into the
											// gallery directory.
											filesDownloaderTask
													.execute(fileMap);
										} else {
											// Nothing to download, either because every md5
											// matched or because uris were rejected, so the new
											// JSON is committed at once.
											SharedPreferences.Editor editor = settings.edit();
											editor.putString(
													"DYNAMIC_GALLERY_JSON",
													jsonString);
											// Commit the edits!
											editor.commit();
											stopFlipper();
											rebuildFlipper();
											startFlipper();
										}
									} else {
										// Unchanged JSON still rebuilds the flipper from the
										// cache.
										stopFlipper();
										rebuildFlipper();
										startFlipper();
									}
								} catch (Exception e) {
									// Any failure, JSON or URL, abandons this update and leaves
									// the cached JSON as it was.
									e.printStackTrace();
								}

							}
						}
					});
			jsonContentReaderTask.execute(new URL(commandUrl));
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Failed to parse content package keys URL.");
		}
	}

	/**
	 * Each instance carries the action string of one gallery image.
	 */
	public class OnActionClickListener implements View.OnClickListener {
		String action;

		public OnActionClickListener(String action) {
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			Content content = ContentManager.extractContentFromUrl(null, null,
					action);
			// If the handler manager declines the content, its value is opened in an external
			// browser, but only when online.
			if (!contentHandlerManager.handleContent(content, false)) {
				// Fallback: external browser

				if (!A2MLib.isOnline()) {
					new AlertDialogUtil(DynamicGallerySplashScreenActivity.this,
							getString(R.string.no_internet_title),
							getString(R.string.no_internet_text));
					return;
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(content.getValue()));

				try {
					startActivity(browserIntent);
					overridePendingTransition(R.anim.activity_slide_in_right,
							R.anim.activity_slide_out_left);
				} catch (ActivityNotFoundException e) {
					new AlertDialogUtil(DynamicGallerySplashScreenActivity.this,
							getString(R.string.event_popup_malformed_url_title),
							getString(R.string.event_popup_malformed_url_message));
				}
			}
		}
	}

}
