package com.y2k.unity.gpgcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Posts the status bar notification for a push that arrives while the app is behind; a tap opens
 * the app's launch activity with the push's type and reserved id.
 */
public class UnityGCMNotificationManager
{
	static final String DEFAULT_SOUND_NAME = "default";

	/**
	 * id is both the notification id and the PendingIntent request code. A push with an id already
	 * shown replaces that notification and its extras.
	 */
	public static void showNotification(Context context, String title, String message, String ticker, String sound, int id, String pushNotificationMessageType, String pushOpenedNotificationId)
	{
		// The same extras as a local notification's tap, with startfrom "remote"; the names are
		// the ones MelvodorUnityActivity reads.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtra("startfrom", "remote");
		intent.putExtra("notificationTypeId", pushNotificationMessageType);
		intent.putExtra("notificationReservedId", pushOpenedNotificationId);
		// The notification id is the request code, so each shown notification keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// An unknown icon name falls back to the application icon.
		int iconId = context.getResources().getIdentifier(UnityGCMUtil.getNotificationIcon(context), "drawable", context.getPackageName());
		if (iconId == 0)
			iconId = context.getApplicationInfo().icon;

		// The channel is picked from the sound name, so pushes with different sounds may post to
		// different channels.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UnityGCMRegister.getChannelIdOrCreate(context, sound))
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(ticker)
				.setSmallIcon(iconId)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		if (TextUtils.isEmpty(sound))
		{
			builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		}
		else if (TextUtils.equals(sound, DEFAULT_SOUND_NAME))
		{
			builder.setDefaults(Notification.DEFAULT_ALL);
		}
		else
		{
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
			builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// An existing notification with the same id is replaced.
		manager.notify(id, builder.build());
	}
}
