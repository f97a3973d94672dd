/*
 * A screen-less trampoline that forwards a notification tap to the authentication activity,
 * flagged with Utils.FROM_PUSH.
 */
package com.pelrano.yume.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrano.yume.core.registration.YumeAuthenticationActivity;

/**
 * Opened by a tap on a push notification: it starts the app as its launcher does, telling it that
 * it comes from a push.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, YumeAuthenticationActivity.class);
		intent.putExtra(Utils.FROM_PUSH, true);
		startActivity(intent);
		// Finishing at once keeps this activity, which sets no content view, out of the back
		// stack, so Back from the app does not return to it.
		finish();
	}
}
