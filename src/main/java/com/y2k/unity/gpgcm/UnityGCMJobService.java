/*
 * Processes queued GCM intents off the main thread and turns them into Unity callbacks or
 * status-bar notifications. onHandleWork classifies each intent by its GCM message type and calls
 * one handler. Data messages are dropped when the stored notification switch is off. Otherwise
 * they go to Unity as JSON while the app is in the foreground, or are shown as a notification
 * built from the message fields.
 */
package com.y2k.unity.gpgcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGCMJobService extends JobIntentService
{
	private static final String TAG = UnityGCMJobService.class.getSimpleName();

	private static final String ON_ERROR = "OnError";
	private static final String ON_MESSAGE = "OnMessage";
	private static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
	private static final String ON_SEND_ERROR_MESSAGE = "OnSendErrorMessage";
	private static final int DEFAULT_NOTIFICATION_ID = 1;
	/**
	 * JobIntentService needs the same job id on every enqueue for this class, so all work shares
	 * this one value.
	 */
	private static final int JOB_ID = 1432;

	public static void enqueueWork(Context context, Intent work)
	{
		enqueueWork(context, UnityGCMJobService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras is ignored whatever its type; both listed error types are
		// forwarded to Unity as their type string.
		if (extras != null && !extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				onSendErrorMessage();
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				onDeletedMessages(extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				onMessage(intent);
			}
			else if (GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE.equals(messageType))
			{
				onError(messageType);
			}
			else if (GoogleCloudMessaging.ERROR_MAIN_THREAD.equals(messageType))
			{
				onError(messageType);
			}
			else
			{
				Log.w(TAG, "GCM : Unknown message. type = " + messageType);
			}
		}
	}

	protected void onDeletedMessages(String message)
	{
		Log.d(TAG, "onDeleteMessages");
		UnityGCMUtil.sendMessage(ON_DELETE_MESSAGES, message);
	}

	protected void onError(String errorId)
	{
		Log.d(TAG, "onError. error cause = " + errorId);
		UnityGCMUtil.sendMessage(ON_ERROR, errorId);
	}

	protected void onMessage(Intent intent)
	{
		Log.d(TAG, "onMessage");

		// The switch is read through this service's own context, so it works without a Unity
		// activity; when it is off the message is dropped in foreground and background alike.
		if (!UnityGCMUtil.getNotificationEnabledInternal(this))
			return;

		Bundle bundle = intent.getExtras();
		Set<String> keySet = bundle.keySet();

		JSONObject message = new JSONObject();

		try
		{
			for (String key : keySet)
			{
				Log.d(TAG, key + ": " + bundle.get(key));
				message.put(key, bundle.get(key));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}

		// Foreground means no keyguard lock and this package owning the top task; only then does
		// Unity get the JSON, otherwise a notification is attempted.
		if (!UnityGCMUtil.isApplicationSentToBackground(this))
		{
			UnityGCMUtil.sendMessage(ON_MESSAGE, message.toString());
		}
		else
		{
			String pushNotificationStringMessageType = intent.getStringExtra("push_notification_message_type");
			if(pushNotificationStringMessageType == null)
				pushNotificationStringMessageType = "";

			String pushOpenedNotificationId = intent.getStringExtra("reserved_push_notification_id");
			if(pushOpenedNotificationId == null)
				pushOpenedNotificationId = "";

			// The notification body is the "message" field; when it is missing or empty nothing is
			// shown.
			String fallbackMessage = getStringFromJson(message, "message", "");

			if (!TextUtils.isEmpty(fallbackMessage))
			{
				String title = getStringFromJson(message, "title", UnityGCMUtil.getApplicationTitle(this));
				// A missing title falls back to the app label and a missing ticker to the body;
				// without an "id" field every notification gets id 1.
				String ticker = getStringFromJson(message, "ticker", fallbackMessage);
				String sound = getStringFromJson(message, "sound", "");
				int id = getIntFromJson(message, "id", DEFAULT_NOTIFICATION_ID);

				UnityGCMNotificationManager.showNotification(this,
						title,
						fallbackMessage,
						ticker,
						sound,
						id,
						pushNotificationStringMessageType,
						pushOpenedNotificationId);

			}
			else
			{
				Log.d(TAG, "No message specified, not showing anything in Android status bar");
			}
		}
	}

	private String getStringFromJson(JSONObject msg, String key, String defaultValue)
	{
		String result;
		try
		{
			result = msg.getString(key);
		}
		catch (JSONException e)
		{
			result = defaultValue;
		}
		return result;
	}

	/**
	 * getInt accepts numbers and numeric strings, so "7" gives 7, while "abc" or a missing key
	 * gives the default.
	 */
	private int getIntFromJson(JSONObject msg, String key, int defaultValue)
	{
		int result;
		try
		{
			result = msg.getInt(key);
		}
		catch (JSONException e)
		{
			result = defaultValue;
		}
		return result;
	}

	protected void onSendErrorMessage()
	{
		Log.d(TAG, "onSendErrorMessage");
		UnityGCMUtil.sendMessage(ON_SEND_ERROR_MESSAGE, "error");
	}
}
