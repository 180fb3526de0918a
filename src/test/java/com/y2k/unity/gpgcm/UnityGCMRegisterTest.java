/*
 * Checks UnityGCMRegister's answers to Unity: registration ids kept per sender and app version,
 * unregistering, and notification channel setup. Every answer is read back from the Unity log
 * through PlayServicesHost.
 */
package com.y2k.unity.gpgcm;

import static com.melvodor.unity.PlayServicesHost.await;
import static com.melvodor.unity.PlayServicesHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.melvodor.unity.PlayServicesHost;
import com.zenbevio.notifications.NotificationController;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMRegisterTest {
    private static final String ON_REGISTER = "GCMReceiver.OnRegister";

    @Before
    public void setUp() {
        UnityGCMUtil.SetUnityReceiverName("GCMReceiver");
        PlayServicesHost.launch();
    }

    /** The sender's registration id reaches Unity and is stored; unregister sends "" and clears it. */
    @Test
    public void registersAndUnregisters() throws Exception {
        PlayServicesHost.installPlayServices();
        UnityGCMRegister.register("1234", "OnRegister");
        String id = await(ON_REGISTER, 1);
        assertNotEquals("", id);
        // The id sent to Unity is the one kept for getRegistrationId.
        assertEquals(id, UnityGCMRegister.getRegistrationId());
        UnityGCMRegister.unregister("OnUnregister");
        // Unregistering finishes in the background, so the test waits for the stored id to empty
        // before checking the callback.
        PlayServicesHost.waitFor(() -> UnityGCMRegister.getRegistrationId().isEmpty());
        assertEquals(Arrays.asList(""), sent("GCMReceiver.OnUnregister"));
    }

    /**
     * An empty sender or no Play services answers ""; the stored id is answered at once while
     * sender and app version stay; another sender or a new app version registers again.
     */
    @Test
    public void registrationIsKeptPerSenderAndVersion() throws Exception {
        UnityGCMRegister.register("", "OnRegister");
        UnityGCMRegister.register("1234", "OnRegister");
        // Both failures answer "" at once, since these messages are read without waiting.
        assertEquals(Arrays.asList("", ""), sent(ON_REGISTER));
        PlayServicesHost.installPlayServices();
        UnityGCMRegister.register("1234", "OnRegister");
        // The third OnRegister message, index 2, is the first real id.
        String first = await(ON_REGISTER, 3);
        UnityGCMRegister.register("1234", "OnRegister");
        // Index 3 is the fourth answer: with sender and version unchanged it repeats the stored
        // id.
        assertEquals(first, sent(ON_REGISTER).get(3));
        UnityGCMRegister.register("5678", "OnRegister");
        String other = await(ON_REGISTER, 5);
        assertNotEquals(first, other);
        Context app = RuntimeEnvironment.getApplication();
        // Raising the installed versionCode to 2 makes the stored id stale; registering again
        // answers the same id here and stores version 2 under j_app_ver.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        UnityGCMRegister.register("5678", "OnRegister");
        assertEquals(other, await(ON_REGISTER, 6));
        assertEquals(2, UnityGCMUtil.getApplicationPreferences(app).getInt("j_app_ver", 0));
    }

    private List<NotificationChannel> channels() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannels();
    }

    /** A new channel id replaces the app's older channel, and the id comes back. */
    @Test
    public void registersOneAppChannel() {
        UnityGCMRegister.registerChannel("news", "News", "", "OnChannel");
        assertEquals(Arrays.asList("news"), sent("GCMReceiver.OnChannel"));
        // NotificationController.registerChannel returns the id it registered; with a new id the
        // earlier news channel is gone, leaving one.
        assertEquals("events", NotificationController.registerChannel("events", "Events", "homerun"));
        assertEquals(1, channels().size());
        assertEquals("events", channels().get(0).getId());
    }

    /** A channel id that exists already keeps its channel as it was. */
    @Test
    public void existingChannelIsKept() {
        NotificationController.registerChannel("events", "Events", "homerun");
        // Registering an id that exists neither renames the channel nor changes its sound, which
        // points at the raw resource homerun, but the id is still answered.
        UnityGCMRegister.registerChannel("events", "Other", "", "OnChannel");
        assertEquals(Arrays.asList("events"), sent("GCMReceiver.OnChannel"));
        assertEquals("Events", channels().get(0).getName());
        assertEquals("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/homerun", channels().get(0).getSound().toString());
    }
}
