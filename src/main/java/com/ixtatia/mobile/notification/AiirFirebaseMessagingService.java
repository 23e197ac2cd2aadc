/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications, but only while
 * the user's notification preference is on. onMessageReceived reads the "default" data value and
 * passes it, with the message TTL, to showNotification. That method makes sure a low-importance
 * channel exists on Android O and later, then builds and posts a notification that opens
 * MainActivity.
 */
package com.ixtatia.mobile.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * 	Callbacks for various events relating to our firebase connection
 */
public class AiirFirebaseMessagingService extends FirebaseMessagingService {

	public static final String TAG = "AiirFirebaseMessagingService";

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage
	 *            Object representing the message received from Firebase Cloud
	 *            Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// only display notification if still enabled
		if (NotificationsPreferenceManager.getNotificationsEnabled(getApplicationContext())) {
			super.onMessageReceived(remoteMessage);

			String message = remoteMessage.getData().get("default");
			// The TTL serves as the notification id, so a later message with the same TTL replaces
			// the earlier notification instead of adding another.
			showNotification(remoteMessage.getTtl(), message);
		}
	}

	/** Notification channels are needed on Android O and later */
	private void createNotificationChannel(final String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel id also serves as its visible name. Creating a channel that already
			// exists only updates its name, so calling this for every message leaves one channel.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);

			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	private void showNotification(int id, String message) {
		Context context = getApplicationContext();

		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (manager == null) {
			Log.e(TAG, "null notification manager");
			return;
		}

		final String appName = context.getString(R.string.app_name);
		// Derived from the app name: an app named Radio uses "Radio message". The same string goes
		// to setChannelId below, which replaces the appName id given to the Builder constructor.
		final String channelId = appName + " message";

		createNotificationChannel(channelId);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, appName);

		builder.setContentTitle(appName);

		builder.setContentText(message);

		builder.setSmallIcon(R.drawable.ic_radio_white_24dp);

		builder.setChannelId(channelId);

		builder.setContentIntent(PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), 0));

		// when the user taps on the notification
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// This PendingIntent is set last, so it is the one used when the notification is tapped.
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent with request code 0.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(notificationIntent);
		builder.setContentIntent(stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT));

		Log.i(TAG, "Showing notification");
		manager.notify(id, builder.build());
	}

}
