package com.pelrano.yume.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrano.yume.core.registration.YumeAuthenticationActivity;

/**
 * Opened by a tap on a push notification: it starts the app as its launcher does.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, YumeAuthenticationActivity.class);
		startActivity(intent);
		finish();
	}
}
