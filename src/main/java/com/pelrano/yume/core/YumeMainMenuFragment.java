/*
 * Shows one page of a pager as a list of item rows: page 0 holds the user's network and any other
 * page holds the world, both taken as filtered nets from the hosting YumeMainActivity.
 * Pull-to-refresh, reloadItems and reaching the list's end all call getItems, which builds a query
 * with the current offsets and fetches it off the UI thread. doParseNets then runs parseNets on
 * the UI thread, which either replaces the activity's lists (offset 0) or appends deduplicated
 * items and advances the offsets. After that, the activity reapplies its filters and every
 * progress, refresh and scroll flag is cleared.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.items.YumeItemFragmentV3;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNet;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.YumeFragment;
import com.pelrano.yume.utils.specialmenu.SpecialMenuCallBack;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scroll listener drives endless loading; the SpecialMenuCallBack methods are implemented as
 * empty bodies.
 */
public class YumeMainMenuFragment extends YumeFragment implements SpecialMenuCallBack, AbsListView.OnScrollListener {

    public static final String TAG = "com.pelrano.yume.core.YumeMainMenuFragment";

    private ListView mListView;
    private YumeNet net;
    private YumeMainGridAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences mPrefs;
    /**
     * Items per row shown by the adapter, read from and saved to preferences under a key that
     * depends on pagerPosition; only 2 and 3 are produced by onZoomRegistered.
     */
    private int currentItemNumber;
    /**
     * Index from the create arguments; 0 selects the user's network, any other value the world.
     */
    private int pagerPosition;
    /**
     * Opens the tapped item in a new item screen; each row's three cells share the row index as
     * their tag, and the view id picks the column.
     */
    private View.OnClickListener gridListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clicks do nothing for an unregistered user, using the flag captured in
            // onActivityCreated.
            if(isRegistered){
                final int numItems = adapter.getItemsPerRow();
                int pos = 0;
                int position = (Integer)v.getTag();
                switch(v.getId()){
                    case R.id.row_group1:
                        // The item index is row times items per row plus the column, e.g. with 3
                        // per row a tap on row_group2 in row 4 gives 4*3+1 = 13.
                        pos = position * numItems;
                        break;
                    case R.id.row_group2:
                        pos = (position * numItems) + 1;
                        break;
                    case R.id.row_group3:
                        pos = (position * numItems) + 2;
                        break;
                }

                YumeItemFragmentV3 fr = new YumeItemFragmentV3();
                Bundle bundle = new Bundle();
                // Reads from the net held at the time of the tap, which notifyGridDataChanged
                // keeps in step with the adapter.
                bundle.putParcelable("item", net.getItems().get(pos));
                fr.setArguments(bundle);
                ((YumeMainActivity)getActivity()).setRandomItemFlag(false);
                ((YumeMainActivity)getActivity()).addFragment(fr, "com.pelrano.yume.items.YumeItemFragmentV3", true, true);
            }
        }
    };

    /**
     * Both offsets start at one page, so a first endless-scroll load asks for the page after the
     * first and appends; pull-to-refresh and reloadItems set them to 0, which makes parseNets
     * replace the lists instead.
     */
    private int offsetWorld = Utils.SCROLL_PAGE_LIMIT;
    private int offsetNetwork = Utils.SCROLL_PAGE_LIMIT;
    /**
     * True while a load started by reaching the list's end is in flight; it blocks pull-to-refresh
     * and further end-of-list loads until the load finishes or fails.
     */
    private boolean isEndlessScrolling = false;
    /**
     * True while a pull-to-refresh load is in flight; it keeps onScrollStateChanged from starting
     * a second load at the same time.
     */
    private boolean isRefreshing = false;

    /**
     * Builds the page fragment, passing the pager index in its arguments for onActivityCreated to
     * read.
     */
    public static YumeMainMenuFragment create(int position) {
        YumeMainMenuFragment fragment = new YumeMainMenuFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Captured once in onActivityCreated; getItems and parseNets instead ask the activity each
     * time they run.
     */
    private boolean isRegistered = false;

    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu, null);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Refresh is refused, with the spinner stopped at once, on the network page for an
        // unregistered user and while an end-of-list load is running.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(pagerPosition == 0 && !isRegistered){
                    swipeLayout.setRefreshing(false);
                } else if(!isEndlessScrolling){
                    isRefreshing = true;
                    // Zeroed offsets make the next parseNets replace every list with the fresh
                    // first page rather than append to it.
                    offsetWorld = 0;
                    offsetNetwork = 0;
                    ((YumeMainActivity)getActivity()).setRandomItemFlag(true);
                    // False keeps the activity-wide progress hidden, as the swipe spinner already
                    // shows the load.
                    getItems(false);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
        swipeLayout.setColorSchemeResources(android.R.color.darker_gray, R.color.yume_background, android.R.color.darker_gray, R.color.yume_background);

        mListView = (ListView) view.findViewById(R.id.gridView1);
        emptyView = (TextView)view.findViewById(R.id.emptyView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before anything else here, since the network page's whole setup branches on it.
        isRegistered = ((YumeMainActivity) getActivity()).isRegistered();
        mPrefs = getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
        if((getArguments() != null) && (getArguments().containsKey("position"))) {
            pagerPosition = getArguments().getInt("position");
        } else pagerPosition = 0;

        if(pagerPosition == 0) {
            // Each page keeps its own column count, defaulting to 2 when none was saved.
            currentItemNumber = mPrefs.getInt("myNumberOfItems", 2);
            net = ((YumeMainActivity) getActivity()).getMyNetworkFiltered();
            if(isRegistered){
                // The world page passes true as the adapter's last argument and the network page
                // false.
                adapter = new YumeMainGridAdapter(getActivity(), net, currentItemNumber, gridListener, false);
                mListView.setOnScrollListener(this);
                mListView.setAdapter(adapter);
                if(net.getItems().isEmpty()){
                    String span1 = getString(R.string.empty_home_span_1);
                    String span2 = getString(R.string.empty_home_span_2);
                    String span3 = getString(R.string.empty_home_span_3);
                    String span4 = getString(R.string.empty_home_span_4);
                    String span5 = getString(R.string.empty_home_span_5);
                    // The five strings are joined and then colored in turn, alternating black and
                    // orange; offset holds where the current piece starts, so with lengths 3 and 4
                    // the second piece covers characters 3 to 7.
                    Spannable spannable = new SpannableString(span1 + span2 + span3 + span4 + span5);
                    int offset = 0;
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    offset += span1.length();
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar)), offset, offset + span2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    offset += span2.length();
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    offset += span3.length();
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar)), offset, offset + span4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    offset += span4.length();
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span5.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    emptyView.setText(spannable, TextView.BufferType.SPANNABLE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // An unregistered user gets no list on the network page, only the same colored
                // message as an empty network.
                mListView.setVisibility(View.GONE);
                String span1 = getString(R.string.empty_home_span_1);
                String span2 = getString(R.string.empty_home_span_2);
                String span3 = getString(R.string.empty_home_span_3);
                String span4 = getString(R.string.empty_home_span_4);
                String span5 = getString(R.string.empty_home_span_5);
                Spannable spannable = new SpannableString(span1 + span2 + span3 + span4 + span5);
                int offset = 0;
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                offset += span1.length();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar)), offset, offset + span2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                offset += span2.length();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                offset += span3.length();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.item_orange_bar)), offset, offset + span4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                offset += span4.length();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), offset, offset + span5.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                emptyView.setText(spannable, TextView.BufferType.SPANNABLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            currentItemNumber = mPrefs.getInt("numberOfItems", 2);
            net = ((YumeMainActivity) getActivity()).getWorldFiltered();
            adapter = new YumeMainGridAdapter(getActivity(), net, currentItemNumber, gridListener, true);
            mListView.setAdapter(adapter);
            mListView.setOnScrollListener(this);
            if(net.getItems().isEmpty()){
                // The world page's empty view keeps whatever text its layout gives it.
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the column count under the same page-specific key that onActivityCreated reads, so
        // a zoom change survives the fragment being paused.
        if(pagerPosition == 0) {
            mPrefs.edit().putInt("myNumberOfItems", currentItemNumber).commit();
        } else {
            mPrefs.edit().putInt("numberOfItems", currentItemNumber).commit();
        }
        super.onPause();
    }

    @Override
    public void updateUI(){

    }

    @Override
    public void showNotificationBadge(String type){

    }

    @Override
    public void subMenuEvent(int actionid){

    }

    /**
     * Notify the adapter that there are new changes.
     */
    public void notifyGridDataChanged(){
        // Skipped before onActivityCreated has made the adapter and after the fragment has left
        // its activity.
        if((adapter != null) && (getActivity() != null)) {
            if (pagerPosition == 0) {
                // The net is fetched again because parseNets with a zero offset installs a new
                // filtered net object in the activity, so the one held here can be out of date.
                net = ((YumeMainActivity) getActivity()).getMyNetworkFiltered();
            } else {
                net = ((YumeMainActivity) getActivity()).getWorldFiltered();
            }
            if(net.getItems().isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
            } else{
                emptyView.setVisibility(View.GONE);
            }
            // Hands the adapter the new net; gridListener reads from the same field, so taps stay
            // in step with what is shown.
            adapter.setNet(net);
        }
    }

    /**
     * Starts from the first page, as a refresh does, but with the activity's progress shown rather
     * than the swipe spinner.
     */
    public void reloadItems(){
        offsetWorld = 0;
        offsetNetwork = 0;
        getItems(true);
    }

    /**
     * A load starts once the last visible position reaches the list count minus this value, e.g.
     * with 10 rows when row 9, the last row, is visible.
     */
    private int mViewThreshold = 1;
    /**
     * Fires one request and returns at once; the response goes to doParseNets, and any failure
     * still clears the progress and flags.
     */
    public void getItems(final boolean showActivityProgress){
        AsyncTask<Void, Void, String> loadItemsTask = new AsyncTask<Void, Void, String>(){
            @Override
            public void onPreExecute(){
                // The activity's progress takes precedence; end-of-list loads show the parent
                // pager's progress instead, and a plain refresh shows neither, relying on the
                // swipe spinner.
                if(showActivityProgress && getActivity()!=null) {
                    ((YumeMainActivity) getActivity()).showProgress();
                } else if(isEndlessScrolling && getParentFragment()!=null){
                    ((YumeMainMenuViewPagerFragment)getParentFragment()).showProgress();
                }
            }
            @Override
            protected String doInBackground(Void... params){
                String url;
                if(getActivity() == null){
                    return null; // the screen was left before the load began
                }
                // Registered users send id, device installation, stored access token and both
                // offsets; unregistered users send only the world offset, as they have no network
                // page to page through.
                if(((YumeMainActivity)getActivity()).isRegistered()) {
                    url = Utils.SERVER_URL + Urls.GET_ITEMS_URL;
                    url += "?";
                    url += "userId=" + ((YumeMainActivity)getActivity()).getLoggedUser().getUserId();
                    url += "&";
                    url += "installation=" + Utils.getDeviceId(getActivity());
                    url += "&";
                    url += "token=" + getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE).getString("access_token", "");
                    url += "&";
                    // Every request asks for a page of SCROLL_PAGE_LIMIT items, the same constant
                    // the offsets start at.
                    url += "limit=" + Utils.SCROLL_PAGE_LIMIT;
                    url += "&";
                    url += "offsetWorld=" + offsetWorld;
                    url += "&";
                    url += "offsetNetwork=" + offsetNetwork;
                    Location userLoc = ((YumeMainActivity)getActivity()).obtainUserLastLocation();
                    // Position is optional; without a last known location the query simply leaves
                    // out latitude and longitude.
                    if(userLoc != null){
                        url += "&";
                        url += "latitude=" + userLoc.getLatitude();
                        url += "&";
                        url += "longitude=" + userLoc.getLongitude();
                    }
                } else {
                    url = Utils.SERVER_URL + Urls.GET_ITEMS_NO_REGISTERED_URL;
                    url += "?";
                    url += "limit=" + Utils.SCROLL_PAGE_LIMIT;
                    url += "&";
                    url += "offsetWorld=" + offsetWorld;
                    Location userLoc = ((YumeMainActivity)getActivity()).obtainUserLastLocation();
                    if(userLoc != null){
                        url += "&";
                        url += "latitude=" + userLoc.getLatitude();
                        url += "&";
                        url += "longitude=" + userLoc.getLongitude();
                    }
                }
                return RestfulClient.getFromUrl(url);
            }

            @Override
            protected void onPostExecute(String s){
                // Nothing is touched, not even the spinners, once the fragment is detached or the
                // activity is not in the foreground.
                if(getActivity() != null && YumeMainActivity.isInForeground && isAdded()){
                    try {
                        // A null response becomes an empty string, which the JSONObject
                        // constructor rejects with a JSONException, so it falls through to the
                        // reset below.
                        JSONObject result = new JSONObject(s != null ? s : "");
                        // Any status other than 200 also falls through to the reset and leaves the
                        // activity's lists unchanged.
                        if(result.getString("statusCode").equals("200")){
                            doParseNets(result);
                            return;
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    // No page came: end the progress, the refresh and the endless scroll as a parsed page does
                    ((YumeMainActivity)getActivity()).hideProgress();
                    isEndlessScrolling = false;
                    if(getParentFragment()!=null)((YumeMainMenuViewPagerFragment)getParentFragment()).hideProgress();
                    isRefreshing = false;
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        loadItemsTask.execute();
    }

    /**
     * The background step does nothing, so parsing happens in onPostExecute on the UI thread,
     * deferred to after the current message rather than run inline.
     */
    public void doParseNets(final JSONObject nets){
        AsyncTask<Void, Void, Void> parseNetsTask = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... v){
                return null;
            }

            @Override
            public void onPostExecute(Void v){
                // The page goes into the activity's lists here, on the UI thread that reads them
                try{
                    // A malformed page is dropped silently; the progress and flags are still
                    // cleared below.
                    parseNets(nets);
                }catch(JSONException e){
                    //error parsing json
                }
                if(getActivity() != null){
                    ((YumeMainActivity)getActivity()).hideProgress();
                    ((YumeMainActivity)getActivity()).doApplyFilters();
                    isEndlessScrolling = false;
                    if(getParentFragment()!=null)((YumeMainMenuViewPagerFragment)getParentFragment()).hideProgress();
                    isRefreshing = false;
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        parseNetsTask.execute();
    }

    /**
     * Each section of the response either replaces an activity list, when its offset is 0, or
     * appends those of its items the list does not already contain, as judged by YumeItem's
     * equals. The network sections depend on offsetNetwork and the world sections on offsetWorld.
     */
    public void parseNets(JSONObject nets) throws JSONException {
        Gson gson = new Gson();
        YumeMainActivity activity = (YumeMainActivity) getActivity();
        if(activity != null){

            ArrayList<YumeItem> items;
            // Network keys are read only for a registered user; a missing key throws JSONException
            // and stops the parse, leaving the lists already updated as they are.
            if(activity.isRegistered()) {

                JSONArray mynetwork = nets.getJSONArray("myNetwork");
                items = new ArrayList<>();
                for (int i = 0; i < mynetwork.length(); i++) {
                    items.add(gson.fromJson(mynetwork.get(i).toString(), YumeItem.class));
                }
                if (offsetNetwork != 0) {
                    for (YumeItem item : items) {
                        // Proximity and filtered lists are appended separately, each checked for
                        // duplicates on its own, so an item already present in one can still be
                        // added to the other.
                        if (!activity.getMyNetworkProximity().getItems().contains(item)) {
                            activity.getMyNetworkProximity().getItems().add(item);
                        }
                    }
                    for (YumeItem item : items) {
                        if (!activity.getMyNetworkFiltered().getItems().contains(item)) {
                            activity.getMyNetworkFiltered().getItems().add(item);
                        }
                    }
                } else {
                    // Each list gets its own ArrayList copy, so later changes to the filtered list
                    // do not alter the proximity list.
                    activity.setMyNetworkProximity(new YumeNet("Mi red", new ArrayList<>(items)));
                    activity.setMyNetworkFiltered(new YumeNet("Mi red", new ArrayList<>(items)));
                }

                JSONArray myNetworkHottest = nets.getJSONArray("myNetworkHottest");
                items = new ArrayList<>();
                for(int i=0;i<myNetworkHottest.length();i++){
                    items.add(gson.fromJson(myNetworkHottest.get(i).toString(), YumeItem.class));
                }
                if(offsetNetwork == 0) {
                    activity.setMyNetworkHottest(new YumeNet("Mi red", new ArrayList<>(items)));
                } else {
                    for (YumeItem item : items) {
                        if (!activity.getMyNetworkHottest().getItems().contains(item)) {
                            activity.getMyNetworkHottest().getItems().add(item);
                        }
                    }
                }

                JSONArray myNetworkRecent = nets.getJSONArray("myNetworkRecent");
                items = new ArrayList<>();
                for(int i=0;i<myNetworkRecent.length();i++){
                    items.add(gson.fromJson(myNetworkRecent.get(i).toString(), YumeItem.class));
                }
                if(offsetNetwork == 0){
                    activity.setMyNetworkRecent(new YumeNet("Mi red", new ArrayList<>(items)));
                } else{
                    for (YumeItem item : items) {
                        if (!activity.getMyNetworkRecent().getItems().contains(item)) {
                            activity.getMyNetworkRecent().getItems().add(item);
                        }
                    }
                }

                // The offset advances by the size of items, which at this point holds the recent
                // section, the last one parsed; e.g. 15 recent items move offsetNetwork from 0 to
                // 15.
                if(!items.isEmpty()){
                    offsetNetwork += items.size();
                }
            }
            // The world sections are parsed for every user, registered or not.
            JSONArray netWorld = nets.getJSONArray("world");
            items = new ArrayList<>();
            for(int i=0;i<netWorld.length();i++){
                items.add(gson.fromJson(netWorld.get(i).toString(), YumeItem.class));
            }
            if(offsetWorld != 0) {
                for (YumeItem item : items) {
                    if (!activity.getWorldProximity().getItems().contains(item)) {
                        activity.getWorldProximity().getItems().add(item);
                    }
                }
                for (YumeItem item : items) {
                    if (!activity.getWorldFiltered().getItems().contains(item)) {
                        activity.getWorldFiltered().getItems().add(item);
                    }
                }
            } else {
                activity.setWorldProximity(new YumeNet("Mundo", new ArrayList<>(items)));
                activity.setWorldFiltered(new YumeNet("Mundo", new ArrayList<>(items)));
            }

            JSONArray netWorldHottest = nets.getJSONArray("worldHottest");
            items = new ArrayList<>();
            for(int i=0;i<netWorldHottest.length();i++){
                items.add(gson.fromJson(netWorldHottest.get(i).toString(), YumeItem.class));
            }
            if(offsetWorld == 0){
                activity.setWorldHottest(new YumeNet("Mundo", new ArrayList<>(items)));
            } else{
                for (YumeItem item : items) {
                    if (!activity.getWorldHottest().getItems().contains(item)) {
                        activity.getWorldHottest().getItems().add(item);
                    }
                }
            }

            JSONArray netWorldRecent = nets.getJSONArray("worldRecent");
            items = new ArrayList<>();
            for(int i=0;i<netWorldRecent.length();i++){
                items.add(gson.fromJson(netWorldRecent.get(i).toString(), YumeItem.class));
            }
            if(offsetWorld == 0){
                activity.setWorldRecent(new YumeNet("Mundo", new ArrayList<>(items)));
            }else{
                for (YumeItem item : items) {
                    if (!activity.getWorldRecent().getItems().contains(item)) {
                        activity.getWorldRecent().getItems().add(item);
                    }
                }
            }

            // As for the network, only the recent section's size moves offsetWorld; an empty page
            // leaves it unchanged, so the next load repeats the same offset.
            if(!items.isEmpty()){
                offsetWorld += items.size();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState){
        // A load starts only when scrolling stops with the last row in view, the list is not
        // empty, and no refresh or earlier end-of-list load is running; the unregistered network
        // page never loads more.
        if((pagerPosition != 0 || isRegistered) && adapter != null && adapter.getCount() != 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && !isEndlessScrolling && !isRefreshing && mListView.getLastVisiblePosition() >= mListView.getCount() - mViewThreshold){
            // Set before getItems so that onPreExecute shows the pager's progress and
            // pull-to-refresh is refused until the load ends.
            isEndlessScrolling = true;
            ((YumeMainActivity)getActivity()).setRandomItemFlag(false);
            getItems(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

    }

    /**
     * Zoom state 0 goes from 3 columns to 2 and state 1 from 2 to 3; any other pairing of state
     * and current columns does nothing.
     */
    public void onZoomRegistered(int zoomState){
        if(adapter != null){
            int numColumns = adapter.getItemsPerRow();
            if(numColumns == 3 && zoomState == 0) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The row layout changes only when the animation ends, so the list
                        // animates its old layout before switching.
                        currentItemNumber = 2;
                        mListView.clearAnimation();
                        adapter.setItemsPerRow(currentItemNumber);
                        adapter.notifyDataSetChanged();
                        mListView.invalidateViews();
                        // Setting the adapter again makes the list rebuild every row for the new
                        // column count rather than reuse the old rows.
                        mListView.setAdapter(adapter);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mListView.startAnimation(anim);
            } else if(numColumns == 2 && zoomState == 1) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The new count is saved by onPause, so the page reopens with three
                        // columns.
                        currentItemNumber = 3;
                        mListView.clearAnimation();
                        adapter.setItemsPerRow(currentItemNumber);
                        adapter.notifyDataSetChanged();
                        mListView.invalidateViews();
                        mListView.setAdapter(adapter);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mListView.startAnimation(anim);
            }
        }
    }
}
