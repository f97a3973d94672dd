/*
 * Shows one of a user's lists (their own items, their requests or their bookmarks) in a ListView
 * and lets a registered user open, edit or remove entries. The list type is read from the
 * arguments in onCreate. onActivityCreated finds the user and attaches a YumeProfileListAdapter,
 * whose remove and update callbacks come back to this fragment. Removing an item goes through one
 * or two dialogs that set itemRemovalStatus, and then an AsyncTask posts the item id and status to
 * the server. The in-memory list is patched only when the reply's statusCode is "200". Requests
 * are removed at once, with no dialog.
 */
package com.pelrano.yume.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrano.yume.R;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.items.YumeItemFragmentV3;
import com.pelrano.yume.items.YumeOfferFormFragment;
import com.pelrano.yume.items.YumeRequestFormFragment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;
import com.pelrano.yume.utils.Urls;

import org.json.JSONException;
import org.json.JSONObject;

public class YumeProfileListFragment extends YumeFragment implements SpecialMenuCallBack, YumeProfileListAdapter.OnProfileListListener{

	public static final String TAG = "com.pelrano.yume.core.YumeProfileListFragment";
	public static final int BOOKMARKS_LIST_TYPE = -1;
	/**
	 * List type, compared against YumeProfileListAdapter.ITEM_LIST and REQUEST_LIST; it is not a
	 * row index.
	 */
	private int position;
	private boolean bookmarks;
	private TextView emptyView;
	private ListView listView;
	private YumeUser user;
	private boolean isRegistered;
	/**
	 * Set by onListItemRemoveClick and the removal dialog, then read again by removeItem both when
	 * the request is built and when the answer arrives, so these two values must stay unchanged
	 * until the task finishes.
	 */
	private int itemIdToRemove;
	private int itemRemovalStatus;
	
