/*
 * Gives each launch flag and notification id to the caller once: a true flag is reset to false and
 * a non-empty id to an empty string right after it is read. Every read and write opens the
 * preferences through UnityPlayer.currentActivity, so that activity must exist when these methods
 * are called.
 */
package com.melvodor.unity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/**
 * Reads the launch information stored by MelvodorUnityActivity, using the same "com.melvodor.unity"
 * preferences file.
 */
public class NotificationOpenHelper {
    /**
     * Applicationの起動方法について
     * 通知をタッチして起動したかどうかを返します。
     * @return
     */
    public static boolean applicationIsStartedFromRemoteNotification()
    {
        // Read-once: after a remote launch the first call returns true, and a second call returns
        // false until another remote launch sets the flag.
        boolean result = getPrefBoolean("startFromRemoteNotification");
        if (result)
        {
            setPrefBoolean("startFromRemoteNotification", false);
        }
        return result;
    }

    /**
     * Applicationの起動方法について
     * 通知をタッチして起動したかどうかを返します。
     * @return
     */
    public static boolean applicationIsStartedFromLocalNotification()
    {
        boolean result = getPrefBoolean("startFromLocalNotification");
        if (result)
        {
            setPrefBoolean("startFromLocalNotification", false);
        }
        return result;
    }

    /**
     * 起動元である通知の Id を返します。
     * @return
     */
    public static String getNotificationTypeId()
    {
        String result = getPrefString("notificationTypeId");
        // A missing key reads as the empty string, so a missing id and an already-cleared id both
        // give "" and leave the store untouched.
        if (result != null && !result.equals(""))
        {
            setPrefString("notificationTypeId", "");
            return result;
        }
        else
        {
            return "";
        }
    }

    /**
     * 起動元である通知の Id を返します。
     * @return
     */
    public static String getNotificationReservedId()
    {
        String result = getPrefString("notificationReservedId");
        if (result != null && !result.equals(""))
        {
            setPrefString("notificationReservedId", "");
            return result;
        }
        else
        {
            return "";
        }
    }

    private static boolean getPrefBoolean(String aName) {
        SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        // Absent keys default to false.
        return pref.getBoolean(aName, false);
    }

    private static void setPrefBoolean(String aName, boolean aVal)
    {
        SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(aName, aVal);
        editor.commit();
    }

    /**
     * Unlike the getters above, this returns the raw value without clearing it, with "" for an
     * absent key. It can read keys such as UrlSchemeForUnityLayer that the activity writes.
     */
    public static String getPrefString(String aName) {
        SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        return pref.getString(aName, "");
    }

    private static void setPrefString(String aName, String aVal)
    {
        SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(aName, aVal);
        editor.commit();
    }
}
