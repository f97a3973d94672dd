/*
 * Displays the assessments written about one user and lets the viewer add one. create packs the
 * target user into the arguments, onCreate unpacks it, and onCreateView fills the header, wires
 * the list and the leave-comment button, then starts a background load. startLoading fetches the
 * comments with a GET request and installs a new list adapter. showLeaveCommentNotification opens
 * a dialog whose send button hands the text to addComment, which POSTs it and appends it to the
 * current adapter on success. The ListView and commentAdapter are shared by the loader, the
 * posting task and the item click handler, which opens the author's profile.
 */
package com.pelrano.yume.core;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeComment;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.image.RoundedTransform;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeProfileCommentsFragment extends Fragment {

	/**
	 * Fragment identifier string, equal to the fully qualified class name.
	 */
	public static final String TAG = "com.pelrano.yume.core.YumeProfileCommentsFragment";
	
	private ListView listView;
	/**
	 * Set by startLoading after a successful load, or by addComment when no adapter exists yet;
	 * the item click handler reads entries from it.
	 */
	protected YumeCommentListAdapter commentAdapter;
	
	/**
	 * User whose assessments are shown and who receives new ones; every request sends this user's
	 * id as targetUser.
	 */
	private YumeUser user;
	
	private ImageView userImage;
	private TextView userName;
	
	/**
	 * Stores the user under the "user" key; onCreateView reads the name and image from it, so the
	 * fragment needs to be built through this factory.
	 */
	public static YumeProfileCommentsFragment create(YumeUser user) {
		YumeProfileCommentsFragment fragment = new YumeProfileCommentsFragment();
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a "user" argument the field stays null.
		if (getArguments() != null && getArguments().containsKey("user")) {
			user = getArguments().getParcelable("user");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.profile_comments_fragment, container, false);
		
		userImage = (ImageView) rootView.findViewById(R.id.user_image);
		userName = (TextView) rootView.findViewById(R.id.user_name);
		
		// Ion loads the avatar asynchronously and rounds it with RoundedTransform(12), while the
		// name is set at once.
		Ion.with(getActivity()).load(user.getImgUrl()).withBitmap().transform(new RoundedTransform(12)).intoImageView(userImage);
		userName.setText(user.getName());
		
		listView = (ListView) rootView.findViewById(R.id.comments_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Opens the profile of the comment's author by passing its userId to a new
				// YumeProfileFragment.
				YumeComment c = commentAdapter.getItem(position);
				YumeProfileFragment profileFragment = new YumeProfileFragment();

				Bundle args = new Bundle();
				args.putInt("userId", c.getUserId());
				profileFragment.setArguments(args);

				((YumeMainActivity) getActivity()).addFragment(profileFragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
			}
		});
		TextView emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		// ListView shows this view whenever its adapter is null or empty, which covers both a
		// failed load and a user with no assessments.
		listView.setEmptyView(emptyView);
		
		Button leaveComment = (Button) rootView.findViewById(R.id.leave_comment);
		leaveComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeaveCommentNotification();
			}
		});
		
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.assessments, Utils.PROFILE_COMMENTS_FRAGMENT_ID);
		
		// Runs each time the view is created, so the list is fetched again whenever the view is
		// rebuilt.
		startLoading();
		
		return rootView;
	}
	

	private void showLeaveCommentNotification() {
		// Cancelable dialog that is wrapped in a YumeDialogFragment below rather than shown
		// directly.
		final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
		dialog.setCancelable(true);
		
		dialog.setContentView(R.layout.new_assessment);
		Button saveButton = (Button) dialog.findViewById(R.id.send_comment_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText commentText = (EditText) dialog.findViewById(R.id.comment_text);
				
				// Only an exactly empty string is rejected; text made only of spaces passes and is
				// sent.
				if (commentText.getText().toString() != null && !commentText.getText().toString().equals("")) {
					addComment(commentText.getText().toString());
					dialog.dismiss();
				} else{
					Toast.makeText(getActivity(), R.string.no_text_assessment, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// Removes any earlier dialog fragment under the same tag, so only one comment dialog is
		// attached at a time.
		Fragment prev = getChildFragmentManager().findFragmentByTag("commentDialog");
		if (prev != null && prev.isAdded()) {
			getChildFragmentManager().beginTransaction().remove(prev).commit();
    	}
    	
        YumeMainActivity.YumeDialogFragment fragment = new YumeMainActivity.YumeDialogFragment();
        fragment.setDialog(dialog);     
        fragment.show(getChildFragmentManager(), "commentDialog");   
	}

	
	private void addComment(String comment) {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				String response = null;
				try {
					JSONObject dataJson = new JSONObject();
					// Session token from the "com.pelrano.SESSION" preferences; an empty string is
					// sent when none is stored.
					dataJson.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION",
							Context.MODE_PRIVATE).getString("access_token", ""));
					dataJson.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().getUserId());
					dataJson.put("installation", Utils.getDeviceId(getActivity()));
					dataJson.put("targetUser", user.getUserId());
					dataJson.put("comment", params[0]);
					// Coordinates are included only when the activity has a last known location.
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						dataJson.put("latitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude());
						dataJson.put("longitude", ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude());
					}
					response = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.USER_ADD_COMMENT_URL, dataJson);
				} catch (Exception e) {
					Log.e(YumeProfileCommentsFragment.TAG,
							"Error en la peticion al servidor con el id de FB", e);
				}				

				return response;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Skips all UI work if the fragment was detached while the request ran.
				if (getActivity() == null) {
					return;
				}
				if (result != null) {
					try {
						JSONObject jsonResponse = new JSONObject(result);
						// A missing statusCode throws JSONException and ends in the problem toast,
						// and any value other than "200" shows the same toast.
						if (jsonResponse.getString("statusCode").equals("200")) {
							Toast.makeText(getActivity(), R.string.assessment_sent, Toast.LENGTH_SHORT).show();
							
							String username = ((YumeMainActivity) getActivity()).getLoggedUser().getName();
							String imgUrl = ((YumeMainActivity) getActivity()).getLoggedUser().getImgUrl();
							int userId = ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
							
							YumeCommentListAdapter adapter = (YumeCommentListAdapter) listView.getAdapter();
							if (adapter == null) {
								// The first load failed: the list starts with this comment
								commentAdapter = adapter = new YumeCommentListAdapter(getActivity(), new ArrayList<YumeComment>());
								listView.setAdapter(adapter);
							}
							// The new row is built locally from the logged-in user's name, image
							// and id plus the comment text the server echoes back, instead of
							// fetching the list again.
							YumeComment newComment = new YumeComment(username, imgUrl, 
									jsonResponse.getString("comment"), user.getUserId(), userId);
							adapter.addComment(newComment);
						} else {
							Toast.makeText(getActivity(), R.string.assessment_problem, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), R.string.assessment_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(getActivity(), R.string.assessment_problem, Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(comment);
	}
	
	private void startLoading() {
		AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Progress is shown before the request and hidden in onPostExecute, both only
				// while the fragment is attached.
				if (getActivity() != null) {
					((YumeMainActivity) getActivity()).showProgress();
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				try {
					String url = Utils.SERVER_URL + Urls.GET_USER_COMMENTS_URL;
					// Parameters are appended in a fixed order: userId, installation, targetUser,
					// token, then latitude and longitude only when a location is known.
					url += "?";
					url += "userId=" + ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
					url += "&";
					url += "installation=" + Utils.getDeviceId(getActivity());
					url += "&";
					url += "targetUser=" + user.getUserId();
					url += "&";
					url += "token=" + getActivity().getSharedPreferences("com.pelrano.SESSION",
							Context.MODE_PRIVATE).getString("access_token", "");
					if (((YumeMainActivity) getActivity()).obtainUserLastLocation() != null) {
						url += "&";
						url += "latitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLatitude();
						url += "&";
						url += "longitude=" + ((YumeMainActivity) getActivity()).obtainUserLastLocation().getLongitude();
					}
					
					response = RestfulClient.getFromUrl(url);
				} catch (Exception e) {
					Log.e(YumeProfileCommentsFragment.TAG,
							"Error en la peticion al servidor con el id de FB", e);
				}
				
				return response;
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (getActivity() != null) {
					
					((YumeMainActivity) getActivity()).hideProgress();
					listView.setVisibility(View.VISIBLE);
					
					boolean loaded = false;
					// loaded stays false for a null response, a status other than "200" or
					// malformed JSON, and all three end in the same error toast.
					if (result != null) {

						try {
							JSONObject jsonResponse = new JSONObject(result);
							
							if (jsonResponse.getString("statusCode").equals("200")) {
								
								List<YumeComment> comments = new ArrayList<YumeComment>();

								JSONArray thisComments = jsonResponse.getJSONArray("comments");

								Gson gson = new Gson();
								for (int i = 0; i < thisComments.length(); i++) {

									// Gson turns each array element into a YumeComment, and its
									// display date comes from Utils.getFormattedDate using the
									// response's serverDate and the comment's creation date.
									YumeComment c = gson.fromJson(thisComments.getJSONObject(i).toString(),
											YumeComment.class);
									
									String formattedDate = Utils.getFormattedDate(jsonResponse.getString("serverDate"), 
											c.getCreationDate());
									
									c.setFormattedDate(formattedDate);
									
									comments.add(c);
								} 
								
								// A fresh adapter replaces any earlier one; for example, status
								// "200" with an empty comments array gives an empty adapter, sets
								// loaded to true, shows no toast, and lets the empty view appear.
								commentAdapter = new YumeCommentListAdapter(getActivity(),
										comments);
								
								listView.setAdapter(commentAdapter);
								loaded = true;
							}
						} catch (JSONException e) {
							Log.d(null, e.getMessage());
						}
					}
					// the empty list would read as a user with no assessments
					if (!loaded) {
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
				}
				

			}
		};
		loadTask.execute();
	}
	
	
}
