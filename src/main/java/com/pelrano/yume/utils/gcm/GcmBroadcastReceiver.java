/*
 * Forwards push intents to GcmIntentService through WakefulBroadcastReceiver, which holds a wake
 * lock from receipt until the service releases it.
 */
package com.pelrano.yume.utils.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push and hands it to GcmIntentService, keeping the device awake until the service
 * is done with it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The explicit component targets the service by class inside this package;
		// startWakefulService adds the wake-lock extra that completeWakefulIntent later reads to
		// release the lock.
		startWakefulService(context, intent.setComponent(service));
		// Marks the ordered broadcast as handled.
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
