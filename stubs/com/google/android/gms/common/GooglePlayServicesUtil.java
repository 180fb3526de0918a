// Plain stand-in for the Google Play services client (not the service itself): Play services
// counts as present when its package is installed on the device; the error dialog and
// notification only tell the user that it is missing or out of date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

public class GooglePlayServicesUtil {
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String ERROR_TEXT = "Google Play services is missing or out of date.";
    private static final int ERROR_NOTIFICATION_ID = 10436;

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    // A missing Play services can be installed by the user.
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Both codes are ignored. Play services gives null for an error the user cannot resolve and
     * starts its fix under requestCode.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(ERROR_TEXT)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    // Posted on the system's fallback channel, which the app's channel handling leaves alone.
    public static void showErrorNotification(int errorCode, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ERROR_NOTIFICATION_ID, new NotificationCompat.Builder(context, NotificationChannel.DEFAULT_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("Google Play services")
                .setContentText(ERROR_TEXT)
                .setAutoCancel(true)
                .build());
    }
}
