/*
 * Hosts every other screen in one fragment container under a custom action bar, with a left drawer
 * for navigation and a right drawer for categories and filters. onCreate reads the guest flag, the
 * user and the categories JSON from the starting intent, fills the item caches with empty lists,
 * wires both drawers and the pinch detector, and for registered users loads stored notifications
 * and starts push registration. Other screens fill the offer and request caches through the
 * setters. Clicks in the categories menu call back into doApplyFilters, which rebuilds the
 * filtered caches and tells the home and requests pagers to redraw. pushReceiver, registered only
 * between onResume and onPause, fetches pending notifications and merges them into the stored list
 * and the badge.
 */
package com.pelrano.yume.core;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrano.yume.R;
import com.pelrano.yume.core.registration.YumeAuthenticationActivity;
import com.pelrano.yume.items.YumeOfferFormFragment;
import com.pelrano.yume.items.YumeRequestFormFragment;
import com.pelrano.yume.items.YumeRequestsFragment;
import com.pelrano.yume.model.YumeCategory;
import com.pelrano.yume.model.YumeChatMessage;
import com.pelrano.yume.model.YumeCountriesManager;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.model.YumeNet;
import com.pelrano.yume.model.YumeNotification;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Urls;
import com.pelrano.yume.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the custom action bar, the slide menus and the container that shows every
 * other screen. It keeps the logged user, the categories, the item caches and the notifications.
 */
