/*
 * Email and password login screen. Next validates the two fields and hands them to
 * YumeAuthenticationActivity.processUserLogin, and Back defers to the activity's back handling.
 * The forgot button opens a recovery dialog, hosted in a YumeDialogFragment under the child
 * fragment manager with tag "passwordDialog". Sending a non-empty address dismisses it and starts
 * doRecoverPassword, a background POST whose progress indicator is shown and hidden through the
 * activity.
 */
package com.pelrano.yume.core.registration;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import org.json.JSONException;
import org.json.JSONObject;

public class YumeUserLoginFragment extends Fragment implements
		View.OnClickListener {

	public static final String TAG = "com.pelrano.yume.core.registration.YumeUserLoginFragment";
	private EditText emailEdit;
	private EditText passEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.user_login_fragment, null);
		Button backButton = (Button) view
				.findViewById(R.id.user_login_fragment_back);
		backButton.setOnClickListener(this);
		Button nextButton = (Button) view
				.findViewById(R.id.user_login_fragment_next);
		nextButton.setOnClickListener(this);
		Button forgotButton = (Button) view
				.findViewById(R.id.user_login_fragment_forgot_btn);
		forgotButton.setOnClickListener(this);
		emailEdit = (EditText) view
				.findViewById(R.id.user_login_fragment_email);
		passEdit = (EditText) view
				.findViewById(R.id.user_login_fragment_password);

		return view;
	}

	@Override
	public void onClick(View v) {
		YumeAuthenticationActivity activity = (YumeAuthenticationActivity) getActivity();
		// A detached fragment has no activity, so clicks arriving then are ignored.
		if (activity != null) {
			String emailText;
			String passText;
			switch (v.getId()) {
			case R.id.user_login_fragment_back:
				activity.onBackPressed();
				break;
			case R.id.user_login_fragment_next:
				emailText = emailEdit.getText().toString();
				passText = passEdit.getText().toString();
				// The login request goes out only after every check in validateFields passes.
				if (validateFields(emailText, passText)) {
					activity.processUserLogin(emailText, passText);
				}
				break;
			case R.id.user_login_fragment_forgot_btn:
				showPasswordRecoverDialog();
				break;
			}
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one toast shows: empty
	 * fields, then a password under 8 characters, then the email format. An email of "a@b" with
	 * password "short" reports the short password first.
	 */
	private boolean validateFields(String emailText, String passText) {
		if (emailText.isEmpty() || passText.isEmpty()) {
			Toast.makeText(getActivity(),
					R.string.user_login_fields_required, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		if (passText.length() < 8) {
			Toast.makeText(getActivity(), R.string.user_login_short_pass,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!Utils.validateEmail(emailText)) {
			Toast.makeText(getActivity(),
					R.string.user_login_not_valid_email,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void showPasswordRecoverDialog() {
		final Dialog dialog = new Dialog(getActivity(),R.style.DarkDialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.recover_pass);
		
		Button sendButton = (Button) dialog.findViewById(R.id.password_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText text = (EditText) dialog.findViewById(R.id.password_text);
				// An empty field keeps the dialog open and sends nothing, but whitespace alone
				// counts as text.
				if (!text.getText().toString().equals("")){
					dialog.dismiss();
					doRecoverPassword(text.getText().toString());
				}
			}
		});
		
		// Removes an earlier dialog fragment with the same tag before a new one is shown under
		// that tag.
		Fragment f = getChildFragmentManager().findFragmentByTag("passwordDialog");
		if(f != null && f.isAdded())
			getChildFragmentManager().beginTransaction().remove(f).commit();
		
		YumeMainActivity.YumeDialogFragment dialogFragment = new YumeMainActivity.YumeDialogFragment();
		dialogFragment.setDialog(dialog);
		dialogFragment.show(getChildFragmentManager(), "passwordDialog");

		
	}

	protected void doRecoverPassword(final String email) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// The activity is checked again in each callback because the fragment may be
				// detached while the task runs.
				if (getActivity() != null) {
					((YumeAuthenticationActivity)getActivity()).showProgress();
				}
			}
			@Override
			protected String doInBackground(Void... v) {
				// With no activity the request is skipped and null is returned, which
				// onPostExecute treats as no result.
				if (getActivity() != null){ 
					try {
						JSONObject holder = new JSONObject();
						holder.put("email", email);
						// The request body is a JSON object holding only the email key.
						return RestfulClient.postToUrl(
								Utils.SERVER_URL + Urls.NEW_PASS_URL,
										holder);
					} catch (JSONException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				YumeAuthenticationActivity activity = (YumeAuthenticationActivity) getActivity();
				// Progress is hidden only while the screen is still showing. If the user has left,
				// the result is dropped.
				if (activity != null && !activity.isFinishing() && isAdded()) {
					activity.hideProgress();
					if (result != null) {
						Log.d(TAG, result);
						try {
							JSONObject jObject = new JSONObject(result);
							// Only a success status shows a toast naming the address. Other
							// statuses show nothing, and parse failures are only logged.
							if (jObject.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
								Toast.makeText(activity, getString(R.string.password_sent) + " " + email, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getLocalizedMessage());
						}
					}

				}
			}
		}.execute();
	}
}
