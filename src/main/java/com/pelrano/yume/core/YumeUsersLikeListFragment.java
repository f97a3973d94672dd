/*
 * Shows the users who liked one item. The item id comes from the fragment arguments, and
 * onCreateView builds the list and starts a background request. The reply is parsed into YumeUser
 * objects that back the list adapter. Tapping a row opens a YumeProfileFragment for that user
 * through the hosting YumeMainActivity. The users field is shared between the load callback, which
 * replaces it, and the click handler, which reads it by position.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeUsersLikeListFragment extends Fragment {
    private ListView listView;
    /**
     * Read once in onCreate from the "item_id" argument. getInt returns 0 when the key is absent,
     * so a missing key requests likes for item 0.
     */
    private int itemId;
    /**
     * Replaced as a whole on each successful load, and null until one succeeds.
     */
    private List<YumeUser> users;
    private YumeUserLikesListAdapter usersAdapter;
    public static final String TAG = "com.pelrano.yume.core.YumeUsersLikesListFragment";
    private TextView emptyView;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getArguments().getInt("item_id");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.friends_list, null);
        listView = (ListView) view.findViewById(R.id.friends_listview);
        emptyView = (TextView)view.findViewById(R.id.emptyView);
        // While no adapter is attached, or the adapter has no rows, the ListView shows emptyView
        // instead of the list.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                
                YumeMainActivity activity = (YumeMainActivity) getActivity();
                if (activity != null) {
                    Fragment fragment = new YumeProfileFragment();
                    Bundle arguments = new Bundle();
                    // Position indexes users directly, which holds because the adapter set in
                    // onPostExecute is built from this same list.
                    arguments.putInt("userId", users.get(position).getUserId());
                    fragment.setArguments(arguments);
                    activity.addFragment(fragment,
                        "com.pelrano.yume.core.YumeProfileFragment", true, true);
                }
            }
            
        });
        ((YumeMainActivity) getActivity()).customizeActionBar(R.string.likes, Utils.ITEM_LIKES_FRAGMENT_ID);
        // Loading runs on every view creation, so a view rebuilt when returning from the back
        // stack fetches the likes again.
        startLoading();
        return view;
    }

   

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void startLoading() {
        AsyncTask<Void, Void, String> loadLikesTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    // The query always carries itemId. Registered users also append userId,
                    // installation and token, with the token read from the SESSION preferences and
                    // defaulting to an empty string. For item 42 and an unregistered user, the
                    // result is the base URL plus "?itemId=42".
                    String url = Utils.SERVER_URL + Urls.GET_ITEM_LIKES_URL;
                    url += "?";
                    url += "itemId=" + itemId;
                    if (((YumeMainActivity)getActivity()).isRegistered()){
                        url += "&";
                        url += "userId=" + ((YumeMainActivity)getActivity()).getLoggedUser().getUserId();
                        url += "&";
                        url += "installation=" + Utils.getDeviceId(getActivity());
                        url += "&";
                        url += "token=" + getActivity().getSharedPreferences(
                                "com.pelrano.SESSION", Context.MODE_PRIVATE)
                                .getString("access_token", "");
                    }
                    response = RestfulClient.getFromUrl(url);
                } catch (Exception e) {
                    // Any failure leaves response null, which onPostExecute reports through the
                    // error toast.
                    Log.e(TAG, "Error en la peticion al servidor", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // The task can finish after the user has left the screen. Touching views or the
                // activity then would act on a detached fragment, so the result is dropped.
                if (getActivity() == null || getActivity().isFinishing()
                    || !isAdded()) {
			        return;
		        }
                boolean loaded = false;
                if (result != null) {
                    try {
                        JSONObject jResp = new JSONObject(result);
                        // statusCode is compared as text, and getString also turns a numeric 200
                        // into "200". Any other status leaves loaded false.
                        if (jResp.getString("statusCode").equals("200")) {
                            users = new ArrayList<YumeUser>();
                            JSONArray jArray = jResp.getJSONArray("likes");
                            Gson gson = new Gson();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                // Each element is turned back into JSON text and mapped by Gson
                                // onto YumeUser fields. An empty likes array gives an empty list,
                                // which still counts as loaded and shows emptyView.
                                YumeUser user = gson.fromJson(jObject
                                        .toString(), YumeUser.class);
                                users.add(user);
                            }
                            usersAdapter = new YumeUserLikesListAdapter(getActivity(), users);
                            listView.setAdapter(usersAdapter);
                            loaded = true;
                        }
                    } catch (JSONException ex) {
                        Log.d(null, ex.getMessage());
                    }
                }
                // the empty list would read as an offer nobody likes
                if (!loaded) {
                    Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
                }
            }
        };
        loadLikesTask.execute();
    }
}
