package com.melvodor.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android launches the game's activity from a tapped notification and from a deep link,
 * and the game's scripts read the launch values through NotificationOpenHelper.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    // Android's part for a link: the implicit intent is resolved through the package manager, and the
    // activity that it resolves to is launched with it.
    static ActivityController<? extends Activity> resolveAndLaunch(Intent intent) throws ClassNotFoundException {
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        intent.setClassName(target.packageName, target.name);
        return Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void launch() throws ClassNotFoundException {
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .putExtra("startfrom", "remote")
                .putExtra("notificationTypeId", "42")
                .putExtra("notificationReservedId", "reserved-1");
        Robolectric.buildActivity(MelvodorUnityActivity.class, tap).setup();
        System.out.println("started from remote notification: " + NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
        System.out.println("notification type id: " + NotificationOpenHelper.getNotificationTypeId());
        System.out.println("notification reserved id: " + NotificationOpenHelper.getNotificationReservedId());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://stage/3")).addCategory(Intent.CATEGORY_BROWSABLE);
        System.out.println("link opens: " + resolveAndLaunch(link).get().getClass().getName());
        System.out.println("deep link: " + NotificationOpenHelper.getPrefString("UrlSchemeForUnityLayer"));
    }
}
