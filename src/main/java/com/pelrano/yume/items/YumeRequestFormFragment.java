/*
 * Shows a form for creating a new request or editing an existing one, then posts it to the server.
 * onCreate picks edit mode from an "item" argument, onCreateView wires the category spinner,
 * toggle buttons and tag field and prefills them when editing, and onActivityCreated starts a
 * background fetch of tag suggestions. The action-bar OK button checks the name and description,
 * then calls sendRequest for a new request or updateRequest for an existing one. Both build the
 * same JSON payload from the widgets' current state and post it off the main thread. On success
 * the logged user's request list is updated, and the screen either goes back or hands off to
 * shareWithFacebook, whose result arrives in onActivityResult.
 */
package com.pelrano.yume.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.model.YumeCategory;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeSpaceTokenizer;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeRequestFormFragment extends Fragment {
	/**
	 * Used as the log tag for every Log call in this fragment except the two that pass null.
	 */
	public static final String TAG = "com.pelrano.yume.core.YumeRequestFormFragment";
	
	private ImageButton myNet;
	private TextView myNetTextView;
	private ImageButton share;
	private TextView rentTextView;
	private ImageButton change;
	private ImageButton buy;
	private ImageButton shareFb;
	private Spinner categories;
	private MultiAutoCompleteTextView tagsMultiAutoComplete;
	
	private EditText name;
	private ImageButton okButton;
	
	/**
	 * Holds the spinner position, which also indexes getCategories(). This works because the
	 * spinner labels come from getCategoriesStringArray, so both lists must keep the same order.
	 */
	private int categorySelected = 0;
	/**
	 * Set to true only when the arguments carried "item". It decides whether onCreateView prefills
	 * the widgets.
	 */
	private boolean editing;
	
	/**
	 * Null while creating a new request. The toggle and spinner listeners mirror their changes
	 * onto it whenever it is non-null. sendRequest replaces it after a successful create, so a
	 * later OK tap in this fragment goes through updateRequest instead.
	 */
	private YumeItem item;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments are checked for null first, because a fragment created without a bundle
		// returns null from getArguments().
		if (getArguments() != null && getArguments().containsKey("item")) {
			item = getArguments().getParcelable("item");
			editing = true;
		} else editing = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getAllYumeTags();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.request_form_fragment, container, false);
	
		name = (EditText) rootView.findViewById(R.id.request_name);
		
		categories = (Spinner) rootView.findViewById(R.id.categories_dropdown);
		// Spinner position n shows label n of the activity's category strings, and onItemSelected
		// maps it back to a category id through getCategories().get(n).
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, 
				((YumeMainActivity)getActivity()).getCategoriesStringArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categories.setAdapter(adapter);
		categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// When an item exists, its category id is updated at once, so item always matches
				// the spinner, including after the setSelection call made while prefilling.
				categorySelected = position;
				
				if (item != null) {
					item.setCategory(((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		tagsMultiAutoComplete = (MultiAutoCompleteTextView) rootView.findViewById(R.id.request_tags);
		tagsMultiAutoComplete.setTokenizer(new YumeSpaceTokenizer());
		// A threshold of 1 makes suggestions from the fetched tag list appear after the first
		// typed character of each token.
		tagsMultiAutoComplete.setThreshold(1);
		
		myNet = (ImageButton) rootView.findViewById(R.id.my_net_button);
		myNet.setOnClickListener(buttonsListener);
		
		share = (ImageButton) rootView.findViewById(R.id.share_button);
		share.setOnClickListener(buttonsListener);
		
		change = (ImageButton) rootView.findViewById(R.id.change_button);
		change.setOnClickListener(buttonsListener);
		
		buy = (ImageButton) rootView.findViewById(R.id.buy_button);
		buy.setOnClickListener(buttonsListener);
		
		shareFb = (ImageButton) rootView.findViewById(R.id.share_facebook_button);
		shareFb.setOnClickListener(buttonsListener);
		
		// In edit mode item is non-null, because editing is true only when getParcelable ran. The
		// network flag is stored as an int, where 1 means selected. The share-with-Facebook toggle
		// always starts off.
		if (editing) {
			categorySelected = ((YumeMainActivity) getActivity()).getCategoryPositionById(item.getCategory());
			categories.setSelection(categorySelected);
			myNet.setSelected(item.getNetwork() == 1);
			share.setSelected(item.getShare());
			change.setSelected(item.getSwap());
			buy.setSelected(item.getBuy());
			shareFb.setSelected(false);
			
			name.setText(item.getName());
			// The description field doubles as the tag field. Words in it containing '#' are later
			// pulled out by obtainTags.
			tagsMultiAutoComplete.setText(item.getDescription());
		}
		
		myNetTextView = (TextView) rootView.findViewById(R.id.my_net);
		rentTextView = (TextView) rootView.findViewById(R.id.share);
		
		myNetTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), R.string.my_net_toast, Toast.LENGTH_SHORT).show();
			}
		});
		
		rentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), R.string.rent_toast, Toast.LENGTH_SHORT).show();
			}
		});
		
		((YumeMainActivity)getActivity()).customizeActionBar(R.string.need, Utils.REQUEST_FORM_FRAGMENT_ID);
		
		// The OK button belongs to the action bar layout, so it is looked up only after
		// customizeActionBar has set that bar up for this fragment.
		okButton = (ImageButton) ((YumeMainActivity)getActivity()).getSupportActionBar().findViewById(R.id.request_form_button);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Hides the soft keyboard before validating, so any toast is not covered.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
				
				// The name is checked before the description, so one tap shows at most one error
				// toast.
				if (name.getText().toString() == null || name.getText().toString().equals("")) {
					Toast.makeText(getActivity(), R.string.request_no_name, Toast.LENGTH_SHORT).show();
				} else if (tagsMultiAutoComplete.getText().toString() == null || tagsMultiAutoComplete.getText().toString().equals("")) {
					Toast.makeText(getActivity(), R.string.request_no_description, Toast.LENGTH_SHORT).show();
				} else {
					// A non-null item means either edit mode or a request already created by this
					// fragment, so the server is asked to update rather than create again.
					if (item != null) {
						item.setName(name.getText().toString());
						item.setDescription(tagsMultiAutoComplete.getText().toString());
						updateRequest();
					} else sendRequest();
				}
			}
		});
		
		return rootView;
	}
	
	/**
	 * One listener serves all five toggles and picks the button by view id. Each case flips the
	 * button's selected state and then copies it onto item, as 1/0 for network and buy and as a
	 * boolean for share and swap.
	 */
	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
			
			switch (v.getId()) {
			case R.id.my_net_button:
				myNet.setSelected(!myNet.isSelected());
				if (item != null) item.setNetwork(!myNet.isSelected() ? 0 : 1);
				break;
			case R.id.share_button:
				share.setSelected(!share.isSelected());
				if (item != null)item.setShare(share.isSelected());
				break;
			case R.id.change_button:
				change.setSelected(!change.isSelected());
				if (item != null) item.setSwap(change.isSelected());
				break;
			case R.id.buy_button:
				buy.setSelected(!buy.isSelected());
				if (item != null) item.setBuy(!buy.isSelected() ? 0 : 1);
				break;
			case R.id.share_facebook_button:
				// This toggle is not stored on item. It only decides whether shareWithFacebook
				// runs after a successful save.
				shareFb.setSelected(!shareFb.isSelected());
				break;	
			}
		}
	};
	
	// Obtenemos todos los posibles tags para este request
	private void getAllYumeTags() {
		
		AsyncTask<Void, Void, List<String>> getAllTagsTask = new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected java.util.List<String> doInBackground(Void... v) {
				// A GET for all known tags, run on the background thread. A null response skips
				// parsing and the method returns null.
				String output = RestfulClient.getFromUrl(Utils.SERVER_URL + Urls.GET_ALL_TAGS_URL);
				if (output != null) {
					Log.d(TAG, output);
					try {
						JSONObject result = new JSONObject(output);
						// Only a status equal to RESPONSE_OK produces a list, built from each
						// element's "value" string. For example, tags
						// [{"value":"a"},{"value":"b"}] gives ["a","b"].
						if (result.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
							
							List<String> list = new ArrayList<String>();
							JSONArray tagsArray = result.getJSONArray("tags");
							for (int i = 0; i < tagsArray.length(); i++) {
								list.add(tagsArray.getJSONObject(i).getString("value"));
							}
							
							return list;
						}
					} catch (JSONException e) { }
				}
				
				// Reached on a null response, another status code or a JSON error. onPostExecute
				// then leaves the field without suggestions.
				return null;
			};
			
			@Override
			protected void onPostExecute(List<String> list) {
				
				// The adapter is set only while the activity reports being in the foreground.
				if (YumeMainActivity.isInForeground) {
					if (list != null) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>
							(getActivity(),	android.R.layout.simple_dropdown_item_1line, list);
						tagsMultiAutoComplete.setAdapter(adapter);
					}
				}
			}
		};
	
		getAllTagsTask.execute();
	}
	
	private void sendRequest() {
		
		// Creates a new request. The progress indicator stays up until onPostExecute or, when
		// sharing, until onActivityResult.
		AsyncTask<Integer, Void, String> sendRequestTask = new AsyncTask<Integer, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				
				((YumeMainActivity)getActivity()).showProgress();
			};
			
			@Override
			protected String doInBackground(Integer... v) {
				
				String output = null;
				
				try {
					JSONObject holder = new JSONObject();
				
					// The session token comes from the private session preferences, and an empty
					// string is sent if none is stored.
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE)
						.getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity)getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("name", name.getText().toString());
					holder.put("description", tagsMultiAutoComplete.getText().toString());
					holder.put("category", ((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
					// Each toggle is sent as 1 when selected and 0 otherwise.
					holder.put("netWork", myNet.isSelected() ? 1 : 0);
					holder.put("share", share.isSelected() ? 1 : 0);
					holder.put("buy", buy.isSelected() ? 1 : 0);
					holder.put("swap", change.isSelected() ? 1 : 0);
					
					String tags = tagsMultiAutoComplete.getText().toString();
					// A "tags" key is added only when at least one '#' word exists. For example,
					// "need #bike now" sends ["#bike"], while "need bike" sends no tags key.
					if (!tags.isEmpty()) {
						JSONArray tagsArray = obtainTags(tags);
						if (tagsArray != null && tagsArray.length() > 0) {
							holder.put("tags", tagsArray);
						}
					}
					
					// Latitude and longitude are sent together, and only when a last location is
					// available.
					if (((YumeMainActivity)getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLongitude());	
					}
					
					// The access token is kept out of the log
					JSONObject logged = new JSONObject(holder.toString());
					logged.remove("token");
					Log.i(TAG, logged.toString());
					
					// Any exception while building or posting the payload is caught below and
					// leaves output null, which onPostExecute treats as a failure.
					output = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.ADD_REQUEST_URL, holder);
					
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				
				return output;
			};
			
			@Override
			protected void onPostExecute(String output) {
				
				// The UI is updated only while the activity reports being in the foreground.
				if (YumeMainActivity.isInForeground) {
					if (output != null) {
						Log.d(TAG, output);
						try {
							JSONObject response = new JSONObject(output);
							// org.json's getString turns a numeric 200 into "200", so a number or
							// a string status both count as success.
							if (response.getString("statusCode").equals("200")) {
								// Hiding the OK button stops the same request from being submitted
								// twice.
								okButton.setVisibility(View.GONE);
								
								item = new YumeItem(name.getText().toString()
										, tagsMultiAutoComplete.getText().toString()
										, ((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId()
										, ((YumeMainActivity) getActivity()).getLoggedUser().getName()
										, ((YumeMainActivity) getActivity()).getLoggedUser().getImgUrl()
										, ((YumeMainActivity) getActivity()).getLoggedUser().getUserId()
										, myNet.isSelected() ? 1 : 0
										, change.isSelected() ? 1 : 0
										, share.isSelected() ? 1 : 0
										, 0
										, buy.isSelected() ? 1 : 0
										, null, null, null, null, -1);
								// The local copy takes the server's requestId and is then appended
								// to the logged user's request list, so a later update can match
								// it by id.
								item.setItemId(response.getInt("requestId"));
								((YumeMainActivity)getActivity()).getLoggedUser().getRequests().add(item);
								
								// When sharing, the progress indicator stays up and back
								// navigation waits for onActivityResult.
								if (shareFb.isSelected()) shareWithFacebook();
								else {
									Toast.makeText(getActivity(), R.string.request_send_ok, Toast.LENGTH_SHORT).show();
									((YumeMainActivity)getActivity()).hideProgress();
									((YumeMainActivity)getActivity()).onBackPressed();	
								}
								
							} else {
								// A non-200 status, a parse failure or null output hides the
								// progress and shows an error, leaving the form open so the user
								// can tap OK again.
								Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
								((YumeMainActivity)getActivity()).hideProgress();
							}
							
						} catch (JSONException e) {
							((YumeMainActivity)getActivity()).hideProgress();
							Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
							Log.d(null, e.getMessage());
						}
					} else {
						((YumeMainActivity)getActivity()).hideProgress();
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		sendRequestTask.execute();
	}
	
	/**
	 * Splits on spaces and keeps every token containing '#' anywhere in it. For example, "a#b #c
	 * d" gives ["a#b","#c"]. It never returns null, and with no such token the array is empty.
	 */
	private JSONArray obtainTags(String tags) {
		JSONArray tagsArray = new JSONArray();
		StringTokenizer tokens = new StringTokenizer(tags, " ");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.contains("#"))
				tagsArray.put(token);
		}
		
		return tagsArray;
	}
	
	/**
	 * Sends the edited request. The payload matches sendRequest's plus "requestId", and item must
	 * be non-null here.
	 */
	private void updateRequest() {
		
		AsyncTask<Integer, Void, String> updateRequestTask = new AsyncTask<Integer, Void, String>() {
		
			@Override
			protected void onPreExecute() {
				((YumeMainActivity) getActivity()).showProgress();
			};
			
			@Override
			protected String doInBackground(Integer... v) {
				
				String output = null;
				
				try {
					JSONObject holder = new JSONObject();
				
					holder.put("token", getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE)
						.getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity)getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("name", name.getText().toString());
					// requestId tells the server which request to change, taken from the item
					// passed in or created earlier.
					holder.put("requestId", item.getItemId());
					holder.put("description", tagsMultiAutoComplete.getText().toString());
					holder.put("category", ((YumeMainActivity) getActivity()).getCategories().get(categorySelected).getCategoryId());
					holder.put("netWork", myNet.isSelected() ? 1 : 0);
					holder.put("share", share.isSelected() ? 1 : 0);
					holder.put("buy", buy.isSelected() ? 1 : 0);
					holder.put("swap", change.isSelected() ? 1 : 0);
					
					if (((YumeMainActivity)getActivity()).obtainUserLastLocation() != null) {
						holder.put("latitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLongitude());	
					}
					
					String tags = tagsMultiAutoComplete.getText().toString();
					if (!tags.isEmpty()) {
						JSONArray tagsArray = obtainTags(tags);
						if (tagsArray != null && tagsArray.length() > 0) {
							holder.put("tags", tagsArray);
						}
					}
					
					output = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_REQUEST_URL, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				
				return output;
			};

			@Override
			protected void onPostExecute(String output) {
				
				if (YumeMainActivity.isInForeground) {
					// updated stays false for null output, a non-200 status or a JSON error, so
					// each of these ends in a single error toast.
					boolean updated = false;
					try {
						if (output != null) {
							JSONObject response = new JSONObject(output);
							if (response.getString("statusCode").equals("200")) {
								updated = true;
								Log.d(null, output);
								okButton.setVisibility(View.GONE);
								// Drops the stored entry whose id matches item, then appends the
								// current item, so the list holds the edited version.
								for (int i = 0; i < ((YumeMainActivity)getActivity()).getLoggedUser().getRequests().size(); i++) {
									if (((YumeMainActivity)getActivity()).getLoggedUser().getRequests().get(i).getItemId() == 
											item.getItemId()) {
										((YumeMainActivity)getActivity()).getLoggedUser().getRequests().remove(i);
									}
								}
								
								((YumeMainActivity)getActivity()).getLoggedUser().getRequests().add(item);
								// Unlike sendRequest, hideProgress below runs on this path too,
								// before the share activity returns.
								if (shareFb.isSelected()) shareWithFacebook();
								else {
									Toast.makeText(getActivity(), R.string.request_update_ok, Toast.LENGTH_SHORT).show();
									((YumeMainActivity)getActivity()).onBackPressed();
								}
							}
						}
					} catch (JSONException e) { Log.d(null, e.getMessage()); }
					// hideProgress after this check runs on every outcome of the update.
					if (!updated) {
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
					
					((YumeMainActivity)getActivity()).hideProgress();
				}
			}
		};
		
		updateRequestTask.execute();
	}
	
	/**
	 * Request code that ties the share activity's result back to onActivityResult.
	 */
	protected static final int FACEBOOK_SHARING_REQUEST_CODE = 1000;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any result code, including a cancel, is treated as completion. It shows the send-ok
		// toast, hides the progress and navigates back, even when the share followed an update.
		if (requestCode == FACEBOOK_SHARING_REQUEST_CODE) {
			Toast.makeText(getActivity(), R.string.request_send_ok, Toast.LENGTH_SHORT).show();
			((YumeMainActivity)getActivity()).hideProgress();
			((YumeMainActivity)getActivity()).onBackPressed();	
		}
	}
	
	/**
	 * Asks the package manager for activities that accept a text/plain ACTION_SEND intent. The
	 * first one from package "com.facebook.katana" is launched for a result. If none matches,
	 * nothing starts and onActivityResult is not called for this request code.
	 */
	protected void shareWithFacebook() {
	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	    shareIntent.setType("text/plain");

	    List <ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
	    for (final ResolveInfo app : activityList) {
	        if (app.activityInfo.packageName.equals("com.facebook.katana")) {
	            final ActivityInfo activity = app.activityInfo;
	            // The matched activity's package and class name make the intent explicit, so it
	            // opens that app directly instead of a chooser.
	            final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
	            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	            // setFlags replaces any flags already on the intent with these two.
	            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	            shareIntent.setComponent(name);
	            startActivityForResult(shareIntent, FACEBOOK_SHARING_REQUEST_CODE);
	            break;
	        }
	    }
	}
}
