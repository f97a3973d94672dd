/*
 * Runs a settings screen that links a Facebook account, sends feedback by email and opens
 * notification settings. The link flow runs in order. The button opens an SDK session with
 * loginCallback, which either requests missing read permissions or issues a me request.
 * meRequestForLogin then hands the returned id to joinWithFacebook. That method posts the id to
 * the server off the main thread and, on success, hides the button and stores the id on the
 * logged-in user.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import org.json.JSONException;
import org.json.JSONObject;

public class YumeSettingsFragment extends Fragment {
	public static final String TAG = "com.pelrano.yume.core.YumeSettingsFragment";
	private YumeUser user;
	private Button joinFBButton;
	private Button notificationsButton;
	private Button feedbackButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_fragment_v2,
				container, false);
		user = ((YumeMainActivity) getActivity()).getLoggedUser();
		joinFBButton = (Button) rootView.findViewById(R.id.settings_join_fb);
		notificationsButton = (Button) rootView.findViewById(R.id.notifications_btn);
		feedbackButton = (Button) rootView.findViewById(R.id.feedback_btn);
		// The join button is shown and wired only for registered users whose Facebook id is null
		// or empty; in every other case the layout decides its visibility.
		if (((YumeMainActivity) getActivity()).isRegistered()
				&& (user.getFacebookId() == null || (user.getFacebookId() != null && user
						.getFacebookId().isEmpty()))) {
			joinFBButton.setVisibility(View.VISIBLE);
			joinFBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Session.openActiveSession(getActivity(), true,
							loginCallback);
				}
			});
		}
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Using SENDTO with a mailto URI limits the chooser to apps that handle email.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts(
			                    "mailto", "feedback@app.example", null));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_to)));
			}
		});

		((YumeMainActivity) getActivity()).customizeActionBar(R.string.settings, Utils.SETTINGS_FRAGMENT_ID);
		notificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new YumeNotificationsSettingsFragment();
				((YumeMainActivity) getActivity()).addFragment(fragment,
						"com.pelrano.yume.core.YumeNotificationsSettingsFragment", true, true);
			}
		});
		return rootView;
	}

	private final Session.StatusCallback loginCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state,
				final Exception exception) {
			// Calls with a closed session are ignored. When a permission is missing it is
			// requested here, and the me request waits for a later call of this callback that has
			// both permissions granted.
			if (session.isOpened()) {
				if (session.isPermissionGranted("public_profile")
						&& session.isPermissionGranted("email")) {
					Request.newMeRequest(session, meRequestForLogin)
							.executeAsync();
				} else {
					final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							getActivity(), Utils.FB_READ_PERMISSIONS);
					session.requestNewReadPermissions(newPermissionsRequest);
				}
			}
		}
	};

	private Request.GraphUserCallback meRequestForLogin = new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			// A null user, as when the me request fails, ends the flow without any message.
			if (user != null) {
				joinWithFacebook(user.getId());
			}
		}
	};

	protected void joinWithFacebook(final String facebookId) {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				// The activity can be gone by the time the task starts, and in that case no
				// progress is shown.
				if (getActivity() != null)
					((YumeMainActivity) getActivity()).showProgress();
			};

			@Override
			protected String doInBackground(Void... nothing) {
				String result = null;
				try {
					JSONObject holder = new JSONObject();
					// The request body holds the access token from the private session
					// preferences, the user id, the device id and the new Facebook id.
					holder.put(
							"token",
							getActivity()
									.getSharedPreferences(
											"com.pelrano.SESSION",
											Context.MODE_PRIVATE).getString(
											"access_token", null));
					holder.put("userId",
							((YumeMainActivity) getActivity()).getLoggedUser()
									.getUserId());
					holder.put("installation",
							Utils.getDeviceId(getActivity()));
					holder.put("facebookId", facebookId);
					result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.SET_FACEBOOK_ID,
							holder);
				} catch (Exception e) {
				}
				// Any failure while building or sending the request leaves result null, which
				// onPostExecute reports as an error.
				return result;
			}

			protected void onPostExecute(String result) {
				// The UI is touched only while the fragment is still added to a live activity, so
				// a late result is dropped, progress included.
				if (getActivity() != null && !getActivity().isFinishing())
					if (isAdded()) {
						((YumeMainActivity) getActivity()).hideProgress();
						if (result != null) {
							try {
								JSONObject jObject = new JSONObject(result);
								// Only a statusCode equal to RESPONSE_OK changes anything. Any
								// other code just hides the progress without a message. A missing
								// statusCode or an unparsable body goes to the error toast.
								if (jObject.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
									Toast.makeText(getActivity(),
											R.string.joined_fb,
											Toast.LENGTH_SHORT).show();
									// Updating the cached user keeps the button hidden when the
									// screen is rebuilt, because onCreateView checks this id.
									joinFBButton.setVisibility(View.GONE);
									((YumeMainActivity) getActivity())
											.getLoggedUser().setFacebookId(
													facebookId);
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(),
										R.string.error_occured,
										Toast.LENGTH_SHORT).show();
							}
						} else
							Toast.makeText(getActivity(),
									R.string.error_occured, Toast.LENGTH_SHORT)
									.show();
					}
			};
		}.execute();

	}
}
