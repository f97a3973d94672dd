/*
 * Shows the comments on an item or a request, and opens a commenter's profile when one is tapped.
 * When the view is created, a background task builds a GET URL from the fragment arguments, plus
 * session and location parameters for registered users, and fetches it. The JSON reply is then
 * parsed into comment objects and bound to the list. The adapter field is set only after a
 * successful load, and taps read from it.
 */
package com.pelrano.yume.items;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeCommentListAdapterV3;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.core.YumeProfileFragment;
import com.pelrano.yume.model.YumeComment;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeItemCommentsFragment extends Fragment implements OnItemClickListener {

	public static final String TAG = "com.pelrano.yume.items.YumeItemCommentsFragment";

	private TextView numComments;
	private ListView listView;
	/**
	 * Chooses both the endpoint and the query parameter name used for itemId.
	 */
	private boolean isRequest;
	private YumeCommentListAdapterV3 commentAdapter;
	private int itemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle holding "isRequest" and "item_id".
		this.isRequest = this.getArguments().getBoolean("isRequest");
		this.itemId = this.getArguments().getInt("item_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.item_comments_fragment, null);

		numComments = (TextView) result.findViewById(R.id.num_comments);
		listView = (ListView) result.findViewById(R.id.comments_listView);

		this.listView.setOnItemClickListener(this);

		((YumeMainActivity) getActivity()).customizeActionBar(R.string.comments, Utils.ITEM_COMMENTS_FRAGMENT_ID);

		// Runs on every view creation, so coming back to this fragment fetches the comments again.
		startLoading();

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position maps straight to an adapter row because the list has no header views.
		YumeComment comment = commentAdapter.getItem(position);

		Fragment fragment = new YumeProfileFragment();

		Bundle args = new Bundle();
		args.putInt("userId", comment.getUserId());
		fragment.setArguments(args);

		((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
	}

	private void startLoading() {
		AsyncTask<Void, Void, String> loadCommentsTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {

					// For example, with isRequest true and itemId 7 the URL becomes SERVER_URL +
					// GET_REQUEST_COMMENTS_URL + "?requestId=7".
					String url = isRequest ? Utils.SERVER_URL + Urls.GET_REQUEST_COMMENTS_URL : Utils.SERVER_URL + Urls.GET_ITEM_COMMENTS_URL;

					url += "?";

					url += isRequest ? "requestId=" + itemId : "itemId=" + itemId;

					// Unregistered users send only the id parameter.
					if (((YumeMainActivity) getActivity()).isRegistered()) {
						// param userId
						url += "&";
						url += "userId=" + ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
						// param installation
						url += "&";
						url += "installation=" + Utils.getDeviceId(getActivity());
						// param token
						url += "&";
						url += "token=" + getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", "");
						// Latitude and longitude are appended together, and only when a last
						// location exists.
						if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
							// param latitude
							url += "&";
							url += "latitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
							// param longitude
							url += "&";
							url += "longitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
						}
					}
					// Any exception yields null, which onPostExecute reports as an error toast.
					return RestfulClient.getFromUrl(url);
				} catch (Exception error) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", error);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Skips all UI work if the fragment was detached or its activity is finishing
				// while the fetch ran.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}
				// an empty list would read as an offer nobody commented on
				if (result == null) {
					Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					return;
				}
				boolean loaded = false;
				try {
					Log.d(TAG, result);
					JSONObject response = new JSONObject(result);
					// The status code is compared as the string "200"; any other value leaves
					// loaded false.
					if (response.getString("statusCode").equals("200")) {
						java.util.List<YumeComment> comments = new ArrayList<YumeComment>();
						JSONArray jsonComments = response.getJSONArray("comments");
						Gson gson = new Gson();
						for (int i = 0; i < jsonComments.length(); i++) {
							YumeComment c = gson.fromJson(jsonComments.getJSONObject(i).toString(), YumeComment.class); 
							// Each date is formatted against the serverDate from the same
							// response, not against the device clock.
							c.setFormattedDate(Utils.getFormattedDate(response.getString("serverDate"), c.getCreationDate()));
							comments.add(c);
						}

						// A fresh adapter replaces any earlier one, so the list always mirrors the
						// latest reply.
						commentAdapter = new YumeCommentListAdapterV3(getActivity(), comments);
						listView.setAdapter(commentAdapter);

						if (numComments != null) {
							// For example, three comments show as "3 " followed by the comments
							// string.
							numComments.setText(comments.size() + " "+getString(R.string.comments));
						}
						loaded = true;
					}
				} catch (JSONException e) {
					Log.d(null, e.getMessage());
				}
				// Reached after a non-200 status or a JSON parsing failure.
				if (!loaded) {
					Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
				}

			}
		};
		loadCommentsTask.execute();

	}
}
