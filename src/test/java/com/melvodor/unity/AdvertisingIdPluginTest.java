package com.melvodor.unity;

import static com.melvodor.unity.PlayServicesHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdPluginTest {
    /** With Play services Unity gets the device's advertising id, tracking allowed. */
    @Test
    public void sendsAdvertisingIdInfo() throws Exception {
        PlayServicesHost.launch();
        PlayServicesHost.installPlayServices();
        AdvertisingIdPlugin.GetAdvertisingIdInfo("Ads", "OnAdInfo");
        JSONObject info = new JSONObject(await("Ads.OnAdInfo", 1));
        assertFalse(info.getString("advertisingId").isEmpty());
        assertTrue(info.getBoolean("advertisingTrackingEnabled"));
    }

    /** Without Play services the lookup fails and Unity still gets an answer: no id, tracking off. */
    @Test
    public void withoutPlayServicesAnswersTrackingOff() throws Exception {
        PlayServicesHost.launch();
        AdvertisingIdPlugin.GetAdvertisingIdInfo("Ads", "OnAdInfo");
        assertEquals("{\"advertisingTrackingEnabled\":false}", await("Ads.OnAdInfo", 1));
    }
}