public class YumeMainActivity extends FragmentActivity implements Utils.OnSlideMenuOptionSelectListener,
        YumeSlideCategoriesMenuAdapter.OnCategoriesMenuListener {

    /**
     * Set true in onResume and false in onPause; it is static and volatile, so any thread can read
     * the latest value without a reference to the activity.
     */
    public static volatile boolean isInForeground = false;

    private View actionBar;
    private DrawerLayout drawer;
    private ListView slideMenuList;
    private ListView categoriesList;
    private YumeSlideCategoriesMenuAdapter categoriesAdapter;
    private View progress;
    private Animation rotation;
    private ScaleGestureDetector pinch;

    /**
     * Volatile because the AsyncTasks in registerForPush and updateSettings read it on background
     * threads; onCreate makes sure it is never null afterwards.
     */
    private volatile YumeUser loggedUser;
    /**
     * False only when the starting intent carries NO_REGISTERED set to true; it gates
     * notifications, push registration, settings uploads and the notifications button.
     */
    private boolean registered;
    private List<YumeCategory> categories = new ArrayList<YumeCategory>();
    /**
     * Refreshed in each onResume with the newest last-known fix, and set to null when location
     * access throws SecurityException.
     */
    private volatile Location lastLocation;

    /**
     * Offer caches, one per ordering, filled by other screens through the setters. doApplyFilters
     * picks one pair of them by gridFilterPosition and writes its result into the two Filtered
     * ones, which the grids show.
     */
    private YumeNet myNetworkProximity, myNetworkFiltered, myNetworkHottest, myNetworkRecent;
    private YumeNet worldProximity, worldFiltered, worldHottest, worldRecent;
    /**
     * Request caches: doApplyFilters rebuilds the two Filtered lists from either the proximity
     * lists or the recent lists, depending on listFilterPosition.
     */
    private List<YumeItem> myNetRequestsFiltered = new ArrayList<YumeItem>();
    private List<YumeItem> myNetRequestsProximity = new ArrayList<YumeItem>();
    private List<YumeItem> myNetRequestsRecent = new ArrayList<YumeItem>();
    private List<YumeItem> myWorldRequestsFiltered = new ArrayList<YumeItem>();
    private List<YumeItem> myWorldRequestsProximity = new ArrayList<YumeItem>();
    private List<YumeItem> myWorldRequestsRecent = new ArrayList<YumeItem>();

    /**
     * gridFilterPosition orders the offer grids and listFilterPosition orders the request lists;
     * onFilterClick decides which one a filter click updates.
     */
    private int gridFilterPosition = Utils.RANDOM_FILTER;
    private int listFilterPosition = Utils.RANDOM_FILTER;
    /**
     * These same list objects are handed to every YumeSlideCategoriesMenuAdapter built here, and
     * passes reads them directly; an empty list means no restriction.
     */
    private List<Integer> operationsApplied = new ArrayList<Integer>();
    private List<Integer> categoriesApplied = new ArrayList<Integer>();
    /**
     * When true, the next doApplyFilters under RANDOM_FILTER shuffles the grids again.
     * doApplyFilters clears it, so later category or operation changes keep the shown order until
     * onFilterClick or setRandomItemFlag sets it again.
     */
    private boolean randomItemFlag = true;

    private YumeNotificationManager notificationManager;
    private List<YumeNotification> notifications = new ArrayList<YumeNotification>();
    /**
     * Capped at MAX_STORED_NOTIFICATIONS by addNotifications and persisted together with the list
     * by saveNotifications.
     */
    private int unreadNotifications;
    /** Opened from a push notification: the notifications list shows once the pending ones are in. */
    private boolean fromPush;

    /**
     * Handles two kinds of broadcast. One that carries PUSH_RECEIVED starts a fetch of pending
     * notifications; one with PUSH_PROCESSED set to true merges what the manager holds. The
     * registered check must come first, because notificationManager stays null for guests.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!registered) {
                return; // a guest has no notifications, though a push for the device's last user may come
            } else if (intent.hasExtra(Utils.PUSH_RECEIVED)) {
                // hasExtra tests only whether the extra is present, not its value.
                notificationManager.getPendingNotifications();
            } else if (intent.getBooleanExtra(Utils.PUSH_PROCESSED, false)) {
                addNotifications(notificationManager.getNotifications());
                if (fromPush) {
                    // Cleared before the click, so a later processed broadcast does not open the
                    // notifications screen a second time.
                    fromPush = false;
                    // performClick runs whatever listener the notifications button has, just as a
                    // tap would.
                    actionBar.findViewById(R.id.notifs_button).performClick();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Intent intent = getIntent();
        // A missing extra counts as registered, because the default passed for the flag is false.
        registered = !intent.getBooleanExtra(Utils.NO_REGISTERED, false);
        loggedUser = intent.getParcelableExtra(Utils.USER);
        // A guest gets an empty YumeUser, so the later calls to getUserId, getCountry and
        // getFollowing always have an object to work on.
        if (loggedUser == null) {
            loggedUser = new YumeUser();
        }
        // Gson needs the TypeToken to rebuild a generic List<YumeCategory>. Without the extra the
        // list stays empty, and an empty list later keeps the share form from opening.
        if (intent.getStringExtra(Utils.CATEGORIES) != null) {
            categories = new Gson().fromJson(intent.getStringExtra(Utils.CATEGORIES),
                    new TypeToken<List<YumeCategory>>() {}.getType());
        }
        // All eight caches start out as empty lists, so the getters and doApplyFilters never see
        // null before a screen has loaded data.
        myNetworkProximity = new YumeNet("Mi red", new ArrayList<YumeItem>());
        myNetworkFiltered = new YumeNet("Mi red", new ArrayList<YumeItem>());
        myNetworkHottest = new YumeNet("Mi red", new ArrayList<YumeItem>());
        myNetworkRecent = new YumeNet("Mi red", new ArrayList<YumeItem>());
        worldProximity = new YumeNet("Mundo", new ArrayList<YumeItem>());
        worldFiltered = new YumeNet("Mundo", new ArrayList<YumeItem>());
        worldHottest = new YumeNet("Mundo", new ArrayList<YumeItem>());
        worldRecent = new YumeNet("Mundo", new ArrayList<YumeItem>());
        // Makes sure an active Facebook session exists, so that onActivityResult and logout have
        // one to work on.
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(this));
        }

        actionBar = findViewById(R.id.yume_action_bar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        progress = findViewById(R.id.progress_overlay);
        rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
        // The animation repeats until hideProgress clears it.
        rotation.setRepeatCount(Animation.INFINITE);
        actionBar.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });
        actionBar.findViewById(R.id.categories_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.RIGHT);
            }
        });
        // Fed with every touch by dispatchTouchEvent. Between the start and the end of a gesture
        // it multiplies the scale factors together, so only the overall direction of the pinch
        // decides the zoom.
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float scale;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Reset at the start of each gesture, so one pinch never carries over into the
                // next.
                scale = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: factors of 1.1 and then 1.2 give 1.32, which is above 1 and zooms in; a
                // single factor of 0.9 gives 0.9 and zooms out.
                scale *= detector.getScaleFactor();
                return true;
            }

            /** Spreading the fingers zooms the home grid in (2 columns), pinching zooms it out (3). */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                YumeMainMenuViewPagerFragment home = (YumeMainMenuViewPagerFragment)
                        getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG);
                // The zoom applies only while the home fragment is resumed, so pinches on other
                // screens are ignored.
                if (home != null && home.isResumed()) {
                    home.onZoomRegistered(scale > 1 ? 0 : 1);
                }
            }
        });
        slideMenuList = (ListView) findViewById(R.id.slide_menu_list);
        YumeSlideMenuAdapter slideMenuAdapter = new YumeSlideMenuAdapter(this);
        slideMenuList.setAdapter(slideMenuAdapter);
        slideMenuList.setOnItemClickListener(slideMenuAdapter);
        categoriesList = (ListView) findViewById(R.id.slide_categories_list);
        // The adapter receives the filter positions as int copies and the two filter lists as the
        // shared objects.
        categoriesAdapter = new YumeSlideCategoriesMenuAdapter(this, loggedUser, this, categories,
                gridFilterPosition, listFilterPosition, operationsApplied, categoriesApplied);
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(categoriesAdapter);

        SharedPreferences prefs = getSharedPreferences(Utils.SESSION, MODE_PRIVATE);
        if (registered) {
            // The default "[]" gives an empty list on first run. Guests skip this whole block, so
            // their list stays empty and notificationManager stays null.
            notifications = new Gson().fromJson(prefs.getString(Utils.NOTIFICATIONS, "[]"),
                    new TypeToken<ArrayList<YumeNotification>>() {}.getType());
            unreadNotifications = prefs.getInt(Utils.UNREAD_NOTIFICATIONS, 0);
            notificationManager = new YumeNotificationManager(this, loggedUser.getUserId());
            notificationManager.getPendingNotifications();
            // Only a fresh start counts; after recreation savedInstanceState is non-null, so the
            // notifications list does not open again.
            fromPush = savedInstanceState == null && intent.getBooleanExtra(Utils.FROM_PUSH, false);
            // An empty stored registration id starts a registration, which stores an id only once
            // the server accepts it.
            if (Utils.getRegistrationId(this).isEmpty()) {
                registerForPush();
            }
        }

        // Only on first creation; after recreation the FragmentManager restores the screens
        // itself.
        if (savedInstanceState == null) {
            showHome();
            // A share intent opens the offer form on top of home, with the intent's extras as its
            // arguments. It needs a registered user and loaded categories; a registered user with
            // no categories gets neither the form nor a message.
            if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                if (registered && !categories.isEmpty()) {
                    Fragment form = new YumeOfferFormFragment();
                    form.setArguments(intent.getExtras());
                    addFragment(form, YumeOfferFormFragment.TAG, true, true);
                } else if (!registered) {
                    Toast.makeText(this, R.string.empty_login_required, Toast.LENGTH_SHORT).show();
                }
            } else if (registered && loggedUser.getCountry() <= 0) {
                openCountries();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Registered here and unregistered in onPause, so the calls stay paired; broadcasts sent
        // while the activity is paused are not received.
        registerReceiver(pushReceiver, new IntentFilter(Utils.BROADCAST_ACTION));
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Keeps the newest fix across all enabled providers. Example: a gps fix from time 1000
            // and a network fix from time 2000 leave the network fix. A fix kept from an earlier
            // resume survives if it is newer than both.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            lastLocation = null;
        }
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch before the views do, and the return value comes from
        // normal dispatch, so views still get the events.
        pinch.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes any open drawer first, and leaves the screen only when both drawers are
        // closed.
        if (drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /* ----------------------------------------------------------------- navigation */

    /**
     * Shows the fragment in the container on the back stack. With keepCurrent false it takes the
     * place of the screen on top, so that a form and its picture screen count as one.
     */
    public void addFragment(Fragment fragment, String tag, boolean keepCurrent, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (!keepCurrent) {
            // The pop runs synchronously, so the replace below applies to the screen that was
            // underneath. Example: with [list, form] on the stack, adding a picture screen with
            // keepCurrent false leaves [list, picture], and back returns to the list.
            fm.popBackStackImmediate();
        }
        // The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
        // screens the opposite way.
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.push_in_right, R.anim.push_out_left, R.anim.pop_in_left, R.anim.pop_out_right)
                .replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /** Replaces the whole back stack with a base screen of the slide menu. */
    private void showBaseScreen(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE empties the whole back stack. The replace that
        // follows is not added to it, so back from a base screen leaves the activity.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    private void showHome() {
        showBaseScreen(new YumeMainMenuViewPagerFragment(), YumeMainMenuViewPagerFragment.TAG);
        // The commit above runs asynchronously, and reloadHome posts to the container's queue, so
        // the reload runs after the new home fragment is in place.
        reloadHome();
    }

    /** The grids show what the activity's caches hold: their first page is loaded once the pager is laid out. */
    private void reloadHome() {
        findViewById(R.id.fragment_container).post(new Runnable() {
            @Override
            public void run() {
                YumeMainMenuViewPagerFragment home = (YumeMainMenuViewPagerFragment)
                        getSupportFragmentManager().findFragmentByTag(YumeMainMenuViewPagerFragment.TAG);
                // The reload is skipped when home was replaced or has no view yet.
                if (home != null && home.getView() != null) {
                    home.reloadItems();
                }
            }
        });
    }

    @Override
    public void onSlideMenuOptionSelected(int option) {
        // The drawers close before any navigation, including logout.
        drawer.closeDrawers();
        switch (option) {
            case Utils.HOME_ID:
                showHome();
                break;
            case Utils.REQUESTS_ID:
                showBaseScreen(new YumeRequestsFragment(), YumeRequestsFragment.TAG);
                break;
            case Utils.FRIENDS_ID:
                // The literal tags must match the ones used for lookups, such as the profile tag
                // in onUserProfileEdited and the chat tag in saveChatMessage.
                showBaseScreen(new YumeFriendsFragment(), "com.pelrano.yume.core.YumeFriendsFragment");
                break;
            case Utils.REQUEST_FORM_ID:
                // Unlike the other options, the request form is pushed on top of the current
                // screen, so back returns to that screen.
                addFragment(new YumeRequestFormFragment(), YumeRequestFormFragment.TAG, true, true);
                break;
            case Utils.SETTINGS_ID:
                showBaseScreen(new YumeSettingsFragment(), "com.pelrano.yume.core.YumeSettingsFragment");
                break;
            case Utils.PROFILE_ID:
                showBaseScreen(new YumeProfileFragment(), "com.pelrano.yume.core.YumeProfileFragment");
                break;
            case Utils.COUNTER_ID:
                showBaseScreen(new YumeYumersListFragment(), "com.pelrano.yume.core.YumeYumersListFragment");
                break;
            case Utils.BOOKMARKS_ID:
                Fragment bookmarks = new YumeProfileListFragment();
                Bundle args = new Bundle();
                // The bookmarks screen is the profile list at position 0 with the BOOKMARKS flag
                // set.
                args.putInt(Utils.POSITION, 0);
                args.putBoolean(Utils.BOOKMARKS, true);
                bookmarks.setArguments(args);
                showBaseScreen(bookmarks, YumeProfileListFragment.TAG);
                break;
            case Utils.LOGOUT_ID:
                logout();
                break;
        }
    }

    private void logout() {
        // Clears the token, the stored notifications, the unread count and the push id, so the
        // next registered start registers for push again. commit writes synchronously before the
        // authentication screen starts.
        getSharedPreferences(Utils.SESSION, MODE_PRIVATE).edit().remove(Utils.ACCESS_TOKEN)
                .remove(Utils.NOTIFICATIONS).remove(Utils.UNREAD_NOTIFICATIONS).remove(Utils.PROPERTY_REG_ID).commit();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Intent intent = new Intent(this, YumeAuthenticationActivity.class);
        // CLEAR_TOP together with NEW_TASK and finish leave the authentication activity as the
        // task's screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Registers this installation for pushes and tells the server, which then pushes the user's
     * notifications to it; the id is kept once the server has it.
     */
    private void registerForPush() {
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // GoogleCloudMessaging.register blocks on the network, so it runs in
                    // doInBackground.
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(Utils.SENDER_ID);
                    SharedPreferences prefs = context.getSharedPreferences(Utils.SESSION, MODE_PRIVATE);
                    JSONObject holder = new JSONObject();
                    // A missing access token is sent as an empty string.
                    holder.put("token", prefs.getString(Utils.ACCESS_TOKEN, ""));
                    holder.put("userId", loggedUser.getUserId());
                    holder.put("installation", Utils.getDeviceId(context));
                    holder.put("registrationId", registrationId);
                    String answer = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_REGISTRATION_ID_URL, holder);
                    // The id and the app version are stored only when the server answers with
                    // RESPONSE_OK. A null or failing answer stores nothing, and a malformed answer
                    // lands in the catch, so onCreate's empty-id check retries on the next start.
                    if (answer != null && new JSONObject(answer).getInt("statusCode") == ServerResponse.RESPONSE_OK) {
                        prefs.edit().putString(Utils.PROPERTY_REG_ID, registrationId)
                                .putInt(Utils.PROPERTY_APP_VERSION, Utils.getAppVersion(context)).commit();
                    }
                } catch (IOException | JSONException e) {
                    // not registered this time: the next start tries again
                }
                return null;
            }
        }.execute();
    }

    /** Asks a user who has no country yet for one. */
    private void openCountries() {
        new AsyncTask<Void, Void, YumeCountriesManager>() {
            @Override
            protected YumeCountriesManager doInBackground(Void... params) {
                // The countries load in the background, and the screen is built in onPostExecute
                // on the main thread.
                return YumeAuthenticationActivity.loadCountries(YumeMainActivity.this);
            }

            @Override
            protected void onPostExecute(YumeCountriesManager manager) {
                // Skipped when the activity is finishing or when no countries loaded.
                if (!isFinishing() && !manager.getCountries().isEmpty()) {
                    Fragment fragment = new YumeCountriesFragment();
                    Bundle args = new Bundle();
                    args.putParcelable(YumeCountriesManager.COUNTRIES_PARCELABLE, manager);
                    fragment.setArguments(args);
                    // Pushed on top of home with the back stack kept, so back returns to home.
                    addFragment(fragment, "com.pelrano.yume.core.YumeCountriesFragment", true, true);
                }
            }
        }.execute();
    }

    /* ----------------------------------------------------------------- action bar and progress */

    public View getSupportActionBar() {
        // Returns the custom bar view, not the platform ActionBar.
        return actionBar;
    }

    /** Shows the title and the bar controls that the screen with the given id uses. */
    public void customizeActionBar(int titleRes, int fragmentId) {
        // Every control below is hidden unless its condition holds. Example: MAIN_GRID_FRAGMENT_ID
        // shows the menu, search and categories buttons, plus notifications for registered users,
        // and hides share, clear, invite, comments and request-form.
        showActionBar();
        ((android.widget.TextView) actionBar.findViewById(R.id.actionbar_title)).setText(titleRes);
        boolean base = fragmentId == Utils.SETTINGS_FRAGMENT_ID || fragmentId == Utils.PROFILE_FRAGMENT_ID
                || fragmentId == Utils.MAIN_GRID_FRAGMENT_ID || fragmentId == Utils.FRIENDS_FRAGMENT_ID
                || fragmentId == Utils.REQUESTS_FRAGMENT_ID;
        boolean lists = fragmentId == Utils.MAIN_GRID_FRAGMENT_ID || fragmentId == Utils.REQUESTS_FRAGMENT_ID;
        show(R.id.menu_button, base);
        show(R.id.search, lists);
        show(R.id.categories_button, lists);
        show(R.id.notifs_button, registered && (fragmentId == Utils.MAIN_GRID_FRAGMENT_ID
                || fragmentId == Utils.SEARCH_FRAGMENT_ID));
        show(R.id.share_button, fragmentId == Utils.ITEM_FRAGMENT_ID);
        show(R.id.clear_notifs_button, fragmentId == Utils.NOTIF_FRAGMENT_ID);
        show(R.id.invite, fragmentId == Utils.FRIENDS_FRAGMENT_ID);
        show(R.id.comments_button, fragmentId == Utils.PROFILE_FRAGMENT_ID
                || fragmentId == Utils.FRIEND_PROFILE_FRAGMENT_ID);
        show(R.id.request_form_button, fragmentId == Utils.REQUEST_FORM_FRAGMENT_ID
                || fragmentId == Utils.PROFILE_EDIT_FRAGMENT_ID);
    }

    private void show(int id, boolean visible) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the bar.
        actionBar.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showActionBar() {
        actionBar.setVisibility(View.VISIBLE);
        show(R.id.actionbar_title, true);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
        progress.findViewById(R.id.progress_overlay_wheel).startAnimation(rotation);
    }

    public void hideProgress() {
        // The animation is cleared before the overlay is hidden, so the wheel does not keep
        // rotating while hidden.
        progress.findViewById(R.id.progress_overlay_wheel).clearAnimation();
        progress.setVisibility(View.GONE);
    }

    /**
     * Shows a dialog built by a fragment.
     */
    public static class YumeDialogFragment extends DialogFragment {
        /**
         * Held in a field and not in the arguments, so a fragment that the framework rebuilds with
         * the no-argument constructor has a null dialog.
         */
        private Dialog dialog;
        private DialogInterface.OnDismissListener onDismiss;

        public YumeDialogFragment() {
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        /** Told when the dialog goes (the fragment itself listens to the dialog). */
        public void setOnDismissListener(DialogInterface.OnDismissListener onDismiss) {
            this.onDismiss = onDismiss;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The fragment's own dismissal runs first, then the outside listener.
            super.onDismiss(dialog);
            if (onDismiss != null) {
                onDismiss.onDismiss(dialog);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With no dialog set, the fragment turns off dialog mode and dismisses itself. It
            // still returns a Dialog because onCreateDialog must return one.
            if (dialog == null) {
                setShowsDialog(false);
                dismiss();
                return new Dialog(getActivity());
            }
            return dialog;
        }
    }

    /* ----------------------------------------------------------------- user */

    public boolean isRegistered() {
        return registered;
    }

    public YumeUser getLoggedUser() {
        return loggedUser;
    }

    /** The last location the device knows, or null. */
    public Location obtainUserLastLocation() {
        // Volatile, so callers on background threads read the latest fix.
        return lastLocation;
    }

    /** The position of the user in the list of followed users, or -1. */
    public int isUserIdFollowed(int userId) {
        // A linear scan that returns the index of the first match.
        List<YumeUser> following = loggedUser.getFollowing();
        for (int i = 0; i < following.size(); i++) {
            if (following.get(i).getUserId() == userId) {
                return i;
            }
        }
        return -1;
    }

    public int followUser(YumeUser user) {
        // Appends without checking for duplicates and returns the new index, which unfollowUser
        // can take as its position hint.
        loggedUser.getFollowing().add(user);
        return loggedUser.getFollowing().size() - 1;
    }

    public void unfollowUser(int userId, int position) {
        List<YumeUser> following = loggedUser.getFollowing();
        // The position is only a hint. If it is out of range or holds another user, a search
        // replaces it. Example: following [7, 9] and unfollowUser(9, 0) searches, finds 1 and
        // removes 9; an absent id removes nothing.
        if (position < 0 || position >= following.size() || following.get(position).getUserId() != userId) {
            position = isUserIdFollowed(userId);
        }
        if (position >= 0) {
            following.remove(position);
        }
    }

    /** The conversation with the user as YumeChatFragment saves it. */
    public ArrayList<YumeChatMessage> loadChatMessages(int userId) {
        ArrayList<YumeChatMessage> messages = new ArrayList<YumeChatMessage>();
        // Stored under CHAT_COMMENTS plus the user id as a JSON array of strings, each one a
        // message serialized by Gson. Any JSONException drops everything already read and returns
        // an empty list.
        String json = getSharedPreferences(Utils.SAVED_DATA, MODE_PRIVATE).getString(Utils.CHAT_COMMENTS + userId, "[]");
        try {
            JSONArray stored = new JSONArray(json);
            Gson gson = new Gson();
            for (int i = 0; i < stored.length(); i++) {
                messages.add(gson.fromJson(stored.getString(i), YumeChatMessage.class));
            }
        } catch (JSONException e) {
            messages.clear();
        }
        return messages;
    }

    private void saveChatMessage(int userId, YumeChatMessage message) {
        YumeChatFragment chat = (YumeChatFragment) getSupportFragmentManager().findFragmentByTag(
                "com.pelrano.yume.core.YumeChatFragment");
        // When the chat with this user is open, the message goes through the fragment's adapter,
        // list and save, so what is shown and what is stored stay the same. Otherwise the stored
        // list is read, extended and written back.
        if (chat != null && chat.isAdded() && chat.getUserId() == userId && chat.getMessages() != null) {
            chat.getAdapter().addItem(message);
            chat.getMessages().add(message);
            chat.saveChatMessages();
            return;
        }
        ArrayList<YumeChatMessage> messages = loadChatMessages(userId);
        messages.add(message);
        JSONArray stored = new JSONArray();
        for (YumeChatMessage m : messages) {
            stored.put(new Gson().toJson(m, YumeChatMessage.class));
        }
        getSharedPreferences(Utils.SAVED_DATA, MODE_PRIVATE).edit()
                .putString(Utils.CHAT_COMMENTS + userId, stored.toString()).commit();
    }

    /** The home screen, shown again under the countries screen, loads the new country's offers. */
    public void onCountryChanged() {
        // Reloads through the same posted step as showHome, so the reload waits for pending
        // fragment work.
        reloadHome();
    }

    /** Takes the edited profile into the logged user and shows it. */
    public void onUserProfileEdited(YumeUser newUser) {
        // Copies only these five fields into the existing object, so every holder of loggedUser
        // sees them, and all other fields stay as they were.
        loggedUser.setName(newUser.getName());
        loggedUser.setImgUrl(newUser.getImgUrl());
        loggedUser.setAddress(newUser.getAddress());
        loggedUser.setWeb(newUser.getWeb());
        loggedUser.setDescription(newUser.getDescription());
        YumeProfileFragment profile = (YumeProfileFragment) getSupportFragmentManager()
                .findFragmentByTag("com.pelrano.yume.core.YumeProfileFragment");
        if (profile != null && profile.getView() != null) {
            profile.updateProfile();
        }
    }

    /** Keeps the 14 notification settings, on the server too when they changed. */
    public void updateSettings(int newMessageAlert, int newCommentAlert, int newFriendAlert, int newItemAlert,
            int newFbFriendAlert, int newFriendItemAlert, int newFriendRequestAlert, int newFollowedRequestAlert,
            int newCommentCommentedItemAlert, int newCommentBookmarkAlert, int updateCommentedItemAlert,
            int updateBookmarkAlert, int itemMatchAlert, int requestMatchAlert) {
        // Each alert sits at the same index as its key below. Nothing is sent for guests or when
        // the values match the user's current alerts. The local alerts change before the upload,
        // whatever the server then answers.
        final int[] alerts = {newMessageAlert, newCommentAlert, newFriendAlert, newItemAlert, newFbFriendAlert,
                newFriendItemAlert, newFriendRequestAlert, newFollowedRequestAlert, newCommentCommentedItemAlert,
                newCommentBookmarkAlert, updateCommentedItemAlert, updateBookmarkAlert, itemMatchAlert,
                requestMatchAlert};
        if (!registered || java.util.Arrays.equals(alerts, loggedUser.getAlerts())) {
            return;
        }
        loggedUser.setAlerts(alerts);
        final String[] keys = {"newMessageAlert", "newCommentAlert", "newFriendAlert", "newItemAlert",
                "newFbFriendAlert", "newFriendItemAlert", "newFriendRequestAlert", "newFollowedRequestAlert",
                "newCommentCommentedItemAlert", "newCommentBookmarkAlert", "updateCommentedItemAlert",
                "updateBookmarkAlert", "itemMatchAlert", "requestMatchAlert"};
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject holder = new JSONObject();
                    holder.put("token", context.getSharedPreferences(Utils.SESSION, MODE_PRIVATE).getString(Utils.ACCESS_TOKEN, ""));
                    holder.put("userId", loggedUser.getUserId());
                    holder.put("installation", Utils.getDeviceId(context));
                    // Pairs key i with alert i, so both arrays must keep the same order.
                    for (int i = 0; i < keys.length; i++) {
                        holder.put(keys[i], alerts[i]);
                    }
                    return RestfulClient.postToUrl(Utils.SERVER_URL + Urls.UPDATE_USER_SETTINGS_URL, holder);
                } catch (JSONException e) {
                    return null;
                }
            }
        }.execute();
    }

    /* ----------------------------------------------------------------- notifications */

    private void addNotifications(List<YumeNotification> received) {
        int added = 0;
        for (YumeNotification notification : received) {
            // contains relies on YumeNotification's equals to skip notifications already held;
            // only new ones count toward the unread total.
            if (!notifications.contains(notification)) {
                notifications.add(notification);
                added++;
                // A new-message notification is also stored as an incoming chat message from the
                // referenced user.
                if ("NEW_MSSG".equals(notification.getPushType())) {
                    saveChatMessage(notification.getReferencedUser(), new YumeChatMessage(notification.getUsername(),
                            notification.getReferencedUser(), notification.getUserImg(), notification.getMssg(),
                            false, notification.getFormattedDate()));
                }
            }
        }
        // Example: with a cap of 50, 48 unread plus 5 new gives 50.
        unreadNotifications = Math.min(unreadNotifications + added, Utils.MAX_STORED_NOTIFICATIONS);
        saveNotifications();
        Button badge = (Button) actionBar.findViewById(R.id.notifs_button);
        // The badge is only set here when the count is above zero; this method never resets it.
        if (unreadNotifications > 0) {
            badge.setBackgroundResource(R.drawable.ic_notif_active);
            badge.setTextColor(Color.WHITE);
            badge.setText(unreadNotifications + "");
        }
    }

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public void setUnreadNotifications(int unreadNotifications) {
        // Only changes the field; it is not persisted until saveNotifications runs.
        this.unreadNotifications = unreadNotifications;
    }

    public void restartNotificationsCounter() {
        // Zeroes the count and persists it at once, together with the list.
        unreadNotifications = 0;
        saveNotifications();
    }

    public List<YumeNotification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<YumeNotification> notifications) {
        // Replaces the list object that addNotifications and saveNotifications work on.
        this.notifications = notifications;
    }

    /** Keeps the newest notifications, at most MAX_STORED_NOTIFICATIONS, and the unread count. */
    public void saveNotifications() {
        // addNotifications appends, so removing from the front drops the oldest first. Example: 53
        // stored with a cap of 50 removes the first 3.
        while (notifications.size() > Utils.MAX_STORED_NOTIFICATIONS) {
            notifications.remove(0);
        }
        getSharedPreferences(Utils.SESSION, MODE_PRIVATE).edit()
                .putString(Utils.NOTIFICATIONS, new Gson().toJson(notifications))
                .putInt(Utils.UNREAD_NOTIFICATIONS, unreadNotifications).commit();
    }

    /* ----------------------------------------------------------------- categories and filters */

    public List<YumeCategory> getCategories() {
        return categories;
    }

    public String[] getCategoriesStringArray() {
        // Names come in category order, so an index here matches the one getCategoryPositionById
        // returns.
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).getText();
        }
        return names;
    }

    public int getCategoryPositionById(int categoryId) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getCategoryId() == categoryId) {
                return i;
            }
        }
        // An unknown id returns 0, the same as a match at the first category.
        return 0;
    }

    public int getGridFilterPosition() {
        return gridFilterPosition;
    }

    public void setListFilterPosition(int listFilterPosition) {
        this.listFilterPosition = listFilterPosition;
    }

    public void setRandomItemFlag(boolean randomItemFlag) {
        this.randomItemFlag = randomItemFlag;
    }

    public void setCategoriesAdapterToOffers() {
        // Switches the existing adapter; switching to requests builds a new one instead.
        categoriesAdapter.setOffersAdapter();
    }

    /** The menu keeps its own copy of the filters, so it is rebuilt with the current ones. */
    public void setCategoriesAdapterToRequests() {
        categoriesAdapter = new YumeSlideCategoriesMenuAdapter(this, loggedUser, this, categories,
                gridFilterPosition, listFilterPosition, operationsApplied, categoriesApplied);
        categoriesAdapter.setRequestsAdapter();
        // Both the adapter and the item-click listener must be replaced, or clicks would go to the
        // old adapter.
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(categoriesAdapter);
    }

    @Override
    public void onCategoryClick(int position, boolean selected) {
        // Category and operation clicks leave randomItemFlag as it is, so a random grid keeps its
        // shown order.
        doApplyFilters();
    }

    @Override
    public void onFilterClick(int filterId) {
        // getNoHottest() equal to 0 sends the choice to the offer grids; any other value sends it
        // to the request lists. A filter click then asks for a fresh shuffle.
        if (categoriesAdapter.getNoHottest() == 0) {
            gridFilterPosition = filterId;
        } else {
            listFilterPosition = filterId;
        }
        randomItemFlag = true;
        doApplyFilters();
    }

    @Override
    public void onOperationClick(int operationId, boolean selected) {
        doApplyFilters();
    }

    /** Whether the offer or request passes the chosen operations and categories. */
    private boolean passes(YumeItem item, boolean request) {
        // The chosen operations are OR-ed together, and buy/sell tests getBuy for requests and
        // getSell for offers. Example: operations {SWAP} with categories {3} pass a swap item in
        // category 3 and reject a share-only one.
        boolean operation = operationsApplied.isEmpty()
                || (operationsApplied.contains(Utils.SHARE_FILTER) && item.getShare())
                || (operationsApplied.contains(Utils.SWAP_FILTER) && item.getSwap())
                || (operationsApplied.contains(Utils.BUY_SELL_FILTER) && (request ? item.getBuy() : item.getSell()));
        return operation && (categoriesApplied.isEmpty() || categoriesApplied.contains(item.getCategory()));
    }

    private ArrayList<YumeItem> filter(List<YumeItem> source, boolean request, boolean shuffle) {
        // Builds a new list, so the source cache is never filtered or shuffled in place.
        ArrayList<YumeItem> result = new ArrayList<YumeItem>();
        for (YumeItem item : source) {
            if (passes(item, request)) {
                result.add(item);
            }
        }
        if (shuffle) {
            Collections.shuffle(result);
        }
        return result;
    }

    /** The source's offers in the order the grid shows them, the ones it doesn't show yet after them. */
    private static List<YumeItem> inShownOrder(List<YumeItem> shown, List<YumeItem> source) {
        // Example: shown [A, B, C] and source [C, D, A] give [A, C, D]. Items no longer in the
        // source are dropped, and new ones come last in source order.
        List<YumeItem> ordered = new ArrayList<YumeItem>();
        for (YumeItem item : shown) {
            if (source.contains(item)) {
                ordered.add(item);
            }
        }
        for (YumeItem item : source) {
            if (!ordered.contains(item)) {
                ordered.add(item);
            }
        }
        return ordered;
    }

    /** Fills the filtered caches from the chosen list and filters, and shows them. */
    public void doApplyFilters() {
        // Hottest and recent choose their own caches; RANDOM_FILTER and every other value use the
        // proximity ones.
        YumeNet myNet = gridFilterPosition == Utils.HOTTEST_FILTER ? myNetworkHottest
                : gridFilterPosition == Utils.RECENT_FILTER ? myNetworkRecent : myNetworkProximity;
        YumeNet world = gridFilterPosition == Utils.HOTTEST_FILTER ? worldHottest
                : gridFilterPosition == Utils.RECENT_FILTER ? worldRecent : worldProximity;
        // Three cases: random with the flag set shuffles a fresh copy; random without the flag
        // keeps the grid's current order; any other filter keeps the source order.
        boolean shuffle = gridFilterPosition == Utils.RANDOM_FILTER && randomItemFlag;
        // Without a new shuffle, the random order the grid shows stays put.
        boolean keep = gridFilterPosition == Utils.RANDOM_FILTER && !randomItemFlag;
        // inShownOrder reads the old filtered cache before this assignment replaces it.
        myNetworkFiltered = new YumeNet("Mi red", filter(keep ? inShownOrder(myNetworkFiltered.getItems(),
                myNet.getItems()) : myNet.getItems(), false, shuffle));
        worldFiltered = new YumeNet("Mundo", filter(keep ? inShownOrder(worldFiltered.getItems(),
                world.getItems()) : world.getItems(), false, shuffle));
        // Requests use the recent lists only for RECENT_FILTER and the proximity lists otherwise,
        // and they are never shuffled.
        boolean recent = listFilterPosition == Utils.RECENT_FILTER;
        myNetRequestsFiltered = filter(recent ? myNetRequestsRecent : myNetRequestsProximity, true, false);
        myWorldRequestsFiltered = filter(recent ? myWorldRequestsRecent : myWorldRequestsProximity, true, false);
        // Cleared so that the next category or operation change keeps this shuffle.
        randomItemFlag = false;

        FragmentManager fm = getSupportFragmentManager();
        YumeMainMenuViewPagerFragment home = (YumeMainMenuViewPagerFragment) fm.findFragmentByTag(YumeMainMenuViewPagerFragment.TAG);
        // Each pager is told only if its screen exists; the requests screen is also checked for
        // the expected fragment and adapter types.
        if (home != null && home.getPagerAdapter() != null) {
            home.getPagerAdapter().notifyGridSetsChanged();
        }
        Fragment requests = fm.findFragmentByTag(YumeRequestsFragment.TAG);
        if (requests instanceof YumeRequestsFragment
                && ((YumeRequestsFragment) requests).getPagerAdapter() instanceof YumeRequestsFragment.RequestsScreenSlidePagerAdapter) {
            ((YumeRequestsFragment.RequestsScreenSlidePagerAdapter) ((YumeRequestsFragment) requests).getPagerAdapter())
                    .notifyListSetsChanged();
        }
    }

    /* ----------------------------------------------------------------- caches */

    public YumeNet getMyNetworkProximity() { return myNetworkProximity; }
    /**
     * The filtered caches change only through their own setters or through doApplyFilters, which
     * rebuilds them from the source caches.
     */
    public void setMyNetworkProximity(YumeNet net) { myNetworkProximity = net; }
    public YumeNet getMyNetworkFiltered() { return myNetworkFiltered; }
    public void setMyNetworkFiltered(YumeNet net) { myNetworkFiltered = net; }
    public YumeNet getMyNetworkHottest() { return myNetworkHottest; }
    public void setMyNetworkHottest(YumeNet net) { myNetworkHottest = net; }
    public YumeNet getMyNetworkRecent() { return myNetworkRecent; }
    public void setMyNetworkRecent(YumeNet net) { myNetworkRecent = net; }
    public YumeNet getWorldProximity() { return worldProximity; }
    public void setWorldProximity(YumeNet net) { worldProximity = net; }
    public YumeNet getWorldFiltered() { return worldFiltered; }
    public void setWorldFiltered(YumeNet net) { worldFiltered = net; }
    public YumeNet getWorldHottest() { return worldHottest; }
    public void setWorldHottest(YumeNet net) { worldHottest = net; }
    public YumeNet getWorldRecent() { return worldRecent; }
    public void setWorldRecent(YumeNet net) { worldRecent = net; }

    /**
     * The proximity and recent request lists have setters only; doApplyFilters is the only code
     * here that reads them.
     */
    public List<YumeItem> getMyNetRequestsFiltered() { return myNetRequestsFiltered; }
    public void setMyNetRequestsFiltered(List<YumeItem> list) { myNetRequestsFiltered = list; }
    public void setMyNetRequestsProximity(List<YumeItem> list) { myNetRequestsProximity = list; }
    public void setMyNetRequestsRecent(List<YumeItem> list) { myNetRequestsRecent = list; }
    public List<YumeItem> getMyWorldRequestsFiltered() { return myWorldRequestsFiltered; }
    public void setMyWorldRequestsFiltered(List<YumeItem> list) { myWorldRequestsFiltered = list; }
    public void setMyWorldRequestsProximity(List<YumeItem> list) { myWorldRequestsProximity = list; }
    public void setMyWorldRequestsRecent(List<YumeItem> list) { myWorldRequestsRecent = list; }
}
