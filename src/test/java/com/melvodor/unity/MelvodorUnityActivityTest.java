/*
 * Drives MelvodorUnityActivity with notification-tap intents and checks what reaches
 * NotificationOpenHelper. Values from a launch or from a new intent are stored, and each read
 * through the helper consumes them. A new intent is also passed on to the Firebase forwarding
 * service.
 */
package com.melvodor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MelvodorUnityActivityTest {
    private static Intent tap(String startfrom, String type, String reserved) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/" + type))
                .putExtra("startfrom", startfrom)
                .putExtra("notificationTypeId", type)
                .putExtra("notificationReservedId", reserved);
    }

    @Test
    public void launchValuesReachUnityOnce() throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = UnityHostExample.resolveAndLaunch(tap("remote", "7", "r1"));
        assertTrue(controller.get() instanceof MelvodorUnityActivity);

        // Each flag and id is handed out once: the second read gives false or an empty string.
        assertTrue(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
        assertFalse(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
        assertFalse(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
        assertEquals("7", NotificationOpenHelper.getNotificationTypeId());
        assertEquals("", NotificationOpenHelper.getNotificationTypeId());
        assertEquals("r1", NotificationOpenHelper.getNotificationReservedId());
        assertEquals("", NotificationOpenHelper.getNotificationReservedId());
        assertEquals("game://open/7", NotificationOpenHelper.getPrefString("UrlSchemeForUnityLayer"));

        // After a pause and resume the stored link is empty, so it lasts only until the activity
        // comes back to the front.
        controller.pause().resume();
        assertEquals("", NotificationOpenHelper.getPrefString("UrlSchemeForUnityLayer"));
    }

    @Test
    public void newIntentIsStoredAndForwarded() {
        ActivityController<MelvodorUnityActivity> controller =
                Robolectric.buildActivity(MelvodorUnityActivity.class).setup();

        controller.newIntent(tap("local", "3", "r9"));

        assertTrue(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
        assertEquals("3", NotificationOpenHelper.getNotificationTypeId());
        assertEquals("r9", NotificationOpenHelper.getNotificationReservedId());
        // The new intent is re-sent to Firebase's MessageForwardingService as a RECEIVE message,
        // keeping its extras and its link.
        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("3", forwarded.getStringExtra("notificationTypeId"));
        assertEquals(Uri.parse("game://open/3"), forwarded.getData());
    }
}
