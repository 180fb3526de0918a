// Plain stand-in for the Unity engine's player (not the engine itself): it keeps the activity that
// hosts the game and logs each message that the plug-ins send to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Empty here, whereas Unity's quit shuts down the player.
     */
    public void quit() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
