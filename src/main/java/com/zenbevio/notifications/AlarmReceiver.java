/*
 * Handles the alarm broadcasts that NotificationController schedules, reading the notification's
 * fields from intent extras keyed by Utilities constants. When the stored master switch is on, the
 * payload takes one of two paths. If in-app delivery is enabled and the app is in front, it goes
 * to a Unity game object as a JSON string. Otherwise it is built into a tray notification whose
 * tap reopens the activity recorded at scheduling time.
 */
package com.zenbevio.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Sound name that selects the system default sound instead of a raw resource;
     * NotificationController checks it too when it creates a channel.
     */
    static final String DEFAULT_SOUND_NAME = "default";

    @Override
    public void onReceive(Context context, Intent backIntent) {
        // The master switch defaults to on when no preference is stored; it is read through the
        // receiver's context, so it holds whether or not a Unity activity exists.
        if (Utilities.GetPushNotificationSetting(context)) {
            // The in-app flag is read through UnityPlayer.currentActivity, so with no Unity
            // activity it reads false and the tray path is taken.
            if (Utilities.GetInAppNotificationEnabled() && Utilities.IsApplicationOnForeground(context)) {
                sendNotificationUnity(context, backIntent);
            } else {
                sendNotification(context, backIntent);
            }
        } else {
            Log.d(Utilities.DEBUG_TAG, "Local Notification is OFF now");
        }
    }

    /**
     * Delivers the payload through UnitySendMessage to the game object and method stored in
     * preferences; both are null if nothing was ever registered.
     */
    private void sendNotificationUnity(Context context, Intent backIntent) {
        // Prepare for sending message.
        String receiverGameObject = Utilities.GetInAppNotificationReceiverGameObject();
        String receiverMethod = Utilities.GetInAppNotificationReceiverMethod();

        // If no intent, then do nothing.
        if (backIntent == null) {
            return;
        }

        Bundle extras = backIntent.getExtras();
        if (extras == null) {
            return;
        }

        String message = extras.getString(Utilities.NOTIFICATION_MESSAGE_CONTENT);
        String type = extras.getString(Utilities.NOTIFICATION_TYPE_ID);
        // A missing extra becomes the text null, because String.valueOf(null) yields "null", and
        // is then quoted as "null" in the JSON; the badge field is always the string 0.
        String sound = extras.getString(Utilities.NOTIFICATION_SOUND_NAME);
        // Values are quoted and escaped so that they cannot break the JSON structure.
        String notif_json = String.format("{\"message\" : %s,\"badge\" : \"0\",\"push_notification_message_type\" : %s,\"sound\" : %s}",
                JSONObject.quote(String.valueOf(message)), JSONObject.quote(String.valueOf(type)), JSONObject.quote(String.valueOf(sound)));

        {
            UnityPlayer.UnitySendMessage(receiverGameObject, receiverMethod, notif_json);
        }
    }

    /**
     * Builds and posts a tray notification from the extras, returning without posting when the
     * extras or the stored activity class name are missing or empty.
     */
    private void sendNotification(Context context, Intent backIntent) {
        Log.d(Utilities.DEBUG_TAG, "NATIVE --- PUSH NEW NOTIFICATION");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundleData = backIntent.getExtras();
        if (null == context || null == bundleData) {
            return;
        }
        String className = bundleData.getString(Utilities.NOTIFICATION_CURRENT_ACTIVITY);
        if (null == className || className.isEmpty()) {
            return;
        }
        // The tap target is the activity that scheduled the alarm, resolved inside this app's
        // package.
        ComponentName cn = new ComponentName(context, className);
        Intent ti = new Intent().setComponent(cn);

        //open application when click the notification
        String dataSend = bundleData.getString(Utilities.NOTIFICATION_MESSAGE_CONTENT);
        ti.putExtra("notificationData", dataSend);
        ti.putExtra("startfrom", "local");
        ti.putExtra("notificationTypeId", bundleData.getString(Utilities.NOTIFICATION_TYPE_ID));
        // The notification's own id is the request code, so each notification keeps its own
        // extras for its tap.
        PendingIntent intentBack = PendingIntent.getActivity(context, bundleData.getInt(Utilities.NOTIFY_ID), ti, PendingIntent.FLAG_UPDATE_CURRENT);


        // Get Sound Name
        String sound = bundleData.getString(Utilities.NOTIFICATION_SOUND_NAME);
        // Null and empty both become "", which below gives vibration and lights with no sound.
        if (sound == null || sound.length() <= 0)
            sound = "";

        int iconId = 0;
        String iconName = bundleData.getString(Utilities.NOTIFICATION_ICON);
        if (iconName != null) {
            try {
                // getIdentifier returns 0 when no drawable has that name, which leads to the
                // fallback below.
                iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            } catch (Exception e) {
                Log.e(Utilities.DEBUG_TAG, e.toString());
            }
        }
        // when no icon is found, use the application icon.
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }

        // Below Android 8.0 this is "" and is ignored; from 8.0 on, the channel's own sound and
        // vibration settings take effect instead of those set on the builder below.
        String channelId = NotificationController.getChannelIdOrCreate(context, sound);

        // Build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(bundleData.getString(Utilities.NOTIFICATION_TITLE))
                .setContentText(bundleData.getString(Utilities.NOTIFICATION_SUB_TITLE))
                .setContentIntent(intentBack)
                .setSmallIcon(iconId)
                .setWhen(System.currentTimeMillis())
                .setTicker(bundleData.getString(Utilities.NOTIFICATION_TICKER_TEXT))
                .setAutoCancel(true);

        if (TextUtils.isEmpty(sound)) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else if (TextUtils.equals(sound, DEFAULT_SOUND_NAME)) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            String packageName = context.getPackageName();
            Uri sound_uri = Uri.parse("android.resource://" + packageName + "/raw/" + sound);
            mBuilder.setSound(sound_uri);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        // A missing NOTIFY_ID reads as 0; posting with the id of a notification still on screen
        // replaces it.
        mNotificationManager.notify(bundleData.getInt(Utilities.NOTIFY_ID), mBuilder.build());
    }
}
