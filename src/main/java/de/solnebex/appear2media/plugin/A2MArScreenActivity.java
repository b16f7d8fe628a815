/*
 * Runs an augmented-reality screen that downloads content packages, loads each package's AREL
 * scene into the interpreter and reports tracking and loading progress to a listener supplied by a
 * subclass. In onCreate the listener receives an ArCallback. When the SDK reports ready, the
 * download for the subclass's package starts, and onFinishUpdateContentPackage passes the result
 * to loadARELScene. That method clears the old geometries on the surface thread, then loads the
 * scene file on the UI thread and sets the state to READY. URLs opened from a scene either become
 * internal load commands or are forwarded to the listener. Camera focus is set up whenever a
 * surface or scene becomes ready, and is stopped once a pattern is tracked.
 */
package de.solnebex.appear2media.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.metaio.sdk.ARELActivity;
import com.metaio.sdk.jni.IARELInterpreterCallback;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IGeometryVector;
import com.metaio.sdk.jni.IMetaioSDKAndroid;
import com.metaio.sdk.jni.PathOrURL;
import com.metaio.sdk.jni.TrackingValues;
import com.metaio.sdk.jni.TrackingValuesVector;
import com.metaio.sdk.jni.Vector3d;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.content.CommandContent;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ContentManager;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.content.ContentPackageUpdaterTask;
import de.solnebex.appear2media.content.handler.BaseContentHandler;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the package key, the source key, the listener, the layout and the web view,
 * and they must return a non-null listener because it is called without checks.
 */
