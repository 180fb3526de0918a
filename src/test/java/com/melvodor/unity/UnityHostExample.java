package com.melvodor.unity;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches the game's activity from a tapped notification and from a deep link,
 * and the game's scripts read the launch values through NotificationOpenHelper.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void launch() {
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .putExtra("startfrom", "remote")
                .putExtra("notificationTypeId", "42")
                .putExtra("notificationReservedId", "reserved-1");
        Robolectric.buildActivity(MelvodorUnityActivity.class, tap).setup();
        System.out.println("started from remote notification: " + NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
        System.out.println("notification type id: " + NotificationOpenHelper.getNotificationTypeId());
        System.out.println("notification reserved id: " + NotificationOpenHelper.getNotificationReservedId());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://stage/3"));
        Robolectric.buildActivity(MelvodorUnityActivity.class, link).setup();
        System.out.println("deep link: " + NotificationOpenHelper.getPrefString("UrlSchemeForUnityLayer"));
    }
}
