/*
 * Shared helpers for the GCM plugin: they locate a context, read and write one private preferences
 * file, check Google Play services, and send strings to a named Unity object. Most methods taking
 * a Context fall back to the current Unity activity's application context when given null.
 * Background components can therefore pass their own context while Unity-facing calls pass none.
 * sendMessage is the route to Unity used by the other classes and needs _receiverName to name an
 * object in the scene.
 */
package com.y2k.unity.gpgcm;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class UnityGCMUtil
{
	private static final String TAG = "UnityGCMUtil";
	private static final String PREF_ICON_NAME = "j_pref_icon_name";
	private static final String PREF_NTF_ENB = "j_pref_ntf_enb";

	/**
	 * Name of the Unity object that receives every callback; SetUnityReceiverName replaces it, and
	 * an empty name silences sendMessage.
	 */
	private static String _receiverName = "GCMReceiver";

	public static void setNotificationEnabled(boolean enabled)
	{
		setNotificationEnabledInternal(null, enabled);
	}

	public static void setNotificationEnabledInternal(Context context, boolean enabled)
	{
		SharedPreferences preferences = getApplicationPreferences(context);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean(PREF_NTF_ENB, enabled);
			edit.commit();
		}
	}

	public static boolean getNotificationEnabled()
	{
		return getNotificationEnabledInternal(null);
	}

	/**
	 * A missing key is written as true on first read, so notifications default to enabled; without
	 * any context the result is false.
	 */
	public static boolean getNotificationEnabledInternal(Context context)
	{
		SharedPreferences preferences = getApplicationPreferences(context);

		if (preferences == null)
			return false;

		if (!preferences.contains(PREF_NTF_ENB))
		{
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean(PREF_NTF_ENB, true);
			edit.commit();
			return true;
		}

		return preferences.getBoolean(PREF_NTF_ENB, true);
	}

	public static void SetUnityReceiverName(String name)
	{
		_receiverName = name;
	}

	/**
	 * Every preference in the plugin lives in one private file named after UnityPlayerActivity's
	 * simple class name; null is returned when neither the argument nor Unity supplies a context.
	 */
	public static SharedPreferences getApplicationPreferences(Context context)
	{
		if (context == null)
			context = getUnityContext();

		if (context == null)
			return null;

		return context.getSharedPreferences(UnityPlayerActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public static String getApplicationTitle(Context context)
	{
		if (context == null)
			context = getUnityContext();

		if (context == null)
			return "";

		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Returns -1 without a context; a missing own package is turned into a RuntimeException rather
	 * than a sentinel value.
	 */
	public static int getCurrentAppVersion(Context context)
	{
		if (context == null)
			context = getUnityContext();

		if (context == null)
			return -1;

		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("do not find package-name! : " + e);
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; a throwing check counts as SERVICE_INVALID,
	 * and the recoverable-or-not test only changes the log line.
	 */
	public static boolean getGooglePlayServiceEnabled(Context context)
	{
		int errorCode;

		if (context == null)
			context = getUnityContext();

		try
		{
			errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			errorCode = ConnectionResult.SERVICE_INVALID;
		}

		if (errorCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode))
			{
				Log.i(TAG, "user recoverable error in Google-Play-Service.");
			}
			else
			{
				Log.i(TAG, "device is not supported Google-Play-Service.");
			}

			return false;
		}

		return true;
	}

	/**
	 * Every path ends by sending an empty string to the callback, but for a user-recoverable error
	 * only after the error dialog is dismissed, so Unity can wait on it.
	 */
	public static void checkGooglePlayServiceUpdate(final String unityCallbackName)
	{
		Context context = getUnityContext();
		int errorCode;

		try
		{
			errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			errorCode = ConnectionResult.SERVICE_INVALID;
		}

		if (errorCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode))
			{
				Log.i(TAG, "user recoverable error in Google-Play-Service.");

				GooglePlayServicesUtil.showErrorNotification(errorCode, UnityPlayer.currentActivity);

				// The anonymous Runnable needs a final copy, since errorCode is assigned in two
				// branches.
				final int userRecoverableErrorCode = errorCode;
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(userRecoverableErrorCode, UnityPlayer.currentActivity, 0);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialogInterface)
							{
								UnityGCMUtil.sendMessage(unityCallbackName, "");
							}
						});

						dialog.show();
					}
				});
			}
			else
			{
				Log.i(TAG, "device is not supported Google-Play-Service.");
				sendMessage(unityCallbackName, "");
			}
		}
		else
		{
			sendMessage(unityCallbackName, "");
		}
	}

	/**
	 * A restricted keyguard counts as background; otherwise the app is background only when the
	 * most recent task's top activity belongs to another package, and an empty task list counts as
	 * foreground.
	 */
	public static boolean isApplicationSentToBackground(Context context)
	{
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (myKM.inKeyguardRestrictedInputMode())
			return true;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}

	/**
	 * Returns the application context rather than the activity, or null when Unity has no current
	 * activity.
	 */
	public static Context getUnityContext()
	{
		if (UnityPlayer.currentActivity == null)
			return null;

		return UnityPlayer.currentActivity.getApplicationContext();
	}

	public static void sendMessage(String callbackName, String message)
	{
		if (TextUtils.isEmpty(_receiverName))
		{
			Log.d(TAG, "Receiver name is empty!");
			return;
		}

		try
		{
			// A null or empty message is sent as an empty string, so Unity never receives null.
			if (TextUtils.isEmpty(message))
			{
				UnityPlayer.UnitySendMessage(_receiverName, callbackName, "");
			}
			else
			{
				UnityPlayer.UnitySendMessage(_receiverName, callbackName, message);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.d(TAG, "Receiver or Method is not found.");
		}
	}

	public static void setNotificationIcon(String icon)
	{
		Context context = getUnityContext();
		SharedPreferences preferences = getApplicationPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_ICON_NAME, icon);
		editor.commit();
	}

	public static String getNotificationIcon(Context context)
	{
		SharedPreferences preferences = getApplicationPreferences(context);
		if (preferences.contains(PREF_ICON_NAME))
			return preferences.getString(PREF_ICON_NAME, "notification_icon");
		else
			return "notification_icon";
	}

	/**
	 * Posts to the UI thread of UnityPlayer.currentActivity, so it can be called from any thread.
	 */
	public static void showToast(final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
