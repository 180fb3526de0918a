/*
 * Checks local notifications end to end under Robolectric. NotificationController schedules an
 * alarm, the test fires it through the shadow alarm manager, and the result is judged by what
 * reaches the notification manager or the Unity log. setUp builds the game activity and keeps its
 * alarm and notification services. Each ScheduleNotification must be followed by fireNextAlarm,
 * because nothing is posted until an alarm fires and the main looper idles. The tests cover the
 * posted text, the tap intent, the icon, sound and channel, delivery to Unity in-app, the on/off
 * setting, discarding and clearing, and keeping one app channel.
 */
package com.zenbevio.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import com.melvodor.unity.MelvodorUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;
    /**
     * JUnit creates a new test object for each test method, so each test gets its own controller.
     */
    private final NotificationController controller = new NotificationController();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MelvodorUnityActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Android's part: the alarm goes off and its broadcast reaches AlarmReceiver.
    private void fireNextAlarm() {
        // Fires the earliest pending alarm, so tests schedule and fire one at a time to know which
        // notification each firing posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    private int icon(int id) {
        // Returns the drawable resource id of the small icon that was posted under this
        // notification id.
        return shadowOf(nm).getNotification(id).getSmallIcon().getResId();
    }

    @Test
    public void scheduledAlarmPostsNotificationThatOpensTheGame() {
        // The alarm check below requires the delay of 60 to land at least 50,000 ms ahead, so the
        // delay is in seconds; 5 is the id the notification is posted under.
        controller.ScheduleNotification(60, "Title", "Text", "Ticker", "data", "type7", 5, "", "notification_icon");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50_000);
        fireNextAlarm();

        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("Title", shadowOf(n).getContentTitle().toString());
        assertEquals("Text", shadowOf(n).getContentText().toString());
        assertEquals("Ticker", n.tickerText.toString());
        // The channel name is expected to be Game; firstChannelTakesLiteralLabelAndDefaultSound
        // shows that the name follows the application label.
        assertEquals("Game", nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()), icon(5));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MelvodorUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("local", tap.getStringExtra("startfrom"));
        assertEquals("type7", tap.getStringExtra("notificationTypeId"));
        assertEquals("data", tap.getStringExtra("notificationData"));

        // Each notification must keep its own tap extras: if the second alarm's intent replaced
        // the first one's, id 61 would report type-2.
        controller.ScheduleNotification(0, "t", "s", "k", "m", "type-1", 61, "");
        fireNextAlarm();
        controller.ScheduleNotification(0, "t", "s", "k", "m", "type-2", 62, "");
        fireNextAlarm();
        assertEquals("type-1", shadowOf(shadowOf(nm).getNotification(61).contentIntent).getSavedIntent().getStringExtra("notificationTypeId"));
    }

    @Test
    public void soundRulesAndIconFallback() {
        int appIcon = activity.getApplicationInfo().icon;
        // The three calls pass an empty sound, "default", and a sound name; the first two also
        // give no icon name or an icon name that has no drawable.
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 1, "");
        fireNextAlarm();
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 2, "default", "no_such_icon");
        fireNextAlarm();
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 3, "click");
        fireNextAlarm();

        Notification quiet = shadowOf(nm).getNotification(1);
        // An empty sound leaves DEFAULT_SOUND out of the defaults and sets no sound URI.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, quiet.defaults);
        assertNull(quiet.sound);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                shadowOf(nm).getNotification(2).defaults);
        // Any other sound name becomes a raw resource URI inside the app's package.
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/click"), shadowOf(nm).getNotification(3).sound);
        // With no icon name, or a name that matches no drawable, the icon falls back to the
        // application icon.
        assertEquals(appIcon, icon(1));
        assertEquals(appIcon, icon(2));
    }

    @Test
    public void firstChannelTakesLiteralLabelAndDefaultSound() {
        ApplicationInfo info = activity.getApplicationInfo();
        // With labelRes set to 0 the label can only come from nonLocalizedLabel, so the channel
        // must take the literal text.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Literal";
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 1, "default");
        fireNextAlarm();
        NotificationChannel channel = nm.getNotificationChannel(shadowOf(nm).getNotification(1).getChannelId());
        assertEquals("Literal", channel.getName().toString());
        // A sound of "default" gives the channel the system's default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
    }

    @Test
    public void inAppDeliveryGoesToUnityOnlyWhenInFront() {
        // While the game's activity is not the top task, the alarm still posts a notification;
        // once the task list shows it on top, the second alarm goes to the Unity receiver and no
        // second notification is posted.
        controller.RegisterLocalNotificationReceiver(true, "Receiver", "OnLocal");
        controller.ScheduleNotification(0, "t", "s", "k", "hello \"you\"", "type2", 1, "default");
        fireNextAlarm();
        assertEquals(1, shadowOf(nm).size());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MelvodorUnityActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        controller.ScheduleNotification(0, "t", "s", "k", "hello \"you\"", "type2", 2, "default");
        fireNextAlarm();
        assertEquals(1, shadowOf(nm).size());
        // The quotes in the message text arrive escaped with backslashes; badge is 0, and the
        // message type and sound come from the schedule call.
        assertEquals("Receiver.OnLocal: {\"message\" : \"hello \\\"you\\\"\",\"badge\" : \"0\","
                        + "\"push_notification_message_type\" : \"type2\",\"sound\" : \"default\"}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void settingOffDiscardAndClearAll() {
        // With the setting off, firing posts nothing, both while the game's activity is set and
        // after it is cleared.
        controller.LocalNotificationSetting(false);
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 1, "");
        fireNextAlarm();
        assertEquals(0, shadowOf(nm).size());
        controller.ScheduleNotification(0, "t", "s", "k", "m", "1", 1, "");
        UnityPlayer.currentActivity = null; // the game is closed when the alarm fires
        fireNextAlarm();
        assertEquals(0, shadowOf(nm).size());
        UnityPlayer.currentActivity = activity;

        controller.LocalNotificationSetting(true);
        // ScheduleNotification returns the handle that DiscardScheduledNotification takes; after
        // the 50-second alarm is dropped, only the 100-second one remains, so the next firing
        // posts id 2.
        int keep = controller.ScheduleNotification(100, "t", "s", "k", "m", "1", 2, "");
        int drop = controller.ScheduleNotification(50, "t", "s", "k", "m", "1", 3, "");
        controller.DiscardScheduledNotification(drop);
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNextAlarm();
        assertNotNull(shadowOf(nm).getNotification(2));
        // Returns true and removes every posted notification.
        assertTrue(controller.ClearAllReceivedNotifications());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void registerChannelKeepsOneAppChannel() {
        // registerChannel returns the channel id and creates the channel with high importance and
        // the raw sound.
        assertEquals("news", NotificationController.registerChannel("news", "News", "click"));
        NotificationChannel news = nm.getNotificationChannel("news");
        assertEquals("News", news.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/click"), news.getSound());

        // Reusing an id keeps the first name; a new id replaces the old channel, so only one
        // channel exists.
        assertEquals("news", NotificationController.registerChannel("news", "Other", ""));
        assertEquals("News", nm.getNotificationChannel("news").getName().toString());
        assertEquals("sale", NotificationController.registerChannel("sale", "Sale", ""));
        assertNull(nm.getNotificationChannel("news"));
        assertEquals(1, nm.getNotificationChannels().size());
    }
}
