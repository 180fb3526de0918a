/*
 * Registers the device with GCM, caches the registration id, and manages Android notification
 * channels, reporting outcomes to Unity through UnityGCMUtil.sendMessage. register reuses the
 * cached id unless the app version or sender id changed. Otherwise it runs
 * GoogleCloudMessaging.register in an AsyncTask that stores id, sender and app version together,
 * and a successful unregister removes those three keys. registerChannel deletes existing channels
 * before creating a new one, and getChannel returns the first listed channel, which
 * getChannelIdOrCreate uses to pick or create a channel.
 */
package com.y2k.unity.gpgcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.List;

public class UnityGCMRegister
{
	private static final String TAG = UnityGCMRegister.class.getSimpleName();
	private static final String PREF_REG_ID = "j_pref_reg_id";
	private static final String PREF_APP_VER = "j_app_ver";
	/**
	 * The three keys are written together by setRegistrationId and removed together by
	 * clearRegistrationData, in the shared preferences file from UnityGCMUtil.
	 */
	private static final String PREF_SENDER_ID = "j_pref_sender";
	private static final String DEFAULT_CHANNEL = "default";

	private static GoogleCloudMessaging _gcmInstance = null;

	/**
	 * Unity's callback gets the registration id, or an empty string when the sender id is empty,
	 * Play services are unavailable, or background registration fails.
	 */
	public static void register(String senderId, String unityCallbackName)
	{
		String registrationId;

		if (TextUtils.isEmpty(senderId))
		{
			Log.w(TAG, "sender id is null or empty.");
			UnityGCMUtil.sendMessage(unityCallbackName, "");
			return;
		}

		if (!UnityGCMUtil.getGooglePlayServiceEnabled(UnityGCMUtil.getUnityContext()))
		{
			UnityGCMUtil.sendMessage(unityCallbackName, "");
			return;
		}

		registrationId = getRegistrationId();

		// A stale cache forces a new registration even when an id is stored, e.g. stored version 5
		// with the app now at version 6.
		if (needUpdateRegistration(senderId) || TextUtils.isEmpty(registrationId))
			registerInBackground(senderId, unityCallbackName);
		else
			UnityGCMUtil.sendMessage(unityCallbackName, registrationId);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void registerChannel(String id, String name, String sound, String unityCallbackName)
	{
		registerChannel(null, id, name, sound, unityCallbackName);
	}

	/**
	 * A channel whose id already exists is left unchanged, including its sound, and the callback
	 * receives the id either way; it receives an empty string below API 26 or without a context.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void registerChannel(Context context, String id, String name, String sound, String unityCallbackName)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (context == null)
				context = UnityGCMUtil.getUnityContext();

			if (context == null)
			{
				UnityGCMUtil.sendMessage(unityCallbackName, "");
				return;
			}

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager.getNotificationChannel(id) == null)
			{
				// Deleting first clears the way for getChannel, which takes the first listed
				// channel, to find the channel created here.
				deleteAllChannel(context);
				NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
				channel.enableVibration(true);
				channel.enableLights(true);
				if (!TextUtils.isEmpty(sound) && !TextUtils.equals(sound, UnityGCMNotificationManager.DEFAULT_SOUND_NAME))
				{
					AudioAttributes.Builder aBuilder = new AudioAttributes.Builder();
					aBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
					channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), aBuilder.build());
				}
				manager.createNotificationChannel(channel);
			}
			UnityGCMUtil.sendMessage(unityCallbackName, id);
		}
		else
		{
			UnityGCMUtil.sendMessage(unityCallbackName, "");
		}
	}

	public static void unregister(String unityCallbackName)
	{
		unregisterInBackground(unityCallbackName);
	}

	private static void registerInBackground(final String senderId, final String unityCallbackName)
	{
		// The AsyncTask is built and started from the UI thread, which needs
		// UnityPlayer.currentActivity to be non-null.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AsyncTask<Object, Object, String>()
				{
					@Override
					protected String doInBackground(Object... params)
					{
						String msg = "";
						String regId = "";

						try
						{
							// register blocks on the network, so it runs here in doInBackground;
							// the id is cached only when it succeeds.
							regId = getGcmInstance().register(senderId);
							msg = "Device restered to gcm. id = " + regId;

							UnityGCMRegister.setRegistrationId(senderId, regId);
						}
						catch (IOException ex)
						{
							msg = "ERROR: " + ex.getMessage();
						}

						// After an IOException regId is still empty, so Unity receives an empty
						// string as the failure signal.
						UnityGCMUtil.sendMessage(unityCallbackName, regId);
						Log.d(TAG, msg);

						return msg;
					}
				}.execute(null, null, null);
			}
		});
	}

	private static void unregisterInBackground(final String unityCallbackName)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AsyncTask<Object, Object, String>()
				{
					@Override
					protected String doInBackground(Object... params)
					{
						String msg = "";

						try
						{
							getGcmInstance().unregister();
							msg = "Device unregistered from gcm.";

							// Success sends an empty string and failure sends the error text, so a
							// non-empty callback argument means unregistering failed.
							UnityGCMUtil.sendMessage(unityCallbackName, "");
							UnityGCMRegister.clearRegistrationData();
						}
						catch (IOException ex)
						{
							msg = "Error: " + ex.getMessage();
							UnityGCMUtil.sendMessage(unityCallbackName, msg);
						}

						Log.d(TAG, msg);

						return msg;
					}
				}.execute(null, null, null);
			}
		});
	}

	private static GoogleCloudMessaging getGcmInstance()
	{
		if (_gcmInstance == null)
			_gcmInstance = GoogleCloudMessaging.getInstance(UnityGCMUtil.getUnityContext());

		return _gcmInstance;
	}

	public static String getRegistrationId()
	{
		final SharedPreferences preferences = UnityGCMUtil.getApplicationPreferences(UnityGCMUtil.getUnityContext());
		return preferences.getString(PREF_REG_ID, "");
	}

	/**
	 * Only keys that exist are compared, so a cache with neither key never forces an update;
	 * register then relies on its empty-id check.
	 */
	private static boolean needUpdateRegistration(String senderId)
	{
		Context context = UnityGCMUtil.getUnityContext();
		SharedPreferences preferences = UnityGCMUtil.getApplicationPreferences(context);
		boolean needUpdate = false;

		if (preferences.contains(PREF_APP_VER))
		{
			int version = preferences.getInt(PREF_APP_VER, Integer.MIN_VALUE);
			if (version != UnityGCMUtil.getCurrentAppVersion(context))
			{
				Log.d(TAG, "need updating, because Version had Changed.");
				return true;
			}
		}
		if (preferences.contains(PREF_SENDER_ID))
		{
			String sender = preferences.getString(PREF_SENDER_ID, "");
			if (!sender.equals(senderId))
			{
				Log.d(TAG, "need updating, because register to Different sender. prev = " + sender + ", current = " + senderId);
				needUpdate = true;
			}
		}

		return needUpdate;
	}

	/**
	 * Returns null below API 26 or when no channel exists; otherwise the first channel in the
	 * manager's list.
	 */
	public static NotificationChannel getChannel(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			List<NotificationChannel> channels = manager.getNotificationChannels();
			if (channels.size() > 0)
				return channels.get(0);
		}

		return null;
	}

