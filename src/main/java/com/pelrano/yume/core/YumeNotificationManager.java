/*
 * Fetches a user's pending notifications from the server on a background thread and keeps them in
 * a list that callers read through getNotifications. getPendingNotifications builds a GET URL from
 * the stored session token, the user id and the device id, then parses the JSON reply with Gson.
 * On success it replaces the cached list and sends a broadcast so listeners know to reread it;
 * until then readers see the previous contents.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.pelrano.yume.model.YumeNotification;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeNotificationManager 
{
	public static final String TAG = YumeNotificationManager.class.getName();
	
	private Context context;
	/**
	 * Copy-on-write lets readers iterate while onPostExecute clears and refills the list.
	 */
	private CopyOnWriteArrayList<YumeNotification> notifications;
	private int userId;
	
	public YumeNotificationManager(Context context, int userId) 
	{
		this.context = context;
		this.userId = userId;
		notifications = new CopyOnWriteArrayList<YumeNotification>();
	}
	
	public void getPendingNotifications() 
	{
		AsyncTask<Void, Void, List<YumeNotification>> getNotificationsTask = new AsyncTask<Void, Void, List<YumeNotification>>() 
		{
			@Override
			protected List<YumeNotification> doInBackground(Void... params) 
			{
				SharedPreferences sPrefs = context.getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
				// With no stored session this is null, and the URL then carries the text "null" as
				// its token.
				String token = sPrefs.getString("access_token", null);
				
				try 
				{
					String url = Utils.SERVER_URL + Urls.GET_NOTIFS_BY_USER_URL;
					url += "?";
					url += "userId=" + userId;
					url += "&";
					url += "installation=" + Utils.getDeviceId(context);
					url += "&";
					url += "token=" + token;
					String output = RestfulClient.getFromUrl(url);
					
					if (output != null) 
					{
						Log.d(TAG, output);
						JSONObject result = new JSONObject(output);
						
						if (result.getInt("statusCode") == ServerResponse.RESPONSE_OK) 
						{
							List<YumeNotification> list = new ArrayList<YumeNotification>();
							JSONArray arrayNotif = result.getJSONArray("notifications");
							int nNotif = arrayNotif.length();
							Gson gson = new Gson();
							
							for (int i = 0; i < nNotif; i++) {
								YumeNotification notification = gson.fromJson(
										arrayNotif.getJSONObject(i).toString(), YumeNotification.class);
								// Each display date is worked out from the response's serverDate
								// together with the notification's own creation date.
								notification.setFormattedDate(Utils.getFormattedDate(result.getString("serverDate"), notification.getCreationDate()));
								
								// Duplicates, as judged by YumeNotification's equals, are kept
								// only once.
								if (notification != null && !list.contains(notification)) 
								{
									list.add(notification);
								}
							}
							
							return list;
						}
					}
				}
				catch (JSONException e) 
				{
					Log.e(TAG, e.getLocalizedMessage());
				}
				// A missing reply, a non-OK status or a JSON error all end here, so onPostExecute
				// leaves the cache unchanged and sends no broadcast.
				return null;
			}
			
			@Override
			protected void onPostExecute(List<YumeNotification> result) {
				if (result != null) {
					notifications.clear();
					notifications.addAll(result);
					
					Intent i = new Intent("com.pelrano.yume.utils.gcm.BROADCAST");
					i.putExtra("PUSH_PROCESSED", true);
					context.sendBroadcast(i);
				}
			}
		};
		getNotificationsTask.execute();
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later refreshes.
	 */
	public CopyOnWriteArrayList<YumeNotification> getNotifications() {
		return notifications;
	}
}