	/**
	 * The user is optional: without it, onActivityCreated falls back to the logged-in user.
	 * create() never sets "bookmarks", so a fragment made here shows items or requests.
	 */
	public static YumeProfileListFragment create(int position, YumeUser user){
		YumeProfileListFragment fragment = new YumeProfileListFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		if(user!=null){
			args.putParcelable("user", user);
		}
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
		// A missing "bookmarks" argument resets the flag to false, so setBookmarks only lasts if
		// it is called after onCreate.
		if(getArguments().containsKey("bookmarks")){
			bookmarks = getArguments().getBoolean("bookmarks");
		} else {
			bookmarks = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_list, null);
		listView = (ListView)view.findViewById(R.id.profile_listview);
		emptyView = (TextView)view.findViewById(R.id.emptyView);
		// Bookmarks lists also take the no_requests text here, because they are not ITEM_LIST;
		// onActivityCreated replaces it for unregistered users.
		if(position == YumeProfileListAdapter.ITEM_LIST){
			emptyView.setText(R.string.no_items);
			listView.setEmptyView(emptyView);
		} else {
			emptyView.setText(R.string.no_requests);
			listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps do nothing for unregistered users. The listener's position parameter hides
				// the field, so the list type is read through
				// YumeProfileListFragment.this.position.
				if(isRegistered){
					YumeItemFragmentV3 fragment = new YumeItemFragmentV3();
					Bundle args = new Bundle();
					// The row index must be looked up in the same list the adapter was built from:
					// requests, bookmarks or items.
					if(YumeProfileListFragment.this.position==YumeProfileListAdapter.REQUEST_LIST){
						args.putBoolean("isRequest", true);
						args.putParcelable("item", user.getRequests().get(position));	
					} else {
						args.putBoolean("isRequest", false);
						args.putParcelable("item", bookmarks?user.getBookmarks().get(position):user.getItems().get(position));
					}
					fragment.setArguments(args);
					
					((YumeMainActivity)getActivity()).setRandomItemFlag(false);
					((YumeMainActivity)getActivity()).addFragment(fragment, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A user passed in the arguments wins over the logged-in one. If neither exists, an empty
		// YumeUser is used so the list getters below have an object to call.
		if(getArguments().containsKey("user")){
			user = getArguments().getParcelable("user");
		} else {
			user = ((YumeMainActivity)getActivity()).getLoggedUser();
			if(user==null){
				user = new YumeUser();
			}
		}
		// Cached once here; the click and remove handlers read this cached value.
		isRegistered = ((YumeMainActivity)getActivity()).isRegistered();
		if(bookmarks){
			if(isRegistered){
				listView.setAdapter(new YumeProfileListAdapter(getActivity(), this, YumeProfileListAdapter.BOOKMARKS_LIST, user.getBookmarks()));
			} else {
				// No adapter is set, so the ListView keeps its empty view showing with the
				// explanatory text.
				listView.setVisibility(View.GONE);
				emptyView.setText(R.string.empty_bookmarks);
			}
			((YumeMainActivity)getActivity()).customizeActionBar(R.string.main_menu_favs, 0);
		} else {
			if(isRegistered){
				listView.setAdapter(new YumeProfileListAdapter(getActivity(), this, position, position==YumeProfileListAdapter.ITEM_LIST?user.getItems():user.getRequests()));
			} else {
				listView.setVisibility(View.GONE);
				emptyView.setText(position==YumeProfileListAdapter.ITEM_LIST?R.string.empty_profile_items:R.string.empty_profile_requests);
			}
		}
		
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}
	
	@Override
	public void updateUI() {
		
		
	}

	@Override
	public void showNotificationBadge(String pushType) {
		
		
	}

	@Override
	public void subMenuEvent(int actionid) {
		
	}

	private void removeItem(){
		// The screen may be gone when the answer comes: its activity is kept for the messages
		final Activity activity = getActivity();
		// Any exception while building or sending the request leaves json null, and onPostExecute
		// turns that into the deleting_problem toast.
		AsyncTask<Void, Void, String> removeItemTask = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String json = null;
				try {	
					JSONObject holder = new JSONObject();
					// The session token comes from the "com.pelrano.SESSION" preferences; the
					// default is used when no token is stored.
					SharedPreferences prefs = getActivity().getSharedPreferences("com.pelrano.SESSION", Activity.MODE_PRIVATE);
					holder.put("token", prefs.getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity)getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					holder.put("itemId", itemIdToRemove);
					holder.put("status", itemRemovalStatus);
					// Latitude and longitude are sent only when the activity has a last known
					// location.
					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null){
						holder.put("latitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLongitude());	
					}
					
					json = RestfulClient.postToUrl( Utils.SERVER_URL + Urls.DELETE_ITEM_URL, holder);
					
  				} catch(Exception ex){
  					Log.e( TAG, "Error en la peticion al servidor con el id de FB", ex);
  				}
				return json;
			}
			
			protected void onPostExecute(String result) {
				if(result!=null){
					JSONObject jObject;
					String status = "200";
					try {
						Log.d(TAG,result);
						jObject = new JSONObject(result);
						// A reply without "statusCode" throws JSONException and shows the same
						// toast as a failed request.
						status = jObject.getString("statusCode");
						// Any other status code leaves the local list untouched and shows nothing.
						if(status.equals("200")){
							for (int i = 0; i < user.getItems().size(); i++) {
								if(user.getItems().get(i).getItemId()==itemIdToRemove){
									// A deleted item leaves the list. A sold or changed item
									// stays, marked with the current time in milliseconds as a
									// string and the chosen status.
									if(itemRemovalStatus==YumeItem.ITEM_DELETED){
										user.getItems().remove(i);
									} else {
										user.getItems().get(i).setRemovalDate(System.currentTimeMillis()+"");
										user.getItems().get(i).setRemovalStatus(itemRemovalStatus);
									}
									// Only the first entry with a matching id is changed.
									break;
								}
							}
							
							((YumeProfileListAdapter)listView.getAdapter()).setData(user.getItems());
						}
					} catch ( JSONException e) {
						Toast.makeText(activity, R.string.deleting_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(activity, R.string.deleting_problem, Toast.LENGTH_SHORT).show();
				}
			};
		};
		removeItemTask.execute();
	}
	
private void removeRequest(int itemId){
		// The screen may be gone when the answer comes: its activity is kept for the messages
		final Activity activity = getActivity();
		// The request id is copied from params into itemToRemove, so onPostExecute matches against
		// the id this task sent rather than a shared field.
		AsyncTask<Integer, Void, String> removeRequestTask = new AsyncTask<Integer, Void, String>() {
			private int itemToRemove;
			protected String doInBackground(Integer... params) {
				String json = null;
				try {
					itemToRemove = params[0];
					JSONObject holder = new JSONObject();
					SharedPreferences prefs = getActivity().getSharedPreferences("com.pelrano.SESSION", Activity.MODE_PRIVATE);
					holder.put("token", prefs.getString("access_token", ""));
					holder.put("userId", ((YumeMainActivity)getActivity()).getLoggedUser().getUserId());
					holder.put("installation", Utils.getDeviceId(getActivity()));
					// The request id goes to the server as a string, unlike itemId in removeItem.
					holder.put("requestId", params[0]+"");
					if(((YumeMainActivity)getActivity()).obtainUserLastLocation()!=null){
						holder.put("latitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLatitude());
						holder.put("longitude", ((YumeMainActivity)getActivity()).obtainUserLastLocation().getLongitude());	
					}
					
					json = RestfulClient.postToUrl( Utils.SERVER_URL + Urls.DELETE_REQUEST_URL, holder);
					
  				} catch(Exception ex){
  					Log.e( TAG, "Error en la peticion al servidor con el id de FB", ex);
  				}
				return json;
			}
			
			protected void onPostExecute(String result) {
				if(result!=null){
					JSONObject jObject;
					String status = "200";
					try {
						jObject = new JSONObject(result);
						status = jObject.getString("statusCode");
						if(status.equals("200")){
							// Requests are matched by item id, and the adapter is then given the
							// updated requests list.
							for (int i = 0; i < user.getRequests().size(); i++) {
								if(user.getRequests().get(i).getItemId()==itemToRemove){
									user.getRequests().remove(i);
								}
							}
							((YumeProfileListAdapter)listView.getAdapter()).setData(user.getRequests());
						}
					} catch ( JSONException e) {
						Toast.makeText(activity, R.string.deleting_problem, Toast.LENGTH_SHORT).show();
						Log.d(null, e.getMessage());
					}
				} else {
					Toast.makeText(activity, R.string.deleting_problem, Toast.LENGTH_SHORT).show();
				}
			};
		};
		removeRequestTask.execute(itemId);
	}
	
	@Override
	public void onListItemRemoveClick(int position) {
		if(isRegistered){
			// Only the id is stored here; the dialog decides the status and then starts the
			// removal.
			itemIdToRemove = user.getItems().get(position).getItemId();
			showItemRemovalDialog();
		}
	}
	
	private void showItemRemovalDialog(){
		final YumeAuthenticationActivity.YumeDialogFragment dialogFragment = new YumeAuthenticationActivity.YumeDialogFragment();
		// Any earlier dialog still registered under "remove_dialog" is removed first, so only one
		// removal dialog is attached under that tag.
		final Fragment f = getChildFragmentManager().findFragmentByTag("remove_dialog");
    	if(f!=null){
    		getChildFragmentManager().beginTransaction().remove(f).commit();
    	}
    	Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.item_removal_dialog);
		// Reset every time the dialog opens, so if the user never changes the selection, ITEM_SOLD
		// is sent.
		itemRemovalStatus = YumeItem.ITEM_SOLD;
		RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.item_removal_dialog_options);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.item_removal_dialog_option_sold:
					itemRemovalStatus = YumeItem.ITEM_SOLD;
					break;
					
				case R.id.item_removal_dialog_option_changed:
					itemRemovalStatus = YumeItem.ITEM_CHANGED;
					break;
					
				case R.id.item_removal_dialog_option_removed:
					itemRemovalStatus = YumeItem.ITEM_DELETED;
					break;

				// Unknown ids leave the current status as it was.
				default:
					break;
				}
			}
		});
		Button okButton = (Button) dialog.findViewById(R.id.item_removal_dialog_btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
				// Deleting starts the request at once. Sold or changed first shows the info
				// dialog, whose OK button then calls removeItem.
				if(itemRemovalStatus==YumeItem.ITEM_DELETED){
					removeItem();
				} else {
					showItemRemovalInfoDialog();
				}
				
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.item_removal_dialog_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
				
			}
		});
		// The Dialog is built by hand and shown through YumeDialogFragment so that it is managed
		// by the child fragment manager.
		dialogFragment.setDialog(dialog);
		dialogFragment.show(getChildFragmentManager(), "remove_dialog");
	}
	
	/**
	 * Shares the "remove_dialog" tag with the first dialog. It has only an OK button, so
	 * cancelling it leaves the item untouched.
	 */
	private void showItemRemovalInfoDialog(){
		final YumeAuthenticationActivity.YumeDialogFragment dialogFragment = new YumeAuthenticationActivity.YumeDialogFragment();
		final Fragment f = getChildFragmentManager().findFragmentByTag("remove_dialog");
    	if(f!=null){
    		getChildFragmentManager().beginTransaction().remove(f).commit();
    	}
    	Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.item_removal_info_dialog);
		Button okButton = (Button) dialog.findViewById(R.id.item_removal_dialog_info_btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
				removeItem();
				
			}
		});
		dialogFragment.setDialog(dialog);
		dialogFragment.show(getChildFragmentManager(), "remove_dialog");
	}

	@Override
	public void onListItemUpdateClick(int position){
		if(isRegistered){
			// The item goes to the offer form with EDITING set to true, so the form opens on the
			// existing item.
			Fragment fragment = new YumeOfferFormFragment();
			Bundle args = new Bundle();
			args.putParcelable("item", user.getItems().get(position));
			args.putBoolean("EDITING", true);
			fragment.setArguments(args);
			((YumeMainActivity)getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeRequestFormFragment", true, true);	
		}
		
	}

	@Override
	public void onListRequestRemoveClick(int position) {
		// Requests are sent for removal immediately, with no confirmation dialog.
		if(isRegistered){
			final int itemId = user.getRequests().get(position).getItemId();
			removeRequest(itemId);
		}

	}

	@Override
	public void onListRequestUpdateClick(int position) {
		if(isRegistered){
			Fragment fragment = new YumeRequestFormFragment();
			Bundle args = new Bundle();
			args.putParcelable("item", user.getRequests().get(position));
			fragment.setArguments(args);
			((YumeMainActivity)getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeRequestFormFragment", true, true);
		}
		
	}

	public boolean isBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(boolean bookmarks) {
		this.bookmarks = bookmarks;
	}

}
