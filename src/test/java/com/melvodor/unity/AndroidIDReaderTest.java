/*
 * Checks that AndroidIDReader reads the secure Android id and the telephony device id that the
 * test plants in Robolectric's settings and telephony shadows.
 */
package com.melvodor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidIDReaderTest {
    @Test
    public void readsTheDeviceIds() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MelvodorUnityActivity.class).setup();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");

        assertEquals("a1b2c3", AndroidIDReader.getAndroidID());
        assertEquals("356938035643809", AndroidIDReader.getIMEI());

        // With the phone-state permission withdrawn, getIMEI answers null instead of the device id
        // set above.
        phone.setReadPhoneStatePermission(false);
        assertNull(AndroidIDReader.getIMEI());
    }
}
