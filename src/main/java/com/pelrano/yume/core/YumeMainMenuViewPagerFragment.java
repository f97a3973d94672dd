/*
 * Builds the home screen: a two-page tab pager of YumeMainMenuFragment grids, an arc menu with two
 * create actions, a search box and a notification badge in the activity's action bar, and an
 * invite dialog for Facebook, WhatsApp or email. The lifecycle order matters: onCreateView finds
 * and lays out the views, onActivityCreated reads the registration state from YumeMainActivity,
 * wires the action bar widgets and restores the last page from shared preferences, and onPause
 * saves that page again. The pager adapter records each page it instantiates, so zoom, reload and
 * grid-refresh calls reach the live page fragments. Search runs on an AsyncTask that builds a
 * query URL, parses the JSON reply with Gson and opens a results fragment. Email invites copy
 * contact addresses into emailsList in cursor row order, so the row positions checked in the
 * dialog can be mapped back to addresses.
 */
package com.pelrano.yume.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.capricorn.ArcMenu;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.items.YumeRequestFormFragment;
import com.pelrano.yume.items.YumeUploadItemPictureFragment;
import com.pelrano.yume.model.YumeItem;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeMainMenuViewPagerFragment extends Fragment {
	public static final String TAG = "com.pelrano.yume.core.MainMenuViewPagerFragment";
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	/**
	 * Page count that getCount reports. It is set to 2 in onActivityCreated before the adapter is
	 * created, so the pager never sees the default 0.
	 */
	private int numPages;
	private ArcMenu arcMenu;
	private PagerTabStrip pagerStrip;
	private ImageView progressImage;
	private ImageView bottomBarView;
	private Animation rotation;
    private int bottomBarHeight;
    private int btnMoreWidth;
	/**
	 * Copied from YumeMainActivity in onActivityCreated and not assigned anywhere else here. The
	 * arc menu items, the invite button and the notification setup all check this cached value.
	 */
	private boolean isRegistered;
	/**
	 * Dialog row positions, not contact ids, of the checked entries in the email dialog. Each one
	 * indexes emailsList, which holds the same rows in the same order.
	 */
	private ArrayList<Integer> selectedEmailsId;
	/**
	 * Email addresses in the row order of the last contacts cursor. It is rebuilt by
	 * getFriendsNameList and read by openEmailChooser.
	 */
	private ArrayList<String> emailsList;
	private ImageButton addFriendsBtn;
	private Button notifButton;
	private SearchView search;
	private SharedPreferences mPrefs;
	/**
	 * Page restored from the "currentPagerItem" preference, or 0 when none has been saved.
	 */
	private int currentPagerItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lists are created once per fragment instance, so they outlive view recreation. Each
		// one is cleared before it is refilled for a new email dialog.
		this.selectedEmailsId = new ArrayList<Integer>();
		this.emailsList = new ArrayList<String>();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_viewpager, container,
				false);
		mPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		arcMenu = (ArcMenu) rootView.findViewById(R.id.arc_menu_2);
		pagerStrip = (PagerTabStrip) rootView.findViewById(R.id.main_menu_strip);
		pagerStrip.setTabIndicatorColorResource(R.color.tabs_bg);
		progressImage = (ImageView) rootView.findViewById(R.id.progress_indicator);
        bottomBarView = (ImageView) rootView.findViewById(R.id.bottomBar);
        Locale currentLocale = Locale.getDefault();
		String language = currentLocale.getLanguage();
		// Only a Spanish default locale gets the Spanish-labelled drawables; every other language
		// gets the English ones. In both arrays the first drawable opens the request form and the
		// second opens the picture upload, as set in initArcMenu.
		if (language.equals("es"))
			   initArcMenu(arcMenu, new int[]{ R.drawable.satellite_necesito_selector, R.drawable.satellite_ofrezco_selector });
		else
			   initArcMenu(arcMenu, new int[]{ R.drawable.satellite_need_selector, R.drawable.satellite_offer_selector });

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource allocates no pixels and only fills outWidth
        // and outHeight. This reads the more-button width cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.btn_more, options);
        btnMoreWidth = options.outWidth;

        // measure(0, 0) passes UNSPECIFIED specs, which gives the view's natural size before any
        // layout pass has run.
        bottomBarView.measure(0, 0);
        bottomBarHeight = bottomBarView.getMeasuredHeight();

        arcMenu.measure(0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bottomBarView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, bottomBarView.getId());
        // Negative right and bottom margins make the arc menu overhang the bar's bottom-right
        // corner. Horizontally it moves by half the width difference less 30 px, and vertically by
        // half the height difference, with integer division. Example: a menu 200 wide and a button
        // 60 wide give a right margin of -((200-60)/2 - 30) = -40; a menu 160 high and a bar 60
        // high give a bottom margin of -(160-60)/2 = -50.
        layoutParams.setMargins(0, 0, -((arcMenu.getMeasuredWidth() - btnMoreWidth) / 2 - 30), -(arcMenu.getMeasuredHeight() - bottomBarHeight) / 2);
        arcMenu.setPadding(20, 0, 20, 0);
        arcMenu.setLayoutParams(layoutParams);
	    
        addFriendsBtn = (ImageButton) rootView.findViewById(R.id.add_friend_button);
		addFriendsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregistered users get a login-required toast instead of the invite dialog.
				if (isRegistered)
					showInviteDialog();
				else
					Toast.makeText(getActivity(), R.string.empty_login_required,
							Toast.LENGTH_SHORT).show();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		numPages = 2;
		isRegistered = ((YumeMainActivity) getActivity()).isRegistered();
		// notifButton is only looked up and wired for registered users. For others it stays null,
		// and nothing else in this class uses it.
		if (isRegistered) {
			notifButton = (Button) ((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.notifs_button);
			notifButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click resets the badge to its idle drawable and clears the count before
					// the activity zeroes its counter and opens the notifications list.
					notifButton.setBackgroundResource(R.drawable.notif_btn_selector);
					notifButton.setText("");
					((YumeMainActivity) getActivity()).restartNotificationsCounter();
					((YumeMainActivity) getActivity()).addFragment(new YumeNotificationsListFragment(), "com.pelrano.yume.core.YumeNotificationsListFragment", true, true);
				}
			});
			// The badge shows the unread count as white text on the active drawable; for example,
			// 3 unread shows "3". At 0 the button keeps its layout appearance.
			if (((YumeMainActivity) getActivity()).getUnreadNotifications() > 0) {
				notifButton.setBackgroundResource(R.drawable.ic_notif_active);
				notifButton.setTextColor(Color.WHITE);
				notifButton.setText(((YumeMainActivity) getActivity()).getUnreadNotifications() + "");
		    }
		}
		
		rotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.progress_rotation);
		// The animation is loaded once and repeats until hideProgress clears it from the progress
		// image.
		rotation.setRepeatCount(Animation.INFINITE);

		// The child fragment manager is used because the page fragments are nested inside this
		// fragment.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		search = (SearchView) ((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.search);
		search.setIconifiedByDefault(true);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting starts the background search and shows the activity's progress
				// indicator. Returning false leaves the SearchView's default submit action in
				// place.
				searchQuery(query);
				((YumeMainActivity) getActivity()).showProgress();
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		search.setOnSearchClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding the search box hides the menu button and the title. onClose and the
				// search result handler make them visible again.
				if (((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.VISIBLE)
					((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.GONE);
				if (((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.VISIBLE)
					((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.GONE);
			}
		});
		search.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// getActivity may be null once the fragment is detached. The null test
				// short-circuits before any action bar lookup.
				if (getActivity() != null && 
						((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.GONE)
					((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
				if (getActivity() != null && 
						((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.GONE)
					((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
				return false;
			}
		});
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.home, Utils.MAIN_GRID_FRAGMENT_ID);
		// This is the same "com.pelrano.SESSION" file that holds the access token read by
		// searchQuery.
		mPrefs = getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
		currentPagerItem = mPrefs.getInt("currentPagerItem", 0);
		mPager.setCurrentItem(currentPagerItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The search box is collapsed on both resume and pause, so the screen never comes back
		// with an expanded query box.
		search.setIconified(true);
		((YumeMainActivity) getActivity()).setCategoriesAdapterToOffers();
		((YumeMainActivity) getActivity()).doApplyFilters();
		// The null check covers a null set through setPagerAdapter. Only pages the adapter has
		// already instantiated get refreshed.
		if (mPagerAdapter != null)
			mPagerAdapter.notifyGridSetsChanged();
	}

	@Override
	public void onPause() {
		search.setIconified(true);
		((YumeMainActivity) getActivity()).showActionBar();
		// commit writes synchronously, so the page index is stored before the fragment can be torn
		// down. onActivityCreated reads it back.
		mPrefs.edit().putInt("currentPagerItem", mPager.getCurrentItem()).commit();
		super.onPause();
	}
	
	/**
	 * State pager adapter that creates one YumeMainMenuFragment per position and keeps a
	 * position-to-fragment map of the pages it has instantiated.
	 */
	public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Filled in instantiateItem and not cleared in this adapter. Instantiating the same
		 * position again replaces that entry.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return YumeMainMenuFragment.create(position);
		}
		@Override
		public int getCount() {
			return numPages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns either a restored fragment or a new one from getItem. Storing
			// what it returns keeps the map pointing at the fragment the pager actually shows.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			this.registeredFragments.put(position, fragment);
			return fragment;
		}

		public Fragment getRegisteredFragment(int position) {
			return this.registeredFragments.get(position);
		}

		public void notifyGridSetsChanged() {
			for (int i = 0; i < this.registeredFragments.size(); i++) {
				// The cast holds because getItem only ever creates YumeMainMenuFragment instances.
				YumeMainMenuFragment fragment = (YumeMainMenuFragment) this.registeredFragments.valueAt(i);
				fragment.notifyGridDataChanged();
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// While numPages is 2, only positions 0 and 1 occur, so the default label is not
			// reached.
			switch (position) {
			case 0:
				return getString(R.string.my_net);
			case 1:
				return getString(R.string.world);
			default:
				return "Custom";
			}
		}
	}

	public void showProgress() {
		// The image is made visible before the rotation starts; hideProgress undoes both in
		// reverse order.
		progressImage.setVisibility(View.VISIBLE);
		progressImage.startAnimation(rotation);
	}

	public void hideProgress() {
		progressImage.clearAnimation();
		progressImage.setVisibility(View.GONE);
	}

	/**
	 * Adds one ImageView per drawable to the arc menu. Index 0 opens the request form and every
	 * later index opens the picture upload, in both cases only for registered users. The listeners
	 * read isRegistered at click time, so they see the value set in onActivityCreated even though
	 * this method runs earlier, from onCreateView.
	 */
	private void initArcMenu(ArcMenu menu, int[] itemDrawables) {
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			ImageView item = new ImageView(getActivity());
			item.setBackgroundResource(itemDrawables[i]);
			if (i == 0)
				menu.addItem(item, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRegistered) {
							Fragment fragment = new YumeRequestFormFragment();
							((YumeMainActivity) getActivity()).addFragment(
									fragment,
									"com.pelrano.yume.core.YumeRequestFormFragment",
									true, true);
						} else
							Toast.makeText(getActivity(),
									R.string.empty_login_required,
									Toast.LENGTH_SHORT).show();
					}
				});
			else
				menu.addItem(item, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRegistered) {
							Fragment fragment = new YumeUploadItemPictureFragment();
							((YumeMainActivity) getActivity())
									.addFragment(
											fragment,
											"com.pelrano.yume.newItem.YumeUploadItemPictureFragment",
											true, true);
						} else
							Toast.makeText(getActivity(),
									R.string.empty_login_required,
									Toast.LENGTH_SHORT).show();
					}
				});
		}
	}

	/**
	 * Runs the item search off the main thread. doInBackground builds the GET URL and fetches it;
	 * onPostExecute restores the action bar, parses the reply, and then opens the result pager or
	 * shows an error.
	 */
	private void searchQuery(String query) {
		AsyncTask<String, Void, String> searchTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					String apiURL;
					// Registered users call the registered endpoint and also send their user id,
					// installation id, stored access token and, when known, their last location.
					// Others send only the encoded query.
					if (((YumeMainActivity) getActivity()).isRegistered())
						apiURL = Utils.SERVER_URL + Urls.SEARCH_ITEMS_URL;
					else
						apiURL = Utils.SERVER_URL + Urls.SEARCH_ITEMS_NO_REGISTERED_URL;
					apiURL += "?";
					// URLEncoder applies form encoding in UTF-8; for example, "red bike" becomes
					// "red+bike".
					apiURL += "searchStr=" + URLEncoder.encode(params[0], "utf-8");
					if (((YumeMainActivity) getActivity()).isRegistered()) {
						apiURL += "&";
						apiURL += "userId=" + ((YumeMainActivity) getActivity()).getLoggedUser().getUserId();
						apiURL += "&";
						apiURL += "installation=" + Utils.getDeviceId(getActivity());
						apiURL += "&";
						SharedPreferences settings = getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
						apiURL += "token=" + settings.getString("access_token", "");
						Location location = ((YumeMainActivity) getActivity()).obtainUserLastLocation();
						// Latitude and longitude are appended only when the activity has a last
						// known location.
						if (location != null) {
							apiURL += "&";
							apiURL += "latitude=" + location.getLatitude();
							apiURL += "&";
							apiURL += "longitude=" + location.getLongitude();
						}
					}
					// Any exception, including one from a detached fragment's null activity,
					// leaves result null. onPostExecute then treats the search as failed.
					result = RestfulClient.getFromUrl(apiURL);
				} catch (Exception e) {
					Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The result is dropped if the activity is in the background or the fragment is
				// detached, so no toast or fragment transaction runs then.
				if (YumeMainActivity.isInForeground && getActivity() != null) {
					boolean found = false;
					if (getActivity() != null &&
							((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).getVisibility() == View.GONE)
						((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
					if (getActivity() != null &&
							((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).getVisibility() == View.GONE)
						((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
					// found stays false for a null reply, a statusCode other than "200", or a JSON
					// error. getString also turns a numeric 200 into "200", so either form
					// matches.
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							if (json.getString("statusCode").equals("200")) {
								((YumeMainActivity) getActivity()).hideProgress();
								JSONArray itemsJson = json.getJSONArray("items");
								ArrayList<YumeItem> items = new ArrayList<YumeItem>();
								Gson gson = new Gson();
								for (int i=0; i < itemsJson.length(); i++)
								    items.add(gson.fromJson(itemsJson.get(i).toString(), YumeItem.class));
								Fragment fragment = YumeSearchViewPagerFragment.create(items);
								((YumeMainActivity) getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeSearchViewPagerFragment", true, true);
								found = true;
							}
						} catch (JSONException e) {
							Log.d(null, e.getMessage());
						}
					}
					// Every path shows the error toast when nothing was found, and every path then
					// hides the progress indicator, including failures.
					if (!found) {
						Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					}
					((YumeMainActivity) getActivity()).hideProgress();
				}
			}
		};
		searchTask.execute(query);
	}
	
	/**
	 * Forwards the zoom mode only to the selected page, and only if the adapter has instantiated
	 * it; otherwise the call is dropped.
	 */
	public void onZoomRegistered(int zoomMode) {
		PagerAdapter adapter = mPager.getAdapter();
		if (adapter != null && adapter instanceof YumeMainMenuViewPagerFragment.ScreenSlidePagerAdapter) {
			YumeMainMenuFragment fragment = (YumeMainMenuFragment) ((YumeMainMenuViewPagerFragment.ScreenSlidePagerAdapter) adapter).getRegisteredFragment(mPager.getCurrentItem());
			if (fragment != null)
				fragment.onZoomRegistered(zoomMode);
		}
	}
	
	/**
	 * Builds a dialog with three invite buttons, each of which starts its channel and then
	 * dismisses the dialog. The dialog is shown through YumeDialogFragment under the
	 * "inviteDialog" tag.
	 */
	private void showInviteDialog() {
		if (getActivity() != null) {
			final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
	        dialog.setCancelable(true);
	        dialog.setContentView(R.layout.invite_friends_dialog);
	        Button inviteBtn = (Button) dialog.findViewById(R.id.invite_dialog_fb);
	        inviteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Session session = Session.getActiveSession();
			    	// With an open Facebook session the invite is sent at once. Otherwise
			    	// openActiveSession with UI allowed prompts a login, and requestCallback sends
			    	// the invite once the session opens.
			    	if (session.isOpened())
				        inviteWithFacebook(session);
			    	else
			    		Session.openActiveSession(getActivity(), true, requestCallback);
			    	dialog.dismiss();
				}
			});
	        Button inviteWhatsAppBtn = (Button) dialog
					.findViewById(R.id.invite_dialog_whatsapp);
	        inviteWhatsAppBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteWhatsAppContact();
					dialog.dismiss();
				}
			});
	        Button inviteEmailBtn = (Button) dialog.findViewById(R.id.invite_dialog_email);
	        inviteEmailBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteEmailContact();
					dialog.dismiss();
				}
			});
			// A visible earlier dialog under the same tag is removed first, so only one invite
			// dialog is meant to be showing.
			Fragment prev = getChildFragmentManager().findFragmentByTag("inviteDialog");
	        if (prev != null && prev.isVisible()) {
	        	getChildFragmentManager().beginTransaction().remove(prev).commit();
	        }
			YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
			newFragment.setDialog(dialog);
			newFragment.show(getChildFragmentManager(), "inviteDialog");
		}
	}
	
	/**
	 * Shows the Facebook requests dialog with the localized invite message and reports the outcome
	 * as a toast: cancelled, failed, or done when the result bundle carries a request id.
	 */
	protected void inviteWithFacebook(Session session) {
		Bundle params = new Bundle();
	    params.putString("message", getString(R.string.join_Facebook));
	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), session, params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	             @Override
	             public void onComplete(Bundle values,
	                 FacebookException error) {
	                 if (error != null) {
	                     if (error instanceof FacebookOperationCanceledException) {
	                    	 Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_request_cancelled, Toast.LENGTH_SHORT).show();
	                     } else {
	                    	 Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_request_failed, Toast.LENGTH_SHORT).show();
	                     }
	                 } else {
	                     final String requestId = values.getString("request");
	                     // A completion with no error but no "request" value is still reported as
	                     // failed.
	                     if (requestId != null) {
	                    	 Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_request_done, Toast.LENGTH_SHORT).show();
	                     } else {
	                    	 Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_request_failed, Toast.LENGTH_SHORT).show();
	                     }
	                 }
	             }
	         })
	         .build();
	    requestsDialog.show();
	}
	
	/**
	 * Runs on every session state change. It sends the invite whenever the session is open and
	 * ignores the other states and any exception.
	 */
	private final Session.StatusCallback requestCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened())
				inviteWithFacebook(session);
		}
	};
	
	/**
	 * Sends a plain-text share intent pinned to the first matching activity whose package name
	 * starts with com.whatsapp. If none matches, a toast asks the user to install the app.
	 */
	private void inviteWhatsAppContact() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.join_Facebook) + 
                " https://play.google.com/store/apps/details?hl=es&id=com.pelrano.yume");
        boolean temWhatsApp = false;
        PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        // queryIntentActivities lists every activity that accepts ACTION_SEND with text/plain.
        List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.startsWith("com.whatsapp")) {
                final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The explicit component makes startActivity skip the chooser. NEW_TASK starts the
                // target in its own task, and NO_HISTORY keeps it off the history stack once the
                // user leaves.
                sendIntent.setComponent(name);
                temWhatsApp = true;
                break;
            }
        }
        if (temWhatsApp)
        	startActivity(sendIntent);
        else
        	Toast.makeText(getActivity(), getString(R.string.install_whatsapp), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows a multi-choice list of contact emails backed by the cursor from getFriendsNameList,
	 * and OK passes the checked rows to openEmailChooser. A null cursor, which means no email rows
	 * were found, shows an error toast instead.
	 */
	private void inviteEmailContact() {
	   final Cursor cursor = getFriendsNameList();
	   if (cursor != null) {
		    if (getActivity() != null) {
		    	// selections refer to the rows of the freshly loaded cursor
		    	selectedEmailsId.clear();
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		        	.setTitle(R.string.invite_dialog_email)
		            .setMultiChoiceItems(cursor, "data1", "display_name", new DialogInterface.OnMultiChoiceClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		            		if (isChecked) {
		            			selectedEmailsId.add(which);
		            		} else if (selectedEmailsId.contains(which)) {
		            			selectedEmailsId.remove(Integer.valueOf(which));
		            		}
		            	}
		            }).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		            		openEmailChooser();
		            	}
		            }).setNegativeButton(R.string.dialog_cancel,
		            	new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
		            			return;
		            		}
		            });
		        Fragment prev = getChildFragmentManager().findFragmentByTag("inviteEmailDialog");
		        if (prev != null && prev.isVisible()) {
		        	getChildFragmentManager().beginTransaction().remove(prev).commit();
		        }
		        YumeMainActivity.YumeDialogFragment newFragment = new YumeMainActivity.YumeDialogFragment();
		        newFragment.setDialog(builder.create());
		        // the dialog's list reads the cursor until the dialog goes
		        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	public void onDismiss(DialogInterface dialog) {
		        		cursor.close();
		        	}
		        });
				newFragment.show(getChildFragmentManager(), "inviteEmailDialog");
		    }
	   } else
		   Toast.makeText(getActivity(), R.string.invite_email_error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Queries every email row from the contacts provider, sorted by display name, and copies each
	 * address into emailsList in cursor order. It returns the open cursor for the caller to close,
	 * or closes it and returns null when there are no rows.
	 */
	private Cursor getFriendsNameList() {
	    Context context = getActivity();
	    ContentResolver cr = context.getContentResolver();
	    // _ID is in the projection because cursor-backed list adapters require an _id column.
	    final String PROJECTION[] = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1 };
	    String ORDER = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
	            + " ASC";
	    Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	            PROJECTION, null, null, ORDER);
	    int emailIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1);
	    // emailsList mirrors the cursor rows, so it is rebuilt on every load
	    emailsList.clear();
	    if (c.moveToFirst()) {
	    	emailsList.add(c.getString(emailIdx));
	    	while(c.moveToNext())
	    		emailsList.add(c.getString(emailIdx));
	    } else {
	    	c.close();
	    	c = null;
	    }
	   return c;
	}
	
	/**
	 * Maps each checked position to its address in click order; for example, positions [2, 0] with
	 * emailsList [a, b, c] give recipients [c, a]. It then opens a chooser for a text email with
	 * the invite subject and body. An empty selection still opens the chooser, with no recipients.
	 */
	private void openEmailChooser() {
		ArrayList<String> selectedItems = new ArrayList<String>();
		selectedItems.clear();
		for (int i=0; i < selectedEmailsId.size(); i++)
			selectedItems.add(emailsList.get(selectedEmailsId.get(i)));
		String[] emailsArray = new String[selectedItems.size()];
		String[] emails = selectedItems.toArray(emailsArray);
    	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // This subject string is the chooser's title; the email's own subject comes from
        // invite_email_subject.
        final String subject = getResources().getString(R.string.chooser_email_title);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.invite_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.invite_email_text));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        final Intent chooserIntent = Intent.createChooser(emailIntent, subject);
    	startActivity(chooserIntent);
	}
	
	/**
	 * Reloads the grid items of the currently shown page.
	 */
	public void reloadItems() {
		// As in onZoomRegistered, only a current page the adapter has already instantiated
		// receives the call.
		PagerAdapter adapter = mPager.getAdapter();
		if (adapter != null && adapter instanceof YumeMainMenuViewPagerFragment.ScreenSlidePagerAdapter) {
			YumeMainMenuFragment fragment = (YumeMainMenuFragment) ((YumeMainMenuViewPagerFragment.ScreenSlidePagerAdapter) adapter).getRegisteredFragment(mPager.getCurrentItem());
			if (fragment != null)
				fragment.reloadItems();
		}
	}

	public ScreenSlidePagerAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	/**
	 * Replaces only the field. mPager keeps the adapter it was given, while onResume's refresh
	 * uses this field.
	 */
	public void setPagerAdapter(ScreenSlidePagerAdapter mPagerAdapter) {
		this.mPagerAdapter = mPagerAdapter;
	}
}
