package de.solnebex.appear2media.pushnotification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Keeps the number of unread push notifications.
 */
public class BasePushNotificationManager {

	/**
	 * Sets the number of unread push notifications to 0 and clears the app's notifications.
	 */
	public static void resetPushNotificationNumber(Context context) {
		// commit() writes synchronously, so a read right after sees 0.
		context.getSharedPreferences("A2M_APP_PROPERTIES", Context.MODE_PRIVATE).edit()
				.putInt("PUSH_NOTIFICATION_NUMBER", 0).commit();
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification of this app, not only push ones.
		notificationManager.cancelAll();
	}
}
