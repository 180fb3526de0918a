/*
 * Hands every received broadcast to UnityGCMJobService's work queue, then reports a successful
 * result code to the broadcast's sender.
 */
package com.y2k.unity.gpgcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnityGCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		UnityGCMJobService.enqueueWork(context, intent);

		setResultCode(Activity.RESULT_OK);
	}
}
