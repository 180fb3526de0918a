/*
 * Exercises the push path end to end: a RECEIVE broadcast reaches the app, a job for
 * UnityGCMJobService is enqueued, and the test then plays the job scheduler by binding that
 * service and feeding it the saved work. A shadow job scheduler records the enqueued job and work
 * items in static fields, which setUp empties before each test. The tests check where a push
 * lands: OnMessage in Unity when the app is in front, a notification when it is behind, or the
 * deleted and send-error callbacks.
 */
package com.y2k.unity.gpgcm;

import static com.melvodor.unity.PlayServicesHost.await;
import static com.melvodor.unity.PlayServicesHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.melvodor.koshien_pocket.resources.R;
import com.melvodor.unity.MelvodorUnityActivity;
import com.melvodor.unity.PlayServicesHost;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Installs the work-keeping shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityGCMJobServiceTest.WorkKeepingJobScheduler.class)
public class UnityGCMJobServiceTest {
    /** Robolectric's job scheduler drops an enqueued job's work; this one keeps it, as Android's does. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the push helper can reach what the shadow recorded; a concurrent queue since
         * dequeueWork may be answered off the test thread.
         */
        static final Queue<JobWorkItem> work = new ConcurrentLinkedQueue<>();
        static JobInfo job;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            WorkKeepingJobScheduler.job = job;
            work.add(item);
            // Still calls Robolectric's own enqueue so its scheduler state and return code stay as
            // they would be.
            return super.enqueue(job, item);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before each test so every callback below is addressed to GCMReceiver.
        UnityGCMUtil.SetUnityReceiverName("GCMReceiver");
        PlayServicesHost.launch();
        WorkKeepingJobScheduler.work.clear();
        WorkKeepingJobScheduler.job = null;
    }

    /**
     * Delivers a push broadcast as Android does, then runs the enqueued job as the job scheduler
     * does: binds the service the job names, starts the job and hands out its work until none is left.
     */
    private void push(String... extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs: push("message", "Match starts") sets message to Match
        // starts; an odd count throws ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(intent, null);
        // Idling the main looper runs the broadcast delivery, which is where the job gets
        // enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = WorkKeepingJobScheduler.job;
        assertEquals(UnityGCMJobService.class.getName(), job.getService().getClassName());
        // Counted down the first time the service asks for work and the queue is empty, which
        // marks the job's work as fully taken.
        CountDownLatch done = new CountDownLatch(1);
        // A dynamic proxy plays the scheduler's callback: only dequeueWork does anything, every
        // boolean method answers true and the rest return null.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dequeueWork")) {
                        JobWorkItem item = WorkKeepingJobScheduler.work.poll();
                        if (item == null) {
                            done.countDown();
                        }
                        return item;
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        Binder binder = new Binder();
        // Attaching the proxy as the binder's local interface lets the service get it straight
        // back from the binder without marshalling.
        binder.attachInterface(callback, IJobCallback.Stub.DESCRIPTOR);
        // The service's binder is wrapped as an IJobService and started with parameters carrying
        // the recorded job's id and extras, as the scheduler would.
        IJobService.Stub.asInterface(Robolectric.buildService(UnityGCMJobService.class).create().get().onBind(new Intent()))
                .startJob(new JobParameters(binder, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        PlayServicesHost.waitFor(() -> done.getCount() == 0);
    }

    /** With the app in front, OnMessage gets JSON of all the push's extras. */
    @Test
    public void pushInFrontGoesToUnity() throws Exception {
        push("message", "Match starts", "title", "Final");
        JSONObject message = new JSONObject(await("GCMReceiver.OnMessage", 1));
        assertEquals("Match starts", message.getString("message"));
        assertEquals("Final", message.getString("title"));
    }

    /**
     * Behind, the push is a notification whose tap opens the app from "remote" with the push's two
     * ids; its icon is the one named in the settings, or the app's when there is no such drawable.
     */
    @Test
    public void pushBehindShowsNotification() throws Exception {
        // Restricted input mode on the keyguard is how this test puts the app behind.
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        push("message", "Match starts", "id", "7", "push_notification_message_type", "3", "reserved_push_notification_id", "r9");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The notification is posted under the push's id extra, 7.
        Notification notification = notifications.getNotification(7);
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match starts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", notification.getChannelId());
        // notification_icon is the default icon name in the settings.
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MelvodorUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Arrays.asList("remote", "3", "r9"), Arrays.asList(tap.getStringExtra("startfrom"),
                tap.getStringExtra("notificationTypeId"), tap.getStringExtra("notificationReservedId")));
        assertTrue(sent("GCMReceiver.OnMessage").isEmpty());
        // A name with no drawable behind it makes the next notification fall back to the app's
        // icon.
        UnityGCMUtil.setNotificationIcon("no_such_icon");
        push("message", "Game over", "id", "8");
        assertEquals(app.getApplicationInfo().icon, notifications.getNotification(8).getSmallIcon().getResId());
    }

    /**
     * A push with no extras, or with notifications off a message, is dropped; deleted and send-error
     * pushes reach their own callbacks.
     */
    @Test
    public void otherPushes() throws Exception {
        // setUp cleared the recorded job, so this empty push must still enqueue one for push to
        // pass.
        push();
        // Notifications are switched off while the app is in front, and the message is still
        // dropped rather than sent to OnMessage.
        UnityGCMUtil.setNotificationEnabled(false);
        push("message", "Match starts");
        push("message_type", "deleted_messages", "total_deleted", "4");
        push("message_type", "send_error");
        assertTrue(sent("GCMReceiver.OnMessage").isEmpty());
        // The deleted-messages callback gets text that includes total_deleted=4 from the push.
        assertTrue(sent("GCMReceiver.OnDeleteMessages").get(0).contains("total_deleted=4"));
        assertEquals(Arrays.asList("error"), sent("GCMReceiver.OnSendErrorMessage"));
    }
}
