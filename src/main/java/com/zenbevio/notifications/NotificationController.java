/*
 * Exposes the Unity-facing calls that schedule local notifications as AlarmManager broadcasts to
 * AlarmReceiver, cancel those alarms, clear posted notifications and store the switches the
 * receiver reads. Each instance method needs UnityPlayer.currentActivity and returns a failure
 * value when it is null. The static channel methods manage the app's notification channels on
 * Android 8.0 and above, and AlarmReceiver gets its channel id through getChannelIdOrCreate.
 */
package com.zenbevio.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class NotificationController {

    /**
     * Id of the channel created when the app has no channel yet.
     */
    private static final String DEFAULT_CHANNEL = "default";

    public int ScheduleNotification(int delayTimeInSeconds, String notificationTitle, String notificationSubTitle,
                                    String notificationTickerText, String notificationMessageContent,
                                    String notificationTypeId, int notifyId, String soundName) {
        // Passing a null icon name makes AlarmReceiver fall back to the application icon.
        return ScheduleNotification(delayTimeInSeconds, notificationTitle, notificationSubTitle, notificationTickerText, notificationMessageContent, notificationTypeId, notifyId, soundName, null);
    }

    public int ScheduleNotification(int delayTimeInSeconds, String notificationTitle, String notificationSubTitle,
                                    String notificationTickerText, String notificationMessageContent,
                                    String notificationTypeId, int notifyId, String soundName, String iconName) {
        final Activity current_act = UnityPlayer.currentActivity;
        if (current_act == null) {
            // -1 tells the caller that nothing was scheduled.
            return -1;
        }

        Calendar calSetter = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
        // The fire time is now plus the delay, as an absolute instant; a delay of 60 gives the
        // current epoch milliseconds plus 60000.
        calSetter.add(Calendar.SECOND, delayTimeInSeconds);

        Intent backIntent = new Intent(current_act, AlarmReceiver.class);

        backIntent.putExtra(Utilities.NOTIFICATION_TITLE, notificationTitle);
        backIntent.putExtra(Utilities.NOTIFICATION_SUB_TITLE, notificationSubTitle);
        backIntent.putExtra(Utilities.NOTIFICATION_TICKER_TEXT, notificationTickerText);
        backIntent.putExtra(Utilities.NOTIFICATION_MESSAGE_CONTENT, notificationMessageContent);
        // The activity's class name is stored so that tapping the posted notification reopens this
        // activity.
        backIntent.putExtra(Utilities.NOTIFICATION_CURRENT_ACTIVITY, current_act.getClass().getName());
        backIntent.putExtra(Utilities.NOTIFICATION_TYPE_ID, notificationTypeId);
        backIntent.putExtra(Utilities.NOTIFY_ID, notifyId);
        backIntent.putExtra(Utilities.NOTIFICATION_SOUND_NAME, soundName);
        backIntent.putExtra(Utilities.NOTIFICATION_ICON, iconName);

        // A fresh random request code keeps this PendingIntent apart from earlier ones.
        // PendingIntents that differ only in extras would otherwise be merged by
        // FLAG_UPDATE_CURRENT, with the later alarm replacing the earlier one. The code is
        // returned to the caller.
        int rid = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(current_act, rid, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) current_act.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the broadcast is delivered when the device next
        // wakes.
        am.set(AlarmManager.RTC, calSetter.getTimeInMillis(), pendingIntent);
        Log.d(Utilities.DEBUG_TAG, "START SCHEDULE NEW NOTIFICATION");

        return rid;
    }

    public boolean ClearAllReceivedNotifications() {
        Activity current_act = UnityPlayer.currentActivity;
        if (current_act == null) {
            return false;
        }

        NotificationManager nm = (NotificationManager)current_act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted; alarms still pending are left in place.
        nm.cancelAll();

        return true;
    }

    public boolean DiscardScheduledNotification(int notifyId) {
        Activity current_act = UnityPlayer.currentActivity;
        if (current_act == null) {
            return false;
        }

        // AlarmManager.cancel matches on the request code and on an intent equal in component,
        // action and data, ignoring extras. Only an alarm whose request code equals notifyId is
        // removed.
        PendingIntent p_intent = PendingIntent.getBroadcast(current_act, notifyId, new Intent(current_act, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)current_act.getSystemService(Context.ALARM_SERVICE);

        am.cancel(p_intent);

        return true;
    }

    public void LocalNotificationSetting(boolean shouldUsePushNotification) {
        // Persisted in preferences and read by AlarmReceiver as the master switch.
        Utilities.SetPushNotificationSetting(shouldUsePushNotification);
    }

    public void RegisterLocalNotificationReceiver(boolean enabled, final String gameObjectName, final String gameObjectReceiverMethod) {
        // Stores the in-app flag and the Unity target that AlarmReceiver uses while the app is in
        // front.
        Utilities.SetInAppNotificationSetting(enabled, gameObjectName, gameObjectReceiverMethod);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String registerChannel(final String id, final String name, final String soundName) {
        return registerChannel(null, id, name, soundName);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String registerChannel(Context ctx, final String id, final String name, final String soundName) {
        // Returns "" below Android 8.0 or when no context can be found; otherwise it returns the
        // id of the existing or newly created channel.
        String chId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ctx == null) {
                ctx = Utilities.getUnityContext();
            }
            if (ctx == null) {
                return chId;
            }
            final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel with this id is reused as it is, so a different soundName does
            // not change its sound.
            NotificationChannel channel = notificationManager.getNotificationChannel(id);
            if (channel == null) {
                // Every other channel except the system one is deleted first, leaving the new one
                // as the app's only channel.
                deleteAllChannel(ctx);

                channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                // With no sound name, or the default one, the channel keeps the system default sound.
                if (!TextUtils.isEmpty(soundName) && !TextUtils.equals(soundName, AlarmReceiver.DEFAULT_SOUND_NAME)) {
                    final AudioAttributes.Builder attrs = new AudioAttributes.Builder();
                    attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + soundName);
                    channel.setSound(soundUri, attrs.build());
                }
                notificationManager.createNotificationChannel(channel);
            }
            chId = channel.getId();
        }
        return chId;
    }
    public static String getChannelIdOrCreate(Context ctx, String soundName) {
        String chId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Takes the first existing channel, whatever its id; "default" is created only when no
            // channel exists. The sound passed with the first notification therefore stays: a
            // first call with "chime" creates a chime channel that later calls with "bell" also
            // use.
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            NotificationChannel channel = null;
            if (channels.size() > 0) {
                channel = channels.get(0);
            }
            if (channel == null) {
                chId = registerChannel(ctx, DEFAULT_CHANNEL, Utilities.getApplicationTitle(ctx), soundName);
            } else {
                chId = channel.getId();
            }
        }

        return chId;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void deleteAllChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                final List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    final String chId = channel.getId();
                    if (!"miscellaneous".equals(chId)) { // system notification channel
                        mNotificationManager.deleteNotificationChannel(chId);
                    }
                }
            } catch (Exception ex) {
                // An exception ends the loop and is logged, so channels not yet reached are kept.
                Log.e(Utilities.DEBUG_TAG, ex.getMessage());
            }
        }
    }
}
