/*
 * Shows one tab of request items in a pull-to-refresh list, where position 0 is the user's network
 * and any other position is the world. The starting items come from the fragment arguments in
 * onCreate, the views are bound in onCreateView, and onActivityCreated attaches the adapter, so
 * that order of lifecycle calls is required. A pull to refresh runs a background task that
 * downloads the lists and stores them on the hosting YumeMainActivity, then asks it to rebuild
 * categories and reapply filters. notifyListDataChanged later reads the filtered list back from
 * the activity into the adapter. Tapping a row opens an item detail fragment for that request.
 */
package com.pelrano.yume.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.core.YumeMainActivity;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SpecialMenuCallBack methods are implemented as no-ops, so menu actions, badges and UI update
 * requests leave this list unchanged.
 */
public class YumeRequestsListFragment extends YumeFragment implements SpecialMenuCallBack {

    /**
     * Used only as the log tag for this class.
     */
    public static final String TAG = "com.pelrano.yume.core.YumeRequestsListFragment";

    /**
     * Shown by the ListView when it has no adapter or an empty one; on the network tab for
     * unregistered users it also carries the coloured sign-up message.
     */
    private TextView emptyView;
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    /**
     * Snapshot taken once in onActivityCreated to choose between list and message; the refresh
     * listener queries the activity again instead of using it.
     */
    private boolean isRegistered;

    /**
     * The list the click listener indexes into; it is replaced together with the adapter contents
     * in notifyListDataChanged so row positions stay aligned.
     */
    private List<YumeItem> items;

    /**
     * Tab index from the arguments; 0 selects the network lists, anything else the world lists.
     */
    private int position;

    /**
     * Stays null on the network tab for unregistered users, which makes notifyListDataChanged do
     * nothing there.
     */
    private YumeRequestsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must have been set before the fragment is created, because getArguments() is
        // dereferenced directly.
        super.onCreate(savedInstanceState);

        // From the bundle, extract the requests to display...
        position = getArguments().getInt("position");
        items = getArguments().getParcelableArrayList("nets_items");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a YumeMainActivity; the cast throws otherwise.
        isRegistered = ((YumeMainActivity) getActivity()).isRegistered();