public abstract class A2MArScreenActivity extends ARELActivity implements
		ContentPackageUpdaterTask.ContentPackageUpdaterTaskListener, Camera.AutoFocusCallback {

	/**
	 * A sourceKey parameter with this value in a load command is replaced by
	 * getContentPackageSourceKey().
	 */
	public static final String CURRENT_SOURCE_KEY = "CURRENT";
	/**
	 * A load command with this key reloads the first downloaded package from memory, without
	 * downloading it again.
	 */
	public static final String INITIAL_CONTENTPACKAGE = "INITIAL";
	private static final String LOG_TAG = "A2M_ARSCREEN";

	/**
	 * Read once in onCreate, defaulting to false, and passed to every updater task this activity
	 * creates.
	 */
	public static final String EXTRA_COMPUTE_CONTENT_PACKAGE_SIZE = "EXTRA_COMPUTE_CONTENT_PACKAGE_SIZE";

	/**
	 * Holds the first non-null package the updater delivers and is never replaced afterwards.
	 */
	private ContentPackage initialContentPackage = null;
	/**
	 * Key and source of the last successful download, used to resolve scene URLs in handleUrl and
	 * to rebuild the scene path when a parked package is loaded.
	 */
	private String contentPackageKey = null;
	private String sourceKey = null;
	/**
	 * Points to the most recent task only, which onDestroy asks to stop.
	 */
	private ContentPackageUpdaterTask contentPackageUpdaterTask = null;
	private boolean computeContentPackageSize;
	/**
	 * Holds a package parked by loadARELScene while no surface exists; onSurfaceCreated takes it.
	 * A later call overwrites an earlier one, so at most one package waits.
	 */
	private ContentPackage contentPackageToLoad = null;
	// interfaces
	private IArListener listener = null;
	/**
	 * Created once in initAr and handed to the listener.
	 */
	private IArCallback callback = null;
	/**
	 * Moves from NOT_STARTED to UPDATING, then to READY or ERROR; READY is required before load
	 * commands are accepted.
	 */
	private IArCallback.State state = IArCallback.State.NOT_STARTED;
	/**
	 * Names of the coordinate systems tracked in the previous frame, compared each frame to fire
	 * start and end events.
	 */
	private Set<String> motivesDetected = new HashSet<String>();
	/**
	 * Starts true; the lifecycle methods and ArCallback keep it in step so that pausing or
	 * resuming twice in a row is skipped.
	 */
	private boolean isMetaioPaused = true;
	private Object pauseMetaioLock = new Object();
	/**
	 * First set to the camera's current mode, then possibly replaced by startRepeatingAutoFocus;
	 * stopRepeatingAutoFocus uses it to decide what to undo.
	 */
	private String focusModeUsed = null;
	/**
	 * Java script callback function name for Java Script request.
	 */
	private static final String JS_CALLBACK_FUNCTION = "handleAppCallbacks";
	/**
	 * Java script callback param for ON_PAUSE callback request.
	 */
	private static final String JS_CALLBACK_ON_PAUSE = "ON_PAUSE";
	/**
	 * Java script callback param for ON_RESUME callback request.
	 */
	private static final String JS_CALLBACK_ON_RESUME = "ON_RESUME";
	/**
	 * JavaScript callback param for ON_FINISH_LOAD_CONTENTPACKAGE callback.
	 */
	private static final String JS_CALLBACK_ON_FINISH_LOAD_CONTENTPACKAGE = "ON_FINISH_LOAD_CONTENTPACKAGE";
	/**
	 * JavaScript callback param for ON_SAVED_SCREENSHOT callback.
	 */
	private static final String JS_CALLBACK_ON_SAVED_SCREENSHOT = "ON_SAVED_SCREENSHOT";
	/**
	 * The focus mode that uses auto-focus.
	 */
	public static final String FOCUS_MODE_AUTO = "auto";
	/**
	 * The focus mode that uses continuous picture auto-focus for still images.
	 */
	public static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";
	/**
	 * The focus mode that uses continuous video auto-focus for recording video.
	 */
	public static final String FOCUS_MODE_CONTINUOUS_VIDEO = "continuous-video";

	/**
	 * Created without a looper while the activity is being constructed, so posted focus runs go to
	 * that thread's queue.
	 */
	private Handler autoFocusHandler = new Handler();
	/**
	 * Requests one autofocus and reposts itself every 4000 ms, even when no camera is available;
	 * only removeCallbacks ends the loop.
	 */
	Runnable autoFocusStarter = new Runnable() {
		@Override
		public void run() {

			Camera camera = IMetaioSDKAndroid.getCamera(A2MArScreenActivity.this);
			if (camera != null)
				camera.autoFocus(A2MArScreenActivity.this);
			autoFocusHandler.postDelayed(autoFocusStarter, 4000);

		}
	};

	/**
	 * Classes which inherit from this have to implement the
	 * {@link #getContentPackageKey()}, {@link #getContentPackageSourceKey()}
	 * and {@link #getListener()} .
	 * 
	 * @throws UnsupportedDeviceException
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) throws UnsupportedDeviceException {
		super.onCreate(savedInstanceState);
		// Read before initAr so the flag is set before any download task can be built.
		computeContentPackageSize = getIntent().getBooleanExtra(EXTRA_COMPUTE_CONTENT_PACKAGE_SIZE, false);
		initAr();
	}

	/**
	 * Leaves the state at UPDATING before any download has begun, because the download starts only
	 * in onSDKReady.
	 */
	private void initAr() {
		state = IArCallback.State.NOT_STARTED;
		PluginConstants.instance(this);
		listener = getListener();
		callback = new ArCallback();
		listener.onArStarting(callback);
		state = IArCallback.State.UPDATING;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Adds {@link WebAppLibraryInterface} to the {@link WebView}.
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// Replaces the superclass web view with the subclass's view, so the JavaScript interfaces
		// and interpreter attach to that view.
		mWebView = getARWebView();
		mWebView.addJavascriptInterface(new WebAppLibraryInterface(this), "a2mLib");
		mWebView.addJavascriptInterface(new WebAppStorageInterface(this), "a2mStorage");
		mARELInterpreter.initWebView(mWebView, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// super.onPause has already run, so the flag marks the SDK as paused and a following
		// pauseAr does nothing.
		isMetaioPaused = true;
		if (mWebView != null) {
			// The typeof guard keeps pages without handleAppCallbacks from raising a script error.
			mWebView.loadUrl("javascript:if(typeof " + JS_CALLBACK_FUNCTION + " == 'function') " + JS_CALLBACK_FUNCTION
					+ "('" + JS_CALLBACK_ON_PAUSE + "')");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isMetaioPaused = false;
		if (mWebView != null) {
			mWebView.loadUrl("javascript:if(typeof " + JS_CALLBACK_FUNCTION + " == 'function') " + JS_CALLBACK_FUNCTION
					+ "('" + JS_CALLBACK_ON_RESUME + "')");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (contentPackageUpdaterTask != null) {
			// Only the most recently started task is cancelled.
			contentPackageUpdaterTask.cancel(true);
		}

	}

	/**
	 * Compares tracked names with the previous frame. For example, if the previous set was {A} and
	 * only B is tracked now, onPatternTrackingStart(B) and onPatternTrackingEnd(A) fire, and the
	 * set becomes {B}.
	 */
	@Override
	public void onDrawFrame() {
		super.onDrawFrame();

		if (metaioSDK != null) {
			TrackingValuesVector poses = metaioSDK.getTrackingValues();
			Set<String> currentlyDetected = new HashSet<String>();

			if (poses.size() != 0) {
				for (int i = 0; i < poses.size(); i++) {
					TrackingValues pose = poses.get(i);
					if (pose.isTrackingState()) {
						currentlyDetected.add(pose.getCosName());

						if (!motivesDetected.contains(pose.getCosName())) {
							listener.onPatternTrackingStart(pose.getCosName());
						}
						// focus loop is no more
						stopRepeatingAutoFocus();
					}
				}
			}
			for (String motive : motivesDetected) {
				if (!currentlyDetected.contains(motive)) {
					listener.onPatternTrackingEnd(motive);
				}
			}

			// The set is replaced after the loop rather than changed while it is being iterated.
			motivesDetected.clear();
			motivesDetected.addAll(currentlyDetected);
		}

	}

	@Override
	public void onSurfaceCreated() {
		super.onSurfaceCreated();

		if (contentPackageToLoad != null) {
			// The field is cleared before loading so that a later surface recreation does not load
			// the same package again.
			ContentPackage p = contentPackageToLoad;
			contentPackageToLoad = null;
			loadARELScene(contentPackageKey, sourceKey, p);
		}

		// Focus setup runs on every surface creation, with or without a scene.
		startRepeatingAutoFocus();

	}

	@Override
	public void onSurfaceDestroyed() {
		stopRepeatingAutoFocus();
		super.onSurfaceDestroyed();
	}

	/**
	 * Use this instead of {@link ARELActivity#getARELInterpreterCallback()}.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected IARELInterpreterCallback getARELInterpreterCallback() {
		// Stored in mARELCallback so the superclass uses this subclass's handlers.
		mARELCallback = new A2MARELInterpreterCallback();
		return mARELCallback;
	}

	/**
	 * Downloads given contentPackage, if contentPackage not saved on memory. If
	 * the contentPackage has been already downloaded then it loads contents
	 * into {@link ARELInterpreter}.
	 * 
	 * @param contentPackageKey
	 * @param sourceKey
	 */
	public void downloadAndLoadContentPackage(String contentPackageKey, String sourceKey) {
		// A null sourceKey is sent to the task as an empty string.
		state = IArCallback.State.UPDATING;
		contentPackageUpdaterTask = new ContentPackageUpdaterTask(this, contentPackageKey, computeContentPackageSize,
				sourceKey == null ? "" : sourceKey);
		contentPackageUpdaterTask.execute();
	}

	@Override
	public void onFinishFilesSizeReader(Integer totalSizeInBytes) {
		// The size pass reports zero bytes done out of the computed total.
		listener.onProgressUpdateDownloadContentPackage(0, totalSizeInBytes);
	}

	@Override
	public void onProgressUpdateContentPackage(Integer currentLengthInBytes, Integer totalSizeInBytes) {
		listener.onProgressUpdateDownloadContentPackage(currentLengthInBytes, totalSizeInBytes);
	}

	@Override
	public void onFinishUpdateContentPackage(ResponseCode responseCode, String contentPackageKey, String sourceKey,
			ContentPackage contentPackage) {
		// A null package sets the state to ERROR and loads no scene; the listener receives the
		// null package.
		if (contentPackage == null) {
			state = IArCallback.State.ERROR;
			responseCode = ResponseCode.ERROR;
			listener.onFinishDownloadContentPackage(responseCode, contentPackage);
		} else {
			// The incoming response code is ignored; only whether a package arrived decides OK or
			// ERROR.
			responseCode = ResponseCode.OK;
			if (initialContentPackage == null) {
				initialContentPackage = contentPackage;
			}
			this.contentPackageKey = contentPackageKey;
			this.sourceKey = sourceKey;
			// The scene loads asynchronously, so the listener is told the download finished before
			// the state reaches READY.
			loadARELScene(contentPackageKey, sourceKey, contentPackage);
			listener.onFinishDownloadContentPackage(responseCode, contentPackage);
		}
	}

	/**
	 * Keys are passed as parameters so the path is built from the values of this request. If
	 * metaioSDK is null on the surface thread, nothing loads and the state stays as it was.
	 */
	private void loadARELScene(final String contentPackageKey, final String sourceKey, final ContentPackage contentPackage) {
		if (mSurfaceView == null) {
			// The keys are not parked; onSurfaceCreated reads them from the fields at that time.
			contentPackageToLoad = contentPackage;
		} else {
			mSurfaceView.queueEvent(new Runnable() {

				@Override
				public void run() {
					if (metaioSDK != null) {
						// Every loaded geometry is unloaded before the interpreter is initialised
						// again, so objects from the old scene do not remain.
						IGeometryVector models = metaioSDK.getLoadedGeometries();
						for (int i = 0; i < models.size(); i++) {
							IGeometry model = models.get(i);
							if (model != null) {
								metaioSDK.unloadGeometry(model);
							}
						}

						mARELInterpreter.initialize(metaioSDK, mGestureHandler);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The scene file name comes from the package's tech-type
								// parameters and is resolved inside that package's directory.
								String arelConfigFile = contentPackage.techType.paramMap
										.get(ContentPackage.CONTENT_PACKAGE_CONFIG_TECHTYPE_METAIO_PARAM);
								File sceneFile = new File(PluginConstants.getContentPackageDir(contentPackageKey,
										sourceKey), arelConfigFile);
								mARELInterpreter.loadARELFile(sceneFile);
								mARELInterpreter.setRadarProperties(IGeometry.ANCHOR_TL, new Vector3d(1.0f),
										new Vector3d(1.0f));

								if (mWebView != null) {
									mWebView.setOnTouchListener(mGestureHandler);
								}
								// READY is set only here, after the scene file has been handed to
								// the interpreter.
								state = IArCallback.State.READY;
							}
						});
					}

				}
			});
		}
	}

	/**
	 * Use this for {@link WebView} screenshot.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onScreenshot(final Bitmap bitmap, final boolean saveToGalleryWithoutDialog) {

		// Returns true whatever the superclass returned, and tells the page after the save.
		super.onScreenshot(bitmap, saveToGalleryWithoutDialog);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript:if(typeof " + JS_CALLBACK_FUNCTION + " == 'function') "
							+ JS_CALLBACK_FUNCTION + "('" + JS_CALLBACK_ON_SAVED_SCREENSHOT + "')");
				}
			}

		});

		return true;
	}

	/**
	 * Starts repeating auto focus depending on the capabilities of the used
	 * camera.
	 */
	private void startRepeatingAutoFocus() {
		// Prefers continuous-picture, then auto. For example, a camera that supports [auto,
		// continuous-video] gets auto and the repeating loop. If neither mode is supported, the
		// camera is left unchanged and focusModeUsed keeps its current mode, such as
		// continuous-video.
		final Camera camera = IMetaioSDKAndroid.getCamera(this);
		if (camera != null) {
			final Camera.Parameters cameraParameters = camera.getParameters();
			focusModeUsed = cameraParameters.getFocusMode();

			List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();

			// 1. check autofocus continuous picture first
			if (supportedFocusModes.contains(FOCUS_MODE_CONTINUOUS_PICTURE)) {
				focusModeUsed = FOCUS_MODE_CONTINUOUS_PICTURE;
				cameraParameters.setFocusMode(focusModeUsed);
				camera.setParameters(cameraParameters);
			}
			// 2. if not available, use autofocus
			else if (supportedFocusModes.contains(FOCUS_MODE_AUTO)) {
				focusModeUsed = FOCUS_MODE_AUTO;
				cameraParameters.setFocusMode(focusModeUsed);
				camera.setParameters(cameraParameters);
				// add loop
				autoFocusHandler.removeCallbacks(autoFocusStarter);
				autoFocusStarter.run();
			}
		}
	}

	/**
	 * Cancels repeating auto focus if the auto focus loop was started.
	 */
	private void stopRepeatingAutoFocus() {
		// Continuous modes are replaced by one-shot auto without a loop, and an auto loop is
		// removed. focusModeUsed is not changed, so later calls do the same again.
		if (FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusModeUsed) || FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusModeUsed)) {
			Camera camera = IMetaioSDKAndroid.getCamera(this);
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				params.setFocusMode(FOCUS_MODE_AUTO);
				camera.setParameters(params);
			}
		} else if (FOCUS_MODE_AUTO.equals(focusModeUsed)) {
			autoFocusHandler.removeCallbacks(autoFocusStarter);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// currently do nothing on AutoFocus result
	}

	/**
	 * pauseAr and resumeAr check the flag before taking the lock and skip when the SDK is already
	 * in the requested state.
	 */
	private class ArCallback implements IArCallback {

		@Override
		public IArCallback.State getArState() {
			return state;
		}

		@Override
		public void pauseAr() {
			if (!isMetaioPaused) {
				synchronized (pauseMetaioLock) {
					isMetaioPaused = true;

					if (mSurfaceView != null) {
						mSurfaceView.onPause();
					}

					if (metaioSDK != null) {
						metaioSDK.pause();
					}
				}
			}
		}

		@Override
		public void resumeAr() {
			if (isMetaioPaused) {
				synchronized (pauseMetaioLock) {
					isMetaioPaused = false;

					if (mSurfaceView != null) {
						mSurfaceView.onResume();
					}

					if (metaioSDK != null) {
						metaioSDK.resume();
					}
				}
			}
		}

		@Override
		public void loadContentPackage(String contentPackageKey, String sourceKey) {
			downloadAndLoadContentPackage(contentPackageKey, sourceKey);
		}

		@Override
		public void startTorch() {
			// The torch is switched only on devices that report a camera flash; otherwise the call
			// does nothing.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				IMetaioSDKAndroid.startTorch(A2MArScreenActivity.this);
			}
		}

		@Override
		public void stopTorch() {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				IMetaioSDKAndroid.stopTorch(A2MArScreenActivity.this);
			}
		}

	}

	/**
	 * A new handler is built for each URL in handleUrl; it accepts only loadContentPackage
	 * commands.
	 */
	private class ContentPackageCommandContentHandler extends BaseContentHandler {

		protected static final String KEY = "CONTENT_HANDLER_COMMAND_LOAD_CONTENT";
		public static final String COMMAND_CONTENTPACKAGE_LOAD_PARAM_KEY = "key";
		public static final String COMMAND_CONTENTPACKAGE_LOAD_PARAM_SOURCEKEY = "sourceKey";
		public static final String COMMAND_CONTENTPACKAGE_LOAD = "loadContentPackage";

		public ContentPackageCommandContentHandler(Activity currentActivity, WebView a2mWebView) {
			super(KEY, currentActivity, a2mWebView);
		}

		@Override
		public boolean handleContent(Content content, boolean forceOpenExtern) {
			boolean handledCommand = false;

			// Only content whose type is TYPE_COMMAND and that is a CommandContent reaches the
			// command check.
			if (Content.TYPE_COMMAND.equals(content.getType())) {
				if (content instanceof CommandContent) {
					handledCommand = handleCommandContent((CommandContent) content);
				}
			}

			return handledCommand;
		}

		/**
		 * A load command returns true even when the state is not READY, so it is consumed and
		 * dropped. Other commands return false and are passed on to the listener.
		 */
		public boolean handleCommandContent(CommandContent content) {
			boolean handledCommand = false;

			if (!handledCommand) {
				if (COMMAND_CONTENTPACKAGE_LOAD.equals(content.getCommand())) {
					if (state == IArCallback.State.READY) {
						String key = (String) content.getParameters().get(COMMAND_CONTENTPACKAGE_LOAD_PARAM_KEY);
						listener.onRequestLoadContentPackage(key);

						// If the initial package was never stored, the key INITIAL falls through
						// to a normal download of a package with that key.
						if (INITIAL_CONTENTPACKAGE.equals(key) && initialContentPackage != null) {
							// load initial scene, whose links take its keys again
							state = IArCallback.State.UPDATING;
							// The fields are reset to the subclass's keys so that links inside the
							// initial scene resolve against it again.
							contentPackageKey = getContentPackageKey();
							sourceKey = getContentPackageSourceKey();
							loadARELScene(contentPackageKey, sourceKey, initialContentPackage);
						} else {
							String sourceKey = (String) content.getParameters().get(
									COMMAND_CONTENTPACKAGE_LOAD_PARAM_SOURCEKEY);

							if (CURRENT_SOURCE_KEY.equals(sourceKey)) {
								sourceKey = getContentPackageSourceKey();
							}

							downloadAndLoadContentPackage(key, sourceKey);
						}
					}
					handledCommand = true;
				}
			}

			return handledCommand;
		}

	}

	private class A2MARELInterpreterCallback extends ARELInterpreterCallback {

		@Override
		public void onSDKReady() {

			// continue with contentpackage if it is set and downloaded
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Runs on the UI thread and downloads the subclass's package again each time
					// the SDK reports ready.
					downloadAndLoadContentPackage(getContentPackageKey(), getContentPackageSourceKey());
				}
			});
		}

		@Override
		public void onSceneReady() {
			super.onSceneReady();

			// The listener is told before the page's JavaScript callback, which is queued on the
			// UI thread.
			listener.onFinishLoadContentPackage(ResponseCode.OK);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mWebView != null) {
						mWebView.loadUrl("javascript:if(typeof " + JS_CALLBACK_FUNCTION + " == 'function') "
								+ JS_CALLBACK_FUNCTION + "('" + JS_CALLBACK_ON_FINISH_LOAD_CONTENTPACKAGE + "')");
					}
				}
			});

			// Focus is set up again for the new scene, restarting focus that tracking had stopped.
			startRepeatingAutoFocus();
		}

		@Override
		public boolean openWebsite(String url) {
			// Passing null keeps the type taken from the URL.
			return handleUrl(url, null);
		}

		@Override
		public boolean openWebsite(String url, boolean openInExternalApp) {
			// TYPE_LINK_EXT overrides the content type extracted from the URL.
			return handleUrl(url, openInExternalApp ? Content.TYPE_LINK_EXT : null);
		}

		@Override
		public boolean playVideo(PathOrURL videoPathOrURL) {

			if (videoPathOrURL.isURL()) {
				// Video URLs are routed as TYPE_VIDEO content. Local paths are left to the
				// superclass player.
				return handleUrl(videoPathOrURL.asURL(), Content.TYPE_VIDEO);
			} else {
				return super.playVideo(videoPathOrURL);
			}

		}

		private boolean handleUrl(String url, String forceContentType) {
			Content content;
			boolean handled = false;

			// Resolved against the key and source of the last loaded package. Every URL returns
			// true, handled either as a command or by the listener.
			content = ContentManager.extractContentFromUrl(contentPackageKey, sourceKey, url);
			if (forceContentType != null) {
				content.setType(forceContentType);
			}
			ContentPackageCommandContentHandler commandContentHandler = new ContentPackageCommandContentHandler(
					A2MArScreenActivity.this, getARWebView());
			handled = commandContentHandler.handleContent(content, false);

			if (!handled) {
				listener.onContentTriggered(content);
				handled = true;
			}

			return handled;
		}
	}

	/**
	 * Implementation class have to return the sourcekey of the current
	 * contentPackage which we have to load for the progress before the next
	 * scene will be show.
	 * 
	 * @return sourceKey
	 */
	protected abstract String getContentPackageSourceKey();

	/**
	 * Implementation class have to return the key of the current contentPackage
	 * which we have to load for the progress before the next scene will be
	 * show.
	 * 
	 * @return contentPackageKey
	 */
	protected abstract String getContentPackageKey();

	/**
	 * Implementation class have to return their listener.
	 * 
	 * @return IArListener
	 */
	protected abstract IArListener getListener();

	/**
	 * Implementation class have to return the layout id of there implemented xml
	 * layout class for view.
	 * 
	 * {@inheritDoc}
	 * 
	 * @return int layoutId
	 */
	@Override
	protected abstract int getGUILayout();

	/**
	 * Implementation class have to return their implemented WebView from there
	 * layout.
	 * 
	 * @return WebView aRWebView
	 */
	protected abstract WebView getARWebView();
}
