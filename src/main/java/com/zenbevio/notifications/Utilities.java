/*
 * Holds the extras keys that NotificationController writes and AlarmReceiver reads, plus the
 * settings kept in one private SharedPreferences file named by CONFIG_LOCAL_NOTIFICATION. Most
 * accessors reach that file through UnityPlayer.currentActivity; with no activity the setters
 * write nothing and the getters return their built-in defaults. The context overload of the push
 * switch lets the broadcast receiver read it without a Unity activity. The class also reports
 * whether the app is in front, and supplies the app title and the application context used for
 * channels.
 */
package com.zenbevio.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class Utilities {

    /**
     * Log tag shared by the receiver and the controller.
     */
    public static final String DEBUG_TAG = "LOCAL NOTIFICATIONS LOG";

    /**
     * Extras keys; both sides must use the same constants, or the receiver reads null strings and
     * 0 ids.
     */
    public static final String NOTIFY_ID = "NotifyId";
    public static final String NOTIFICATION_TITLE = "NotificationTitle";
    public static final String NOTIFICATION_SUB_TITLE = "NotificationSubTitle";
    public static final String NOTIFICATION_TICKER_TEXT = "NotificationTickerText";
    public static final String NOTIFICATION_MESSAGE_CONTENT = "NotificationMessageContent";
    public static final String NOTIFICATION_CURRENT_ACTIVITY = "NotificationCurrentActivity";
    public static final String NOTIFICATION_TYPE_ID = "NotificationTypeId";
    public static final String NOTIFICATION_SOUND_NAME = "NotificationSoundName";
    public static final String NOTIFICATION_ICON = "NotificationIcon";

    /**
     * Name of the preferences file that holds all the settings below.
     */
    public static final String CONFIG_LOCAL_NOTIFICATION = "ConfigLocalNotification";
    public static final String PROPERTY_MAIN_ACTIVITY = "MainActivity";

    /**
     * Keys inside that file; renaming one makes previously stored values unreachable.
     */
    public static final String PROPERTY_PUSH_SETTING = "LocalNotificationSetting";
    public static final String PROPERTY_NOTIFICATION_TITLE = "NotificationTitleSetting";
    public static final String PROPERTY_SOUND_SETTING = "NotificationSoundSetting";
    public static final String PROPERTY_SOUND_FILE_SETTING = "SoundFileSetting";
    public static final String PROPERTY_VIBRATION_SETTING = "NotificationVibrationSetting";
    public static final String PROPERTY_IN_APP_NOTIFICATION_ENABLED = "NotificationInAppNotificationEnabled";
    public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT = "NotificationInAppNotificationTargetGameObject";
    public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD = "NotificationInAppNotificationTargetReceiverMethod";

    /**
     * Returns null when no Unity activity exists, and every caller checks for that.
     */
    private static SharedPreferences GetSharedPreference() {
        SharedPreferences ret = null;
        Activity current_act = UnityPlayer.currentActivity;
        if (current_act != null) {
            // MODE_PRIVATE limits the file to this app.
            ret = current_act.getSharedPreferences(CONFIG_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        }

        return ret;
    }
    /**
     * Reaches the same file through any context, so a broadcast receiver can read it; returns null
     * only for a null context.
     */
    private static SharedPreferences GetSharedPreference(final Context ctx) {
        SharedPreferences ret = null;
        if (ctx != null) {
            ret = ctx.getSharedPreferences(CONFIG_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        }

        return ret;
    }

    public static void SetMainActivitySetting(String mainAcitivty) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putString(PROPERTY_MAIN_ACTIVITY, mainAcitivty);
            // commit writes synchronously before returning, so a read right after sees the value;
            // its boolean result is not checked.
            edit.commit();
        }
    }

    public static String GetMainActivitySetting() {
        // Default used when nothing is stored or no activity exists.
        String ret = "com.unity3d.player.UnityPlayerProxyActivity";
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getString(PROPERTY_MAIN_ACTIVITY, ret);
        }

        return ret;
    }

    public static void SetPushNotificationSetting(boolean shouldUsePushNotification) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putBoolean(PROPERTY_PUSH_SETTING, shouldUsePushNotification);
            edit.commit();
        }
    }

    public static boolean GetPushNotificationSetting() {
        // Notifications are on unless switched off explicitly.
        boolean ret = true;

        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getBoolean(PROPERTY_PUSH_SETTING, ret);
        }

        return ret;
    }

    /**
     * The same switch read through a given context, so it holds while no Unity activity exists.
     */
    public static boolean GetPushNotificationSetting(final Context ctx) {
        SharedPreferences store = GetSharedPreference(ctx);
        // A null context gives true, the same as the default for an unset key.
        return store == null || store.getBoolean(PROPERTY_PUSH_SETTING, true);
    }

    public static void SetNotificationTitleSetting(String notificationTitle) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putString(PROPERTY_NOTIFICATION_TITLE, notificationTitle);
            edit.commit();
        }
    }

    public static String GetNotificationTitleSetting() {
        // Empty string when no title is stored.
        String ret = "";
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getString(PROPERTY_NOTIFICATION_TITLE, ret);
        }

        return ret;
    }

    public static void SetNotificationSoundSetting(boolean shouldUseSound) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putBoolean(PROPERTY_SOUND_SETTING, shouldUseSound);
            edit.commit();
        }
    }

    public static boolean GetNotificationSoundSetting() {
        // Sound is off by default, while vibration below is on by default.
        boolean ret = false;

        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getBoolean(PROPERTY_SOUND_SETTING, ret);
        }

        return ret;
    }

    public static void SetSoundFileSetting(String soundFile) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putString(PROPERTY_SOUND_FILE_SETTING, soundFile);
            edit.commit();
        }
    }

    public static String GetSoundFileSetting() {
        String ret = "";

        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getString(PROPERTY_SOUND_FILE_SETTING, ret);
        }

        return ret;
    }

    public static void SetVibrationSetting(boolean shouldUseVibration) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putBoolean(PROPERTY_VIBRATION_SETTING, shouldUseVibration);
            edit.commit();
        }
    }

    public static boolean GetVibrationSetting() {
        boolean ret = true;

        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getBoolean(PROPERTY_VIBRATION_SETTING, ret);
        }

        return ret;
    }

    /**
     * All three values go into one commit, so they are stored together.
     */
    public static void SetInAppNotificationSetting(boolean shouldUseInAppNotification, String targetGameObjectName, String targetReceiverMethod) {
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            edit.putBoolean(PROPERTY_IN_APP_NOTIFICATION_ENABLED, shouldUseInAppNotification);
            // Putting a null string removes the key, so the getters then return null.
            edit.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT, targetGameObjectName);
            edit.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD, targetReceiverMethod);
            edit.commit();
        }
    }


    public static boolean GetInAppNotificationEnabled() {
        // Off by default, so AlarmReceiver uses the tray until a receiver is registered.
        boolean ret = false;
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getBoolean(Utilities.PROPERTY_IN_APP_NOTIFICATION_ENABLED, ret);
        }

        return ret;
    }

    public static String GetInAppNotificationReceiverGameObject() {
        // Null when nothing was registered; AlarmReceiver passes it to UnitySendMessage as it is.
        String ret = null;
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getString(Utilities.PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT, ret);
        }

        return ret;
    }

    public static String GetInAppNotificationReceiverMethod() {
        String ret = null;
        SharedPreferences store = GetSharedPreference();
        if (store != null) {
            ret = store.getString(Utilities.PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD, ret);
        }

        return ret;
    }

    /**
     * Returns true only when input is not restricted by the keyguard and the top activity of the
     * most recent running task belongs to this package.
     */
    public static boolean IsApplicationOnForeground(final Context ctx) {
        boolean ret = false;

        KeyguardManager km = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, for example on the lock screen, the app counts as
        // background and the receiver posts to the tray.
        if (km.inKeyguardRestrictedInputMode()) {
            return false;
        }

        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested; an empty list leaves the result false.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            // Only package names are compared, so any activity of this app on top counts as
            // foreground.
            if (topActivity.getPackageName().equals(ctx.getPackageName())) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Get application title
     */
    public static String getApplicationTitle(Context ctx) {
        // A null context falls back to the Unity application context; with neither, the title is
        // "".
        if (ctx == null) {
            ctx = getUnityContext();
        }
        if (ctx == null) {
            return "";
        }
        // Covers a label given as a resource and one given as a literal string (labelRes 0).
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * Returns the application context rather than the activity, so whoever holds it does not keep
     * the activity alive; returns null while Unity has no activity.
     */
    public static Context getUnityContext() {
        if (UnityPlayer.currentActivity == null) {
            return null;
        }
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
