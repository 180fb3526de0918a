/*
 * Reads the Android ID and the telephony device ID through Unity's current activity, returning
 * null when either lookup throws.
 */
package com.melvodor.unity;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidIDReader {
    /**
     * Android IDを取得する
     * @return
     */
    public static String getAndroidID(){
        String ret;
        try {
            // Needs UnityPlayer.currentActivity to be set; a null activity throws here and yields
            // null.
            ret = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e){
            Log.e("Melvodor Unity", e.getMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * 端末のIMEI番号を取得する
     * @return
     */
    public static String getIMEI(){
        String ret = null;
        try {
            TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this throws a SecurityException, so the method
            // returns null.
            ret = tm.getDeviceId();
        } catch (Exception e){
            Log.e("Melvodor Unity", e.getMessage());
            ret = null;
        }
        return ret;
    }
}
