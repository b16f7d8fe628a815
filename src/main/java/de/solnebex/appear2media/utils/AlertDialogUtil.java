package de.solnebex.appear2media.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows an alert with a title, a text and an OK button.
 */
public class AlertDialogUtil {

	/**
	 * The dialog is shown from the constructor; the object holds nothing.
	 */
	public AlertDialogUtil(Activity activity, String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(text);
		// A null listener: OK only closes the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
}
