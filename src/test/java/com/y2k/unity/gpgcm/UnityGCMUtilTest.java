package com.y2k.unity.gpgcm;

import static com.melvodor.unity.PlayServicesHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Looper;

import com.melvodor.unity.PlayServicesHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMUtilTest {
    @Before
    public void setUp() {
        UnityGCMUtil.SetUnityReceiverName("GCMReceiver");
        PlayServicesHost.launch();
    }

    /**
     * Notifications are on until switched off, the icon name is kept, callbacks go to the
     * named receiver, the update check answers at once with Play services, and a toast shows.
     */
    @Test
    public void keepsSettings() {
        assertTrue(UnityGCMUtil.getNotificationEnabled());
        UnityGCMUtil.setNotificationEnabled(false);
        assertFalse(UnityGCMUtil.getNotificationEnabled());
        assertEquals("notification_icon", UnityGCMUtil.getNotificationIcon(null));
        UnityGCMUtil.setNotificationIcon("ic_launcher");
        assertEquals("ic_launcher", UnityGCMUtil.getNotificationIcon(null));
        PlayServicesHost.installPlayServices();
        UnityGCMUtil.SetUnityReceiverName("Push");
        UnityGCMUtil.checkGooglePlayServiceUpdate("OnCheck");
        assertEquals(Arrays.asList(""), sent("Push.OnCheck"));
        UnityGCMUtil.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without Play services the check posts the error notification and shows the error dialog, and
     * answers only when the dialog is dismissed; with no receiver name nothing reaches Unity.
     */
    @Test
    public void missingPlayServicesAnswersAfterDialog() {
        UnityGCMUtil.checkGooglePlayServiceUpdate("OnCheck");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(sent("GCMReceiver.OnCheck").isEmpty());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(""), sent("GCMReceiver.OnCheck"));
        UnityGCMUtil.SetUnityReceiverName("");
        UnityGCMUtil.checkGooglePlayServiceUpdate("OnCheck");
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