        //---- SET ADAPTER TO LISTVIEW ---------------------------------------------------
        if (position == 0) { // Si es la lista de la red...

            // The network list is only meaningful to registered users, so only they get an adapter
            // here.
            if (isRegistered) {

                adapter = new YumeRequestsListAdapter(getActivity(), items);
                listView.setAdapter(adapter);

            } else { // Mostramos un mensaje

                // With no adapter set the ListView would already defer to emptyView; hiding it
                // explicitly keeps only the message visible.
                listView.setVisibility(View.GONE);

                String str1 = getString(R.string.empty_requests_span_1);
                String str2 = getString(R.string.empty_requests_span_2);
                String str3 = getString(R.string.empty_requests_span_3);
                String str4 = getString(R.string.empty_requests_span_4);
                String str5 = getString(R.string.empty_requests_span_5);
                String str6 = getString(R.string.empty_requests_span_6);
                String str7 = getString(R.string.empty_requests_span_7);

                //Build spannable string
                Spannable result = new SpannableString(
                                new StringBuilder(str1)
                               .append(str2)
                               .append(str3)
                               .append(str4)
                               .append(str5)
                               .append(str6)
                               .append(str7)
                               .toString());

                // Start offset of the next piece in the joined text; for example, with str1 of
                // length 5 and str2 of length 3, str1 is coloured over 0 to 5, str2 over 5 to 8,
                // and currentPoint then becomes 8 for str3.
                int currentPoint = 0;

                // The pieces alternate colours: odd-numbered pieces in black and even-numbered
                // ones in the orange bar colour. The first span ends at str1.length() because
                // currentPoint is still 0.
                result.setSpan  (new ForegroundColorSpan(getResources().getColor(android.R.color.black))
                                , currentPoint
                                , str1.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str1.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar))
                                , currentPoint
                                , currentPoint + str2.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str2.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(android.R.color.black))
                                , currentPoint
                                , currentPoint + str3.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str3.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar))
                                , currentPoint
                                , currentPoint + str4.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str4.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(android.R.color.black))
                                , currentPoint
                                , currentPoint + str5.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str5.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar))
                                , currentPoint
                                , currentPoint + str6.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                currentPoint +=str6.length();

                result.setSpan  (new ForegroundColorSpan(getResources().getColor(android.R.color.black))
                                , currentPoint
                                , currentPoint + str7.length()
                                , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // SPANNABLE buffer type keeps the colour spans on the displayed text.
                emptyView.setText(result, TextView.BufferType.SPANNABLE);
            }

        } else { // Si es el mundo, desplegamos los datos normalmente...

            // The world tab shows its items whether or not the user is registered.
            adapter = new YumeRequestsListAdapter(getActivity(), items);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.requests_list, null);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Registration is checked again at refresh time, so a user who registered after
                // the view was built hits the registered endpoint.
                if (((YumeMainActivity) getActivity()).isRegistered()) {

                    loadRequests();

                } else {

                    loadRequestsNoRegistered();
                }
            }
        });

        // The four colours cycle in the refresh spinner.
        swipeLayout.setColorSchemeResources(android.R.color.darker_gray,
                R.color.yume_background, android.R.color.darker_gray,
                R.color.yume_background);

        listView = (ListView) view.findViewById(R.id.requests_listview);

        emptyView = (TextView) view.findViewById(R.id.emptyView);

        // Links the empty view so the ListView toggles between itself and emptyView as the adapter
        // contents change.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // This position parameter shadows the field of the same name and is the tapped row
            // index, not the tab index.
            @Override
            public void onItemClick(AdapterView<?> adapter, View v,
                                    int position, long id) {

                Fragment frag;

                frag = new YumeItemFragmentV3();

                Bundle args = new Bundle();
                // Marks the opened item as a request for the detail fragment.
                args.putBoolean("isRequest", true);
                // Uses the items field, which matches the adapter contents because both are set
                // from the same list.
                args.putParcelable("item", items.get(position));
                frag.setArguments(args);
                Log.i(TAG, "PASADO REQUEST ITEM ID: " + items.get(position).getItemId());

                ((YumeMainActivity) getActivity()).setRandomItemFlag(false);
                ((YumeMainActivity) getActivity()).addFragment(frag, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
            }
        });

        return view;
    }

    @Override
    public void subMenuEvent(int actionid) {
    }

    @Override
    public void showNotificationBadge(String pushType) {
    }

    @Override
    public void updateUI() {
    }


    /**
     * Pulls the current filtered list for this tab from the host activity into the adapter; it
     * needs the fragment to be attached, since getActivity() is dereferenced.
     */
    public void notifyListDataChanged() {
        if (adapter != null) {

            items = position == 0 ?
                    ((YumeMainActivity) getActivity()).getMyNetRequestsFiltered() :
                    ((YumeMainActivity) getActivity()).getMyWorldRequestsFiltered();

            adapter.setItems(items);
        }
    }

    /**
     * Fetches network and world lists for a logged-in user. The work runs in the background, and
     * the parsing and storing happen in onPostExecute on the UI thread.
     */
    private void loadRequests() {

        AsyncTask<Void, Void, String> loadRequestsTask = new AsyncTask<Void, Void, String>() {

            // Holds the server status from the background step; it is only read within
            // doInBackground.
            private int statusCode;

            @Override
            protected String doInBackground(Void... params) {

                // The screen may be left before or while this runs: its activity is read once
                YumeMainActivity activity = (YumeMainActivity) getActivity();
                // Returning null makes onPostExecute skip parsing and only stop the refresh
                // spinner.
                if (activity == null) {
                    return null;
                }
                try {
                    // Builds a GET query from the user id, device installation id, stored session
                    // token and, when known, the last location.
                    String url = Utils.SERVER_URL + Urls.GET_REQUEST_URL;

                    url += "?";

                    //---- ID DEL USUARIO ------------------
                    url += "userId=" + activity.getLoggedUser().getUserId();

                    //---- INSTALLATION ------------------
                    url += '&' + "installation=" + Utils.getDeviceId(activity);

                    //---- TOKEN
                    SharedPreferences sp = activity.getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
                    String token = sp.getString("access_token", "");
                    url += '&' + "token=" + token;

                    //---- LATITUDE AND LONGITUD -------------------------------------
                    Location loc = activity.obtainUserLastLocation();

                    // Without a known location the coordinates are left out and the request
                    // carries only the identity parameters.
                    if (loc != null) {
                        url += '&' + "latitude=" + loc.getLatitude();
                        url += '&' + "longitude=" + loc.getLongitude();
                    }

                    // A null output is treated the same as a failed request: the method falls
                    // through to return null.
                    String output = RestfulClient.getFromUrl(url);

                    if (output != null) {
                        Log.d(TAG, output);

                        JSONObject json = new JSONObject(output);
                        statusCode = json.getInt("statusCode");

                        // Only an OK status passes the response on, re-serialised as a string that
                        // onPostExecute parses again.
                        if (statusCode == ServerResponse.RESPONSE_OK) {
                            return json.toString();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is logged and the task returns null.
                    Log.e(TAG, e.getLocalizedMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                // Skips all updates if the fragment has been detached while the request ran.
                if (result != null && getActivity() != null) {
                    try {

                        JSONObject json = new JSONObject(result);

                        //------ SAVE MY NET REQUESTS --------------------------------------------------------------------------------------------------------------
                        JSONArray jsonArray = json.getJSONArray("myNetwork");
                        // Each array element is turned back into JSON text and mapped by Gson onto
                        // YumeItem. The filtered and proximity setters each get their own
                        // ArrayList copy, so the two lists are separate objects.
                        List<YumeItem> myNetItems = new ArrayList<YumeItem>();
                        Gson gson = new Gson();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            myNetItems.add(gson.fromJson(jsonArray.get(i)
                                    .toString(), YumeItem.class));
                        }

                        ((YumeMainActivity) getActivity()).setMyNetRequestsFiltered(new ArrayList<YumeItem>(myNetItems));
                        ((YumeMainActivity) getActivity()).setMyNetRequestsProximity(new ArrayList<YumeItem>(myNetItems));

                        Log.d(null, "mi red guardado");

                        //------ SAVE MY NET REQUESTS RECENTS  --------------------------------------------------------------------------------------------------------------
                        jsonArray = json.getJSONArray("myNetworkRecent");
                        myNetItems = new ArrayList<YumeItem>();
                        gson = new Gson();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            myNetItems.add(gson.fromJson(jsonArray.get(i)
                                    .toString(), YumeItem.class));
                        }

                        ((YumeMainActivity) getActivity()).setMyNetRequestsRecent(new ArrayList<>(myNetItems));

                        Log.d(null, "mi red guardado");

                        //------ SAVE MY WORLD REQUESTS --------------------------------------------------------------------------------------------------------------
                        jsonArray = json.getJSONArray("world");
                        gson = new Gson();
                        ArrayList<YumeItem> worldItems = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            worldItems.add(gson.fromJson(jsonArray.get(i)
                                    .toString(), YumeItem.class));
                        }

                        ((YumeMainActivity) getActivity()).setMyWorldRequestsFiltered(new ArrayList<>(worldItems));
                        ((YumeMainActivity) getActivity()).setMyWorldRequestsProximity(new ArrayList<>(worldItems));

                        //------ SAVE MY WORLD REQUESTS RECENTS --------------------------------------------------------------------------------------------------------------
                        jsonArray = json.getJSONArray("worldRecent");
                        gson = new Gson();
                        worldItems = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            worldItems.add(gson.fromJson(jsonArray.get(i)
                                    .toString(), YumeItem.class));
                        }

                        ((YumeMainActivity) getActivity()).setMyWorldRequestsRecent(worldItems);


                        ((YumeMainActivity) getActivity()).setCategoriesAdapterToRequests();
                        ((YumeMainActivity) getActivity()).doApplyFilters();

                    } catch (JSONException e) {
                        // On a parse error the remaining lists and the filter refresh are skipped.
                        Log.d(null, e.getMessage());
                    }
                }

                // Reached on success and on failure, so the spinner always stops once the task
                // finishes.
                swipeLayout.setRefreshing(false);
            }
        };
        loadRequestsTask.execute();
    }

    /**
     * Fetches only the world lists for a user without an account, so no user id or token is sent.
     * A progress indicator is shown for the duration.
     */
    private void loadRequestsNoRegistered() {

        AsyncTask<Void, Void, Void> loadRequestsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // The progress call is skipped when the fragment is no longer attached.
                if (getActivity() != null) {
                    ((YumeMainActivity)getActivity()).showProgress();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The screen may be left before or while this runs: its activity is read once
                YumeMainActivity activity = (YumeMainActivity) getActivity();
                // With no activity nothing is fetched, and onPostExecute finds no activity either.
                if (activity == null) {
                    return null;
                }
                try {
                    String url = Utils.SERVER_URL + Urls.GET_REQUEST_NO_REGISTERED;

                    Location loc = activity.obtainUserLastLocation();

                    // ADD USER BASE LOCATION
                    if (loc != null) {

                        // The query separator is added only with a location, so without one the
                        // bare endpoint URL is requested.
                        url += "?";

                        url += "latitude=" + loc.getLatitude();
                        url += '&' + "longitude=" + loc.getLongitude();
                    }

                    String output = RestfulClient.getFromUrl(url);

                    if (output != null) {
                        Log.d(TAG, output);

                        JSONObject json = new JSONObject(output);

                        int statusCode = json.getInt("statusCode");

                        // Any status other than OK leaves the stored world lists unchanged, but
                        // onPostExecute still reapplies filters to them.
                        if (statusCode == ServerResponse.RESPONSE_OK) {

                            Gson gson = new Gson();
                            JSONArray jsonArray;
                            ArrayList<YumeItem> worldItems;

                            //**********************************************
                            // RECIEVE WORLD REQUEST
                            //**********************************************
                            jsonArray = json.getJSONArray("world");
                            gson = new Gson();
                            worldItems = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                worldItems.add(gson.fromJson(jsonArray.get(i)
                                        .toString(), YumeItem.class));
                            }

                            // Unlike loadRequests, the lists are stored on the activity inside
                            // doInBackground, so they are in place before onPostExecute runs.
                            activity.setMyWorldRequestsFiltered(new ArrayList<>(worldItems));
                            activity.setMyWorldRequestsProximity(new ArrayList<>(worldItems));

                            //**********************************************
                            // RECIEVE WORLD REQUEST RECENT
                            //**********************************************
                            jsonArray = json.getJSONArray("worldRecent");
                            gson = new Gson();
                            worldItems = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                worldItems.add(gson.fromJson(jsonArray.get(i)
                                        .toString(), YumeItem.class));
                            }

                            // The recent list is also passed as its own copy.
                            activity.setMyWorldRequestsRecent(new ArrayList<>(worldItems));
                        }
                    }
                } catch (JSONException e) {
                    // A parse error stops storing, but any lists set before it remain.
                    Log.e(TAG, e.getLocalizedMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // All completion work, including hiding progress and stopping the spinner, happens
                // only while the fragment is attached and the activity is not finishing.
                if (getActivity() != null &&
                        !getActivity().isFinishing() &&
                        isAdded()) {

                    ((YumeMainActivity)getActivity()).hideProgress();

                    ((YumeMainActivity) getActivity()).setCategoriesAdapterToRequests();
                    ((YumeMainActivity) getActivity()).doApplyFilters();

                    // Stops the pull-to-refresh spinner once the categories and filters have been
                    // rebuilt.
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        loadRequestsTask.execute();
    }

}