	/**
	 * Falls back to creating a "default" channel named after the app label, with an empty callback
	 * name, then reads it back; returns an empty string below API 26.
	 */
	public static String getChannelIdOrCreate(Context context, String sound)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = getChannel(context);
			if (channel == null)
			{
				UnityGCMRegister.registerChannel(context, DEFAULT_CHANNEL, UnityGCMUtil.getApplicationTitle(context), sound, "");
				channel = getChannel(context);
			}

			if (channel != null)
				return channel.getId();
		}

		return "";
	}

	private static void setRegistrationId(String senderId, String regId)
	{
		Context context = UnityGCMUtil.getUnityContext();
		SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_REG_ID, regId);
		editor.putString(PREF_SENDER_ID, senderId);
		editor.putInt(PREF_APP_VER, UnityGCMUtil.getCurrentAppVersion(context));
		// commit writes synchronously, so the stored id is in place before Unity's callback is
		// sent.
		editor.commit();
	}

	private static void clearRegistrationData()
	{
		final SharedPreferences preferences = UnityGCMUtil.getApplicationPreferences(UnityGCMUtil.getUnityContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PREF_APP_VER);
		editor.remove(PREF_REG_ID);
		editor.remove(PREF_SENDER_ID);
		editor.commit();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void deleteAllChannel(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try
			{
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				List<NotificationChannel> channels = notificationManager.getNotificationChannels();
				for (NotificationChannel channel : channels)
				{
					String id = channel.getId();
					// the system's fallback channel can't be deleted
					if (!"miscellaneous".equals(id))
					{
						notificationManager.deleteNotificationChannel(id);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage());
			}
		}
	}
}
