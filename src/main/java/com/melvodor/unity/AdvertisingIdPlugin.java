/*
 * Looks up the device's advertising ID off the main thread and sends it to a named Unity object
 * and method as a JSON string.
 */
package com.melvodor.unity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Services で提供されている広告ID関連のクラスのラッパークラスです。
 *
 */
public class AdvertisingIdPlugin {
    /**
     * 広告IDを非同期に取得します。
     * 「Google Play Service」がインストールされていない端末では取得できません。
     */
    public static void GetAdvertisingIdInfo(
            final String receiverName,
            final String methodName) {
        // A new thread is needed because the advertising ID lookup blocks and may not run on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = null;
                boolean advertisingTrackingEnabled = false;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                    advertisingId = adInfo.getId();
                    // false = trackingを許可する
                    advertisingTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e){
                    e.printStackTrace();
                    // Any failure, including Play services being absent, reports tracking as
                    // disabled with no ID.
                    advertisingTrackingEnabled = false;
                }
                JSONObject hash = new JSONObject();
                try {
                    // JSONObject.put with a null value drops the key, so after a failure the
                    // message is {"advertisingTrackingEnabled":false}.
                    hash.put("advertisingId", advertisingId);
                    hash.put("advertisingTrackingEnabled", advertisingTrackingEnabled);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(receiverName, methodName, hash.toString());
            }
        }).start();
    }
}
