package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.CommandContent;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.utils.ScreenshotUtils;

import java.io.File;

/**
 * Handles content of the type "Command"
 *
 */
public class CommandContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_COMMAND";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_COMMAND";
	
	// Save screenshot command
	// -----------------------
	public static final String COMMAND_SCREENSHOT_SAVE = "saveScreenshot";
	
	// Share screenshot command
	// ------------------------
	public static final String COMMAND_SCREENSHOT_SHARE = "shareScreenshot";
	
	// The message for the share screenshot command
	public static final String COMMAND_SCREENSHOT_PARAM_MESSAGE = "a2mmessage";
	
	// The image for the save screenshot command
	public static final String COMMAND_SCREENSHOT_PARAM_IMAGE = "image";
	
	// Vibration command
	// -----------------
	public static final String COMMAND_VIBRATE = "vibrate";
	
	// Vibration pattern.
	public static final String COMMAND_VIBRATE_PARAM_PATTERN = "pattern";
	
	// Load content package command
	// ----------------------------
	public static final String COMMAND_CONTENTPACKAGE_LOAD = "loadContentPackage";
	
	// The key of the content package to open
	public static final String COMMAND_CONTENTPACKAGE_LOAD_PARAM_KEY = "key";
	
	// The source key of the content package to open
	public static final String COMMAND_CONTENTPACKAGE_LOAD_PARAM_SOURCEKEY = "sourceKey";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public CommandContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		if(Content.TYPE_COMMAND.equals(content.getType()) &&
		   content instanceof CommandContent) {
			handled = handleCommandContent((CommandContent)content);
		}

		return handled;
	}
	
	/**
	 * Handles the a2m command content
	 */
	protected boolean handleCommandContent(CommandContent content) {
		boolean handled = false;
		
		// An unmatched command returns false, so the manager passes it on to other handlers and
		// finally to the standard handler.
		if(COMMAND_SCREENSHOT_SAVE.equals(content.getCommand())) {
			// Handle saving of a screenshot
			handled = handleSaveScreenshotCommand(content);
		} else if(COMMAND_SCREENSHOT_SHARE.equals(content.getCommand())) {
			// Handle sharing of a screenshot
			handled = handleShareScreenshotCommand(content);
		} else if(COMMAND_VIBRATE.equals(content.getCommand())) {
			// Handle vibration
			handled = handleVibrationCommand(content);
		}
		
		return handled;
	}
	
	/**
	 * Saves the given screenshot
	 * @param saveScreenshotContent The screenshot content
	 * @return true = command handled, false = command not handled.
	 */
	protected boolean handleSaveScreenshotCommand(CommandContent saveScreenshotContent) {
		try 
		{		
			// The image parameter is cast to String. A wrong type throws inside the try, and the
			// failure is only logged.
			File imageFile = ScreenshotUtils.saveScreenshot(this.getActivity(), 
															(String) saveScreenshotContent.getParameters().get(COMMAND_SCREENSHOT_PARAM_IMAGE));
			
	 		// Without a web view the saved path is shown as a toast. With one, it goes only to the
	 		// callback, if one is set.
	 		if (getWebView() == null)
			{
	 			Toast.makeText(this.getActivity().getApplicationContext(), imageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();	
			}
			else
			{
				if(saveScreenshotContent.getCallback() != null) {
					getWebView().loadUrl("javascript:" + saveScreenshotContent.getCallback() + "('" + imageFile.getAbsolutePath() + "')");
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Failed to save the screenshot.", ex);
		}
		
		// True even after a failure, so a failed save is not handed to another handler.
		return true;
	}
	
	/**
	 * Shares the given screenshot
	 * @param shareScreenshotContent The screenshot content together with the message to share with the image
	 * @return true = command handled, false = command not handled.
	 */
	protected boolean handleShareScreenshotCommand(CommandContent shareScreenshotContent) {
		try 
		{		
			File imageFile = ScreenshotUtils.saveScreenshot(this.getActivity(), 
															(String) shareScreenshotContent.getParameters().get(COMMAND_SCREENSHOT_PARAM_IMAGE));
			
			// Sent as a JPEG through a file URI, with the content title as subject and the
			// a2mmessage parameter as text.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareScreenshotContent.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, (String) shareScreenshotContent.getParameters().get(COMMAND_SCREENSHOT_PARAM_MESSAGE));
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			
			getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.screenshot_share)));
			
	 		if (getWebView() == null)
			{
	 			Toast.makeText(this.getActivity().getApplicationContext(), imageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();	
			}
			else
			{
				if(shareScreenshotContent.getCallback() != null) {
					getWebView().loadUrl("javascript:" + shareScreenshotContent.getCallback() + "('" + imageFile.getAbsolutePath() + "')");
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Failed to save and share the screenshot.", ex);
		}
		
		return true;
	}
	
	/**
	 * Example: "0, 200, 100, 300" waits 0 ms, vibrates 200 ms, pauses 100 ms, then vibrates 300
	 * ms.
	 */
	protected boolean handleVibrationCommand(CommandContent vibrationCommand) {
		// Vibration pattern
		String patternStr = (String)vibrationCommand.getParameters().get(COMMAND_VIBRATE_PARAM_PATTERN);
		
		// A missing pattern does nothing but still counts as handled.
		if(patternStr != null) {
			// A comma separated string of long values
			String[] patternStrArr = patternStr.split(",");
			if(patternStrArr.length > 0) {
				long[] pattern = new long[patternStrArr.length];
				try {
					for(int index = 0; index < patternStrArr.length; index++) {
						// Trimming allows spaces after the commas. An empty part, as from an empty
						// string, fails parsing.
						pattern[index] = Long.parseLong(patternStrArr[index].trim());
					}
				} catch(NumberFormatException ex) {
					Log.e(LOG_TAG, "Invalid vibration pattern: " + patternStr, ex);
					// One invalid entry cancels the whole vibration. The command still counts as
					// handled.
					return true;
				}
				
				// Vibrate once, a repeat index of -1 disables repeating
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// A repeat index of -1 plays the pattern once.
				vibrator.vibrate(pattern, -1);
			}
		}
		
		return true;
	}
}
