/*
 * Handles push intents that GcmBroadcastReceiver passes in, one at a time on the IntentService
 * worker thread. Send-error and deleted types are only logged. For a regular message, the
 * "message" extra holds a push type code. If either main screen reports itself in the foreground,
 * the code is rebroadcast inside the app; otherwise it becomes a status-bar notification. Every
 * non-null intent ends by handing it back to the receiver, so the receiver must be the one that
 * started this service.
 */
package com.pelrano.yume.utils.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.utils.NotificationActivity;

public class GcmIntentService extends IntentService {

	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging mGcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = mGcm.getMessageType(intent);

			if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type. Since it is likely that GCM will be
				 * extended in the future with new message types, just ignore any message types you're
				 * not interested in, or that you don't recognize.
				 * */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					Log.e(GoogleCloudMessaging.class.getName(), "Received: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					Log.e(GoogleCloudMessaging.class.getName(), "Received: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Log.d(GoogleCloudMessaging.class.getName(), "Received: " + extras.toString());
					// Reads static flags kept by the two activities. If either is true, the push
					// goes to an in-app receiver instead of the status bar.
					if(YumeAuthenticationActivity.isInForeground || YumeMainActivity.isInForeground){

						//if one of the activities is in foreground
						Intent i = new Intent("com.pelrano.yume.utils.gcm.BROADCAST");
						i.putExtra("PUSH_RECEIVED",extras.getString("message"));
						sendBroadcast(i);
					}else{
						generateNotification(extras.getString("message"));
					}
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Maps a push type code to a string resource by exact, case-sensitive comparison. An
	 * unrecognised code leaves ticker empty, so no notification is posted.
	 */
	private void generateNotification(String pushType){
		
		// The empty string marks "no match" for the check below.
		String ticker="";

		if(pushType.equals("NEW_FOLLOWER")){
			ticker = getString(R.string.new_follower_text);

		}else if(pushType.equals("NEW_MSSG")){
			ticker = getString(R.string.new_message);

		}else if(pushType.equals("NEW_COMMENT")){
			ticker = getString(R.string.new_comment_text);

		}else if(pushType.equals("NEW_ITEM_COMMENT")){
			ticker = getString(R.string.new_item_comment_text);

		}else if(pushType.equals("NEW_REQUEST")){
			ticker = getString(R.string.new_request);

		}else if(pushType.equals("NEW_REQUEST_COMMENT")){
			ticker = getString(R.string.new_request_comment_text);

		}else if(pushType.equals("NEW_FB_FRIEND")){
			ticker = getString(R.string.first_time_facebook_friend_text);

		}else if(pushType.equals("NEW_FRIEND_ITEM")){
			ticker = getString(R.string.new_friend_item_publication_text);

		}else if(pushType.equals("NEW_FRIEND_REQUEST")){
			ticker = getString(R.string.new_friend_request_publication_text);

		}else if(pushType.equals("NEW_FOLLOWED_REQUEST")){
			ticker = getString(R.string.new_follower_request_text);

		}else if(pushType.equals("NEW_RELATED_ITEM_COMMENT_BOOKMARK")){
			ticker = getString(R.string.new_favourite_object_comment_text);

		}else if(pushType.equals("ITEM_UPDATE_BOOKMARK")){
			ticker = getString(R.string.new_favourite_object_price_text);

		}else if(pushType.equals("NEW_RELATED_ITEM_COMMENT_COMMENTED")){
			ticker = getString(R.string.new_object_comment_text);

		}else if(pushType.equals("ITEM_UPDATE_COMMENTED")){
			ticker = getString(R.string.new_object_price_text);

		}else if(pushType.equals("NEW_ITEM_MATCH")){
			ticker = getString(R.string.new_item_match);

		}else if(pushType.equals("NEW_REQUEST_MATCH")){
			ticker = getString(R.string.new_request_match);

		}else if(pushType.equals("NEW_YUME_MSSG")){
			ticker = getString(R.string.new_mssg_server_text);

		}
		
		if(!ticker.equals("")){
	        // The title is always the app name and the text is the mapped message. Auto-cancel
	        // removes the notification once it is tapped, and lights, vibration and sound follow
	        // the device defaults.
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.ic_notificationbar)
	                .setContentTitle(getString(R.string.app_name))
	                .setContentText(ticker)
	                .setWhen(System.currentTimeMillis())
	                .setAutoCancel(true)
	                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
	    
	      //creating the notification
	        Intent i = new Intent(this, NotificationActivity.class);
	        // Tapping opens NotificationActivity. FLAG_ONE_SHOT lets this PendingIntent be sent
	        // only once.
	        PendingIntent pendingIntent = 
	        PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
	        mBuilder.setContentIntent(pendingIntent);
	        
	        NotificationManager mNotificationManager =
	            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	        // the fixed id 0 lets a new push replace the previous notification
	        mNotificationManager.notify(0, mBuilder.build());
		}

	}
}
